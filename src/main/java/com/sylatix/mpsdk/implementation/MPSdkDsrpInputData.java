/*
 * Adapts a DSRP transaction context to the DsrpInputData interface of the mchip engine. The
 * constructor converts the optional date and the cryptogram type once and stores them. Every other
 * getter reads the context again on each call and turns its number into a hex digit string, which
 * ByteArray.of then makes into bytes. The optional values (country code, date and transaction
 * type) give null when the context has none. Each getter wraps its work in begin and end log calls
 * and writes its result to the debug log.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.utils.MChipDate;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CryptogramDataType;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DsrpInputData;
import com.sylatix.mpsdk.componentinterface.DsrpTransactionContext;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.util.Calendar;

/**
 * Implementation of DsrpInputData interface.
 */
public class MPSdkDsrpInputData implements DsrpInputData {
    private LogUtils mLogUtils = LogUtils.getInstance("SDK | " + MPSdkDsrpInputData.class.getName());
    /**
     * Set once in the constructor; it is null when the context's cryptogram type is neither DE55
     * nor UCAF.
     */
    private final CryptogramDataType mCryptogramType;
    /**
     * Year, month and day taken from the context's optional date, or null when the context has
     * none; getTransactionDate builds its bytes from this value.
     */
    private final MChipDate mTransactionDate;
    private DsrpTransactionContext mRemoteTransactionContext;

    /**
     * MPSdkDsrpInputData constructor
     *
     * @param transactionContext remote transaction context for DSRP.
     */
    public MPSdkDsrpInputData(DsrpTransactionContext transactionContext) {
        mRemoteTransactionContext = transactionContext;


        if (mRemoteTransactionContext.getOptionalTransactionDate() != null) {
            Calendar transactionDate = Calendar.getInstance();
            transactionDate.clear();
            transactionDate.setTime(mRemoteTransactionContext.getOptionalTransactionDate());

            // Calendar.MONTH counts from zero, so one is added: a March date gives MONTH 2 and an
            // MChipDate month of 3.
            mTransactionDate = new MChipDate(transactionDate.get(Calendar.YEAR),
                    transactionDate.get(Calendar.MONTH) + 1,
                    transactionDate.get(Calendar.DAY_OF_MONTH));
        } else {
            mTransactionDate = null;
        }

        // Convert from the SDK CryptogramType enum to the Wallet CryptogramDataType enum to get the required data based on the Cryptogram type.
        switch (transactionContext.getCryptogramType()) {
            case DE55:
                mCryptogramType = CryptogramDataType.DE55;
                break;
            case UCAF:
                mCryptogramType = CryptogramDataType.UCAF;
                break;
            // Any other cryptogram type leaves the field null, and getCryptogramType returns that
            // null unchanged.
            default:
                mCryptogramType = null;
        }
    }

    @Override
    public byte[] getAmount() {
        mLogUtils.beginLog("getAmount");

        // Long.toHexString gives lowercase hex with no leading zeros; for example, an amount of
        // 1500 becomes "5dc" before ByteArray.of builds the bytes.
        byte[] amount =  ByteArray.of(Long.toHexString(mRemoteTransactionContext.getTransactionAmount())).getBytes();

        mLogUtils.debugLog("Amount= " + Utils.fromByteArrayToHexString(amount));
        mLogUtils.endLog("getAmount");

        return amount;
    }

    @Override
    public byte[] getCountryCode() {
        mLogUtils.beginLog("getCountryCode");
        if (mRemoteTransactionContext.getOptionalCountryCode() != null) {

            // Uses the same hex string route as the amount; for example, country code 826 becomes
            // "33a".
            byte[] countryCode = ByteArray.of(Integer.toString(mRemoteTransactionContext.getOptionalCountryCode(), 16)).getBytes();

            mLogUtils.debugLog("countryCode= " + Utils.fromByteArrayToHexString(countryCode));
            mLogUtils.endLog("getCountryCode");

            return countryCode;
        } else {
            mLogUtils.debugLog("countryCode= null");
            mLogUtils.endLog("getCountryCode");
            return null;
        }
    }

    @Override
    public CryptogramDataType getCryptogramType() {
        mLogUtils.beginLog("getCryptogramType");

        mLogUtils.debugLog("CryptogramType= " + mCryptogramType);
        mLogUtils.endLog("getCryptogramType");

        return mCryptogramType;
    }

    @Override
    public byte[] getCurrencyCode() {
        mLogUtils.beginLog("getCurrencyCode");

        // Uses the same hex string route; for example, currency code 978 becomes "3d2".
        byte[] currencyCode = ByteArray.of(Integer.toString(mRemoteTransactionContext.getCurrencyCode(), 16)).getBytes();
        mLogUtils.debugLog("CurrencyCode= " + Utils.fromByteArrayToHexString(currencyCode));
        mLogUtils.endLog("getCurrencyCode");

        return currencyCode;
    }

    @Override
    public byte[] getTransactionDate() {
        mLogUtils.beginLog("getTransactionDate");
        if (mTransactionDate != null) {

            // The bytes come from the hex string that MChipDate produces itself, not from the
            // Calendar fields.
            byte[] transactionDate = ByteArray.of(mTransactionDate.toHexString()).getBytes();
            mLogUtils.debugLog("transactionDate= " + Utils.fromByteArrayToHexString(transactionDate));
            mLogUtils.endLog("getTransactionDate");

            return transactionDate;
        } else {
            mLogUtils.debugLog("transactionDate= null");
            mLogUtils.endLog("getTransactionDate");
            return null;
        }
    }

    @Override
    public Byte getTransactionType() {
        mLogUtils.beginLog("getTransactionType");

        if (mRemoteTransactionContext.getOptionalTransactionType() != null) {
            // The type's decimal digits are read again as hex, so a type of 20 gives byte 0x20
            // (32) and 9 gives 0x09. Digits above 7F make Byte.valueOf throw
            // NumberFormatException.
            Byte transactionType = Byte.valueOf(String.valueOf(mRemoteTransactionContext.getOptionalTransactionType()), 16);
            mLogUtils.debugLog("transactionType= " + Utils.fromByteArrayToHexString(new byte[] {transactionType}));
            mLogUtils.endLog("getTransactionType");

            return transactionType;
        } else {
            mLogUtils.debugLog("transactionType= null");
            mLogUtils.endLog("getTransactionType");
            return null;
        }
    }

    @Override
    public byte[] getUnpredictableNumber() {
        mLogUtils.beginLog("getUnpredictableNumber");

        // Rendered as hex like the amount; for example, 305419896 becomes "12345678".
        byte[] unpredictableNumber = ByteArray.of(Long.toString(mRemoteTransactionContext.getUnpredictableNumber(), 16)).getBytes();
        mLogUtils.debugLog("UnpredictableNumber= " + Utils.fromByteArrayToHexString(unpredictableNumber));
        mLogUtils.endLog("getUnpredictableNumber");

        return unpredictableNumber;
    }
}
