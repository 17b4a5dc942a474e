package com.sylatix.upgrade;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.database.DatabaseUpgradeHelper;
import com.sylatix.mpsdk.utils.log.LogUtils;

/**
 * <p>
 * DatabaseUpgradeForTwoThreeOne is implementing the update method from DatabaseUpgrade interface
 * in order to perform the SQL query needed to rename the environment data table.
 * </p>
 * The rename is executed in a transactional manner.
 */
public class DatabaseUpgradeForTwoThreeOne implements DatabaseUpgrade {

    private final LogUtils mLogUtils = LogUtils.getInstance("DATABASE UPGRADE");

    public DatabaseUpgradeForTwoThreeOne(DatabaseUpgradeHelper databaseUpgradeHelper) {
    }

    @Override
    public void upgrade(final SQLiteDatabase db, final Context context, final DatabaseCrypto databaseCrypto) {
        RenameEnvironmentDataTable(db);
    }

    /**
     * Method to rename the table "environment_container" to "environment_data_container"
     *
     * @param db SQLiteDatabase
     */
    private void RenameEnvironmentDataTable(final SQLiteDatabase db) {
        mLogUtils.beginLog("RenameEnvironmentDataTable");
        // If the ALTER throws, setTransactionSuccessful is skipped and endTransaction rolls the
        // rename back; the exception still reaches the caller.
        db.beginTransaction();

        try {
            // SQLite rejects this if environment_container is missing or
            // environment_data_container already exists.
            final String DATABASE_RENAME = "ALTER TABLE environment_container RENAME TO environment_data_container;";
            db.execSQL(DATABASE_RENAME);
            db.setTransactionSuccessful();
        } finally {
            // In finally so the transaction is always closed and the end log always written.
            db.endTransaction();
            mLogUtils.endLog("RenameEnvironmentDataTable");
        }
    }
}
