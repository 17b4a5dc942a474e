package com.sylatix.mchipengine.walletinterface.walletexceptions;

/**
 * Thrown by the wallet crypto when the ICC private key components needed to sign dynamic data are missing.
 */
public class MchipCrtComponentMissingException extends Exception {

    public MchipCrtComponentMissingException(String message) {
        super(message);
    }
}
