/*
 * Turns card lifecycle callbacks into card-level events for a subclass to handle. Each handler
 * uses the stored context to resolve an HceCard from a token id or card unique id through
 * MdesGeneralUtils. It then passes the card to one of four abstract hooks. On success a handler
 * returns the activity flag given at construction. Failure paths, and the two failure callbacks
 * that do nothing, return false. The context and flag are set once in the constructor and shared
 * by every handler.
 */
package mobi.ixtevan.mdeswrapper.sdk;

import android.content.Context;

import com.sylatix.mpsdk.componentinterface.RolloverInProgressException;

import mobi.ixtevan.hcebasewrapper.enums.LcmType;
import mobi.ixtevan.hcebasewrapper.object.HceCard;
import mobi.ixtevan.hcebasewrapper.object.HceError;
import mobi.ixtevan.mdeswrapper.listener.LCMMasterCardListener;

public abstract class MdesWrapperBaseListener {
    /**
     * The success handlers return this value as their result. It is set only in the constructor.
     */
    private boolean mIsActivity;
    private Context mContext;

    public abstract void onMasterCardAdded(HceCard hceCard);

    public abstract void onMasterCardAddedFailure(String str);

    public abstract void onMasterCardDeleted(HceCard hceCard);

    public abstract void onMasterCardPaymentTokenReceived(HceCard hceCard);

    public MdesWrapperBaseListener(Context context, boolean isActivity) {
        this.mIsActivity = isActivity;
        this.mContext = context;
    }

    /**
     * The default ignores the failure details and returns false. A subclass can override it to
     * react.
     */
    public boolean onPaymentTokensReceivedFailure(String cardUniqueId, int paymentTokensReceivedItem, int statusCodeResponse) {
        return false;
    }

    /**
     * A rollover in progress does not reach the caller. Instead the failure is recorded through
     * handleAddMasterCardFailure, the resulting unique id goes to onMasterCardAddedFailure, and
     * false is returned in place of the activity flag.
     */
    public boolean onCardAdded(String tokenId) {
        try {
            HceCard Hcecard = MdesGeneralUtils.handleAddMasterCard(this.mContext, tokenId);
            onMasterCardAdded(Hcecard);
            return this.mIsActivity;
        } catch (RolloverInProgressException rolloverInProgressException) {
            String cardUniqueId = MdesGeneralUtils.handleAddMasterCardFailure(this.mContext, tokenId);
            onMasterCardAddedFailure(cardUniqueId);
            return false;
        }
    }

    /**
     * Unlike the rollover path in onCardAdded, this path also asks the server to delete the token.
     * The delete listener ignores every outcome. onMasterCardAddedFailure is called as soon as
     * manageMasterCard returns, whatever the delete's result.
     */
    public boolean onCardAddedFailure(String tokenId) {
        String cardUniqueId = MdesGeneralUtils.handleAddMasterCardFailure(this.mContext, tokenId);
        // Remove the failed card from the server side; the outcome is ignored
        MdesWrapper.getInstance().manageMasterCard(this.mContext, tokenId, LcmType.delete, new LCMMasterCardListener() {
            @Override
            public void onMasterCardLCMSuccess() {
            }

            @Override
            public void onMasterCardLCMFailure(HceError error) {
            }

            @Override
            public void handleException(String message) {
            }
        });
        onMasterCardAddedFailure(cardUniqueId);
        return false;
    }

    /**
     * paymentTokensNumber is not used. The card is looked up only by its unique id.
     */
    public boolean onPaymentTokensReceived(String cardUniqueId, int paymentTokensNumber) {
        HceCard Hcecard = MdesGeneralUtils.getMasterCardFromTUR(this.mContext, cardUniqueId);
        onMasterCardPaymentTokenReceived(Hcecard);
        return this.mIsActivity;
    }

    public boolean onCardDelete(String tokenId) {
        HceCard Hcecard = MdesGeneralUtils.handleDeleteMasterCard(this.mContext, tokenId);
        onMasterCardDeleted(Hcecard);
        return this.mIsActivity;
    }

    public boolean onCardDeleteFailure(String cardUniqueId) {
        return false;
    }
}
