/*
 * Answers contactless payment command APDUs for an HceCard whose second-scheme card maps to a
 * locally provisioned token, combining that token's AIDs with the card's own scheme AIDs.
 * processCommandApdu is the entry point: it selects the local token on first use through
 * selectCardForPayment and dispatches to handleProcessApdu. It then counts read-record responses
 * since the last GPO response, and the first one vibrates the device and sends a local completion
 * broadcast. All state is static and shared between calls, including the selected token, the
 * cached token string guarded by lock, and the counters and flags.
 * PaymentUtil.isCommandsOrderValid checks that commands arrive in PPSE, select AID, GPO, read
 * record order, and each successful read record consumes one key through updateLocalSukList.
 */
package mobi.ixtevan.localtokenizationwrapper.sdk.util;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import mobi.ixtevan.hcebasewrapper.enums.CardType;
import mobi.ixtevan.hcebasewrapper.models.dto.tokenize.AidInfo;
import mobi.ixtevan.hcebasewrapper.object.HceCard;
import mobi.ixtevan.hcebasewrapper.object.Transaction;
import mobi.ixtevan.hcebasewrapper.util.CryptoUtils;
import mobi.ixtevan.hcebasewrapper.util.LoggerHelper;
import mobi.ixtevan.localtokenizationwrapper.sdk.LocalSdk;
import mobi.ixtevan.localtokenizationwrapper.sdk.models.dto.tokenize.TokenInfo;
import mobi.ixtevan.localtokenizationwrapper.sdk.models.token.LocalSUK;
import mobi.ixtevan.localtokenizationwrapper.sdk.models.token.LocalTokenDetails;
import mobi.ixtevan.localtokenizationwrapper.sdk.models.token.TokenStatus;
import mobi.ixtevan.localtokenizationwrapper.util.data.DataManager;
import mobi.ixtevan.mdeswrapper.sdk.MdesWrapper;
import mobi.ixtevan.vtswrapper.sdk.VtsThirdPartyPaymentUtil;
import mobi.ixtevan.vtswrapper.sdk.util.payment.ApduCommandUtil;
import mobi.ixtevan.vtswrapper.sdk.util.payment.ApduResponseUtil;
import mobi.ixtevan.vtswrapper.sdk.util.payment.ApduUtil;
import mobi.ixtevan.vtswrapper.sdk.util.payment.CryptogramUtil;
import mobi.ixtevan.vtswrapper.sdk.util.payment.PaymentUtil;

