/*
 * Fans out each remote-communication callback it receives to two groups of listeners, while acting
 * itself as a single RemoteCommunicationEventListener. Callers register targets with
 * addInternalListener and addExternalListener. Each callback then writes a begin log entry and
 * some of its arguments at debug level. It next calls the same callback with the same arguments on
 * every internal listener in registration order, then on every external listener, and finally
 * writes an end log entry. The two lists are the only shared state, and arguments pass through
 * without filtering or conversion.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mpsdk.componentinterface.DigitizedCard;
import com.sylatix.mpsdk.componentinterface.SingleUseKey;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteCommunicationEventListener;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Composite listener that keeps nothing about past events. A listener receives only the events
 * dispatched after it was added; nothing is replayed to a listener that joins late.
 */
public class RemoteCommunicationMultipleListenersImpl implements RemoteCommunicationEventListener {

	/**
	 * Log entries from this class carry the prefix "SDK | " followed by the fully qualified name
	 * of MPSdkSecurityServices, so they are grouped under that tag rather than under this class's
	 * own name.
	 */
	private LogUtils mLogUtils = LogUtils.getInstance("SDK | " + MPSdkSecurityServices.class.getName());

	/**
	 * First audience for every event, kept in insertion order. Duplicates are allowed, so a
	 * listener added twice is called twice per event.
	 */
	private List<RemoteCommunicationEventListener> mRemoteCommunicationInternalListenerList = new ArrayList<RemoteCommunicationEventListener>();
	/**
	 * Second audience, notified only after the whole internal list has been called. A listener
	 * registered here and also in the internal list is called twice for each event, once in each
	 * pass.
	 */
	private List<RemoteCommunicationEventListener> mRemoteCommunicationExternalListenerList = new ArrayList<RemoteCommunicationEventListener>();

	/**
	 * Both lists start empty. Until listeners are added, every callback only writes its log
	 * entries and forwards nothing.
	 */
	public RemoteCommunicationMultipleListenersImpl() {
		super();
	}

	/**
	 * Null is dropped here, which is what lets the dispatch loops call listeners without null
	 * checks. No duplicate check is made. Adding a listener from inside a callback while the
	 * external loop is running changes the list under its fail-fast iterator, and that loop then
	 * stops with ConcurrentModificationException.
	 */
	public void addExternalListener(RemoteCommunicationEventListener listener) {
		if (listener != null) {
			mRemoteCommunicationExternalListenerList.add(listener);
		}
	}

	/**
	 * Same rules as addExternalListener: null is ignored and duplicates are kept. Neither list is
	 * guarded by a lock, so registering from one thread while another dispatches needs
	 * coordination by the caller.
	 */
	public void addInternalListener(RemoteCommunicationEventListener listener) {
		if (listener != null) {
			mRemoteCommunicationInternalListenerList.add(listener);
		}
	}

	@Override
	public void onProvisionSucceeded(DigitizedCard card, String tokenUniqueReference) {

		final String METHOD_NAME = "onProvisionSucceeded";
		mLogUtils.beginLog(METHOD_NAME);
		mLogUtils.debugLog("tokenUniqueReference= " + tokenUniqueReference);

		// The internal pass finishes before the external pass starts. If any listener throws, the
		// exception leaves this method at once: later listeners are not called and endLog is
		// skipped. Every other callback in this class follows the same pattern.
		for (RemoteCommunicationEventListener listener : mRemoteCommunicationInternalListenerList) {
			listener.onProvisionSucceeded(card, tokenUniqueReference);
		}
		for (RemoteCommunicationEventListener listener : mRemoteCommunicationExternalListenerList) {
			listener.onProvisionSucceeded(card, tokenUniqueReference);
		}

		mLogUtils.endLog(METHOD_NAME);
	}

