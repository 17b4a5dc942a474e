/*
 * Reports the outcome of an LCM operation: success, failure with an HceError, or an exception
 * message.
 */
package mobi.ixtevan.mdeswrapper.listener;

import mobi.ixtevan.hcebasewrapper.object.HceError;

public interface LCMMasterCardListener {
    void onMasterCardLCMSuccess();
    void onMasterCardLCMFailure(HceError error);
    void handleException(String s);
}
