package com.sylatix.mpsdk.componentinterface;

/**
 * Data for building the dynamic magnetic stripe track of a card.
 */
public interface TrackConstructionData {

    byte[] getPCvc3();

    byte[] getPUnAtc();

    byte[] getNAtc();

    byte[] getTrackData();
}