public class LocalPaymentUtil {
    /**
     * Guards localToken: prepareKeyTokens writes it under the write lock and getLocalToken reads
     * it under the read lock.
     */
    public static final ReentrantReadWriteLock lock=new ReentrantReadWriteLock();
    public static byte[] decryptedKey;
    public static String localToken;
    /**
     * Set from bytes 36 to 39 of the latest GPO command, and cleared on each PPSE and after each
     * read record.
     */
    private static String unpredictableNumber=null;
    private static final String WITHOUT_ODA="940408030300";
    private static final String WITH_ODA="940410020400";
    private static final String ppseName="325041592E5359532E4444463031";
    public static final int MAX_TRANSACTION_COUNTERS=65535;
    /**
     * Read-record responses seen since the last GPO response. Reset to 0 on a GPO response, so
     * only the first read record of each transaction gets count 1.
     */
    private static int nbReadRecordsPassed;
    private static Vibrator vibrator;
    protected static Transaction transaction;
    /**
     * Reset to false on every GPO command and set to true once a completion broadcast goes out, so
     * each transaction broadcasts at most once.
     */
    private static boolean broadCastSent;
    /**
     * True only after a select AID matched the local token's AIDs rather than the card's scheme
     * AIDs. updateLocalSukList clears it.
     */
    public static boolean isLocalTokenChosen=false;
    /**
     * Local token in use for payments. It stays set across transactions, so the provisioned-token
     * lookup runs only while it is null.
     */
    static LocalTokenDetails selectedLocalToken=null;
    /**
     * Taken for write by selectCardForPayment and for read by processCommandApdu when checking
     * selectedLocalToken.
     */
    public static final ReentrantReadWriteLock selectCardForPaymentLock=new ReentrantReadWriteLock();
    /**
     * Caches the vibrator, looks up the local token keyed by the second-scheme card's token
     * reference ID, stores it in selectedLocalToken and caches its token string. The whole body is
     * skipped if the write lock cannot be taken at once.
     */
    public static void selectCardForPayment(Context context, HceCard hceCard) {
        // tryLock does not wait, so a call that overlaps a running selection, or any held read
        // lock, returns without selecting anything.
        boolean result=selectCardForPaymentLock.writeLock().tryLock();
        if(result) {
            try{
                vibrator=(Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
                LocalTokenDetails localSelectedToken = null;
                HashMap<String, LocalTokenDetails> tokensList = DataManager.get().getProvisionedTokens(context);
                // Without a second-scheme card or any provisioned tokens, selectedLocalToken keeps
                // its earlier value and prepareKeyTokens gets null, which leaves localToken
                // unchanged.
                if (hceCard.getSecondSchemeCard() != null && tokensList != null) {
                    localSelectedToken = tokensList.get(hceCard.getSecondSchemeCard().getTokenReferenceID());
                    if (localSelectedToken != null) {
                        selectedLocalToken = localSelectedToken;
                    }
                }
                // Runs even when no token matched; with null it only takes and releases the write
                // lock on lock.
                prepareKeyTokens(context, localSelectedToken);
                CryptogramUtil.getAppState(context);
            } finally {
                selectCardForPaymentLock.writeLock().unlock();
            }
        }

    }

    /**
     * Returns true only when the SDK instance exists and the token's status, read from its stored
     * details, maps to TokenStatus.ACTIVE. A null SDK gives false, and any exception from the
     * lookup propagates to the caller (inside handleProcessApdu it becomes
     * UNSUCCESSFULLY_EXECUTED_COMMAND).
     */
    public static boolean isTokenExistingAndValid(Context context,String vProvisionedTokenId){
        LocalSdk sdk = LocalSdk.getInstance();
        boolean isTokenValid = false;
        if(sdk != null) {
            LocalTokenDetails SelectedTokendetails = sdk.getTokenData(context, vProvisionedTokenId);
            TokenStatus SelectedTokenStatus = sdk.getTokenStatus(SelectedTokendetails.getTokenStatus());
            if(vProvisionedTokenId!=null && SelectedTokenStatus!=null && (SelectedTokenStatus==TokenStatus.ACTIVE)) {
                isTokenValid = true;
            }
        }
        return isTokenValid ;
    }
    /**
     * Returns the response bytes for one APDU and is never empty: if there is no selected token or
     * the handler returns an empty array, the answer is the two-byte status 6985. The response
     * bytes also drive the read-record counter and the completion broadcast.
     */
    public static byte[] processCommandApdu(Context context, HceCard hceCard, byte[] apdu) {
        LoggerHelper.v("Local","processCommandApdu",DataManager.get().isLogsEnabled(context),context);
        // The read lock is released before selectCardForPayment is called because a
        // ReentrantReadWriteLock cannot upgrade a held read lock to a write lock. The tryLock
        // there would fail while this thread still held the read lock.
        selectCardForPaymentLock.readLock().lock();
        if(selectedLocalToken==null){
            selectCardForPaymentLock.readLock().unlock();
            // After this call selectedLocalToken can still be null (no match, or another thread
            // held the lock), in which case the 6985 branch below answers.
            selectCardForPayment(context,hceCard);
        }else {
            selectCardForPaymentLock.readLock().unlock();
        }
        byte[] response;
        if(selectedLocalToken!=null)
        {
            if(isGpoCommand(apdu))
            {
                broadCastSent=false;
            }
            response =handleProcessApdu(context,hceCard,apdu);
            // Guarantees a non-empty response, which isGPOResponse and isReadRecordResponse need
            // because they read index 0 unchecked.
            if (response.length==0) {
                response=new byte[]{(byte) 0x69, (byte) 0x85};
            }

        } else {
            response = new byte[]{(byte) 0x69, (byte) 0x85};
        }
        // Both checks look at the first byte only. An error status such as 6985 starts with 0x69
        // and counts as neither, so it changes no counter.
        if(isGPOResponse(response)) {
            nbReadRecordsPassed = 0;
        } if(isReadRecordResponse(response)){
            nbReadRecordsPassed++;
            checkCompletion(context);
        }
        return response;
    }

    /**
     * Builds one AID list from the card's scheme AIDs plus the local token's AIDs, then dispatches
     * on the command type. PPSE, select AID, GPO and read record are checked against the expected
     * order, and every branch returns a status word instead of throwing. Any exception becomes
     * UNSUCCESSFULLY_EXECUTED_COMMAND.
     */
    public static byte[] handleProcessApdu(Context context, HceCard hceCard, byte[] apdu) {
        try {
            // aidList is what PPSE and select AID match against. vtsAidList holds only the card's
            // scheme AIDs, so a select AID can tell a scheme AID from a local-token AID.
            ArrayList<AidInfo> aidList = new ArrayList<>();
            List<AidInfo> vtsAidList= new ArrayList<>();
            // For CardType.VISA the selected token's AidInfo entries get priority "02" and go into
            // both lists. For CardType.MasterCard each AID string becomes a new AidInfo with
            // priority and kernel identifier "02". For any other type vtsAidList stays empty.
            if (hceCard.getType().equals(CardType.VISA)) {
                vtsAidList = PaymentUtil.getSelectedToken().getTokenInfo().getHceData().getStaticParams().getAidInfo();
                for (int i = 0; i < vtsAidList.size(); i++) {
                    vtsAidList.get(i).setPriority("02");
                    aidList.add(vtsAidList.get(i));
                }
            } else if (hceCard.getType().equals(CardType.MasterCard)) {
                List<String> aids = mobi.ixtevan.mdeswrapper.sdk.PaymentUtil.getAids(hceCard);
                for (int i = 0; i < aids.size(); i++) {
                    AidInfo aidInfo = new AidInfo();
                    aidInfo.setAid(aids.get(i));
                    aidInfo.setPriority("02");
                    aidInfo.setKernelIdentifier("02");
                    aidList.add(aidInfo);
                    vtsAidList.add(aidInfo);
                }
            }

            // Local token AIDs are appended after the scheme AIDs, so they follow them in the PPSE
            // response order.
            if (selectedLocalToken != null) {
                aidList.addAll(selectedLocalToken.getTokenInfo().getHceData().getStaticParams().getAidInfo());
            }
            // A PPSE select starts a new sequence by clearing the occurrence counter and the
            // recorded command history before the order check records this command.
            if (ApduCommandUtil.isSelectPPSE(apdu)) {
                PaymentUtil.selectedAidOccurrences = 0;
                PaymentUtil.commands = new ArrayList<>();
                if (PaymentUtil.isCommandsOrderValid(context, PaymentUtil.PPSE_COMMAND)) {
                    unpredictableNumber = null;
                    if(hceCard.getType().equals(CardType.VISA)){
                        return ApduResponseUtil.generatePPSEResponse(aidList);
                    }else {
                        // Non-VISA cards use this class's own PPSE builder, which also writes each
                        // entry's kernel identifier.
                        return generatePPSEResponse(aidList);
                    }
                } else {
                    return CryptoUtils.hexToByteArray(ApduUtil.StatusWord.DATA_VERIFICATION_FAILURE.getValue());
                }
            } else if (ApduCommandUtil.isSelectAID(context, apdu, aidList)) {

                if (PaymentUtil.isCommandsOrderValid(context, PaymentUtil.SELECT_AID_COMMAND)) {
                    if(aidListContainsSelectedAid(vtsAidList,PaymentUtil.selectedAid))
                    {
                        isLocalTokenChosen=false;
                        if(hceCard.getType().equals(CardType.VISA)){
                            if(!VtsThirdPartyPaymentUtil.isTokenExistingAndValid(context,PaymentUtil.getSelectedToken().getvProvisionedTokenID())){
                                return CryptoUtils.hexToByteArray(ApduUtil.StatusWord.UNSUCCESSFULLY_EXECUTED_COMMAND.getValue());

                            }
                        }else if(hceCard.getType().equals(CardType.MasterCard)) {
                            return mobi.ixtevan.mdeswrapper.sdk.PaymentUtil.processMasterCardApdu(context,hceCard,apdu);
                        }
                    }else if(selectedLocalToken!=null && ApduCommandUtil.aidListContainsSelectedAid(selectedLocalToken.getTokenInfo().getHceData().getStaticParams().getAidInfo(), PaymentUtil.selectedAid))
                    {
                        isLocalTokenChosen=true;
                        if(!isTokenExistingAndValid(context,selectedLocalToken.getTokenReferenceID())){
                            return  CryptoUtils.hexToByteArray(ApduUtil.StatusWord.UNSUCCESSFULLY_EXECUTED_COMMAND.getValue());

                        }
                    }
                    // selectedAid is set outside this class, presumably by isSelectAID. If it is
                    // still null the select fails instead of building a response.
                    if(PaymentUtil.selectedAid!=null){
                      return  ApduResponseUtil.generateAIDResponse(PaymentUtil.selectedAid);

                    }else{
                        return CryptoUtils.hexToByteArray(ApduUtil.StatusWord.UNSUCCESSFULLY_EXECUTED_COMMAND.getValue());

                    }

                } else {
                    return CryptoUtils.hexToByteArray(ApduUtil.StatusWord.DATA_VERIFICATION_FAILURE.getValue());
                }

            } else if (ApduCommandUtil.isSelectCommand(apdu) && !ApduCommandUtil.isSelectAID(context, apdu, aidList)) {
                PaymentUtil.selectedAidOccurrences = 0;
                return CryptoUtils.hexToByteArray(ApduUtil.StatusWord.MISSING_READ_RECORD_RESPONSE_DATA.getValue());

            } else if (ApduCommandUtil.isSelectCommandNextOccurrence(apdu) && !ApduCommandUtil.isSelectAID(context, apdu, aidList)) {
                PaymentUtil.selectedAidOccurrences = 0;
                return CryptoUtils.hexToByteArray(ApduUtil.StatusWord.MISSING_READ_RECORD_RESPONSE_DATA.getValue());

            } else if (ApduCommandUtil.isSelectAidNotCompatible(apdu) && ApduCommandUtil.isSelectCommandNextOccurrence(apdu) && !ApduCommandUtil.isPreceededBySelectAID(context)) {
                PaymentUtil.selectedAidOccurrences = 0;
                return CryptoUtils.hexToByteArray(ApduUtil.StatusWord.SELECT_AID_COMMAND_IMPROPERLY_FORMATTED.getValue());

            } else if (ApduCommandUtil.isGPO(apdu)) {
                PaymentUtil.selectedAidOccurrences = 0;
                if (PaymentUtil.isCommandsOrderValid(context, PaymentUtil.GPO_COMMAND)) {
                    try {
                        // copyOfRange throws only when the APDU is shorter than 36 bytes, which is
                        // caught and answered with DATA_VERIFICATION_FAILURE. A 38-byte APDU gives
                        // its last two bytes plus two zero pad bytes, and a 36-byte one gives
                        // "00000000".
                        byte[] randomHex = Arrays.copyOfRange(apdu, 36, 40);
                        unpredictableNumber = CryptoUtils.byteArrayToHex(randomHex);
                    } catch (Exception e) {
                        return CryptoUtils.hexToByteArray(ApduUtil.StatusWord.DATA_VERIFICATION_FAILURE.getValue());
                    }
                    // Stored as hex so that code which reads PaymentUtil.lastGPOCommand can see
                    // the raw command.
                    PaymentUtil.lastGPOCommand = CryptoUtils.byteArrayToHex(apdu);
                    // The key at index 0 is the one in use. It is removed only after a read record
                    // succeeds, so a repeated GPO before that reuses the same key and ATC.
                    if(selectedLocalToken!=null &&  (selectedLocalToken.getTokenInfo().getKeys()!=null&&(selectedLocalToken.getTokenInfo().getKeys().size()>0))){
                        return mobi.ixtevan.localtokenizationwrapper.sdk.payment.ApduResponseUtil.generateLocalGPOResponse(context, apdu, hceCard.getLast4DigitsPan(), selectedLocalToken.getTokenInfo().getKeys().get(0),getLocalToken(), selectedLocalToken.getTokenInfo().getExpirationDate(),PaymentUtil.selectedAid,selectedLocalToken.getAtc());
                    }
                    else {
                        // With no keys left this still increments the ATC and runs the
                        // replenishment check, but nothing is persisted because no key is removed.
                        updateLocalSukList(context);
                        return CryptoUtils.hexToByteArray(ApduUtil.StatusWord.DATA_VERIFICATION_FAILURE.getValue());
                    }
                } else {
                    return CryptoUtils.hexToByteArray(ApduUtil.StatusWord.DATA_VERIFICATION_FAILURE.getValue());
                }
            } else if (ApduCommandUtil.isGPOP1rP2Wrong(apdu)) {
                PaymentUtil.selectedAidOccurrences = 0;
                return CryptoUtils.hexToByteArray(ApduUtil.StatusWord.SELECT_AID_COMMAND_IMPROPERLY_FORMATTED.getValue());
            } else if (!PaymentUtil.isODA && ApduCommandUtil.isReadRecordNoODA(apdu)) {
                PaymentUtil.selectedAidOccurrences = 0;
                if (PaymentUtil.isCommandsOrderValid(context, PaymentUtil.READ_RECORD_COMMAND)) {
                    byte[] readRecordResponse = ApduResponseUtil.generateReadRecNoODAResponse(context, PaymentUtil.selectedAid, PaymentUtil.selectedAid.getqVSDCData(),selectedLocalToken.getTokenInfo().getTokenRequestorID(), selectedLocalToken.getPaymentInstrument().getPaymentAccountReference());
                    // The last two bytes are the status word. Only a successful read record
                    // consumes the key, and a response shorter than two bytes makes copyOfRange
                    // throw, ending in the outer catch.
                    byte[] statusWord = Arrays.copyOfRange(readRecordResponse, (readRecordResponse.length - 2), readRecordResponse.length);
                    if (CryptoUtils.byteArrayToHex(statusWord).equals(ApduUtil.StatusWord.SUCCESS.getValue())) {
                        updateLocalSukList(context);
                    }
                    unpredictableNumber = null;
                    return readRecordResponse;
                } else {
                    return CryptoUtils.hexToByteArray(ApduUtil.StatusWord.DATA_VERIFICATION_FAILURE.getValue());
                }
            } else if (PaymentUtil.isODA && ApduCommandUtil.isReadRecordODA(apdu)) {
                PaymentUtil.selectedAidOccurrences = 0;
                if (PaymentUtil.isCommandsOrderValid(context, PaymentUtil.READ_RECORD_COMMAND)) {
                    byte[] readRecordResponse = ApduResponseUtil.generateReadRecODA202Response(PaymentUtil.selectedAid.getqVSDCData());
                    byte[] statusWord = Arrays.copyOfRange(readRecordResponse, (readRecordResponse.length - 2), readRecordResponse.length);
                    if (CryptoUtils.byteArrayToHex(statusWord).equals(ApduUtil.StatusWord.SUCCESS.getValue())) {
                        updateLocalSukList(context);
                    }
                    unpredictableNumber = null;
                    return readRecordResponse;
                } else {
                    return CryptoUtils.hexToByteArray(ApduUtil.StatusWord.DATA_VERIFICATION_FAILURE.getValue());
                }
            } else if (ApduCommandUtil.isReadRecordNoODAP2AndP1NotCompatible(apdu)) {
                PaymentUtil.selectedAidOccurrences = 0;
                return CryptoUtils.hexToByteArray(ApduUtil.StatusWord.MISSING_READ_RECORD_RESPONSE_DATA.getValue());
            } else if (ApduCommandUtil.isReadRecordNoODAP2NotCompatible(apdu)) {
                PaymentUtil.selectedAidOccurrences = 0;
                return CryptoUtils.hexToByteArray(ApduUtil.StatusWord.SELECT_AID_COMMAND_IMPROPERLY_FORMATTED.getValue());
            } else {
                PaymentUtil.selectedAidOccurrences = 0;
                return CryptoUtils.hexToByteArray(ApduUtil.StatusWord.UNRECOGNIZED_COMMAND.getValue());
            }

        } catch (Exception e) {
            PaymentUtil.selectedAidOccurrences = 0;
            return CryptoUtils.hexToByteArray(ApduUtil.StatusWord.UNSUCCESSFULLY_EXECUTED_COMMAND.getValue());
        }
    }

    /**
     * Variant used for CardType.MasterCard-style local payment without the selection lock. If no
     * token is selected it runs the same lookup as selectCardForPayment inline, but it does not
     * cache the token string or vibrator. Only the local token's AIDs are matched, and the PPSE
     * response comes from MdesWrapper.
     */
    public static byte[] processCommandApduForLocalMC(Context context, HceCard hceCard, byte[] apdu) {
        if (selectedLocalToken == null) {
            LocalTokenDetails localSelectedToken = null;
            HashMap<String, LocalTokenDetails> tokensList = DataManager.get().getProvisionedTokens(context);
            if (hceCard.getSecondSchemeCard() != null && tokensList != null) {
                localSelectedToken = tokensList.get(hceCard.getSecondSchemeCard().getTokenReferenceID());
                if (localSelectedToken != null) {
                    selectedLocalToken = localSelectedToken;
                }
            }
        }
        // This line is outside the try, so if no local token could be selected the exception from
        // getTokenInfo propagates to the caller instead of becoming a status word.
        List<AidInfo> aidList = selectedLocalToken.getTokenInfo().getHceData().getStaticParams().getAidInfo();
        try {
            // Unlike handleProcessApdu, PPSE and select AID here neither reset the command history
            // nor check order; only GPO and read record go through isCommandsOrderValid.
            if (ApduCommandUtil.isSelectPPSE(apdu)) {
                return MdesWrapper.getInstance().buildPPSEResponse(hceCard);
            } else if (ApduCommandUtil.isSelectAID(context, apdu, aidList)) {
                if(PaymentUtil.selectedAid!=null){
                    return  ApduResponseUtil.generateAIDResponse(PaymentUtil.selectedAid);
                }else{
                    return CryptoUtils.hexToByteArray(ApduUtil.StatusWord.UNSUCCESSFULLY_EXECUTED_COMMAND.getValue());
                }
            } else if (ApduCommandUtil.isGPO(apdu)) {
                PaymentUtil.selectedAidOccurrences = 0;
                if (PaymentUtil.isCommandsOrderValid(context, PaymentUtil.GPO_COMMAND)) {
                    try {
                        byte[] randomHex = Arrays.copyOfRange(apdu, 36, 40);
                        unpredictableNumber = CryptoUtils.byteArrayToHex(randomHex);
                    } catch (Exception e) {
                        return CryptoUtils.hexToByteArray(ApduUtil.StatusWord.DATA_VERIFICATION_FAILURE.getValue());
                    }
                    PaymentUtil.lastGPOCommand = CryptoUtils.byteArrayToHex(apdu);
                    if( (selectedLocalToken.getTokenInfo().getKeys()!=null&&(selectedLocalToken.getTokenInfo().getKeys().size()>0))){
                        return mobi.ixtevan.localtokenizationwrapper.sdk.payment.ApduResponseUtil.generateLocalGPOResponse(context, apdu, hceCard.getLast4DigitsPan(),
                                selectedLocalToken.getTokenInfo().getKeys().get(0),getLocalToken(), selectedLocalToken.getTokenInfo().getExpirationDate(),PaymentUtil.selectedAid,
                                selectedLocalToken.getAtc());
                    }
                    else {
                        updateLocalSukList(context);
                        return CryptoUtils.hexToByteArray(ApduUtil.StatusWord.DATA_VERIFICATION_FAILURE.getValue());
                    }
                }else {
                    return CryptoUtils.hexToByteArray(ApduUtil.StatusWord.DATA_VERIFICATION_FAILURE.getValue());
                }
            }else if (ApduCommandUtil.isGPOP1rP2Wrong(apdu)) {
                PaymentUtil.selectedAidOccurrences = 0;
                return CryptoUtils.hexToByteArray(ApduUtil.StatusWord.SELECT_AID_COMMAND_IMPROPERLY_FORMATTED.getValue());
            } else if (!PaymentUtil.isODA && ApduCommandUtil.isReadRecordNoODA(apdu)) {
                PaymentUtil.selectedAidOccurrences = 0;
                if (PaymentUtil.isCommandsOrderValid(context,PaymentUtil.READ_RECORD_COMMAND)) {
                    byte[] readRecordResponse = ApduResponseUtil.generateReadRecNoODAResponse(context, PaymentUtil.selectedAid, PaymentUtil.selectedAid.getqVSDCData(),selectedLocalToken.getTokenInfo().getTokenRequestorID(), selectedLocalToken.getPaymentInstrument().getPaymentAccountReference());
                    byte[] statusWord = Arrays.copyOfRange(readRecordResponse, (readRecordResponse.length - 2), readRecordResponse.length);
                    if (CryptoUtils.byteArrayToHex(statusWord).equals(ApduUtil.StatusWord.SUCCESS.getValue())) {
                        updateLocalSukList(context);
                    }
                    unpredictableNumber = null;
                    return readRecordResponse;
                } else {
                    return CryptoUtils.hexToByteArray(ApduUtil.StatusWord.DATA_VERIFICATION_FAILURE.getValue());
                }

            } else if (PaymentUtil.isODA && ApduCommandUtil.isReadRecordODA(apdu)) {
                PaymentUtil.selectedAidOccurrences = 0;
                if (PaymentUtil.isCommandsOrderValid(context, PaymentUtil.READ_RECORD_COMMAND)) {
                    byte[] readRecordResponse = ApduResponseUtil.generateReadRecODA202Response(PaymentUtil.selectedAid.getqVSDCData());
                    byte[] statusWord = Arrays.copyOfRange(readRecordResponse, (readRecordResponse.length - 2), readRecordResponse.length);
                    if (CryptoUtils.byteArrayToHex(statusWord).equals(ApduUtil.StatusWord.SUCCESS.getValue())) {
                        updateLocalSukList(context);
                    }
                    unpredictableNumber = null;
                    return readRecordResponse;
                } else {
                    return CryptoUtils.hexToByteArray(ApduUtil.StatusWord.DATA_VERIFICATION_FAILURE.getValue());
                }
            } else if (ApduCommandUtil.isReadRecordNoODAP2AndP1NotCompatible(apdu)) {
                PaymentUtil.selectedAidOccurrences = 0;
                return CryptoUtils.hexToByteArray(ApduUtil.StatusWord.MISSING_READ_RECORD_RESPONSE_DATA.getValue());
            } else if (ApduCommandUtil.isReadRecordNoODAP2NotCompatible(apdu)) {
                PaymentUtil.selectedAidOccurrences = 0;
                return CryptoUtils.hexToByteArray(ApduUtil.StatusWord.SELECT_AID_COMMAND_IMPROPERLY_FORMATTED.getValue());
            } else {
                PaymentUtil.selectedAidOccurrences = 0;
                return CryptoUtils.hexToByteArray(ApduUtil.StatusWord.UNRECOGNIZED_COMMAND.getValue());
            }

        } catch (Exception e) {
            return CryptoUtils.hexToByteArray(ApduUtil.StatusWord.DATA_VERIFICATION_FAILURE.getValue());
        }
    }




    /**
     * Closes a transaction: it clears the local-token flag and the cached token string, advances
     * the ATC, drops the used key, persists the token and checks whether cards need replenishing.
     * getLocalToken then returns null until prepareKeyTokens runs again.
     */
    private static void updateLocalSukList(Context context) {
        isLocalTokenChosen=false;
        localToken=null;
        if(selectedLocalToken!=null){
            TokenInfo tokenInfo=selectedLocalToken.getTokenInfo();
            // The ATC rises on every call, including calls with no keys left. Example: ATC 5 with
            // keys [k1, k2, k3] becomes ATC 6 with keys [k2, k3].
            selectedLocalToken.setAtc(selectedLocalToken.getAtc()+1);
            ArrayList<LocalSUK> keys=tokenInfo.getKeys();
            // The token is persisted only when a key was removed, so with an empty key list the
            // ATC increment stays in memory.
            if(keys!=null && keys.size()>0) {
                keys.remove(0);
                tokenInfo.setKeys(keys);
                selectedLocalToken.setTokenInfo(tokenInfo);
                DataManager.get().updateProvisionedTokens(context, selectedLocalToken);
            }
            // Runs after every consumption attempt so that a low or empty key list can trigger
            // replenishment.
            LocalReplenishmentUtil.checkCardsToReplenish(context);
        }
    }

    /**
     * Returns the token string cached at selection. The read lock keeps it consistent with a
     * concurrent prepareKeyTokens write.
     */
    public static String getLocalToken(){
        lock.readLock().lock();
        try {
            return localToken;
        }finally {
            lock.readLock().unlock();
        }
    }
    /**
     * Caches the selected token's token string for GPO responses. The value comes from
     * getToken(context), and a null selection leaves the earlier value unchanged.
     */
    private static void prepareKeyTokens(Context context,LocalTokenDetails selectedLocalToken) {

        lock.writeLock().lock();
        try {
            if ((selectedLocalToken != null)) {
                    localToken = selectedLocalToken.getToken(context);
            }
        }finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Plain access to the shared selection with no locking; it returns null until a token is
     * selected or set.
     */
    public static LocalTokenDetails getSelectedLocalToken() {
        return selectedLocalToken;
    }

    /**
     * Replaces the selection directly. The token string cached by prepareKeyTokens is not
     * refreshed here.
     */
    public static void setSelectedLocalToken(LocalTokenDetails selectedLocalTokenToken) {

        selectedLocalToken = selectedLocalTokenToken;
    }

    /**
     * Builds a PPSE response as nested tag-length-value hex strings: one "61" entry per AID with
     * AID, priority and kernel identifier, wrapped in "BF0C", then "A5", preceded by the "84" name
     * and wrapped in "6F", with the success status word appended.
     */
    static byte[] generatePPSEResponse(ArrayList<AidInfo> aidList) {
        try {
            StringBuilder aids = new StringBuilder();
            for (int index = 0; index < aidList.size(); index++) {
                AidInfo aidInfo = aidList.get(index);
                // Each length prefix comes from CryptoUtils.getLengthInHex on the value that
                // follows, so the lengths follow the actual AID and priority strings.
                String aid = "4F" + CryptoUtils.getLengthInHex(aidInfo.getAid()) + aidInfo.getAid();
                String priority = "87" + CryptoUtils.getLengthInHex(aidInfo.getPriority()) + aidInfo.getPriority();
                String kernelId = "9F2A" + CryptoUtils.getLengthInHex("02") + aidInfo.getKernelIdentifier();
                String aidsBody = aid + priority+kernelId;
                // Entries are written in list order, so scheme AIDs come before local-token AIDs.
                // An empty list still gives a well-formed response with an empty "BF0C" body.
                aids.append("61" + CryptoUtils.getLengthInHex(aidsBody) + aidsBody);
            }
            // Each wrapper's length is computed over everything it encloses, so the outer layers
            // must be built from the inside out, in this order.
            String fciIssuerDiscretionaryData = "BF0C" + CryptoUtils.getLengthInHex(aids.toString()) + aids.toString();
            String fciTemplate = "A5" + CryptoUtils.getLengthInHex(fciIssuerDiscretionaryData) + fciIssuerDiscretionaryData;
            String fciName = "84" + CryptoUtils.getLengthInHex(ppseName) + ppseName;
            fciName = fciName + fciTemplate;
            // Any exception while building, such as a null AID, returns the
            // UNSUCCESSFULLY_EXECUTED_COMMAND status word instead.
            fciName = "6F" + CryptoUtils.getLengthInHex(fciName) + fciName + CryptoUtils.StatusWord.SUCCESS.getValue();
            return CryptoUtils.hexToByteArray(fciName);
        } catch (Exception e) {
            return CryptoUtils.hexToByteArray(CryptoUtils.StatusWord.UNSUCCESSFULLY_EXECUTED_COMMAND.getValue());
        }
    }
    /**
     * Compares AIDs ignoring case, so "ab12" matches "AB12". An empty list returns false, and a
     * null aidInfo throws only when the list has at least one entry.
     */
    public static boolean aidListContainsSelectedAid(final List<AidInfo> aidList, final AidInfo aidInfo) {
        for (int index = 0; index < aidList.size(); index++) {
            if (aidList.get(index).getAid().equalsIgnoreCase(aidInfo.getAid())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Triggered only when the count is exactly 1, i.e. on the first read record after a GPO
     * response. It reuses a single Transaction, created on first need, for every completion.
     */
    private static void checkCompletion(Context context) {
        if(transaction==null)
        {
            transaction=new Transaction(null,null);
        }
        // vibrator is set only in selectCardForPayment, so this path relies on that method having
        // run at least once.
        if (nbReadRecordsPassed == 1) {
            vibrator.vibrate(200);
            transaction.setSuccessful(true);
            sendPaymentCompleteBroadcast(context,transaction);
        }
    }

    /**
     * Sends the transaction as an extra through LocalBroadcastManager, so only receivers
     * registered in this app process receive it.
     */
    private static void sendPaymentCompleteBroadcast(Context context,Transaction transaction) {
        if(transaction==null)
        {
            transaction=new Transaction(null,null);
        }
        // checkCompletion always marks the transaction successful first, so in practice
        // broadCastSent alone decides whether to send.
        if(!broadCastSent || transaction.isSuccessful()==false) {
            Intent transactionCompleteBroadcast = new Intent("foo_vts_transaction_complete");
            transactionCompleteBroadcast.putExtra("transaction_info", transaction);
            LocalBroadcastManager.getInstance(context).sendBroadcast(transactionCompleteBroadcast);
            broadCastSent = true;
        }
    }

    /**
     * Matches on the four header bytes and needs more than four bytes in total. A bare 4-byte 80
     * A8 00 00 returns false and does not reset broadCastSent.
     */
    private static boolean isGpoCommand(byte[] cmd){
        byte[] GPO=new byte[]{(byte) 0x80, (byte) 0xA8, (byte) 0x00, (byte) 0x00};
        if(cmd.length>4) {
            return cmd[0] == GPO[0] && cmd[1] == GPO[1] && cmd[2] == GPO[2] && cmd[3] == GPO[3];
        }else {
            return false;
        }
    }

    /**
     * Accepts either of two first-byte forms as a GPO response. It needs a non-empty array, which
     * processCommandApdu guarantees.
     */
    private static boolean isGPOResponse(byte[] response) {
        return response[0] == (byte) 0x77 || isMSDGPO(response);
    }


    private static boolean isMSDGPO(byte[] response) {
        return response[0] == (byte) 0x80;
    }

    /**
     * Identifies a read-record response by its first byte alone, with the same non-empty
     * requirement.
     */
    private static boolean isReadRecordResponse(byte[] readRecord) {
        return readRecord[0] == (byte) 0x70;
    }


    public static void processTransactionComplete(Context context, HceCard hceCard) {

    }
}
