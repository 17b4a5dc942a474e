/*
 * Carries the amount, currency, country, transaction date and epoch time for a QRC transaction and
 * exposes them through the QrcInputData getters. Values are stored as given and may be null.
 * toString logs each field at debug level, printing byte fields as hex or null, and returns only a
 * fixed label.
 */
package com.sylatix.mchipengine.transactionmanagement.models;

import com.sylatix.mchipengine.MChipLogger;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipDate;
import com.sylatix.mchipengine.utils.MChipLoggerInstance;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.QrcInputData;

public class MchipQrcInputData implements QrcInputData {

  private byte[] mAmount;
  private byte[] mCurrencyCode;
  private byte[] mCountryCode;
  private byte[] mTransactionDate;
  /**
   * Boxed Long, so an absent epoch time can be held as null.
   */
  private Long mEpochTimeInSeconds;

  /**
   * Leaves every field null, so every getter returns null until values come from the other
   * constructor.
   */
  public MchipQrcInputData() {

  }

  public MchipQrcInputData(byte[] amount, byte[] currencyCode, byte[] countryCode,
      byte[] transactionDate, Long epochTimeInSeconds) {

    mAmount = amount;
    mCurrencyCode = currencyCode;
    mCountryCode = countryCode;
    mTransactionDate = transactionDate;
    mEpochTimeInSeconds = epochTimeInSeconds;
  }

  @Override
  public byte[] getAmount() {
    return mAmount;
  }

  @Override
  public byte[] getCurrencyCode() {
    return mCurrencyCode;
  }

  @Override
  public byte[] getCountryCode() {
    return mCountryCode;
  }

  @Override
  public byte[] getTransactionDate() {
    return mTransactionDate;
  }

  @Override
  public Long getEpochTimeInSeconds() {
    return mEpochTimeInSeconds;
  }

  @Override
  public String toString() {

    MChipLogger logger = MChipLoggerInstance.getInstance();

    logger.d("MChipQrcInputData=");
    // Each byte field is null-checked before hex conversion, so logging an instance built with the
    // empty constructor prints null instead of failing.
    logger.d("[mTransactionAmount=%s",
        (mAmount != null ? MChipByteArray.of(mAmount).toHexString() : null));
    logger.d("mCurrencyCode= %s",
        (mCurrencyCode != null ? MChipByteArray.of(mCurrencyCode).toHexString() : null));
    logger.d("mCountryCode=%s",
        (mCountryCode != null ? MChipByteArray.of(mCountryCode).toHexString() : null));
    // The date goes through MChipDate for its hex form, unlike the other byte fields, which use
    // MChipByteArray.
    logger.d("mTransactionDate=%s",
        (mTransactionDate != null ? new MChipDate(mTransactionDate).toHexString() : null));
    logger.d("mEpochTimeInSeconds=%s", mEpochTimeInSeconds);

    logger.d("]");
    return "QrcInputData";
    }
}
