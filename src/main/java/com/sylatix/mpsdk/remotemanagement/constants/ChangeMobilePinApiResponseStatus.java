package com.sylatix.mpsdk.remotemanagement.constants;

/**
 * ChangeMobilePinApiResponseStatus.java
 * <p/>
 * Defines the possible set of values for responseStatus returned  by CMS-D API.
 */
public enum ChangeMobilePinApiResponseStatus {
  success("SUCCESS"),
  incorrectPin("INCORRECT_PIN");

  private final String text;

  /**
   * Constructor.
   *
   * @param text string representation of CMS-D Api response values.
   */
  private ChangeMobilePinApiResponseStatus(final String text) {
    this.text = text;
  }

  /**
   * Returns the CMS-D wire value, so incorrectPin prints "INCORRECT_PIN" and not the constant
   * name.
   */
  @Override
  public String toString() {
    return text;
  }
}
