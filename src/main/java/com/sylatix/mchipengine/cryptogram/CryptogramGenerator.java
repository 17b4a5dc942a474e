package com.sylatix.mchipengine.cryptogram;

import com.sylatix.mchipengine.MChipLogger;
import com.sylatix.mchipengine.cryptogram.models.IssuerApplicationData;
import com.sylatix.mchipengine.emvtags.EmvInputTagManager;
import com.sylatix.mchipengine.emvtags.EmvOutputTagManager;
import com.sylatix.mchipengine.emvtags.TlvObject;
import com.sylatix.mchipengine.emvtags.exceptions.ModelNotFoundException;
import com.sylatix.mchipengine.emvtags.models.input.AmountOtherModel;
import com.sylatix.mchipengine.emvtags.models.input.AuthorizedAmountModel;
import com.sylatix.mchipengine.emvtags.models.input.DataAuthenticationCodeModel;
import com.sylatix.mchipengine.emvtags.models.input.IccDynamicNumberModel;
import com.sylatix.mchipengine.emvtags.models.input.TerminalCountryCodeModel;
import com.sylatix.mchipengine.emvtags.models.input.TerminalVerificationResultsModel;
import com.sylatix.mchipengine.emvtags.models.input.TransactionCurrencyCodeModel;
import com.sylatix.mchipengine.emvtags.models.input.TransactionDateModel;
import com.sylatix.mchipengine.emvtags.models.input.TransactionTypeModel;
import com.sylatix.mchipengine.emvtags.models.input.UnpredictableNumberByteModel;
import com.sylatix.mchipengine.emvtags.models.output.ApplicationTransactionCounter;
import com.sylatix.mchipengine.emvtags.models.output.CardVerificationResultsModel;
import com.sylatix.mchipengine.utils.ByteUtils;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipLoggerInstance;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CryptogramDataType;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds what the application cryptograms are computed over and the Issuer Application Data that
 * goes with them, from the terminal data in the input tags and the card data in the output tags.
 * <p>
 * The Issuer Application Data is the profile's, at least 18 bytes, with the transaction's values
 * written in: key derivation index (1) and cryptogram version number (1) as in the profile, the
 * CVR (6), the DAC / ICC dynamic number (2), then the first 8 bytes of the cryptogram computed with
 * the MD session key, which lets the issuer check the device key besides the UMD one.
 */
public class CryptogramGenerator {

    private static final int CVR_OFFSET = 2;
    private static final int CVR_LENGTH = 6;
    private static final int IDN_OFFSET = 8;
    private static final int IDN_LENGTH = 2;
    private static final int MD_CRYPTOGRAM_OFFSET = 10;
    private static final int MD_CRYPTOGRAM_LENGTH = 8;

    private final EmvInputTagManager mEmvInputTagManager;
    private final EmvOutputTagManager mEmvOutputTagManager;
    private final MChipLogger mLogger = MChipLoggerInstance.getInstance();

    public CryptogramGenerator(EmvInputTagManager emvInputTagManager, EmvOutputTagManager emvOutputTagManager) {
        mEmvInputTagManager = emvInputTagManager;
        mEmvOutputTagManager = emvOutputTagManager;
    }

    /**
     * The M/Chip cryptogram input: amount authorized, amount other, terminal country code, TVR,
     * transaction currency code, transaction date, transaction type, unpredictable number (a data
     * element the terminal did not send counts as its zero default), then the AIP, the ATC and the
     * CVR. UCAF and DE55 cryptograms are computed over the same data.
     *
     * @throws CryptogramGenerationException when the AIP, the ATC or the CVR is not set yet.
     */
    public MChipByteArray buildCryptogramInput(CryptogramDataType cryptogramDataType) throws CryptogramGenerationException {
        TlvObject aip = mEmvOutputTagManager.getApplicationInterchangeProfile();
        ApplicationTransactionCounter atc = mEmvOutputTagManager.getApplicationTransactionCounter();
        CardVerificationResultsModel cvr = mEmvOutputTagManager.getCardVerificationResultsModel();
        if (aip == null || atc == null || cvr == null) {
            throw new CryptogramGenerationException("Missing AIP, ATC or CVR for the " + cryptogramDataType + " cryptogram");
        }
        List<MChipByteArray> input = new ArrayList<>();
        input.add(mEmvInputTagManager.getModelOrDefault(AuthorizedAmountModel.class).getRawValue());
        input.add(mEmvInputTagManager.getModelOrDefault(AmountOtherModel.class).getRawValue());
        input.add(mEmvInputTagManager.getModelOrDefault(TerminalCountryCodeModel.class).getRawValue());
        input.add(mEmvInputTagManager.getModelOrDefault(TerminalVerificationResultsModel.class).getRawValue());
        input.add(mEmvInputTagManager.getModelOrDefault(TransactionCurrencyCodeModel.class).getRawValue());
        input.add(mEmvInputTagManager.getModelOrDefault(TransactionDateModel.class).getRawValue());
        input.add(mEmvInputTagManager.getModelOrDefault(TransactionTypeModel.class).getRawValue());
        input.add(mEmvInputTagManager.getModelOrDefault(UnpredictableNumberByteModel.class).getRawValue());
        input.add(aip.getValue());
        input.add(atc.getValue());
        input.add(cvr.getValue());
        MChipByteArray cryptogramInput = ByteUtils.mergeAndDeepCopy(input);
        mLogger.d("%s cryptogram input: %s", cryptogramDataType, cryptogramInput);
        return cryptogramInput;
    }

