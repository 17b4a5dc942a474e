package com.sylatix.mpsdk.implementation;

import android.text.TextUtils;

import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletAdviceManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletConsentManager;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DolEntry;
import com.sylatix.mpsdk.card.profile.sdk.DigitizedCardJson;
import com.sylatix.mpsdk.componentinterface.Card;
import com.sylatix.mpsdk.componentinterface.CardManager;
import com.sylatix.mpsdk.componentinterface.CredentialsReplenishmentPolicy;
import com.sylatix.mpsdk.componentinterface.DigitizedCard;
import com.sylatix.mpsdk.componentinterface.RolloverInProgressException;
import com.sylatix.mpsdk.componentinterface.SingleUseKey;
import com.sylatix.mpsdk.componentinterface.SingleUseKeyStatus;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.TransactionCrypto;
import com.sylatix.mpsdk.componentinterface.database.McbpDataBase;
import com.sylatix.mpsdk.componentinterface.database.TransactionCredentialInfo;
import com.sylatix.mpsdk.componentinterface.database.exception.returncodes.ErrorCode;
import com.sylatix.mpsdk.componentinterface.database.state.CardState;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteCommunicationEventListener;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteCommunicationManager;
import com.sylatix.mpsdk.exceptions.DuplicateCardException;
import com.sylatix.mpsdk.interfaces.CardManagerEventListener;
import com.sylatix.mpsdk.interfaces.CdCvmStatusProvider;
import com.sylatix.mpsdk.interfaces.CredentialsAccessibilityPolicy;
import com.sylatix.mpsdk.interfaces.McbpV1ToMcbpV2ProfileMappingDefaults;
import com.sylatix.mpsdk.interfaces.TransactionEventListener;
import com.sylatix.mpsdk.utils.TimeUtils;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * <p>
 * The CardManagerImpl class is an implementation of CardManager interface exposed from Mastercard Cloud-Based Payment
 * SDK which is responsible to handle all the tasks related to all the cards : <br>
 * <ul>
 * <li>Provision card</li>
 * <li>Delete card</li>
 * <li>Suspend card</li>
 * <li>Activate card</li>
 * <li>Replenish card credentials</li>
 * <li>Pin management of cards</li>
 * </ul>
 * </p>
 * <p>
 * This class is also responsible to do all the building card related operations whenever
 * <code>getCardById()</code> gets called.
 * </p>
 *
 * @see CardManager
 */

public class CardManagerImpl implements CardManager, RemoteCommunicationEventListener {

	/**
	 * Database instance to handle data operations.
	 *
	 * @see McbpDataBase
	 */
	private final McbpDataBase mDatabase;

	/**
	 * RemoteCommunicationManager instance to request backend operations for
	 * calling card specific backend service related operations.
	 *
	 * @see RemoteCommunicationManager
	 */
	private final RemoteCommunicationManager mRemoteCommunicationManager;

	/**
	 * CardManagerEventListener instance used to propagate the backend service related callback progress.
	 *
	 * @see CardManagerEventListener
	 */
	private final CardManagerEventListener mCardManagerEventListener;

	/**
	 * CardBuilder instance provider.
	 *
	 * @see CardBuilder
	 */
	private final CardBuilder mCardBuilder;

	/**
	 * Policy used to replenish the transaction credentials.
	 *
	 * @see CredentialsReplenishmentPolicy
	 */
	private CredentialsReplenishmentPolicy mCredentialsReplenishmentPolicy;

	/**
	 * Wallet Level PIN flag.
	 */
	private final boolean mWalletLevelPin;

	/**
	 * Rollover in progress flag.
	 */
	private boolean isInteractionSuspended = false;

	/**
	 * LogUtils instance to trace the method calls.
	 */
	private LogUtils mLogUtils = LogUtils.getInstance("SDK | "+CardManagerImpl.class.getName());

	/**
	 * CardManagerImpl constructor.
	 *
	 * @param walletConsentManager           callback interface instance for Wallet Card Consent
	 * @param crypto                         orchestration interface for crypto provider
	 * @param database                       instance for data base
	 * @param walletAdviceManager            callback interface instance for Wallet Advice
	 * @param remoteCommunicationManager     instance to communicate with backend services
	 * @param cardManagerEventListener       listener for card management events
	 * @param transactionEventListener       listener for card transaction events
	 * @param walletLevelPin                 Wallet Level PIN mode flag
	 * @param credentialsReplenishmentPolicy policy to replenish the credentials
	 * @param cdCvmStatusProvider            callback interface for CD CVM status provider
	 * @param pdolList						 list of PDOL items to use for cards
	 * @param profileDefaults                set of default profile settings to use if not profile is supplied
	 * @see WalletAdviceManager
	 * @see RemoteCommunicationManager
	 * @see CardManagerEventListener
	 * @see CardBuilder
	 * @see McbpDataBase
	 * @see TransactionCrypto
	 * @see TransactionEventListener
	 * @see WalletConsentManager
	 * @see CredentialsReplenishmentPolicy
	 * @see CdCvmStatusProvider
	 * @see McbpV1ToMcbpV2ProfileMappingDefaults
	 * @see CredentialsAccessibilityPolicy
	 */
	public CardManagerImpl(WalletConsentManager walletConsentManager, TransactionCrypto crypto, McbpDataBase database,
						   WalletAdviceManager walletAdviceManager,RemoteCommunicationManager remoteCommunicationManager,
						   CardManagerEventListener cardManagerEventListener, TransactionEventListener transactionEventListener,
						   boolean walletLevelPin,CredentialsReplenishmentPolicy credentialsReplenishmentPolicy,
						   CdCvmStatusProvider cdCvmStatusProvider, List<DolEntry> pdolList, List<DolEntry> udolList,
						   PinDataProvider pinDataProvider, McbpV1ToMcbpV2ProfileMappingDefaults profileDefaults,
						   CredentialsAccessibilityPolicy credentialsAccessibilityPolicy, boolean emvOnlyMode) {

		mDatabase = database;
		mRemoteCommunicationManager = remoteCommunicationManager;
		mCardManagerEventListener = cardManagerEventListener;
		mCredentialsReplenishmentPolicy = credentialsReplenishmentPolicy;
		mWalletLevelPin = walletLevelPin;

		// The builder is given this manager, so cards it builds can call back into it. The
		// remaining settings are shared by every card the builder produces.
		mCardBuilder = new CardBuilder()
				.forCdcvmStatusProvider(cdCvmStatusProvider)
				.forCardManager(this)
				.forDatabase(database)
				.forRemoteCommunicationManager(remoteCommunicationManager)
				.forCrypto(crypto)
				.withAdviceManager(walletAdviceManager)
				.withWalletConsentManager(walletConsentManager)
				.withProfileDefaults(profileDefaults)
				.withPdolList(pdolList)
				.withUdolList(udolList)
				.withCardEventListener(transactionEventListener)
				.withWalletLevelPin(walletLevelPin)
				.withPinDataProvider(pinDataProvider)
				.withCredentialsAccessibilityPolicy(credentialsAccessibilityPolicy)
				.withEmvOnlyMode(emvOnlyMode);
	}

