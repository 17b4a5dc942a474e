/*
 * Carries the amounts, currency and classification of one transaction, given once through the
 * constructor and read back through the TransactionInformation interface. Byte fields are returned
 * through MChipByteArray.getBytes, enumerations are returned as stored, and the two ExtendedBool
 * flags are reduced to plain booleans. No method reassigns a field after construction.
 */
package com.sylatix.mchipengine.extendedtransactioninformation;

import com.sylatix.mchipengine.MChipLogger;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipLoggerInstance;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ConditionsOfUse;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ExpectedUserActionOnPoi;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ExtendedBool;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Purpose;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.RichTransactionType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionRange;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.TransactionInformation;

public class MChipTransactionInformation implements TransactionInformation {
    private MChipByteArray mCurrencyCode;
    private MChipByteArray mAuthorizedAmount;
    private MChipByteArray mOtherAmount;
    private TransactionRange mTransactionRange;
    private RichTransactionType mTransactionType;
    private ExpectedUserActionOnPoi mExpectedUserActionOnPoi;
    private Purpose mPurpose;
    private ConditionsOfUse mConditionsOfUse;
    private ExtendedBool mHasTerminalRequestedCdCvm;
    private ExtendedBool mIsAlternateAidUsed;

    /**
     * Stores every argument by reference, with no null check here.
     */
    public MChipTransactionInformation(MChipByteArray currencyCode, MChipByteArray authorizedAmount,
                                       MChipByteArray otherAmount, TransactionRange transactionRange,
                                       RichTransactionType transactionType, ExpectedUserActionOnPoi expectedUserActionOnPoi,
                                       Purpose purpose, ConditionsOfUse conditionsOfUse,
                                       ExtendedBool hasTerminalRequestedCdCvm, ExtendedBool isAlternateAidUsed) {
        mCurrencyCode = currencyCode;
        mAuthorizedAmount = authorizedAmount;
        mOtherAmount = otherAmount;
        mTransactionRange = transactionRange;
        mTransactionType = transactionType;
        mExpectedUserActionOnPoi = expectedUserActionOnPoi;
        mPurpose = purpose;
        mConditionsOfUse = conditionsOfUse;
        mHasTerminalRequestedCdCvm = hasTerminalRequestedCdCvm;
        mIsAlternateAidUsed = isAlternateAidUsed;
    }

    @Override
    public byte[] getCurrencyCode() {
        // Unlike the amount getters, the currency code goes through MChipByteArray.of before
        // getBytes, so the bytes come from the value that factory builds from the stored one.
        return MChipByteArray.of(mCurrencyCode).getBytes();
    }

    @Override
    public byte[] getAuthorizedAmount() {
        // The amount getters dereference their fields directly, so both amounts must be supplied
        // non-null, whereas toString tolerates null.
        return mAuthorizedAmount.getBytes();
    }

    @Override
    public byte[] getOtherAmount() {
        return mOtherAmount.getBytes();
    }

    @Override
    public TransactionRange getTransactionRange() {
        return mTransactionRange;
    }

    @Override
    public RichTransactionType getRichTransactionType() {
        return mTransactionType;
    }

    @Override
    public ExpectedUserActionOnPoi getExpectedUserActionOnPoi() {
        return mExpectedUserActionOnPoi;
    }

    @Override
    public Purpose getPurpose() {
        return mPurpose;
    }

    @Override
    public ConditionsOfUse getConditionsOfUse() {
        return mConditionsOfUse;
    }

    @Override
    public boolean hasTerminalRequestedCdCvm() {
        // Only ExtendedBool.YES maps to true; NO, any other value and null all read as false, so
        // an unknown answer is treated the same as a refusal.
        return mHasTerminalRequestedCdCvm == ExtendedBool.YES;
    }

    @Override
    public boolean isAlternateAidUsed() {
        // Same reduction as above: true only for ExtendedBool.YES.
        return mIsAlternateAidUsed == ExtendedBool.YES;
    }

    /**
     * Logs each field at debug level, byte fields as hex strings and null fields as empty strings,
     * then returns only the interface's simple name rather than the values.
     */
    @Override
    public String toString() {
        final MChipLogger logger = MChipLoggerInstance.getInstance();
        logger.d("TransactionInformation");
        logger.d("[mCurrencyCode=%s",mCurrencyCode != null ? mCurrencyCode.toHexString() : "");
        logger.d("mAuthorizedAmount=%s",mAuthorizedAmount != null ? mAuthorizedAmount.toHexString() : "");
        logger.d("mOtherAmount=%s",mOtherAmount != null ? mOtherAmount.toHexString() : "");
        logger.d("mTransactionRange=%s",mTransactionRange != null ? mTransactionRange : "");
        logger.d("mTransactionType=%s",mTransactionType != null ? mTransactionType : "");
        logger.d("mExpectedUserActionOnPoi=%s",mExpectedUserActionOnPoi != null ? mExpectedUserActionOnPoi : "");
        logger.d("mPurpose=%s",mPurpose != null ? mPurpose : "");
        logger.d("mConditionsOfUse=%s",mConditionsOfUse != null ? mConditionsOfUse : "");
        logger.d("mHasTerminalRequestedCdCvm=%s",mHasTerminalRequestedCdCvm != null ? mHasTerminalRequestedCdCvm : "");
        logger.d("mIsAlternateAidUsed=%s",mIsAlternateAidUsed != null ? mIsAlternateAidUsed : "");
        logger.d("]");
        return TransactionInformation.class.getSimpleName();
    }
}
