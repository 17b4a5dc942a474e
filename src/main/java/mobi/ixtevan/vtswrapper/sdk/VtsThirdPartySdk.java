package mobi.ixtevan.vtswrapper.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Semaphore;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import mobi.ixtevan.crypto.FOOWBC;
import mobi.ixtevan.hcebasewrapper.models.dto.tokenize.ExpirationDate;
import mobi.ixtevan.hcebasewrapper.object.HceCard;
import mobi.ixtevan.hcebasewrapper.util.CommonUtils;
import mobi.ixtevan.hcebasewrapper.util.CryptoUtils;
import mobi.ixtevan.hcebasewrapper.util.LoggerHelper;
import mobi.ixtevan.vtswrapper.sdk.crypto.FooVtsCryptoEngineCipher;
import mobi.ixtevan.vtswrapper.sdk.exception.InitializeException;
import mobi.ixtevan.vtswrapper.sdk.models.cvm.CvmMode;
import mobi.ixtevan.vtswrapper.sdk.models.cvm.CvmPriority;
import mobi.ixtevan.vtswrapper.sdk.models.cvm.VerifyingEntity;
import mobi.ixtevan.vtswrapper.sdk.models.cvm.VerifyingType;
import mobi.ixtevan.vtswrapper.sdk.models.dto.enrolldevice.EncDevicePersoData;
import mobi.ixtevan.vtswrapper.sdk.models.dto.provisiontoken.ProvisionResponse;
import mobi.ixtevan.vtswrapper.sdk.models.dto.provisiontoken.TokenInfo;
import mobi.ixtevan.vtswrapper.sdk.models.dto.replenish.ReplenishAckRequest;
import mobi.ixtevan.vtswrapper.sdk.models.dto.replenish.ReplenishRequest;
import mobi.ixtevan.vtswrapper.sdk.models.token.TokenData;
import mobi.ixtevan.vtswrapper.sdk.models.token.TokenStatus;
import mobi.ixtevan.vtswrapper.sdk.util.data.DataManager;
import mobi.ixtevan.vtswrapper.sdk.util.device.DeviceUtil;
import mobi.ixtevan.vtswrapper.sdk.util.payment.PaymentUtil;
import mobi.ixtevan.vtswrapper.sdk.util.token.ReplenishmentUtil;
import mobi.ixtevan.vtswrapper.sdk.util.token.TokenUtil;