	/**
	 * CardManager interface methods implementation.
	 */

	@Override
	public String deleteCard(Card card) throws RolloverInProgressException {
        // Only sends the delete request to the backend, along with the current credential
        // statuses. Local data is removed later, in onDeleteCardSucceeded.
        mLogUtils.beginLog("deleteCard");

		verifyInteractionIsAllowed();

        mLogUtils.endLog("deleteCard");

		return mRemoteCommunicationManager.requestDeleteCard(card.getCardId(),getTransactionCredentialStatusForCard(card.getCardId()));
	}

	/**
	 * Builds the per-credential status list that accompanies a delete request for the card.
	 */
	private SingleUseKeyStatus[] getTransactionCredentialStatusForCard(String cardId) {
        mLogUtils.beginLog("getTransactionCredentialStatusForCard");

		mLogUtils.debugLog("cardId= "+cardId);

		List<String> transactionIdsList = mDatabase.getTransactionCredentialIdsForCardId(cardId);
		// The array has one slot per stored credential id. Slots for credentials that are skipped
		// below, or whose data does not deserialize, stay null.
		final SingleUseKeyStatus[] statuses = new SingleUseKeyStatus[transactionIdsList.size()];
		for (int i=0;i<transactionIdsList.size();i++) {
			final String transactionCredentailId = transactionIdsList.get(i);
			final byte[] serializedTransactionCreentail = mDatabase.getTransactionCredentialForCardId(cardId, transactionCredentailId);
			final String timeStamp = mDatabase.getTransactionCredentialTimeStampForCardId(cardId, transactionCredentailId);
			final int status;
			try {
				// A credential whose status cannot be read is skipped and leaves its slot null.
				status = mDatabase.getTransactionCredentialStatusForCardId(cardId, transactionCredentailId);
			} catch (final IllegalArgumentException e) {
				mLogUtils.debugLog("Unable to get TransactionCredentialStatus.");
				continue;
			}

			// Credentials in UNKNOWN status are left out of the report sent with the delete
			// request.
			if (status == SingleUseKeyStatus.Status.UNKNOWN.getValue()) {
				mLogUtils.debugLog("TransactionCredentialStatus= "+status);
				continue;
			}
			final SingleUseKey singleUseKey = SingleUseKeyImpl.fromValue(serializedTransactionCreentail);
			if(singleUseKey!=null) {
				// The status and timestamp are read once when the list is built; later database
				// changes are not reflected in this object.
				statuses[i] = new SingleUseKeyStatus() {
					@Override
					public String getStatus() {
						mLogUtils.debugLog("TransactionCredentialStatus= " + status);
						return SingleUseKeyStatus.Status.fromValue(status).toString();
					}

					@Override
					public int getAtc() {
						int atc = singleUseKey.getAtc();
						mLogUtils.debugLog("atc= "+atc);
						return atc;
					}

					// Reports the current time for UNUSED_ACTIVE credentials and for credentials
					// with no stored timestamp; every other status reports the stored value.
					@Override
					public String getTimestamp() {
						// UNUSED_ACTIVE transaction credential status must always have current time
						if (getStatus().equals(SingleUseKeyStatus.Status.UNUSED_ACTIVE.toString())
								|| timeStamp == null) {
							return TimeUtils.getFormattedDate(new Date(System.currentTimeMillis()));
						}
						return timeStamp;
					}

				};
			}
		}

		mLogUtils.endLog("getTransactionCredentialStatusForCard");

		return statuses;
	}

	@Override
	public void suspendCard(Card card) throws RolloverInProgressException {
        mLogUtils.beginLog("suspendCard");

		mLogUtils.debugLog("cardId= "+card.getCardId());

		verifyInteractionIsAllowed();
		// Only the stored card state changes; no backend request is made.
		mDatabase.saveCardStateByCardId(card.getCardId(), CardState.SUSPENDED.getValue());

        mLogUtils.endLog("suspendCard");
	}

	@Override
	public void activateCard(Card card) throws RolloverInProgressException {
        mLogUtils.beginLog("activateCard");

		mLogUtils.debugLog("cardId= "+card.getCardId());

		verifyInteractionIsAllowed();

		// Only the stored card state changes; no backend request is made.
		mDatabase.saveCardStateByCardId(card.getCardId(), CardState.ACTIVATED.getValue());

        mLogUtils.endLog("activateCard");
	}

