package com.sylatix.upgrade;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;

/**
 * One migration step of the stored database, run by DatabaseUpgradeManager in the order it
 * chooses for the old version.
 */
public interface DatabaseUpgrade {

    void upgrade(SQLiteDatabase db, Context context, DatabaseCrypto databaseCrypto);

}
