/*
 * Supplies fixed retry settings for remote communication: a count of 3 and the intervals 2, 3 and
 * 5, with each getter logging its value before returning it.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mpsdk.componentinterface.remotemanagement.CommunicationRetryParametersProvider;
import com.sylatix.mpsdk.utils.log.LogUtils;

/**
 * Implementation of CommunicationRetryParametersProvider interface
 */
public class DefaultCommunicationRetryParametersProvider implements CommunicationRetryParametersProvider {
	private final int mDefaultRetryCount =3;
	/**
	 * The array length, 3, equals mDefaultRetryCount, so there is one interval per retry.
	 */
	private final int[] mDefaultRetryIntervals = {2,3,5};
	
	private LogUtils mLogUtils = LogUtils.getInstance("SDK | "+ DefaultCommunicationRetryParametersProvider.class.getName());
	
	@Override
	public int getRetryCount(){
		mLogUtils.beginLog("getRetryCount");
		mLogUtils.debugLog("DefaultRetryCount= " + mDefaultRetryCount);
		mLogUtils.endLog("getRetryCount");
		return mDefaultRetryCount;
	}

	@Override
	public int[] getRetryIntervals(){
		mLogUtils.beginLog("getRetryIntervals");
		mLogUtils.debugLog("RetryIntervals= " + mDefaultRetryIntervals);
		mLogUtils.endLog("getRetryIntervals");
		// Returns the field itself rather than a copy, so a change made by a caller is seen by
		// every later call.
		return mDefaultRetryIntervals;
	}
}