	@Override
	public void onSetCardPinSucceeded(String cardId) {

		final String METHOD_NAME = "onSetCardPinSucceeded";
		mLogUtils.beginLog(METHOD_NAME);
		mLogUtils.debugLog("cardId= " + cardId);

		for (RemoteCommunicationEventListener listener : mRemoteCommunicationInternalListenerList) {
			listener.onSetCardPinSucceeded(cardId);
		}
		for (RemoteCommunicationEventListener listener : mRemoteCommunicationExternalListenerList) {
			listener.onSetCardPinSucceeded(cardId);
		}

		mLogUtils.endLog(METHOD_NAME);
	}

	@Override
	public void onSetCardPinFailed(String cardId, int pinTriesRemaining, String errorCode,
                                   String errorMessage, Exception exception) {

		final String METHOD_NAME = "onSetCardPinSucceeded";
		mLogUtils.beginLog(METHOD_NAME);
		// The remaining-tries count is logged and forwarded as the raw int with no range check.
		// For example, 0 appears in the log as "pinTriesRemaining= 0" and reaches listeners as 0,
		// so any lock-out decision rests entirely with them.
		mLogUtils.debugLog("pinTriesRemaining= " + pinTriesRemaining);
		mLogUtils.debugLog("errorCode= " + errorCode);
		mLogUtils.debugLog("errorMessage= " + errorMessage);


		for (RemoteCommunicationEventListener listener : mRemoteCommunicationInternalListenerList) {
			listener.onSetCardPinFailed(cardId, pinTriesRemaining, errorCode, errorMessage, exception);
		}
		for (RemoteCommunicationEventListener listener : mRemoteCommunicationExternalListenerList) {
			listener.onSetCardPinFailed(cardId, pinTriesRemaining, errorCode, errorMessage, exception);
		}

		mLogUtils.endLog(METHOD_NAME);
	}

	@Override
	public void onSetWalletPinSucceeded() {

		final String METHOD_NAME = "onSetWalletPinSucceeded";
		mLogUtils.beginLog(METHOD_NAME);

		for (RemoteCommunicationEventListener listener : mRemoteCommunicationInternalListenerList) {
			listener.onSetWalletPinSucceeded();
		}
		for (RemoteCommunicationEventListener listener : mRemoteCommunicationExternalListenerList) {
			listener.onSetWalletPinSucceeded();
		}

		mLogUtils.endLog("onSetWalletPinFailed");
	}

	@Override
	public void onSetWalletPinFailed(int pinTriesRemaining, String errorCode, String errorMessage, Exception exception) {

		final String METHOD_NAME = "onSetWalletPinFailed";
		mLogUtils.beginLog(METHOD_NAME);
		mLogUtils.debugLog("pinTriesRemaining= " + pinTriesRemaining);
		mLogUtils.debugLog("errorCode= " + errorCode);
		mLogUtils.debugLog("errorMessage= " + errorMessage);


		for (RemoteCommunicationEventListener listener : mRemoteCommunicationInternalListenerList) {
			listener.onSetWalletPinFailed(pinTriesRemaining, errorCode, errorMessage, exception);
		}
		for (RemoteCommunicationEventListener listener : mRemoteCommunicationExternalListenerList) {
			listener.onSetWalletPinFailed(pinTriesRemaining, errorCode, errorMessage, exception);
		}

		mLogUtils.endLog(METHOD_NAME);
	}

	@Override
	public void onChangeCardPinSucceeded(String cardId) {

		final String METHOD_NAME = "onChangeCardPinSucceeded";
		mLogUtils.beginLog(METHOD_NAME);
		mLogUtils.debugLog("cardId= " + cardId);

		for (RemoteCommunicationEventListener listener : mRemoteCommunicationInternalListenerList) {
			listener.onChangeCardPinSucceeded(cardId);
		}
		for (RemoteCommunicationEventListener listener : mRemoteCommunicationExternalListenerList) {
			listener.onChangeCardPinSucceeded(cardId);
		}

		mLogUtils.endLog(METHOD_NAME);
	}

