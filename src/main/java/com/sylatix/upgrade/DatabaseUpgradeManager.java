/*
 * Chooses and runs the chain of schema upgrade steps for an existing database, based on the
 * version it is upgraded from. initialize stores the database, context, crypto and upgrade helper,
 * and it must run before startUpgradeProcess, which reads those fields. startUpgradeProcess tests
 * oldVersion against the range predicates in a fixed order. Each branch asks a
 * DatabaseUpgradeFactory for DatabaseUpgrade steps by UpgradeCase and runs them in sequence on the
 * same database. Every branch up to the 131072 range ends with the shared two-zero and/or two-two
 * steps, while the two-three-one step runs alone for its own range.
 */
package com.sylatix.upgrade;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.database.DatabaseUpgradeHelper;
import com.sylatix.mpsdk.utils.log.LogUtils;
import com.sylatix.upgrade.utils.database.UpgradeCase;

public class DatabaseUpgradeManager {

    /**
     * Set only by initialize and null until it runs; all four fields are passed to every upgrade
     * step.
     */
    private Context mContext;

    private DatabaseCrypto mDatabaseCrypto;

    private DatabaseUpgradeHelper mDatabaseUpgradeHelper;

    private SQLiteDatabase db;

    private final LogUtils mLogUtils = LogUtils.getInstance("DATABASE UPGRADE");

    public void initialize(SQLiteDatabase db, Context mContext, final DatabaseCrypto mDatabaseCrypto,
                           DatabaseUpgradeHelper mDatabaseUpgradeHelper) {
        this.db = db;
        this.mContext = mContext;
        this.mDatabaseCrypto = mDatabaseCrypto;
        this.mDatabaseUpgradeHelper = mDatabaseUpgradeHelper;
    }

    /**
     * Covers versions 65792 to 66047 inclusive.
     */
    private boolean isValidOneOneSeries(int oldVersion) {
        return 65792 <= oldVersion && oldVersion < 66048;
    }

    private boolean isValidOneTwoSeries(int oldVersion) {
        return 66048 <= oldVersion && oldVersion < 66304;
    }

    /**
     * Covers versions 66304 up to 131071.
     */
    private boolean isAfterOneThreeSeries(int oldVersion) {
        return 66304 <= oldVersion && oldVersion < 131072;
    }

    private boolean isAfterTwoZeroSeries(int oldVersion) {
        return 131072 <= oldVersion && oldVersion < 131328;
    }

    /**
     * Covers every version below 65792 except 2, 3, 65541 and 65542, including 0 and negative
     * values. For example, 1 or 65540 take the one-zero branch.
     */
    private boolean isValidOneZeroSeries(int oldVersion) {
        return !isAllUpgradeChangesVersion(oldVersion) && !isValidTransactionLogAndSeparateModuleVersion(oldVersion)
                && oldVersion < 65792;
    }

    private boolean isAfterTwoTwoZeroOrTwoThreeZero(int oldVersion) {
        // && binds tighter than ||, so this covers 131584 to 131840 inclusive. Versions from
        // 131328 to 131583, and any above 131840, match no predicate and reach the no-upgrade
        // branch.
        return 131584 <= oldVersion && oldVersion < 131840 || oldVersion == 131840;
    }

    private boolean isValidTransactionLogAndSeparateModuleVersion(int oldVersion) {
        return oldVersion == 3 || oldVersion == 65542;
    }

    private boolean isAllUpgradeChangesVersion(int oldVersion) {
        return oldVersion == 2 || oldVersion == 65541;
    }

