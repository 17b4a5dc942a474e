/*
 * Sends token lifecycle requests (suspend, resume, delete) through NetworkRequest.tokenLCM and,
 * when the server reports success, applies the change to the local card obtained from the card
 * manager. Both methods check their inputs in the same order before any request: a null listener,
 * a null context or type, an unsupported type, no connection, and then a null cardId. deleteToken
 * acts locally only for delete and marks the given HceCard as deleted. performLCMOnCard also
 * suspends or activates the local card, and it still cleans up a delete when the card is missing
 * or a rollover is in progress. Failures in the local card manager calls are sent to reportToMap
 * and do not turn a server success into a failure.
 */
package mobi.ixtevan.mdeswrapper.sdk;

import android.content.Context;

import com.sylatix.mpsdk.componentinterface.Card;
import com.sylatix.mpsdk.componentinterface.RolloverInProgressException;

import mobi.ixtevan.hcebasewrapper.enums.CardStatus;
import mobi.ixtevan.hcebasewrapper.enums.ErrorCode;
import mobi.ixtevan.hcebasewrapper.enums.LcmType;
import mobi.ixtevan.hcebasewrapper.listener.NetworkListener;
import mobi.ixtevan.hcebasewrapper.object.HceCard;
import mobi.ixtevan.hcebasewrapper.object.HceError;
import mobi.ixtevan.hcebasewrapper.util.CommonUtils;
import mobi.ixtevan.mdeswrapper.listener.LCMMasterCardListener;

import org.json.JSONObject;

class LcmMasterCardUtil {

    /**
     * For suspend and resume the request is still sent, but on success only the listener is told.
     * hceCard is used only when type is delete.
     */
    static void deleteToken(final Context context, final HceCard hceCard, final String lcmTypeCode, final LcmType type, final String cardId, final LCMMasterCardListener listener) {
        // Without a listener no result could be reported, so nothing is validated and no request
        // is sent.
        if (listener == null)
            return;

        if (context == null || type == null) {
            listener.onMasterCardLCMFailure(HceError.simpleError(ErrorCode.ERROR_NULL_PARAMETER));
            return;
        }

        if (!type.equals(LcmType.suspend) && !type.equals(LcmType.resume) && !type.equals(LcmType.delete)) {
            listener.onMasterCardLCMFailure(HceError.simpleError(ErrorCode.ERROR_WRONG_LCM_TYPE));
            return;
        }

        if (!CommonUtils.IsOnline(context)) {
            listener.onMasterCardLCMFailure(HceError.simpleError(ErrorCode.ERROR_NO_CONNECTION));
            return;
        }

        // A null cardId is reported as ERROR_LCM, not as ERROR_NULL_PARAMETER.
        if (cardId == null) {
            listener.onMasterCardLCMFailure(HceError.simpleError(ErrorCode.ERROR_LCM));
            return;
        }
        // type.name() sends the enum constant name, for example "suspend", as the operation;
        // lcmTypeCode is passed through unchanged.
        NetworkRequest.get().tokenLCM(context, cardId, type.name(), lcmTypeCode, new NetworkListener() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // A RolloverInProgressException raised here or during local handling is caught
                    // below and reported as ERROR_LCM.
                    Card card = MdesGeneralUtils.getCardById(cardId);
                    if (card != null) {
                        switch (type) {
                            case delete:
                                // A failure to delete the card locally is only reported; the
                                // status change, the cleanup and the success callback still run.
                                try {
                                    DataManager.get().getMcbp().getCardManager().deleteCard(card);
                                } catch (Exception e) {
                                    MdesGeneralUtils.reportToMap(context, "exception", CommonUtils.getStackTrace(e));
                                }
                                hceCard.setStatus(CardStatus.DELETED);
                                MdesGeneralUtils.handleDeleteMasterCard(context, cardId);
                                break;
                        }
                    }
                    // Success is reported even when no local card matches cardId.
                    listener.onMasterCardLCMSuccess();
                } catch (RolloverInProgressException e) {
                    MdesGeneralUtils.reportToMap(context, "exception", CommonUtils.getStackTrace(e));
                    listener.onMasterCardLCMFailure(HceError.simpleError(ErrorCode.ERROR_LCM));
                }
            }

