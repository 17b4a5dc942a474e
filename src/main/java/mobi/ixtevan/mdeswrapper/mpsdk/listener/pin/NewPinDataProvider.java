package mobi.ixtevan.mdeswrapper.mpsdk.listener.pin;

import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;

/**
 * Carries only the new PIN. The current PIN getter always returns null, so it suits flows where no
 * existing PIN is checked.
 */
public class NewPinDataProvider implements PinDataProvider {
    private final WalletDekEncryptedData mEncryptedPinData;

    public NewPinDataProvider(WalletDekEncryptedData encryptedPinData) {
        mEncryptedPinData = encryptedPinData;
    }

    /**
     * Retrieves the encrypted pin data to be used for activation or change
     *
     * @return encrypted pin
     */
    @Override
    public WalletDekEncryptedData getEncryptedNewPin() {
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
    public WalletDekEncryptedData getEncryptedCurrentPin() {
        // Null signals that no current PIN is supplied.
        return null;
    }
}
