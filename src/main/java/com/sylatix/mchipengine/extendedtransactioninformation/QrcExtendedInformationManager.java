/*
 * Specialises the extended-information manager for QR-code transactions. It classifies a
 * transaction as domestic or international by comparing the terminal and card country codes, and
 * it fixes the expected user action to the QRC variant. The base class and this class hold the
 * same context.
 */
package com.sylatix.mchipengine.extendedtransactioninformation;

import com.sylatix.mchipengine.MChipLogger;
import com.sylatix.mchipengine.emvtags.exceptions.ModelNotFoundException;
import com.sylatix.mchipengine.emvtags.models.input.TerminalCountryCodeModel;
import com.sylatix.mchipengine.transactionmanagement.context.QrcTransactionContext;
import com.sylatix.mchipengine.utils.Bcd;
import com.sylatix.mchipengine.utils.MChipLoggerInstance;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ConditionsOfUse;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ExpectedUserActionOnPoi;

public class QrcExtendedInformationManager extends ExtendedInformationManager {
    private QrcTransactionContext mQrcTransactionContext;
    private final MChipLogger mLogger;

    public QrcExtendedInformationManager(QrcTransactionContext transactionContext) {
        super(transactionContext);
        mQrcTransactionContext = transactionContext;
        mLogger = MChipLoggerInstance.getInstance();
    }

    @Override
    public ConditionsOfUse isInternationalTransaction() {
        try {
            // The QRC input country code acts only as a gate, giving UNKNOWN when null or empty;
            // the comparison itself uses the terminal country code from the EMV input tag manager.
            if (mQrcTransactionContext.getQrcInputData().getCountryCode() != null &&
                    mQrcTransactionContext.getQrcInputData().getCountryCode().length != 0) {
                final TerminalCountryCodeModel terminalCurrencyCodeModel = mQrcTransactionContext.getEmvInputTagManager().getTerminalCountryCode();
                // The card country code is decoded from BCD to a decimal number and compared with
                // the terminal model's value, so 123 against 123 gives DOMESTIC and 123 against
                // 456 gives INTERNATIONAL.
                final long cardCurrencyCode = Bcd.bcdToDeciaml(mQrcTransactionContext.getCardProfile().getQrcData().getCardCountryCode().getBytes());

                mChipLogger.d("Terminal Currency Code: %s, Card Currency Code: %s",
                        terminalCurrencyCodeModel.getValue(),
                        cardCurrencyCode);

                if (terminalCurrencyCodeModel.getValue().longValue() != cardCurrencyCode) {
                    return ConditionsOfUse.INTERNATIONAL;
                } else {
                    return ConditionsOfUse.DOMESTIC;
                }
            } else {
                return ConditionsOfUse.UNKNOWN;
            }
        } catch (ModelNotFoundException modelNotFoundException) {
            mLogger.e(modelNotFoundException, "Country code not provided in Input Data");
            return ConditionsOfUse.UNKNOWN;
        }
    }

    @Override
    public ExpectedUserActionOnPoi getExpectedUserActionOnPoi() {
        // Returns the same value whatever the context holds.
        return ExpectedUserActionOnPoi.forQrc();
    }
}
