/*
 * Callbacks for a network call: JSON response on success, an HceError on failure, or exception
 * text.
 */
package mobi.ixtevan.hcebasewrapper.listener;

import mobi.ixtevan.hcebasewrapper.object.HceError;

import org.json.JSONObject;

public interface NetworkListener {

	void onSuccess(JSONObject response);

	void onFailure(HceError hceError);

	void handleException(String response);
}
