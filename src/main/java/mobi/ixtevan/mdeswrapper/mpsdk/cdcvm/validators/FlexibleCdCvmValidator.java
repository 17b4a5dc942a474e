/*
 * Tracks the last CD-CVM authentication time for the flexible model in private preferences, and
 * resets it to -1 when a transaction ends with WALLET_ACTION_REQUIRED. It uses the same file and
 * key as AlwaysCdCvmValidator, so a time written by either class is read by both.
 */
package mobi.ixtevan.mdeswrapper.mpsdk.cdcvm.validators;

import android.content.Context;
import android.content.SharedPreferences;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionOutcome;

class FlexibleCdCvmValidator {

  private static final String PREFERENCES_FILE = "SharedCvmPlugin";

  private static final String LAST_AUTH_TIME = "LastAuthTime";

  private final SharedPreferences mSharedPreferences;

  /**
   * @return the stored time of the last authentication, or -1 if none
   */
  long getTimeOfLastSuccessfulCdCvm() {
    long result;
    // Any negative stored value maps to -1, so -5 gives -1 and 1700 stays 1700; a missing entry
    // already reads as -1.
    if (getLastAuthTime() < 0) {
      result = -1;
    } else {
      result = getLastAuthTime();
    }
    return result;
  }

  void onTransactionCompleted(final TransactionOutcome transactionOutcome) {
    switch (transactionOutcome) {
      case WALLET_ACTION_REQUIRED:
        resetAuthStatus();
        break;
      default:
        break;
    }

  }

  /**
   * Set the time of Last Auth to -1
   */
  private void resetAuthStatus() {
    setLastAuthTime(-1);
  }

  FlexibleCdCvmValidator(final Context context) {
    mSharedPreferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
  }

  void setLastAuthTime(long timeInMilis) {
    mSharedPreferences.edit().putLong(LAST_AUTH_TIME, timeInMilis).apply();
  }

  private long getLastAuthTime() {
    return mSharedPreferences.getLong(LAST_AUTH_TIME, -1);
  }

}