	@Override
	public void onChangeCardPinFailed(String cardId, int pinTriesRemaining, String errorCode,
                                      String errorMessage, Exception exception) {

		final String METHOD_NAME = "onChangeCardPinFailed";
		mLogUtils.beginLog(METHOD_NAME);
		mLogUtils.debugLog("cardId= " + cardId);
		mLogUtils.debugLog("pinTriesRemaining= " + pinTriesRemaining);
		mLogUtils.debugLog("errorCode= " + errorCode);
		mLogUtils.debugLog("errorMessage= " + errorMessage);


		for (RemoteCommunicationEventListener listener : mRemoteCommunicationInternalListenerList) {
			listener.onChangeCardPinFailed(cardId, pinTriesRemaining, errorCode, errorMessage, exception);
		}
		for (RemoteCommunicationEventListener listener : mRemoteCommunicationExternalListenerList) {
			listener.onChangeCardPinFailed(cardId, pinTriesRemaining, errorCode, errorMessage, exception);
		}

		mLogUtils.endLog(METHOD_NAME);
	}

	@Override
	public void onChangeWalletPinFailed(int pinTriesRemaining, String errorCode, String errorMessage, Exception exception) {

		final String METHOD_NAME = "onChangeCardPinFailed";
		mLogUtils.beginLog(METHOD_NAME);
		mLogUtils.debugLog("pinTriesRemaining= " + pinTriesRemaining);
		mLogUtils.debugLog("errorCode= " + errorCode);
		mLogUtils.debugLog("errorMessage= " + errorMessage);

		for (RemoteCommunicationEventListener listener : mRemoteCommunicationInternalListenerList) {
			listener.onChangeWalletPinFailed(pinTriesRemaining, errorCode, errorMessage, exception);
		}
		for (RemoteCommunicationEventListener listener : mRemoteCommunicationExternalListenerList) {
			listener.onChangeWalletPinFailed(pinTriesRemaining, errorCode, errorMessage, exception);
		}

		mLogUtils.endLog(METHOD_NAME);
	}

	@Override
	public void onChangeWalletPinSucceeded() {

		final String METHOD_NAME = "onChangeCardPinFailed";
		mLogUtils.beginLog(METHOD_NAME);

		for (RemoteCommunicationEventListener listener : mRemoteCommunicationInternalListenerList) {
			listener.onChangeWalletPinSucceeded();
		}
		for (RemoteCommunicationEventListener listener : mRemoteCommunicationExternalListenerList) {
			listener.onChangeWalletPinSucceeded();
		}

		mLogUtils.endLog(METHOD_NAME);
	}

	@Override
	public void onReplenishSucceeded(String cardId, final String requestId, List<SingleUseKey> singleUseKeys) {

		final String METHOD_NAME = "onReplenishSucceeded";
		mLogUtils.beginLog(METHOD_NAME);
		mLogUtils.debugLog("cardId= " + cardId);
		mLogUtils.debugLog("requestId= " + requestId);

		for (RemoteCommunicationEventListener listener : mRemoteCommunicationInternalListenerList) {
			listener.onReplenishSucceeded(cardId, requestId, singleUseKeys);
		}
		for (RemoteCommunicationEventListener listener : mRemoteCommunicationExternalListenerList) {
			listener.onReplenishSucceeded(cardId, requestId, singleUseKeys);
		}

		mLogUtils.endLog(METHOD_NAME);
	}

	@Override
	public void onReplenishFailed(
			String cardId, final String requestId, String errorCode, String errorMessage, Exception exception) {

		final String METHOD_NAME = "onReplenishFailed";
		mLogUtils.beginLog(METHOD_NAME);
		mLogUtils.debugLog("cardId= " + cardId);
		mLogUtils.debugLog("requestId= " + requestId);
		mLogUtils.debugLog("errorCode= " + errorCode);
		mLogUtils.debugLog("errorMessage= " + errorMessage);

		for (RemoteCommunicationEventListener listener : mRemoteCommunicationInternalListenerList) {
			listener.onReplenishFailed(cardId, requestId, errorCode, errorMessage, exception);
		}
		for (RemoteCommunicationEventListener listener : mRemoteCommunicationExternalListenerList) {
			listener.onReplenishFailed(cardId, requestId, errorCode, errorMessage, exception);
		}

		mLogUtils.endLog(METHOD_NAME);
	}

