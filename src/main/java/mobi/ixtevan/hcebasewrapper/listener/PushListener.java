/*
 * Callbacks for push registration: success, failure with an HceError, or exception text.
 */
package mobi.ixtevan.hcebasewrapper.listener;

import mobi.ixtevan.hcebasewrapper.object.HceError;

public interface PushListener {

	void onPushRegistrationSuccess();

	void onPushRegistrationFailure(HceError hceError);

	void handleException(String response);
}