/**
 * This class describes the usage of VTS Third Party SDK.
 * User needs to first Initialize the SDK using VtsThirdPartySdk#initialize(Context)
 * <p>
 * VTS SDK mainly consists of two parts Device and Token Management and Payment.
 * </p>
 *
 * <h1>Device and Token Management</h1>
 *
 * <ul>
 * <li><b>Device Enrollment:</b> Device Enrollment is a one-time process that needs to be carried out as soon as
 *                  the application is installed. Following functions have to be used for the same.
 *  <ol>
 *      <li>{@link #prepareEnrollDevicePayload(Context, String)}. This function formats the sensitive details into
 *      encrypted JWE and returns the same.</li>
 *
 *      <li>Once {@code prepareEnrollDevicePayload} returns a valid JWE, this must be sent to Device Enrollment API.</li>
 *
 *      <li>{@link #onBoardDevicePerso(Context, EncDevicePersoData)}. Pass the encrypted response from
 *      Enroll Device Response to this function to complete Device enrollment process.</li>
 *  </ol>
 * </li>
 *
 * <li><b>Adding a Card:</b> Once Device Enrollment is done, you can proceed with addition of cards.
 *  <ol>
 *      <li>{@link #prepareEnrollPanPayload(Context, String, String, String, String, String, String, String, String)}
 *      formats the sensitive data into an encrypted JWE and returns the same.</li>
 *
 *      <li>Once {@code prepareEnrollPanPayload} returns a valid JWE, this must be sent to Enroll PAN API.</li>
 *
 *      <li>For next step in provisioning, user needs to get the consent from the Cardholder. Consent can be achieved
 *      by accepting terms and conditions from the user and presenting an OTP to the user on the registered mobile
 *      number during Enroll PAN Request. User has to enter this OTP.
 *  </ol>
 * </li>
 *
 * <li><b>Security Code Validation:</b> Now that the consent is received, the provisioning details are to be provided
 *  along with the OTP.
 *  <ol>
 *      <li>{@link #prepareProvisionTokenPayload(Context, String, String, String, String, String, String, String)}
 *      app formats the sensitive data into an encrypted JWE and returns the same.</li>
 *
 *      <li>Once {@code prepareProvisionTokenPayload} returns a valid JWE formatted details must be sent
 *      to ProvisionToken API.</li>
 *
 *      <li>In response to the ProvisionToken Request VTS will return another JWE which contains the details of
 *      the card that has been added. You can use this data to display the cards to the users. Pass this data
 *      to {@link #storeProvisionedToken(Context, ProvisionResponse, String)} to store this data in the device secure
 *      storage.</li>
 *  </ol>
 * </li>
 *
 * <li><b>Confirm Pan Enrollment:</b> Once the security code is validated, the card has to be activated before it can be
 *  used for payment.
 *  <ol>
 *      <li>{@link #prepareConfirmProvisionPayload(Context, String)}. This function formats the sensitive details into
 *      encrypted JWE and returns the same.</li>
 *
 *      <li>A valid response from {@code prepareConfirmProvisionPayload} must be sent to ConfirmProvision API.</li>
 *
 *      <li>Once the response to ConfirmProvision is received, the card needs to be selected before it can be used
 *      for payment. This can be done through {@link #selectCard(Context, HceCard)} .</li>
 *
 *      <li><b>Note:</b> CVM must be verified before card can be used for Payment.</li>
 *  </ol>
 * </li>
 *
 * <li><b>Card Life Cycle Management</b>:
 *  <ol>
 *      <li>Updating the Card/Token life cycle when the card state needs to be updated.
 *
 *      <li>{@link #prepareTokenLCMPayload(String, String, String)}. This function formats the sensitive details into
 *      encrypted JWE and returns the same.</li>
 *
 *      <li>A valid response from {@code prepareTokenLCMPayload} must be sent to Operate Token API.</li>
 *
 *      <li>Once the response to Operate Token is received, pass it to
 *      {@link #updateTokenStatus(android.content.Context, String, TokenStatus, String, ExpirationDate)} to update the
 *      status of the card on the device.</li>
 *  </ol>
 * </li>
 *
 * </ul>
 *
 * <h1>HCE Workflow</h1>
 * Following are the important API/flows associated with Payment Aspect of HCE
 * <ul>
 *  <li><b>Selecting a card for payment:</b> Once a user has selected a Virtual card/token (this selected card can
 *  be a salient feature of your UI; maybe a graphical representation of the Card/Token) for payment,
 *  the application must notify HCE SDK about the card to be used for the payment through the Select Card API.
 *
 *  <li><b>Verifying Cardholder:</b>- To Perform a payment,The cardholder must verify himself/herself via CVM.
 *  The SDK supports both Device and Online CVM.
 *  <ol>
 *      <li>If Device CVM is used, SDK apis will display menu to the user.</li>
 *
 *      <li>If Online CVM is used, your app must verify the details through Online Cardholder Verification API
 *      one of its own. Once this verification is complete you can pass the output of the API call
 *      to {@link #setCvmVerified(boolean)}.</li>
 *  </ol>
 *
 *  <li><b>Perform Payment</b>:- This activity needs to be done every time if you are trying to perform
 *  a Contactless payment
 *  <ol>
 *      <li>Build a Java HCE service using Android APIs.</li>
 *
 *      <li>Create an instance of {@link mobi.ixtevan.hcebasewrapper.HCEServicesController} in the service's
 *      {@code onCreate(com.android.hce.HostApduService)} method using
 *      {@link mobi.ixtevan.hcebasewrapper.HCEServicesController#getInstance(android.content.Context)}</li>
 *
 *      <li>Register a {@link BroadcastReceiver} service to receive the Transcation Complete/failed call backs
 *      from the payment apis. Once a payment is complete, the SDK will broadcast with the action
 *      {@link FooHCEConstants#TRANSACTION_COMPLETE}. On failure {@link FooHCEConstants#TRANSACTION_FAILED} will
 *      be sent.</li>
 *
 *      <li>To Process the APDU calls use {@link #processApdu(Context, HceCard, byte[])}.</li>
 *  </ol>
 * </ul>
 */
public class VtsThirdPartySdk {

