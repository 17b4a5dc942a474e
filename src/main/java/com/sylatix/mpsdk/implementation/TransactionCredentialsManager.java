/*
 * Supplies the session keys a wallet transaction needs. hasValidCredentialsFor takes the card's
 * next available single-use key into mSingleUseKey and checks that the keys required for the scope
 * and cardholder validator are non-empty. getCredentials then turns that same stored key into MD
 * and UMD session keys, marks it used on a background thread and wipes it through
 * buildTransactionCredentials. So hasValidCredentialsFor must run before each getCredentials call,
 * or getCredentials returns null. Under MOBILE_PIN the UMD key is derived from the single-use key
 * and the PIN through TransactionCrypto, and getDummyCredentials builds credentials from random
 * keys.
 */
package com.sylatix.mpsdk.implementation;

import android.os.HandlerThread;
import android.os.Process;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionRange;
import com.sylatix.mpsdk.componentinterface.CardCvmModel;
import com.sylatix.mpsdk.componentinterface.PaymentContext;
import com.sylatix.mpsdk.componentinterface.SingleUseKey;
import com.sylatix.mpsdk.componentinterface.SingleUseKeyStatus;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.TransactionCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;
import com.sylatix.mpsdk.interfaces.CredentialsAccessibilityPolicy;
import com.sylatix.mpsdk.interfaces.TransactionCredentialManager;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.bytes.ByteArrayUtils;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.security.GeneralSecurityException;

/**
 * Provides the Transaction Credentials managing functionality.
 */