    /**
     * CardManager interface's getAllCards method implementation.
     * Method is responsible to give the list of Cards stored in the database.
     *
     * @return list of Cards
     * @throws RolloverInProgressException
     * @see Card
     */
	@Override
	public List<Card> getAllCards() throws RolloverInProgressException {

		mLogUtils.beginLog("getAllCards");

		verifyInteractionIsAllowed();
		List<Card> cards = new ArrayList<>();

		List<String> cardIds = mDatabase.getAllCardIds();
		// The list can contain null entries when a stored id has no profile or its card fails to
		// build.
		for (String cardId : cardIds) {
			cards.add(getCardById(cardId));
		}
        mLogUtils.endLog("getAllCards");
		return cards;
	}

    /**
     * CardManager getCardById method implementation.
     * Method is responsible to create a Card object based on the card Id.
     *
     * @param cardId Card Id object
     * @return Card instance
     * @throws RolloverInProgressException
     * @see Card
     */

	@Override
	public Card getCardById(String cardId) throws RolloverInProgressException {
        mLogUtils.beginLog("getCardById");

		mLogUtils.debugLog("cardId= "+cardId);

		verifyInteractionIsAllowed();

		// A null or empty id returns null without a database lookup.
		if (!TextUtils.isEmpty(cardId)) {
			try {
				// A card object is built fresh from the stored profile on every call. A missing
				// profile returns null.
				byte[] serializedCardProfile = mDatabase.getCardProfileByCardId(cardId);
				if (serializedCardProfile != null) {
					// The same builder instance is reused for every card; the profile and id are
					// set on it just before each build.
					return mCardBuilder
							.withSerializedCardProfile(serializedCardProfile)
							.withCardId(cardId)
							.build();
				}
			} catch (GeneralSecurityException e) {
				mLogUtils.errorLog(e,"Error while building card");
				return null;
			} finally {
                mLogUtils.endLog("getCardById");
			}
		}

		return null;
	}
    /**
     * implementation of CardManager interface's <code>changeWalletPin</code> method.
     *
     * @param pinDataProvider object
     * @return PIN task ID
     * @throws RolloverInProgressException
     * @see PinDataProvider
     */
	@Override
	public String changeWalletPin(PinDataProvider pinDataProvider) throws RolloverInProgressException {
        mLogUtils.beginLog("changeWalletPin");

		// The rollover check comes first, so during a rollover this throws
		// RolloverInProgressException even in card-level PIN mode.
		verifyInteractionIsAllowed();
		// Wallet PIN operations are allowed only when the manager was built with wallet-level PIN;
		// otherwise IllegalStateException is thrown.
		if (!mWalletLevelPin) {
			IllegalStateException ex = new IllegalStateException("Cannot change wallet pin whilst in Card Level Pin Mode");
			mLogUtils.errorLog(ex,"error in changeWalletPin");
			throw ex;
		}

        mLogUtils.endLog("changeWalletPin");


        return mRemoteCommunicationManager.requestChangeWalletPin(pinDataProvider);
	}


	@Override
	public void deleteAllTransactionCredentials() throws RolloverInProgressException {
        mLogUtils.beginLog("deleteAllTransactionCredentials");

		// Only wallet-level PIN mode permits this. It discards unused credentials on all cards
		// locally and makes no backend request.
		if (!mWalletLevelPin) {
			IllegalStateException ex = new IllegalStateException("Cannot delete all transactions whilst in Card Level Pin Mode");
			mLogUtils.errorLog(ex,"error in deleteAllTransactionCredentials");
			throw ex;
		}
		updateTransactionCredentialsStatusUnusedDiscardedForAllCards();
        mLogUtils.endLog("deleteAllTransactionCredentials");
	}


	@Override
	public CredentialsReplenishmentPolicy getCredentialsReplenishmentPolicy() {
		return mCredentialsReplenishmentPolicy;
	}

	@Override
	public String setWalletPin(PinDataProvider pinDataProvider) throws RolloverInProgressException {
        mLogUtils.beginLog("setWalletPin");

		// Same ordering as changeWalletPin: the rollover check first, then the PIN mode check.
		verifyInteractionIsAllowed();
		if (!mWalletLevelPin) {
			IllegalStateException e = new IllegalStateException("Cannot change wallet pin whilst in Card Level Pin Mode");
			mLogUtils.errorLog(e,"error in setWalletPin");
			throw e;
		}

        mLogUtils.endLog("setWalletPin");

		return mRemoteCommunicationManager.requestSetWalletPin(pinDataProvider);
	}

	/**
	 * Implementation of RemoteCommunicationEventListener interface methods.
	 *
	 * @see RemoteCommunicationEventListener
	 */

