/*
 * Static accessors that persist four values through Cacher: the time of the last authentication,
 * the authentication time already used by a payment, whether the app is in the foreground and
 * whether the payment page is open. Values never stored read back as 0 or false.
 */
package mobi.ixtevan.hcedemo;

import android.content.Context;

public class HceValues {
    private static final String HCE_VALUES = "hce_values";
    private static final String KEY_LAST_AUTHENTICATION_TIME = "key_last_authentication_time";
    private static final String KEY_LAST_PAYMENT_AUTHENTICATION_TIME = "key_last_payment_authentication_time";

    /**
     * value is unboxed to long here, so a null Long throws NullPointerException.
     */
    public static void setLastAuthenticationTime(Context context, Long value) {
        Cacher.of(context, HCE_VALUES).putLong(KEY_LAST_AUTHENTICATION_TIME, value);
    }

    public static Long getLastAuthenticationTime(Context context) {
        // 0 means no authentication time was ever stored, and isAllowedToPay refuses payment in
        // that case.
        return Cacher.of(context, HCE_VALUES).getLong(KEY_LAST_AUTHENTICATION_TIME, 0);
    }

    /**
     * After a successful transaction the receiver sets this equal to the last authentication time,
     * which marks that authentication as spent.
     */
    public static void setLastPaymentAuthenticationTime(Context context, Long value) {
        Cacher.of(context, HCE_VALUES).putLong(KEY_LAST_PAYMENT_AUTHENTICATION_TIME, value);
    }

    public static Long getLastPaymentAuthenticationTime(Context context) {
        return Cacher.of(context, HCE_VALUES).getLong(KEY_LAST_PAYMENT_AUTHENTICATION_TIME, 0);
    }

    public static void setIsAppInForeground(Context context, boolean value) {
        Cacher.of(context, HCE_VALUES).putBoolean("is_app_in_foreground", value);
    }

    public static boolean getIsAppInForeground(Context context) {
        return Cacher.of(context, HCE_VALUES).getBoolean("is_app_in_foreground", false);
    }

    public static void setIsPaymentPageOpen(Context context, boolean value) {
        Cacher.of(context, HCE_VALUES).putBoolean("is_payment_page_visible", value);
    }

    public static boolean getIsPaymentPageOpen(Context context) {
        return Cacher.of(context, HCE_VALUES).getBoolean("is_payment_page_visible", false);
    }
}
