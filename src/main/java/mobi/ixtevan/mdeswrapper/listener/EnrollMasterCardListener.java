/*
 * Declares the callbacks of the Mastercard enrolment flow. They cover the manage-card request, the
 * step-up options offered and the one chosen, the digitization and enrolment results, the terms
 * and conditions text, and exception reporting.
 */
package mobi.ixtevan.mdeswrapper.listener;

import android.content.Context;

import java.util.ArrayList;

import mobi.ixtevan.hcebasewrapper.object.HceCard;
import mobi.ixtevan.hcebasewrapper.object.HceError;
import mobi.ixtevan.hcebasewrapper.object.ManageCardRequest;
import mobi.ixtevan.hcebasewrapper.object.StepUpRequest;

public interface EnrollMasterCardListener {
    void onManageCard(final Context context, final ManageCardRequest manageCardRequest);
    void onStepUpRequestGot(ArrayList<StepUpRequest> stepUpRequest, HceCard card);
    void onStepUpRequestChosen(StepUpRequest stepUpRequest);
    /**
     * Reports a successful digitization with the token reference, the card id, the tds* values and
     * any step-up options that came back with it.
     */
    void onDigitizeMasterCardSuccess(HceCard card, String tokenUniqueReference, String cardId, String tdsAuthenticationValue,
                                     String tdsAuthenticationMethod, String tdsTransactionId, ArrayList<StepUpRequest> stepUpRequest);
    void onEnrollMasterCardSuccess(HceCard card);
    void onEnrollMasterCardFailure(HceError error);
    void handleException(String s);
    void onMasterCardTermsAndConditionsGot(String termsAndConditionsText, String termsAndConditionsId);
    void onRemoteManagementExceptionThrown(Context mContext);
}