	@Override
	public void onProvisionSucceeded(DigitizedCard digitizedCard, String cardId) {
        mLogUtils.beginLog("onProvisionSucceeded");

		mLogUtils.debugLog("cardId= "+cardId);

		try {
			DigitizedCardJson digitizedCardJson = new DigitizedCardJson();
			// get json string of digitized card
			byte[] serializedCardProfile = digitizedCardJson.getContent(digitizedCard);

			List<String> cardIds = mDatabase.getAllCardIds();
			// An id that is already stored is never overwritten. Instead the listener receives a
			// provision failure with DUPLICATE_CARD_RECEIVED. A null id list is treated as no
			// cards.
			if (cardIds != null && cardIds.contains(cardId)) {
				mLogUtils.debugLog("Duplicate card received");
				mCardManagerEventListener.onProvisionFailed("DUPLICATE_CARD_RECEIVED", "Duplicate card received", new DuplicateCardException("Duplicate card received"));
			} else {
				mDatabase.saveCardProfile(cardId, serializedCardProfile, digitizedCard.getVersion().toString());
				mCardManagerEventListener.onProvisionSucceeded(cardId);
			}
		} catch (GeneralSecurityException e) {
			mLogUtils.errorLog(e,"error in onProvisionSucceeded");

			mCardManagerEventListener.onProvisionFailed(ErrorCode.ROLLOVER_IN_PROGRESS.toString(),
					e.getMessage(), e);
		} finally {
            mLogUtils.endLog("onProvisionSucceeded");
        }
	}
    /**
     * Implementation of RemoteCommunicationEventListener interface's  onProvisionFailed method.
     *
     * @param taskId task id
     * @param errorCode error code
     * @param errorDescription error description
     * @param e exception
     * @see RemoteCommunicationEventListener
     *
     */
	@Override
	public void onProvisionFailed(String taskId, String errorCode, String errorDescription, Exception e) {
        mLogUtils.beginLog("onProvisionFailed");

		mLogUtils.debugLog("errorCode= "+errorCode);

		// Forwards the failure to the listener without the task id.
		mCardManagerEventListener.onProvisionFailed(errorCode, errorDescription, e);

        mLogUtils.endLog("onProvisionFailed");
	}

	@Override
	public void onReProvisionSucceeded(DigitizedCard digitizedCard, String cardId) {
        mLogUtils.beginLog("onReProvisionSucceeded");

		mLogUtils.debugLog("cardId= "+cardId);

		try {
			DigitizedCardJson digitizedCardJson = new DigitizedCardJson();
			// get json string of digitized card
			byte[] serializedCardProfile = digitizedCardJson.getContent(digitizedCard);
			List<String> cardIds = mDatabase.getAllCardIds();
			// Holds the database lock while the profile is written and the card's credentials are
			// wiped. The card id list used for the update-or-save choice is read before the lock
			// is taken.
			synchronized (mDatabase) {
				// A card id that already exists gets its profile replaced; otherwise the profile
				// is saved as a new card.
				if (cardIds !=null && cardIds.contains(cardId)) {
					mLogUtils.debugLog("re-provision");
					mDatabase.updateCardProfile(cardId, serializedCardProfile, digitizedCard.getVersion().toString());
				} else{
					mDatabase.saveCardProfile(cardId, serializedCardProfile, digitizedCard.getVersion().toString());
				}
				// Stored credentials are removed whether the profile was new or replaced, so none
				// remain from before the re-provision.
				mDatabase.wipeTransactionCredentialsForCardId(cardId);
			}

			mCardManagerEventListener.onReProvisionSucceeded(cardId);
		} catch (GeneralSecurityException e) {
			mLogUtils.errorLog(e,"error in onReProvisionSucceeded");

			mCardManagerEventListener.onReProvisionFailed(cardId, ErrorCode.ROLLOVER_IN_PROGRESS.toString(),
					e.getMessage(), e);
		} finally {
            mLogUtils.endLog("onReProvisionSucceeded");
        }
	}
    /**
     * Implementation of RemoteCommunicationEventListener interface's  onReProvisionFailed method.
     *
     * @param taskId task id
     * @param errorCode error code
     * @param errorDescription error description
     * @param e exception
     * @see RemoteCommunicationEventListener
     *
     */
	@Override
	public void onReProvisionFailed(String taskId, String errorCode, String errorDescription, Exception e) {
        mLogUtils.beginLog("onReProvisionFailed");

		mLogUtils.debugLog("errorCode= "+errorCode);

		// Unlike provision failures, the task id is forwarded to the listener here.
		mCardManagerEventListener.onReProvisionFailed(taskId, errorCode, errorDescription, e);

        mLogUtils.endLog("onReProvisionFailed");
	}

	@Override
	public void onSetCardPinSucceeded(String cardId) {
        mLogUtils.beginLog("onSetCardPinSucceeded");

		mLogUtils.debugLog("cardId= "+cardId);

		// Credentials are discarded before the listener is notified, so the listener never sees
		// keys that were issued under the old PIN.
		updateTransactionCredentialsStatusUnusedDiscardedForCardId(cardId);
		mCardManagerEventListener.onSetCardPinSucceeded(cardId);

        mLogUtils.endLog("onSetCardPinSucceeded");
	}

    /**
     * Implementation of RemoteCommunicationEventListener interface's  onSetCardPinFailed method.
     *
     * @param errorStatusCode  error status code object
     * @param errorDescription error description
     * @param e                exception
     * @see RemoteCommunicationEventListener
     *
     */

