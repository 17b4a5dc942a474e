/*
 * Maps an UpgradeCase to the DatabaseUpgrade that performs it, passing each one the shared upgrade
 * helper. The two separate-module cases share one class and differ only in the SdkSeries they
 * pass, and the transaction log upgrade is built without the helper.
 */
package com.sylatix.upgrade;

import com.sylatix.mpsdk.componentinterface.database.DatabaseUpgradeHelper;
import com.sylatix.mpsdk.utils.log.LogUtils;
import com.sylatix.upgrade.utils.database.SdkSeries;
import com.sylatix.upgrade.utils.database.UpgradeCase;

class DatabaseUpgradeFactory {
    private final DatabaseUpgradeHelper mDatabaseUpgradeHelper;
    private final LogUtils mLogUtils = LogUtils.getInstance("DATABASE UPGRADE");

    DatabaseUpgradeFactory(DatabaseUpgradeHelper pDatabaseUpgradeHelper) {
        mDatabaseUpgradeHelper = pDatabaseUpgradeHelper;
    }

    /**
     * Returns a new instance on every call and logs the case first; an unmatched case throws
     * UnsupportedOperationException naming that case.
     */
    DatabaseUpgrade getDatabaseUpgrade(UpgradeCase upgradeCase) {
        mLogUtils.infoLog("Upgrade Case : " + upgradeCase);
        switch (upgradeCase) {
            case UPGRADE_SEPARATE_MODULE_FOR_ONE_ZERO_SERIES:
                return new DatabaseUpgradeForSeparateProfileModule(SdkSeries.ONE_ZERO_SERIES,
                        mDatabaseUpgradeHelper);
            case UPGRADE_SEPARATE_MODULE_FOR_ONE_ONE_SERIES:
                return new DatabaseUpgradeForSeparateProfileModule(SdkSeries.ONE_ONE_SERIES,
                        mDatabaseUpgradeHelper);
            case UPGRADE_TWO_ZERO_STRUCTURE:
                return new DatabaseUpgradeForTwoZero(mDatabaseUpgradeHelper);
            case UPGRADE_IMEI_TO_ANDROID_ID:
                return new DatabaseUpgradeForImeiToAndroidId(mDatabaseUpgradeHelper);
            case UPGRADE_TRANSACTION_LOG:
                return new DatabaseUpgradeForTransactionLog();
            case UPGRADE_TWO_TWO_WITH_TAMPER_DETECTION:
                return new DatabaseUpgradeForTamperDetection(mDatabaseUpgradeHelper);
            case UPGRADE_TWO_THREE_ONE:
                return new DatabaseUpgradeForTwoThreeOne(mDatabaseUpgradeHelper);
            default:
                throw new UnsupportedOperationException("unable to upgrade database " +
                        "from unknown version " + upgradeCase);
        }
    }

}
