/*
 * Runs the SDK end to end under Robolectric. startSdk builds it with SoftwareCrypto as the crypto
 * engine and with proxy listeners from recorder, which log each callback as "name:args" into
 * mEvents, while CmsD answers the remote management calls on a loopback port. Tests drive the SDK
 * by pushing encrypted sessions through processNotificationData. They then wait for the SDK's
 * callbacks with awaitEvent and for the server's handled endpoints with awaitCall, each blocking
 * up to 20 seconds. provisionAndReplenish is the shared setup: register, provision through a push,
 * then a replenish that needs a second session the SDK asks for. CmsD keeps what it issued and
 * received, so tests can check the SDK's output against the server side; the last test uses a raw
 * socket instead to check the Retry-After handling of MpSdkHttpManager.
 */
package com.sylatix.mpsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sylatix.mpsdk.componentinterface.ActiveCardProvider;
import com.sylatix.mpsdk.componentinterface.Card;
import com.sylatix.mpsdk.componentinterface.DsrpTransactionContext;
import com.sylatix.mpsdk.componentinterface.DsrpTransactionOutcome;
import com.sylatix.mpsdk.componentinterface.ProfileVersion;
import com.sylatix.mpsdk.componentinterface.RemoteCryptogramType;
import com.sylatix.mpsdk.componentinterface.SecurityIncident;
import com.sylatix.mpsdk.componentinterface.SecurityIncidentReasonCode;
import com.sylatix.mpsdk.componentinterface.SingleUseKeyStatus;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.WalletIdentificationDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RgkEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RgkEncryptedMobileKeys;
import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.database.TransactionLog;
import com.sylatix.mpsdk.componentinterface.database.state.CardState;
import com.sylatix.mpsdk.componentinterface.http.HttpMethod;
import com.sylatix.mpsdk.componentinterface.http.HttpResponse;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RegistrationRequestParameters;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteManagementException;
import com.sylatix.mpsdk.database.helper.DatabaseHelper;
import com.sylatix.mpsdk.httpmanager.MpSdkHttpManager;
import com.sylatix.mpsdk.implementation.MasterCardMobilePaymentLibraryInitializer;
import com.sylatix.mpsdk.interfaces.CardManagerEventListener;
import com.sylatix.mpsdk.interfaces.CdCvmStatusProvider;
import com.sylatix.mpsdk.interfaces.KeyRolloverEventListener;
import com.sylatix.mpsdk.interfaces.Mcbp;
import com.sylatix.mpsdk.interfaces.TransactionEventListener;
import com.sylatix.mpsdk.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The SDK as the wallet starts it (initializer, default database, remote management over
 * MpSdkHttpManager), registered with a CMS-D played by a loopback HTTP server of this test: a
 * provisioning push, the provision call, a session request and the replenish call fill the
 * database; the card then pays a DSRP transaction with a replenished key.
 */
@RunWith(RobolectricTestRunner.class)
public class McbpSdkTest {

    /**
     * The token reference that provisioning pushes name, and the card id the SDK reports
     * afterwards.
     */
    private static final String TUR = "DWSPMC000000000000000000000000000042";
    private static final String PAN = "5413330089010012";
    private static final String AID = "A0000000041010";
    private static final String AIP = "1980";
    private static final String IAD = "0110A0000000000000000000000000000000";
    private static final byte[] PIN = "1234".getBytes(StandardCharsets.US_ASCII);
    /**
     * Number of credentials CmsD returns per replenish answer, so one replenish leaves the card
     * with this many.
     */
    private static final int KEYS = 5;

    private final SoftwareCrypto mCrypto = new SoftwareCrypto();
    private final CmsD mCmsD = new CmsD();
    /**
     * Filled by every recorder proxy and drained in order by awaitEvent.
     */
    private final BlockingQueue<String> mEvents = new LinkedBlockingQueue<>();
    /**
     * Filled by the security incident service the SDK is given in startSdk.
     */
    private final BlockingQueue<SecurityIncident> mIncidents = new LinkedBlockingQueue<>();
    private Mcbp mMcbp;

