/*
 * Supplies the DSRP answers the base ExtendedInformationManager needs. Domestic or international
 * is decided by comparing the terminal country code tag with the card profile's DSRP country code.
 * That comparison runs only when the DSRP input data carries a non-empty country code; otherwise
 * the result is UNKNOWN. The expected user action is a fixed DSRP value that needs no input tags.
 * A missing tag gives UNKNOWN without logging.
 */
package com.sylatix.mchipengine.extendedtransactioninformation;

import com.sylatix.mchipengine.emvtags.exceptions.ModelNotFoundException;
import com.sylatix.mchipengine.emvtags.models.input.TerminalCountryCodeModel;
import com.sylatix.mchipengine.transactionmanagement.context.DsrpTransactionContext;
import com.sylatix.mchipengine.utils.Bcd;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ConditionsOfUse;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ExpectedUserActionOnPoi;

/**
 * The type Dsrp extended information manager.
 */
public class DsrpExtendedInformationManager extends ExtendedInformationManager {

    /**
     * Typed as the DSRP context so getDsrpInputData and the card profile's DSRP data are reachable
     * without casting.
     */
    private DsrpTransactionContext mDsrpTransactionContext;

    /**
     * Instantiates a new Dsrp extended information manager.
     *
     * @param dsrpTransactionContext the dsrp transaction context
     */
    public DsrpExtendedInformationManager(DsrpTransactionContext dsrpTransactionContext) {
        super(dsrpTransactionContext);
        mDsrpTransactionContext = dsrpTransactionContext;
    }

    @Override
    public ConditionsOfUse isInternationalTransaction() {
        try {
            // A null or zero-length array in the input data returns UNKNOWN before any tag lookup.
            // The array is only checked for presence; the comparison below uses the terminal
            // country code tag.
            if (mDsrpTransactionContext.getDsrpInputData().getCountryCode() == null
                    || mDsrpTransactionContext.getDsrpInputData().getCountryCode().length == 0) {
                return ConditionsOfUse.UNKNOWN;
            } else {
                TerminalCountryCodeModel terminalCountryCodeModel = mDsrpTransactionContext.getEmvInputTagManager()
                        .getTerminalCountryCode();
                // Decoded from BCD as on the contactless path, e.g. bytes 08 40 become 840.
                long cardCountryCode = Bcd
                        .bcdToDeciaml(mDsrpTransactionContext.getCardProfile().getDsrpData()
                                .getCardCountryCode().getBytes());

                mChipLogger.d("Terminal Currency Code: %s, Card Currency Code: %s", terminalCountryCodeModel
                        .getValue(), cardCountryCode);

                return terminalCountryCodeModel.getValue() != cardCountryCode ? ConditionsOfUse.INTERNATIONAL
                        : ConditionsOfUse.DOMESTIC;
            }
        } catch (ModelNotFoundException ex) {
            // A missing terminal country code tag is reported as UNKNOWN and is not logged.
            return ConditionsOfUse.UNKNOWN;
        }
    }

    @Override
    public ExpectedUserActionOnPoi getExpectedUserActionOnPoi() {
        // Independent of the context and of any input tag.
        return ExpectedUserActionOnPoi.forDsrp();
    }
}