	@Override
	public void onDeleteCardFailed(String cardId, String requestId, String errorCode,
                                   String errorMessage, Exception exception) {

		final String METHOD_NAME = "onDeleteCardFailed";
		mLogUtils.beginLog(METHOD_NAME);
		mLogUtils.debugLog("cardId= " + cardId);
		mLogUtils.debugLog("requestId= " + requestId);
		mLogUtils.debugLog("errorCode= " + errorCode);
		mLogUtils.debugLog("errorMessage= " + errorMessage);

		for (RemoteCommunicationEventListener listener : mRemoteCommunicationInternalListenerList) {
			listener.onDeleteCardFailed(cardId, requestId, errorCode, errorMessage, exception);
		}
		for (RemoteCommunicationEventListener listener : mRemoteCommunicationExternalListenerList) {
			listener.onDeleteCardFailed(cardId, requestId, errorCode, errorMessage, exception);
		}

		mLogUtils.endLog(METHOD_NAME);
	}

	@Override
	public void onDeleteCardSucceeded(String cardId, String requestId) {

		final String METHOD_NAME = "onDeleteCardSucceeded";
		mLogUtils.beginLog(METHOD_NAME);
		mLogUtils.debugLog("cardId= " + cardId);
		mLogUtils.debugLog("requestId= " + requestId);

		for (RemoteCommunicationEventListener listener : mRemoteCommunicationInternalListenerList) {
			listener.onDeleteCardSucceeded(cardId, requestId);
		}
		for (RemoteCommunicationEventListener listener : mRemoteCommunicationExternalListenerList) {
			listener.onDeleteCardSucceeded(cardId, requestId);
		}

		mLogUtils.endLog(METHOD_NAME);

	}

	@Override
	public void onGetTaskStatusSucceeded(String taskStatus) {

		final String METHOD_NAME = "onGetTaskStatusSucceeded";
		mLogUtils.beginLog(METHOD_NAME);
		mLogUtils.debugLog("taskStatus= " + taskStatus);

		for (RemoteCommunicationEventListener listener : mRemoteCommunicationInternalListenerList) {
			listener.onGetTaskStatusSucceeded(taskStatus);
		}
		for (RemoteCommunicationEventListener listener : mRemoteCommunicationExternalListenerList) {
			listener.onGetTaskStatusSucceeded(taskStatus);
		}

		mLogUtils.endLog(METHOD_NAME);
	}

	@Override
	public void onGetTaskStatusFailed(String errorCode, String errorMessage, Exception e) {

		final String METHOD_NAME = "onGetTaskStatusFailed";
		mLogUtils.beginLog(METHOD_NAME);
		mLogUtils.debugLog("errorCode= " + errorCode);
		mLogUtils.debugLog("errorMessage= " + errorMessage);


		for (RemoteCommunicationEventListener listener : mRemoteCommunicationInternalListenerList) {
			listener.onGetTaskStatusFailed(errorCode, errorMessage, e);
		}
		for (RemoteCommunicationEventListener listener : mRemoteCommunicationExternalListenerList) {
			listener.onGetTaskStatusFailed(errorCode, errorMessage, e);
		}

		mLogUtils.endLog("onTaskStatusReceivedFailure");
	}