  /**
   * This key can be used to get Transaction ID/VProvisionedTokenId from the
   * {@link mobi.ixtevan.hcebasewrapper.FooHCEConstants#TRANSACTION_FAILED} &
   * {@link mobi.ixtevan.hcebasewrapper.FooHCEConstants#TRANSACTION_COMPLETE} broadcasts object using
   * getExtras method.
   */
  public static final String EXTRA_VPROVISIONED_TOKEN_ID = "vprovisioned_token_id";

  public static final String EXTRA_TRANSACTION_PROVISIONID = "transaction_provision_id";

  /**
   * This constant is used to filter broadcasts using BroadcastReceiver
   * IntentFilter. When a card/token is replenished then a broadcasts is made with
   * this filter.
   */
  public static final String REPLENISH_FILTER = "visa_card_replenished";

  /**
   * This constant is used to filter broadcasts using BroadcastReceiver
   * IntentFilter. When card/token transaction limit is reached then a
   * broadcasts is made with this filter.
   */
  public static final String TRANSACTION_LIMIT_REACHED_FILTER = "foo_vts_transaction_limit_reached";

  /**
   * One permit used only with tryAcquire, so overlapping initialize calls never generate keys
   * twice. A call that finds the permit taken skips the key setup entirely instead of waiting for
   * it.
   */
  private static final Semaphore initializeLock = new Semaphore(1);

  /**
   * Null until the background task in initialize finishes or encryptWithKEK/decryptWithKEK loads
   * it lazily. It is replaced whenever initialize runs again.
   */
  public static FooVtsCryptoEngineCipher fooVtsCryptoEngineCipher;
  private static VtsThirdPartySdk instance;

  /**
   * Held only in memory on the singleton and not persisted. initialize resets it to false, so a
   * verification is lost on every initialize call.
   */
  private boolean cvmVerified = false;

  private CvmMode cvmMode = new CvmMode(VerifyingEntity.NO_CD_CVM, VerifyingType.NO_CD_CVM);

  /**
   * This is function is used to get an instance of VtsThirdPartySdk. SDK is
   * Singleton. Thus a single instance of of the class must be used to call
   * the SDK functions. If null, new Instance of the class is created and
   * returned.
   *
   * @return An instance of {@link VtsThirdPartySdk}.
   */
  public static VtsThirdPartySdk getInstance() {
    if (null == instance) {
      instance = new VtsThirdPartySdk();
    }
    return instance;
  }

