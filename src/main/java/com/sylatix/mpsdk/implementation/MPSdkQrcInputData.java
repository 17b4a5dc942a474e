/*
 * Adapts a QrcTransactionContext to the engine's QrcInputData interface by turning the context's
 * optional amount, currency, country, date and epoch time into the forms the engine reads. The
 * date is converted once in the constructor and cached. The other values are read from the context
 * on every call, so later changes to them show up, but a changed date does not. Each getter
 * returns null when the context has no value for it.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.utils.MChipDate;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.QrcInputData;
import com.sylatix.mpsdk.componentinterface.QrcTransactionContext;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.util.Calendar;

public class MPSdkQrcInputData implements QrcInputData {
    private LogUtils mLogUtils = LogUtils.getInstance("SDK | " + MPSdkQrcInputData.class.getName());
    private QrcTransactionContext mQrcTransactionContext;
    /**
     * Day-level date built once from the context's optional date; it stays null when none was
     * given, and getTransactionDate then returns null.
     */
    private final MChipDate mTransactionDate;


    public MPSdkQrcInputData(QrcTransactionContext qrcTransactionContext) {
        super();
        mQrcTransactionContext = qrcTransactionContext;
        if(mQrcTransactionContext.getOptionalTransactionDate() != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.setTime(mQrcTransactionContext.getOptionalTransactionDate());
            // Calendar.MONTH is zero-based, so 1 is added: a date in March reads as month 2 here
            // and becomes 3 in the MChipDate. The fields come from the default time zone of
            // Calendar.getInstance().
            mTransactionDate = new MChipDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        }
        else {
            mTransactionDate = null;
        }
    }

    @Override
    public byte[] getAmount() {
        mLogUtils.beginLog("getAmount");
        byte[] amount = null;
        if(mQrcTransactionContext.getOptionalAmount() != null) {
            // Long.toHexString gives the amount's hex digits with no zero padding, so an amount of
            // 1234 becomes "4d2", and that text is what ByteArray.of receives.
            amount = ByteArray.of(Long.toHexString(mQrcTransactionContext.getOptionalAmount())).getBytes();
            mLogUtils.debugLog("Amount= " + Utils.fromByteArrayToHexString(amount));
            mLogUtils.endLog("getAmount");
            return amount;
        }
        mLogUtils.debugLog("Amount= null");
        mLogUtils.endLog("getAmount");
        return amount;
    }

    @Override
    public byte[] getCurrencyCode() {
        mLogUtils.beginLog("getCurrencyCode");
        byte [] currencyCode = null;

        if(mQrcTransactionContext.getOptionalCurrencyCode() != null) {
            // Uses the same base-16 conversion as the amount, without padding, so a code of 978
            // becomes "3d2".
            currencyCode = ByteArray.of(Integer.toString(mQrcTransactionContext.getOptionalCurrencyCode(), 16)).getBytes();
            mLogUtils.debugLog("CurrencyCode= " + Utils.fromByteArrayToHexString(currencyCode));
            mLogUtils.endLog("getCurrencyCode");
            return currencyCode;
        }
        mLogUtils.debugLog("CurrencyCode= null");
        mLogUtils.endLog("getCurrencyCode");
        return currencyCode;
    }

    @Override
    public byte[] getCountryCode() {
        mLogUtils.beginLog("getCountryCode");
        byte[] countryCode = null;

        if(mQrcTransactionContext.getOptionalCountryCode() != null) {
            // Hex text of the country code, built the same way as the currency code.
            countryCode = ByteArray.of(Integer.toString(mQrcTransactionContext.getOptionalCountryCode(), 16)).getBytes();
            mLogUtils.debugLog("countryCode= " + Utils.fromByteArrayToHexString(countryCode));
            mLogUtils.endLog("getCountryCode");
            return countryCode;
        }
        mLogUtils.debugLog("countryCode= null");
        mLogUtils.endLog("getCountryCode");
        return countryCode;
    }

    @Override
    public byte[] getTransactionDate() {
        mLogUtils.beginLog("getTransactionDate");
        byte[] transactionDate = null;
        if(mTransactionDate != null) {
            // The bytes come from MChipDate's own hex form of the cached date, not from the
            // Calendar.
            transactionDate = ByteArray.of(mTransactionDate.toHexString()).getBytes();
            mLogUtils.debugLog("transactionDate= " + Utils.fromByteArrayToHexString(transactionDate));
            mLogUtils.endLog("getTransactionDate");
            return transactionDate;
        }
        mLogUtils.debugLog("transactionDate= null");
        mLogUtils.endLog("getTransactionDate");
        return transactionDate;
    }

    @Override
    public Long getEpochTimeInSeconds() {
        mLogUtils.beginLog("getEpochTime");
        // Passes the wallet-supplied epoch time through unchanged; null means the context carried
        // none.
        if (mQrcTransactionContext.getOptionalEpochTimeInSeconds() != null) {
            mLogUtils.debugLog("Using Wallet EpochTime= %s", mQrcTransactionContext.getOptionalEpochTimeInSeconds());
            return mQrcTransactionContext.getOptionalEpochTimeInSeconds();
        } else {
                mLogUtils.debugLog("EpochTime= null");
                mLogUtils.endLog("getEpochTime");
                return null;
        }
    }
}
