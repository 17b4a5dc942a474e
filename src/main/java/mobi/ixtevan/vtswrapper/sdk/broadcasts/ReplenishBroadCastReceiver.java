package mobi.ixtevan.vtswrapper.sdk.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import mobi.ixtevan.vtswrapper.sdk.ReplenishUtil;
import mobi.ixtevan.vtswrapper.sdk.VtsThirdPartySdk;

/**
 * {@link BroadcastReceiver} implementation that starts the Replenish
 * process for the token id carried in the broadcast.
 *
 */
public class ReplenishBroadCastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// Broadcasts without extras are ignored.
		if (intent.getExtras() != null) {

			String provisionId = intent
					.getStringExtra(VtsThirdPartySdk.EXTRA_VPROVISIONED_TOKEN_ID);

			// Replenishment starts only when the broadcast carries a provisioned token id.
			if (provisionId != null) {
				ReplenishUtil.replenish(context, provisionId);
			}
		}
	}

}
