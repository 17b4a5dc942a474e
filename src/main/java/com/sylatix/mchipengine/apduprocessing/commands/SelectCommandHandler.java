/*
 * Handles the SELECT command by matching the data field of the command against the PPSE name and
 * the profile's primary and alternate AIDs. The constructor fixes the accepted class, P1, P2, Lc
 * and Le bytes. executeAfterChecks first resets the engine to NOT_SELECTED and records in the
 * extended information manager whether the alternate AID was chosen. It then builds the matching
 * FCI response, and only an AID match moves the engine to SELECTED. An unmatched name raises a
 * FILE_NOT_FOUND incident.
 */
package com.sylatix.mchipengine.apduprocessing.commands;

import com.sylatix.mchipengine.apduprocessing.ApduCommandHandlerFactory;
import com.sylatix.mchipengine.apduprocessing.ResponseApdu;
import com.sylatix.mchipengine.apduprocessing.responses.SelectResponseApdu;
import com.sylatix.mchipengine.cardprofile.AidSpecificContactlessPaymentData;
import com.sylatix.mchipengine.cardprofile.CardProfile;
import com.sylatix.mchipengine.cardprofile.ContactlessProfileData;
import com.sylatix.mchipengine.cardprofile.ProfileCapabilities;
import com.sylatix.mchipengine.exceptionmanagement.ExtendedReasonCode;
import com.sylatix.mchipengine.exceptionmanagement.MChipContactlessTransactionIncidentException;
import com.sylatix.mchipengine.extendedtransactioninformation.ContactlessExtendedInformationManager;
import com.sylatix.mchipengine.transactionmanagement.engine.ContactlessTransactionEngine;
import com.sylatix.mchipengine.utils.MChipByteArray;

/**
 * The MChip intermediate command handler for the <tt>SELECT</tt> command:
 * <ul>
 * <li>supports the selection of the PPSE, primary and alternate AIDs,</li>
 * <li>sets the File Control Information.</li>
 * </ul>
 */
public class SelectCommandHandler extends ApduCommandHandlerBase<SelectCommandApdu> {

    /**
     * Instruction byte of SELECT, used as the key under which this handler is registered with the
     * factory.
     */
    private static final byte SELECT_COMMAND = (byte)0xA4;

    // PPSE AID: 2PAY.SYS.DDF01
    private static final MChipByteArray PPSE_AID = MChipByteArray.of("325041592E5359532E4444463031");

    static {
        // Runs when the class is initialized, mapping the 0xA4 instruction byte to this handler
        // class.
        ApduCommandHandlerFactory.registerCommand(SELECT_COMMAND, SelectCommandHandler.class);
    }

    /**
     * Creates a new handler for the <tt>SELECT</tt> command.<br>
     * Sets the expectation of the command and its bytes.
     */
    public SelectCommandHandler() {

        // Check the class byte is 0x00
        setAllowedClassByte((byte)0x00);

        // Check the P1 byte is 04
        setAllowedP1Byte((byte)0x04);

        // Check the P2 byte is 00
        setAllowedP2Byte((byte)0x00);

        // Length of the dedicated file name: 5 to 16 bytes
        setAllowedLcByteRange((byte)0x05, (byte)0x10);

        // Check the Le byte is 00
        setAllowedLeByte((byte)0x00);

        setAllowedStates(null);
    }

    @Override
    protected SelectCommandApdu createCommand(byte[] apduBytes) throws MChipContactlessTransactionIncidentException {
        // The command parses its data field into the file name that executeAfterChecks matches.
        return new SelectCommandApdu(apduBytes);
    }

