package mobi.ixtevan.vtswrapper.listener;

/**
 * Told when a replenishment check of a Visa token has nothing (more) to do.
 */
public interface VisaReplenishListener {

    void onReplenishDone();
}
