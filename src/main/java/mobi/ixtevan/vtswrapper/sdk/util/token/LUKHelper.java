/*
 * Schedules a one-time WorkManager job, LUKExpiryDateWorker, to run shortly before a limited use
 * key expires, passing the key id as its input, while setLUKExpired sends the replenish broadcast
 * for that id.
 */
package mobi.ixtevan.vtswrapper.sdk.util.token;

import android.content.Context;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

import mobi.ixtevan.vtswrapper.sdk.jobs.LUKExpiryDateWorker;
import mobi.ixtevan.vtswrapper.sdk.models.token.LimitedUseKey;

public class LUKHelper {

    /**
     * Safety margin subtracted from the delay, so the job is scheduled ahead of the actual expiry.
     */
    private static final long TIME_INTERVAL = TimeUnit.SECONDS.toMillis(10);//10 secs gap

    /**
     * adds work manager to handle expiry of LUK
     */
    public static void addExpiryWorker(String lukDki, LimitedUseKey limitedUseKey) {

        if(null == limitedUseKey) return;

        Long currentTime = System.currentTimeMillis();
        // The expiry timestamp is in seconds, so it is scaled to milliseconds to match
        // currentTime.
        Long tokenExpDate = limitedUseKey.getExpiryTimestamp() * 1000L;

        // Example: a key expiring 60 seconds from now gives 60000 - 10000 = 50000 ms of delay.
        long diff = tokenExpDate - currentTime - TIME_INTERVAL;

        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(LUKExpiryDateWorker.class);
        builder.setInitialDelay(diff, TimeUnit.MILLISECONDS);

        // The worker reads the id back from its input data under KEY_PROVISION_TOKEN_ID.
        Data data = new Data.Builder()
                .putString(LUKExpiryDateWorker.KEY_PROVISION_TOKEN_ID, lukDki)
                .build();
        builder.setInputData(data);

        WorkManager.getInstance().enqueue(builder.build());
    }

    /**
     * handles the expiry of the LUK by sending the replenish broadcast
     */
    public static void setLUKExpired(Context context, String lukDki) {
        ReplenishmentUtil.callReplenishBroadcast(context, lukDki);
    }
}
