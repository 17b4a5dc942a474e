package com.sylatix.mchipengine.assessment;

/**
 * Enumeration CdCvmResult. Possible outcome of the CDCVM.
 */
public enum CdCvmResult
{
  /**
   * CDCVM not supported.
   */
  CDCVM_NOT_SUPPORTED,
  /**
   * CDCVM not performed.
   */
  CDCVM_NOT_PERFORMED,
  /**
   * CDCVM successful.
   */
  CDCVM_SUCCESSFUL,
  /**
   * CDCVM failed.
   */
  CDCVM_FAILED,
  /**
   * CDCVM blocked.
   */
  CDCVM_BLOCKED,
  /**
   * CDCVM forced to successful.
   */
  CDCVM_FORCED_TO_SUCCESSFUL;

}
