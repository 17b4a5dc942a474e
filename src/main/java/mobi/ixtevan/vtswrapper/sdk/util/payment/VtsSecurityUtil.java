package mobi.ixtevan.vtswrapper.sdk.util.payment;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.io.File;

import mobi.ixtevan.hcebasewrapper.enums.SecurityLevel;
import mobi.ixtevan.hcebasewrapper.util.SecurityUtil;
import mobi.ixtevan.vtswrapper.sdk.util.data.DataManager;

/**
 * The security gate of the Visa wrapper. verifyBasicSecurity(Context, boolean) is the shared
 * SecurityUtil check; the one-argument form applies the "without security checks" setting stored
 * at initialize. The code-returning checks feed the device state byte of the issuer application
 * data (CryptogramUtil.getAppState): each returns its code when the threat is found, else 0.
 */
public class VtsSecurityUtil extends SecurityUtil {

    public static final int DEBUGGABLE = 32;
    public static final int ROOTED = 24;
    public static final int HOOKING_FRAMEWORK = 47;
    public static final int UNKNOWN_INSTALLER = 65;
    public static final int EMULATOR = 78;

    public static SecurityLevel verifyBasicSecurity(Context context) {
        return verifyBasicSecurity(context, DataManager.get().isWithoutSecurityChecks(context));
    }

    public static int checkDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? DEBUGGABLE : 0;
    }

    public static int isDeviceRooted() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys"))
            return ROOTED;
        for (String path : new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su"})
            if (new File(path).exists())
                return ROOTED;
        return 0;
    }

    public static int hookingFrameworkDetected(Context context) {
        for (String hook : new String[]{"de.robv.android.xposed.XposedBridge", "com.saurik.substrate.MS"}) {
            try {
                Class.forName(hook, false, context.getClassLoader());
                return HOOKING_FRAMEWORK;
            } catch (ClassNotFoundException | LinkageError ignored) {
            }
        }
        return 0;
    }

    public static int verifyInstaller(Context context) {
        try {
            String installer = context.getPackageManager().getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();
            return "com.android.vending".equals(installer) ? 0 : UNKNOWN_INSTALLER;
        } catch (Exception e) {
            return UNKNOWN_INSTALLER;
        }
    }

    public static int isEmulator() {
        return (Build.FINGERPRINT.startsWith("generic") || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu") || Build.MODEL.contains("Android SDK built for")) ? EMULATOR : 0;
    }
}
