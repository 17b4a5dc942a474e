/*
 * Answers a contactless reader's command APDUs for one selected payment token, returning either a
 * generated response or a status word. selectCardForPayment must run first: it looks up the
 * provisioned Visa token for the card, caches its decrypted key and token value under lock, and
 * refreshes app state. processCommandApdu then dispatches each incoming APDU by type, using static
 * state shared across calls: selectedToken, selectedAid, the unpredictable number and the recorded
 * command list. A successful GPO advances and persists the transaction counter and stores the
 * unpredictable number. The next successful READ RECORD passes that number to saveTvlAndUpdateLuk,
 * which logs the transaction, clears the cached key and token, and broadcasts a replenish request
 * once the key's payment maximum is reached.
 */
package mobi.ixtevan.vtswrapper.sdk.util.payment;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import mobi.ixtevan.hcebasewrapper.enums.CardType;
import mobi.ixtevan.hcebasewrapper.models.dto.tokenize.AidInfo;
import mobi.ixtevan.hcebasewrapper.object.HceCard;
import mobi.ixtevan.hcebasewrapper.util.CryptoUtils;
import mobi.ixtevan.vtswrapper.sdk.VtsThirdPartyPaymentUtil;
import mobi.ixtevan.vtswrapper.sdk.models.token.LimitedUseKey;
import mobi.ixtevan.vtswrapper.sdk.models.token.TokenDetails;
import mobi.ixtevan.vtswrapper.sdk.models.token.TokenStatus;
import mobi.ixtevan.vtswrapper.sdk.util.data.DataManager;
import mobi.ixtevan.vtswrapper.sdk.util.token.ReplenishmentUtil;

public class PaymentUtil
{

  /**
   * Guards schemedToken and schemedDecryptedLUK: prepareKeyTokens and saveTvlAndUpdateLuk write
   * them under the write lock, and the two getters read them under the read lock.
   */
  public static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock ();
  /**
   * Taken only through tryLock in selectCardForPayment, so a selection that arrives while another
   * is running is dropped, not queued.
   */
  public static final ReentrantReadWriteLock selectCardForPaymentLock = new ReentrantReadWriteLock ();

  /**
   * Set by a GPO and consumed, then reset to null, by the next READ RECORD; a PPSE select also
   * clears it, so a READ RECORD without a fresh GPO logs nothing.
   */
  private static String unpredictableNumber = null;
  /**
   * When true, a GPO skips the ATC limit check and neither increments nor persists the counter.
   */
  private static boolean isLocalTokenChosen = false;

  public static String schemedToken;
  public static byte[] schemedDecryptedLUK;

  /**
   * Upper bound for both the token's ATC and the key's sc value; both must stay strictly below it
   * for a GPO to be answered.
   */
  public static final int MAX_TRANSACTION_COUNTERS = 65535;

  public static String PPSE_COMMAND = "PPSE";
  public static String SELECT_AID_COMMAND = "SELECT_AID";
  public static String GPO_COMMAND = "GPO";
  public static String READ_RECORD_COMMAND = "READ_RECORD";

  /**
   * Token used for every APDU; it is set only when selectCardForPayment finds a match, otherwise
   * it keeps its previous value. While it is null, every APDU throws inside processCommandApdu and
   * is answered with UNSUCCESSFULLY_EXECUTED_COMMAND.
   */
  static TokenDetails selectedToken = null;
  /**
   * Reset to zero by every branch of processCommandApdu except the SELECT AID one, including the
   * exception path.
   */
  public static int selectedAidOccurrences = 0;
  /**
   * Names of the accepted commands in the current session, restarted on each PPSE select.
   */
  public static ArrayList<String> commands = new ArrayList<> ();
  public static AidInfo selectedAid = null;
  /**
   * Hex of the whole APDU of the last GPO that passed the counter and status checks.
   */
  public static String lastGPOCommand = null;
  public static boolean isODA = false;

