/*
 * Produces the application cryptogram for a QR-code transaction. The output tags are first marked
 * for an online ARQC decision, so the card verification results carry that state. One DE55
 * cryptogram input is then encrypted twice, once with the MD key and once with the caller's key.
 * The MD result is placed into issuer application data, together with the profile's IAD bytes and
 * the current CVR value. The caller-key cryptogram and that IAD are returned together.
 */
package com.sylatix.mchipengine.cryptogram;

import com.sylatix.mchipengine.cryptogram.models.IssuerApplicationData;
import com.sylatix.mchipengine.cryptogram.models.QrcCryptoOutput;
import com.sylatix.mchipengine.exceptionmanagement.ExtendedReasonCode;
import com.sylatix.mchipengine.exceptionmanagement.MChipQrcTransactionException;
import com.sylatix.mchipengine.transactionmanagement.context.TransactionContext;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CryptogramDataType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.KeyType;

public class MChipQrc {

    private TransactionContext mTransactionContext;

    public MChipQrc(TransactionContext transactionContext) {
        mTransactionContext = transactionContext;
    }

    /**
     * Generate AC from passed key type
     * @param keyType
     * @return QRC Crypto output
     * @throws MChipQrcTransactionException
     */
    public QrcCryptoOutput generateQrcAc(KeyType keyType) throws MChipQrcTransactionException {
        try {
            mTransactionContext.getEmvOutputTagManager().initializeCryptogramInformationData();
            mTransactionContext.getEmvOutputTagManager().getCryptogramInformationData().indicateOnlineDecisionSoArqcReturned();
            mTransactionContext.getEmvOutputTagManager().getCardVerificationResultsModel().indicateArqcReturnedInFirstAndAcNotRequestedInSecondGenerateAc();

            // The input is built once, so both cryptograms below are computed over exactly the
            // same bytes.
            MChipByteArray cryptogramInput = mTransactionContext.getCryptogramGenerator().buildCryptogramInput(CryptogramDataType.DE55);
            byte[] UMD = mTransactionContext.getMcbpCrypto2D().computeApplicationCryptogram(cryptogramInput.getBytes(), KeyType.MD);
            // This caller-key cryptogram is the one returned as the output's cryptogram; the
            // MD-key result only goes into the IAD.
            byte[] ac = mTransactionContext.getMcbpCrypto2D().computeApplicationCryptogram(cryptogramInput.getBytes(), keyType);

            IssuerApplicationData issuerApplicationData = mTransactionContext.getCryptogramGenerator().buildIssuerApplicationDataForQrc(
                    mTransactionContext.getCardProfile().getQrcData().getIssuerApplicationData().getBytes(),
                    mTransactionContext.getEmvOutputTagManager().getCardVerificationResultsModel().getValue().getBytes(),
                    UMD);

            return new QrcCryptoOutput(MChipByteArray.of(ac), issuerApplicationData);
        } catch (CryptogramGenerationException e) {
            throw new MChipQrcTransactionException(ExtendedReasonCode.UNEXPECTED_ERROR, "Crypto module failed during Cryptogram Input generation: " + e.getMessage());
        }
    }
}
