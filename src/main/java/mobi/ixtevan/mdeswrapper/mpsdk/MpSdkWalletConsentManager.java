/*
 * Grants wallet consent unconditionally when screen-off use was allowed at construction. Otherwise
 * it grants consent only while the device is interactive at the moment of the check.
 */
package mobi.ixtevan.mdeswrapper.mpsdk;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletConsentManager;

public class MpSdkWalletConsentManager implements WalletConsentManager {

  private final boolean mScreenOffAllowed;
  private final PowerManager mPowerManager;

  public MpSdkWalletConsentManager(final Context context, final boolean shouldAllowScreenOff) {
    mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    mScreenOffAllowed = shouldAllowScreenOff;
  }

  /**
   * Consent is given when screen-off use is allowed or the device is interactive.
   */
  @Override
  public boolean isConsentGiven() {
    // The check short-circuits, so the power manager is not queried when screen-off use is
    // allowed.
    return mScreenOffAllowed || isDeviceInteractive();
  }

  private boolean isDeviceInteractive() {
    boolean isInteractive;
    // Before KitKat Watch only isScreenOn is available; later releases use isInteractive.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
      isInteractive = mPowerManager.isScreenOn();
    } else {
      isInteractive = mPowerManager.isInteractive();
    }
    return isInteractive;
  }
}
