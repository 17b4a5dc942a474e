/*
 * Appends timestamped, tagged lines to a per-instance ".log" file in the app's internal files
 * folder. The constructor fixes the tag, file name and folder. processFileLog then checks storage
 * permissions on API 23 and higher. It opens the file in append mode, writes one line and closes
 * it on each call. A static flag shared by every instance lets only the first write failure be
 * printed.
 */
package mobi.ixtevan.hcebasewrapper.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;

public class FOOPaymentLogger {

    private final String mTag;
    private final String mFileName;
    private File mLogFolder = null;
    private static boolean WRITE_PERMISSION_DENIED = false;
    private final static String NULL_MESSAGE = "Log message is empty/null";
    private final Context mApplicationContext;
    private static boolean FILE_LOG = true;

    public FOOPaymentLogger(final String tag, final String fileName, Context context) {
        if (null == tag) {
            mTag = "DefaultLog";
        } else {
            mTag = tag;
        }
        mFileName = fileName;

        this.mApplicationContext = context;
        // mLogFolder is set only when external storage is mounted. Otherwise it stays null, and
        // the File built in processFileLog treats the file name as a relative path.
        if (FILE_LOG) {
            if (isExternalStorageWritable())
            {
                mLogFolder  =  context.getFilesDir();
            }
        }
    }

    /**
     * Check if external storage is mounted
     */
    private boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public void processFileLog(final String message) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Without both the read and the write external storage permission, the call returns
            // silently and nothing is written.
            if (mApplicationContext.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            if (mApplicationContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        if (!FILE_LOG) return;

        File logFile = new File(mLogFolder, mFileName + ".log");
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(logFile, true));
            // Each line reads "<date time> <tag>:<message>", with the date in the default locale's
            // format.
            writer
                    .append(DateFormat.getDateTimeInstance().format(System.currentTimeMillis()))
                    .append(" ").append(mTag).append(":").append(message);
            writer.newLine();
        } catch (IOException err) {
            // The flag is static and never cleared, so after one failure from any instance, later
            // failures stay silent.
            if (!WRITE_PERMISSION_DENIED) {
                System.out.println("Error in logging: " + err.getMessage());
                WRITE_PERMISSION_DENIED = true;
            }
        } finally {
            try {
                if (null != writer) {
                    writer.close();
                }
            } catch (IOException e) {
                if (!WRITE_PERMISSION_DENIED) {
                    System.out.println("Error in logging: " + e.getMessage());
                    WRITE_PERMISSION_DENIED = true;
                }
            }
        }
    }
}
