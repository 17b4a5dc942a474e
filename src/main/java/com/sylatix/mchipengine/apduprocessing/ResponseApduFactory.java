package com.sylatix.mchipengine.apduprocessing;

import com.sylatix.mchipengine.emvtags.EmvOutputTagManager;
import com.sylatix.mchipengine.exceptionmanagement.ExtendedReasonCode;

/**
 * Builds the responses that carry only a status word.
 */
public final class ResponseApduFactory {

    private ResponseApduFactory() {
    }

    /**
     * A response without data whose status word is the one of the reason code, e.g. 6A82 for
     * FILE_NOT_FOUND.
     */
    public static ResponseApdu forReasonCode(ExtendedReasonCode reasonCode) {
        return new StatusWordResponseApdu(reasonCode.getStatusWord());
    }

    private static final class StatusWordResponseApdu extends ResponseApdu {

        StatusWordResponseApdu(char statusWord) {
            setStatusWord(statusWord);
        }

        @Override
        public void build(EmvOutputTagManager emvOutputTagManager) {
            // Nothing but the status word
        }
    }
}
