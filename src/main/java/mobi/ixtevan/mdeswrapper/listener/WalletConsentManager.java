package mobi.ixtevan.mdeswrapper.listener;

import android.content.Context;
import android.text.TextUtils;

import mobi.ixtevan.mdeswrapper.mpsdk.MpSdkWalletConsentManager;
import mobi.ixtevan.mdeswrapper.sdk.DataManager;

/**
 * The Utility class provides the isConsentGiven callback of the Wallet. Before making a
 * payment, checks are made to ensure mobile wallet user has given the explicit consent
 * to Make Payment Action.
 */
public class WalletConsentManager extends MpSdkWalletConsentManager {
    public WalletConsentManager(Context applicationContext, final boolean screenOffAllowed) {
        super(applicationContext, screenOffAllowed);
    }

    /**
     * Indicates if the consent to perform a payment has been given.
     * Besides the base consent, a selected card or a default contactless card is required.
     *
     * @return true, if the consent to perform a payment has been given
     */
    @Override
    public boolean isConsentGiven() {
        // Base consent is checked first, so card selection state is read only once it holds.
        boolean superConsent = super.isConsentGiven();
        if(!superConsent) {
            return false;
        }
        // Besides base consent, a payment needs a card: either one is currently selected, or a
        // default contactless card ID is stored. A null or empty default ID counts as none.
        boolean cardSelected = DataManager.get().getCardSelectionManager().getSelectedCard() != null;
        return cardSelected || !TextUtils.isEmpty(DataManager.get().getCardSelectionManager().getDefaultCardForContactlessPayment());
    }
}
