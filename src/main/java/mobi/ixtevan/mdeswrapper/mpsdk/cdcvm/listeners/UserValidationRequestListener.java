package mobi.ixtevan.mdeswrapper.mpsdk.cdcvm.listeners;

import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;

public interface UserValidationRequestListener {
  interface UserValidationObtainedListener {
    /**
     * Pass the wallet data - WalletDekEncryptedData (PIN) obtained from user, to the calling plugin.
     * @param encryptedData the encrypted PIN from the user
     */
    void onUserValidationObtained(final WalletDekEncryptedData encryptedData);
  }

  /**
   * The implementation obtains the PIN from the user and returns it through the given callback.
   */
  void onUserValidationRequested(UserValidationObtainedListener userValidationObtainedListener);
}
