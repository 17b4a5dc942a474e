/*
 * Extends the base wrapper with the third-party VTS SDK: initialization registers a
 * local-broadcast receiver for "visa_card_replenished" and starts the SDK. Token status JSON is
 * turned into SDK status updates. The replenishment check fetches token status over the network,
 * retries failures through the shared static counter, starts ReplenishUtil.replenish only for an
 * obsolete LukStatus, and otherwise tells the optional listener it is done.
 */
package mobi.ixtevan.vtswrapper;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;

import mobi.ixtevan.hcebasewrapper.listener.NetworkListener;
import mobi.ixtevan.hcebasewrapper.object.HceError;
import mobi.ixtevan.hcebasewrapper.object.LukStatus;
import mobi.ixtevan.hcebasewrapper.util.CommonUtils;
import mobi.ixtevan.vtswrapper.listener.VisaReplenishListener;
import mobi.ixtevan.vtswrapper.sdk.ReplenishUtil;
import mobi.ixtevan.vtswrapper.sdk.VtsThirdPartySdk;
import mobi.ixtevan.vtswrapper.sdk.broadcasts.ReplenishBroadCastReceiver;
import mobi.ixtevan.vtswrapper.sdk.models.dto.provisiontoken.TokenInfo;
import mobi.ixtevan.vtswrapper.sdk.models.token.TokenStatus;
import mobi.ixtevan.vtswrapper.sdk.util.sdk.BaseVtsWrapper;
import mobi.ixtevan.vtswrapper.sdk.util.sdk.NetworkRequest;
import mobi.ixtevan.vtswrapper.sdk.util.sdk.VtsGeneralUtil;

import org.json.JSONObject;

public class VtsThirdPartyWrapper extends BaseVtsWrapper {
	/**
	 * Retry budget for failed status lookups; static, so every check shares it, and only a
	 * successful response resets it to 5.
	 */
	static int counter = 5;

	@Override
	public void specificInitialize(Application mApplication) {
		super.specificInitialize(mApplication);
		initReceivers(mApplication);
		VtsThirdPartySdk.initialize(mApplication);
		
	}

	/**
	 * Static, so it outlives any one wrapper instance; initReceivers reads it to find the earlier
	 * receiver to unregister.
	 */
	private static ReplenishBroadCastReceiver replenishReceiver;

	private void initReceivers(Application mApplication){

		IntentFilter  replenishFilter= new IntentFilter ();
		replenishFilter.addAction("visa_card_replenished");
		// One receiver at a time: a later initialize replaces the earlier one, so a key is
		// replenished once per broadcast.
		if (replenishReceiver != null)
			LocalBroadcastManager.getInstance(mApplication).unregisterReceiver(replenishReceiver);
		replenishReceiver = new ReplenishBroadCastReceiver();
		LocalBroadcastManager.getInstance(mApplication).registerReceiver(replenishReceiver,replenishFilter);
	}

	/**
	 * Returns the raw status string after pushing its mapped TokenStatus and expiration date to
	 * the SDK; a body that fails to parse, or any exception while mapping or updating, is reported
	 * via reportToMap and yields null.
	 */
	@Override
	protected String handleTokenStatus(Context context, String tokenId , String body, String pan){
		TokenInfo tokenInfo = null;
		try{
			tokenInfo = new Gson().fromJson(body, TokenInfo.class);
		}
		catch (Exception e){
			VtsGeneralUtil.reportToMap(context, "exception", CommonUtils.getStackTrace(e));
		}
		if(tokenInfo != null){
			try {
				TokenStatus tokenStatus=TokenStatus.getTokenStatus(tokenInfo.getTokenStatus());
				VtsThirdPartySdk.getInstance().updateTokenStatus(context, tokenId, tokenStatus,pan, tokenInfo.getExpirationDate());
				return tokenInfo.getTokenStatus();
			} catch (Exception e) {
				VtsGeneralUtil.reportToMap(context, "exception", CommonUtils.getStackTrace(e));
				return null;
			}
		}
		return null;
	}

	public static void checkIfReplenishmentIsNeeded(Context mContext , String tokenId, VisaReplenishListener visaReplenishListener){
		// When offline, no request is made and the listener is called as done.
		if (CommonUtils.IsOnline(mContext)){
			NetworkRequest.get().getVisaTokenStatus(mContext , tokenId , new NetworkListener() {
				@Override
				public void onSuccess(JSONObject response) {
					counter = 5;
					TokenInfo tokenInfo = null;
					try {
						// optJSONObject returns null when tokenInfo is missing, so toString throws
						// and the empty catch leaves tokenInfo null, handled below as done.
						tokenInfo = new Gson().fromJson(response.optJSONObject("tokenInfo").toString(), TokenInfo.class);
					} catch (Exception ignoreexception) {
					}
					if(tokenInfo==null) {
						if(visaReplenishListener!=null)
							visaReplenishListener.onReplenishDone();
						return;
					}
					// Any null down the chain, or a status other than LukStatus.OBSOLETE's value,
					// counts as done; on the replenish path below the listener is not called here.
					if (tokenInfo.getHceData() == null || tokenInfo.getHceData().getDynParams() == null || tokenInfo.getHceData().getDynParams().getParamsStatus() == null || tokenInfo.getHceData().getDynParams().getParamsStatus().getLukStatus() == null || !tokenInfo.getHceData().getDynParams().getParamsStatus().getLukStatus().equals(LukStatus.OBSOLETE.getValue()))
					{
						if(visaReplenishListener!=null)
							visaReplenishListener.onReplenishDone();
						return;
					}
					ReplenishUtil.replenish(mContext,tokenId);
				}

				@Override
				public void onFailure(HceError error) {
					// Retries pass the original listener on. Once counter reaches 0, a failure
					// reports done to the listener.
					if(counter !=0 ){
						counter--;
						checkIfReplenishmentIsNeeded(mContext,tokenId,visaReplenishListener);
					} else if(visaReplenishListener!=null)
						visaReplenishListener.onReplenishDone();
				}

				@Override
				public void handleException(String message) {
					if(visaReplenishListener!=null)
						visaReplenishListener.onReplenishDone();
				}
			});
		} else if(visaReplenishListener!=null) {
			visaReplenishListener.onReplenishDone();
		}
	}
	public static void checkIfReplenishmentIsNeeded(Context mContext , String tokenId){
		checkIfReplenishmentIsNeeded(mContext,tokenId,null);
	}

}