  /**
   * Prepares state for a card about to pay. Only Visa cards are looked up, by token ID, among the
   * provisioned tokens. For other cards or a missing entry, selectedToken keeps its old value and
   * prepareKeyTokens receives null, so the cached key and token are not refreshed either.
   * CryptogramUtil.getAppState runs in every case once the lock is taken.
   */
  public static void selectCardForPayment (final Context context, final HceCard hceCard)
  {
    if (selectCardForPaymentLock.writeLock ().tryLock ())
    {
      try
      {
        TokenDetails selectedTokenDetails = null;

        if (hceCard.getType ().equals (CardType.VISA))
        {
          final HashMap<String, TokenDetails> tokenDetailsList = DataManager.get ().getProvisionedTokens (context);

          if (tokenDetailsList != null)
          {
            selectedTokenDetails = tokenDetailsList.get (hceCard.getTokenId ());

            if (selectedTokenDetails != null)
            {
              selectedToken = selectedTokenDetails;
            }
          }
        }

        prepareKeyTokens (context, selectedTokenDetails);

        CryptogramUtil.getAppState (context);
      }
      finally
      {
        selectCardForPaymentLock.writeLock ().unlock ();
      }
    }
  }

  /**
   * Returns the response bytes for one reader command. Branches are tested in order and the first
   * match wins, so a SELECT that matches one of the token's AIDs is handled as SELECT AID before
   * the generic SELECT branches see it. Any exception, such as a null selectedToken or a response
   * shorter than two bytes, is caught and answered with UNSUCCESSFULLY_EXECUTED_COMMAND.
   */
  public static byte[] processCommandApdu (Context context, HceCard hceCard, byte[] commandApdu)
  {
    try
    {
      System.currentTimeMillis ();
      if (ApduCommandUtil.isSelectPPSE (commandApdu))
      {
        selectedAidOccurrences = 0;
        commands = new ArrayList<> ();
        if (isCommandsOrderValid (context, PPSE_COMMAND))
        {
          unpredictableNumber = null;
          // The PPSE answer is built from the AID list of the selected token.
          return ApduResponseUtil.generatePPSEResponse (selectedToken.getTokenInfo ().getHceData ().getStaticParams ().getAidInfo ());
        }
        else
        {
          return CryptoUtils.hexToByteArray (ApduUtil.StatusWord.DATA_VERIFICATION_FAILURE.getValue ());
        }
      }
      else if (ApduCommandUtil.isSelectAID (context, commandApdu, selectedToken.getTokenInfo ().getHceData ().getStaticParams ().getAidInfo ()))
      {
        if (isCommandsOrderValid (context, SELECT_AID_COMMAND))
        {
          // When the already chosen AID is among the token's AIDs, the token must still exist and
          // be valid; otherwise the select fails before any AID response is built.
          if (ApduCommandUtil.aidListContainsSelectedAid (selectedToken.getTokenInfo ().getHceData ().getStaticParams ().getAidInfo (), selectedAid))
          {
            if (!VtsThirdPartyPaymentUtil.isTokenExistingAndValid (context, selectedToken.getvProvisionedTokenID ()))
            {
              return CryptoUtils.hexToByteArray (ApduUtil.StatusWord.UNSUCCESSFULLY_EXECUTED_COMMAND.getValue ());
            }
          }
          if (selectedAid != null)
          {
            return ApduResponseUtil.generateAIDResponse (selectedAid);
          }
          else
          {
            return CryptoUtils.hexToByteArray (ApduUtil.StatusWord.UNSUCCESSFULLY_EXECUTED_COMMAND.getValue ());
          }
        }
        else
        {
          return CryptoUtils.hexToByteArray (ApduUtil.StatusWord.DATA_VERIFICATION_FAILURE.getValue ());
        }
      }
      else if (ApduCommandUtil.isSelectCommand (commandApdu) && !ApduCommandUtil.isSelectAID (context, commandApdu, selectedToken.getTokenInfo ().getHceData ().getStaticParams ().getAidInfo ()))
      {
        selectedAidOccurrences = 0;
        return CryptoUtils.hexToByteArray (ApduUtil.StatusWord.MISSING_READ_RECORD_RESPONSE_DATA.getValue ());
      }
      else if (ApduCommandUtil.isSelectCommandNextOccurrence (commandApdu) && !ApduCommandUtil.isSelectAID (context, commandApdu, selectedToken.getTokenInfo ().getHceData ().getStaticParams ().getAidInfo ()))
      {
        selectedAidOccurrences = 0;
        return CryptoUtils.hexToByteArray (ApduUtil.StatusWord.MISSING_READ_RECORD_RESPONSE_DATA.getValue ());
      }
      else if (ApduCommandUtil.isSelectAidNotCompatible (commandApdu) && ApduCommandUtil.isSelectCommandNextOccurrence (commandApdu) &&
              !ApduCommandUtil.isPreceededBySelectAID (context))
      {
        selectedAidOccurrences = 0;
        return CryptoUtils.hexToByteArray (ApduUtil.StatusWord.SELECT_AID_COMMAND_IMPROPERLY_FORMATTED.getValue ());
      }
      else if (ApduCommandUtil.isGPO (commandApdu))
      {
        selectedAidOccurrences = 0;
        if (isCommandsOrderValid (context, GPO_COMMAND))
        {
          // Transaction counters must stay below the limit before a GPO is answered
          if ((isLocalTokenChosen || (selectedToken.getAtc () + 1) < MAX_TRANSACTION_COUNTERS) && selectedToken.getLimitedUseKey ().getSc ().intValue () < MAX_TRANSACTION_COUNTERS)
          {
            // A token that is not ACTIVE gets NOT_READY_TO_PAY_STATE, and the counter is advanced
            // only after this check passes.
            if (selectedToken != null && selectedToken.getTokenStatus ().equals (TokenStatus.ACTIVE))
            {

              if (!isLocalTokenChosen)
              {
                // The counter is persisted before the response is built, so a GPO whose response
                // generation later throws has still used up a counter value.
                selectedToken.setAtc (selectedToken.getAtc () + 1);
                DataManager.get ().updateProvisionedTokens (context, selectedToken);
              }

              try
              {
                // Takes bytes 36 to 39 of the APDU. An APDU shorter than 36 bytes makes
                // copyOfRange throw and gets DATA_VERIFICATION_FAILURE, while one of 36 to 39
                // bytes is zero-padded to four bytes by copyOfRange.
                unpredictableNumber = CryptoUtils.byteArrayToHex (Arrays.copyOfRange (commandApdu, 36, 40));
              }
              catch (Exception ignored)
              {
                return CryptoUtils.hexToByteArray (ApduUtil.StatusWord.DATA_VERIFICATION_FAILURE.getValue ());
              }
              lastGPOCommand = CryptoUtils.byteArrayToHex (commandApdu);
              // The token value comes from the lock-guarded cache, which is null after a completed
              // READ RECORD until the card is selected again.
              return ApduResponseUtil.generateGPOResponse (context, commandApdu, selectedToken.getLimitedUseKey (), getSchemedToken (), selectedToken.getTokenInfo ().getExpirationDate (),
                      selectedAid, selectedToken.getAtc ());
            }
            else
            {
              return CryptoUtils.hexToByteArray (ApduUtil.StatusWord.NOT_READY_TO_PAY_STATE.getValue ());
            }
          }
          else
          {
            // Reached when ATC + 1 is 65535 or more, or sc is 65535 or more. For example, ATC
            // 65533 passes and becomes 65534, and the next GPO then fails here because 65535 is
            // not below the limit.
            callTransactionLimitReachedBroadcast (context, selectedToken.getvProvisionedTokenID ());
            return CryptoUtils.hexToByteArray (ApduUtil.StatusWord.DATA_VERIFICATION_FAILURE.getValue ());
          }
        }
        else
        {
          return CryptoUtils.hexToByteArray (ApduUtil.StatusWord.DATA_VERIFICATION_FAILURE.getValue ());
        }
      }

      else if (ApduCommandUtil.isGPOP1rP2Wrong (commandApdu))
      {
        selectedAidOccurrences = 0;
        return CryptoUtils.hexToByteArray (ApduUtil.StatusWord.SELECT_AID_COMMAND_IMPROPERLY_FORMATTED.getValue ());
      }

      else if (!isODA && ApduCommandUtil.isReadRecordNoODA (commandApdu))
      {
        selectedAidOccurrences = 0;
        if (isCommandsOrderValid (context, READ_RECORD_COMMAND))
        {
          final byte[] readRecordResponse =
                  ApduResponseUtil.generateReadRecNoODAResponse (context, selectedAid, selectedAid.getqVSDCData (),
                          selectedToken.getTokenInfo ().getTokenRequestorID (), selectedToken.getPaymentInstrument ().getPaymentAccountReference ());
          // Compares the last two bytes of the response, as hex, with the SUCCESS status word. The
          // transaction is logged only on success and at most once per GPO, because
          // unpredictableNumber is cleared right after in either case.
          if (CryptoUtils.byteArrayToHex (Arrays.copyOfRange (readRecordResponse, readRecordResponse.length - 2, readRecordResponse.length)).equals (ApduUtil.StatusWord.SUCCESS.getValue ())
                  && unpredictableNumber != null)
          {
            saveTvlAndUpdateLuk (context, unpredictableNumber);
          }
          unpredictableNumber = null;
          return readRecordResponse;
        }
        else
        {
          return CryptoUtils.hexToByteArray (ApduUtil.StatusWord.DATA_VERIFICATION_FAILURE.getValue ());
        }
      }

      else if (isODA && ApduCommandUtil.isReadRecordODA (commandApdu))
      {

        selectedAidOccurrences = 0;
        if (isCommandsOrderValid (context, READ_RECORD_COMMAND))
        {
          // With ODA the record is built from the AID's qVSDC data alone.
          final byte[] readRecordResponse =
                  ApduResponseUtil.generateReadRecODA202Response (selectedAid.getqVSDCData ());
          if (CryptoUtils.byteArrayToHex (Arrays.copyOfRange (readRecordResponse, readRecordResponse.length - 2, readRecordResponse.length)).equals (ApduUtil.StatusWord.SUCCESS.getValue ())
                  && unpredictableNumber != null)
          {
            saveTvlAndUpdateLuk (context, unpredictableNumber);
          }
          unpredictableNumber = null;
          return readRecordResponse;
        }
        else
        {
          return CryptoUtils.hexToByteArray (ApduUtil.StatusWord.DATA_VERIFICATION_FAILURE.getValue ());
        }
      }

      else if (ApduCommandUtil.isReadRecordNoODAP2AndP1NotCompatible (commandApdu))
      {

        selectedAidOccurrences = 0;
        return CryptoUtils.hexToByteArray (ApduUtil.StatusWord.MISSING_READ_RECORD_RESPONSE_DATA.getValue ());
      }
      else if (ApduCommandUtil.isReadRecordNoODAP2NotCompatible (commandApdu))
      {
        selectedAidOccurrences = 0;
        return CryptoUtils.hexToByteArray (ApduUtil.StatusWord.SELECT_AID_COMMAND_IMPROPERLY_FORMATTED.getValue ());
      }
      else {
        // Any APDU that matches none of the recognised forms falls through to
        // UNRECOGNIZED_COMMAND.
        selectedAidOccurrences = 0;
        return CryptoUtils.hexToByteArray (ApduUtil.StatusWord.UNRECOGNIZED_COMMAND.getValue ());
      }

    }
    catch (Exception e)
    {
      selectedAidOccurrences = 0;
      return CryptoUtils.hexToByteArray (ApduUtil.StatusWord.UNSUCCESSFULLY_EXECUTED_COMMAND.getValue ());
    }
  }