	@Override
	public void onSetCardPinFailed(String taskId, int errorStatusCode, String errorReasonCode, String errorDescription, Exception e) {
        mLogUtils.beginLog("onSetCardPinFailed");

		mLogUtils.debugLog("cardId= "+taskId);
		mLogUtils.debugLog("errorCode= "+errorReasonCode);

		mCardManagerEventListener.onSetCardPinFailed(taskId, errorStatusCode, errorReasonCode, errorDescription, e);

        mLogUtils.endLog("onSetCardPinFailed");
	}
    /**
     * Implementation of RemoteCommunicationEventListener interface's  onSetWalletPinFailed method.
     *
     * @param errorStatusCode  error status code
     * @param errorDescription error description
     * @param e                exception
     * @see RemoteCommunicationEventListener
     *
     */
	@Override
	public void onSetWalletPinFailed(int errorStatusCode, String errorReasonCode, String errorDescription, Exception e) {
        mLogUtils.beginLog("onSetCardPinFailed");

		mLogUtils.debugLog("errorCode= "+errorReasonCode);

		mCardManagerEventListener.onSetWalletPinFailed(errorStatusCode, errorReasonCode, errorDescription, e);

        mLogUtils.endLog("onSetCardPinFailed");
	}
    /**
     * Implementation of RemoteCommunicationEventListener interface's  onChangeCardPinFailed method.
     *
     * @param cardId               card id object
     * @param errorStatusCode      error status code
     * @param errorDescription     error description
     * @param e                    exception
     * @see RemoteCommunicationEventListener
     *
     */
	@Override
	public void onChangeCardPinFailed(String cardId, int errorStatusCode, String errorReasonCode, String errorDescription, Exception e) {
        mLogUtils.beginLog("onChangeCardPinFailed");

		mLogUtils.debugLog("errorCode= "+errorReasonCode);

		mCardManagerEventListener.onChangeCardPinFailed(cardId, errorStatusCode, errorReasonCode, errorDescription, e);

        mLogUtils.endLog("onChangeCardPinFailed");
	}

	@Override
	public void onChangeWalletPinFailed(int errorStatusCode, String errorReasonCode, String errorDescription, Exception e) {
        mLogUtils.beginLog("onChangeWalletPinFailed");

		mLogUtils.debugLog("errorCode= "+errorReasonCode);

		mCardManagerEventListener.onChangeWalletPinFailed(errorStatusCode, errorReasonCode, errorDescription, e);

        mLogUtils.endLog("onChangeWalletPinFailed");
	}

	@Override
	public void onChangeCardPinSucceeded(String cardId) {
        mLogUtils.beginLog("onChangeCardPinSucceeded");

		mLogUtils.debugLog("cardId= "+cardId);

		// Same order as for a set card PIN: discard unused credentials for this card first, then
		// notify.
		updateTransactionCredentialsStatusUnusedDiscardedForCardId(cardId);
		mCardManagerEventListener.onChangeCardPinSucceeded(cardId);

        mLogUtils.endLog("onChangeCardPinSucceeded");
	}

	@Override
	public void onChangeWalletPinSucceeded() {
        mLogUtils.beginLog("onChangeWalletPinSucceeded");

		// Changing the wallet PIN discards the unused credentials of every card, not just one.
		updateTransactionCredentialsStatusUnusedDiscardedForAllCards();
		mCardManagerEventListener.onChangeWalletPinSucceeded();

        mLogUtils.endLog("onChangeWalletPinSucceeded");
	}

