/*
 * Holds the values produced for one DSRP transaction and hands them to the wallet layer through
 * the DsrpOutputData interface. Every field is set once in the constructor and never reassigned.
 * Array getters return the stored arrays themselves, so a caller that writes into one changes this
 * object. The interface getters convert some values to byte form: the PAN and track 2 strings
 * through String.getBytes, and the sequence number and expiry date through MChipByteArray.
 * toString writes the fields to the debug log instead of building a description.
 */
package com.sylatix.mchipengine.transactionmanagement.models;

import com.sylatix.mchipengine.MChipLogger;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipDate;
import com.sylatix.mchipengine.utils.MChipLoggerInstance;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CryptogramDataType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.UcafVersion;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DsrpOutputData;

public class MChipDsrpOutputData implements DsrpOutputData {

    /**
     * Kept as text; getPanData returns it unchanged and getPan encodes it to bytes on each call.
     */
    private String mPan;
    private byte mPanSequenceNumber;
    private byte[] mPar;
    private MChipDate mExpiryDate;
    private byte[] mTransactionCryptogramData;
    private UcafVersion mUcafVersion;
    private byte[] mTransactionAmount;
    private byte[] mCurrencyCode;
    private int mAtc;
    private byte[] mUnpredictableNumber;
    private String mTrack2Data;
    private CryptogramDataType mCryptogramDataType;
    private byte[] mTransactionId;


    /**
     * Stores each argument as given, with no null checks or copies, so getPan,
     * getTrack2EquivalentData, getExpirationDate and toString throw NullPointerException if pan,
     * track2Data or expiryDate was null.
     */
    public MChipDsrpOutputData(String pan, byte panSequenceNumber,
                               MChipDate expiryDate, byte[] transactionCryptogramData,
                               UcafVersion ucafVersion, byte[] transactionAmount,
                               byte[] currencyCode, int atc, byte[] unpredictableNumber,
                               String track2Data, CryptogramDataType cryptogramDataType,
                               byte[] par, byte[] transactionId) {

        mPan = pan;
        mPanSequenceNumber = panSequenceNumber;
        mPar = par;
        mExpiryDate = expiryDate;
        mTransactionCryptogramData = transactionCryptogramData;
        mUcafVersion = ucafVersion;
        mTransactionAmount = transactionAmount;
        mCurrencyCode = currencyCode;
        mAtc = atc;
        mUnpredictableNumber = unpredictableNumber;
        mTrack2Data = track2Data;
        mCryptogramDataType = cryptogramDataType;
        mTransactionId = transactionId;
    }

    public String getPanData() {
        return mPan;
    }

    public byte getPanSequenceNumberData() {
        return mPanSequenceNumber;
    }

    /**
     * String.getBytes uses the platform default charset; with an ASCII-compatible default, each
     * PAN digit becomes one byte, e.g. "5413" gives 0x35 0x34 0x31 0x33.
     */
    @Override
    public byte [] getPan() {
        return mPan.getBytes();
    }

    /**
     * Wraps the single stored byte in a one-byte array, e.g. 0x01 gives {0x01}.
     */
    @Override
    public byte [] getPanSequenceNumber() {
        return MChipByteArray.of(mPanSequenceNumber).getBytes();
    }

    @Override
    public byte[] getPar() {
        return mPar;
    }

    /**
     * The date is rendered as hex text and then parsed back by MChipByteArray.of(String) into raw
     * bytes, so the result holds the date's encoded bytes, not its characters.
     */
    @Override
    public byte [] getExpirationDate() {
        return MChipByteArray.of(mExpiryDate.toHexString()).getBytes();
    }

    @Override
    public byte[] getTrack2EquivalentData() {
        return mTrack2Data.getBytes();
    }

    @Override
    public byte[] getTransactionId() {
        return mTransactionId;
    }

    /**
     * Returns the MChipDate object itself, while getExpirationDate returns its byte form.
     */
    public MChipDate getExpiryDate() {
        return mExpiryDate;
    }

    @Override
    public byte [] getTransactionCryptogramData() {
        return mTransactionCryptogramData;
    }

    public UcafVersion getUcafVersion() {
        return mUcafVersion;
    }

    public byte[] getTransactionAmount() {
        return mTransactionAmount;
    }

    public byte[] getCurrencyCode() {
        return mCurrencyCode;
    }

    public int getAtc() {
        return mAtc;
    }

    public byte[] getUnpredictableNumber() {
        return mUnpredictableNumber;
    }

    public String getTrack2Data() {
        return mTrack2Data;
    }

    @Override
    public CryptogramDataType getCryptogramDataType() {
        return mCryptogramDataType;
    }

    /**
     * Writes each field to the debug log, one call per field, with the PAN and track 2 data masked.
     * The returned string is only a fixed
     * label, not the field values.
     */
    public String toString()
    {
		MChipLogger logger = MChipLoggerInstance.getInstance();

        logger.d("mchipDsrpOutputData=");
        logger.d("[mPan=%s","****");
        logger.d("mPanSequenceNumber=%s",mPanSequenceNumber);
        logger.d("mExpiryDate=%s",mExpiryDate.toHexString());
        // Byte arrays are logged as hex through MChipByteArray; mPar and mTransactionId are not
        // written to the log.
        logger.d("mTransactionCryptogramData=%s",MChipByteArray.of(mTransactionCryptogramData).toHexString());
        logger.d("mUcafVersion=%s",mUcafVersion);
        logger.d("mTransactionAmount=%s",MChipByteArray.of(mTransactionAmount).toHexString());
        logger.d("mCurrencyCode=%s",MChipByteArray.of(mCurrencyCode).toHexString());
        logger.d("mAtc=%s",mAtc);
        logger.d("mUnpredictableNumber=%s",MChipByteArray.of(mUnpredictableNumber).toHexString());
        logger.d("mTrack2Data=%s","****");
        logger.d("mCryptogramDataType=%s",mCryptogramDataType);

        logger.d("]");
        return "DsrpOutputData";
    }

}
