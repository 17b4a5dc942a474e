/*
 * Packs fields from a finished transaction into one byte string and returns its Base64 text as
 * bytes. The constructor only stores the nine inputs as given. Build then reads them in a fixed
 * order, so the result depends on the order of the adds below. The version alone decides whether a
 * card verification byte is appended at the end.
 */
package com.sylatix.mchipengine.transactionmanagement.models;

import com.sylatix.mchipengine.cryptogram.CryptogramGenerationException;
import com.sylatix.mchipengine.cryptogram.models.IssuerApplicationData;
import com.sylatix.mchipengine.emvtags.TlvObject;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.emvtags.models.input.UnpredictableNumberByteModel;
import com.sylatix.mchipengine.emvtags.models.output.ApplicationTransactionCounter;
import com.sylatix.mchipengine.utils.ByteUtils;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.UcafVersion;

import java.util.ArrayList;
import java.util.List;

public class UcafCryptogram {

    private MChipByteArray mApplicationPanSequenceNumber;
    private MChipByteArray mUmdCryptogram;
    private MChipByteArray mMdCryptogram;
    private MChipByteArray mCardVerificationResult;
    private ApplicationTransactionCounter mApplicationTransactionCounter;
    private UnpredictableNumberByteModel mUnpredictableNumber;
    private TlvObject mApplicationInterchangeProfile;
    private IssuerApplicationData mIssuerApplicationData;
    private UcafVersion mUcafVersion;

    public UcafCryptogram(MChipByteArray applicationPanSequenceNumber, MChipByteArray umdCryptogram,
                          MChipByteArray mdCryptogram, MChipByteArray cardVerificationResult,
                          ApplicationTransactionCounter applicationTransactionCounter,
                          UnpredictableNumberByteModel unpredictableNumber,
                          TlvObject applicationInterchangeProfile,
                          IssuerApplicationData issuerApplicationData,
                          UcafVersion ucafVersion)
    {
        mApplicationPanSequenceNumber = applicationPanSequenceNumber;
        mUmdCryptogram = umdCryptogram;
        mMdCryptogram = mdCryptogram;
        mCardVerificationResult = cardVerificationResult;
        mApplicationTransactionCounter = applicationTransactionCounter;
        mUnpredictableNumber = unpredictableNumber;
        mApplicationInterchangeProfile = applicationInterchangeProfile;
        mIssuerApplicationData = issuerApplicationData;
        mUcafVersion = ucafVersion;
    }

    /**
     * Each call builds a fresh list from the stored fields. The returned array holds the
     * characters of the Base64 text, not the raw merged bytes.
     */
    public MChipByteArray build() throws CryptogramGenerationException, InvalidInputException {
        // Build the list of bytes to convert
        List<MChipByteArray> listToConvert = new ArrayList<>();

        // Keep only the 4 least significant bits of the PAN sequence number
        byte asnModified = (byte)(mApplicationPanSequenceNumber.getByte(0) & ((1 << 4) - 1));

        // Add the PAN sequence number followed by parts of the MD and UMD cryptograms
        listToConvert.add(MChipByteArray.of(asnModified));
        // Only bytes 0 to 3 of the MD cryptogram and bytes 4 to 7 of the UMD cryptogram are taken,
        // so the code assumes the MD value holds at least 4 bytes and the UMD value at least 8.
        listToConvert.add(mMdCryptogram.copyOfRange(0 , 4));
        listToConvert.add(mUmdCryptogram.copyOfRange(4, 8));

        // The counter, unpredictable number, interchange profile value, key derivation index and
        // version number follow in this exact order; reordering these adds changes the encoded
        // result.
        listToConvert.add(mApplicationTransactionCounter.getValue());
        listToConvert.add(mUnpredictableNumber.getRawValue());
        listToConvert.add(mApplicationInterchangeProfile.getValue());
        listToConvert.add(MChipByteArray.of(mIssuerApplicationData.getKeyDerivationIndex()));
        listToConvert.add(MChipByteArray.of(mIssuerApplicationData.getCryptogramVersionNumber()));

        // Only version V0_PLUS adds the first byte of the card verification result; for any other
        // version that field is never read.
        if(mUcafVersion == UcafVersion.V0_PLUS)
        {
            listToConvert.add(MChipByteArray.of(mCardVerificationResult.getByte(0)));
        }

        // Merge bytes into one array and return its Base64 encoding
        return MChipByteArray.of(ByteUtils.mergeAndDeepCopy(listToConvert).toBase64String().getBytes());
    }
}
