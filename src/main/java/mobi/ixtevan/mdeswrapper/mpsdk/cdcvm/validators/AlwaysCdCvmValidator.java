/*
 * Holds the encrypted mobile PIN for one transaction and records when it was set. setPin stores
 * the PIN, marks CD-CVM as successful and saves the current time. onTransactionStopped clears the
 * flag and the PIN bytes, so a PIN serves only until the transaction stops. The time is kept in
 * the same preferences file and key that FlexibleCdCvmValidator uses, so both classes share one
 * stored value.
 */
package mobi.ixtevan.mdeswrapper.mpsdk.cdcvm.validators;

import android.content.Context;
import android.content.SharedPreferences;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionOutcome;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;
import com.sylatix.mpsdk.utils.Utils;

public class AlwaysCdCvmValidator {

  private static final String PREFERENCES_FILE = "SharedCvmPlugin";

  private static final String LAST_AUTH_TIME = "LastAuthTime";

  private final SharedPreferences mSharedPreferences;

  /**
   * Null until setPin is called, and null again after onTransactionStopped.
   */
  private WalletDekEncryptedData encryptedMobilePin;

  private boolean mIsCdCvmSuccessful = false;

  public AlwaysCdCvmValidator(final Context context) {
    mSharedPreferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
  }

  /**
   * Provides the stored encrypted mobile PIN.
   *
   * @return {@code PinDataProvider}
   */
  public PinDataProvider getPinDataProvider() {
    // A new provider is built on each call, but it reads the field when asked, so it sees a later
    // setPin or clear; both getters return the same PIN.
    return new PinDataProvider() {
      @Override
      public WalletDekEncryptedData getEncryptedCurrentPin() {
        return encryptedMobilePin;
      }

      @Override
      public WalletDekEncryptedData getEncryptedNewPin() {
        return encryptedMobilePin;
      }

      @Override
      public void onKeyRollover(final WalletDekEncryptedData encryptedData) {
        // Any caller that delegates a key rollover here gets this exception.
        throw new UnsupportedOperationException("Unsupported operation");
      }
    };
  }

  void onTransactionStopped() {
    mIsCdCvmSuccessful = false;
    if (encryptedMobilePin != null) {
      // The PIN bytes are cleared before the reference is dropped.
      Utils.clearByteArray(encryptedMobilePin.getEncryptedData());
      encryptedMobilePin = null;
    }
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
   * @return true if a PIN was set since the last stopped transaction
   */
  boolean isCdCvmSuccessful() {
    return mIsCdCvmSuccessful;
  }

  long getTimeOfLastSuccessfulCdCvm() {
    // -1 means no time is stored, or it was reset after WALLET_ACTION_REQUIRED.
    return mSharedPreferences.getLong(LAST_AUTH_TIME, -1);
  }

  public void setPin(WalletDekEncryptedData encryptedPin) {
    encryptedMobilePin = encryptedPin;
    // If successful we track it
    mIsCdCvmSuccessful = true;
    mSharedPreferences.edit().putLong(LAST_AUTH_TIME, System.currentTimeMillis()).apply();
  }

  void setLastAuthTime(long timeInMilis) {
    mSharedPreferences.edit().putLong(LAST_AUTH_TIME, timeInMilis).apply();
  }

  /**
   * Set the time of Last Auth to -1
   */
  private void resetAuthStatus() {
    // Resets only the stored time; the flag and the PIN stay until onTransactionStopped.
    setLastAuthTime(-1);
  }

}