    /**
     * Steps run strictly in the order written. Nothing here catches exceptions, so a step that
     * throws stops the rest of the chain.
     */
    public void startUpgradeProcess(final int oldVersion, final int newVersion) {
        // A new factory is built for each call, from the helper that initialize stored.
        DatabaseUpgradeFactory mDatabaseUpgradeFactory = new DatabaseUpgradeFactory(mDatabaseUpgradeHelper);
        // Example: oldVersion 2 runs the IMEI-to-Android-ID step, then the transaction log,
        // one-zero separate-module, two-zero and two-two steps, which makes five steps in all.
        if (isAllUpgradeChangesVersion(oldVersion)) {
            mLogUtils.infoLog("Upgrade from all versions");
            mDatabaseUpgradeFactory.getDatabaseUpgrade(UpgradeCase.UPGRADE_IMEI_TO_ANDROID_ID).upgrade(db, mContext, mDatabaseCrypto);
            executeUpgradeScriptsFromTransactionLog(mDatabaseUpgradeFactory, db);
        } else if (isValidTransactionLogAndSeparateModuleVersion(oldVersion)) {
            mLogUtils.infoLog("Upgrade from TransactionLogAndSeparateModuleVersion");
            executeUpgradeScriptsFromTransactionLog(mDatabaseUpgradeFactory, db);
        } else if (isValidOneZeroSeries(oldVersion)) {
            mLogUtils.infoLog("Upgrade from OneZeroSeries");
            mDatabaseUpgradeFactory.getDatabaseUpgrade(UpgradeCase.UPGRADE_SEPARATE_MODULE_FOR_ONE_ZERO_SERIES)
                    .upgrade(db, mContext, mDatabaseCrypto);
            executeUpgradeScriptsForTwoZero(mDatabaseUpgradeFactory, db);
            executeUpgradeScriptsForTwoTwoZero(mDatabaseUpgradeFactory, db);
        } else if (isValidOneOneSeries(oldVersion) || isValidOneTwoSeries(oldVersion)) {
            mLogUtils.infoLog("Upgrade from OneOneSeries or OneTwoSeries");
            mDatabaseUpgradeFactory.getDatabaseUpgrade(UpgradeCase.UPGRADE_SEPARATE_MODULE_FOR_ONE_ONE_SERIES)
                    .upgrade(db, mContext, mDatabaseCrypto);
            executeUpgradeScriptsForTwoZero(mDatabaseUpgradeFactory, db);
            executeUpgradeScriptsForTwoTwoZero(mDatabaseUpgradeFactory, db);
        } else if (isAfterOneThreeSeries(oldVersion)) {
            mLogUtils.infoLog("Upgrade from OneThreeSeries");
            executeUpgradeScriptsForTwoZero(mDatabaseUpgradeFactory, db);
            executeUpgradeScriptsForTwoTwoZero(mDatabaseUpgradeFactory, db);
        } else if (isAfterTwoZeroSeries(oldVersion)) {
            mLogUtils.infoLog("Upgrade from OneTwoSeries");
            executeUpgradeScriptsForTwoTwoZero(mDatabaseUpgradeFactory, db);
        } else if (isAfterTwoTwoZeroOrTwoThreeZero(oldVersion)) {
            mLogUtils.infoLog("Upgrade from TwoTwoZeroOrTwoThreeOne");
            executeUpgradeScriptsForTwoThreeOne(mDatabaseUpgradeFactory, db);
        } else {
            // newVersion appears only in this log message and never affects which steps run.
            mLogUtils.debugLog("No upgrade needed from " + oldVersion + " version to " + newVersion);
        }
    }

    /**
     * Shared chain for versions 2, 3, 65541 and 65542: the transaction-log rewrite comes first,
     * then the one-zero separate-module step, then the two-zero and two-two steps.
     */
    private void executeUpgradeScriptsFromTransactionLog(DatabaseUpgradeFactory mDatabaseUpgradeFactory, SQLiteDatabase db) {
        mDatabaseUpgradeFactory.getDatabaseUpgrade(UpgradeCase.UPGRADE_TRANSACTION_LOG).upgrade(db, mContext, mDatabaseCrypto);
        mDatabaseUpgradeFactory.getDatabaseUpgrade(UpgradeCase.UPGRADE_SEPARATE_MODULE_FOR_ONE_ZERO_SERIES)
                .upgrade(db, mContext, mDatabaseCrypto);
        executeUpgradeScriptsForTwoZero(mDatabaseUpgradeFactory, db);
        executeUpgradeScriptsForTwoTwoZero(mDatabaseUpgradeFactory, db);
    }

    private void executeUpgradeScriptsForTwoZero(DatabaseUpgradeFactory mDatabaseUpgradeFactory, SQLiteDatabase db) {
        mDatabaseUpgradeFactory.getDatabaseUpgrade(UpgradeCase.UPGRADE_TWO_ZERO_STRUCTURE).upgrade(db, mContext, mDatabaseCrypto);
    }

    private void executeUpgradeScriptsForTwoTwoZero(DatabaseUpgradeFactory mDatabaseUpgradeFactory, SQLiteDatabase db) {
        mDatabaseUpgradeFactory.getDatabaseUpgrade(UpgradeCase.UPGRADE_TWO_TWO_WITH_TAMPER_DETECTION).upgrade(db, mContext, mDatabaseCrypto);
    }

    private void executeUpgradeScriptsForTwoThreeOne(DatabaseUpgradeFactory mDatabaseUpgradeFactory, SQLiteDatabase db) {
        mDatabaseUpgradeFactory.getDatabaseUpgrade(UpgradeCase.UPGRADE_TWO_THREE_ONE).upgrade(db, mContext, mDatabaseCrypto);
    }

}