	@Override
	public void onSetWalletPinSucceeded() {
        mLogUtils.beginLog("onChangeWalletPinFailed");

		updateTransactionCredentialsStatusUnusedDiscardedForAllCards();
		mCardManagerEventListener.onSetWalletPinSucceeded();

        mLogUtils.endLog("onChangeWalletPinFailed");
	}
    /**
     * Implementation of RemoteCommunicationEventListener interface's  onReplenishSucceeded method.
     *
     * @param cardId                card ID object
     * @param taskId                task Id
     * @param singleUseKeys_forCard List of SingleUseKey instance for provided card ID
     * @see RemoteCommunicationEventListener
     *
     */
	@Override
	public void onReplenishSucceeded(String cardId, String taskId, List<SingleUseKey> singleUseKeys_forCard) {
        mLogUtils.beginLog("onReplenishSucceeded");

		mLogUtils.debugLog("cardId= "+cardId);

		// Collects every stored credential whose status is anything other than UNUSED_ACTIVE.
		// Those are wiped below, while the unused active ones are kept alongside the new keys.
		List<String> transactionCredentialObsolete = new ArrayList<>();
		List<String> transactionCredentialIdList = mDatabase.getTransactionCredentialIdsForCardId(cardId);
		for (String transactionCredentialId : transactionCredentialIdList) {
			try {
				int status = mDatabase.getTransactionCredentialStatusForCardId(cardId, transactionCredentialId);
				if (status != SingleUseKeyStatus.Status.UNUSED_ACTIVE.getValue()) {
					transactionCredentialObsolete.add(transactionCredentialId);
				}
			} catch (final IllegalArgumentException e) {
				mLogUtils.debugLog("Unable to get TransactionCredentialStatus.");
			}
		}
		// With a null key list nothing is wiped or saved, and the listener is told that 0 keys
		// arrived. An empty list still runs the wipe of obsolete credentials, just with no new
		// ones.
		if (singleUseKeys_forCard != null) {

			List<TransactionCredentialInfo> newTransactionCredentialsInfo = new ArrayList<>();
			for (final SingleUseKey singleUseKey : singleUseKeys_forCard) {
				String transactionCredentialId;
				String credentialTimeStamp;
				String atc = Integer.toHexString(singleUseKey.getAtc());
				// Left-pads the hex ATC to four digits. For an ATC of 26, toHexString gives "1a",
				// "0000".substring(2) gives "00", and the result is "001a", so the credential id
				// becomes cardId + "001a" + "000000". An ATC above 0xFFFF gives more than four hex
				// digits, and substring then throws StringIndexOutOfBoundsException.
				atc = "0000".substring(atc.length()) + atc;
				// The credential id is the card id followed by a fixed-width ATC and a constant
				// suffix, so ids for one card differ only in their ATC part.
				transactionCredentialId = cardId + atc + "000000";
				// Each new credential is stamped with the time it is stored here, not a time
				// supplied with the key.
				credentialTimeStamp = TimeUtils.getFormattedDate(new Date(System.currentTimeMillis()));
				newTransactionCredentialsInfo.add(createTransactionCredentialInfo(cardId, transactionCredentialId, credentialTimeStamp,
						createTransactionCredential(singleUseKey,transactionCredentialId,credentialTimeStamp)));
			}

			String cardProfileVersion = mDatabase.getCardProfileVersionByCardId(cardId);
			// Obsolete credentials are removed and new ones saved in a single database call,
			// tagged with the card's current profile version.
			mDatabase.wipeOldAndSaveNewTransactionCredentialsForCardId(cardId, transactionCredentialObsolete, cardProfileVersion,
					newTransactionCredentialsInfo );
		}

		mCardManagerEventListener.onReplenishSucceeded(cardId,
				singleUseKeys_forCard == null ? 0 : singleUseKeys_forCard.size());

        mLogUtils.endLog("onReplenishSucceeded");
	}
    /**
     * Implementation of RemoteCommunicationEventListener interface's  onReplenishFailed method.
     *
     * @param cardId           card ID object
     * @param taskId           task ID
     * @param errorCode        error code
     * @param errorDescription error description
     * @param e                exception
     * @see RemoteCommunicationEventListener
     *
     */
	@Override
	public void onReplenishFailed(String cardId, String taskId, String errorCode, String errorDescription, Exception e) {
        mLogUtils.beginLog("onReplenishFailed");

		mLogUtils.debugLog("cardId= "+cardId);
		mLogUtils.debugLog("errorCode= "+errorCode);

		// The task id is not forwarded; the listener receives the card id instead.
		mCardManagerEventListener.onReplenishFailed(cardId, errorCode, errorDescription, e);

        mLogUtils.endLog("onReplenishFailed");
	}
    /**
     * Implementation of RemoteCommunicationEventListener interface's  onDeleteCardFailed method.
     *
     * @param cardId           card ID object
     * @param taskId           task ID
     * @param errorCode        error code
     * @param errorDescription error description
     * @param e                exception
     * @see RemoteCommunicationEventListener
     *
     */
	@Override
	public void onDeleteCardFailed(String cardId, String taskId, String errorCode, String errorDescription, Exception e) {
        mLogUtils.beginLog("onDeleteCardFailed");

		mLogUtils.debugLog("cardId= "+cardId);
		mLogUtils.debugLog("errorCode= "+errorCode);

		mCardManagerEventListener.onDeleteCardFailed(cardId, errorCode, errorDescription, e);

        mLogUtils.endLog("onDeleteCardFailed");
	}
    /**
     * Implementation of RemoteCommunicationEventListener interface's  onDeleteCardSucceeded method.
     *
     * @param cardId card ID object
     * @param taskId task ID
     * @see RemoteCommunicationEventListener
     *
     */
	@Override
	public void onDeleteCardSucceeded(String cardId, String taskId) {
        mLogUtils.beginLog("onDeleteCardSucceeded");

		mLogUtils.debugLog("cardId= "+cardId);

		// Removes transaction logs and credentials before the card profile itself, so no
		// card-linked rows are left once the profile is gone.
		mDatabase.wipeTransactionLogsForCardId(cardId);
		mDatabase.wipeTransactionCredentialsForCardId(cardId);
		mDatabase.wipeCardProfileAndRelatedData(cardId);

		mCardManagerEventListener.onDeleteCardSucceeded(cardId);

        mLogUtils.endLog("onDeleteCardSucceeded");
	}
    /**
     * Implementation of RemoteCommunicationEventListener interface's  onGetTaskStatusSucceeded method.
     *
     * @param taskStatus task status
     * @see RemoteCommunicationEventListener
     *
     */
	@Override
	public void onGetTaskStatusSucceeded(String taskStatus) {
        mLogUtils.beginLog("onGetTaskStatusSucceeded");

		mLogUtils.debugLog("taskStatus= "+taskStatus);

		mCardManagerEventListener.onGetTaskStatusSucceeded(taskStatus);

        mLogUtils.endLog("onGetTaskStatusSucceeded");
	}
    /**
     * Implementation of RemoteCommunicationEventListener interface's  onGetTaskStatusFailed method.
     *
     * @param errorCode        error code  for failure
     * @param errorDescription error description for failure
     * @param e                exception object
     * @see RemoteCommunicationEventListener
     *
     */
	@Override
	public void onGetTaskStatusFailed(String errorCode, String errorDescription, Exception e) {
        mLogUtils.beginLog("onGetTaskStatusFailed");

		mLogUtils.debugLog("errorCode= "+errorCode);

		mCardManagerEventListener.onGetTaskStatusFailed(errorCode, errorDescription, e);

        mLogUtils.endLog("onGetTaskStatusFailed");
	}
    /**
     * Implementation of RemoteCommunicationEventListener interface's  onGetSystemHealthFailed method.
     *
     * @param errorCode        error code object
     * @param errorDescription error description
     * @param e                exception
     * @see RemoteCommunicationEventListener
     *
     */
	@Override
	public void onGetSystemHealthFailed(String errorCode, String errorDescription, Exception e) {
        mLogUtils.beginLog("onGetSystemHealthFailed");

		mLogUtils.debugLog("errorCode= "+errorCode);

		mCardManagerEventListener.onGetSystemHealthFailed(errorCode, errorDescription, e);

        mLogUtils.endLog("onGetSystemHealthFailed");
	}
    /**
     * Implementation of RemoteCommunicationEventListener interface's  onGetSystemHealthSucceeded method.
     *
     * @see RemoteCommunicationEventListener
     *
     */
	@Override
	public void onGetSystemHealthSucceeded() {
        mLogUtils.beginLog("onGetSystemHealthSucceeded");

		mCardManagerEventListener.onGetSystemHealthSucceeded();
        mLogUtils.errorLog("onGetSystemHealthSucceeded");
	}
    /**
     * Implementation of RemoteCommunicationEventListener interface's  onCardPinReset method.
     *
     * @see RemoteCommunicationEventListener
     *
     */
	@Override
	public void onCardPinReset(String cardId) {
        mLogUtils.beginLog("onCardPinReset");

		mLogUtils.debugLog("cardId= "+cardId);

		// A card PIN reset discards that card's unused credentials before reporting completion.
		updateTransactionCredentialsStatusUnusedDiscardedForCardId(cardId);
		mCardManagerEventListener.onResetCardPinCompleted(cardId);

        mLogUtils.endLog("onCardPinReset");
	}
    /**
     * Implementation of RemoteCommunicationEventListener interface's  onWalletPinReset method.
     *
     * @see RemoteCommunicationEventListener
     *
     */
	@Override
	public void onWalletPinReset() {
        mLogUtils.beginLog("onWalletPinReset");

		// A wallet PIN reset discards the unused credentials of all cards before reporting
		// completion.
		updateTransactionCredentialsStatusUnusedDiscardedForAllCards();
		mCardManagerEventListener.onResetWalletPinCompleted();

        mLogUtils.endLog("onWalletPinReset");
	}

