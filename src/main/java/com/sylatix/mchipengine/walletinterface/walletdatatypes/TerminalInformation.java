package com.sylatix.mchipengine.walletinterface.walletdatatypes;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ExtendedBool;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TerminalTechnology;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TerminalType;

/**
 * What the engine knows of the terminal in a transaction.
 */
public interface TerminalInformation {

    TerminalType getTerminalType();

    ExtendedBool isTwoTapSupported();

    TerminalTechnology getTerminalTechnology();

    ExtendedBool isCdCvmSupported();

    byte[] getPdolValues();

    byte[] getCdolValues();

    byte[] getMerchantAndLocation();

    /**
     * Value of a tag (hex) the terminal sent in its CDOL or PDOL data.
     */
    byte[] getDiscretionaryDataByTag(String tag);

    byte[] getDiscretionaryDataFromCdolByTag(String tag);

    byte[] getDiscretionaryDataFromPdolByTag(String tag);
}