  /**
   * Notifies in-process receivers through LocalBroadcastManager that a token hit its transaction
   * limit, carrying the token ID in the transaction_provision_id extra.
   */
  public static void callTransactionLimitReachedBroadcast (Context context, String importedTokenId)
  {
    Intent intent = new Intent ("foo_vts_transaction_limit_reached");
    intent.putExtra ("transaction_provision_id", importedTokenId);
    LocalBroadcastManager.getInstance (context).sendBroadcast (intent);
  }


  /**
   * Records one completed transaction on the selected token's key. The cached token and key are
   * cleared first under the write lock. An entry of the form seconds|number|ATC|Q is then
   * appended: for example, ATC 12 and number 1A2B3C4D give "<seconds>|1A2B3C4D|12|Q". The payment
   * count is incremented and the token is persisted. With a maximum of 5, the 5th payment sends
   * the replenish broadcast, and each later payment sends it again while the count stays at or
   * above the maximum.
   */
  public static void saveTvlAndUpdateLuk (Context context, String unpredictableNumber)
  {
    PaymentUtil.lock.writeLock ().lock ();
    try
    {
      schemedToken = null;
      schemedDecryptedLUK = null;
    }
    finally
    {
      PaymentUtil.lock.writeLock ().unlock ();
    }
    final LimitedUseKey limitedUseKey = selectedToken.getLimitedUseKey ();
    List<String> tvls = limitedUseKey.getTvls ();
    // A key with no list yet gets a fresh one, which setTvls then stores on the key.
    if (tvls == null)
    {
      tvls = new ArrayList<> ();
    }
    tvls.add ((System.currentTimeMillis () / 1000) + "|" + unpredictableNumber + "|" + selectedToken.getAtc () + "|Q");
    limitedUseKey.setTvls (tvls);
    limitedUseKey.setNumberOfPayments (limitedUseKey.getNumberOfPayments () + 1);
    selectedToken.setLimitedUseKey (limitedUseKey);
    DataManager.get ().updateProvisionedTokens (context, selectedToken);
    if (limitedUseKey.getNumberOfPayments () >= limitedUseKey.getMaxPayments ().intValue ())
    {
      ReplenishmentUtil.callReplenishBroadcast (context, selectedToken.getvProvisionedTokenID ());
    }
  }