	@Override
	public void onGetSystemHealthFailed(String errorCode, String errorMessage, Exception exception) {

		final String METHOD_NAME = "onGetSystemHealthFailed";
		mLogUtils.beginLog(METHOD_NAME);
		mLogUtils.debugLog("errorCode= " + errorCode);
		mLogUtils.debugLog("errorMessage= " + errorMessage);


		for (RemoteCommunicationEventListener listener : mRemoteCommunicationInternalListenerList) {
			listener.onGetSystemHealthFailed(errorCode, errorMessage, exception);
		}
		for (RemoteCommunicationEventListener listener : mRemoteCommunicationExternalListenerList) {
			listener.onGetSystemHealthFailed(errorCode, errorMessage, exception);
		}

		mLogUtils.endLog(METHOD_NAME);
	}

	@Override
	public void onGetSystemHealthSucceeded() {

		final String METHOD_NAME = "onGetSystemHealthSucceeded";
		mLogUtils.beginLog(METHOD_NAME);

		for (RemoteCommunicationEventListener listener : mRemoteCommunicationInternalListenerList) {
			listener.onGetSystemHealthSucceeded();
		}
		for (RemoteCommunicationEventListener listener : mRemoteCommunicationExternalListenerList) {
			listener.onGetSystemHealthSucceeded();
		}

		mLogUtils.endLog(METHOD_NAME);
	}

	@Override
	public void onCardPinReset(String cardId) {

		final String METHOD_NAME = "onCardPinReset";
		mLogUtils.beginLog(METHOD_NAME);
		mLogUtils.debugLog("cardId= " + cardId);

		for (RemoteCommunicationEventListener listener : mRemoteCommunicationInternalListenerList) {
			listener.onCardPinReset(cardId);
		}
		for (RemoteCommunicationEventListener listener : mRemoteCommunicationExternalListenerList) {
			listener.onCardPinReset(cardId);
		}

		mLogUtils.endLog(METHOD_NAME);
	}

	@Override
	public void onWalletPinReset() {

		final String METHOD_NAME = "onWalletPinReset";
		mLogUtils.beginLog(METHOD_NAME);

		for (RemoteCommunicationEventListener listener : mRemoteCommunicationInternalListenerList) {
			listener.onWalletPinReset();
		}
		for (RemoteCommunicationEventListener listener : mRemoteCommunicationExternalListenerList) {
			listener.onWalletPinReset();
		}

		mLogUtils.endLog(METHOD_NAME);
	}

	@Override
	public void onProvisionFailed(String cardId, String errorCode, String errorMessage, Exception exception) {

		final String METHOD_NAME = "onProvisionFailed";
		mLogUtils.beginLog(METHOD_NAME);

		mLogUtils.debugLog("cardId= " + cardId);
		mLogUtils.debugLog("errorCode= " + errorCode);
		mLogUtils.debugLog("errorMessage= " + errorMessage);

		for (RemoteCommunicationEventListener listener : mRemoteCommunicationInternalListenerList) {
			listener.onProvisionFailed(cardId, errorCode, errorMessage, exception);
		}
		for (RemoteCommunicationEventListener listener : mRemoteCommunicationExternalListenerList) {
			listener.onProvisionFailed(cardId, errorCode, errorMessage, exception);
		}

		mLogUtils.endLog(METHOD_NAME);
	}


	@Override
	public void onReProvisionSucceeded(DigitizedCard card, String cardId) {

		final String METHOD_NAME = "onReProvisionSucceeded";
		mLogUtils.beginLog(METHOD_NAME);

		mLogUtils.debugLog("cardId= " + cardId);

		for (RemoteCommunicationEventListener listener : mRemoteCommunicationInternalListenerList) {
			listener.onReProvisionSucceeded(card, cardId);
		}
		for (RemoteCommunicationEventListener listener : mRemoteCommunicationExternalListenerList) {
			listener.onReProvisionSucceeded(card, cardId);
		}

		mLogUtils.endLog(METHOD_NAME);
	}

