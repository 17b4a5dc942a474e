/*
 * Single callback signalling that starting to listen for payments has completed.
 */
package mobi.ixtevan.foohcewrapper.sdk.listener;

public interface StartListeningForPaymentsListener {

    void onStartListeningForPaymentsComplete();
}
