package mobi.ixtevan.vtswrapper.listener;

import android.content.Context;

import java.util.ArrayList;

import mobi.ixtevan.hcebasewrapper.enums.CardStatus;
import mobi.ixtevan.hcebasewrapper.object.HceCard;
import mobi.ixtevan.hcebasewrapper.object.HceError;
import mobi.ixtevan.hcebasewrapper.object.ManageCardRequest;
import mobi.ixtevan.hcebasewrapper.object.StepUpRequest;

/**
 * Events of adding a Visa card: PAN enrolment, terms, token provisioning, step-up and
 * confirmation.
 */
public interface VisaCardEventListener {

    /**
     * A token was provisioned for a card that goes on to local tokenization; the arguments are
     * passed as BaseProvisionVisaCardUtil has them.
     */
    void onProvisionVisaCardSuccess(HceCard visaCard, String tokenReferenceID, String signature, String cvv,
                                    String cardId, String vPanEnrollmentId, ArrayList<StepUpRequest> stepUpRequests);

    void onEnrollVisaCardSuccess(HceCard visaCard);

    void onValidateVisaCardSuccess(Context context, HceCard card);

    void onEnrollVisaCardFailure(HceError hceError);

    void onTermsAndConditionsGot(String termsAndConditionsID, String description);

    void onStepUpRequestGot(ArrayList<StepUpRequest> stepUpRequests, HceCard hceCard);

    void onStepUpRequestChosen(StepUpRequest stepUpRequest);

    void onOTPLimitsExceeded(HceCard card, CardStatus cardStatus, boolean isCreateLimitExceeded);

    void handleException(String exception);

    /**
     * Asks the app to run a lifecycle action on the card, e.g. deleting it when its step-up
     * cannot be completed.
     */
    void onManageCard(Context context, ManageCardRequest manageCardRequest);
}