	@Override
	public void onRequestSessionSuccess() {
        mLogUtils.beginLog("onRequestSessionSuccess");

		mCardManagerEventListener.onRequestSessionSucceeded();

        mLogUtils.endLog("onRequestSessionSuccess");
	}

	@Override
	public void onRequestSessionFailed(String errorCode, String errorDescription, Exception exception) {
        mLogUtils.beginLog("onRequestSessionFailed");

		mLogUtils.debugLog("errorCode= "+errorCode);

		mCardManagerEventListener.onRequestSessionFailed(errorCode, errorDescription, exception);

        mLogUtils.endLog("onRequestSessionFailed");
	}
    /**
     * Implementation of RemoteCommunicationEventListener interface's  onChangeCardMobilePinStarted method.
     *
     * @param cardId Card ID object
     * @param taskId PIN task ID
     *
     * @see RemoteCommunicationEventListener
     *
     */
	@Override
	public void onChangeCardMobilePinStarted(String cardId, String taskId) {
        mLogUtils.beginLog("onChangeCardMobilePinStarted");

		mLogUtils.debugLog("cardId= "+cardId);

		mCardManagerEventListener.onChangeCardMobilePinStarted(cardId, taskId);

        mLogUtils.endLog("onChangeCardMobilePinStarted");
	}
    /**
     * Implementation of RemoteCommunicationEventListener interface's  onChangeWalletMobilePinStarted method.
     *
     * @param taskId PIN task ID
     *
     * @see RemoteCommunicationEventListener
     *
     */
	@Override
	public void onChangeWalletMobilePinStarted(String taskId) {
        mLogUtils.beginLog("onChangeWalletMobilePinStarted");

		mLogUtils.debugLog("taskId= "+taskId);

		mCardManagerEventListener.onChangeWalletMobilePinStarted(taskId);

        mLogUtils.endLog("onChangeWalletMobilePinStarted");
	}

	@Override
	public void onReProvisionStarted(String cardId) {
        mLogUtils.beginLog("onReProvisionStarted");

		mLogUtils.debugLog("card id = "+cardId);

		mCardManagerEventListener.onReProvisionStarted(cardId);

        mLogUtils.endLog("onReProvisionStarted");
	}

    /**
     *  Method is used for managing the rollover, it suspends all the interactions for the time rollover process
     *  is taking place.
     */

	public void suspendInteractions() {
        mLogUtils.beginLog("suspendInteractions");
		// Stays set until resumeInteractions is called; nothing else clears it.
		isInteractionSuspended = true;
        mLogUtils.endLog("suspendInteractions");
	}

    /**
     *  Method is used for managing the rollover, it resumes all the interactions after rollover process is
     *  concluded.
     */
	public void resumeInteractions() {
        mLogUtils.beginLog("resumeInteractions");
		isInteractionSuspended = false;
        mLogUtils.endLog("resumeInteractions");
	}

	// Helper methods

    /**
     * Helper method to manage rollover .
     * Method checks if any rollover process is in progress, thereby allows or blocks subsequent transactions.
     *
     * @throws RolloverInProgressException
     * @see RolloverInProgressException
     */
	private void verifyInteractionIsAllowed() throws RolloverInProgressException {
        // Every public card operation that calls this throws RolloverInProgressException while
        // suspendInteractions is in effect. The remote communication callbacks do not call it, so
        // they still update the database during a rollover.
        mLogUtils.beginLog("verifyInteractionIsAllowed");
		if (isInteractionSuspended) {
			RolloverInProgressException ex = new RolloverInProgressException("Rollover in progress");
			mLogUtils.errorLog(ex,"error in verifyInteractionIsAllowed");
			throw ex;
		}
        mLogUtils.endLog("verifyInteractionIsAllowed");
	}

	/**
	 * Applies the per-card discard to every stored card. A null or empty id list does nothing.
	 */
	private void updateTransactionCredentialsStatusUnusedDiscardedForAllCards() {
        mLogUtils.beginLog("updateTransactionCredentialsStatusUnusedDiscardedForAllCards");

		List<String> cardIds = mDatabase.getAllCardIds();
		if (cardIds != null && !cardIds.isEmpty()) {
			for(String cardId : cardIds) {
				updateTransactionCredentialsStatusUnusedDiscardedForCardId(cardId);
			}
		}
        mLogUtils.endLog("updateTransactionCredentialsStatusUnusedDiscardedForAllCards");
	}

