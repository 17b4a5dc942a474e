package mobi.ixtevan.mdeswrapper.sdk.util;

import android.content.Context;

import mobi.ixtevan.hcebasewrapper.enums.SecurityLevel;
import mobi.ixtevan.hcebasewrapper.util.SecurityUtil;
import mobi.ixtevan.mdeswrapper.sdk.DataManager;

/**
 * The MDES wrapper's security gate: the common checks of SecurityUtil, with the
 * without-security-checks flag taken from this wrapper's stored settings when not given.
 */
public class MdesSecurityUtil {

    public static SecurityLevel verifyBasicSecurity(Context context, boolean withoutSecurityChecks) {
        return SecurityUtil.verifyBasicSecurity(context, withoutSecurityChecks);
    }

    /**
     * Uses the flag stored by MdesWrapper.initialize.
     */
    public static SecurityLevel verifyBasicSecurity(Context context) {
        return verifyBasicSecurity(context, DataManager.get().isWithoutSecurityChecks(context));
    }
}
