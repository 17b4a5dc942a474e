/*
 * The values a remote payment hands back to the wallet: the card identifiers together with the
 * transaction id and cryptogram data.
 */
package com.sylatix.mchipengine.walletinterface.walletdatatypes;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CryptogramDataType;

/**
 * Result of a remote payment (DSRP).
 */
public interface DsrpOutputData {

    byte[] getPan();

    byte[] getPanSequenceNumber();

    byte[] getPar();

    byte[] getExpirationDate();

    byte[] getTrack2EquivalentData();

    byte[] getTransactionId();

    /**
     * To be read according to getCryptogramDataType, either DE55 or UCAF.
     */
    byte[] getTransactionCryptogramData();

    CryptogramDataType getCryptogramDataType();
}
