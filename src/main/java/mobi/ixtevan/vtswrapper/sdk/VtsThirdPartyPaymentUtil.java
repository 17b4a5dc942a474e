package mobi.ixtevan.vtswrapper.sdk;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import mobi.ixtevan.hcebasewrapper.object.HceCard;
import mobi.ixtevan.vtswrapper.sdk.models.token.LimitedUseKey;
import mobi.ixtevan.vtswrapper.sdk.models.token.TokenDetails;
import mobi.ixtevan.vtswrapper.sdk.models.token.TokenStatus;
import mobi.ixtevan.vtswrapper.sdk.util.data.DataManager;
import mobi.ixtevan.vtswrapper.sdk.util.payment.PaymentUtil;
import mobi.ixtevan.vtswrapper.sdk.util.sdk.BasePaymentUtil;

/**
 * Contactless payment with a stored Visa token: the SDK selects the token and answers the
 * terminal's commands (PaymentUtil).
 */
public class VtsThirdPartyPaymentUtil extends BasePaymentUtil {

    /**
     * The lock PaymentUtil selects cards under.
     */
    public static final ReentrantReadWriteLock selectCardForPaymentLock = PaymentUtil.selectCardForPaymentLock;

    /**
     * A token can pay when it is stored, active and holds a limited-use key that has not expired.
     */
    public static boolean isTokenExistingAndValid(Context context, String tokenId) {
        HashMap<String, TokenDetails> tokens = DataManager.get().getProvisionedTokens(context);
        TokenDetails tokenDetails = tokens == null || tokenId == null ? null : tokens.get(tokenId);
        if (tokenDetails == null || tokenDetails.getTokenStatus() != TokenStatus.ACTIVE)
            return false;
        LimitedUseKey luk = tokenDetails.getLimitedUseKey();
        return luk != null && (luk.getExpiryTimestamp() == null || luk.getExpiryTimestamp() * 1000L > System.currentTimeMillis());
    }

    @Override
    protected void selectCardAndPrepareCvm(Context context, HceCard card) {
        VtsThirdPartySdk.getInstance().selectCard(context, card);
        isCardSelected = PaymentUtil.getSelectedToken() != null
                && PaymentUtil.getSelectedToken().getvProvisionedTokenID().equals(card.getTokenId());
    }

    @Override
    protected byte[] handleProcessApdu(Context context, HceCard card, byte[] apdu, Bundle bundle) {
        return VtsThirdPartySdk.getInstance().processApdu(context, card, apdu);
    }

    @Override
    protected byte[] handleProcessApdu(Context context, byte[] apdu, Bundle bundle) {
        return VtsThirdPartySdk.getInstance().processApdu(context, null, apdu);
    }

    /**
     * The tap is reported when the terminal sent commands; it is complete when a record was read
     * after the GPO.
     */
    @Override
    protected TransactionCompleteResult handleTransactionComplete(Context context, String tokenId) {
        TransactionCompleteResult result = new TransactionCompleteResult();
        result.updateTransactionAndSendBroadcast = PaymentUtil.commands != null && !PaymentUtil.commands.isEmpty();
        result.isPaymentComplete = result.updateTransactionAndSendBroadcast
                && PaymentUtil.commands.contains(PaymentUtil.READ_RECORD_COMMAND);
        return result;
    }

    @Override
    protected void deselectCard(Context context) {
        VtsThirdPartySdk.getInstance().deselectCard(context);
    }
}
