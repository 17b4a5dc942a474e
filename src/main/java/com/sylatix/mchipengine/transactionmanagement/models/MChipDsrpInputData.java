/*
 * Mutable DsrpInputData whose seven values are supplied by setters and read back through the
 * interface getters. No constructor sets anything, so each field stays null until its setter is
 * called. Setters keep the caller's arrays by reference, and getters return those same arrays.
 * toString() logs the fields at debug level and returns a fixed label.
 */
package com.sylatix.mchipengine.transactionmanagement.models;

import com.sylatix.mchipengine.MChipLogger;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipDate;
import com.sylatix.mchipengine.utils.MChipLoggerInstance;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CryptogramDataType;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DsrpInputData;

public class MChipDsrpInputData implements DsrpInputData {

    private byte[] mTransactionAmount;
    private byte[] mCurrencyCode;
    /**
     * Boxed, so an unset transaction type reads as null rather than 0.
     */
    private Byte mTransactionType;
    private byte[] mUnpredictableNumber;
    private CryptogramDataType mCryptogramType;
    private byte[] mTransactionDate;
    private byte[] mCountryCode;

    /**
     * Returns the value given to setTransactionAmount; the interface names it amount.
     */
    @Override
    public byte[] getAmount() {
        return mTransactionAmount;
    }

    @Override
    public byte[] getCurrencyCode() {
        return mCurrencyCode;
    }

    @Override
    public Byte getTransactionType() {
        return mTransactionType;
    }

    @Override
    public byte[] getUnpredictableNumber() {
        return mUnpredictableNumber;
    }

    @Override
    public CryptogramDataType getCryptogramType() {
        return mCryptogramType;
    }

    @Override
    public byte[] getTransactionDate() {
        return mTransactionDate;
    }

    @Override
    public byte[] getCountryCode() {
        return mCountryCode;
    }

    /**
     * Each field goes to the shared logger on its own line. Transaction type and country code
     * print null when unset; amount, currency code and unpredictable number are wrapped and shown
     * as hex, and the date is rendered through MChipDate. Only the constant label is returned, so
     * string conversion of this object produces log output.
     */
    @Override
    public String toString() {

        MChipLogger mChipLogger = MChipLoggerInstance.getInstance();

        mChipLogger.d( "MChipDsrpInputData=");
        mChipLogger.d( "[mTransactionAmount=%s",MChipByteArray.of(mTransactionAmount).toHexString());
        mChipLogger.d( "mCurrencyCode=%s", MChipByteArray.of(mCurrencyCode).toHexString());
        mChipLogger.d( "mTransactionType=%s",(mTransactionType != null) ? mTransactionType : null);
        mChipLogger.d( "mUnpredictableNumber=%s",MChipByteArray.of(mUnpredictableNumber).toHexString());
        mChipLogger.d( "mCryptogramType=%s",mCryptogramType);
        mChipLogger.d( "mTransactionDate=%s",new MChipDate(mTransactionDate).toHexString());
        mChipLogger.d( "mCountryCode=%s",(mCountryCode != null) ? MChipByteArray.of(mCountryCode).toHexString() : null);
        mChipLogger.d( "]");

        return "DsrpInputData";
    }

    /**
     * The caller's array is kept, not copied, so later changes to it show through getCountryCode.
     */
    public void setCountryCode(byte[] mCountryCode) {
        this.mCountryCode = mCountryCode;
    }

    public void setTransactionAmount(byte[] mTransactionAmount) {
        this.mTransactionAmount = mTransactionAmount;
    }

    public void setTransactionDate(byte[] mTransactionDate) {
        this.mTransactionDate = mTransactionDate;
    }

    public void setUnpredictableNumber(byte[] mUnpredictableNumber) {
        this.mUnpredictableNumber = mUnpredictableNumber;
    }

    public void setCurrencyCode(byte[] mCurrencyCode) {
        this.mCurrencyCode = mCurrencyCode;
    }

    /**
     * Passing null clears the transaction type back to the unset state.
     */
    public void setTransactionType(Byte transactionType) {
        mTransactionType = transactionType;
    }

    public void setCryptogramType(CryptogramDataType cryptogramType) {
        this.mCryptogramType = cryptogramType;
    }
}
