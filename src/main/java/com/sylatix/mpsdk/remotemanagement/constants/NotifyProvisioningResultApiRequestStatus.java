package com.sylatix.mpsdk.remotemanagement.constants;

/**
 * NotifyProvisioningResultApiRequestStatus.java
 * <p/>
 * Defines the possible set of values for the responseStatus descriptor passed to
 * the mpa-notify-provisioning result-api.
 */
public enum NotifyProvisioningResultApiRequestStatus {
  SUCCESS("SUCCESS"),
  ERROR("ERROR");

  private final String text;

  /**
   * Constructor.
   *
   * @param text string representation of CMS-D Api request values.
   */
  private NotifyProvisioningResultApiRequestStatus(final String text) {
    this.text = text;
  }

  /**
   * The constant names match their text today, but this text is the value sent, so renaming one
   * needs the other kept in step.
   */
  @Override
  public String toString() {
    return text;
  }
}
