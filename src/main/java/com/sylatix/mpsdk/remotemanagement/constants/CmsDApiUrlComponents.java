package com.sylatix.mpsdk.remotemanagement.constants;

/**
 * CmsDApiUrlComponents
 * <p/>
 * Contains all components required to generate complete URL.
 */
public class CmsDApiUrlComponents {

  /**
   * APi
   */
  public static String api = "paymentapp";

  /**
   * ContextRoot
   */
  public static String contextRoot = "mdes";

  /**
   * MajorVersion
   */
  public static String majorVersion = "1";

  /**
   * MinorVersion
   */
  public static String minorVersion = "0";

}
