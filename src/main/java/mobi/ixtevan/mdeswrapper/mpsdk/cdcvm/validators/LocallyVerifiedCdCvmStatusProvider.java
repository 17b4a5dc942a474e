/*
 * Decides CD-CVM status from the device lock state rather than from a PIN. For models other than
 * CARD_LIKE, CD-CVM counts as done whenever the keyguard is not showing. For CARD_LIKE with
 * lost-and-stolen support, it counts as done until more than three completed transactions are
 * counted since the last resetTransactionCounter. Times and outcomes go to the always or flexible
 * validator according to the model, and the counter is kept in its own preferences file.
 */
package mobi.ixtevan.mdeswrapper.mpsdk.cdcvm.validators;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CvmModel;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionOutcome;
import com.sylatix.mpsdk.componentinterface.Card;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;

import mobi.ixtevan.mdeswrapper.mpsdk.WalletCdCvmStatusProvider;

public class LocallyVerifiedCdCvmStatusProvider extends WalletCdCvmStatusProvider {

  private static final String PREFERENCES_FILE = "LocallyVerifiedValidator";
  private static final String TRANSACTION_COUNTER = "TransactionCounter";

  /**
   * Turns on the transaction-counter check for CARD_LIKE cards.
   */
  private final boolean isLostAndStolenSupported;

  /**
   * Holds only the last value written; reads go to preferences.
   */
  private int mTransactionCounter = 0;
  private final FlexibleCdCvmValidator mFlexibleCdCvmValidator;
  private final AlwaysCdCvmValidator mAlwaysCdCvmValidator;
  private final Context mContext;
  private final SharedPreferences mSharedPreferences;

  public interface AuthenticationResultListener {
    void onAuthenticated();

    void onError(final String errorMessage);
  }

  public LocallyVerifiedCdCvmStatusProvider(final Context context, final boolean isLostAndStolenSupported) {
    mContext = context;
    mFlexibleCdCvmValidator = new FlexibleCdCvmValidator(context);
    mAlwaysCdCvmValidator = new AlwaysCdCvmValidator(context);
    mSharedPreferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    this.isLostAndStolenSupported = isLostAndStolenSupported;
  }

  @Override
  public void setCdCvmModel(final CvmModel cvmModel) {
    mCardCvmModel = cvmModel;
  }

  @Override
  public boolean isCdCvmEnabled() {
    // A null model is not CARD_LIKE, so CD-CVM is enabled before setCdCvmModel is called.
    return mCardCvmModel != CvmModel.CARD_LIKE || isLostAndStolenSupported;
  }

  @Override
  public boolean isCdCvmSuccessful(final Card card) {
    boolean response = true;
    // Example: CARD_LIKE with support and a stored count of 4 gives false, because 4 > 3;
    // CARD_LIKE without support always gives true.
    if (mCardCvmModel != CvmModel.CARD_LIKE) {
      response = !isScreenLocked();
    } else if (isLostAndStolenSupported) {
      response = !isAuthenticationCounterExceed();
    }
    return response;
  }

  @Override
  public long getTimeOfLastSuccessfulCdCvm() {
    // CARD_LIKE or an unset model reports 0, unlike the -1 that the validators return when no time
    // is stored.
    long time = 0;
    if (mCardCvmModel == CvmModel.CDCVM_ALWAYS) {
      time = mAlwaysCdCvmValidator.getTimeOfLastSuccessfulCdCvm();
    } else if (mCardCvmModel == CvmModel.FLEXIBLE_CDCVM) {
      time = mFlexibleCdCvmValidator.getTimeOfLastSuccessfulCdCvm();
    }
    return time;
  }

  @Override
  public void onTransactionCompleted(final TransactionOutcome outcome) {
    if (mCardCvmModel == CvmModel.FLEXIBLE_CDCVM) {
      mFlexibleCdCvmValidator.onTransactionCompleted(outcome);
    } else if (mCardCvmModel == CvmModel.CDCVM_ALWAYS) {
      mAlwaysCdCvmValidator.onTransactionCompleted(outcome);
    } else if (mCardCvmModel == CvmModel.CARD_LIKE && isLostAndStolenSupported) {
      // Update mTransactionCounter for LS validation
      updateTransactionCounter();
    }
  }

  @Override
  public void onTransactionStopped() {
    // Only the always validator keeps per-transaction state that must be cleared.
    if (mCardCvmModel == CvmModel.CDCVM_ALWAYS) {
      mAlwaysCdCvmValidator.onTransactionStopped();
    }
  }

  @Override
  public boolean isCdCvmBlocked() {
    return false;
  }

  @Override
  public PinDataProvider getPinDataProvider() {
    // This provider keeps no PIN, so it returns null.
    return null;
  }

  public static boolean isDeviceUnlockPatternSupportEnabled() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
  }

  /**
   * Synchronized on this instance; CARD_LIKE or an unset model ignores the time.
   */
  public synchronized void setLastAuthTime(long timeInMilis) {
    if (mCardCvmModel == CvmModel.FLEXIBLE_CDCVM) {
      mFlexibleCdCvmValidator.setLastAuthTime(timeInMilis);
    } else if (mCardCvmModel == CvmModel.CDCVM_ALWAYS) {
      mAlwaysCdCvmValidator.setLastAuthTime(timeInMilis);
    }
  }

  /**
   * Method to determine that the screen is locked.
   */
  private boolean isScreenLocked() {
    boolean isScreenLocked;
    KeyguardManager myKM = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
    // A missing keyguard service counts as unlocked.
    if ((myKM != null) && (isScreenLocked = myKM.inKeyguardRestrictedInputMode())) {
      return true;
    } else {
      return false;
    }
  }

  public void resetTransactionCounter() {
    // Outside CARD_LIKE with lost-and-stolen support, the call changes nothing.
    if (mCardCvmModel == CvmModel.CARD_LIKE && isLostAndStolenSupported) {
      mTransactionCounter = 0;
      mSharedPreferences.edit().putInt(TRANSACTION_COUNTER, mTransactionCounter).apply();
    }
  }

  /*
   * Method that checks if the local counter exceeds value for auto lock feature for Lost and Stolen profiles
   *
   * @return true if tries counter is higher than allowed
   */
  private boolean isAuthenticationCounterExceed() {
    boolean response;
    final int maxAllowed = 3;
    int counter = mSharedPreferences.getInt(TRANSACTION_COUNTER, 0);
    // The test is strictly greater, so counts 0 to 3 pass and the fourth completed transaction
    // without a reset blocks CD-CVM.
    response = counter > maxAllowed;
    return response;
  }

  /*
   * Increase the local counter every time a transaction was done
   */
  private void updateTransactionCounter() {
    // Reads the stored value rather than the field, so the count carries over to a new instance.
    mTransactionCounter = mSharedPreferences.getInt(TRANSACTION_COUNTER, 0) + 1;
    mSharedPreferences.edit().putInt(TRANSACTION_COUNTER, mTransactionCounter).apply();
  }

}
