package com.sylatix.mpsdk.interfaces;

import com.sylatix.mpsdk.componentinterface.Card;

/**
 * State of the consumer device cardholder verification (CD-CVM) as the wallet knows it.
 */
public interface CdCvmStatusProvider {

    boolean isCdCvmEnabled();

    boolean isCdCvmSuccessful(Card card);

    long getTimeOfLastSuccessfulCdCvm();

    boolean isCdCvmBlocked();
}
