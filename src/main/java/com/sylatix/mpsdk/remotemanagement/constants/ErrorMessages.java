package com.sylatix.mpsdk.remotemanagement.constants;

/**
 * ErrorMessages.java
 * <p/>
 * Possible error messages
 */
public class ErrorMessages {

  /**
   * Invalid IDN
   */
  public static final String INVALID_IDN = " Invalid IDN";

  /**
   * Invalid Remote Management URL
   */
  public static final String INVALID_REMOTE_MANAGEMENT_URL =
      "Invalid Remote Management URL";

  /**
   * Failed to execute HTTP request.
   */
  public static final String FAILED_TO_EXECUTE_HTTP_REQUEST =
      "Failed to execute HTTP request.";

  /**
   * Remote management is currently busy.
   */
  public static final String REMOTE_MANAGEMENT_BUSY =
      "Remote management is currently busy.";

  /**
   * Failed to encrypt request for CMS-D.
   */
  public static final String FAILED_TO_ENCRYPT_REQUEST_FOR_CMS_D =
      "Failed to encrypt request for CMS-D.";

  /**
   * No transaction credentials received from CMS-D.
   */
  public static final String MISSING_TRANSACTION_CREDENTIALS =
      "No transaction credentials received from CMS-D.";

  /**
   * Failed to decrypt CMS-D response.
   */
  public static final String FAILED_TO_DECRYPT_CMS_D_RESPONSE =
      "Failed to decrypt CMS-D response.";

  /**
   * The failed api is applicable for retry
   */
  public static final String RETRY_APPLICABLE =
      "The failed api is applicable for retry";

  /**
   * CMS-D to MPA counter mismatch.
   */
  public static final String CMS_TO_MPA_COUNTER_MISMATCH =
      "CMS to MPA Counter mismatch.";

  /**
   * Communication parameters are missing.
   */
  public static final String COMMUNICATION_PARAMETERS_MISSING =
      "Communication parameters are missing.";

  /**
   * API execution has been cancelled.
   */
  public static final String API_EXECUTION_CANCELLED =
      "API execution has been cancelled.";

  /**
   * Push notification data is null or empty.
   */
  public static final String NOTIFICATION_DATA_NOT_AVAILABLE =
      "Push notification data is null or empty.";

  /**
   * Failed to exchange transaction credential encryption.
   */
  public static final String FAILED_TO_EXCHANGE_TRANSACTION_CREDENTIAL_ENCRYPTION =
      "Failed to exchange transaction credential encryption.";

  /**
   * Unable to parse push notification data.
   */
  public static final String NOTIFICATION_DATA_PARSING_FAILED =
      "Unable to parse push notification data.";

  /**
   * MobileKeySetId is missing.
   */
  public static final String MOBILE_KEYS_MISSING =
      "MobileKeySetId is missing.";

  /**
   * Unable to parse pending action in notification data.
   */
  public static final String UNKNOWN_PENDING_ACTION =
      "Unable to parse pending action in notification data.";

  /**
   * Received wrong mobile key set id.
   */
  public static final String MOBILE_KEYSET_MISMATCH =
      "Received wrong mobile key set id.";

  /**
   * Failed to get registration request parameters.
   */
  public static final String REGISTATION_REQUEST_PARAMETERS_NOT_AVAILABLE =
      "Failed to get registration request parameters.";

  /**
   * Failed to get registration data.
   */
  public static final String REGISTATION_DATA_NOT_AVAIABLE =
      "Failed to get registration data.";

  /**
   * Unable to retrieve rgk.
   */
  public static final String RGK_NOT_AVAILABLE =
      "Unable to retrieve rgk.";

  /**
   * CMS-D response data is empty.
   */
  public static final String RESPONSE_MISSING = "CMS-D response data is empty.";

  /**
   * The session has expired at CMS-D
   */
  public static final String SESSION_EXPIRED =
      "The session has expired at CMS-D";

  /**
   * Incorrect current PIN supplied to set/change PIN request.
   */
  public static final String INCORRECT_MOBILE_PIN =
      "Incorrect current PIN supplied to set/change PIN request.";
  /**
   * Generic error message
   */
  public static final String GENERIC_ERROR =
      "Something went wrong";
}
