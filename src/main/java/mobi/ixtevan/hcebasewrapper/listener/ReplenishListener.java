/*
 * Single callback signalling that replenishment finished; it carries no result data.
 */
package mobi.ixtevan.hcebasewrapper.listener;

public interface ReplenishListener {

    void onReplenishmentDone();
}
