/*
 * A callback interface for creating and upgrading an SQLite schema, implemented by
 * AndroidBasicMcbpDataBase.
 */
package com.sylatix.mpsdk.database;

import android.database.sqlite.SQLiteDatabase;

public interface DatabaseEventListener
{
	void onCreate (SQLiteDatabase db);
    void onUpdate (SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion);
}
