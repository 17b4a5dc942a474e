/*
 * WorkManager worker that passes a token id from its input data to ReplenishUtil.replenish.
 */
package mobi.ixtevan.vtswrapper.sdk.jobs;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import mobi.ixtevan.vtswrapper.sdk.ReplenishUtil;

public class VisaOfflineReplenishmentWorker extends Worker {

    public VisaOfflineReplenishmentWorker(@NonNull Context context,
                                          @NonNull WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        // Uses the key "vProvisionedTokenId"; a missing value arrives as null and is passed on as
        // is.
        String wKeyTokenId = getInputData().getString("vProvisionedTokenId");

        ReplenishUtil.replenish(getApplicationContext(),wKeyTokenId);

        // Success is reported whatever replenish did.
        return Result.success();
    }
}
