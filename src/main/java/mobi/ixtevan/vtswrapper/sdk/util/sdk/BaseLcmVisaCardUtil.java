/*
 * Runs suspend, resume and delete lifecycle operations on a card token and reports the result
 * through an LCMVisaCardListener. performLCMOnCard checks its inputs, asks the subclass to build
 * the request payload, and sends it through NetworkRequest.tokenLCM. On success the subclass first
 * updates its token state, then the card is updated in or removed from the stored list through
 * VtsGeneralUtil. getInstance creates the VtsThirdPartyLcmVisaCardUtil subclass on first use and
 * reuses it afterwards.
 */
package mobi.ixtevan.vtswrapper.sdk.util.sdk;

import android.content.Context;

import mobi.ixtevan.hcebasewrapper.enums.CardStatus;
import mobi.ixtevan.hcebasewrapper.enums.ErrorCode;
import mobi.ixtevan.hcebasewrapper.enums.LcmType;
import mobi.ixtevan.hcebasewrapper.listener.NetworkListener;
import mobi.ixtevan.hcebasewrapper.object.HceCard;
import mobi.ixtevan.hcebasewrapper.object.HceError;
import mobi.ixtevan.hcebasewrapper.util.CommonUtils;
import mobi.ixtevan.vtswrapper.listener.LCMVisaCardListener;
import mobi.ixtevan.vtswrapper.sdk.VtsThirdPartyLcmVisaCardUtil;

import org.json.JSONObject;

public abstract class BaseLcmVisaCardUtil {
    protected static BaseLcmVisaCardUtil instance = null;

    public BaseLcmVisaCardUtil() {
    }

    static BaseLcmVisaCardUtil getInstance(Context context) {
        if (instance != null) {
            return instance;
        }

        instance = new VtsThirdPartyLcmVisaCardUtil();
        return instance;
    }

    /**
     * The order of the checks decides which error is reported. A null listener returns silently,
     * then come a null context or type, any type other than suspend, resume or delete, no
     * connection, and finally a missing card or token id.
     */
    void performLCMOnCard(final Context context, final String appID, final LcmType lcmType,
                          final LCMVisaCardListener listener, final HceCard card)
    {
        if (listener == null) {
            return;
        } else if (context == null || lcmType == null) {
            listener.onVisaCardLCMFailure(HceError.simpleError(ErrorCode.ERROR_NULL_PARAMETER));
            return;
        } else if (!lcmType.equals(LcmType.suspend) && !lcmType.equals(LcmType.resume) && !lcmType.equals(LcmType.delete)) {
            listener.onVisaCardLCMFailure(HceError.simpleError(ErrorCode.ERROR_WRONG_LCM_TYPE));
            return;
        } else if (!CommonUtils.IsOnline(context)) {
            listener.onVisaCardLCMFailure(HceError.simpleError(ErrorCode.ERROR_NO_CONNECTION));
            return;
        } else if (card == null || card.getTokenId() == null) {
            listener.onVisaCardLCMFailure(HceError.simpleError(ErrorCode.ERROR_LCM));
            return;
        }

        String reason = null;
        // Each accepted type gets a fixed reason text for the payload; the earlier type check
        // means reason is never left null here.
        switch (lcmType) {
            case suspend:
                reason = "Customer suspended token from app";
                break;
            case resume:
                reason = "Customer resumed token from app";
                break;
            case delete:
                reason = "Customer deleted token from app";
                break;
        }

        String payLoad = null;
        try {
            // CUSTOMER_CONFIRMED is passed in the resetCVM position. Any exception while building
            // the payload is reported, and because payLoad stays null it becomes
            // ERROR_SDK_NOT_INITIALIZED.
            payLoad = getTokenLcmPayload(context, lcmType, card,"CUSTOMER_CONFIRMED", reason);
        } catch (Exception e) {
            VtsGeneralUtil.reportToMap(context, "exception", CommonUtils.getStackTrace(e));
        }
        if (payLoad == null) {
            listener.onVisaCardLCMFailure(HceError.simpleError(ErrorCode.ERROR_SDK_NOT_INITIALIZED));
            return;
        }

        // The enum name of the type is sent as the operation, for example "suspend".
        NetworkRequest.get().tokenLCM(context,lcmType.name(), appID, payLoad, card.getTokenId(), new NetworkListener() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // The subclass updates its own token state first, then the HceCard status and
                    // the stored card list are updated; delete removes the entry instead of
                    // setting a status. An exception in any step becomes an ERROR_LCM failure, and
                    // success is reported only after every step has finished.
                    switch (lcmType) {
                        case suspend:
                            updateTokenStatusSuspend(context, card.getTokenId());
                            card.setStatus(CardStatus.SUSPENDED);
                            VtsGeneralUtil.updateCardInList(context, card);
                            break;
                        case resume:
                            updateTokenStatusResume(context, card.getTokenId());
                            card.setStatus(CardStatus.ACTIVE);
                            VtsGeneralUtil.updateCardInList(context, card);
                            break;
                        case delete:
                            updateTokenStatusDelete(context, card.getTokenId());
                            VtsGeneralUtil.removeCardEntry(context, card.getTokenId());
                            break;
                    }
                    listener.onVisaCardLCMSuccess();
                } catch(Exception e) {
                    VtsGeneralUtil.reportToMap(context, "exception", CommonUtils.getStackTrace(e));
                    listener.onVisaCardLCMFailure(HceError.simpleError(ErrorCode.ERROR_LCM));
                }
            }

            @Override
            public void onFailure(HceError error) {
                // The network error object is passed on with its code replaced by ERROR_LCM.
                error.setErrorCode(ErrorCode.ERROR_LCM);
                listener.onVisaCardLCMFailure(error);
            }

            @Override
            public void handleException(String innerException) {
                listener.handleException(innerException);
            }
        });
    }

    /**
     * Subclass hooks: build the payload from the type, card, resetCVM value and reason, and apply
     * each status change to the locally held token.
     */
    protected abstract String getTokenLcmPayload(Context context, LcmType lcmType, HceCard card, String resetCVM, String reason);

    protected abstract void updateTokenStatusSuspend(Context context, String tokenId);
    protected abstract void updateTokenStatusResume(Context context, String tokenId);
    protected abstract void updateTokenStatusDelete(Context context, String tokenId);
}