            @Override
            public void onFailure(HceError error) {
                // Whatever code the network error had is replaced with ERROR_LCM before it reaches
                // the listener.
                error.setErrorCode(ErrorCode.ERROR_LCM);
                listener.onMasterCardLCMFailure(error);
            }

            @Override
            public void handleException(String ex) {
                listener.handleException(ex);
            }
        });
    }

    /**
     * Unlike deleteToken, the local card is also suspended or activated after a successful
     * request, and no HceCard status is changed.
     */
    static void performLCMOnCard(final Context context, final String lcmTypeCode, final LcmType type, final String cardId, final LCMMasterCardListener listener) {
        if (listener == null)
            return;

        if (context == null || type == null) {
            listener.onMasterCardLCMFailure(HceError.simpleError(ErrorCode.ERROR_NULL_PARAMETER));
            return;
        }

        if (!type.equals(LcmType.suspend) && !type.equals(LcmType.resume) && !type.equals(LcmType.delete)) {
            listener.onMasterCardLCMFailure(HceError.simpleError(ErrorCode.ERROR_WRONG_LCM_TYPE));
            return;
        }

        if (!CommonUtils.IsOnline(context)) {
            listener.onMasterCardLCMFailure(HceError.simpleError(ErrorCode.ERROR_NO_CONNECTION));
            return;
        }

        if (cardId == null) {
            listener.onMasterCardLCMFailure(HceError.simpleError(ErrorCode.ERROR_LCM));
            return;
        }
        NetworkRequest.get().tokenLCM(context, cardId, type.name(), lcmTypeCode, new NetworkListener() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    Card card = MdesGeneralUtils.getCardById(cardId);
                    if (card != null) {
                        switch (type) {
                            case delete:
                                try {
                                    DataManager.get().getMcbp().getCardManager().deleteCard(card);
                                } catch (Exception e) {
                                    MdesGeneralUtils.reportToMap(context, "exception", CommonUtils.getStackTrace(e));
                                }
                                MdesGeneralUtils.handleDeleteMasterCard(context, cardId);
                                break;
                            // Each local call has its own catch, so a card manager failure is
                            // reported to reportToMap but the listener still gets success.
                            case suspend:
                                try {
                                    DataManager.get().getMcbp().getCardManager().suspendCard(card);
                                } catch (Exception e) {
                                    MdesGeneralUtils.reportToMap(context, "exception", CommonUtils.getStackTrace(e));
                                }
                                break;
                            // A resume request is applied locally as activateCard.
                            case resume:
                                try {
                                    DataManager.get().getMcbp().getCardManager().activateCard(card);
                                } catch (Exception e) {
                                    MdesGeneralUtils.reportToMap(context, "exception", CommonUtils.getStackTrace(e));
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        // When the card is missing locally, a delete still runs
                        // handleDeleteMasterCard so the local records for cardId are cleared.
                        if (type == LcmType.delete) {
                            MdesGeneralUtils.handleDeleteMasterCard(context, cardId);
                        }
                    }
                    listener.onMasterCardLCMSuccess();
                } catch (RolloverInProgressException e) {
                    MdesGeneralUtils.reportToMap(context, "exception", CommonUtils.getStackTrace(e));
                    // During a rollover a delete is still treated as successful after a cleanup
                    // attempt whose errors are ignored, while suspend and resume report ERROR_LCM.
                    if (type == LcmType.delete) {
                        try {
                            MdesGeneralUtils.handleDeleteMasterCard(context, cardId);
                        } catch (Exception f) {
                        }
                        listener.onMasterCardLCMSuccess();
                    } else {
                        listener.onMasterCardLCMFailure(HceError.simpleError(ErrorCode.ERROR_LCM));
                    }
                }
            }

            @Override
            public void onFailure(HceError error) {
                // As in deleteToken, the listener always gets ERROR_LCM in place of the original
                // error code.
                error.setErrorCode(ErrorCode.ERROR_LCM);
                listener.onMasterCardLCMFailure(error);
            }

            @Override
            public void handleException(String ex) {
                listener.handleException(ex);
            }
        });
    }
}
