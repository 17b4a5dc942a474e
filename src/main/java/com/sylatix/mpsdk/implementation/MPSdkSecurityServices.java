/*
 * Implements SecurityServices on top of a McbpCryptoServices instance and the McbpDataBase. The
 * crypto API getters hand back the matching crypto service objects, and four rollover methods move
 * stored secrets from a current key to a new one. Each rollover suspends transactions through the
 * KeyRolloverEventListener, takes the current key id and a new id from startRollover on a
 * KeyLifeCycleManager, re-encrypts the affected data with rolloverData, writes it back and then
 * calls rolloverComplete. An exception inside that sequence makes the method call abandonRollover
 * and log instead of rethrowing, and transactions are resumed in a finally block.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mpsdk.card.profile.sdk.DigitizedCardJson;
import com.sylatix.mpsdk.componentinterface.AlternateContactlessPaymentData;
import com.sylatix.mpsdk.componentinterface.CardCvmModel;
import com.sylatix.mpsdk.componentinterface.CardUmdConfig;
import com.sylatix.mpsdk.componentinterface.ContactlessPaymentData;
import com.sylatix.mpsdk.componentinterface.DigitizedCard;
import com.sylatix.mpsdk.componentinterface.DsrpData;
import com.sylatix.mpsdk.componentinterface.ProfileVersion;
import com.sylatix.mpsdk.componentinterface.Records;
import com.sylatix.mpsdk.componentinterface.SingleUseKey;
import com.sylatix.mpsdk.componentinterface.TrackConstructionData;
import com.sylatix.mpsdk.componentinterface.WalletData;
import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.KeyLifeCycleManager;
import com.sylatix.mpsdk.componentinterface.crypto.McbpCryptoServices;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.RemoteManagementCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.TransactionCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.WalletDataCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.WalletIdentificationDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedMobileKeys;
import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.database.McbpDataBase;
import com.sylatix.mpsdk.interfaces.KeyRolloverEventListener;
import com.sylatix.mpsdk.interfaces.SecurityServices;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MPSdkSecurityServices implements SecurityServices {

    private LogUtils mLogUtils = LogUtils.getInstance("SDK | " + MPSdkSecurityServices.class.getName());

    private McbpDataBase mMcbpDatabase;
    /**
     * Gets onTransactionsSuspended at the start of each rollover and onTransactionsResumed in the
     * finally block of that rollover's try.
     */
    private KeyRolloverEventListener mKeyRolloverEventListener;
    /**
     * Source of the four crypto APIs and of the KeyLifeCycleManager for each key that can be
     * rolled over.
     */
    private McbpCryptoServices mCryptoServices;
    /**
     * Holds the device fingerprint encrypted under the wallet data key; the wallet data key
     * rollover reads it and hands back the re-encrypted copy.
     */
    private WalletIdentificationDataProvider mWalletIdentificationDataProvider;
    /**
     * May be null, in which case the wallet data key rollover skips the PIN and re-encrypts only
     * the device fingerprint.
     */
    private PinDataProvider mPinDataProvider;

    /**
     * Constructor.
     *
     * @param database  Where to store data.
     * @param rolloverEventListener Used to report transaction suspension during key rollover.
     * @param cryptoServices Crypto functions and key managers.
     * @param walletIdentificationDataProvider Provides the encrypted device fingerprint.
     * @param pinDataProvider Application interface callback used during rollover.
     */
    public MPSdkSecurityServices(McbpDataBase database,
                                 KeyRolloverEventListener rolloverEventListener,
                                 McbpCryptoServices cryptoServices,
                                 WalletIdentificationDataProvider walletIdentificationDataProvider,
                                 PinDataProvider pinDataProvider) {

        mMcbpDatabase = database;
        mKeyRolloverEventListener = rolloverEventListener;
        mCryptoServices = cryptoServices;
        mWalletIdentificationDataProvider = walletIdentificationDataProvider;
        mPinDataProvider = pinDataProvider;
    }

    /**
     * Each of the four crypto API getters returns the matching object from the crypto services on
     * every call, with no caching here.
     */
    @Override
    public WalletDataCrypto getWalletCryptoApi(){
        return mCryptoServices.getWalletDataCrypto();
    }

    @Override
    public DatabaseCrypto getDatabaseCryptoApi(){
        return mCryptoServices.getDatabaseCrypto();
    }

    @Override
    public TransactionCrypto getTransactionCryptoApi() {
        return mCryptoServices.getTransactionCrypto();
    }

    @Override
    public RemoteManagementCrypto getRemoteManagementCryptoApi(){
        return mCryptoServices.getRemoteManagementCrypto();
    }

    @Override
    public boolean wipeCryptoParameters() {
        mLogUtils.beginLog("wipeCryptoParameters");
        mLogUtils.endLog("wipeCryptoParameters");
        // Returns the crypto services' own success flag; nothing is cleared in this class.
        return mCryptoServices.wipeCryptoParameters();
    }

    @Override
    public void rolloverDatabaseStorageKeys() {
        mLogUtils.beginLog("rolloverDatabaseStorageKeys");
        // Transactions are suspended before the key managers are fetched, and the matching resume
        // is in the finally block below.
        mKeyRolloverEventListener.onTransactionsSuspended();
        KeyLifeCycleManager dekManager = mCryptoServices.getDatabaseStorageKeyManager();
        KeyLifeCycleManager macManager = mCryptoServices.getDatabaseStorageMacKeyManager();
        try {
            // The storage DEK and the storage MAC key roll over together: new ids for both are
            // obtained before any data moves.
            byte[] currentDekId = dekManager.getCurrentKeyId();
            byte[] newDekId = dekManager.startRollover();

            byte[] currentMacId = macManager.getCurrentKeyId();
            byte[] newMacId = macManager.startRollover();

            // The database gets both managers and all four ids in one call and re-processes its
            // stored records with them.
            mMcbpDatabase.rolloverData(dekManager, macManager, currentDekId, newDekId, currentMacId, newMacId);

            // Both managers are completed only after the database call returns. If any step in the
            // try throws, both are abandoned in the catch, whichever of the two had actually
            // started.
            dekManager.rolloverComplete();
            macManager.rolloverComplete();
        }catch (Exception e) {
            mLogUtils.errorLog(e, "Error in rollover database storage keys");
            mLogUtils.errorLog("DST_DEK and DST_MAC Rollover failed: " + e.getMessage());
            dekManager.abandonRollover();
            macManager.abandonRollover();
        }
        finally {
            mKeyRolloverEventListener.onTransactionsResumed();
            mLogUtils.endLog("rolloverDatabaseStorageKeys");
        }
    }

    @Override
    public void rolloverRemoteManagementKeyEncryptionKey() {
        mLogUtils.beginLog("rolloverRemoteManagementKeyEncryptionKey");
        mKeyRolloverEventListener.onTransactionsSuspended();
        // The remote management KEK protects the stored mobile keys, so the key set for the single
        // mobile key set id held in the database is what gets re-encrypted.
        KeyLifeCycleManager kekManager = mCryptoServices.getRemoteManagementKeyEncryptionKeyManager();
        try {
            byte[] currentKekId = kekManager.getCurrentKeyId();
            byte[] newKekId = kekManager.startRollover();

            String mobileKeySetId = mMcbpDatabase.getMobileKeySetId();
            // When no mobile key set is stored (null or empty id) there is nothing to re-encrypt,
            // but the rollover still reaches rolloverComplete.
            if (mobileKeySetId!= null && !mobileKeySetId.isEmpty()) {
                RMKekEncryptedMobileKeys mobileKeys =
                        getRemoteManagementKeysForMobileKeySetId(mobileKeySetId);
                // Each of the three keys is moved by rolloverData from the current KEK id to the
                // new one and then wrapped again as RMKekEncryptedData. A failure on any of them
                // skips the write and abandons the rollover.
                RMKekEncryptedData encryptedDataEncryptedKey =
                        new RMKekEncryptedData(
                                kekManager.rolloverData(
                                        currentKekId,
                                        newKekId,
                                        mobileKeys.getEncryptedDek().getEncryptedData()));
                RMKekEncryptedData encryptedTransportKey =
                        new RMKekEncryptedData(
                                kekManager.rolloverData(
                                        currentKekId,
                                        newKekId,
                                        mobileKeys.getEncryptedTransportKey().getEncryptedData()));
                RMKekEncryptedData encryptedMacKey =
                        new RMKekEncryptedData(
                                kekManager.rolloverData(
                                        currentKekId,
                                        newKekId,
                                        mobileKeys.getEncryptedMacKey().getEncryptedData()));
                // These labels must match the names getRemoteManagementKeysForMobileKeySetId reads
                // the keys by, so that the rolled keys are found under the same names afterwards.
                HashMap<String, RMKekEncryptedData> encryptedKeys = new HashMap<String, RMKekEncryptedData>();
                encryptedKeys.put("DEK_KEY", encryptedDataEncryptedKey);
                encryptedKeys.put("TRANSPORT_KEY", encryptedTransportKey);
                encryptedKeys.put("MAC_KEY", encryptedMacKey);

                // All three rolled keys are written in one database call, before rolloverComplete.
                mMcbpDatabase.rolloverMobileKeys(mobileKeySetId, encryptedKeys);

            }
            kekManager.rolloverComplete();
        } catch (Exception e) {
            kekManager.abandonRollover();
            mLogUtils.errorLog("RM_KEK Rollover failed: " + e.getMessage());
        }
        finally {
            mKeyRolloverEventListener.onTransactionsResumed();
            mLogUtils.endLog("rolloverRemoteManagementKeyEncryptionKey");
        }
    }


    @Override
    public void rolloverLocalDataEncryptionKey() {
        mLogUtils.beginLog("rolloverLocalDataEncryptionKey");
        // Suspended before the local DEK manager is fetched, and resumed in the finally block.
        mKeyRolloverEventListener.onTransactionsSuspended();
        KeyLifeCycleManager dekManager = mCryptoServices.getLocalDataEncryptionKeyManager();
        try {
            byte[] currentDekId = dekManager.getCurrentKeyId();
            byte[] newDekId = dekManager.startRollover();
            // Every stored card is processed. With no cards the loop does nothing, and two empty
            // maps are written before the rollover completes.
            List<String> digitizedCardIds = mMcbpDatabase.getAllCardIds();

            // Results are gathered in memory first: card id to (credential id to serialized key),
            // and card id to serialized profile. The database is only read inside the loop, so a
            // failure on any card leaves it unwritten.
            HashMap<String, HashMap<String, byte[]>> dekEncryptedCredentials = new HashMap<String, HashMap<String, byte[]>>();
            HashMap<String, byte[]> encryptedCardProfiles = new HashMap<String, byte[]>();
            for (String digitizedCardId : digitizedCardIds) {
                // Transaction Credentials first
                List<String> atcs = mMcbpDatabase.getTransactionCredentialIdsForCardId(digitizedCardId);

                HashMap<String, byte[]>  credentialForCardId = new HashMap<String, byte[]>();
                for (String atc : atcs) {
                    byte[] wssk = mMcbpDatabase.getTransactionCredentialForCardId(digitizedCardId, atc);
                    // Each stored credential is a serialized SingleUseKey, parsed here so its
                    // encrypted fields can be re-encrypted one by one.
                    SingleUseKey suk = SingleUseKeyImpl.fromValue(wssk);

                    // Seven fields are moved from the current DEK to the new one: both SUKs, the
                    // four session keys and the IDN. Info, ATC and hash are copied unchanged, and
                    // the credential id from the database is passed as the first argument.
                    SingleUseKey rolledSuk = new SingleUseKeyImpl(atc,
                            suk.getInfo(),
                            (dekManager.rolloverData(
                                    currentDekId,
                                    newDekId,
                                    suk.getSukContactlessUmd())),
                            (dekManager.rolloverData(
                                    currentDekId,
                                    newDekId,
                                    suk.getSukRemotePaymentUmd())),
                            (dekManager.rolloverData(
                                    currentDekId,
                                    newDekId,
                                    suk.getSessionKeyContactlessMd())),
                            (dekManager.rolloverData(
                                    currentDekId,
                                    newDekId,
                                    suk.getSessionKeyRemotePaymentMd())),
                            (dekManager.rolloverData(
                                    currentDekId,
                                    newDekId,
                                    suk.getSessionKeyContactlessUmd())),
                            (dekManager.rolloverData(
                                    currentDekId,
                                    newDekId,
                                    suk.getSessionKeyRemotePaymentUmd())),
                            (dekManager.rolloverData(
                                    currentDekId,
                                    newDekId,
                                    suk.getIdn())),
                            suk.getAtc(),
                            suk.getHash()
                    );

                    // Serialized back to its stored form and filed under the same credential id it
                    // was read with.
                    wssk = SingleUseKeyImpl.serialize(rolledSuk);

                    credentialForCardId.put(atc, wssk);
                }

                // The per-card map is stored even when the card has no credentials, so each card
                // id appears in both result maps.
                dekEncryptedCredentials.put(digitizedCardId, credentialForCardId);

                // Now CardProfiles.
                DigitizedCard digitizedCard = new DigitizedCardJson().getCard(mMcbpDatabase.getCardProfileByCardId(digitizedCardId));

                // Now get the L_DEK protected Icc Private Key
                byte[] encryptedIccPrivateKeyData = digitizedCard.getContactlessPaymentData().getIccPrivateKeyCrtComponents().getEncryptedData();
                // The ICC private key CRT components are the profile block re-encrypted here. The
                // rest of the profile is reused through updateIccPrivateKeyComponentAndBuildCard,
                // and the result is serialized back to JSON.
                byte[] rolledKey = dekManager.rolloverData(currentDekId, newDekId, encryptedIccPrivateKeyData);

                // Re-encode as a new card using the new DEK
                digitizedCard = updateIccPrivateKeyComponentAndBuildCard(digitizedCard, new LocalDekEncryptedData(rolledKey));

                // Serialize the Card again so we have the new binary blob
                encryptedCardProfiles.put(digitizedCardId, new DigitizedCardJson().getContent(digitizedCard));

            }

            // One call writes all rolled credentials and profiles, and the rollover is completed
            // only after it returns; an exception in the loop or here leads to abandonRollover
            // instead.
            mMcbpDatabase.rolloverTransactionCredentialsAndCardProfiles(dekEncryptedCredentials, encryptedCardProfiles);

            dekManager.rolloverComplete();
        } catch (Exception e) {
            dekManager.abandonRollover();
            mLogUtils.errorLog("L_DEK Rollover failed: " + e.getMessage());
        }
        finally {
            mKeyRolloverEventListener.onTransactionsResumed();
            mLogUtils.endLog("rolloverLocalDataEncryptionKey");
        }
    }

    /**
     * Helper method used to construct a DigitizedCard but with an updated ICC Private Key block (for re-encryption during
     * key rollover).
     *
     * @param cardProfile card in question that we want to process.
     * @param localDekEncryptedData updated Icc Private Key.
     * @return newly built card.
     */
    private DigitizedCard updateIccPrivateKeyComponentAndBuildCard(final DigitizedCard cardProfile,
                                                                   final LocalDekEncryptedData localDekEncryptedData) {
        mLogUtils.beginLog("updateIccPrivateKeyComponentAndBuildCard");
        // Every DigitizedCard method delegates to the original card at call time, except
        // getContactlessPaymentData, which builds a new wrapper on each call.
        DigitizedCard digitizedCard = new DigitizedCard() {
            @Override
            public ProfileVersion getVersion() {
                return cardProfile.getVersion();
            }

            @Override
            public byte[] getDigitizedCardId() {
                return cardProfile.getDigitizedCardId();
            }

            @Override
            public byte[] getCardCountryCode() {
                return cardProfile.getCardCountryCode();
            }

            @Override
            public byte[] getPan() {
                return cardProfile.getPan();
            }

            @Override
            public boolean isTransactionIdRequired() {
                return cardProfile.isTransactionIdRequired();
            }

            @Override
            public WalletData getWalletData() {
                return cardProfile.getWalletData();
            }

            @Override
            public ContactlessPaymentData getContactlessPaymentData() {

                // Forwards every field to the original card's contactless data except
                // getIccPrivateKeyCrtComponents, which returns the re-encrypted block passed in. A
                // method added to ContactlessPaymentData needs a matching forward here.
                return new ContactlessPaymentData() {
                    @Override
                    public byte[] getAid() {
                        return cardProfile.getContactlessPaymentData().getAid();
                    }

                    @Override
                    public byte[] getPpseFci() {
                        return cardProfile.getContactlessPaymentData().getPpseFci();
                    }

                    @Override
                    public byte[] getPaymentFci() {
                        return cardProfile.getContactlessPaymentData().getPaymentFci();
                    }

                    @Override
                    public byte[] getGpoResponse() {
                        return cardProfile.getContactlessPaymentData().getGpoResponse();
                    }

                    @Override
                    public int getCdol1RelatedDataLength() {
                        return cardProfile.getContactlessPaymentData().getCdol1RelatedDataLength();
                    }

                    @Override
                    public byte[] getIssuerApplicationData() {
                        return cardProfile.getContactlessPaymentData().getIssuerApplicationData();
                    }

                    @Override
                    public CardCvmModel getCvmModel() {
                        return cardProfile.getContactlessPaymentData().getCvmModel();
                    }

                    @Override
                    public CardUmdConfig getUmdGeneration() {
                        return cardProfile.getContactlessPaymentData().getUmdGeneration();
                    }

                    @Override
                    public byte[] getPinIvCvc3Track2() {
                        return cardProfile.getContactlessPaymentData().getPinIvCvc3Track2();
                    }

                    @Override
                    public boolean isTransitSupported() {
                        return cardProfile.getContactlessPaymentData().isTransitSupported();
                    }

                    @Override
                    public boolean isUsAipMaskingSupported() {
                        return cardProfile.getContactlessPaymentData().isUsAipMaskingSupported();
                    }

                    @Override
                    public LocalDekEncryptedData getIccPrivateKeyCrtComponents() {
                        // The only value in the rebuilt card that differs from the original card.
                        return localDekEncryptedData;
                    }

                    @Override
                    public AlternateContactlessPaymentData getAlternateContactlessPaymentData() {
                        return cardProfile.getContactlessPaymentData().getAlternateContactlessPaymentData();
                    }

                    @Override
                    public List<Records> getRecords() {
                        return cardProfile.getContactlessPaymentData().getRecords();
                    }

                    @Override
                    public TrackConstructionData getTrack1ConstructionData(){
                        return cardProfile.getContactlessPaymentData().getTrack1ConstructionData();
                    }

                    @Override
                    public TrackConstructionData getTrack2ConstructionData(){
                        return cardProfile.getContactlessPaymentData().getTrack2ConstructionData();
                    }

                    @Override
                    public byte[] getCiacDecline(){
                        return cardProfile.getContactlessPaymentData().getCiacDecline();
                    }

                    @Override
                    public byte[] getCiacDeclineOnPpms(){
                        return cardProfile.getContactlessPaymentData().getCiacDeclineOnPpms();
                    }

                    @Override
                    public byte[] getCvrMaskAnd(){
                        return cardProfile.getContactlessPaymentData().getCvrMaskAnd();
                    }

                };
            }

            @Override
            public DsrpData getDsrpData() {
                return cardProfile.getDsrpData();
            }
        };
        mLogUtils.endLog("updateIccPrivateKeyComponentAndBuildCard");
        return digitizedCard;
    }

    @Override
    public void rolloverWalletDataEncryptionKey() {
        mLogUtils.beginLog("rolloverWalletDataEncryptionKey");
        // Suspended before the wallet DEK manager is fetched, and resumed in the finally block.
        mKeyRolloverEventListener.onTransactionsSuspended();
        KeyLifeCycleManager dekManager = mCryptoServices.getWalletDataEncryptionKeyManager();
        try {
            byte[] currentDekId = dekManager.getCurrentKeyId();
            byte[] newDekId = dekManager.startRollover();

            //Rollover FP
            WalletDekEncryptedData  encryptedDeviceFingerPrint = mWalletIdentificationDataProvider.getEncryptedDeviceFingerPrint();
            // The device fingerprint is rolled every time this path runs, and the provider gets
            // the re-encrypted copy through onKeyRollover right away, before the PIN step and
            // before rolloverComplete.
            byte[] rolledKey = dekManager.rolloverData(currentDekId, newDekId, encryptedDeviceFingerPrint.getEncryptedData());
            mWalletIdentificationDataProvider.onKeyRollover(new WalletDekEncryptedData(rolledKey));

            // Rollover PIN
            if (mPinDataProvider != null){
                WalletDekEncryptedData encryptedPinData = mPinDataProvider.getEncryptedCurrentPin();

                if ((encryptedPinData.getEncryptedData() != null)
                        && (encryptedPinData.getEncryptedData().length > 0)) {
                    // We have a PIN to rollover!
                    rolledKey = dekManager.rolloverData(currentDekId, newDekId, encryptedPinData.getEncryptedData());
                    encryptedPinData = new WalletDekEncryptedData(rolledKey);
                    mPinDataProvider.onKeyRollover(encryptedPinData);
                }
            }
            // Completed after both provider callbacks. If either step throws, the catch abandons
            // the rollover, and any onKeyRollover call already made is not reversed here.
            dekManager.rolloverComplete();
        }catch (Exception e) {
            dekManager.abandonRollover();
            mLogUtils.errorLog("W_DEK Rollover failed: " + e.getMessage());
        }
        finally {
            mKeyRolloverEventListener.onTransactionsResumed();
            mLogUtils.endLog("rolloverWalletDataEncryptionKey");
        }
    }


    @Override
    public RMKekEncryptedMobileKeys getRemoteManagementKeysForMobileKeySetId(String mobileKeySetId)
            throws GeneralSecurityException {
        mLogUtils.beginLog("getRemoteManagementKeysForMobileKeySetId");
        mLogUtils.debugLog("mobileKeySetId= " + mobileKeySetId);
        // The three keys are read separately by the fixed names DEK_KEY, TRANSPORT_KEY and
        // MAC_KEY, the same names the KEK rollover writes them back under.
        final RMKekEncryptedData encryptedDataEncryptedKey =
                mMcbpDatabase.getEncryptedMobileKey(mobileKeySetId, "DEK_KEY");

        final RMKekEncryptedData encryptedTransportKey =
                mMcbpDatabase.getEncryptedMobileKey(mobileKeySetId, "TRANSPORT_KEY");

        final RMKekEncryptedData encryptedMacKey =
                mMcbpDatabase.getEncryptedMobileKey(mobileKeySetId, "MAC_KEY");

        // The returned holder captures the id and the three values read above; its getters do not
        // go back to the database.
        RMKekEncryptedMobileKeys rmKeys = new RMKekEncryptedMobileKeys() {
            @Override
            public String getKeySetId() {
                return mobileKeySetId;
            }

            @Override
            public RMKekEncryptedData getEncryptedMacKey() {
                return encryptedMacKey;
            }

            @Override
            public RMKekEncryptedData getEncryptedTransportKey() {
                return encryptedTransportKey;
            }

            @Override
            public RMKekEncryptedData getEncryptedDek() {
                return encryptedDataEncryptedKey;
            }
        };

        mLogUtils.endLog("getRemoteManagementKeysForMobileKeySetId");
        return rmKeys;
    }

}
