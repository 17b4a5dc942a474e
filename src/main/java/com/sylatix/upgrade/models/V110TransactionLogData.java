/*
 * Holds, immutably, a card id, unpredictable number, amount, currency, cryptogram format and two
 * device state flags. Unlike V106TransactionLogWithApplicationCryptogram, it has no ATC, date,
 * cryptogram or timestamp. It also keeps the cryptogram format as given, without checking it
 * against known values.
 */
package com.sylatix.upgrade.models;

public class V110TransactionLogData {

    private final String mDigitizedCardId;
    private final byte[] mUnpredictableNumber;
    private final byte[] mAmount;
    private final byte[] mCurrencyCode;
    private final byte mCryptogramFormat;
    private final boolean mHostingMeJailBroken;
    private final boolean mRecentAttack;

    /**
     * All values are stored exactly as passed, with no null or length checks. The arrays are
     * shared with the caller rather than copied.
     */
    public V110TransactionLogData(String digitizedCardId,
                                  byte[]    unpredictableNumber,
                                  byte[]    amount,
                                  byte[]    currencyCode,
                                  byte      cryptogramFormat,
                                  boolean   hostingMeJailBroken,
                                  boolean   recentAttack) {
        mDigitizedCardId    = digitizedCardId;
        mUnpredictableNumber= unpredictableNumber;
        mAmount             = amount;
        mCurrencyCode       = currencyCode;
        mCryptogramFormat   = cryptogramFormat;
        mHostingMeJailBroken= hostingMeJailBroken;
        mRecentAttack       = recentAttack;
    }

    public String getDigitizedCardId() {
        return mDigitizedCardId;
    }

    public byte[] getUnpredictableNumber() {
        return mUnpredictableNumber;
    }

    public byte[] getAmount() {
        return mAmount;
    }

    public byte[] getCurrencyCode() {
        return mCurrencyCode;
    }

    /**
     * Any byte can come back here, because the constructor applies no check against FORMAT_MCHIP
     * or FORMAT_PPMC_DSRP.
     */
    public byte getCryptogramFormat() {
        return mCryptogramFormat;
    }

    public boolean isHostingMeJailBroken() {
        return mHostingMeJailBroken;
    }

    public boolean isRecentAttack() {
        return mRecentAttack;
    }
}
