/*
 * Adapts the SDK's transaction crypto component to the engine's McbpCrypto2D callback. setContext
 * must run first: it loads real or dummy credentials for the transaction and clears any cached
 * cryptograms. computeApplicationCryptogram and computeCvc3 then build the MD and UMD cryptograms
 * once from the encrypted session keys in those credentials, and both methods share that cache
 * until the next setContext. computeSignedDynamicData initialises the ICC RSA key, hashes the PDOL
 * values and GENERATE AC response, and assembles dynamic application data padded according to the
 * key length. The transaction crypto component then signs that data together with the IDN.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.walletinterface.walletcallbacks.McbpCrypto2D;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.KeyType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.KeysContext;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.CryptoContext;
import com.sylatix.mchipengine.walletinterface.walletexceptions.MchipCrtComponentMissingException;
import com.sylatix.mchipengine.walletinterface.walletexceptions.MchipEngineNoValidCredentialsException;
import com.sylatix.mpsdk.componentinterface.crypto.TransactionCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;
import com.sylatix.mpsdk.interfaces.TransactionCredentialManager;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.bytes.ByteArrayUtils;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class MPSdkMChipCrypto implements McbpCrypto2D {

    /**
     * Logger shared by all instances and assigned in the constructor; the static helper
     * mergeAndDeepCopy uses it too, so at least one instance must have been constructed before
     * that helper runs.
     */
    private static LogUtils sLogUtils;

    /**
     * Concatenates the arrays in iteration order into one new array using two passes over the
     * iterable, so the iterable must yield the same elements both times. Example: inputs of length
     * 1, 8 and 20 give a 29-byte result, with copies starting at offsets 0, 1 and 9; an empty
     * iterable requests a result of length 0.
     */
    private static ByteArray mergeAndDeepCopy(Iterable<ByteArray> arrays) {
        sLogUtils.beginLog("buildSignedDynamicApplicationData");

        // Compute length of final array
        int length = 0;
        // The first pass only sums lengths so the result can be allocated once at its final size.
        for (final ByteArray array : arrays) {
            length += array.getLength();
        }

        // Create a result array with final array length and offset of zero
        ByteArray result = ByteArray.get(length);

        // Copy each source array into the result array
        int index = 0;
        // index is the running write offset; it advances by each source length so the sources land
        // back to back without overlap.
        for (final ByteArray array : arrays) {
            result.setBytes(index, array.getBytes());
            index += array.getLength();
        }
        sLogUtils.debugLog("result= " + result);
        sLogUtils.endLog("buildSignedDynamicApplicationData");
        return result;
    }

    /**
     * Credentials chosen by the latest setContext, read by the compute methods and by the
     * CryptoContext it returns, so setContext must be called before any of them.
     */
    private TransactionCredentials mCredentials;
    private TransactionCredentialManager mTransactionCredentialManager;
    /**
     * Encrypted CRT components of the ICC private key, handed to initIccKey on every
     * computeSignedDynamicData call.
     */
    private LocalDekEncryptedData mIccPrivateKeyCrtComponents;
    private TransactionCrypto mTransactionCrypto;
    /**
     * Cache holding both the MD and UMD results from the first cryptogram or CVC3 computation
     * after setContext; later calls return from it without recomputing, even if their input data
     * differs.
     */
    private TransactionCrypto.TransactionCryptograms mTransactionCryptograms;

    public MPSdkMChipCrypto(TransactionCrypto transactionCrypto,
                     TransactionCredentialManager transactionCredentialProvider,
                     LocalDekEncryptedData iccPrivateKeyCrtComponents) {
        sLogUtils = LogUtils.getInstance("SDK | " + MPSdkMChipCrypto.class.getName());
        mTransactionCrypto = transactionCrypto;
        mTransactionCredentialManager = transactionCredentialProvider;
        mIccPrivateKeyCrtComponents = iccPrivateKeyCrtComponents;
    }

    /**
     * Starts a new transaction context. Clearing the cache and credentials first means no
     * cryptogram from an earlier transaction is reused, and a failed lookup leaves mCredentials
     * null rather than stale.
     */
    @Override
    public CryptoContext setContext(final KeysContext keysContext,
                                    final CredentialsScope credentialsScope)
            throws MchipEngineNoValidCredentialsException {

        sLogUtils.beginLog("setContext");
        sLogUtils.debugLog("keysContext= " + keysContext);
        sLogUtils.debugLog("credentialsScope= " + credentialsScope);
        // Reinitialize

        mTransactionCryptograms = null;
        mCredentials = null;

        // Retrieving credentials...
        if (keysContext == KeysContext.VALID_CONTEXT) {
            mCredentials = mTransactionCredentialManager.getCredentials(credentialsScope);
        } else {
            mCredentials = mTransactionCredentialManager.getDummyCredentials();
        }

        // Either lookup may yield null; the engine then gets
        // MchipEngineNoValidCredentialsException instead of a context.
        if (mCredentials == null) {
            throw new MchipEngineNoValidCredentialsException("Credentials not available");
        }

        // The getters read the mCredentials field each time they are called rather than a value
        // captured here, so a later setContext changes what an already returned context reports.
        CryptoContext cryptoContext = new CryptoContext() {

            @Override
            public byte[] getAtc() {
                return mCredentials.getRawAtc();
            }

            @Override
            public byte[] getProtectedIdn() {
                return mCredentials.getEncryptedIdn();
            }
        };
        sLogUtils.debugLog("Atc= " + Utils.fromByteArrayToHexString(cryptoContext.getAtc()));
        sLogUtils.debugLog("ProtectedIdn= "
                + Utils.fromByteArrayToHexString(cryptoContext.getProtectedIdn()));
        sLogUtils.endLog("setContext");
        return cryptoContext;
    }

    /**
     * Returns the MD or UMD application cryptogram for the current context, or 8 random bytes for
     * any other key type. On a cache miss it wraps the encrypted UMD and MD session keys and lets
     * buildGenerateAcCryptograms compute both cryptograms over cryptogramInputData in one call. It
     * returns null if that computation throws GeneralSecurityException.
     */
    @Override
    public byte[] computeApplicationCryptogram(byte[] cryptogramInputData, KeyType keyType) {
        sLogUtils.beginLog("computeApplicationCryptogram");
        sLogUtils.debugLog("keyType= " + keyType);
        byte[] cryptogram = null;

        // Only the first call after setContext computes; a later call asking for the other key
        // type is served from the same result, which is why both cryptograms are built together.
        if (mTransactionCryptograms == null) {

            byte[] umdKey = mCredentials.getEncryptedUmd();
            byte[] mdKey = mCredentials.getEncryptedMd();

            try {
                sLogUtils.debugLog("Umd Session Key: %s", ByteArray.of(umdKey));
                sLogUtils.debugLog("Md Session Key: %s", ByteArray.of(mdKey));
                sLogUtils.debugLog("CryptogramInputData: %s",
                                   ByteArray.of(cryptogramInputData));
                mTransactionCryptograms = mTransactionCrypto.buildGenerateAcCryptograms(
                        cryptogramInputData,
                        new LocalDekEncryptedData(umdKey),
                        new LocalDekEncryptedData(mdKey)
                );

            } catch (GeneralSecurityException e) {
                sLogUtils.errorLog(e, "Error while building compute application cryptogram");
                // On failure the cache stays null, so the next call attempts the computation
                // again.
                return null;
            }
        }

        // Even a key type that ends in the random branch goes through the cache fill above first,
        // so a crypto failure returns null before any random bytes are produced.
        if (keyType == KeyType.MD) {
            cryptogram = mTransactionCryptograms.getMdCryptogram();
            sLogUtils.debugLog("MdCryptogram= " + Utils.fromByteArrayToHexString(cryptogram));
            sLogUtils.endLog("computeApplicationCryptogram");
            return cryptogram;
        } else if (keyType == KeyType.UMD) {
            cryptogram = mTransactionCryptograms.getUmdCryptogram();
            sLogUtils.debugLog("umdCryptogram= " + Utils.fromByteArrayToHexString(cryptogram));
            sLogUtils.endLog("computeApplicationCryptogram");
            return cryptogram;
        } else {
            //this is to generate Random cryptogram
            cryptogram = ByteArrayUtils.getRandomByteArray(8);
            sLogUtils.debugLog("random Cryptogram= " + Utils.fromByteArrayToHexString(cryptogram));
            sLogUtils.endLog("computeApplicationCryptogram");
            return cryptogram;
        }
    }

    /**
     * Produces the signed dynamic application data for a GENERATE AC. The key length from
     * initIccKey sizes the padding, the SHA-1 of the PDOL values plus the GENERATE AC response
     * goes into the data, and the result is signed with the IDN. privateData is only logged here
     * and does not enter the signed data.
     */
    @Override
    public byte[] computeSignedDynamicData(
            byte[] idn,
            byte cid,
            byte[] cryptogram,
            byte[] selectedPdolValues,
            byte[] gacCommandResponse,
            byte[] privateData,
            byte[] un)
            throws MchipCrtComponentMissingException {
        sLogUtils.beginLog("computeSignedDynamicData");
        sLogUtils.debugLog("cryptogramInformationData= "
                + Utils.fromByteArrayToHexString(new byte[]{cid}));
        sLogUtils.debugLog("applicationCryptogram= " + Utils.fromByteArrayToHexString(cryptogram));
        sLogUtils.debugLog("pdolRelatedData= "
                + Utils.fromByteArrayToHexString(selectedPdolValues));
        sLogUtils.debugLog("generateAcResponse= "
                + Utils.fromByteArrayToHexString(gacCommandResponse));
        sLogUtils.debugLog("additionalIccDynamicData= " + Utils.fromByteArrayToHexString(privateData));
        sLogUtils.debugLog("unpredictableNumber= " + Utils.fromByteArrayToHexString(un));

        int rsaKeyLength;
        try {
            // initIccKey loads the private key from its encrypted CRT components and returns the
            // key length used for padding. A GeneralSecurityException yields null, while any
            // RuntimeException becomes MchipCrtComponentMissingException, the only checked
            // exception this method throws.
            rsaKeyLength = mTransactionCrypto.initIccKey(mIccPrivateKeyCrtComponents);

        } catch (GeneralSecurityException e) {
            sLogUtils.errorLog(e, "Error while building compute signed dynamic data");
            return null;

        } catch (RuntimeException e) {
            sLogUtils.errorLog(e, "Error initializing ICC Crt components");
            throw new MchipCrtComponentMissingException("Error initializing ICC Crt components");
        }

        // The CID, the cryptogram parameter and the unpredictable number go into the data as they
        // are; only the PDOL values and the GENERATE AC response are reduced to their hash.
        ByteArray hashData = buildHash(selectedPdolValues, gacCommandResponse);
        sLogUtils.debugLog("hashData=%s", hashData.toHexString());
        ByteArray dynamicApplicationData = buildDynamicApplicationData(rsaKeyLength,
                                                                       ByteArray.of(cid),
                                                                       ByteArray.of(cryptogram),
                                                                       hashData,
                                                                       ByteArray.of(un));
        sLogUtils.debugLog("dynamicApplicationData=%s", dynamicApplicationData.toHexString());
        ByteArray signedDynamicApplicationData =
                buildSignedDynamicApplicationData(dynamicApplicationData, ByteArray.of(idn));
        // A null here means signing threw in buildSignedDynamicApplicationData, and the engine
        // receives null.
        if (signedDynamicApplicationData != null) {
            sLogUtils.debugLog("signedDynamicApplicationData=%s",
                               signedDynamicApplicationData.toHexString());
            sLogUtils.endLog("computeSignedDynamicData");
            return signedDynamicApplicationData.getBytes();
        }

        sLogUtils.endLog("computeSignedDynamicData= null");
        return null;
    }

    /**
     * Uses the same caching scheme as computeApplicationCryptogram but fills it through
     * buildComputeCcCryptograms. Because both methods share mTransactionCryptograms, whichever
     * runs first after setContext decides which computation the cache holds.
     */
    @Override
    public byte[] computeCvc3(byte[] transactionData, KeyType keyType) {
        sLogUtils.beginLog("computeCvc3");
        sLogUtils.debugLog("transactionData= " + Utils.fromByteArrayToHexString(transactionData));
        sLogUtils.debugLog("keyType= " + keyType);

        byte[] cvc3 = null;

        if (mTransactionCryptograms == null) {

            byte[] umdKey = mCredentials.getEncryptedUmd();
            byte[] mdKey = mCredentials.getEncryptedMd();

            try {
                sLogUtils.debugLog("Umd Session Key: %s", Utils.fromByteArrayToHexString(umdKey));
                sLogUtils.debugLog("Md Session Key: %s", Utils.fromByteArrayToHexString(mdKey));
                sLogUtils.debugLog("CryptogramInputData: %s",
                                   Utils.fromByteArrayToHexString(transactionData));

                mTransactionCryptograms = mTransactionCrypto.buildComputeCcCryptograms(
                        transactionData,
                        new LocalDekEncryptedData(umdKey),
                        new LocalDekEncryptedData(mdKey)
                );

            } catch (GeneralSecurityException e) {
                sLogUtils.errorLog(e, "Error while building compute cvc3");
                return null;
            }
        }

        // Unlike computeApplicationCryptogram, only RANDOM gives random bytes; a key type not
        // listed here returns null.
        switch (keyType) {

            case MD:
                cvc3 = mTransactionCryptograms.getMdCryptogram();
                sLogUtils.debugLog("mdCryptogram: %s", Utils.fromByteArrayToHexString(cvc3));
                sLogUtils.endLog("computeCvc3");
                return cvc3;

            case UMD:
                cvc3 = mTransactionCryptograms.getUmdCryptogram();
                sLogUtils.debugLog("umdCryptogram: %s", Utils.fromByteArrayToHexString(cvc3));
                sLogUtils.endLog("computeCvc3");
                return cvc3;

            case RANDOM:
                cvc3 = ByteArrayUtils.getRandomByteArray(8);
                sLogUtils.debugLog("Random Cryptogram: %s", Utils.fromByteArrayToHexString(cvc3));
                sLogUtils.endLog("computeCvc3");
                return cvc3;
            default:
                return null;
        }
    }

    /**
     * Delegates to the transaction crypto component; buildHash reaches SHA-1 through this method.
     */
    @Override
    public byte[] sha1(byte[] data) {
        sLogUtils.beginLog("sha1");
        byte[] sha1 = mTransactionCrypto.sha1(data);
        sLogUtils.debugLog("sha1= " + sha1);
        sLogUtils.endLog("sha1");
        return sha1;
    }

    /**
     * Delegates to the transaction crypto component.
     */
    @Override
    public byte[] sha256(byte[] data) {
        sLogUtils.beginLog("sha256");
        byte[] sha256 = mTransactionCrypto.sha256(data);
        sLogUtils.debugLog("sha256= " + sha256);
        sLogUtils.endLog("sha256");
        return sha256;
    }

    /**
     * Hashes the PDOL values followed by the GENERATE AC response with SHA-1. Null or empty PDOL
     * values are left out, so only the response is hashed. generateAcResponse must be non-null
     * because its length is read on both paths. Example: 4 bytes of PDOL values and a 30-byte
     * response are copied into a 34-byte buffer, with the response starting at offset 4.
     */
    private ByteArray buildHash(byte[] receivedPdolValues, byte[] generateAcResponse) {
        sLogUtils.beginLog("buildHash");
        sLogUtils.debugLog("receivedPdolValues= "
                + Utils.fromByteArrayToHexString(receivedPdolValues));
        sLogUtils.debugLog("generateAcResponse= "
                + Utils.fromByteArrayToHexString(generateAcResponse));

        byte[] byteArrayToHash = null;

        if (receivedPdolValues == null || receivedPdolValues.length <= 0) {
            byteArrayToHash = new byte[generateAcResponse.length];
            System.arraycopy(generateAcResponse,
                             0,
                             byteArrayToHash,
                             0,
                             generateAcResponse.length);
        } else {
            byteArrayToHash = new byte[receivedPdolValues.length + generateAcResponse.length];
            System.arraycopy(receivedPdolValues,
                             0,
                             byteArrayToHash,
                             0,
                             receivedPdolValues.length);
            System.arraycopy(generateAcResponse,
                             0,
                             byteArrayToHash,
                             receivedPdolValues.length,
                             generateAcResponse.length);
        }

        byte[] hashArray = sha1(byteArrayToHash);
        ByteArray hash = ByteArray.of(hashArray);
        // The concatenated input and the raw digest array are passed to clearByteArray after the
        // digest has gone through ByteArray.of, so they do not linger once the hash is built.
        ByteArrayUtils.clearByteArray(byteArrayToHash);
        ByteArrayUtils.clearByteArray(hashArray);
        sLogUtils.debugLog("hash= " + hash.toHexString());
        sLogUtils.endLog("buildHash");

        return hash;
    }

    /**
     * Lays out the dynamic application data as CID, cryptogram, hash, padding and then
     * unpredictable number, joined by mergeAndDeepCopy.
     */
    private ByteArray buildDynamicApplicationData(
            int rsaKeyLength,
            ByteArray cid,
            ByteArray umdCryptogram,
            ByteArray hash,
            ByteArray unpredictableNumber) {
        sLogUtils.beginLog("buildDynamicApplicationData");
        sLogUtils.debugLog("rsaKeyLength= " + rsaKeyLength);
        sLogUtils.debugLog("cid= " + cid.toHexString());
        sLogUtils.debugLog("umdCryptogram= " + umdCryptogram.toHexString());
        sLogUtils.debugLog("hash= " + hash.toHexString());
        sLogUtils.debugLog("unpredictableNumber= " + unpredictableNumber.toHexString());

        // Pad with 0xBB bytes up to the RSA key length
        ByteArray padding = ByteArray.get(rsaKeyLength - 63);
        // The padding length is rsaKeyLength minus 63, so it changes one-for-one with the key
        // length; for example, a key length of 128 gives 65 bytes of 0xBB.
        padding.fill((byte) 0xBB);

        // The order of these adds is the byte order of the result; moving one shifts every later
        // field.
        List<ByteArray> dadList = new ArrayList<>();

        dadList.add(cid);
        dadList.add(umdCryptogram);
        dadList.add(hash);
        dadList.add(padding);
        dadList.add(unpredictableNumber);

        ByteArray dada = mergeAndDeepCopy(dadList);

        sLogUtils.debugLog("DynamicApplicationData= " + dada.toHexString());
        sLogUtils.endLog("buildDynamicApplicationData");

        return dada;
    }

    /**
     * An alternative hash over the CID, cryptogram, GENERATE AC response and additional ICC
     * dynamic data. PDOL data comes first when it is non-null and non-empty, and the unpredictable
     * number comes last when it is non-null. It hashes with MessageDigest SHA-1 directly rather
     * than through sha1, and returns null if that algorithm is unavailable.
     */
    private ByteArray buildHash(ByteArray pdolRelatedData,
                                ByteArray cryptogramInformationData,
                                ByteArray applicationCryptogram,
                                ByteArray generateAcResponse,
                                ByteArray additionalIccDynamicData,
                                ByteArray unpredictableNumber) {

        List<ByteArray> changeValuesList = new ArrayList<>();

        if (pdolRelatedData != null && !pdolRelatedData.isEmpty()) {
            changeValuesList.add(pdolRelatedData);
        }
        changeValuesList.add(cryptogramInformationData);
        changeValuesList.add(applicationCryptogram);
        changeValuesList.add(generateAcResponse);
        changeValuesList.add(additionalIccDynamicData);

        if (unpredictableNumber != null) {
            changeValuesList.add(unpredictableNumber);
        }

        byte[] sourceData = mergeAndDeepCopy(changeValuesList).getBytes();

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(sourceData);
            return ByteArray.of(md.digest());

        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * Signs the dynamic application data through the transaction crypto component. It passes fixed
     * one-byte format and header values, a fixed three-byte value, and the IDN wrapped as
     * encrypted data. It returns null on GeneralSecurityException, and the finally block closes
     * the log entry on both paths.
     */
    private ByteArray buildSignedDynamicApplicationData(ByteArray dynamicApplicationData,
                                                        ByteArray idn) {
        sLogUtils.beginLog("buildSignedDynamicApplicationData");
        sLogUtils.debugLog("dynamicApplicationData= " + dynamicApplicationData.toHexString());
        sLogUtils.debugLog("idn= " + idn.toHexString());
        try {
            byte format = 0x6A;
            byte dh = (byte) 0xBC;
            byte ai = 0x05;
            byte dai = 0x01;
            byte dai1 = 0x26;
            byte[] DAI = new byte[] {ai, dai, dai1};

            return ByteArray.of(mTransactionCrypto.buildSignedDynamicApplicationData(
                    new byte[]{format},
                    new byte[]{dh},
                    DAI,
                    dynamicApplicationData.getBytes(), //DynamicApplicationData
                    new LocalDekEncryptedData(idn.getBytes()))); //encrypted IDN


        } catch (GeneralSecurityException e) {
            sLogUtils.errorLog(e, "Error while building signed dynamic application data");
        } finally {
            sLogUtils.endLog("buildSignedDynamicApplicationData");
        }
        return null;
    }
}
