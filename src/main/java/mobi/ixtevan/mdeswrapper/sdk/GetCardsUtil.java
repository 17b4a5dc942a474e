package mobi.ixtevan.mdeswrapper.sdk;

import android.content.Context;

import java.util.ArrayList;

import mobi.ixtevan.hcebasewrapper.object.HceCard;

/**
 * Util to get cards from system
 */
class GetCardsUtil {

    /**
     * Returns the list exactly as DataManager gives it, with no filtering; null when none were
     * ever saved.
     */
    static ArrayList<HceCard> getMasterCards(Context context) {
        return DataManager.get().getCards(context);
    }
}
