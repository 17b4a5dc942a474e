package com.sylatix.mpsdk.database.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sylatix.mpsdk.database.DatabaseEventListener;
import com.sylatix.mpsdk.database.utils.DatabaseInfo;

/**
 * Opens the SDK database (one per process) and hands schema creation and version changes to the
 * registered {@link DatabaseEventListener}. The listener must be set before the database is first
 * opened.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static DatabaseHelper sInstance;

    private DatabaseEventListener mDatabaseEventListener;

    private DatabaseHelper(Context context) {
        super(context, DatabaseInfo.DATABASE_NAME, null, DatabaseInfo.DATABASE_VERSION);
    }

    /**
     * The helper of the process, created on first use with the application context.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    public void setDatabaseEventListener(DatabaseEventListener databaseEventListener) {
        mDatabaseEventListener = databaseEventListener;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        mDatabaseEventListener.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        mDatabaseEventListener.onUpdate(db, oldVersion, newVersion);
    }
}
