/*
 * Pairs the cryptogram from MChipQrc.generateQrcAc with the issuer application data built
 * alongside it. Both values are set once in the constructor and are only read afterwards.
 */
package com.sylatix.mchipengine.cryptogram.models;

import com.sylatix.mchipengine.utils.MChipByteArray;

public class QrcCryptoOutput {

    private MChipByteArray mUmdCryptogram;
    private IssuerApplicationData mIssuerApplicationData;

    public QrcCryptoOutput(MChipByteArray umdCryptogram, IssuerApplicationData issuerApplicationData) {
        mUmdCryptogram = umdCryptogram;
        mIssuerApplicationData = issuerApplicationData;
    }

    public MChipByteArray getUmdCryptogram() {
        return mUmdCryptogram;
    }

    public IssuerApplicationData getIssuerApplicationData() {
        return mIssuerApplicationData;
    }
}
