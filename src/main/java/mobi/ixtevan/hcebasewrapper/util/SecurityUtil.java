/*
 * Runs a fixed sequence of device and app checks and returns the SecurityLevel of the first one
 * that trips: root markers, installer, debuggable flag, hooking libraries, emulator build values,
 * then ADB. The helpers are static and keep no state, so a later call can give a different answer
 * if the device changes.
 */
package mobi.ixtevan.hcebasewrapper.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.List;

import mobi.ixtevan.hcebasewrapper.enums.SecurityLevel;

/**
 * Basic device and app checks run before the wrapper enrols, adds, manages or replenishes cards.
 * The first check that fails, in the order of SecurityLevel, gives the answer.
 */
public class SecurityUtil {

    /**
     * If any one of these paths exists, the device counts as rooted.
     */
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/system/sbin/su",
            "/system/app/Superuser.apk", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
            "/su/bin/su", "/magisk/.core/bin/su"};
    /**
     * Only these installer package names pass; null or any other name fails.
     */
    private static final List<String> TRUSTED_INSTALLERS = Arrays.asList("com.android.vending", "com.google.android.feedback");
    /**
     * Substrings searched for in each maps line; matching is case-sensitive.
     */
    private static final String[] HOOKING_MARKERS = {"frida", "XposedBridge", "substrate"};

    /**
     * ACCEPTABLE when withoutSecurityChecks is set; otherwise the first threat found.
     */
    public static SecurityLevel verifyBasicSecurity(Context context, boolean withoutSecurityChecks) {
        if (withoutSecurityChecks) {
            return SecurityLevel.ACCEPTABLE;
        }
        if (isRooted()) {
            return SecurityLevel.ROOTED_DEVICE;
        }
        // getInstaller returns null for a sideloaded install or on any error. Null is not in the
        // list, so both cases give UNKNOWN_INSTALLER.
        if (!TRUSTED_INSTALLERS.contains(getInstaller(context))) {
            return SecurityLevel.UNKNOWN_INSTALLER;
        }
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return SecurityLevel.DEBUGGABLE;
        }
        if (isHooked()) {
            return SecurityLevel.HOOKING_APP_DETECTED;
        }
        if (isEmulator()) {
            return SecurityLevel.EMULATOR;
        }
        // The default 0 treats a missing setting as ADB off.
        if (Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1) {
            return SecurityLevel.ADB_ENABLED;
        }
        return SecurityLevel.ACCEPTABLE;
    }

    private static boolean isRooted() {
        // A build signed with test keys counts as rooted before any su path is checked.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    private static String getInstaller(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            // From Android 11 (R) on, the install source API is used; older releases fall back to
            // getInstallerPackageName.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return pm.getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();
            }
            return pm.getInstallerPackageName(context.getPackageName());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Xposed loaded in this process, or a Frida, Xposed or Substrate library mapped into it.
     */
    private static boolean isHooked() {
        try {
            ClassLoader.getSystemClassLoader().loadClass("de.robv.android.xposed.XposedBridge");
            return true;
        } catch (ClassNotFoundException e) {
            // not loaded
        }
        // Each line of /proc/self/maps describes one mapping of this process, including the path
        // of a loaded library, so a hooking library shows up by name.
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/maps"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                for (String marker : HOOKING_MARKERS) {
                    if (line.contains(marker)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // maps unreadable: nothing found
        }
        return false;
    }

    private static boolean isEmulator() {
        // Matches build values typical of stock emulators and Genymotion; goldfish and ranchu are
        // emulator hardware names.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for") || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT) || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu");
    }
}
