/*
 * Holds the input for a QRC transaction as an MchipQrcInputData. setQrcInputData validates first,
 * then logs, then stores. A null input is accepted and stored as a default MchipQrcInputData,
 * while rejected input throws IllegalArgumentException and keeps the previous value.
 */
package com.sylatix.mchipengine.transactionmanagement.context;

import com.sylatix.mchipengine.transactionmanagement.models.MchipQrcInputData;
import com.sylatix.mchipengine.utils.ByteUtils;
import com.sylatix.mchipengine.utils.MChipDate;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.QrcInputData;

import static com.sylatix.mchipengine.utils.MChipByteArray.of;

public class QrcTransactionContext extends TransactionContext
{
    private static final long MIN_VALUE = 1514764800;// 1st January 2018 00:00:00:00 UTC
    private MchipQrcInputData mMchipQrcInputData;

    @Override
    public CredentialsScope getCredentialsScope()
    {
        return CredentialsScope.QRC;
    }

    public MchipQrcInputData getQrcInputData()
    {
        return mMchipQrcInputData;
    }

    public void setQrcInputData(QrcInputData input)
    {
        validateQrcInputData(input);
        // Amount, both codes and epoch time log as an empty string when absent; the date is
        // formatted whenever input is non-null.
        mChipLogger.d("[QrcInputData: Amount=%s, CurrencyCode=%s, CountryCode=%s, Date=%s , EpochTime=%s]"
                , input != null && input.getAmount() != null ? of(input.getAmount()) : ""
                , input != null && input.getCurrencyCode() != null ? of(input.getCurrencyCode()) : ""
                , input != null && input.getCountryCode() != null ? of(input.getCountryCode()) : ""
                , input != null ? new MChipDate(input.getTransactionDate()) : ""
                , input != null && input.getEpochTimeInSeconds() != null ? input.getEpochTimeInSeconds() : "");

        if (input == null)
        {
            mMchipQrcInputData = new MchipQrcInputData();
        }
        else
        {
            mMchipQrcInputData = new MchipQrcInputData(input.getAmount()
                    , input.getCurrencyCode()
                    , input.getCountryCode()
                    , input.getTransactionDate()
                    , input.getEpochTimeInSeconds());
        }
        mChipLogger.d("%s", mMchipQrcInputData);
    }

    private void validateQrcInputData(QrcInputData input)
    {

        // Currency code, country code and amount are checked only when present and non-empty, but
        // the transaction date is always parsed.
        if (input != null)
        {
            try
            {
                if (input.getCurrencyCode() != null && input.getCurrencyCode().length > 0)
                {
                    ByteUtils.longFromByteArray(input.getCurrencyCode());
                }
                if (input.getCountryCode() != null && input.getCountryCode().length > 0)
                {
                    ByteUtils.longFromByteArray(input.getCountryCode());
                }
                if (input.getAmount() != null && input.getAmount().length > 0)
                {
                    ByteUtils.longFromByteArray(of(input.getAmount()).getBytes());
                }
                new MChipDate(input.getTransactionDate());
                Long epochTime = input.getEpochTimeInSeconds();
                // Epoch time must be null, zero or negative, or at least MIN_VALUE seconds; e.g.
                // 1000 is rejected while 0 and MIN_VALUE itself pass.
                if (epochTime != null && epochTime > 0 && epochTime < MIN_VALUE)
                {
                    throw new IllegalArgumentException();
                }
            }
            catch (Exception iie)
            {
                throw new IllegalArgumentException(iie.getMessage());
            }
        }
    }
}
