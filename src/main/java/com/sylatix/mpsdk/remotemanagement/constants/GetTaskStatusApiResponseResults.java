package com.sylatix.mpsdk.remotemanagement.constants;

/**
 * GetTaskStatusApiResponseResults.java
 * Defines the possible set of values for results returned  by CMS-D API.
 */
public enum GetTaskStatusApiResponseResults {
  pending("PENDING"),
  inProgress("IN_PROGRESS"),
  completed("COMPLETED"),
  failed("FAILED");

  private final String text;

  /**
   * Constructor.
   *
   * @param text string representation of CMS-D Api response values.
   */
  private GetTaskStatusApiResponseResults(final String text) {
    this.text = text;
  }

  /**
   * Returns the CMS-D wire value, so inProgress prints "IN_PROGRESS"; name() would give
   * "inProgress" instead.
   */
  @Override
  public String toString() {
    return text;
  }
}
