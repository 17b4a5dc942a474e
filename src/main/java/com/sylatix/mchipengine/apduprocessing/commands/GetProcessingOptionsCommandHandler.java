/*
 * Answers GET PROCESSING OPTIONS once an application is selected. executeAfterChecks stores the
 * PDOL values in the context, where the GENERATE AC handler reads them back for CDA. It also
 * initialises the POSCII, picks the primary or alternate AID data and returns the AIP and AFL of
 * that data's GPO response. isMagstripeForced decides, for the primary AID only, whether the
 * magstripe variant is answered. The engine moves to INITIATED at the end, the one state in which
 * the checksum and GENERATE AC handlers accept their commands.
 */
package com.sylatix.mchipengine.apduprocessing.commands;

import com.sylatix.mchipengine.apduprocessing.ApduCommandHandlerFactory;
import com.sylatix.mchipengine.apduprocessing.ResponseApdu;
import com.sylatix.mchipengine.apduprocessing.responses.GetProcessingOptionsResponseApdu;
import com.sylatix.mchipengine.cardprofile.AidSpecificContactlessPaymentData;
import com.sylatix.mchipengine.cardprofile.ContactlessProfileData;
import com.sylatix.mchipengine.cardprofile.GpoResponse;
import com.sylatix.mchipengine.cardprofile.ProfileCapabilities;
import com.sylatix.mchipengine.emvtags.exceptions.ModelNotFoundException;
import com.sylatix.mchipengine.exceptionmanagement.MChipContactlessTransactionIncidentException;
import com.sylatix.mchipengine.extendedtransactioninformation.ContactlessExtendedInformationManager;
import com.sylatix.mchipengine.transactionmanagement.context.ContactlessTransactionContext;
import com.sylatix.mchipengine.transactionmanagement.engine.ContactlessTransactionEngine;
import com.sylatix.mchipengine.utils.MChipByteArray;

import java.util.Collections;

/**
 * The MChip command handler for the <tt>GET PROCESSING OPTIONS</tt> command:
 * <ul>
 * <li>keeps the PDOL values the terminal sent,</li>
 * <li>answers the AIP and AFL of the selected application; the primary application answers its
 * magstripe variant when only its magstripe data is valid, or on a US terminal when the profile
 * asks to mask the AIP there,</li>
 * <li>moves the engine to INITIATED.</li>
 * </ul>
 */
public class GetProcessingOptionsCommandHandler extends ApduCommandHandlerBase<GetProcessingOptionsCommandApdu> {

    static {
        ApduCommandHandlerFactory.registerCommand((byte) 0xA8, GetProcessingOptionsCommandHandler.class);
    }

    public GetProcessingOptionsCommandHandler() {
        setAllowedClassByte((byte) 0x80);
        setAllowedP1Byte((byte) 0x00);
        setAllowedP2Byte((byte) 0x00);
        // At least the command template tag and its length
        setAllowedLcByteRange((byte) 0x02, (byte) 0xFF);
        setAllowedLeByte((byte) 0x00);
        // Once, after an application is selected
        setAllowedStates(Collections.singletonList(ContactlessTransactionEngine.State.SELECTED));
    }

    @Override
    protected GetProcessingOptionsCommandApdu createCommand(byte[] apduBytes) throws MChipContactlessTransactionIncidentException {
        // The command object refuses any body that is not exactly one tag-83 template.
        return new GetProcessingOptionsCommandApdu(apduBytes);
    }

    @Override
    protected ResponseApdu executeAfterChecks() throws MChipContactlessTransactionIncidentException {
        ContactlessTransactionContext context = mCommandContext.getTransactionContext();
        // The values are split along the PDOLs the context holds and also kept whole, since the
        // CDA signature at GENERATE AC is computed over them.
        MChipByteArray pdolValues = MChipByteArray.of(mCommandApdu.getPdolRelatedData());
        storeDolValues(context.getAllRequestedPdols(), pdolValues);
        context.setReceivedPdolValues(pdolValues);
        // The POSCII is initialised here, before the checksum and GENERATE AC handlers read it for
        // their responses.
        context.getEmvOutputTagManager().initializePosCardholderInteractionInformation();

        ContactlessProfileData contactlessData = context.getCardProfile().getContactlessData();
        // The cast requires the contactless extended information manager, and its alternate-AID
        // flag picks whose data answers.
        boolean isAlternateAid = ((ContactlessExtendedInformationManager) context.getExtendedInformationManager())
                .isAlternateAidSelected();
        AidSpecificContactlessPaymentData aidData =
                isAlternateAid ? contactlessData.getAlternateAidData() : contactlessData.getPrimaryAidData();
        // Magstripe forcing applies to the primary AID only; the alternate AID always answers its
        // normal GPO response.
        GpoResponse gpoResponse = !isAlternateAid && isMagstripeForced(context)
                ? aidData.getGpoResponseForceMagstripe() : aidData.getGpoResponse();
        mLogger.d("GPO response: %s", gpoResponse);

        GetProcessingOptionsResponseApdu response = new GetProcessingOptionsResponseApdu();
        response.set(gpoResponse.getAip(), gpoResponse.getAfl());
        // The state changes only after the response is built, so a failure above leaves the engine
        // in SELECTED.
        mCommandContext.getContactlessTransactionEngine().setCurrentState(ContactlessTransactionEngine.State.INITIATED);
        return response;
    }

    private boolean isMagstripeForced(ContactlessTransactionContext context) {
        ProfileCapabilities capabilities = context.getCardProfile().getCapabilities();
        // When the primary AID data is flagged invalid, magstripe is forced whatever the terminal
        // country.
        if (!capabilities.isPrimaryAidDataValid()) {
            return true;
        }
        try {
            // Otherwise magstripe is forced only if the profile supports the US AIP mask and the
            // terminal country is the US. Mask support with any other country returns false.
            return capabilities.isUsAipMaskSupported()
                    && context.getEmvInputTagManager().getTerminalCountryCode().isUSCountryCode();
        } catch (ModelNotFoundException e) {
            // With no terminal country code model found, magstripe is not forced.
            return false;
        }
    }
}
