/*
 * Collects the data an EMV transaction produces: raw TLV objects added by tag into an
 * insertion-ordered map, plus four output models held separately (card verification results,
 * cryptogram information data, POS cardholder interaction information and the application
 * transaction counter). Each model stays null until its initialize or set method is called, so a
 * caller must run the matching initializer before relying on a getter. The cardholder interaction
 * model is derived from the assessment's advice, its reasons and the CDCVM result.
 */
package com.sylatix.mchipengine.emvtags;

import com.sylatix.mchipengine.MChipLogger;
import com.sylatix.mchipengine.apduprocessing.responses.GetProcessingOptionsResponseApdu;
import com.sylatix.mchipengine.assessment.CdCvmResult;
import com.sylatix.mchipengine.assessment.MchipAdviceAndReasons;
import com.sylatix.mchipengine.emvtags.models.output.ApplicationTransactionCounter;
import com.sylatix.mchipengine.emvtags.models.output.CardVerificationResultsModel;
import com.sylatix.mchipengine.emvtags.models.output.CryptogramInformationData;
import com.sylatix.mchipengine.emvtags.models.output.PosCardholderInteractionInformation;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipLoggerInstance;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Advice;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;

import java.util.LinkedHashMap;
import java.util.List;

public class EmvOutputTagManager {

    private MChipLogger mLogger = MChipLoggerInstance.getInstance();

    /**
     * Keyed by tag bytes. LinkedHashMap keeps first-insertion order, so adding a TLV whose tag is
     * already present replaces the object but keeps its original position.
     */
    private LinkedHashMap<MChipByteArray, TlvObject> mTagMap;

    private CardVerificationResultsModel mCardVerificationResultsModel;

    private CryptogramInformationData mCryptogramInformationData;

    private PosCardholderInteractionInformation mPosCardholderInteractionInformation;

    private ApplicationTransactionCounter mApplicationTransactionCounter;

    public EmvOutputTagManager() {
        mTagMap = new LinkedHashMap<>();
    }

    public void addModel(TlvObject tlv) {
        mLogger.d("##O# Setting raw value, tlv=%s", tlv);

        mTagMap.put(tlv.getTag(), tlv);
    }

    private TlvObject getByTag(MChipByteArray tag) {
        // Returns null when no TLV with this tag has been added.
        return mTagMap.get(tag);
    }

    public TlvObject getApplicationInterchangeProfile() {
        // Null unless a TLV under the AIP tag defined by the GPO response was added through
        // addModel.
        return getByTag(GetProcessingOptionsResponseApdu.APPLICATION_INTERCHANGE_PROFILE_AIP);
    }

    public void initializeCardVerificationResultsModel(MChipByteArray cvrm) {
        // Built from the given bytes; the getter returns null until this runs.
        mCardVerificationResultsModel = new CardVerificationResultsModel(cvrm);
    }

    public CardVerificationResultsModel getCardVerificationResultsModel() {
        return mCardVerificationResultsModel;
    }

    public void initializeCryptogramInformationData() {
        mCryptogramInformationData = new CryptogramInformationData();
    }

    public CryptogramInformationData getCryptogramInformationData() {
        return mCryptogramInformationData;
    }

    public void initializePosCardholderInteractionInformation() {
        // Clears the model, so the getter returns null and no interaction information is reported.
        this.mPosCardholderInteractionInformation = null;
    }

    public void initializePosCardholderInteractionInformation(CdCvmResult cdCvmResult, Advice advice, MchipAdviceAndReasons reasons) {
        // A fresh model is created on every call, so indications from an earlier call never carry
        // over; advice values not handled below leave it with nothing indicated.
        mPosCardholderInteractionInformation = new PosCardholderInteractionInformation();

        // advice must not be null, since switching on a null enum throws NullPointerException.
        switch (advice) {
            case PROCEED:
                indicateIfOfflinePinVerificationSuccessful(cdCvmResult);
                break;
            case DECLINE:
                // reasons itself must be non-null here, but a null reason list is tolerated and
                // then nothing is indicated.
                List<Reason> reasonList = reasons.getReasons();
                if (reasonList != null && reasonList.contains(Reason.CONTEXT_NOT_MATCHING)) {
                    mPosCardholderInteractionInformation.indicateContextIsConflicting();
                }
                break;
            case TRY_AGAIN:
                mPosCardholderInteractionInformation.indicateCdCvmRequired();
                break;
            default:
                break;
        }
    }

    private void indicateIfOfflinePinVerificationSuccessful(CdCvmResult cdCvmResult) {
        // Both a genuine and a forced CDCVM success count; any other result, including null,
        // leaves the offline PIN indication unset.
        if (cdCvmResult == CdCvmResult.CDCVM_SUCCESSFUL || cdCvmResult == CdCvmResult.CDCVM_FORCED_TO_SUCCESSFUL) {
            mPosCardholderInteractionInformation.indicateOfflinePinVerificationSuccessful();
        }
    }

    // Can be null
    public PosCardholderInteractionInformation getPosCardholderInteractionInformation() {
        return mPosCardholderInteractionInformation;
    }

    public void setApplicationTransactionCounter(ApplicationTransactionCounter applicationTransactionCounter) {
        mApplicationTransactionCounter = applicationTransactionCounter;
    }

    public ApplicationTransactionCounter getApplicationTransactionCounter() {
        return mApplicationTransactionCounter;
    }
}
