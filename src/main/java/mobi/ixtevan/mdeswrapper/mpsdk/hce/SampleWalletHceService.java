package mobi.ixtevan.mdeswrapper.mpsdk.hce;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

import com.sylatix.mpsdk.interfaces.ApduProcessor;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;

import mobi.ixtevan.hcebasewrapper.util.LoggerHelper;
import mobi.ixtevan.mdeswrapper.sdk.DataManager;
import mobi.ixtevan.mdeswrapper.sdk.MdesWrapper;

/**
 * Sample extension of a HostApduService, just passing on the APDUs received to the SDK for
 * processing.
 */
public class SampleWalletHceService extends HostApduService
{
    /**
     * Static so that a processor set through initialize() is seen by whatever service instance the
     * system creates.
     */
    private static ApduProcessor mApduProcessor;
    private long mTotalProcessingTime = 0;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public byte[] processCommandApdu(byte[] apdu, Bundle b)
    {
        // Until initialize() has run, the platform is told this service won't handle the APDU, and
        // no response is returned.
        if (mApduProcessor == null)
        {
            notifyUnhandled();
            return null;
        }

        long startTime = System.currentTimeMillis();
        byte[] data = mApduProcessor.processApdu(apdu);
        long time = System.currentTimeMillis() - startTime;

        McbpLoggerInstance.getInstance().e("HostApduService processAPDU took " + time + " ms");
        LoggerHelper.e("Mdes", "HostApduService processAPDU took " + time + " ms",
                DataManager.get().isLogsEnabled(), MdesWrapper.mContext);

        // Summed over every APDU of one tap and reset in onDeactivated, so the logged total covers
        // a single contact session.
        mTotalProcessingTime = mTotalProcessingTime + time;
        return data;
    }

    @Override
    public void onDeactivated(int reason)
    {
        McbpLoggerInstance.getInstance().e("HostApduService Total transaction ProcessingTime " + mTotalProcessingTime + "ms");
        LoggerHelper.e("Mdes", "HostApduService Total transaction ProcessingTime " + mTotalProcessingTime + "ms",
                DataManager.get().isLogsEnabled(), MdesWrapper.mContext);
        mTotalProcessingTime = 0;
        // Every deactivation reaches the SDK, whether from a lost NFC link or from
        // deselection, so processOnDeactivated is called in both cases.
        if (mApduProcessor != null) {
            mApduProcessor.processOnDeactivated();
        }
    }

    /**
     * Sets the APDU processor used by this service.
     *
     * @param apduProcessorValue
     *            The APDU processor to process the incoming APDUs
     */
    public static void initialize(final ApduProcessor apduProcessorValue)
    {
        mApduProcessor = apduProcessorValue;
    }

}
