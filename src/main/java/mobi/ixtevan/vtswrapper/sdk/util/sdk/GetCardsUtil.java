/*
 * Package-private helper that returns the Visa cards by passing the context straight to the
 * DataManager singleton.
 */
package mobi.ixtevan.vtswrapper.sdk.util.sdk;

import android.content.Context;

import java.util.ArrayList;

import mobi.ixtevan.hcebasewrapper.object.HceCard;
import mobi.ixtevan.vtswrapper.sdk.util.data.DataManager;

/**
 * Util to get cards from system
 */

class GetCardsUtil {


    static ArrayList<HceCard> getVisaCards(Context context) {

        return DataManager.get().getCards(context);
    }



}
