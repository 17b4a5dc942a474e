package mobi.ixtevan.localtokenizationwrapper.listener;

/**
 * Told when a replenishment check of a local token has ended.
 */
public interface LocalReplenishListener {
    void onReplenishDone();
}
