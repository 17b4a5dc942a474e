package mobi.ixtevan.vtswrapper;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "mobi.ixtevan.vtswrapper";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sandboxDex";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.0.6";

  //Custom
  public static final String[] FORCE_TLS_PROTOCOL = new String[]{"TLSv1.2"};
  public static final boolean SCREEN_OFF_ALLOWED = false;
  public static final String SDK_VERSION_NAME = "VTS-1.0.57";
  public static final boolean WALLET_PIN = true;
}
