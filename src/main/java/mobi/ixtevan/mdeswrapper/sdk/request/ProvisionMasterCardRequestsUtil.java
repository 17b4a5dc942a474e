/*
 * Static builders that assemble eligibility and digitize request bodies. Both eligibility builders
 * encrypt card data through JWEHelper and attach a device name that getDeviceName takes from the
 * Bluetooth adapter or, failing that, the bluetooth_name secure setting, then base64-encodes and
 * cuts to 60 characters. The digitize builders only copy their arguments into a new
 * DigitizeRequest.
 */
package mobi.ixtevan.mdeswrapper.sdk.request;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import mobi.ixtevan.hcebasewrapper.util.CryptoUtils;
import mobi.ixtevan.mdeswrapper.sdk.JWEHelper;
import mobi.ixtevan.mdeswrapper.sdk.object.EligibilityReceipt;

public class ProvisionMasterCardRequestsUtil{

	/**
	 * Encrypts the full card details into encPaymentInstrument; cardId and paymentAppInstanceId
	 * are left null.
	 */
	public static CheckEligibilityRequest buildcheckEligibilityRequest(final Context context,final String pan, final String expiryMonth, final String expiryYear, final String cardholderName, final String securityCode){
		CheckEligibilityRequest mReq = new CheckEligibilityRequest();
		String encPaymentInstrument = JWEHelper.encryptPan(context,cardholderName ,pan, expiryMonth, expiryYear, securityCode);
		mReq.setEncPaymentInstrument(encPaymentInstrument);
		
		mReq.setDeviceName(getDeviceName(context));
		
		return mReq;
	}

	/**
	 * Never returns null: when no name is found, or it is empty, the result is an empty string.
	 * For example a 45-byte name encodes to exactly 60 base64 characters and is kept whole, while
	 * a 46-byte name encodes to 64 and is cut to the first 60, cutting through the last
	 * four-character group.
	 */
	private static String getDeviceName(Context context)
	{
		String deviceName = null;
		
		try
		{
			// The adapter is read only with the BLUETOOTH permission granted; any exception leaves
			// deviceName null so the settings fallback below is tried.
			if(context.checkCallingOrSelfPermission("android.permission.BLUETOOTH") == PackageManager.PERMISSION_GRANTED)
			{
				BluetoothAdapter adapter=BluetoothAdapter.getDefaultAdapter();
				
				if(adapter!=null)
					deviceName = adapter.getName();
			}		
		}
	    catch(Exception e)
		{
			//Do nothing
		}
	
		if((deviceName == null || deviceName.isEmpty()))
		{
			try
			{
				deviceName = Settings.Secure.getString(context.getContentResolver(), "bluetooth_name");
			}
		    catch(Exception e)
			{
				//Do nothing
			}
		}
		
		String value = "";
		
		if(deviceName != null && deviceName.isEmpty() == false)
		{
			value = CryptoUtils.base64Encode(deviceName.getBytes());
			if (value != null && value.length() > 60)
			{
				value = value.substring(0, 60);
			}	
		}
		
		return value;
	}
	
	/**
	 * Unlike the PAN builder, this one sends a known cardId and paymentAppInstanceId and encrypts
	 * only the security code.
	 */
	public static CheckEligibilityRequest buildCheckEligibilityRequest(final Context mContext,String cardID, String securityCode, String paymentAppInstanceId) {
	
		CheckEligibilityRequest mReq = new CheckEligibilityRequest();
		mReq.setCardId(cardID);
		mReq.setPaymentAppInstanceId(paymentAppInstanceId);
		String encPaymentInstrument = JWEHelper.encryptCVV(mContext, securityCode);
		mReq.setEncPaymentInstrument(encPaymentInstrument);
		mReq.setDeviceName(getDeviceName(mContext));
		return mReq;
	}

	public static DigitizeRequest buildDigitizeRequest(final String encPaymentInstrument, final EligibilityReceipt eligibilityReceipt, final String termsAndConditionsAssetId, final String termsAndConditionsAcceptedTimestamp, final String responseHost){
		DigitizeRequest mReq = new DigitizeRequest();
		mReq.setEncPaymentInstrument(encPaymentInstrument);
		mReq.setResponseHost(responseHost);
		mReq.setTermsAndConditionsAcceptedTimestamp(termsAndConditionsAcceptedTimestamp);
		mReq.setTermsAndConditionsAssetId(termsAndConditionsAssetId);
		mReq.setEligibilityReceipt(eligibilityReceipt);
		return mReq;
	}

	public static DigitizeRequest buildDigitizeRequest(final String encPaymentInstrument, String cardId, String paymentAppInstanceId, final EligibilityReceipt eligibilityReceipt, final String termsAndConditionsAssetId, final String termsAndConditionsAcceptedTimestamp, final String responseHost){
		DigitizeRequest mReq = new DigitizeRequest();
		mReq.setCardId(cardId);
		mReq.setPaymentAppInstanceId(paymentAppInstanceId);
		mReq.setResponseHost(responseHost);
		mReq.setEncPaymentInstrument(encPaymentInstrument);
		mReq.setTermsAndConditionsAcceptedTimestamp(termsAndConditionsAcceptedTimestamp);
		mReq.setTermsAndConditionsAssetId(termsAndConditionsAssetId);
		mReq.setEligibilityReceipt(eligibilityReceipt);
		return mReq;
	}
}
