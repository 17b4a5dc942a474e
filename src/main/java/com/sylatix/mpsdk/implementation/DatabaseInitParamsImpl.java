/*
 * Holds the identifiers and URL a database needs at initialisation: the CMS MPA id and MPA
 * fingerprint are fixed at construction, and an RNS MPA id and remote management URL can be set
 * later. Every getter and setter logs its value through a per-instance LogUtils before returning
 * or storing it. isValid needs only the two constructor values. wipe passes each byte array to
 * Utils.clearByteArray and drops the URL.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mpsdk.componentinterface.database.DatabaseInitParams;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.log.LogUtils;

/**
 * DatabaseInitParams  interface implementation 
 */

public class DatabaseInitParamsImpl implements DatabaseInitParams {
	
	/**
	 * Set once in the constructor from the caller's array without copying, so the caller and this
	 * object share the same bytes.
	 */
	private final byte[] mCmsMpaId;
	/**
	 * Starts as null and stays null until setRnsMpaId is called; isValid does not look at it.
	 */
	private byte[] mRnsMpaId;
	private String mUrlRemoteManagement;
	private final byte[] mMpaFingerPrint;
	
	private LogUtils mLogUtils = LogUtils.getInstance("SDK | " + DatabaseInitParamsImpl.class.getName());
	
	public DatabaseInitParamsImpl(byte[] cmsMpaId, byte[] mpaFingerPrint){
        mCmsMpaId = cmsMpaId;
		mMpaFingerPrint = mpaFingerPrint;
	}
	
	@Override
	public boolean isValid() {
		mLogUtils.beginLog("isValid");
		boolean isValid = false;
		// The check goes through the logging getters, so it also writes their debug entries. A
		// null RNS MPA id or a null URL still yields true.
		if((getCmsMpaId()!=null) && (getMpaFingerPrint()!=null))
			isValid = true;
		mLogUtils.debugLog("isValid= " + isValid);
		mLogUtils.endLog("isValid");
		return isValid;
	}

	@Override
	public byte[] getCmsMpaId() {
		mLogUtils.beginLog("getCmsMpaId");
		mLogUtils.debugLog("CmsMpaId= " + Utils.fromByteArrayToHexString(mCmsMpaId));
		mLogUtils.endLog("getCmsMpaId");
		return mCmsMpaId;
	}

	@Override
	public String getUrlRemoteManagement() {
		mLogUtils.beginLog("getUrlRemoteManagement");
		mLogUtils.debugLog("UrlRemoteManagement= " + mUrlRemoteManagement);
		mLogUtils.endLog("getUrlRemoteManagement");
		return mUrlRemoteManagement;
	}

	@Override
	public void setUrlRemoteManagement(String urlRemoteManagement){
		mLogUtils.beginLog("setUrlRemoteManagement");
		mLogUtils.debugLog("UrlRemoteManagement= " + urlRemoteManagement);
		mUrlRemoteManagement = urlRemoteManagement;
		mLogUtils.endLog("setUrlRemoteManagement");
	}

	@Override
	public byte[] getMpaFingerPrint() {
		mLogUtils.beginLog("getMpaFingerPrint");
		mLogUtils.debugLog("MpaFingerPrint= " + Utils.fromByteArrayToHexString(mMpaFingerPrint));
		mLogUtils.endLog("getMpaFingerPrint");
		return mMpaFingerPrint;
	}

	@Override
	public byte[] getRnsMpaId() {
		mLogUtils.beginLog("getRnsMpaId");
		mLogUtils.debugLog("RnsMpaId= " + Utils.fromByteArrayToHexString(mRnsMpaId));
		mLogUtils.endLog("getRnsMpaId");
		return mRnsMpaId;
	}

	@Override
	public void setRnsMpaId(byte[] rnsMpaId){
		mLogUtils.beginLog("setRnsMpaId");
		mLogUtils.debugLog("RnsMpaId= " + Utils.fromByteArrayToHexString(rnsMpaId));
		mRnsMpaId = rnsMpaId;
		mLogUtils.endLog("setRnsMpaId");
	}

    /**
     * The field references stay in place, so getters called after wipe return the same array
     * objects that were handed to Utils.clearByteArray, and getUrlRemoteManagement returns null.
     */
    public void wipe() {
        mLogUtils.beginLog("wipe");
        Utils.clearByteArray(mCmsMpaId);
        Utils.clearByteArray(mRnsMpaId);
        Utils.clearByteArray(mMpaFingerPrint);
        mUrlRemoteManagement = null;
        mLogUtils.endLog("wipe");
    }
}
