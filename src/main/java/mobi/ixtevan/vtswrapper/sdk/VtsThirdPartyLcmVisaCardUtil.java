/*
 * Supplies the SDK-specific parts of token lifecycle changes: the request payload, and the local
 * status written after each action. Each status update passes the new TokenStatus followed by two
 * null arguments.
 */
package mobi.ixtevan.vtswrapper.sdk;

import android.content.Context;

import mobi.ixtevan.hcebasewrapper.enums.LcmType;
import mobi.ixtevan.hcebasewrapper.object.HceCard;
import mobi.ixtevan.vtswrapper.sdk.models.token.TokenStatus;
import mobi.ixtevan.vtswrapper.sdk.util.sdk.BaseLcmVisaCardUtil;

/**
 * Suspend, resume and delete through the in-house SDK.
 */
public class VtsThirdPartyLcmVisaCardUtil extends BaseLcmVisaCardUtil {

    @Override
    protected String getTokenLcmPayload(Context context, LcmType lcmType, HceCard card, String reasonCode, String reason) {
        // Only the card's token id, the reason code and the reason text reach the payload; context
        // and lcmType are not used here.
        return VtsThirdPartySdk.getInstance().prepareTokenLCMPayload(card.getTokenId(), reasonCode, reason);
    }

    @Override
    protected void updateTokenStatusSuspend(Context context, String tokenId) {
        // Suspend, resume and delete map to SUSPENDED, ACTIVE and DELETED in the SDK's record of
        // the token.
        VtsThirdPartySdk.getInstance().updateTokenStatus(context, tokenId, TokenStatus.SUSPENDED, null, null);
    }

    @Override
    protected void updateTokenStatusResume(Context context, String tokenId) {
        VtsThirdPartySdk.getInstance().updateTokenStatus(context, tokenId, TokenStatus.ACTIVE, null, null);
    }

    @Override
    protected void updateTokenStatusDelete(Context context, String tokenId) {
        VtsThirdPartySdk.getInstance().updateTokenStatus(context, tokenId, TokenStatus.DELETED, null, null);
    }
}
