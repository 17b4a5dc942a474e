/*
 * Callbacks of the local tokenization flow: an enrolled HceCard or an HceError, step-up requests
 * together with the still inactive token card, terms and conditions to accept, and exception names
 * passed to handleException.
 */
package mobi.ixtevan.localtokenizationwrapper.listener;

import java.util.ArrayList;

import mobi.ixtevan.hcebasewrapper.object.HceCard;
import mobi.ixtevan.hcebasewrapper.object.HceError;
import mobi.ixtevan.hcebasewrapper.object.StepUpRequest;

/**
 * Callbacks for the local tokenization flow: tokenize, step-up passcode and confirmation.
 */
public interface LocalEnrollCardListener {
    void onLocalEnrollCardSuccess(HceCard card);
    void onLocalEnrollCardFailure(HceError error);
    void onLocalStepUpRequestGot(ArrayList<StepUpRequest> requests, HceCard inactiveTokenCard);
    void onTermsAndConditionsGot(String termsAndConditionsID, String termsAndConditionsLink);
    void handleException(String exception);
}
