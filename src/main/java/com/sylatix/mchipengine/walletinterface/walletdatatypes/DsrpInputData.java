package com.sylatix.mchipengine.walletinterface.walletdatatypes;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CryptogramDataType;

/**
 * Input of a remote payment (DSRP) given by the wallet. Amount, currency code, country code and
 * unpredictable number are binary numbers, most significant byte first; the date is YYMMDD.
 */
public interface DsrpInputData {

    byte[] getAmount();

    byte[] getCurrencyCode();

    byte[] getCountryCode();

    byte[] getUnpredictableNumber();

    byte[] getTransactionDate();

    Byte getTransactionType();

    CryptogramDataType getCryptogramType();
}
