/*
 * A single callback signalling that replenishment has finished; it carries no result.
 */
package mobi.ixtevan.mdeswrapper.listener;

public interface MastercardReplenishListener {
    void onReplenishDone();
}
