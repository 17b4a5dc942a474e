/*
 * Supplies the contactless answers the base ExtendedInformationManager needs when it builds wallet
 * transaction information. It decides domestic or international by comparing the terminal country
 * code tag with the card profile's contactless country code. It picks the expected user action
 * from different input tags on the magstripe and M/Chip paths. It also holds the alternate-AID
 * flag, which the base class reads by casting the context's extended information manager. A
 * missing input tag is logged and turned into UNKNOWN rather than thrown.
 */
package com.sylatix.mchipengine.extendedtransactioninformation;

import com.sylatix.mchipengine.MChipLogger;
import com.sylatix.mchipengine.emvtags.exceptions.ModelNotFoundException;
import com.sylatix.mchipengine.emvtags.models.input.MobileSupportIndicatorModel;
import com.sylatix.mchipengine.emvtags.models.input.TerminalCountryCodeModel;
import com.sylatix.mchipengine.transactionmanagement.context.ContactlessTransactionContext;
import com.sylatix.mchipengine.utils.Bcd;
import com.sylatix.mchipengine.utils.MChipLoggerInstance;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ConditionsOfUse;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ExpectedUserActionOnPoi;

/**
 * The type Contactless extended information manager.
 */
public class ContactlessExtendedInformationManager extends ExtendedInformationManager {

    /**
     * Obtained the same way as the inherited mChipLogger; this class uses it for error logs and
     * the inherited one for debug output.
     */
    private final MChipLogger mLogger;
    /**
     * Defaults to false, so transaction information reports NO for the alternate AID until a
     * caller sets it before buildTransactionInformation runs.
     */
    private boolean mIsAlternateAidSelected;
    /**
     * Same object the base class holds as a plain TransactionContext, typed here so
     * contactless-only accessors such as getContactlessData need no cast.
     */
    private ContactlessTransactionContext mContactlessTransactionContext;

    /**
     * Instantiates a new Contactless extended information manager.
     *
     * @param transactionContext the transaction context
     */
    public ContactlessExtendedInformationManager(ContactlessTransactionContext transactionContext) {
        super(transactionContext);
        mContactlessTransactionContext = transactionContext;
        mLogger = MChipLoggerInstance.getInstance();
    }

    /**
     * Is international transaction conditions of use.
     *
     * @return the conditions of use
     */
    @Override
    public ConditionsOfUse isInternationalTransaction() {
        try {
            TerminalCountryCodeModel terminalCountryCodeModel = mContactlessTransactionContext.getEmvInputTagManager()
                    .getTerminalCountryCode();
            // The card profile stores the country code as BCD bytes; decoding gives a number
            // comparable with the tag value, e.g. bytes 08 40 become 840.
            long cardCountryCode = Bcd
                    .bcdToDeciaml(mContactlessTransactionContext.getCardProfile().getContactlessData()
                            .getCardCountryCode().getBytes());

            mChipLogger.d("Terminal Currency Code: %s, Card Currency Code: %s", terminalCountryCodeModel.getValue(),
                    cardCountryCode);

            // Any mismatch means INTERNATIONAL; terminal 840 against card 840 gives DOMESTIC.
            return terminalCountryCodeModel.getValue() != cardCountryCode ? ConditionsOfUse.INTERNATIONAL
                    : ConditionsOfUse.DOMESTIC;
        } catch (ModelNotFoundException ex) {
            // A missing tag in the lookups above yields UNKNOWN instead of failing the caller.
            mLogger.e(ex, "Terminal country code not provided in C-APDU");
            return ConditionsOfUse.UNKNOWN;
        }
    }

    /**
     * Sets is alternate aid selected.
     *
     * @param isAlternateAidSelected the is alternate aid selected
     */
    public void setIsAlternateAidSelected(boolean isAlternateAidSelected) {
        mIsAlternateAidSelected = isAlternateAidSelected;
    }

    /**
     * Is alternate aid selected boolean.
     *
     * @return the boolean
     */
    public boolean isAlternateAidSelected() {
        return mIsAlternateAidSelected;
    }

    /**
     * Gets expected user action on poi.
     *
     * @return the expected user action on poi
     */
    @Override
    public ExpectedUserActionOnPoi getExpectedUserActionOnPoi() {
        try {
            // The path decides which input tags drive the result.
            if (mContactlessTransactionContext.isMagstripe()) {
                // Only the magstripe path reads the mobile support indicator.
                MobileSupportIndicatorModel mobileSupportIndicatorModel = mContactlessTransactionContext
                        .getEmvInputTagManager().getMobileSupportIndicator();
                return ExpectedUserActionOnPoi.forMagstripe(mobileSupportIndicatorModel,
                        mContactlessTransactionContext.getEmvInputTagManager().getTerminalCapabilities());
            }
            // The M/Chip path relies only on the CVM results tag.
            return ExpectedUserActionOnPoi.forMChip(mContactlessTransactionContext.getEmvInputTagManager()
                    .getCvmResults());
        } catch (ModelNotFoundException ex) {
            mLogger.e(ex, "Error retrieving ExpectedUserActionOnPoi. Model not found");
            // Whichever required tag is missing, the wallet sees UNKNOWN.
            return ExpectedUserActionOnPoi.UNKNOWN;
        }
    }
}
