package com.sylatix.mpsdk.remotemanagement.constants;

/**
 * CmsDApiNames.java
 * <p/>
 * Defines all possible names of CMS-D APIs.
 */
public enum CmsDApiNames {
  /**
   * The facade passes these names to Orchestrator.processApiRequest to pick the CMS-D call.
   */
  PROVISION,
  NOTIFY_PROVISION_RESULT,
  RE_PROVISION,
  NOTIFY_RE_PROVISION_RESULT,
  REQUEST_SESSION,
  REPLENISH,
  SET_MOBILE_PIN,
  SET_WALLET_PIN,
  CHANGE_MOBILE_PIN,
  CHANGE_WALLET_PIN,
  DELETE,
  GET_TASK_STATUS,
  GET_SYSTEM_HEALTH
}
