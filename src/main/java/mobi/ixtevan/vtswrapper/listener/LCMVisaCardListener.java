package mobi.ixtevan.vtswrapper.listener;

import mobi.ixtevan.hcebasewrapper.object.HceError;

/**
 * Result of a suspend, resume or delete of a Visa token.
 */
public interface LCMVisaCardListener {

    void onVisaCardLCMSuccess();

    void onVisaCardLCMFailure(HceError hceError);

    void handleException(String exception);
}
