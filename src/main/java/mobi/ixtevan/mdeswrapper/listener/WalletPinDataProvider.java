/*
 * Keeps the wallet-DEK-encrypted PIN in the given SharedPreferences as a hex string under the key
 * "pin". The current PIN is read back from that entry, and onKeyRollover overwrites it with the
 * re-encrypted value.
 */
package mobi.ixtevan.mdeswrapper.listener;

import android.content.SharedPreferences;

import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;
import com.sylatix.mpsdk.utils.bytes.ByteArray;

/**
 * An implementation of the {@link PinDataProvider}
 * <p>
 * PIN data is stored in a {@link SharedPreferences}
 */
public class WalletPinDataProvider implements PinDataProvider {
    private static final String PROTECTED_PIN = "pin";
    private final SharedPreferences mSharedPreferences;

    /**
     * Constructor
     *
     * @param sharedPreferences the source of the PIN data
     */
    public WalletPinDataProvider(final SharedPreferences sharedPreferences) {
        mSharedPreferences = sharedPreferences;
    }

    @Override
    public WalletDekEncryptedData getEncryptedCurrentPin() {
        // Turns the stored string, which onKeyRollover writes as hex, back into bytes with
        // ByteArray.of.
        return new WalletDekEncryptedData(ByteArray.of(mSharedPreferences.getString(PROTECTED_PIN, "")).getBytes());
    }

    @Override
    public WalletDekEncryptedData getEncryptedNewPin() {
        // Asking for a new PIN always throws UnsupportedOperationException.
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void onKeyRollover(WalletDekEncryptedData pProtectedPin) {
        // commit() writes synchronously, so the re-encrypted PIN is persisted before the rollover
        // callback returns.
        mSharedPreferences.edit().putString(PROTECTED_PIN, ByteArray.of(pProtectedPin.getEncryptedData()).toHexString()).commit();
    }
}
