package mobi.ixtevan.mdeswrapper.mpsdk.listener.pin;

import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;

/**
 * Carries only the current PIN. The new PIN getter always returns null, so it fits verification
 * but not activation or change.
 */
public class CurrentPinDataProvider implements PinDataProvider {
    private final WalletDekEncryptedData mEncryptedPinData;

    public CurrentPinDataProvider(WalletDekEncryptedData encryptedPinData) {
        mEncryptedPinData = encryptedPinData;
    }

    /**
     * Retrieves the encrypted pin data entered by the cardholder
     *
     * @return encrypted pin
     */
    @Override
    public WalletDekEncryptedData getEncryptedCurrentPin() {
        return mEncryptedPinData;
    }

    /**
     * Not supported; always throws {@link UnsupportedOperationException}
     *
     * @param bytes The new wallet dek encrypted data
     */
    @Override
    public void onKeyRollover(WalletDekEncryptedData bytes) {
        throw new UnsupportedOperationException("CurrentPinDataProvider cannot be used in rollover operation");
    }

    @Override
    public WalletDekEncryptedData getEncryptedNewPin() {
        // Null signals that no new PIN is supplied.
        return null;
    }
}
