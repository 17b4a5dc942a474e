package mobi.ixtevan.localtokenizationwrapper.listener;

import mobi.ixtevan.hcebasewrapper.object.HceError;

/**
 * Reports success or failure of an LCM operation (suspend, resume, delete) on a local token.
 */
public interface LCMLocalCardListener {
    void onLocalCardLCMSuccess();
    void onLocalCardLCMFailure(HceError error);
    void handleException(String exception);
}
