/*
 * Holds the input for a DSRP transaction, converted from the wallet's DsrpInputData into an
 * MChipDsrpInputData after a format check. setMchipDsrpInputData logs the raw input, validates it,
 * and only then replaces the stored object. A rejected input therefore leaves any earlier value in
 * place, and getDsrpInputData returns null until the first accepted call.
 */
package com.sylatix.mchipengine.transactionmanagement.context;

import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.transactionmanagement.models.MChipDsrpInputData;
import com.sylatix.mchipengine.utils.MChipDate;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DsrpInputData;

import static com.sylatix.mchipengine.utils.ByteUtils.longFromByteArray;
import static com.sylatix.mchipengine.utils.MChipByteArray.of;

public class DsrpTransactionContext extends TransactionContext
{
    private MChipDsrpInputData mDsrpInputData;

    @Override
    public CredentialsScope getCredentialsScope()
    {
        return CredentialsScope.DSRP;
    }

    public MChipDsrpInputData getDsrpInputData()
    {
        return mDsrpInputData;
    }

    public void setMchipDsrpInputData(DsrpInputData input)
    {
        // Logging runs before validation, so invalid input is logged too; only country code and
        // transaction type are null-guarded here.
        mChipLogger.d("[DsrpInputData: Amount=%s, CountryCode=%s, CryptogramType=%s, CurrencyCode=%s, TransactionDate=%s, TransactionType=%s, UnpredictableNumber=%s]",
                of(input.getAmount()),
                input.getCountryCode() != null ? of(input.getCountryCode()) : null,
                input.getCryptogramType(),
                of(input.getCurrencyCode()),
                new MChipDate(input.getTransactionDate()),
                input.getTransactionType() != null ? of(input.getTransactionType().byteValue()) : null,
                of(input.getUnpredictableNumber())
        );

        validateDsrpInputData(input);

        mDsrpInputData = new MChipDsrpInputData();

        mDsrpInputData.setTransactionAmount(input.getAmount());
        mDsrpInputData.setCurrencyCode(input.getCurrencyCode());
        mDsrpInputData.setTransactionType(input.getTransactionType());
        mDsrpInputData.setUnpredictableNumber(input.getUnpredictableNumber());
        mDsrpInputData.setTransactionDate(input.getTransactionDate());
        mDsrpInputData.setCountryCode(input.getCountryCode());
        mDsrpInputData.setCryptogramType(input.getCryptogramType());

        mChipLogger.d("%s", mDsrpInputData);
    }

    /**
     * Checks that currency code, unpredictable number and amount convert with longFromByteArray
     * and that the date builds an MChipDate, turning InvalidInputException into
     * IllegalArgumentException with the same message. Country code, transaction type and
     * cryptogram type are copied without checks.
     */
    private void validateDsrpInputData(DsrpInputData input)
    {
        try
        {
            longFromByteArray(input.getCurrencyCode());
            longFromByteArray(of(input.getUnpredictableNumber()).getBytes());
            longFromByteArray(of(input.getAmount()).getBytes());
            new MChipDate(input.getTransactionDate());
        }
        catch (InvalidInputException iie)
        {
            throw new IllegalArgumentException(iie.getMessage());
        }
    }
}
