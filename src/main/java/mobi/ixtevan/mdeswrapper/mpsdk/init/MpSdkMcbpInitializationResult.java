/*
 * Holder that constructInitializerForMcbp returns, pairing the configured initializer with the
 * card selection manager and the two listener wrappers registered on it. All four fields start as
 * null and are filled only through the setters.
 */
package mobi.ixtevan.mdeswrapper.mpsdk.init;

import com.sylatix.mpsdk.interfaces.McbpInitializer;

import mobi.ixtevan.mdeswrapper.mpsdk.CardSelectionManager;
import mobi.ixtevan.mdeswrapper.mpsdk.listener.MultipleCardManagerEventListener;
import mobi.ixtevan.mdeswrapper.mpsdk.listener.MultipleTransactionEventListener;

public class MpSdkMcbpInitializationResult {
    private McbpInitializer mMcbpInitializer;
    private CardSelectionManager mCardSelectionManager ;
    private MultipleCardManagerEventListener mMultipleCardManagerEventListener;
    private MultipleTransactionEventListener mMultipleTransactionEventListener;

    public MultipleCardManagerEventListener getMultipleCardManagerEventListener() {
        return mMultipleCardManagerEventListener;
    }

    public MultipleTransactionEventListener getMultipleTransactionEventListener() {
        return mMultipleTransactionEventListener;
    }

    /**
     * When built by the helper, this initializer already has its HTTP manager, listeners, consent
     * manager and CD-CVM provider set.
     */
    public McbpInitializer getMcbpInitializer() {
        return mMcbpInitializer;
    }

    public CardSelectionManager getCardSelectionManager() {
        return mCardSelectionManager;
    }

    public void setMcbpInitializer(McbpInitializer mcbpInitializer) {
        mMcbpInitializer = mcbpInitializer;
    }

    public void setCardSelectionManager(CardSelectionManager cardSelectionManager) {
        mCardSelectionManager = cardSelectionManager;
    }

    public void setMultipleCardManagerEventListener(MultipleCardManagerEventListener multipleCardManagerEventListener) {
        mMultipleCardManagerEventListener = multipleCardManagerEventListener;
    }

    /**
     * Stores the reference as given, with no check that it matches what was registered on the
     * initializer.
     */
    public void setMultipleTransactionEventListener(MultipleTransactionEventListener multipleTransactionEventListener) {
        mMultipleTransactionEventListener = multipleTransactionEventListener;
    }
}