    @Before
    public void startSdk() throws Exception {
        // One database helper per process in the app; each test has a new application here
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "sInstance", null);
        // The server must be listening before any test registers, because register passes its URL
        // to the SDK.
        mCmsD.start();
        // The wallet's current PIN, sealed by the same crypto engine the SDK gets, is what
        // pinProvider hands out for transactions.
        final WalletDekEncryptedData pin = new WalletDekEncryptedData(mCrypto.seal(PIN));
        PinDataProvider pinProvider = recorder(PinDataProvider.class, "getEncryptedCurrentPin", pin);
        mMcbp = MasterCardMobilePaymentLibraryInitializer.INSTANCE.forApplication(RuntimeEnvironment.getApplication())
                .initialize().getMcbpInitializer()
                .withCryptoEngine(mCrypto)
                .withCardManagerEventListener(recorder(CardManagerEventListener.class))
                .withTransactionEventListener(recorder(TransactionEventListener.class))
                .withKeyRolloverEventListener(recorder(KeyRolloverEventListener.class))
                .withWalletIdentificationDataProvider(recorder(WalletIdentificationDataProvider.class,
                        "getPaymentAppInstanceId", "instance-1".getBytes(), "getPaymentAppProviderId", "provider-1".getBytes()))
                .withWalletConsentManager(() -> true)
                .withHttpManager(new MpSdkHttpManager(Collections.singletonList("127.0.0.1"), null, null))
                .withCdCvmStatusProvider(recorder(CdCvmStatusProvider.class, "isCdCvmEnabled", true,
                        "isCdCvmSuccessful", true, "getTimeOfLastSuccessfulCdCvm", System.currentTimeMillis()))
                .withActiveCardProvider((ActiveCardProvider) (context, cardManager) -> null)
                .usingOptionalPinDataProviderForTransactions(pinProvider)
                .usingOptionalSecurityIncidentService(mIncidents::add)
                .initialize();
    }

    @After
    public void stopServer() {
        // Frees the port after each test, including the Retry-After test, which never calls CmsD.
        mCmsD.mServer.stop(0);
    }

    @Test
    public void registrationProvisionAndReplenishFillTheDatabase() throws Exception {
        Card card = provisionAndReplenish();

        // The checks below read back what the profile from CmsD.profile put into the database.
        assertEquals(TUR, card.getCardId());
        assertSame(ProfileVersion.V2, card.getVersion());
        assertSame(CardState.NOT_ACTIVATED, card.getCardState());
        assertEquals("0012", card.getDisplayablePanDigits());
        assertEquals(AID, card.getSupportedAids().next());
        assertEquals(KEYS, card.getNumberOfAvailableCredentials());
        // The session was requested because the provisioning one had run out; the replenish
        // request listed the (then empty) key statuses and the notify reported success
        assertEquals(mCmsD.mCalls.toString(), "[provision, notifyProvisioningResult, requestSession, replenish]",
                mCmsD.mCalls.toString());
        // The status array was empty because the card held no credentials before its first
        // replenish.
        assertEquals(0, mCmsD.mRequests.get("replenish").getJSONArray("transactionCredentialsStatus").length());
        assertEquals("SUCCESS", mCmsD.mRequests.get("notifyProvisioningResult").getString("result"));
        assertTrue(mIncidents.isEmpty());
        // The keys CMS-D sent stay out of the log
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("MCBP")) {
            for (String key : mCmsD.mSentKeys) {
                assertFalse(log.msg, log.msg.toUpperCase(Locale.ROOT).contains(key));
            }
        }
    }

    @Test
    public void answerThatFailsToDecryptLeavesTheCounterForTheNextOne() throws Exception {
        Card card = provisionAndReplenish();
        // The previous session counts as used, and the SDK must ask for a new one once it has
        // expired after one second.
        Thread.sleep(1100);
        // Counters so far: provision 1, notify 2, replenish 3. The garbled answer is the fourth
        // but claims 9, and the next good one carries 5, so it is accepted only if the failed
        // answer did not move the SDK's counter.
        mCmsD.mGarbleNext = true;
        card.replenishCredentials();
        // The SDK asks for a session first, and the pushed session then carries the replenish
        // whose answer gets garbled.
        mCmsD.awaitCall("requestSession");
        mMcbp.getRemoteCommunicationManager().processNotificationData(mCmsD.push(null));
        // This event contains "Failed" but is the one awaited, so awaitEvent returns it instead of
        // failing on it.
        assertTrue(awaitEvent("onReplenishFailed").contains("SDK_CRYPTOGRAPHY_ERROR"));
        // The session goes on: the server's next answer carries the next counter
        card.replenishCredentials();
        assertEquals(TUR + "," + KEYS, awaitEvent("onReplenishSucceeded"));
    }

    @Test
    public void dsrpPaymentUsesAReplenishedKeyAndIsLogged() throws Exception {
        Card card = provisionAndReplenish();
        // The card is still NOT_ACTIVATED, so DSRP is refused before any key is used.
        assertSame(DsrpTransactionOutcome.Result.ERROR_WRONG_STATE, card.processDsrpTransaction(dsrp(1500)).getResult());
        mMcbp.getCardManager().activateCard(card);

        DsrpTransactionOutcome outcome = card.processDsrpTransaction(dsrp(1500));

        assertSame(DsrpTransactionOutcome.Result.OK, outcome.getResult());
        assertSame(RemoteCryptogramType.UCAF, outcome.getDsrpOutputData().getCryptogramType());
        assertEquals(PAN, outcome.getDsrpOutputData().getPan());
        // UCAF: version, 4 bytes of the MD and 4 of the UMD cryptogram, ATC; both cryptograms over
        // the engine's input under the keys CMS-D issued for that ATC (the UMD one bound to the PIN)
        byte[] ucaf = Base64.decode(outcome.getDsrpOutputData().getTransactionCryptogramData(), Base64.NO_WRAP);
        // The ATC is the big-endian pair at bytes 9 and 10, after the version byte and the two
        // four-byte cryptogram parts.
        int atc = ((ucaf[9] & 0xFF) << 8) | (ucaf[10] & 0xFF);
        // The clear MD and UMD keys CmsD recorded for that ATC; the first replenish issued ATCs 1
        // to 5.
        byte[][] keys = mCmsD.mIssuedKeys.get(atc);
        // The MD part is bytes 0 to 3 of the MD cryptogram, and the UMD part is bytes 4 to 7 of
        // the UMD cryptogram, both computed over the input the engine last saw.
        assertArrayEquals(java.util.Arrays.copyOfRange(SoftwareCrypto.cryptogram(keys[0], mCrypto.mLastCryptogramInput), 0, 4),
                java.util.Arrays.copyOfRange(ucaf, 1, 5));
        assertArrayEquals(java.util.Arrays.copyOfRange(SoftwareCrypto.cryptogram(keys[1], mCrypto.mLastCryptogramInput), 4, 8),
                java.util.Arrays.copyOfRange(ucaf, 5, 9));
        Iterator<TransactionLog> logs = card.getTransactionLog();
        assertEquals(1500, logs.next().getAmount());
        // This waits at most 100 x 20 ms = 2 s for the count to drop.
        for (int i = 0; i < 100 && card.getNumberOfAvailableCredentials() == KEYS; i++) {
            Thread.sleep(20); // the used key is marked on another thread
        }
        assertEquals(KEYS - 1, card.getNumberOfAvailableCredentials());

        // The next replenish reports the used key to CMS-D (the status array reaches the request)
        card.replenishCredentials();
        awaitEvent("onReplenishSucceeded");
        // mRequests holds only the latest request per endpoint, so this is the second replenish's
        // request.
        JSONArray statuses = mCmsD.mRequests.get("replenish").getJSONArray("transactionCredentialsStatus");
        // All five keys from the first replenish are reported, including the one just used.
        assertEquals(KEYS, statuses.length());
        assertTrue(statuses.toString(), statuses.toString().contains("\"USED_FOR_DSRP\""));
    }

    @Test
    public void alteredRowIsReportedAsTamper() throws Exception {
        Card card = provisionAndReplenish();
        // A used key put back into play behind the SDK's back
        SQLiteDatabase db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Marking ATC 1 as used without the SDK leaves the row's stored checksum out of step with
        // its content.
        db.execSQL("UPDATE transaction_credentials_list SET credential_status = ? WHERE atc = 1",
                new Object[] {SingleUseKeyStatus.Status.USED_FOR_DSRP.getValue()});

        // Reading starts a check of the table's checksums on another thread
        assertEquals(KEYS - 1, card.getNumberOfAvailableCredentials());

        // The integrity check runs on another thread, so the incident is awaited for up to 10 s.
        SecurityIncident incident = mIncidents.poll(10, TimeUnit.SECONDS);
        assertNotNull(incident);
        assertSame(SecurityIncidentReasonCode.DATABASE_TAMPER_DETECTED, incident.getReasonCode());
        assertEquals("Data integrity check failed on database", incident.getReason());
    }

    @Test
    public void walletPinChangeRefusedByCmsDReachesTheWallet() throws Exception {
        // Registration alone is enough here, and no card is provisioned.
        register();
        try {
            // Only the envelope's mobileKeysetId changes, since the session itself is inside the
            // encrypted data. The SDK rejects the push before contacting CmsD.
            mMcbp.getRemoteCommunicationManager().processNotificationData(mCmsD.push(null).replace("KEYSET-1", "KEYSET-2"));
            fail();
        } catch (RemoteManagementException e) {
            assertEquals("MOBILE_KEYSET_MISMATCH", e.getErrorCode());
        }

        // The current PIN 9999 differs from the 1234 CmsD checks against, so CmsD answers
        // INCORRECT_PIN with 2 tries left.
        mMcbp.getCardManager().changeWalletPin(recorder(PinDataProvider.class,
                "getEncryptedCurrentPin", new WalletDekEncryptedData(mCrypto.seal("9999".getBytes())),
                "getEncryptedNewPin", new WalletDekEncryptedData(mCrypto.seal("5678".getBytes()))));
        mCmsD.awaitCall("requestSession");
        mMcbp.getRemoteCommunicationManager().processNotificationData(mCmsD.push(null));

        String taskId = awaitEvent("onChangeWalletMobilePinStarted");
        // The event's fields begin with the tries remaining and the error code the SDK mapped from
        // CmsD's INCORRECT_PIN.
        assertEquals("2,INCORRECT_MOBILE_PIN,Incorrect current PIN supplied to set/change PIN request.,null",
                awaitEvent("onChangeWalletPinFailed"));
        JSONObject request = mCmsD.mRequests.get("changeMobilePin");
        assertEquals(taskId, request.getString("taskId"));
        // The new PIN reaches CmsD encrypted under the DEK from registration, as hex, and decrypts
        // to 5678.
        assertEquals("5678", new String(SoftwareCrypto.aes(false, mCmsD.mDek, Utils.fromHexStringToByteArray(request.getString("newMobilePin")))));
    }

    private void register() throws Exception {
        // The random generated key in the request is encrypted under mPublicKey, which CmsD
        // reverses before wrapping the mobile keys with it.
        RegistrationRequestParameters request = mMcbp.getMpaManagementHelper().getRegistrationRequestData(mCmsD.mPublicKey, null);
        mMcbp.getMpaManagementHelper().setRegistrationResponseData(
                mCmsD.register(SoftwareCrypto.aes(false, mCmsD.mPublicKey, request.getRandomGeneratedKey().getEncryptedData())),
                mCmsD.url());
        // Every later push and request depends on the mobile keys having been stored here.
        assertTrue(mMcbp.isMobileKeySetAvailable());
    }

    private Card provisionAndReplenish() throws Exception {
        register();

        // The PROVISION push makes the SDK call provision and then notifyProvisioningResult within
        // this session.
        mMcbp.getRemoteCommunicationManager().processNotificationData(mCmsD.push("PROVISION"));
        awaitEvent("onProvisionSucceeded");
        Card card = mMcbp.getCardManager().getCardById(TUR);
        // An unknown id yields null rather than an exception.
        assertNull(mMcbp.getCardManager().getCardById("unknown"));

        Thread.sleep(1100); // the provisioning session is valid for one second once used
        // Replenishing needs a fresh session: the SDK calls requestSession, the test waits for
        // that call, then pushes the session the SDK asked for.
        card.replenishCredentials();
        mCmsD.awaitCall("requestSession");
        mMcbp.getRemoteCommunicationManager().processNotificationData(mCmsD.push(null));
        // The success event's arguments are the card id and the number of new credentials.
        assertEquals(TUR + "," + KEYS, awaitEvent("onReplenishSucceeded"));
        return card;
    }

    /**
     * Returns the text after "name:" of the first matching event, consuming every event before it.
     * Any skipped event containing "Failed" fails the test, and 20 s without any event raises
     * AssertionError.
     */
    private String awaitEvent(String name) throws InterruptedException {
        for (String event; (event = mEvents.poll(20, TimeUnit.SECONDS)) != null; ) {
            if (event.startsWith(name + ":")) {
                return event.substring(name.length() + 1);
            }
            assertTrue(event, !event.contains("Failed"));
        }
        throw new AssertionError("no " + name);
    }

    /**
     * The transaction context is a recorder answering every getter a DSRP transaction reads here,
     * with 840 as both currency and country and a fixed unpredictable number.
     */
    private DsrpTransactionContext dsrp(long amount) {
        return recorder(DsrpTransactionContext.class, "getTransactionAmount", amount, "getCurrencyCode", 840,
                "getOptionalCountryCode", 840, "getUnpredictableNumber", 0x12345678L, "getOptionalTransactionDate", new Date(),
                "getCryptogramType", RemoteCryptogramType.UCAF);
    }

    /**
     * An implementation of the interface answering the given getters; every call is recorded as
     * "name:arg,arg" in mEvents of the running test, booleans default to true.
     */
    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<T> type, Object... nameValues) {
        // Arguments come in name/value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            values.put((String) nameValues[i], nameValues[i + 1]);
        }
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            // Named getters return their value and are not recorded as events.
            if (values.containsKey(method.getName())) {
                return values.get(method.getName());
            }
            StringBuilder event = new StringBuilder(method.getName()).append(':');
            for (int i = 0; args != null && i < args.length; i++) {
                event.append(i == 0 ? "" : ",").append(args[i]);
            }
            mEvents.add(event.toString());
            // Getters that return any other primitive type must be given values, because null
            // cannot be unboxed for them.
            return method.getReturnType() == boolean.class ? true : null;
        });
    }

    /**
     * The remote management server (CMS-D) on 127.0.0.1: issues the mobile keys at registration,
     * pushes sessions, checks each request's authentication code and answers provision (a version 2
     * profile), notify, session and replenish requests, encrypted with the transport key.
     */
    private static final class CmsD {
        /**
         * 16 random bytes that SoftwareCrypto uses as an AES key to wrap the registration key.
         */
        final byte[] mPublicKey = SoftwareCrypto.random(16);
        /**
         * Encrypts pushed sessions and the bodies of sealed requests and answers.
         */
        final byte[] mTransportKey = SoftwareCrypto.random(16);
        /**
         * Encrypts the issued keys, the ICC key-encryption key and the PINs in changeMobilePin
         * requests.
         */
        final byte[] mDek = SoftwareCrypto.random(16);
        /**
         * Endpoints in the order they were answered, used to check the call sequence.
         */
        final List<String> mCalls = new CopyOnWriteArrayList<>();
        /**
         * The last decrypted request per endpoint; a later call to the same endpoint overwrites
         * it.
         */
        final Map<String, JSONObject> mRequests = new java.util.concurrent.ConcurrentHashMap<>();
        /**
         * Clear MD and UMD DSRP keys by ATC, used to recompute the card's cryptograms.
         */
        final Map<Integer, byte[][]> mIssuedKeys = new HashMap<>();
        /**
         * Consumed by awaitCall; mCalls keeps the full history.
         */
        final BlockingQueue<String> mCallQueue = new LinkedBlockingQueue<>();
        HttpServer mServer;
        /**
         * Replaced by each push, so only the latest session's authentication code is accepted.
         */
        byte[] mSessionCode;
        /**
         * Counts every sealed answer across sessions. Only its low byte is sent, so values above
         * 255 would wrap.
         */
        int mCounter;
        final List<String> mSentKeys = new CopyOnWriteArrayList<>();
        /**
         * Set on the test thread and read on the server thread.
         */
        volatile boolean mGarbleNext;
        /**
         * ATCs continue across replenishes: 1 to 5, then 6 to 10.
         */
        int mNextAtc = 1;

        void start() throws Exception {
            // Port 0 picks a free port; url reads the one actually bound.
            mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            mServer.createContext("/paymentapp/1/0/", this::handle);
            mServer.start();
        }

        String url() {
            return "http://127.0.0.1:" + mServer.getAddress().getPort();
        }

        /**
         * The transport key, a random MAC key that is not kept, and the DEK are each AES-wrapped
         * under the registration key.
         */
        RgkEncryptedMobileKeys register(byte[] rgk) throws Exception {
            final byte[][] keys = {SoftwareCrypto.aes(true, rgk, mTransportKey),
                    SoftwareCrypto.aes(true, rgk, SoftwareCrypto.random(16)), SoftwareCrypto.aes(true, rgk, mDek)};
            return new RgkEncryptedMobileKeys() {
                @Override public String getKeySetId() { return "KEYSET-1"; }
                @Override public RgkEncryptedData getEncryptedTransportKey() { return new RgkEncryptedData(keys[0]); }
                @Override public RgkEncryptedData getEncryptedMacKey() { return new RgkEncryptedData(keys[1]); }
                @Override public RgkEncryptedData getEncryptedDek() { return new RgkEncryptedData(keys[2]); }
            };
        }

        /** A new session, pushed for the given pending action (none: the session the SDK asked for). */
        String push(String pendingAction) throws Exception {
            // A new code invalidates authentication codes computed for the previous session.
            mSessionCode = SoftwareCrypto.random(16);
            // The expiry is ten minutes ahead, but validForSeconds limits the session to one
            // second once used.
            JSONObject session = new JSONObject().put("version", "1.0").put("sessionCode", Utils.fromByteArrayToHexString(mSessionCode))
                    .put("expiryTimestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.ENGLISH)
                            .format(new Date(System.currentTimeMillis() + 600000)))
                    .put("validForSeconds", 1);
            // Without a pending action, the session answers the SDK's own requestSession.
            if (pendingAction != null) {
                session.put("pendingAction", pendingAction).put("tokenUniqueReference", TUR);
            }
            // 16 random bytes come before the session JSON, so the same session never encrypts the
            // same way twice.
            byte[] data = SoftwareCrypto.concat(SoftwareCrypto.random(16), session.toString().getBytes(StandardCharsets.UTF_8));
            return new JSONObject().put("responseHost", url()).put("mobileKeysetId", "KEYSET-1")
                    .put("encryptedData", Base64.encodeToString(SoftwareCrypto.aes(true, mTransportKey, data), Base64.NO_WRAP))
                    .toString();
        }

        void awaitCall(String endpoint) throws InterruptedException {
            // Skips other endpoints until the named one is handled, failing if nothing arrives for
            // 20 s.
            for (String call; !endpoint.equals(call = mCallQueue.poll(20, TimeUnit.SECONDS)); ) {
                assertNotNull("no " + endpoint, call);
            }
        }

        private void handle(HttpExchange exchange) {
            try {
                String endpoint = exchange.getRequestURI().getPath().substring("/paymentapp/1/0/".length());
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String answer;
                // requestSession carries no session or encryption yet, so it is checked and
                // answered in plain JSON.
                if (endpoint.equals("requestSession")) {
                    assertEquals("KEYSET-1", request.getString("mobileKeysetId"));
                    assertEquals("instance-1", request.getString("paymentAppInstanceId"));
                    answer = new JSONObject().put("responseId", "session").toString();
                } else {
                    // The expected code is the SHA-256 of the keyset id bytes followed by the
                    // current session code, in hex. A mismatch gets 401 with no body.
                    byte[] code = SoftwareCrypto.concat("KEYSET-1".getBytes(), mSessionCode);
                    if (!Utils.fromByteArrayToHexString(new SoftwareCrypto().sha256(code)).equals(request.getString("authenticationCode"))) {
                        exchange.sendResponseHeaders(401, -1);
                        return;
                    }
                    byte[] sealed = Base64.decode(request.getString("encryptedData"), Base64.NO_WRAP);
                    // The first three bytes are skipped before decrypting, the same size as the
                    // counter prefix that sealed writes.
                    JSONObject in = new JSONObject(new String(SoftwareCrypto.aes(false, mTransportKey,
                            java.util.Arrays.copyOfRange(sealed, 3, sealed.length)), StandardCharsets.UTF_8));
                    mRequests.put(endpoint, in);
                    // The request's requestId becomes responseId on the stored request object as
                    // well.
                    answer = sealed(answer(endpoint, in.put("responseId", in.getString("requestId"))));
                }
                byte[] body = answer.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
                // Recorded only after a full answer, so a 401 or a failure is missing from mCalls
                // and mCallQueue.
                mCalls.add(endpoint);
                mCallQueue.add(endpoint);
            } catch (Throwable e) {
                e.printStackTrace();
                exchange.close();
            }
        }

        private JSONObject answer(String endpoint, JSONObject in) throws Exception {
            // Endpoints without a branch, such as notifyProvisioningResult, get only the
            // responseId.
            JSONObject out = new JSONObject().put("responseId", in.getString("responseId"));
            if (endpoint.equals("provision")) {
                byte[] iccKek = SoftwareCrypto.random(16);
                // The ICC key components in the profile are encrypted under a fresh key, which is
                // itself sent encrypted under the DEK.
                out.put("cardProfile", profile(iccKek)).put("iccKek", hex(SoftwareCrypto.aes(true, mDek, iccKek)));
            } else if (endpoint.equals("changeMobilePin")) {
                boolean correct = java.util.Arrays.equals(PIN, SoftwareCrypto.aes(false, mDek, Utils.fromHexStringToByteArray(in.getString("currentMobilePin"))));
                // A correct current PIN gives SUCCESS with 3 tries left; a wrong one gives
                // INCORRECT_PIN with 2.
                out.put("result", correct ? "SUCCESS" : "INCORRECT_PIN").put("mobilePinTriesRemaining", correct ? 3 : 2);
            } else if (endpoint.equals("replenish")) {
                JSONArray credentials = new JSONArray();
                // mNextAtc advances with each key, so every credential gets a new ATC.
                for (int i = 0; i < KEYS; i++, mNextAtc++) {
                    byte[] md = SoftwareCrypto.random(16);
                    byte[] umd = SoftwareCrypto.random(16);
                    mIssuedKeys.put(mNextAtc, new byte[][] {md, umd});
                    // The contactless keys are random. The DSRP UMD key is bound to the PIN before
                    // DEK encryption, while mIssuedKeys keeps it unbound.
                    String[] sent = {dek(SoftwareCrypto.random(16)), dek(SoftwareCrypto.random(16)), dek(md),
                            dek(SoftwareCrypto.bindToPin(umd, PIN))};
                    mSentKeys.addAll(java.util.Arrays.asList(sent));
                    credentials.put(new JSONObject().put("atc", mNextAtc).put("idn", dek(SoftwareCrypto.random(8)))
                            .put("contactlessMdSessionKey", sent[0]).put("contactlessUmdSingleUseKey", sent[1])
                            .put("dsrpMdSessionKey", sent[2]).put("dsrpUmdSingleUseKey", sent[3]));
                }
                out.put("transactionCredentials", credentials);
            }
            return out;
        }

        private String sealed(JSONObject answer) throws Exception {
            // The counter rises even for a garbled answer, so the answer after it carries the next
            // value.
            mCounter++;
            byte[] counter = {0, 0, (byte) mCounter};
            byte[] data = SoftwareCrypto.concat(counter, SoftwareCrypto.aes(true, mTransportKey, answer.toString().getBytes(StandardCharsets.UTF_8)));
            if (mGarbleNext) {
                // Damaged on the way: a higher counter before data that does not decrypt
                mGarbleNext = false;
                // The flag is cleared so only one answer is damaged. The claimed counter is 5
                // above the real one.
                data = SoftwareCrypto.concat(new byte[] {0, 0, (byte) (mCounter + 5)}, SoftwareCrypto.random(15));
            }
            return new JSONObject().put("responseId", answer.getString("responseId"))
                    .put("encryptedData", Base64.encodeToString(data, Base64.NO_WRAP)).toString();
        }

        private String dek(byte[] clear) throws Exception {
            return hex(SoftwareCrypto.aes(true, mDek, clear));
        }

        private static String hex(byte[] bytes) {
            return Utils.fromByteArrayToHexString(bytes);
        }

        private static JSONObject profile(byte[] iccKek) throws Exception {
            // The PAN followed by fixed track data, shared by the contactless record and the DSRP
            // data.
            String track2 = PAN + "D30122010000000000000F";
            JSONObject icc = new JSONObject();
            // Each CRT component is 64 random bytes encrypted under iccKek.
            for (String part : new String[] {"u", "p", "q", "dp", "dq"}) {
                icc.put(part, hex(SoftwareCrypto.aes(true, iccKek, SoftwareCrypto.random(64))));
            }
            JSONObject contactless = new JSONObject().put("aid", AID)
                    .put("ppseFci", tlv("6F", tlv("84", "325041592E5359532E4444463031")
                            + tlv("A5", tlv("BF0C", tlv("61", tlv("4F", AID) + tlv("87", "01"))))))
                    .put("paymentFci", tlv("6F", tlv("84", AID) + tlv("A5", tlv("50", "4D415354455243415244"))))
                    .put("gpoResponse", tlv("77", tlv("82", AIP) + tlv("94", "08010100")))
                    .put("cdol1RelatedDataLength", 43).put("issuerApplicationData", IAD).put("pinIvCvc3Track2", "ABCD")
                    .put("ciacDecline", "000000").put("ciacDeclineOnPpms", "000000").put("cvrMaskAnd", "FFFFFFFFFFFF")
                    .put("cvmModel", "FLEXIBLE_CDCVM").put("umdGeneration", "ALWAYS_GENERATE_VALID_UMD")
                    .put("isTransitSupported", true).put("isUsAipMaskingSupported", true)
                    .put("iccPrivateKeyCrtComponents", icc)
                    .put("records", new JSONArray().put(new JSONObject().put("recordNumber", 1).put("sfi", "0C")
                            .put("recordValue", tlv("70", tlv("57", track2) + tlv("5A", PAN) + tlv("5F24", "301231")))));
            JSONObject dsrp = new JSONObject().put("aip", AIP).put("expiryDate", "3012").put("panSequenceNumber", "01")
                    .put("track2EquivalentData", track2).put("issuerApplicationData", IAD).put("ciacDecline", "000000")
                    .put("cvrMaskAnd", "FFFFFFFFFFFF").put("ucafVersion", "V0").put("umdGeneration", "ALWAYS_GENERATE_VALID_UMD")
                    .put("cvmModel", "FLEXIBLE_CDCVM");
            return new JSONObject().put("version", ProfileVersion.V2.toString())
                    .put("digitizedCardId", PAN + "FFF" + "0102030405060708").put("pan", PAN).put("cardCountryCode", "0840")
                    .put("accountType", "CREDIT").put("productType", "DEBIT").put("isTransactionIdRequired", true)
                    .put("walletRelatedData", new JSONObject().put("cardholderValidator", "MOBILE_PIN")
                            .put("cvmResetTimeout", 30).put("dualTapResetTimeout", 30))
                    .put("contactlessPaymentData", contactless).put("dsrpData", dsrp);
        }

        private static String tlv(String tag, String value) {
            // The length is written as one byte, value.length() / 2, so value must be even-length
            // hex of at most 127 bytes to give a valid BER-TLV length.
            return tag + String.format("%02X", value.length() / 2) + value;
        }
    }

    @Test
    public void answerWithARetryAfterDateIsReceived() throws Exception {
        SimpleDateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
        httpDate.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        // An HTTP-date 120 s ahead; the check below accepts anything above 100 to allow for
        // elapsed time and rounding.
        String retryAfter = httpDate.format(new Date(System.currentTimeMillis() + 120000));
        // com.sun's HttpServer writes header names as "Retry-after"; a socket sends them as given
        java.net.ServerSocket server = new java.net.ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (java.net.Socket socket = server.accept()) {
                java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(socket.getInputStream()));
                // Reads until the blank line that ends the request head; a GET sends no body.
                while (!in.readLine().isEmpty()) {
                    // the request head
                }
                // Content-Length and Connection: close let the client read exactly "ok" and
                // finish.
                socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nRetry-After: " + retryAfter
                        + "\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok").getBytes(StandardCharsets.US_ASCII));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();

        HttpResponse response = new MpSdkHttpManager(Collections.singletonList("127.0.0.1"), null, null)
                .execute(HttpMethod.GET, "http://127.0.0.1:" + server.getLocalPort() + "/busy", null, new HashMap<>());
        // The response is complete by now, so the listening socket can be closed.
        server.close();

        assertEquals(200, response.getResponseCode());
        assertEquals("ok", new String(response.getContent(), StandardCharsets.US_ASCII));
        assertTrue(String.valueOf(response.getRetryAfterValue()), response.getRetryAfterValue() > 100);
    }
}
