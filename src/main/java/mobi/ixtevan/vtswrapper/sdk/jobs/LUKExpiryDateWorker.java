/*
 * WorkManager worker that marks a provisioned token's LUK as expired through LUKHelper. The token
 * id comes from the input data under KEY_PROVISION_TOKEN_ID and is read once, in the constructor.
 */
package mobi.ixtevan.vtswrapper.sdk.jobs;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import mobi.ixtevan.vtswrapper.sdk.util.token.LUKHelper;

public class LUKExpiryDateWorker extends Worker {

    /**
     * Scheduling code must put the token id under this input key name.
     */
    public static String KEY_PROVISION_TOKEN_ID = "provision_token_id";

    private String vProvisionedTokenId;

    public LUKExpiryDateWorker(@NonNull Context context,
                               @NonNull WorkerParameters params) {
        super(context, params);
        Data input = params.getInputData();
        vProvisionedTokenId = input.getString(KEY_PROVISION_TOKEN_ID);
    }

    @Override
    public Result doWork() {
        // A null or empty id ends with failure, and LUKHelper is not called.
        if (TextUtils.isEmpty(vProvisionedTokenId)) {
            return Result.failure();
        }

        LUKHelper.setLUKExpired(getApplicationContext(), vProvisionedTokenId);
        return Result.success();
    }
}