    public IssuerApplicationData buildIssuerApplicationDataForDsrp(byte[] profileIad, byte[] cvr, byte[] mdCryptogram)
            throws CryptogramGenerationException {
        return buildIssuerApplicationData(profileIad, cvr, null, mdCryptogram);
    }

    public IssuerApplicationData buildIssuerApplicationDataForQrc(byte[] profileIad, byte[] cvr, byte[] mdCryptogram)
            throws CryptogramGenerationException {
        return buildIssuerApplicationData(profileIad, cvr, null, mdCryptogram);
    }

    /**
     * For a tap, the DAC / ICC dynamic number field takes the ICC dynamic number the terminal sent
     * back in the CDOL1 data, else its data authentication code; when it sent neither, the
     * profile's value stays.
     */
    public IssuerApplicationData buildIssuerApplicationDataForContactless(byte[] profileIad, byte[] cvr, byte[] mdCryptogram)
            throws CryptogramGenerationException {
        MChipByteArray idnOrDac = null;
        try {
            IccDynamicNumberModel iccDynamicNumber = mEmvInputTagManager.getIccDynamicNumber();
            if (!iccDynamicNumber.isEmpty()) {
                idnOrDac = iccDynamicNumber.getRawValue();
            }
        } catch (ModelNotFoundException e) {
            // Not in the CDOL1
        }
        if (idnOrDac == null) {
            try {
                DataAuthenticationCodeModel dataAuthenticationCode = mEmvInputTagManager.getDataAuthenticationCode();
                if (!dataAuthenticationCode.isEmpty()) {
                    idnOrDac = dataAuthenticationCode.getRawValue();
                }
            } catch (ModelNotFoundException e) {
                // Not in the CDOL1
            }
        }
        return buildIssuerApplicationData(profileIad, cvr, idnOrDac, mdCryptogram);
    }

    private IssuerApplicationData buildIssuerApplicationData(byte[] profileIad, byte[] cvr, MChipByteArray idnOrDac,
                                                             byte[] mdCryptogram) throws CryptogramGenerationException {
        if (profileIad == null || profileIad.length < MD_CRYPTOGRAM_OFFSET + MD_CRYPTOGRAM_LENGTH
                || cvr == null || cvr.length != CVR_LENGTH
                || mdCryptogram == null || mdCryptogram.length < MD_CRYPTOGRAM_LENGTH
                || (idnOrDac != null && idnOrDac.getLength() < IDN_LENGTH)) {
            throw new CryptogramGenerationException("Cannot build the issuer application data");
        }
        byte[] iad = profileIad.clone();
        System.arraycopy(cvr, 0, iad, CVR_OFFSET, CVR_LENGTH);
        if (idnOrDac != null) {
            System.arraycopy(idnOrDac.getBytes(), 0, iad, IDN_OFFSET, IDN_LENGTH);
        }
        System.arraycopy(mdCryptogram, 0, iad, MD_CRYPTOGRAM_OFFSET, MD_CRYPTOGRAM_LENGTH);
        IssuerApplicationData issuerApplicationData = new IssuerApplicationData(MChipByteArray.of(iad));
        mLogger.d("Issuer application data: %s", MChipByteArray.of(iad));
        return issuerApplicationData;
    }
}
