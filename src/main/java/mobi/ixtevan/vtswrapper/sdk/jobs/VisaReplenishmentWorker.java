/*
 * WorkManager worker that asks the BaseVtsWrapper singleton to check token status, taking no input
 * data.
 */
package mobi.ixtevan.vtswrapper.sdk.jobs;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import mobi.ixtevan.vtswrapper.sdk.util.sdk.BaseVtsWrapper;

public class VisaReplenishmentWorker extends Worker {

    public VisaReplenishmentWorker(@NonNull Context context,
                                 @NonNull WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        BaseVtsWrapper.getInstance().checkTokenStatus(getApplicationContext());

        // Success is reported whatever the status check found.
        return Result.success();
    }
}
