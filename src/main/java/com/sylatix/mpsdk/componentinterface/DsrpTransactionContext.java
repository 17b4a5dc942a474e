package com.sylatix.mpsdk.componentinterface;

import java.util.Date;

/**
 * Input of a remote payment (DSRP) given by the wallet. Codes are ISO numbers (840), amounts are
 * in minor units.
 */
public interface DsrpTransactionContext {

    long getTransactionAmount();

    int getCurrencyCode();

    /**
     * Null when not given.
     */
    Integer getOptionalCountryCode();

    long getUnpredictableNumber();

    /**
     * Null when not given.
     */
    Date getOptionalTransactionDate();

    /**
     * Null when not given.
     */
    Byte getOptionalTransactionType();

    RemoteCryptogramType getCryptogramType();
}
