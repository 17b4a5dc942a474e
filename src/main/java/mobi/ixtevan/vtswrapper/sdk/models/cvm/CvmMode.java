package mobi.ixtevan.vtswrapper.sdk.models.cvm;

/**
 * Who verified the cardholder and how; CvmUtil joins both values into the CVM byte.
 */
public class CvmMode {

    private final VerifyingEntity verifyingEntity;
    private final VerifyingType verifyingType;

    public CvmMode(VerifyingEntity verifyingEntity, VerifyingType verifyingType) {
        this.verifyingEntity = verifyingEntity;
        this.verifyingType = verifyingType;
    }

    public VerifyingEntity getVerifyingEntity() {
        return verifyingEntity;
    }

    public VerifyingType getVerifyingType() {
        return verifyingType;
    }
}
