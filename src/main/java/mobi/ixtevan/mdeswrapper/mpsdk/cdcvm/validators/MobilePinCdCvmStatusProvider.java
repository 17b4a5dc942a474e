/*
 * Reports CD-CVM status from a mobile PIN held by AlwaysCdCvmValidator for every model except
 * CARD_LIKE, which skips CD-CVM. A PIN passed to setPin marks CD-CVM as successful until
 * onTransactionStopped clears it, and the PIN provider hands that PIN out. Times come from the
 * always or flexible validator according to the model. Only the flexible model forwards
 * transaction outcomes and accepts setLastAuthTime.
 */
package mobi.ixtevan.mdeswrapper.mpsdk.cdcvm.validators;

import android.content.Context;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CvmModel;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionOutcome;
import com.sylatix.mpsdk.componentinterface.Card;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;

import mobi.ixtevan.mdeswrapper.mpsdk.WalletCdCvmStatusProvider;

/**
 * Mobile PIN validator
 */
public class MobilePinCdCvmStatusProvider extends WalletCdCvmStatusProvider {

  private final FlexibleCdCvmValidator mFlexibleCdCvmValidator;
  private final AlwaysCdCvmValidator mAlwaysCdCvmValidator;

  public MobilePinCdCvmStatusProvider(final Context context) {
    mFlexibleCdCvmValidator = new FlexibleCdCvmValidator(context);
    mAlwaysCdCvmValidator = new AlwaysCdCvmValidator(context);
  }

  @Override
  public void setPin(final WalletDekEncryptedData encryptedPin) {
    // CARD_LIKE drops the PIN, so nothing is stored or timed.
    if (getCardCvmModel() != CvmModel.CARD_LIKE) {
      mAlwaysCdCvmValidator.setPin(encryptedPin);
    }
  }

  @Override
  public PinDataProvider getPinDataProvider() {
    // Each getter reads the model when it is called, so a later model change changes the answer;
    // under CARD_LIKE both getters return null.
    return new PinDataProvider() {

      @Override
      public WalletDekEncryptedData getEncryptedCurrentPin() {
        return getCardCvmModel() != CvmModel.CARD_LIKE ? mAlwaysCdCvmValidator.getPinDataProvider().
                getEncryptedCurrentPin() : null;
      }

      @Override
      public WalletDekEncryptedData getEncryptedNewPin() {
        return getCardCvmModel() != CvmModel.CARD_LIKE ? mAlwaysCdCvmValidator.getPinDataProvider().
                getEncryptedNewPin() : null;
      }

      @Override
      public void onKeyRollover(final WalletDekEncryptedData encryptedData) {
        if (getCardCvmModel() != CvmModel.CARD_LIKE) {
          // The delegate throws UnsupportedOperationException, so rollover fails under every model
          // except CARD_LIKE, where it is ignored.
          mAlwaysCdCvmValidator.getPinDataProvider().onKeyRollover(encryptedData);
        }
      }
    };
  }

  @Override
  public boolean isCdCvmEnabled() {
    return getCardCvmModel() != CvmModel.CARD_LIKE;
  }

  @Override
  public boolean isCdCvmSuccessful(final Card card) {
    boolean response;
    if (getCardCvmModel() != CvmModel.CARD_LIKE) {
      // True only after setPin and before the next onTransactionStopped.
      response = mAlwaysCdCvmValidator.isCdCvmSuccessful();
    } else {
      response = true;
    }
    return response;
  }

  @Override
  public long getTimeOfLastSuccessfulCdCvm() {
    // CARD_LIKE or an unset model gives 0.
    long time = 0;
    if (getCardCvmModel() == CvmModel.CDCVM_ALWAYS) {
      time = mAlwaysCdCvmValidator.getTimeOfLastSuccessfulCdCvm();
    } else if (getCardCvmModel() == CvmModel.FLEXIBLE_CDCVM) {
      time = mFlexibleCdCvmValidator.getTimeOfLastSuccessfulCdCvm();
    }

    return time;
  }

  @Override
  public void onTransactionCompleted(final TransactionOutcome outcome) {
    // Under CDCVM_ALWAYS the outcome is not forwarded, so WALLET_ACTION_REQUIRED does not reset
    // the time here.
    if (getCardCvmModel() == CvmModel.FLEXIBLE_CDCVM) {
      mFlexibleCdCvmValidator.onTransactionCompleted(outcome);
    }
  }

  @Override
  public void onTransactionStopped() {
    if (getCardCvmModel() != CvmModel.CARD_LIKE) {
      mAlwaysCdCvmValidator.onTransactionStopped();
    }
  }

  @Override
  public boolean isCdCvmBlocked() {
    return false;
  }

  public void setLastAuthTime(long timeInMilis) {
    if (getCardCvmModel() == CvmModel.FLEXIBLE_CDCVM) {
      // The flexible validator writes the same key that the always validator reads, so the value
      // is seen under either model.
      mFlexibleCdCvmValidator.setLastAuthTime(timeInMilis);
    }
  }

}
