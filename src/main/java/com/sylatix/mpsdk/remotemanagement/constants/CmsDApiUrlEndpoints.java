package com.sylatix.mpsdk.remotemanagement.constants;

/**
 * CmsDApiUrlEndpoints.java
 * <p/>
 * Endpoint information of supported CMS-D Apis.
 */
public class CmsDApiUrlEndpoints {

  /**
   * Provision
   */
  public static String provision = "provision";

  /**
   * notifyProvisionResult
   */
  public static String notifyProvisionResult = "notifyProvisioningResult";

  /**
   * notifyReProvisionResult
   */
  public static String notifyReProvisionResult = "notifyProvisioningResult";

  /**
   * ReProvision
   */
  public static String reprovision = "provision";

  /**
   * RequestSession
   */
  public static String requestSession = "requestSession";
  /**
   * Replenish
   */
  public static String replenish = "replenish";

  /**
   * ChangeMobilePin
   */
  public static String changeMobilePin = "changeMobilePin";

  /**
   * Delete
   */
  public static String delete = "delete";

  /**
   * getTaskStatus
   */
  public static String getTaskStatus = "getTaskStatus";

  /**
   * Health
   */
  public static String getSystemHealth = "health";
}
