package com.sylatix.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import com.sylatix.mpsdk.card.profile.sdk.DigitizedCardJson;
import com.sylatix.mpsdk.componentinterface.DigitizedCard;
import com.sylatix.mpsdk.componentinterface.SecurityIncident;
import com.sylatix.mpsdk.componentinterface.SingleUseKeyStatus;
import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.DatabaseUpgradeCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DstDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedData;
import com.sylatix.mpsdk.componentinterface.database.TransactionLog;
import com.sylatix.mpsdk.database.AndroidBasicMcbpDataBase;
import com.sylatix.mpsdk.database.helper.DatabaseHelper;
import com.sylatix.mpsdk.implementation.DatabaseUpgradeHelperImpl;
import com.sylatix.mpsdk.implementation.TransactionLogImpl;
import com.sylatix.upgrade.card.profile.SdkCoreDigitizedCardProfileImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Upgrades a database the test writes in the oldest layout (version 2: IMEI key, 45-byte logs,
 * 1.0 JSON profile) through AndroidBasicMcbpDataBase, as the SDK opens it, and reads the result
 * back through the same class.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {
    private static final String IMEI = "356938035643809";
    private static final String ANDROID_ID = "a1b2c3d4e5f60718";
    private static final String STORAGE = "00112233445566778899AABBCCDDEEFF";
    private static final byte[] MPA_KEY = fill(16, 0x11);
    private static final String CARD = "5412345678901234FFF010203040506070";
    private static final String TUR = "DWSPMC000000000000000000000000000001";
    private static final String URL = "https://localhost/cmsd";
    private static final byte[] DEK = fill(16, 0x21);

    private final SoftwareCrypto crypto = new SoftwareCrypto();

    @Test
    public void versionTwoDatabaseIsCarriedToTheCurrentLayout() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        writeVersionTwoDatabase(context);

        // The SDK keeps one DatabaseHelper per process; this test's application needs its own.
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "sInstance", null);
        List<SecurityIncident> incidents = new ArrayList<>();
        AndroidBasicMcbpDataBase database = new AndroidBasicMcbpDataBase().withDatabaseCrypto(crypto)
                .usingOptionalDatabaseUpgradeHelper(new DatabaseUpgradeHelperImpl(crypto, MPA_KEY))
                .usingOptionalSecurityIncidentService(incidents::add);
        database.initialize(context);

        assertEquals(Arrays.asList(TUR), database.getAllCardIds());
        assertEquals("1.0", database.getCardProfileVersionByCardId(TUR));
        DigitizedCard card = new DigitizedCardJson().getCard(database.getCardProfileByCardId(TUR));
        assertEquals("5412345678901234", hex(card.getPan()));
        assertEquals("A0000000041010", hex(card.getContactlessPaymentData().getAid()));
        assertEquals(2, card.getContactlessPaymentData().getRecords().size());
        // The ICC key, clear in the old profile, is now U || P || Q || DP || DQ under the local DEK.
        assertEquals("0102030405", hex(crypto.localDek(Cipher.DECRYPT_MODE,
                card.getContactlessPaymentData().getIccPrivateKeyCrtComponents().getEncryptedData())));

        assertArrayEquals(DEK, crypto.remoteKek(Cipher.DECRYPT_MODE,
                database.getEncryptedMobileKey("KS1", "DEK_KEY").getEncryptedData()));
        assertEquals(URL, database.getRemoteManagementUrl());

        // The active key keeps its ATC; the used one stays as a placeholder with its status.
        assertEquals(SingleUseKeyStatus.Status.UNUSED_ACTIVE.getValue(),
                database.getTransactionCredentialStatusForCardId(TUR, TUR + "0005000000"));
        assertEquals(SingleUseKeyStatus.Status.USED_FOR_CONTACTLESS.getValue(),
                database.getTransactionCredentialStatusForCardId(TUR, TUR + "0004000000"));

        List<Integer> logIds = database.getTransactionLogIdsForCardId(TUR);
        assertEquals(1, logIds.size());
        TransactionLog log = TransactionLogImpl.fromValue(database.getTransactionLogByIdForCardId(TUR, logIds.get(0)));
        assertEquals(1234, log.getAmount());
        assertEquals(978, log.getCurrencyCode());

        // Each read above started a tamper pass over its table: every upgraded row's checksum holds.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("AsyncTamperVerificationThread")) {
                thread.join();
            }
        }
        assertEquals(0, incidents.size());
    }

    @Test
    public void storedProfileNamingAnotherClassIsRejected() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new ArrayList<String>());
        }
        try {
            SdkCoreDigitizedCardProfileImpl.build(bytes.toByteArray());
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("Unauthorized deserialization"));
        }
    }

    /**
     * Version 2 layout: values under the key derived from the IMEI stored in the "MCBP"
     * preferences, logs as 45-byte blobs, the 1.0 profile as JSON.
     */
    private static void writeVersionTwoDatabase(Context context) throws Exception {
        context.getSharedPreferences("MCBP", Context.MODE_PRIVATE).edit().putBoolean("key_created", true)
                .putString("storage", STORAGE).putString("deviceID", IMEI).commit();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        byte[] key = oldKey(IMEI);
        String profile = "{\"digitizedCardId\":\"" + CARD + "\",\"maximumPinTry\":3,\"mppLiteModule\":{"
                + "\"cardRiskManagementData\":{\"additionalCheckTable\":\"00\",\"crmCountryCode\":\"0056\"},"
                + "\"contactlessPaymentData\":{\"aid\":\"A0000000041010\",\"cdol1RelatedDataLength\":\"2B\","
                + "\"iccPrivateKeyCrtComponents\":{\"u\":\"01\",\"p\":\"02\",\"q\":\"03\",\"dp\":\"04\",\"dq\":\"05\"},"
                + "\"records\":[{\"recordNumber\":1,\"sfi\":\"0C\",\"recordValue\":\"7081\"},"
                + "{\"recordNumber\":1,\"sfi\":\"14\",\"recordValue\":\"7082\"}]},"
                + "\"remotePaymentData\":{\"aip\":\"1980\",\"panSequenceNumber\":\"01\"}},"
                + "\"businessLogicModule\":{\"cvmResetTimeout\":30,\"dualTapResetTimeout\":60}}";

        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("MCBP.db"), null);
        db.execSQL("CREATE TABLE card_profiles_list (card_id TEXT, card_data BLOB, card_state INTEGER, card_pin_state INTEGER)");
        db.execSQL("CREATE TABLE mobile_keys (card_id TEXT, mobile_keyset_id TEXT, mobile_key_type TEXT, mobile_key_value BLOB)");
        db.execSQL("CREATE TABLE suk_list (suk_info BLOB, suk_id TEXT, suk_cl_umd BLOB, suk_cl_md BLOB, suk_rp_umd BLOB,"
                + " suk_rp_md BLOB, idn BLOB, atc BLOB, hash TEXT, card_id TEXT)");
        db.execSQL("CREATE TABLE card_transaction_list (card_id TEXT, time_stamp INTEGER PRIMARY KEY, trans_log BLOB)");
        db.execSQL("CREATE TABLE token_unique_reference_list (token_unique_reference TEXT, card_id TEXT)");
        db.execSQL("CREATE TABLE table_transaction_credential_status (token_unique_reference TEXT,"
                + " transaction_credential_status TEXT, time_stamp TEXT, atc INTEGER)");
        db.execSQL("CREATE TABLE environment_container (cms_mpa_id TEXT, remote_url TEXT, mpa_fgp BLOB, alcd TEXT,"
                + " mno TEXT, latitude DOUBLE, longitude DOUBLE, wsp_name TEXT, wallet_pin_state INTEGER)");

        db.execSQL("INSERT INTO card_profiles_list VALUES (?,?,1,0)",
                new Object[]{CARD, oldEncrypt(profile.getBytes(StandardCharsets.UTF_8), key)});
        db.execSQL("INSERT INTO mobile_keys VALUES (?,'KS1','dataencryption_key',?)", new Object[]{CARD, oldEncrypt(DEK, key)});
        db.execSQL("INSERT INTO mobile_keys VALUES (?,'KS1','mac_key',?)", new Object[]{CARD, oldEncrypt(fill(16, 0x22), key)});
        db.execSQL("INSERT INTO suk_list VALUES (?,'S5',?,?,?,?,?,?,'0000',?)", new Object[]{new byte[]{0x56},
                oldEncrypt(fill(16, 1), key), oldEncrypt(fill(16, 2), key), oldEncrypt(fill(16, 3), key),
                oldEncrypt(fill(16, 4), key), fill(8, 9), new byte[]{0, 5}, CARD});
        // Card id 17, UN 4, ATC 2, format 1, cryptogram 8, two flags, date 3, amount 6 (BCD), currency 2.
        db.execSQL("INSERT INTO card_transaction_list VALUES (?,1500000000000,?)", new Object[]{CARD,
                concat(unhex(CARD), unhex("11223344"), unhex("0005"), new byte[]{1}, fill(8, 7), new byte[]{0, 0},
                        unhex("200101"), unhex("000000001234"), unhex("0978"))});
        db.execSQL("INSERT INTO token_unique_reference_list VALUES (?,?)", new Object[]{TUR, CARD});
        db.execSQL("INSERT INTO table_transaction_credential_status VALUES (?,'USED_FOR_CONTACTLESS','20200101',4)",
                new Object[]{TUR});
        db.execSQL("INSERT INTO environment_container (cms_mpa_id, remote_url) VALUES ('MPA1',?)", new Object[]{URL});
        db.setVersion(2);
        db.close();
    }

    private static byte[] oldKey(String deviceId) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        return sha.digest(concat(sha.digest(deviceId.getBytes()), MPA_KEY, STORAGE.getBytes()));
    }

    /**
     * AES-ECB with ISO 7816 padding, as the old SDK stored its values.
     */
    private static byte[] oldEncrypt(byte[] data, byte[] key) throws Exception {
        byte[] padded = Arrays.copyOf(data, (data.length / 16 + 1) * 16);
        padded[data.length] = (byte) 0x80;
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(padded);
    }

    /**
     * Software stand-in for the app's key store crypto: storage under one AES key with an
     * HMAC-SHA512 (64-byte) MAC, local DEK and remote KEK as two more AES keys.
     */
    private static final class SoftwareCrypto implements DatabaseCrypto, DatabaseUpgradeCrypto {
        private final SecretKeySpec storageKey = new SecretKeySpec(fill(16, 0x31), "AES");
        private final SecretKeySpec localDekKey = new SecretKeySpec(fill(16, 0x32), "AES");
        private final SecretKeySpec remoteKekKey = new SecretKeySpec(fill(16, 0x33), "AES");

        private static byte[] aes(SecretKeySpec key, int mode, byte[] data) throws GeneralSecurityException {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, key);
            return cipher.doFinal(data);
        }

        byte[] localDek(int mode, byte[] data) throws GeneralSecurityException {
            return aes(localDekKey, mode, data);
        }

        byte[] remoteKek(int mode, byte[] data) throws GeneralSecurityException {
            return aes(remoteKekKey, mode, data);
        }

        @Override
        public DstDekEncryptedData encryptDataForStorage(byte[] data) throws GeneralSecurityException {
            return new DstDekEncryptedData(aes(storageKey, Cipher.ENCRYPT_MODE, data));
        }

        @Override
        public byte[] unencryptStoredDataForUse(DstDekEncryptedData data) throws GeneralSecurityException {
            return aes(storageKey, Cipher.DECRYPT_MODE, data.getEncryptedData());
        }

        @Override
        public byte[] generateMac(byte[] data) throws GeneralSecurityException {
            Mac mac = Mac.getInstance("HmacSHA512");
            mac.init(new SecretKeySpec(fill(16, 0x34), "HmacSHA512"));
            return mac.doFinal(data);
        }

        @Override
        public byte[] generateMac(byte[] keyId, byte[] data) throws GeneralSecurityException {
            return generateMac(data);
        }

        @Override
        public boolean isMacValid(byte[] data, byte[] mac) throws GeneralSecurityException {
            return MessageDigest.isEqual(generateMac(data), mac);
        }

        @Override
        public LocalDekEncryptedData encryptDataUsingLocalDekKey(byte[] data) throws GeneralSecurityException {
            return new LocalDekEncryptedData(localDek(Cipher.ENCRYPT_MODE, data));
        }

        @Override
        public RMKekEncryptedData encryptDataUsingRemoteKekKey(byte[] data) throws GeneralSecurityException {
            return new RMKekEncryptedData(remoteKek(Cipher.ENCRYPT_MODE, data));
        }
    }

    private static byte[] fill(int length, int value) {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) value);
        return bytes;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static byte[] unhex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }

    @Test
    public void usedKeyStatusIsKeptWhenNoUnusedKeyIsLeft() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        writeVersionTwoDatabase(context);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("MCBP.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("DELETE FROM suk_list");
        db.close();

        AndroidBasicMcbpDataBase database = openUpgraded(context);

        assertEquals(SingleUseKeyStatus.Status.USED_FOR_CONTACTLESS.getValue(),
                database.getTransactionCredentialStatusForCardId(TUR, TUR + "0004000000"));
    }

    @Test
    public void eachKeySetKeepsItsOwnKey() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        writeVersionTwoDatabase(context);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("MCBP.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("INSERT INTO mobile_keys VALUES (?,'KS2','dataencryption_key',?)", new Object[]{CARD, oldEncrypt(fill(16, 0x23), oldKey(IMEI))});
        db.close();

        AndroidBasicMcbpDataBase database = openUpgraded(context);

        assertArrayEquals(DEK, crypto.remoteKek(Cipher.DECRYPT_MODE,
                database.getEncryptedMobileKey("KS1", "DEK_KEY").getEncryptedData()));
        assertArrayEquals(fill(16, 0x23), crypto.remoteKek(Cipher.DECRYPT_MODE,
                database.getEncryptedMobileKey("KS2", "DEK_KEY").getEncryptedData()));
    }

    @Test
    public void newDatabaseIsCreatedOnATamperThreadWhileAnSdkCallHoldsTheDatabase() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AndroidBasicMcbpDataBase database = openUpgraded(context);
        // A tamper pass can be first to open the database, while an SDK call holds the database
        // and waits for the open helper.
        Thread tamperPass = new Thread(() -> DatabaseHelper.getInstance(context).getReadableDatabase());
        synchronized (database) {
            tamperPass.start();
            tamperPass.join(5000);
            assertFalse(tamperPass.isAlive());
        }
    }

    private AndroidBasicMcbpDataBase openUpgraded(Context context) {
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "sInstance", null);
        return new AndroidBasicMcbpDataBase().withDatabaseCrypto(crypto)
                .usingOptionalDatabaseUpgradeHelper(new DatabaseUpgradeHelperImpl(crypto, MPA_KEY)).initialize(context);
    }
}
