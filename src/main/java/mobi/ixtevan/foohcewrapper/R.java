package mobi.ixtevan.foohcewrapper;

/**
 * Helper class used to fetch the correct resources from the library's namespace.
 */
public final class R {
  private R() {}

  public static final class raw {
    private raw() {}

    public static final int digicert_global_g2_tls_rsa_sha256_2020_ca1 = 2131820545;

    public static final int foo_hce_mdes_digicert_2 = 2131820548;

    public static final int mdes_entrust_certificate = 2131820549;
  }

  public static final class string {
    private string() {}

    public static final int GCM_ID = 2131886092;

    public static final int app_name = 2131886131;

    public static final int cannot_add_card = 2131886140;

    public static final int device_not_supported = 2131886205;

    public static final int foo_push_sender_id = 2131886222;

    public static final int notice = 2131886372;

    public static final int ok = 2131886375;

    public static final int otp_error = 2131886376;

    public static final int publickey_signature_modulus = 2131886391;
  }
}