	@Override
	public void onReProvisionFailed(String cardId, String errorCode, String errorMessage, Exception exception) {

		final String METHOD_NAME = "onReProvisionFailed";
		mLogUtils.beginLog(METHOD_NAME);

		mLogUtils.debugLog("cardId= " + cardId);
		mLogUtils.debugLog("errorCode= " + errorCode);
		mLogUtils.debugLog("errorMessage= " + errorMessage);

		for (RemoteCommunicationEventListener listener : mRemoteCommunicationInternalListenerList) {
			listener.onReProvisionFailed(cardId, errorCode, errorMessage, exception);
		}
		for (RemoteCommunicationEventListener listener : mRemoteCommunicationExternalListenerList) {
			listener.onReProvisionFailed(cardId, errorCode, errorMessage, exception);
		}

		mLogUtils.endLog(METHOD_NAME);
	}

	@Override
	public void onRequestSessionSuccess() {

		final String METHOD_NAME = "onRequestSessionSuccess";
		mLogUtils.beginLog(METHOD_NAME);

		for (RemoteCommunicationEventListener listener : mRemoteCommunicationInternalListenerList) {
			listener.onRequestSessionSuccess();
		}
		for (RemoteCommunicationEventListener listener : mRemoteCommunicationExternalListenerList) {
			listener.onRequestSessionSuccess();
		}

		mLogUtils.endLog(METHOD_NAME);
	}

	@Override
	public void onRequestSessionFailed(String errorCode, String errorMessage, Exception exception) {

		final String METHOD_NAME = "onRequestSessionFailed";
		mLogUtils.beginLog(METHOD_NAME);

		mLogUtils.debugLog("errorCode= " + errorCode);
		mLogUtils.debugLog("errorMessage= " + errorMessage);

		for (RemoteCommunicationEventListener listener : mRemoteCommunicationInternalListenerList) {
			listener.onRequestSessionFailed(errorCode, errorMessage, exception);
		}
		for (RemoteCommunicationEventListener listener : mRemoteCommunicationExternalListenerList) {
			listener.onRequestSessionFailed(errorCode, errorMessage, exception);
		}

		mLogUtils.endLog(METHOD_NAME);
	}


	@Override
	public void onChangeCardMobilePinStarted(String cardId, String taskId) {

		final String METHOD_NAME = "onChangeCardMobilePinStarted";
		mLogUtils.beginLog(METHOD_NAME);

		mLogUtils.debugLog("cardId= " + cardId);
		mLogUtils.debugLog("taskId= " + taskId);

		for (RemoteCommunicationEventListener listener : mRemoteCommunicationInternalListenerList) {
			listener.onChangeCardMobilePinStarted(cardId, taskId);
		}
		for (RemoteCommunicationEventListener listener : mRemoteCommunicationExternalListenerList) {
			listener.onChangeCardMobilePinStarted(cardId, taskId);
		}

		mLogUtils.endLog(METHOD_NAME);
	}


	@Override
	public void onChangeWalletMobilePinStarted(String taskId) {
		final String METHOD_NAME = "onChangeWalletMobilePinStarted";
		mLogUtils.beginLog(METHOD_NAME);

		mLogUtils.debugLog("taskId= " + taskId);

		for (RemoteCommunicationEventListener listener : mRemoteCommunicationInternalListenerList) {
			listener.onChangeWalletMobilePinStarted(taskId);
		}
		for (RemoteCommunicationEventListener listener : mRemoteCommunicationExternalListenerList) {
			listener.onChangeWalletMobilePinStarted(taskId);
		}

		mLogUtils.endLog(METHOD_NAME);
	}

	@Override
	public void onReProvisionStarted(String cardId) {
		final String METHOD_NAME = "onReProvisionStarted";
		mLogUtils.beginLog(METHOD_NAME);

		mLogUtils.debugLog("cardId= " + cardId);

		for (RemoteCommunicationEventListener listener : mRemoteCommunicationInternalListenerList) {
			listener.onReProvisionStarted(cardId);
		}
		for (RemoteCommunicationEventListener listener : mRemoteCommunicationExternalListenerList) {
			listener.onReProvisionStarted(cardId);
		}

		mLogUtils.endLog(METHOD_NAME);
	}
}
