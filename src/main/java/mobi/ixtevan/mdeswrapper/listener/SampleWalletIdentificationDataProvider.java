package mobi.ixtevan.mdeswrapper.listener;

import android.content.Context;

import com.sylatix.mpsdk.componentinterface.crypto.WalletIdentificationDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;

import mobi.ixtevan.mdeswrapper.sdk.DataManager;

/**
 * The present class provides the WalletIdentificationDataProvider interface as
 * used by the MCBP engine in order to set and retrieve to and from persistent
 * storage the Payment Application Instance ID (PAID) and the encrypted device
 * fingerprint.
 * <p/>
 * Here: sample implementation
 */
public class SampleWalletIdentificationDataProvider implements WalletIdentificationDataProvider {
    private Context context;

    public SampleWalletIdentificationDataProvider(final Context context) {
        this.context = context;
    }

    @Override
    public byte[] getPaymentAppInstanceId() {
        // getBytes() encodes with the platform default charset, which is UTF-8 on Android. The SDK
        // gets the ID's text bytes, not a decoded binary value.
        return DataManager.get().getPaymentAppInstanceID(this.context).getBytes();
    }

    @Override
    public byte[] getPaymentAppProviderId() {
        // Same encoding as the instance ID: the stored text as default-charset bytes.
        return DataManager.get().getPaymentAppProviderID(this.context).getBytes();
    }

    @Override
    public WalletDekEncryptedData getEncryptedDeviceFingerPrint() {
        return DataManager.get().getEncryptedDeviceFingerprint(this.context);
    }

    /**
     * The fingerprint arrives already re-encrypted under the new key and is persisted through
     * DataManager in place of the previous one.
     */
    @Override
    public void onKeyRollover(final WalletDekEncryptedData newKeyEncryptedDeviceFingerPrint) {
        DataManager.get().setDeviceFingerprint(this.context, newKeyEncryptedDeviceFingerPrint);
    }
}
