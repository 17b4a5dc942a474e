/*
 * Holds the static-parameter fields that its subclasses, StaticParams among them, inherit, with
 * each field bound to a JSON key by SerializedName and reached through hand-written accessors
 * because the fields are private. Gson reads and writes these inherited fields together with a
 * subclass's own. Because the class is abstract, JSON must be parsed into a concrete subclass.
 */
package mobi.ixtevan.hcebasewrapper.models.dto.tokenize;

import com.google.gson.annotations.SerializedName;

public abstract class StaticParamsAbstraction {
    /**
     * The SerializedName values fix the JSON keys, so a field can be renamed without changing the
     * wire format, while changing a value breaks existing JSON.
     */
    @SerializedName("kernelIdentifier")
    private String kernelIdentifier;
    @SerializedName("cardHolderNameVCPCS")
    private String cardHolderNameVCPCS;
    @SerializedName("pdol")
    private String pdol;
    @SerializedName("countrycode5F55")
    private String countrycode5F55;
    @SerializedName("issuerIdentificationNumber")
    private String issuerIdentificationNumber;
    /**
     * Gson maps these nested objects recursively, and a missing key leaves the reference null;
     * none of the fields in this class carries a validation marker.
     */
    @SerializedName("msdData")
    private MsdData msdData;
    @SerializedName("track2DataDec")
    private Track2DataDec track2DataDec;
    @SerializedName("track2DataNotDec")
    private Track2DataNotDec track2DataNotDec;
    @SerializedName("qVSDCData")
    private QVSDCData qVSDCData;
    @SerializedName("mst")
    private Mst mst;

    /**
     * The accessors store and return references directly with no checks, so a null passed to a
     * setter stays null.
     */
    public String getKernelIdentifier() {
        return kernelIdentifier;
    }

    public void setKernelIdentifier(String kernelIdentifier) {
        this.kernelIdentifier = kernelIdentifier;
    }

    public String getCardHolderNameVCPCS() {
        return cardHolderNameVCPCS;
    }

    public void setCardHolderNameVCPCS(String cardHolderNameVCPCS) {
        this.cardHolderNameVCPCS = cardHolderNameVCPCS;
    }

    public String getPdol() {
        return pdol;
    }

    public void setPdol(String pdol) {
        this.pdol = pdol;
    }

    public String getCountrycode5F55() {
        return countrycode5F55;
    }

    public void setCountrycode5F55(String countrycode5F55) {
        this.countrycode5F55 = countrycode5F55;
    }

    public String getIssuerIdentificationNumber() {
        return issuerIdentificationNumber;
    }

    public void setIssuerIdentificationNumber(String issuerIdentificationNumber) {
        this.issuerIdentificationNumber = issuerIdentificationNumber;
    }

    public MsdData getMsdData() {
        return msdData;
    }

    public void setMsdData(MsdData msdData) {
        this.msdData = msdData;
    }

    public Track2DataDec getTrack2DataDec() {
        return track2DataDec;
    }

    public void setTrack2DataDec(Track2DataDec track2DataDec) {
        this.track2DataDec = track2DataDec;
    }

    public Track2DataNotDec getTrack2DataNotDec() {
        return track2DataNotDec;
    }

    public void setTrack2DataNotDec(Track2DataNotDec track2DataNotDec) {
        this.track2DataNotDec = track2DataNotDec;
    }

    /**
     * These accessor names keep the field's lowercase q, so the property name derived from
     * getqVSDCData is qVSDCData.
     */
    public QVSDCData getqVSDCData() {
        return qVSDCData;
    }

    public void setqVSDCData(QVSDCData qVSDCData) {
        this.qVSDCData = qVSDCData;
    }

    public Mst getMst() {
        return mst;
    }

    public void setMst(Mst mst) {
        this.mst = mst;
    }
}
