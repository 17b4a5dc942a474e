/*
 * Keeps one shared "payment_logs.txt" file that callers append to, share or delete. The
 * constructor picks the folder once. It uses the app's external "log" files directory when that
 * exists or can be made, but only if storage is mounted. Otherwise it falls back to a "Logs"
 * folder at the external storage root, or that root itself. Every method builds the same path from
 * mLogFolder. get hands out one instance tagged "FOO", and processFileLog appends one line per
 * call, dropping any error.
 */
package mobi.ixtevan.hcebasewrapper.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;

public class FileLogger {

    private static final String FILE_NAME = "payment_logs";
    private final String mTag;
    private File mLogFolder = null;
    private final static String NULL_MESSAGE = "Log message is empty/null";

    private static boolean FILE_LOG = true;
    Uri uri ;
    String string = "";

    private static FileLogger instance;
    /**
     * The first context passed is kept; later calls return the same instance whatever context they
     * pass.
     */
    public static synchronized FileLogger get(Context applicationContext) {
        if (instance == null)
            instance = new FileLogger("FOO", applicationContext);
        return instance;
    }

    private final Context mApplicationContext;
    public FileLogger(final String tag, Context context) {
        if (null == tag) {
            mTag = "DefaultLog";
        } else {
            mTag = tag;
        }
        mApplicationContext = context;
        final File parent = new File(context.getExternalFilesDir("log"),"");
        boolean success = parent.exists();
        if (!success) {
            success = parent.mkdir();
        }
        // If the directory exists or was made but storage is not mounted, mLogFolder stays null.
        if (success) {
            if (FILE_LOG) {
                if (isExternalStorageWritable()) {
                    mLogFolder = new File(context.getExternalFilesDir("log").getAbsolutePath());


                }
            }
        } else {

            final File folder = new File(Environment.getExternalStorageDirectory(), "Logs");
            try {
                boolean created = folder.exists();
                if (!folder.exists()) {
                    created = folder.mkdir();
                }
                if (created) {
                    mLogFolder = new File(folder.getAbsolutePath());
                } else {
                    mLogFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
                }
            }
            catch (Exception ex){

            }

        }
    }

    /**
     * Check if external storage is mounted
     */
    private boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Returns the log file only when it already exists, else null; activity is not used.
     */
    public File getLogFile(Activity activity)
    {
        File pathToUri = new File(mLogFolder, FILE_NAME + ".txt");
        if (pathToUri.exists()) {
            return pathToUri;
        }

        return null;
    }

    /**
     * Does nothing when the file does not exist. FileProvider.getUriForFile throws
     * IllegalArgumentException unless authority names a provider whose configured paths cover the
     * log folder.
     */
    public void shareFile(Activity activity,String authority )
    {
        File pathToUri = new File(mLogFolder, FILE_NAME + ".txt");

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        if(pathToUri.exists()) {
            //set the type
            shareIntent.setType("text/*");

            //add the attachment
            shareIntent.putExtra(Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(activity, authority, pathToUri));

            //add a subject
            shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                    "Logs: " + pathToUri.getName());

            //build the body of the message to be shared
            String message = "Logs File Share: " + pathToUri.getName();

            //add the message
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            //send the default chooser intent
            activity.startActivity(Intent.createChooser(shareIntent, pathToUri.getName()));
        }
    }

    /**
     * Returns false when the file was absent or could not be deleted.
     */
    public Boolean resetLogs()
    {
        File pathToUri = new File(mLogFolder, FILE_NAME + ".txt");
        try {
            return  pathToUri.delete();
        }catch (Exception ex)
        {
            return  false;
        }
    }


    /**
     * Synchronized on the instance, so appends through the shared instance from get do not
     * interleave; a null folder or an I/O error is dropped without output.
     */
    public synchronized void processFileLog(final String message)
    {
        try {
            if (!FILE_LOG) return;
            File logFile = new File(mLogFolder, FILE_NAME + ".txt");
            BufferedWriter writer = null;
            try {
                writer = new BufferedWriter(new FileWriter(logFile, true));
                writer
                        .append(DateFormat.getDateTimeInstance().format(System.currentTimeMillis()))
                        .append(" ").append(mTag).append(":").append(message);
                writer.newLine();
            } catch (Exception err) {

            } finally {
                try {
                    if (null != writer) {
                        writer.close();
                    }
                } catch (Exception e) {

                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
