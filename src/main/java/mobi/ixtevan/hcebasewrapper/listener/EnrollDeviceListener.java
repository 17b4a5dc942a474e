/*
 * Callbacks for device enrollment: success, failure with an HceError, or exception text.
 */
package mobi.ixtevan.hcebasewrapper.listener;

import mobi.ixtevan.hcebasewrapper.object.HceError;

public interface EnrollDeviceListener {

	void onEnrollDeviceSuccess();

	void onEnrollDeviceFailure(HceError hceError);

	void handleException(String exception);
}
