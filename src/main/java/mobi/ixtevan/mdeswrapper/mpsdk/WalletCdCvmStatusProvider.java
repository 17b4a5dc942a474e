/*
 * Abstract base for the CD-CVM status providers. It holds the CVM model that subclasses branch on
 * and turns the contactless payment callbacks into no-ops. Subclasses supply the PIN provider and
 * the handling of completed transactions.
 */
package mobi.ixtevan.mdeswrapper.mpsdk;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AbortReason;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CvmModel;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionOutcome;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.ContactlessLog;
import com.sylatix.mpsdk.componentinterface.Card;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;
import com.sylatix.mpsdk.interfaces.CdCvmStatusProvider;
import com.sylatix.mpsdk.interfaces.TransactionEventListener;

/**
 * Base CD-CVM status provider that also listens to transaction events and
 * exposes a PinDataProvider.
 */
public abstract class WalletCdCvmStatusProvider implements CdCvmStatusProvider, TransactionEventListener {

  /**
   * Protected so that subclasses can read or set it directly; it is null until setCdCvmModel is
   * called.
   */
  protected CvmModel mCardCvmModel;

  public void setCdCvmModel(CvmModel cvmModel) {
    mCardCvmModel = cvmModel;
  }

  public CvmModel getCardCvmModel() {
    return mCardCvmModel;
  }

  public abstract PinDataProvider getPinDataProvider();

  @Override
  public void onContactlessPaymentCompleted(final Card card, final ContactlessLog log) {
    // Do nothing
  }

  @Override
  public void onContactlessPaymentAborted(final Card card, final AbortReason reason,
                                          final Exception exception) {
    // Do nothing
  }

  /**
   * Subclasses route the outcome to the validator that matches the current model.
   */
  public abstract void onTransactionCompleted(TransactionOutcome transactionOutcome);

  @Override
  public void onContactlessPaymentIncident(final Card card, final Exception exception) {
    // Do nothing
  }

  /**
   * Does nothing by default; a subclass that accepts a PIN must override it, or the PIN is
   * dropped.
   */
  public void setPin(WalletDekEncryptedData encryptedData) {
  }

}
