package com.sylatix.mchipengine.walletinterface.walletprofile;

/**
 * Magstripe track construction data: the bitmaps of the positions in the discretionary data that
 * receive the CVC3 (PCVC3) and the unpredictable number and ATC (PUNATC), and the number of ATC
 * digits (NATC). When absent, the engine reads them from the profile records.
 */
public interface TrackConstructionData {

    byte[] getPCvc3();

    byte[] getPUnAtc();

    byte[] getNAtc();
}
