/*
 * Keeps one process-wide instance wrapping a private SharedPreferences file, through which boolean
 * and long values are stored and read by key; each put commits synchronously before returning.
 */
package mobi.ixtevan.hcedemo;

import android.content.Context;
import android.content.SharedPreferences;

public class Cacher {
    private static Cacher instance;
    private SharedPreferences sharedPref;

    private Cacher(Context context, String fileName) {
        sharedPref = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    /**
     * Only the first call builds the instance, from the application context and the file name
     * written here; later calls return that same instance whatever arguments they pass.
     */
    public static synchronized Cacher of(Context context, String fileName) {
        if (null == instance)
            instance = new Cacher(context.getApplicationContext(), "Foo_HCE_values");
        return instance;
    }

    public void putBoolean(String key, boolean flag) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, flag);
        // commit writes the change before returning, and its boolean success result is ignored.
        editor.commit();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return sharedPref.getBoolean(key, defaultValue);
    }

    public void putLong(String key, long value) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public long getLong(String key, long defaultValue) {
        return sharedPref.getLong(key, defaultValue);
    }
}
