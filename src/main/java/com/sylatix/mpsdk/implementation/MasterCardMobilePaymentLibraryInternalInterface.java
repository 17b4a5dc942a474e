/*
 * Package-private view of the library exposing only the Application context to initializers.
 */
package com.sylatix.mpsdk.implementation;

import android.content.Context;

interface MasterCardMobilePaymentLibraryInternalInterface {

	public Context getApplicationContext();
}
