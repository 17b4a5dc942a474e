package mobi.ixtevan.localtokenizationwrapper.sdk;

import android.content.Context;
import android.os.Bundle;

import mobi.ixtevan.hcebasewrapper.object.HceCard;
import mobi.ixtevan.localtokenizationwrapper.sdk.util.LocalPaymentUtil;

/**
 * Answers the terminal's commands for a card whose local token takes part in the tap.
 */
public class LocalPayment {

    /**
     * Selects the card's local token when none is selected yet, then answers the command APDU.
     * The extras are not read.
     */
    public static byte[] handleProcessApdu(Context context, HceCard card, byte[] apdu, Bundle extras) {
        return LocalPaymentUtil.processCommandApdu(context, card, apdu);
    }
}
