package com.sylatix.mpsdk.remotemanagement.constants;

/**
 * StringConstants.java
 * <p/>
 * Constants specific to Remote Management.
 */
public class StringConstants {

  /**
   * REMOTE_MANAGEMENT log tag
   */
  public static String REMOTE_MANAGEMENT = "REMOTE MANAGEMENT |";

}
