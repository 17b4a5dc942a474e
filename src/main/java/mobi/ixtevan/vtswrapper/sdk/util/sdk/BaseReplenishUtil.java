/*
 * Schedules Visa token replenishment through WorkManager and records replenishment results on
 * cards. A periodic job runs VisaReplenishmentWorker every 45 minutes while a network connection
 * is available. A separate one-time job for each token runs VisaOfflineReplenishmentWorker once
 * the device is online, and it carries the token id as input data. When a replenishment is
 * confirmed, the matching card is flagged and a local broadcast tells listeners inside the app
 * about the new status.
 */
package mobi.ixtevan.vtswrapper.sdk.util.sdk;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

import mobi.ixtevan.hcebasewrapper.object.HceCard;
import mobi.ixtevan.vtswrapper.sdk.jobs.VisaOfflineReplenishmentWorker;
import mobi.ixtevan.vtswrapper.sdk.jobs.VisaReplenishmentWorker;

/**
 * Util for Visa replenishment
 */

public class BaseReplenishUtil {

    /**
     * Input-data key for the token id; the literal used in callVisaReplenishWhenOnline has the
     * same text.
     */
    public static final String CONSTANT_V_PROVISIONED_TOKEN_ID = "vProvisionedTokenId";

    /**
     * toMinutes on MINUTES returns its argument unchanged, so this is 45, and it is read with
     * TimeUnit.MINUTES when the periodic request is built.
     */
    private static final long VISA_TIME_INTERVAL = TimeUnit.MINUTES.toMinutes(45);
    /**
     * Used both as the unique work name and as the tag, so enqueueing again under REPLACE swaps
     * the old periodic job instead of adding a second one.
     */
    private static String UNIQUE_VISA_WORK_NAME = BaseReplenishUtil.class.getName()+"visa_replenish_work"; // identifies the job
    /**
     * Prefix only; the token id is appended for each request, so each token gets its own unique
     * one-time job.
     */
    private static String UNIQUE_VISA_ONLINE_WORK_NAME = BaseReplenishUtil.class.getName()+"REPLENISH_WHEN_ONLINE";
    /**
     * Starting delay of 1 minute for exponential retry backoff, which grows on each retry the
     * worker asks for.
     */
    private static final long BACKOFF_INTERVAL = TimeUnit.MINUTES.toMinutes(1);


    public static void addVisaReplenishmentWorker(){

        //Create criteria for worker - req. internet
        final Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();


        //Create request
        final PeriodicWorkRequest myWorkRequest = new PeriodicWorkRequest.Builder(VisaReplenishmentWorker.class,
                VISA_TIME_INTERVAL, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .setBackoffCriteria(
                        BackoffPolicy.EXPONENTIAL,
                        BACKOFF_INTERVAL, TimeUnit.MINUTES)
                .addTag(UNIQUE_VISA_WORK_NAME)
                .build();


        //Enqueue request - replace existing job
        WorkManager.getInstance()
                .enqueueUniquePeriodicWork(UNIQUE_VISA_WORK_NAME, ExistingPeriodicWorkPolicy.REPLACE, myWorkRequest);
    }

    public static void callVisaReplenishWhenOnline(String vProvisionedTokenId) {

        //Create criteria for worker - req. internet
        final Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();


        //Create request

        Data.Builder builder = new Data.Builder();
        // Stored under the same key as CONSTANT_V_PROVISIONED_TOKEN_ID, so a worker can read it
        // back by that constant.
        builder.putString("vProvisionedTokenId", vProvisionedTokenId);

        final OneTimeWorkRequest workRequest =
                new OneTimeWorkRequest.Builder(VisaOfflineReplenishmentWorker.class)
                        .setConstraints(constraints)
                        .setInputData(builder.build())
                        .build();






        // REPLACE cancels a still-pending request for the same token, so repeated calls while
        // offline leave only the newest one queued; requests for different tokens have different
        // names and don't affect each other.
        WorkManager
                .getInstance()
                .enqueueUniqueWork(UNIQUE_VISA_ONLINE_WORK_NAME+vProvisionedTokenId, ExistingWorkPolicy.REPLACE, workRequest);
    }



    protected static void processConfirmReplenishment(Context context, String vProvisionedTokenId){
        // Confirmation only ever marks the card as replenished; setting the status to false has to
        // go through updateReplenishVisaCardStatus directly.
        updateReplenishVisaCardStatus(context, vProvisionedTokenId, true);
    }

    protected static void updateReplenishVisaCardStatus(final Context context, String vProvisionedTokenId, boolean status){
        final HceCard card = VtsGeneralUtil.getCardForTokenId(context, vProvisionedTokenId);

        // If no card matches the token id, the status is neither set nor broadcast.
        if (card != null){

            card.setReplenished(status);

            // The broadcast carries the same card object that was just flagged, and the status is
            // also sent as a separate extra.
            Intent intent = new Intent("foo_vts_card_replenished");
            intent.putExtra("replenished_card", card);
            intent.putExtra("replenished_status", status);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }



}