  /**
   * This method will Initialize the HCE Account Token API wrapper.
   * This method does not initialise the HCE Service. This method must be called before
   * performing any other operation. Key material is prepared on a background task.
   * <p>
   * To complete the initialisation, also initialize the HCE Service APIs by calling
   * {@link mobi.ixtevan.hcebasewrapper.HCEServicesController#getInstance(Context)} after
   * this method is called in your Android HCE Service's {@link com.android.hce.HostApduService#onCreate} method.
   *
   * @param context - The application context
   */
  public static void initialize(final Context context) {

    // The same lazy creation as getInstance, so initialize also works when getInstance was never
    // called.
    if (null == instance) {
      instance = new VtsThirdPartySdk();
    }

    // Every initialize call overwrites the stored CVM priority with ONLINE_PIN, along with the
    // verified flag and mode below. A custom priority must therefore be set after initialize.
    instance.setCvmPriority(context, CvmPriority.ONLINE_PIN);
    instance.setCvmVerified(false);
    instance.setCvmVerificationMode(
        new CvmMode(VerifyingEntity.NO_CD_CVM, VerifyingType.NO_CD_CVM));
    // A first attempt on the calling thread, so the key exists as early as possible. A failure
    // here is only logged, and the background task below checks again.
    if (DataManager.get().getWbcKey(context) == null ||
        DataManager.get().getWbcKey(context).isEmpty()) {
      try {
        String wbcKey = FOOWBC.generateFOOKey();
        DataManager.get().setWbcKey(context, wbcKey);
      } catch (Exception e) {
        LoggerHelper.e("VTS", "wbc exception" + e.getMessage() + ':' + CommonUtils.getStackTrace(e),
            DataManager.get().isLogsEnabled(context), context);
      }
    }

    // Runs asynchronously, so initialize returns before the key material exists. Until
    // doInBackground completes, fooVtsCryptoEngineCipher may still be null.
    new AsyncTask<Void, Void, String>() {

      @Override
      protected String doInBackground(Void... params) {

        // If another initialize task holds the permit, this task does nothing and returns at once.
        if (initializeLock.tryAcquire()) {
          try {
            // The RSA pair is only created when no public key is stored. A stored pair is reused
            // across launches.
            if (DataManager.get().getPublicKeyForPersoData(context) == null
                || DataManager.get().getPublicKeyForPersoData(context).isEmpty()) {
              VtsThirdPartySdk.createPublicPrivateKeyPairsForPersoData(context);
            }
            String wbcKey;
            // A second check of the same key, in case the synchronous attempt above failed. This
            // time a failure aborts initialization with InitializeException instead of only being
            // logged.
            if (DataManager.get().getWbcKey(context) == null ||
                DataManager.get().getWbcKey(context).isEmpty()) {
              try {
                wbcKey = FOOWBC.generateFOOKey();
                DataManager.get().setWbcKey(context, wbcKey);
              } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException |
                  BadPaddingException | IllegalBlockSizeException | InvalidAlgorithmParameterException e) {
                throw new InitializeException(
                    "The VTS Third Party SDK cannot be initialized," + e.getMessage(), e);
              }

            }

            // This branch must run after the key above is ensured, because the KEK is stored
            // encrypted under that key.
            if (DataManager.get().getEncryptedKEK(context) == null
                || DataManager.get().getEncryptedKEK(context).isEmpty()) {
              // 16 random bytes give an AES-128 KEK. Its hex form, 32 characters, is what gets
              // encrypted and stored.
              SecretKey secretKey = new SecretKeySpec(CryptoUtils.getRandom(16), "AES");
              try {
                String encryptedKek = FOOWBC.encryptWithFOOKey(
                    CryptoUtils.byteArrayToHex(secretKey.getEncoded()),
                    DataManager.get().getWbcKey(context));
                DataManager.get().setEncryptedKEK(context, encryptedKek);
                // A new KEK is used straight from memory here. Only the else branch has to decrypt
                // a stored one.
                fooVtsCryptoEngineCipher = new FooVtsCryptoEngineCipher(secretKey, "VTSKEK",
                    context);
              } catch (GeneralSecurityException e) {
                throw new InitializeException(
                    "The VTS Third Party SDK cannot be initialized," + e.getMessage(), e);
              }
            } else {
              try {
                // A KEK is already stored, so it is decrypted with the stored key instead of being
                // generated. Replacing it would make data encrypted under the old KEK
                // undecryptable.
                initializeKek(context);
              } catch (GeneralSecurityException e) {
                throw new InitializeException(
                    "The VTS Third Party SDK cannot be initialized," + e.getMessage(), e);
              }
            }
          } finally {
            // Released in finally, so a thrown InitializeException does not block later initialize
            // calls.
            initializeLock.release();
          }
        }
        return null;
      }
    }.execute();
  }

  /**
   * Requires both an encrypted KEK and the key it was encrypted with to be stored already. Both
   * are produced by initialize.
   */
  private static void initializeKek(Context context) throws GeneralSecurityException {
    // The decrypted bytes are the hex text written during initialize, not the raw key.
    byte[] secretKeyHex = FOOWBC
        .decryptWithFOOKey(DataManager.get().getEncryptedKEK(context),
            DataManager.get().getWbcKey(context));
    // The hex digits are ASCII. For example, 32 hex characters decode back to the 16-byte AES key.
    byte[] secretKey = CryptoUtils.hexToByteArray(new String(secretKeyHex));
    SecretKeySpec secretKeySpec = new SecretKeySpec(secretKey, "AES");
    // The "VTSKEK" label matches the one used when the KEK is first created in initialize.
    fooVtsCryptoEngineCipher = new FooVtsCryptoEngineCipher(secretKeySpec, "VTSKEK", context);
  }

  /**
   * Produces a 2048-bit RSA pair. getEncoded gives the standard Java encodings: X.509 for the
   * public key and PKCS#8 for the private key. Both are stored as Base64.
   */
  private static void createPublicPrivateKeyPairsForPersoData(Context context) {
    try {
      final KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
      keyGen.initialize(2048);
      final KeyPair keyPair = keyGen.genKeyPair();
      String privateKey;
      String publicKey;

      byte[] privateKeyBytes = keyPair.getPrivate().getEncoded();
      // Base64.DEFAULT inserts line breaks, so anything that decodes these strings must accept
      // newlines.
      privateKey = Base64.encodeToString(privateKeyBytes, Base64.DEFAULT);

      byte[] publicKeyBytes = keyPair.getPublic().getEncoded();
      publicKey = Base64.encodeToString(publicKeyBytes, Base64.DEFAULT);

      // The public key is what initialize checks for presence, so it serves as the marker that the
      // pair exists.
      DataManager.get().setPublicKeyForPersoData(context, publicKey);
      DataManager.get().setPrivateKeyForPersoData(context, privateKey);

    } catch (NoSuchAlgorithmException e) {
      // On failure nothing is stored, so the public key stays empty and the next initialize call
      // tries again.
      e.printStackTrace();
    }
  }

  /**
   * Stores the given device id.
   */
  public void setDeviceId(Context context, String serviceId) {
    DataManager.get().setDeviceId(context, serviceId);
  }

  /**
   * This method is used to create Enroll Device API request payload. User need
   * to pass this output to Enroll Device API call. Response of above call needs
   * to be passed to {@link #onBoardDevicePerso(Context, EncDevicePersoData)} to
   * complete the Device Enrollment process.
   *
   * @param serviceId  Service Id.
   * @return returns encrypted payload to be used for Enroll Device Request.
   */
  public String prepareEnrollDevicePayload(Context context, String serviceId) {
    return DeviceUtil.getEnrollDevicePayload(context, serviceId);
  }

  /**
   * This method must be called once the Enroll Device Response is received
   * to complete the Device onBoarding process. The response data received from
   * Enroll Device API must be passed to this API call.
   *
   * @param encryptEnrollDeviceResponse Response received from Enroll Device API.
   */
  public void onBoardDevicePerso(Context context,
      EncDevicePersoData encryptEnrollDeviceResponse) {
    // The same enroll device response object is passed to both calls, first for the perso data and
    // then for the signing certificate.
    DeviceUtil.saveDevicePersoData(context, encryptEnrollDeviceResponse);
    DeviceUtil.saveSignCert(context, encryptEnrollDeviceResponse);
  }

  /**
   * This method is used to create Enroll Pan API request payload. User need
   * to pass this output to Enroll Pan API call. Response of above call needs
   * to be passed to {@link #prepareProvisionTokenPayload(Context, String, String, String, String, String, String, String)}
   * to proceed with the token provisioning.
   *
   * @param customerID          Identification number of the cardholder.
   * @param email               Primary email of the cardholder.
   * @param termAndConditionID  Unique identifier of the Terms and Conditions.
   * @param accountNumberSource The source where PAN value was obtained.
   * @param panSource           Source of the account.
   * @param accountNumber       Primary Account Number.
   * @param expirationDate      Expiration date of the payment card.
   * @param nameOnCard          Card Holder Name.
   * @return returns encrypted payload to be used for Enroll Pan Request.
   */
  public String prepareEnrollPanPayload(Context context, String customerID,
      String email, String termAndConditionID, String accountNumberSource,
      String panSource, String accountNumber,
      String expirationDate, String nameOnCard) {

    return TokenUtil.getEnrollPanPayload(context, customerID, email, termAndConditionID,
        accountNumberSource, panSource, accountNumber, expirationDate, nameOnCard);
  }

  /**
   * After successful Enroll Pan Request, the card needs to be provisioned.
   * This method will return an encrypted string which need to be
   * sent to provision token api.
   *
   * @param vPanEnrollmentID Enroll PAN API Response ID.
   * @param tokenRequestorID Token Requestor ID
   * @param passCode         One Time Password/Code sent to the user's
   *                         registered email/mobile number.
   * @param panExpDate       Card Expiry Date
   * @param deviceID         Device ID.
   * @return returns encrypted string which need to be sent to ProvisionToken API.
   */
  public String prepareProvisionTokenPayload(Context context,
      String vPanEnrollmentID, String tokenRequestorID, String assuranceData,
      String passCode, String panExpDate, String clientWalletAccountID,
      String deviceID) {
    return TokenUtil
        .getProvisionTokenPayload(context, vPanEnrollmentID, tokenRequestorID,
            assuranceData, passCode, panExpDate, clientWalletAccountID, deviceID);
  }

  /**
   * Once the provisioning is successful, you need to persist the provision data for the cardholder for further access.
   * You can achieve this by passing the provision response to this method.
   *
   * @param provisionResponse Payload for the card that is to be added.
   */
  public void storeProvisionedToken(Context context,
      final ProvisionResponse provisionResponse, final String appVersion) {
    TokenUtil.processProvisionResponse(context, provisionResponse, appVersion);
  }

  /**
   * Once the consumer is done adding a card through Enroll Pan flow, a call
   * must be made to ProvisionToken API to notify the card has been added. This
   * will return a list of card details(Token information).
   * <p>
   * At this point card needs to be activated.
   * <p>
   * This is achieved by calling Confirm Provision
   * API. This function will return a String which must be sent to Confirm Provision API.
   *
   * @param provisionId ProvisionId of an already Provisioned Token.
   * @return returns encrypted string which need to be sent to ConfirmProvision API.
   */
  public String prepareConfirmProvisionPayload(Context context, String provisionId) {
    return TokenUtil.getConfirmProvisionPayload(context, provisionId);
  }

  /**
   * Return the token data details for the given token id.
   *
   * @param tokenId - The provisioned token id.
   */
  public TokenData getTokenData(final Context context, final String tokenId) {
    return TokenUtil.getTokenData(context, tokenId);
  }

  /**
   * Return the token status for the given status code.
   *
   * @param statusCode - The token status code.
   */
  public TokenStatus getTokenStatus(final String statusCode) {
    return TokenStatus.getTokenStatus(statusCode);
  }

  /**
   * This method is used to create Operate Token API request payload. User need
   * to pass this output to Operate Token API call. Response of Operate Token
   * call needs to be passed to {@link #updateTokenStatus(Context, String, TokenStatus, String, ExpirationDate)} to
   * update the token status and other sensitive card details
   *
   * @param provisionId       Consent ID of an already Provisioned Token.
   * @param newTokenStatus    New Status of the token.
   * @param newTokenStatusNote Status note to identified the possible reason for state change
   * @return returns a String which must be passed to OperateToken API
   */
  public String prepareTokenLCMPayload(String provisionId, String newTokenStatus, String newTokenStatusNote) {
    return TokenUtil
        .getLcmTokenPayload(provisionId, newTokenStatus, newTokenStatusNote);
  }

  /**
   * This method must be called when Operate Token API is successful to update
   * the token status
   *
   * @param provisionId Consent ID of the Token
   * @param tokenStatus New Status of the token.
   * @param tokenData Token Data
   * @param expiryDate Expiry Date of the token/card.
   * @return To indicate whether the operation was successful or not.
   */
  public boolean updateTokenStatus(Context context, String provisionId,
      TokenStatus tokenStatus, String tokenData, ExpirationDate expiryDate) {
    return TokenUtil.updateTokenStatus(context, provisionId, tokenStatus, tokenData, expiryDate);
  }

  /**
   * Sets the CVM (Cardholder Verification Method) priority. The priority can
   * be either online pin or mobile device pin.
   *
   * @param context     - The application context
   * @param cvmPriority - The cvm priority should be either
   *                    {@link CvmPriority#ONLINE_PIN} or {@link CvmPriority#DEVICE_PIN}.
   */
  public void setCvmPriority(Context context, CvmPriority cvmPriority) {
    // Stored through DataManager, so unlike the CVM verified flag it persists. It is overwritten
    // with ONLINE_PIN on each initialize call.
    DataManager.get().setCVMPriority(context, cvmPriority.getValue());
  }

  /**
   * This method sets the verification of CVM to true/false. CVM must be
   * checked before user can make a Contactless payment. If the verification
   * of CVM fails, then this function must be called with value {@code
   * false}. If the Cardholder Verification status is successful then this
   * value must be set to {@code true}.
   *
   * @param cvmVerificationResult Status of the cardholder verification process.
   */
  public void setCvmVerified(boolean cvmVerificationResult) {
    cvmVerified = cvmVerificationResult;
  }

  /**
   * Returns the current Cardholder Verification status.
   *
   * @return - Returns the CVM verification status,{@code true} if the CVM
   * verification is successful else {@code false}.
   */
  public boolean isCvmVerified() {
    return cvmVerified;
  }

  /**
   * Sets the CVM verification mode. Some card might support only Online CVM
   * while others could support Offline CVM. The current CVM mode
   * will be used to select the Data EMV tags for Payment.
   *
   * @param cvmMode - The cvm mode can be Device or online CVM.
   */
  public void setCvmVerificationMode(CvmMode cvmMode) {
    // Kept only in memory and reset to NO_CD_CVM by initialize.
    this.cvmMode = cvmMode;
  }

  /**
   * Returns current CVM Verification Mode. Some card might support only
   * Online CVM while others could support Offline CVM. The current CVM mode
   * will be used to select the Data EMV tags for Payment.
   *
   * @return the cvm verification mode.
   */
  public CvmMode getCvmVerificationMode() {
    return cvmMode;
  }


  /**
   * This method is used to select a card for payment. Once a card is selected
   * to get payments done with the data only from the selected card.
   *
   * @param hceCard Card to be selected for contactless payment.
   */
  public void selectCard(Context context, final HceCard hceCard) {
    PaymentUtil.selectCardForPayment(context, hceCard);
  }

  /**
   * This method is used to de-select a card after transaction. After calling
   * {@link #selectCard(Context, HceCard)} if user wants to process APDU commands
   * other than selected card then this method must be used to deselect a card.
   */
  public void deselectCard(Context context) {
    // Clears the selection held in PaymentUtil, after which getSelectedCardId returns null.
    PaymentUtil.setSelectedToken(null);
  }

  /**
   * This method return the selected card id. Once card is selected for
   * payment it's token id will be returned by this method.
   *
   * @param serviceId Service Id.
   * @return returns selected card id, or {@code null} if no card is selected.
   */
  public String getSelectedCardId(Context context, String serviceId) {
    // Returns null when no token is selected. Otherwise it returns that token's provisioned token
    // id.
    return (PaymentUtil.getSelectedToken() != null) ? PaymentUtil
        .getSelectedToken().getvProvisionedTokenID() : null;
  }

  /**
   * ALL the Command APDUs received through the HCE Service must be sent to
   * this function. You must pass the response APDU, which is the output of
   * this method call, to the terminal device through the HCE Service response.
   *
   * @param hceCard    Card used for the contactless payment.
   * @param commandApdu commandApdu received from the POS terminal
   * @return returns the generated Response APDU.
   */
  public byte[] processApdu(Context context, HceCard hceCard, byte[] commandApdu) {
    return PaymentUtil.processCommandApdu(context, hceCard, commandApdu);
  }

  /**
   * This method is used to get the Replenishment Request object which can be
   * used to construct a replenish payload. It can be used to renew the keys
   * manually when the SDK did not start the replenish operation by itself.
   */
  public ReplenishRequest constructReplenishRequest(final Context context, final String configAppVersion) {
    return ReplenishmentUtil.getReplenishRequest(context, configAppVersion);
  }

  /**
   * This method must be used to process TokenInfo response received from
   * OperateToken API and update the token details on the device.
   *
   * @param tokenInfo The TokenInfo API response received from the OperateToken API.
   * @return TRUE on successful DataStore Update else false on failure.
   */
  public boolean processReplenishmentResponse(Context context, final String provisionId, final TokenInfo tokenInfo) {
    return ReplenishmentUtil.processReplenishmentResponse(context, provisionId, tokenInfo);
  }

  /**
   * This method is used to construct ReplenisAck object which can be used to
   * acknowledge that the replenishment data has been added onto the devices
   * for users card. This method will return an object of type
   * {@link ReplenishAckRequest}, which must further be sent to the OperateToken API.
   *
   * @return the replenish ack request
   */
  public ReplenishAckRequest constructReplenishAcknowledgementRequest(final Context context, final String provisionId) {
    return ReplenishmentUtil.getReplenishAckRequest(context, provisionId);
  }

  /**
   * Encrypts the given value with the KEK, loading the KEK first if needed.
   */
  public byte[] encryptWithKEK(Context context, byte[] value)
      throws GeneralSecurityException {
    // Loads the KEK on demand, for example when this is called before initialize's background task
    // has finished. This requires the encrypted KEK and its key to be stored already.
    if (fooVtsCryptoEngineCipher == null)
      initializeKek(context);

    return fooVtsCryptoEngineCipher.encrypt(value);
  }

  public byte[] decryptWithKEK(Context context, byte[] value)
      throws GeneralSecurityException {
    // The same lazy load as in encryptWithKEK, so either method can be called first.
    if (fooVtsCryptoEngineCipher == null)
      initializeKek(context);

    return fooVtsCryptoEngineCipher.decrypt(value);
  }
}
