package mobi.ixtevan.mdeswrapper.mpsdk.listener.pin;

import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;

/**
 * Defines methods to communicate current and new PIN data
 */
public class ChangePinDataProvider implements PinDataProvider {
    private final WalletDekEncryptedData mEncryptedCurrentPinData;
    private final WalletDekEncryptedData mEncryptedNewPinData;

    /**
     * Both values are stored as given, with no null check or copy, and the getters below return
     * them unchanged.
     */
    public ChangePinDataProvider(WalletDekEncryptedData encryptedCurrentPinData, WalletDekEncryptedData encryptedNewPinData) {
        mEncryptedCurrentPinData = encryptedCurrentPinData;
        mEncryptedNewPinData = encryptedNewPinData;
    }

    /**
     * Retrieves the encrypted PIN data entered by the cardholder to verify the authenticity
     */
    @Override
    public WalletDekEncryptedData getEncryptedCurrentPin() {
        return mEncryptedCurrentPinData;
    }

    /**
     * Retrieves the encrypted PIN data to be used for activation or change
     */
    @Override
    public WalletDekEncryptedData getEncryptedNewPin() {
        return mEncryptedNewPinData;
    }

    /**
     * Not supported; always throws {@link UnsupportedOperationException}
     *
     * @param bytes The new wallet dek encrypted data
     */
    @Override
    public void onKeyRollover(WalletDekEncryptedData bytes) {
        // Callers must not hand this provider to an operation that may call onKeyRollover, because
        // the call fails there.
        throw new UnsupportedOperationException("ChangePinDataProvider cannot be used in rollover operation");
    }
}
