/*
 * Single-instance enum entry point: forApplication stores the Application in the shared instance
 * and returns that instance, and initialize then checks the value and builds a new library object
 * around it. Because the context lives in the one enum constant, it persists across calls, and a
 * later forApplication replaces it for every caller.
 */
package com.sylatix.mpsdk.implementation;

import android.app.Application;

import com.sylatix.mpsdk.interfaces.MasterCardMobilePaymentLibrary;
import com.sylatix.mpsdk.utils.log.LogUtils;

/**
 * Initializer class for {@link MasterCardMobilePaymentLibrary}
 * 
 */
public enum MasterCardMobilePaymentLibraryInitializer {

	INSTANCE;
	
	private Application mAndroidApplicationContext;
    private LogUtils mLogUtils = LogUtils.getInstance("SDK | " + MasterCardMobilePaymentLibraryInitializer.class.getName());

	
	MasterCardMobilePaymentLibraryInitializer() {
	}

	/**
	 * Set application context for initializing the library.
	 */
	public MasterCardMobilePaymentLibraryInitializer forApplication(Application androidApplicationContext) {
			   mLogUtils.beginLog("forApplication");

		this.mAndroidApplicationContext = androidApplicationContext;
	       mLogUtils.endLog("forApplication");

		return INSTANCE;
	}

	/**
	 * Initialize the library
	 * @throws IllegalArgumentException if no application context was set
	 */
	public MasterCardMobilePaymentLibrary initialize() throws IllegalArgumentException {

		mLogUtils.beginLog("initialize");

		// The only check made here; calling initialize before forApplication logs the error and
		// then throws it.
		if (mAndroidApplicationContext == null) {
			IllegalArgumentException ex = new IllegalArgumentException("Missing application context");
			mLogUtils.errorLog(ex, "error in initialize");

			throw ex;
		}
		mLogUtils.endLog("initialize");

		// Each call yields a separate library object, and all of them share the one stored
		// Application.
		return new MasterCardMobilePaymentLibraryImpl(mAndroidApplicationContext);
	}

}
