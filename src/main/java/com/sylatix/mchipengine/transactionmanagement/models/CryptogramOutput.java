/*
 * Holds an application transaction counter, a cryptogram and its transaction cryptogram data as
 * one result. The constructor sets each field once, and the getters hand back the stored
 * references without copying them.
 */
package com.sylatix.mchipengine.transactionmanagement.models;

import com.sylatix.mchipengine.emvtags.models.output.ApplicationTransactionCounter;
import com.sylatix.mchipengine.utils.MChipByteArray;

public class CryptogramOutput {

    private final ApplicationTransactionCounter mAtc;
    private final MChipByteArray mCryptogram;
    private final MChipByteArray mTransactionCryptogramData;

    /**
     * No argument is checked, so a null passed here is stored and later returned as null.
     */
    public CryptogramOutput(final ApplicationTransactionCounter atc, final MChipByteArray cryptogram, MChipByteArray transactionCryptogramData){
        this.mAtc = atc;
        this.mCryptogram = cryptogram;
        this.mTransactionCryptogramData = transactionCryptogramData;
    }

    public final MChipByteArray getCryptogram() {
        return mCryptogram;
    }

    public final ApplicationTransactionCounter getAtc() {
        return mAtc;
    }

    public MChipByteArray getTransactionCryptogramData() {
        return this.mTransactionCryptogramData;
    }
}
