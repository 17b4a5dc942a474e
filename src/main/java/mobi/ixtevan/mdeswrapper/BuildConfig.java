package mobi.ixtevan.mdeswrapper;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "mobi.ixtevan.mdeswrapper";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "sandboxDex";
    public static final String SDK_VERSION_NAME = "MDES-1.0.57";

    public static final boolean WALLET_PIN = true;
    public static final boolean SCREEN_OFF_ALLOWED = false;
    public static final boolean NATIVE_CRYPTO_SERVICE = true;
    public static final boolean MPA_MANAGEMENT_API = true;

    public static final String SHARED_CRYPTO_KEY = "YOUR_SHARED_CRYPTO_KEY";

    public static final String MPP_TYPE = "mcbp1";

    public static final byte[] SHARED_KEY = new byte[16];

    public static final String[] FORCE_TLS_PROTOCOL = new String[] {"TLSv1.2"};

    public static final byte[] MPA_KEY_1 = new byte[16];
    public static final byte[] MPA_KEY_2 = new byte[16];

}