  public static boolean isCommandsOrderValid (Context context, String command)
  {
    // Only records the command; the order itself is not checked
    if (commands == null) commands = new ArrayList<> ();
    commands.add (command);
    return true;
  }


  /**
   * Returns the cached array reference itself, so callers share that array with this class.
   */
  public static byte[] getSchemedDecryptedLUK ()
  {
    PaymentUtil.lock.readLock ().lock ();
    try
    {
      return schemedDecryptedLUK;
    }
    finally
    {
      PaymentUtil.lock.readLock ().unlock ();
    }
  }

  public static String getSchemedToken ()
  {
    PaymentUtil.lock.readLock ().lock ();
    try
    {
      return schemedToken;
    }
    finally
    {
      PaymentUtil.lock.readLock ().unlock ();
    }
  }


  /**
   * Caches the decrypted key and token value for the given token under the write lock; with null
   * it leaves the previous values untouched. The parameter shadows the selectedToken field.
   */
  private static void prepareKeyTokens (Context context, TokenDetails selectedToken)
  {
    PaymentUtil.lock.writeLock ().lock ();
    try
    {
      if (selectedToken != null)
      {
        schemedDecryptedLUK = selectedToken.getLimitedUseKey ().getKey (context);
        schemedToken = selectedToken.getToken (context);
      }

    }
    finally
    {
      PaymentUtil.lock.writeLock ().unlock ();
    }

  }

  public static TokenDetails getSelectedToken ()
  {
    return selectedToken;
  }

  /**
   * Replaces the token used by processCommandApdu without refreshing the cached key and token,
   * which only selectCardForPayment does.
   */
  public static void setSelectedToken (TokenDetails selectedToken)
  {
    PaymentUtil.selectedToken = selectedToken;
  }

}
