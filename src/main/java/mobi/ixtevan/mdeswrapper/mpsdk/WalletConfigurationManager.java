package mobi.ixtevan.mdeswrapper.mpsdk;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CvmModel;

/**
 * Central point for accessing configuration parameters - things which are set or set-able at run-time
 */
public enum WalletConfigurationManager {
  /**
   * The single constant gives one process-wide instance.
   */
  INSTANCE;
  private static final String KEY_LS_SUPPORT = "LSSupport";
  private static final String KEY_CARDHOLDER_VALIDATOR = "CardholderValidator";
  private static final String KEY_CVM_MODEL = "CvmModel";
  /**
   * Stored values live under the key text "ProfileVersion", not under the constant name.
   */
  private static final String KEY_PROVISION_VERSION = "ProfileVersion";

  /**
   * Get last CVM model saved during the provisioning process
   *
   * @param applicationContext Application context.
   * @return last CVM saved, or an empty string if there is no CVM model information.
   */
  public String getCvmModel(final Application applicationContext) {
    // All accessors share the "WALLET_PREFERENCES" file. Renaming it loses saved values.
    SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("WALLET_PREFERENCES",
            Context.MODE_PRIVATE);
    return sharedPreferences.getString(KEY_CVM_MODEL, "");
  }

  /**
   * Save the CVM model profile
   *
   * @param cvmModel           CVM Model.
   * @param applicationContext the Application Context
   */
  public void saveCvmModel(final String cvmModel, final Application applicationContext) {
    SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("WALLET_PREFERENCES",
            Context.MODE_PRIVATE);
    // apply writes asynchronously, and a failed disk write is not reported here.
    sharedPreferences.edit().putString(KEY_CVM_MODEL, cvmModel).apply();
  }

  /**
   * @param applicationContext the application Context
   * @return the saved profile version, or an empty string if none is saved.
   */
  public String getProfileVersion(final Application applicationContext) {
    SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("WALLET_PREFERENCES",
            Context.MODE_PRIVATE);
    return sharedPreferences.getString(KEY_PROVISION_VERSION, "");
  }

  /**
   * Get the CVM model to use, by default it is "Always CVM" integration
   *
   * @param applicationContext Application context.
   * @return the CVM model to use
   */
  public CvmModel getCdCvmModel(final Application applicationContext) {
    CvmModel cvmModel;
    // Matching ignores case, so "card like" gives CARD_LIKE. An empty or unrecognised value,
    // including no saved model, falls back to CDCVM_ALWAYS.
    String cvm = INSTANCE.getCvmModel(applicationContext);
    if (cvm.equalsIgnoreCase("Card Like")) {
      cvmModel = CvmModel.CARD_LIKE;
    } else if (cvm.equalsIgnoreCase("Flexible")) {
      cvmModel = CvmModel.FLEXIBLE_CDCVM;
    } else {
      cvmModel = CvmModel.CDCVM_ALWAYS;
    }
    return cvmModel;
  }

}
