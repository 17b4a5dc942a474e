package com.sylatix.mpsdk.componentinterface.remotemanagement;

/**
 * How often, and after how many seconds, a failed CMS-D call is retried.
 */
public interface CommunicationRetryParametersProvider {

    int getRetryCount();

    /**
     * One interval in seconds per retry.
     */
    int[] getRetryIntervals();
}