	/**
	 * Marks every UNUSED_ACTIVE credential of the card as UNUSED_DISCARDED with the current time.
	 * Credentials in other states are left as they are, and so are credentials whose status cannot
	 * be read.
	 */
	private void updateTransactionCredentialsStatusUnusedDiscardedForCardId(String cardId) {
        mLogUtils.beginLog("updateTransactionCredentialsStatusUnusedDiscardedForCardId");

		mLogUtils.debugLog("cardId= "+cardId);

		List<String> transactionCredentialIdList = mDatabase.getTransactionCredentialIdsForCardId(cardId);
		for (String transactionCredentialId : transactionCredentialIdList) {
			SingleUseKeyStatus.Status status;
			try {
				status = SingleUseKeyStatus.Status.fromValue(mDatabase.getTransactionCredentialStatusForCardId(cardId, transactionCredentialId));
			} catch (final IllegalArgumentException e) {
				mLogUtils.debugLog("Unable to get TransactionCredentialStatus.");
				// Unreadable statuses are skipped instead of aborting the pass over the remaining
				// credentials.
				continue;
			}
			final byte[] serializedTransactionCredential = mDatabase.getTransactionCredentialForCardId(cardId, transactionCredentialId);
			if (status == SingleUseKeyStatus.Status.UNUSED_ACTIVE) {
				final SingleUseKey singleUseKey = SingleUseKeyImpl.fromValue(serializedTransactionCredential);
				// A credential whose stored bytes do not deserialize keeps its UNUSED_ACTIVE
				// status, because the update is keyed by the ATC read from the key.
				if (singleUseKey != null) {
					String credentialTimeStamp = TimeUtils.getFormattedDate(new Date(System.currentTimeMillis()));
					mDatabase.updateTransactionCredentialStatusForCardId(
							cardId, singleUseKey.getAtc(), SingleUseKeyStatus.Status.UNUSED_DISCARDED.getValue(), credentialTimeStamp);
				}
			}
		}
        mLogUtils.endLog("updateTransactionCredentialsStatusUnusedDiscardedForCardId");
	}

	private SingleUseKey createTransactionCredential(final SingleUseKey singleUseKey,final String credentialId,final String credentailTimeStamp) {
        mLogUtils.beginLog("createTransactionCredential");
		mLogUtils.debugLog("credentialId= "+credentialId);
		mLogUtils.debugLog("credentialTimeStamp= "+credentailTimeStamp);

		// Wraps the received key under the id and timestamp computed during replenishment. Key
		// material, ATC and status changes are delegated to the wrapped key.
		final SingleUseKey transactionCredential = new SingleUseKey() {
			private String transactionCredentialId = credentialId;
			private String credentialTimeStamp = credentailTimeStamp;

			@Override
			public String getId() {
				return transactionCredentialId;
			}

			@Override
			public byte[] getInfo() {
				// Fixed value returned for every credential created here.
				return ByteArray.of("56").getBytes();
			}

			@Override
			public byte[] getSukContactlessUmd() {
				return singleUseKey.getSukContactlessUmd();
			}

			@Override
			public byte[] getSukRemotePaymentUmd() {
				return singleUseKey.getSukRemotePaymentUmd();
			}

			@Override
			public byte[] getSessionKeyContactlessMd() {
				return singleUseKey.getSessionKeyContactlessMd();
			}

			@Override
			public byte[] getSessionKeyRemotePaymentMd() {
				return singleUseKey.getSessionKeyRemotePaymentMd();
			}

			@Override
			public byte[] getSessionKeyContactlessUmd() {
				return singleUseKey.getSessionKeyContactlessUmd();
			}

			@Override
			public byte[] getSessionKeyRemotePaymentUmd() {
				return singleUseKey.getSessionKeyRemotePaymentUmd();
			}

			@Override
			public byte[] getIdn() {
				return singleUseKey.getIdn();
			}

			@Override
			public int getAtc() {
				return singleUseKey.getAtc();
			}

			@Override
			public byte[] getHash() {
				// Fixed value returned for every credential created here.
				return ByteArray.of("0000").getBytes();
			}

			@Override
			public void setStatus(int status) {
				singleUseKey.setStatus(status);
			}

			@Override
			public String getTimestamp() {
				return credentialTimeStamp;
			}

			@Override
			public void wipe() {

			}
		};
        mLogUtils.endLog("createTransactionCredential");

		return transactionCredential;
	}

	private TransactionCredentialInfo createTransactionCredentialInfo(final String cardId, final String transactionCredentialId, final String credentialTimeStamp,final SingleUseKey transactionCredential) {
        mLogUtils.beginLog("createTransactionCredentialInfo");
		// Describes a freshly received credential; its status is always reported as UNUSED_ACTIVE.
		TransactionCredentialInfo transactionCredentialInfo = new TransactionCredentialInfo() {

			private String tokenUniqueReference = cardId;
			private String tcId = transactionCredentialId;

			@Override
			public String getCardId() {
				return tokenUniqueReference;
			}

			@Override
			public String getTransactionCredentialId() {
				return tcId;
			}

			@Override
			public int getTransactionCredentialStatus() {
				return SingleUseKeyStatus.Status.UNUSED_ACTIVE.getValue();
			}

			// The ATC is taken from the credential, which delegates to the key received from the
			// backend.
			@Override
			public int getAtc() {
				return transactionCredential.getAtc();
			}

			@Override
			public String getTimeStamp() {
				return credentialTimeStamp;
			}

			@Override
			public byte[] getSerializedTransactionCredential() {
				// Serializes the credential anew on every call.
				return SingleUseKeyImpl.serialize(transactionCredential);
			}
		};
        mLogUtils.endLog("transactionCredentialInfo");
		return transactionCredentialInfo;
	}
}