public class TransactionCredentialsManager
        implements com.sylatix.mchipengine.walletinterface.walletcallbacks.TransactionCredentialsManager,
        TransactionCredentialManager {
    /**
     * Crypto component that both encrypts freshly generated random keys and derives PIN-bound
     * session keys from single-use keys.
     */
    private final TransactionCrypto mTransactionCrypto;
    /**
     * Key selected by hasValidCredentialsFor and consumed by getCredentials;
     * buildTransactionCredentials wipes it and resets it to null, so one selected key serves at
     * most one set of credentials.
     */
    protected SingleUseKey mSingleUseKey = null;
    /* default */ final CardInternal mCard;
    private PinDataProvider mPinDataProvider;
    /**
     * Decides, per scope, whether credentials may be reached without CDCVM;
     * areUmdCredentialsSubjectToCvmFor returns the negation of its answer.
     */
    private CredentialsAccessibilityPolicy mCredentialsAccessibilityPolicies;

    // Log Utils
    private LogUtils mLogUtils = LogUtils.getInstance("SDK | " + TransactionCredentialsManager.class.getName());

    /**
     * Creates the Transaction Credentials Manager instance.
     * @param card                 The card object
     * @param crypto               The crypto component.
     * @param pinDataProvider      The PIN data provider.
     * @param credentialsAccessibilityPolicy The credentials accessibility policy.
     */
    public TransactionCredentialsManager(CardInternal card, TransactionCrypto crypto,
            PinDataProvider pinDataProvider, CredentialsAccessibilityPolicy credentialsAccessibilityPolicy) {
        mTransactionCrypto = crypto;
        mCard = card;
        mPinDataProvider = pinDataProvider;
        mCredentialsAccessibilityPolicies = credentialsAccessibilityPolicy;
    }

    @Override
    public boolean hasValidCredentialsFor(CredentialsScope credentialsScope) {
        mLogUtils.beginLog("hasValidCredentialsFor");
        mLogUtils.debugLog("credentialsScope= " + credentialsScope);
        boolean validCredentials;

        // Stores the key for the following getCredentials call; when the card has none, no scope
        // has valid credentials.
        mSingleUseKey = mCard.getNextAvailableSingleUseKey();
        if (mSingleUseKey == null) {
            mLogUtils.debugLog("mSingleUseKey = null, returning false");
            mLogUtils.endLog("hasValidCredentialsFor");
            return false;
        }

        switch (credentialsScope) {
            case QRC:
            case CONTACTLESS:
                // With a card-like CVM model only the contactless MD session key is checked,
                // whatever the cardholder validator is.
                if (mCard.getCdCvmModel(PaymentContext.CONTACTLESS) == CardCvmModel.CARD_LIKE) {
                    validCredentials = isValidCredentials(mSingleUseKey.getSessionKeyContactlessMd());
                    mLogUtils.debugLog("validCredentials= " + validCredentials);
                    mLogUtils.endLog("hasValidCredentialsFor");
                    return validCredentials;
                } else {
                    // Under MOBILE_PIN the UMD part is the single-use key that getCredentials
                    // later combines with the PIN, while locally verified CDCVM needs the stored
                    // UMD session key itself.
                    switch (mCard.getCardholderValidator()) {
                        case MOBILE_PIN:
                            validCredentials = isValidCredentials(mSingleUseKey.getSessionKeyContactlessMd())
                                    && isValidCredentials(mSingleUseKey.getSukContactlessUmd());
                            mLogUtils.debugLog("validCredentials= " + validCredentials);
                            mLogUtils.endLog("hasValidCredentialsFor");
                            return validCredentials;
                        case LOCALLY_VERIFIED_CDCVM:
                            validCredentials = isValidCredentials(mSingleUseKey.getSessionKeyContactlessMd())
                                    && isValidCredentials(mSingleUseKey.getSessionKeyContactlessUmd());
                            mLogUtils.debugLog("validCredentials= " + validCredentials);
                            mLogUtils.endLog("hasValidCredentialsFor");
                            return validCredentials;
                    }
                }
            // No break here: other cardholder validators fall through to the DSRP checks
            case DSRP:
                // DSRP checks the remote payment keys with the same rule: the single-use UMD key
                // for MOBILE_PIN, the stored UMD session key for locally verified CDCVM.
                switch (mCard.getCardholderValidator()) {
                    case MOBILE_PIN:
                        validCredentials = isValidCredentials(mSingleUseKey.getSessionKeyRemotePaymentMd())
                                && isValidCredentials(mSingleUseKey.getSukRemotePaymentUmd());
                        mLogUtils.debugLog("validCredentials= " + validCredentials);
                        mLogUtils.endLog("hasValidCredentialsFor");
                        return validCredentials;
                    case LOCALLY_VERIFIED_CDCVM:
                        validCredentials = isValidCredentials(mSingleUseKey.getSessionKeyRemotePaymentMd())
                                && isValidCredentials(mSingleUseKey.getSessionKeyRemotePaymentUmd());
                        mLogUtils.debugLog("validCredentials= " + validCredentials);
                        mLogUtils.endLog("hasValidCredentialsFor");
                        return validCredentials;
                }
                // A cardholder validator matching neither case yields no valid credentials.
                return false;
            default:
                return false;
        }
    }

    /**
     * Only presence is tested: a null or zero-length array is invalid, and any other content
     * counts as valid.
     */
    private boolean isValidCredentials(byte[] byteArray) {
        mLogUtils.beginLog("isValidCredentials");
        boolean value = true;
        if (byteArray == null || byteArray.length == 0) {
            value = false;
        }
        mLogUtils.debugLog("isValidCredentials= " + value);
        mLogUtils.endLog("isValidCredentials");
        return value;
    }

    @Override
    public boolean areUmdCredentialsSubjectToCvmFor(
            TransactionRange transactionRange, CredentialsScope credentialsScope) {
        mLogUtils.beginLog("areUmdCredentialsSubjectToCvmFor");
        // The transactionRange argument plays no part; only the policy's answer for the scope
        // decides.
        boolean isUmdCredentialsSubjectToCvm = !mCredentialsAccessibilityPolicies
                .areCredentialsAccessibleWithoutCdCvm(credentialsScope);
        mLogUtils.debugLog("UmdCredentialsSubjectToCvmFor= " + isUmdCredentialsSubjectToCvm);
        mLogUtils.endLog("areUmdCredentialsSubjectToCvmFor");
        return isUmdCredentialsSubjectToCvm;
    }

    @Override
    public TransactionCredentials getCredentials(CredentialsScope credentialsScope) {

        mLogUtils.beginLog("getCredentials");
        mLogUtils.debugLog("CredentialsScope= " + credentialsScope);
        // Null here means no key was selected, the selection failed, or the key was already
        // consumed by an earlier call.
        if (mSingleUseKey == null) {
            return null;
        }
        LocalDekEncryptedData mdSessionKey;
        LocalDekEncryptedData umdSessionKey = null;
        switch (credentialsScope) {
            case QRC:
            case CONTACTLESS:
                switch (mCard.getCardholderValidator()) {
                    case MOBILE_PIN:
                        // The raw single-use UMD key is wrapped first, though it is used only when
                        // the CVM model is not card-like.
                        LocalDekEncryptedData umdSingleUseKey = new LocalDekEncryptedData(
                                mSingleUseKey.getSukContactlessUmd());
                        // Outside the card-like model the UMD session key is derived from the
                        // single-use key and the PIN, and is null if derivation throws.
                        if (mCard.getCdCvmModel(PaymentContext.CONTACTLESS) != CardCvmModel.CARD_LIKE) {
                            umdSessionKey = fromSingleUseKeyToSessionKey(umdSingleUseKey);
                        } else {
                            // In the card-like model a stored contactless UMD session key is used
                            // when present; otherwise a random 16-byte key encrypted by the crypto
                            // component takes its place.
                            if (isValidCredentials(mSingleUseKey.getSessionKeyContactlessUmd())) {
                                umdSessionKey = new LocalDekEncryptedData(mSingleUseKey.getSessionKeyContactlessUmd());
                            } else {
                                umdSessionKey = mTransactionCrypto
                                        .encryptSessionKey(ByteArrayUtils.getRandomByteArray(16));
                            }
                        }
                        break;
                    case LOCALLY_VERIFIED_CDCVM:
                        umdSessionKey = new LocalDekEncryptedData(mSingleUseKey.getSessionKeyContactlessUmd());
                        break;
                }
                // The key is marked used before the credentials are built, even when umdSessionKey
                // turns out null; a new thread is started for each call.
                new AsyncTransactionCredentialsMarker(mCard, mSingleUseKey.getAtc()).markAsUsed(credentialsScope);
                // umdSessionKey stays null when the validator matches neither case or when PIN
                // derivation failed.
                if (umdSessionKey != null) {
                    mdSessionKey = new LocalDekEncryptedData(mSingleUseKey.getSessionKeyContactlessMd());
                    TransactionCredentials credentials = buildTransactionCredentials(mdSessionKey, umdSessionKey);
                    mLogUtils.endLog("getCredentials");
                    return credentials;
                } else {
                    mLogUtils.endLog("umdSessionKey = null, returning null");
                    return null;
                }
            // Every scope other than QRC and CONTACTLESS uses the remote payment keys and is
            // always marked as DSRP.
            case DSRP:
            default:
                switch (mCard.getCardholderValidator()) {
                    case MOBILE_PIN:
                        umdSessionKey = fromSingleUseKeyToSessionKey(
                                new LocalDekEncryptedData(mSingleUseKey.getSukRemotePaymentUmd()));
                        break;
                    case LOCALLY_VERIFIED_CDCVM:
                        umdSessionKey = new LocalDekEncryptedData(mSingleUseKey.getSessionKeyRemotePaymentUmd());
                        break;
                }
                new AsyncTransactionCredentialsMarker(mCard, mSingleUseKey.getAtc())
                        .markAsUsed(CredentialsScope.DSRP);
                if (umdSessionKey != null) {
                    mdSessionKey = new LocalDekEncryptedData(mSingleUseKey.getSessionKeyRemotePaymentMd());
                    TransactionCredentials credentials = buildTransactionCredentials(mdSessionKey, umdSessionKey);
                    mLogUtils.endLog("umdSessionKey");
                    return credentials;
                } else {
                    mLogUtils.endLog("umdSessionKey = null, returning null");
                    return null;
                }
        }
    }

    @Override
    public TransactionCredentials getDummyCredentials() {
        mLogUtils.beginLog("getDummyCredentials");
        // Random 16-byte MD and UMD keys and an 8-byte IDN, each encrypted by the crypto
        // component, with a fixed ATC of 0x0001.
        LocalDekEncryptedData md = mTransactionCrypto.encryptSessionKey(ByteArrayUtils.getRandomByteArray(16));
        LocalDekEncryptedData umd = mTransactionCrypto.encryptSessionKey(ByteArrayUtils.getRandomByteArray(16));
        LocalDekEncryptedData idn = mTransactionCrypto.encryptSessionKey(ByteArrayUtils.getRandomByteArray(8));
        byte[] atc = {0x00, 0x01 };
        // Argument order is ATC, IDN, MD key, UMD key, matching buildTransactionCredentials.
        TransactionCredentials transactionCredentials =
                new TransactionCredentials(atc, idn.getEncryptedData(), md.getEncryptedData(), umd.getEncryptedData());
        mLogUtils.endLog("getDummyCredentials");
        return transactionCredentials;
    }

    boolean isEncryptedPinAvailable() {
        mLogUtils.beginLog("isEncryptedPinAvailable");
        // A PIN counts as available only when a provider was given and it returns a non-null
        // encrypted PIN.
        if (mPinDataProvider == null || mPinDataProvider.getEncryptedCurrentPin() == null) {
            mLogUtils.debugLog("false");
            mLogUtils.endLog("isEncryptedPinAvailable");
            return false;
        }
        mLogUtils.debugLog("true");
        mLogUtils.endLog("isEncryptedPinAvailable");
        return true;
    }

    LocalDekEncryptedData fromSingleUseKeyToSessionKey(LocalDekEncryptedData encryptedSingleUseKey) {

        // Derives the session key from the single use key and the PIN; without a PIN the single use key is
        // returned unchanged.
        mLogUtils.beginLog("fromSingleUseKeyToSessionKey");
        mLogUtils.debugLog("encryptedSingleUseKey= " + Utils.fromByteArrayToHexString(
                encryptedSingleUseKey.getEncryptedData()));
        // A null input yields a random 16-byte value wrapped directly in LocalDekEncryptedData,
        // without passing through the crypto component.
        if (encryptedSingleUseKey == null) {
            mLogUtils.debugLog("Single Use Key not available for the transaction, returning random");
            mLogUtils.endLog("fromSingleUseKeyToSessionKey");
            return new LocalDekEncryptedData(ByteArrayUtils.getRandomByteArray(16));
        }

        // Without a PIN no derivation is possible, so the single-use key itself serves as the
        // session key.
        if (!isEncryptedPinAvailable()) {
            mLogUtils.debugLog("PIN not available for XOR. Generating random credentials");
            mLogUtils.endLog("fromSingleUseKeyToSessionKey");
            return encryptedSingleUseKey;
        }

        LocalDekEncryptedData sessionKey;
        try {
            // On GeneralSecurityException null is returned, and getCredentials then returns null
            // credentials.
            sessionKey = mTransactionCrypto.deriveSessionKeyFromSingleUseKey(mPinDataProvider, encryptedSingleUseKey);
        } catch (GeneralSecurityException e) {
            return null;
        }
        mLogUtils.debugLog("sessionKey= " + Utils.fromByteArrayToHexString(sessionKey.getEncryptedData()));
        mLogUtils.endLog("fromSingleUseKeyToSessionKey");
        return sessionKey;
    }

    TransactionCredentials buildTransactionCredentials(LocalDekEncryptedData mdSessionKey,
            LocalDekEncryptedData umdSessionKey) {

        mLogUtils.beginLog("buildTransactionCredentials");
        mLogUtils.debugLog("mdSessionKey=" + Utils.fromByteArrayToHexString(mdSessionKey.getEncryptedData()));
        mLogUtils.debugLog("umdSessionKey= " + Utils.fromByteArrayToHexString(umdSessionKey.getEncryptedData()));
        // With no selected key, the given session keys are ignored and random dummy credentials
        // are returned.
        if (mSingleUseKey == null) {
            mLogUtils.debugLog("mSingleUseKey == null, returning dummy credentials");
            mLogUtils.endLog("buildTransactionCredentials");
            return getDummyCredentials();
        }
        // ATC and IDN come from the single-use key, and the session keys contribute only their
        // encrypted bytes.
        final TransactionCredentials credentials =
                new TransactionCredentials(
                        prepareAtc(mSingleUseKey.getAtc()),
                        mSingleUseKey.getIdn(),
                        mdSessionKey.getEncryptedData(),
                        umdSessionKey.getEncryptedData());

        // Wipe the single use key that was used for the getCredentials
        mSingleUseKey.wipe();
        mSingleUseKey = null;
        // Clears the card's transaction cache once the key has been consumed.
        mCard.clearTransactionCache();
        mLogUtils.endLog("buildTransactionCredentials");

        return credentials;
    }

    /**
     * Converts the Atc to bytes, padding its hex form with leading zeroes to four digits.
     * @param value The atc.
     * @return The Atc bytes.
     */
    private byte[] prepareAtc(int value) {
        mLogUtils.beginLog("prepareAtc");
        mLogUtils.debugLog("atc= " + value);
        String strAtc = Integer.toHexString(value);
        final StringBuilder strAtcBuilder = new StringBuilder(strAtc);
        final String pad = "0000";

        // The pad takes as many zeros as the hex string is short of four, so 42 gives "2a", then
        // "00" + "2a" = "002a"; the hex string must be at most four characters long, so values
        // from 0 to 0xFFFF fit.
        strAtcBuilder.insert(0, pad.substring(strAtc.length()));
        strAtc = strAtcBuilder.toString();
        mLogUtils.debugLog("prepared Atc= " + strAtc);
        mLogUtils.endLog("prepareAtc");
        // The padded hex string is handed to ByteArray.of to produce the returned bytes.
        return ByteArray.of(strAtc).getBytes();
    }

    /**
     * Marks the transaction credentials as used by updating their status on the card in a separate thread.
     */
    private class AsyncTransactionCredentialsMarker extends HandlerThread {
        private CardInternal mCard = null;
        private CredentialsScope mCredentialsScope;
        private int mAtc = 0;

        AsyncTransactionCredentialsMarker(CardInternal card, int atc) {
            // Runs at background priority so the status write stays off the caller's thread.
            super(AsyncTransactionCredentialsMarker.class.getSimpleName(), Process.THREAD_PRIORITY_BACKGROUND);
            mCard = card;
            mAtc = atc;
        }

        void markAsUsed(CredentialsScope credentialsScope) {
            mCredentialsScope = credentialsScope;
            // The update happens in onLooperPrepared on the new thread and the caller does not
            // wait, so the status may change after getCredentials has returned.
            start();
        }

        @Override
        public void onLooperPrepared() {
            Thread.yield();
            // QRC and CONTACTLESS both map to USED_FOR_CONTACTLESS; every other scope maps to
            // USED_FOR_DSRP.
            SingleUseKeyStatus.Status status =
                    ((mCredentialsScope == CredentialsScope.CONTACTLESS || mCredentialsScope == CredentialsScope.QRC)
                            ? SingleUseKeyStatus.Status.USED_FOR_CONTACTLESS : SingleUseKeyStatus.Status.USED_FOR_DSRP);
            mCard.updateTransactionCredentialStatus(mAtc, status);
            // After the single update the references are dropped and quitSafely ends the looper,
            // so each marker thread performs exactly one status change and then stops.
            mCard = null;
            mAtc = 0;
            quitSafely();
        }
    }
}
