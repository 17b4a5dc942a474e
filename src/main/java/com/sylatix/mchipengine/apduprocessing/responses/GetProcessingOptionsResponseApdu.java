/*
 * Builds the Get Processing Options response. set stores the AIP and AFL, and build wraps them as
 * tags 82 and 94, in that order, inside a 77 template passed to setValue. build also registers
 * each of the two objects with the output tag manager.
 */
package com.sylatix.mchipengine.apduprocessing.responses;

import com.sylatix.mchipengine.MChipLogger;
import com.sylatix.mchipengine.apduprocessing.ResponseApdu;
import com.sylatix.mchipengine.emvtags.EmvOutputTagManager;
import com.sylatix.mchipengine.emvtags.TlvObject;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidLengthException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidTagException;
import com.sylatix.mchipengine.exceptionmanagement.ExtendedReasonCode;
import com.sylatix.mchipengine.exceptionmanagement.MChipContactlessTransactionErrorException;
import com.sylatix.mchipengine.exceptionmanagement.MChipEngineException;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipLoggerInstance;

/**
 * Get Processing Options response: AIP (82) and AFL (94) wrapped in the
 * response message template 77. Both objects are also registered with the output tag manager.
 */
public class GetProcessingOptionsResponseApdu extends ResponseApdu {
    private static final int MAX_LEN = 0xFF;
    private static final MChipByteArray RESPONSE_MESSAGE_TEMPLATE = MChipByteArray.of((byte) 0x77);
    public static final MChipByteArray APPLICATION_INTERCHANGE_PROFILE_AIP = MChipByteArray.of((byte) 0x82);
    private static final MChipByteArray APPLICATION_FILE_LOCATOR_AFL = MChipByteArray.of((byte) 0x94);
    private MChipByteArray mAip;
    private MChipByteArray mAfl;

    /**
     * Sets the data of the Get Processing Options response.
     *
     * @param aip AIP
     * @param afl AFL
     */
    public void set(MChipByteArray aip, MChipByteArray afl) {
        mAip = aip;
        mAfl = afl;
    }

    @Override
    public void build(EmvOutputTagManager emvOutputTagManager) throws MChipEngineException {
        try {
            // The AIP object is handed to the manager before the AFL object is built, so if the
            // AFL constructor throws, the AIP has already been registered.
            TlvObject firstTlvObject = new TlvObject(APPLICATION_INTERCHANGE_PROFILE_AIP, mAip);
            emvOutputTagManager.addModel(firstTlvObject);
            TlvObject secondTlvObject = new TlvObject(APPLICATION_FILE_LOCATOR_AFL, mAfl);
            emvOutputTagManager.addModel(secondTlvObject);
            // The same two objects registered above become the template's children, AIP first,
            // then AFL.
            TlvObject responseMessageToBeSet = new TlvObject(RESPONSE_MESSAGE_TEMPLATE,
                    new TlvObject[] {firstTlvObject, secondTlvObject});
            // Same 0x9000 status word value and 255 length argument as the other responses.
            setValue(responseMessageToBeSet, MAX_LEN, '\u9000');
        } catch (InvalidLengthException | InvalidTagException | InvalidInputException e) {
            // TLV errors are logged and turned into a contactless transaction error with
            // UNEXPECTED_ERROR.
            MChipLoggerInstance.getInstance().e(e, "Cannot parse TLV Object while building GPO Response");
            throw new MChipContactlessTransactionErrorException(ExtendedReasonCode.UNEXPECTED_ERROR);
        }
    }


    @Override
    public String toString() {
        MChipLogger mChipLogger = MChipLoggerInstance.getInstance();
        final String className = this.getClass().getSimpleName();
        mChipLogger.d("%s:", className);
        mChipLogger.d("[" + "mAip=%s", (mAip == null ? "" : mAip.toHexString()));
        // The closing bracket is concatenated onto the value rather than the format, so a null AFL
        // logs as "mAfl=]".
        mChipLogger.d("mAfl=%s", (mAfl == null ? "" : mAfl.toHexString()) + "]");
        // Returns only the class name; the values go to the debug log.
        return "GetProcessingOptionsResponseApdu";
    }
}
