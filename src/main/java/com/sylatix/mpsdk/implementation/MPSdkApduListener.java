/*
 * Observes the contactless APDU exchange without altering it. The select and read record callbacks
 * log their inputs and return the proposed response unchanged, and the transaction start callback
 * does nothing.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mpsdk.interfaces.ApduListener;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.log.LogUtils;

/**
 * 
 * {@link ApduListener}  Implementation
 *
 */
public class MPSdkApduListener implements ApduListener {

	private LogUtils mLogUtils = LogUtils.getInstance("SDK | " + MPSdkApduListener.class.getName());
		
	@Override
	public byte[] onSelectApdu(byte[] proposedResponseApdu, byte[] aid) {
		mLogUtils.beginLog("onSelectApdu");
		mLogUtils.debugLog("aid= " + Utils.fromByteArrayToHexString(aid));
		mLogUtils.debugLog("proposedResponse= " + Utils.fromByteArrayToHexString(proposedResponseApdu));
		mLogUtils.endLog("onSelectApdu");
		// The same array that was received is returned, with no copy and no change.
		return proposedResponseApdu;
	}

	@Override
	public byte[] onReadRecord(byte sfi, byte record, byte[] proposedResponseApdu) {
		mLogUtils.beginLog("onReadRecord");
		// The SFI and record number are single bytes, each wrapped in a one-element array so the
		// hex helper can print it.
		mLogUtils.debugLog("sfi= " + Utils.fromByteArrayToHexString(new byte[]{sfi}));
		mLogUtils.debugLog("recordNumber= " + Utils.fromByteArrayToHexString(new byte[]{record}));
		mLogUtils.debugLog("proposedResponse= " + Utils.fromByteArrayToHexString(proposedResponseApdu));
		mLogUtils.endLog("onReadRecord");
		return proposedResponseApdu;
	}

	/**
	 * The method has no body, so a transaction start produces neither a log entry nor any state
	 * change.
	 */
	@Override
	public void onTransactionStarted() {
	}

}
