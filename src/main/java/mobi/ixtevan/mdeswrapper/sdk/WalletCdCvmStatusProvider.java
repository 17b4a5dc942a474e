/*
 * Abstract base that acts as both CD-CVM status provider and transaction event listener.
 * Subclasses supply the PIN data provider and the transaction-completed handler. The contactless
 * incident, abort and completion callbacks and setPin do nothing unless overridden. The card's CVM
 * model is held in a protected field, written by setCdCvmModel and read by getCardCvmModel or
 * directly by subclasses.
 */
package mobi.ixtevan.mdeswrapper.sdk;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AbortReason;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CvmModel;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionOutcome;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.ContactlessLog;
import com.sylatix.mpsdk.componentinterface.Card;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;
import com.sylatix.mpsdk.interfaces.CdCvmStatusProvider;
import com.sylatix.mpsdk.interfaces.TransactionEventListener;

public abstract class WalletCdCvmStatusProvider implements CdCvmStatusProvider, TransactionEventListener {
    // card CVM model
    protected CvmModel mCardCvmModel;

    public abstract PinDataProvider getPinDataProvider();

    abstract public void onTransactionCompleted(TransactionOutcome outcome);

    @Override
    public void onContactlessPaymentIncident(Card paymentApp, Exception e) { }

    @Override
    public void onContactlessPaymentAborted(Card paymentApp, AbortReason abortReason, Exception exception) { }

    @Override
    public void onContactlessPaymentCompleted(Card card, ContactlessLog contactlessLog) { }

    /**
     * No-op by default, so the PIN is discarded unless a subclass overrides this.
     */
    public void setPin(WalletDekEncryptedData pin) { }

    public void setCdCvmModel(CvmModel cardCvmModel) {
        this.mCardCvmModel = cardCvmModel;
    }

    /**
     * Returns null until setCdCvmModel has been called.
     */
    public CvmModel getCardCvmModel() {
        return mCardCvmModel;
    }

}
