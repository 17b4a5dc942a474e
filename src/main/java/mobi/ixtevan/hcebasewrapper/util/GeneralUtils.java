package mobi.ixtevan.hcebasewrapper.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Helpers shared by the back ends' general utilities (MdesGeneralUtils, VtsGeneralUtil,
 * LocalGeneralUtils extend it).
 */
public class GeneralUtils {

    /**
     * True only if a running process named after this package has IMPORTANCE_FOREGROUND.
     */
    public static boolean appInForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = am != null ? am.getRunningAppProcesses() : null;
        if (processInfos == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
            if (processInfo.processName.equals(context.getPackageName())
                    && processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * Upper-case hex of the bytes, as CryptoUtils.byteArrayToHex.
     */
    public static String byteArrayToHex(byte[] data) {
        return CryptoUtils.byteArrayToHex(data);
    }
}