    @Override
    protected ResponseApdu executeAfterChecks() throws MChipContactlessTransactionIncidentException {

        CardProfile profile = mCommandContext.getTransactionContext().getCardProfile();

        ContactlessProfileData contactlessProfileData = profile.getContactlessData();
        // The primary AID data is dereferenced below without a null check, so the profile must
        // supply it; the alternate data is optional and is guarded.
        AidSpecificContactlessPaymentData primaryAidContactlessPaymentData = contactlessProfileData.getPrimaryAidData();
        AidSpecificContactlessPaymentData alternateAidContactlessPaymentData =
                contactlessProfileData.getAlternateAidData();

        MChipByteArray fileName = mCommandApdu.getFileName();

        // Reset to NOT_SELECTED state
        ContactlessTransactionEngine transactionEngine = mCommandContext.getContactlessTransactionEngine();
        // Resetting before matching drops any earlier selection, so an unknown name leaves the
        // engine NOT_SELECTED when the incident is thrown.
        transactionEngine.setCurrentState(ContactlessTransactionEngine.State.NOT_SELECTED);

        // When the profile has no alternate AID data, null is passed, and determineAid then never
        // reports ALTERNATE_AID.
        AidType aidType =
                determineAid(fileName,
                        primaryAidContactlessPaymentData.getAid(),
                        alternateAidContactlessPaymentData != null ?
                                alternateAidContactlessPaymentData.getAid() : null,
                        profile);
        mLogger.d("AidType=%s", aidType.toString());

        // Set if alternate or primary AID selected in the transient context
        ContactlessExtendedInformationManager extendedInformationManager =
                (ContactlessExtendedInformationManager)mCommandContext.getTransactionContext().
                        getExtendedInformationManager();
        // The flag is cleared for PPSE and unknown names as well, so a value from an earlier
        // selection cannot carry over.
        if (aidType == AidType.ALTERNATE_AID) {
            extendedInformationManager.setIsAlternateAidSelected(true);
        } else {
            extendedInformationManager.setIsAlternateAidSelected(false);
        }

        // Select the application
        ResponseApdu responseApdu;
        switch (aidType) {
            case PPSE_AID:
                transactionEngine.setCurrentState(ContactlessTransactionEngine.State.NOT_SELECTED);
                responseApdu = buildPpseResponse(contactlessProfileData);
                break;
            case PRIMARY_AID:
                // The response is built before the state changes, so if building it fails the
                // engine stays NOT_SELECTED.
                responseApdu = buildAidResponse(contactlessProfileData.getPrimaryAidData());
                transactionEngine.setCurrentState(ContactlessTransactionEngine.State.SELECTED);
                break;
            case ALTERNATE_AID:
                responseApdu = buildAidResponse(contactlessProfileData.getAlternateAidData());
                transactionEngine.setCurrentState(ContactlessTransactionEngine.State.SELECTED);
                break;
            case UNKNOWN:
            default:
                transactionEngine.setCurrentState(ContactlessTransactionEngine.State.NOT_SELECTED);
                throw new MChipContactlessTransactionIncidentException(ExtendedReasonCode.FILE_NOT_FOUND);
        }

        return responseApdu;
    }

    private ResponseApdu buildPpseResponse(ContactlessProfileData contactlessProfileData) {
        SelectResponseApdu selectResponseApdu = new SelectResponseApdu();
        mLogger.d("profile PPSE FCI=%s", contactlessProfileData.getPpseFci());
        selectResponseApdu.set(contactlessProfileData.getPpseFci());
        return selectResponseApdu;
    }

    private ResponseApdu buildAidResponse(AidSpecificContactlessPaymentData aidSpecificContactlessPaymentData) {
        SelectResponseApdu selectResponseApdu = new SelectResponseApdu();
        mLogger.d("profile AID Payment FCI=%s", aidSpecificContactlessPaymentData.getPaymentFci());
        // The AID response carries the DF name and the inner proprietary template map taken from
        // that AID's payment FCI.
        selectResponseApdu.set(aidSpecificContactlessPaymentData.getPaymentFci().getDfName(),
                aidSpecificContactlessPaymentData.getPaymentFci().getInnerFciProprietaryTemplateMap());
        return selectResponseApdu;
    }

    private enum AidType {
        PRIMARY_AID,
        ALTERNATE_AID,
        PPSE_AID,
        UNKNOWN
    }

    /**
     * Resolves the file name in a fixed order: empty name, then the PPSE name, then the primary
     * AID, then the alternate AID. If the primary and alternate AIDs hold the same bytes and the
     * primary capability checks pass, PRIMARY_AID wins. If those checks fail, the alternate check
     * is tried next.
     */
    private AidType determineAid(MChipByteArray fileName, MChipByteArray primaryAid, MChipByteArray alternateAid,
                                 CardProfile profile) {

        AidType aidType = AidType.UNKNOWN;

        if (fileName.isEmpty()) {
            // No file name
            aidType = AidType.UNKNOWN;
        } else if (fileName.isEqual(PPSE_AID)) {
            // PPSE application
            aidType = AidType.PPSE_AID;
        } else {
            // AIDs
            ProfileCapabilities profileCapabilities = profile.getCapabilities();
            // The primary AID is accepted if either its AID data or the magstripe data is marked
            // valid, so a profile with only valid magstripe data can still be selected by its
            // primary AID.
            if (primaryAid != null && !primaryAid.isEmpty() && fileName.isEqual(primaryAid) &&
                    (profileCapabilities.isPrimaryAidDataValid() || profileCapabilities.isMagstripeDataValid())) {
                aidType = AidType.PRIMARY_AID;
            } else if (alternateAid != null && !alternateAid.isEmpty() && fileName.isEqual(alternateAid) &&
                    profileCapabilities.isAlternateAidDataValid()) {
                aidType = AidType.ALTERNATE_AID;
            } else {
                aidType = AidType.UNKNOWN;
            }
        }

        return aidType;
    }
}
