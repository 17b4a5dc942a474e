/*
 * Wraps the Android Application handed in by the initializer and acts as the factory for the Mcbp
 * initializer. Each initializer it creates keeps a reference to this object and asks it for the
 * application context only when it has to build the default database.
 */
package com.sylatix.mpsdk.implementation;

import android.app.Application;
import android.content.Context;

import com.sylatix.mpsdk.interfaces.MasterCardMobilePaymentLibrary;
import com.sylatix.mpsdk.interfaces.McbpInitializer;
import com.sylatix.mpsdk.utils.log.LogUtils;

/**
 * Class used to declare the needed objects by the SDK from the client's system.
 */
class MasterCardMobilePaymentLibraryImpl implements MasterCardMobilePaymentLibraryInternalInterface, com.sylatix.mpsdk.interfaces.MasterCardMobilePaymentLibrary {

    private LogUtils mLogUtils = LogUtils.getInstance("SDK | " + MasterCardMobilePaymentLibraryImpl.class.getName());
    
	private Application mAndroidApplicationContext;

	public MasterCardMobilePaymentLibraryImpl(Application androidApplicationContext) {
	       mLogUtils.beginLog("MasterCardMobilePaymentLibraryImpl");
		this.mAndroidApplicationContext = androidApplicationContext;
	       mLogUtils.endLog("MasterCardMobilePaymentLibraryImpl");

	}
	

	
	@Override
	public Context getApplicationContext() {
	       mLogUtils.beginLog("getApplicationContext");
	       mLogUtils.endLog("getApplicationContext");

		// Returns the context obtained from the stored Application rather than the Application
		// object itself, so callers get the process-wide application context.
		return mAndroidApplicationContext.getApplicationContext();
	}



	@Override
	public McbpInitializer getMcbpInitializer() {
		mLogUtils.beginLog("getMcbpInitializer");
		mLogUtils.endLog("getMcbpInitializer");

		// A new initializer is built on every call, so builder settings made on one are never seen
		// by another; all of them share this library object as their context source.
		return new McbpInitializerImpl(this);
	}

}
