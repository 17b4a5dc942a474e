/*
 * Immutable carrier for one transaction credential. It holds a SUK id and SUK info, four further
 * SUK byte arrays, IDN, ATC, hash and a card id, all set once in the constructor and returned by
 * plain getters.
 */
package com.sylatix.upgrade.models;

public class V110TransactionCredential {
    private final String sukId;
    private final byte[] sukInfo;
    private final byte[] sukClUmd;
    private final byte[] sukClMd;
    private final byte[] sukRpUmd;
    private final byte[] sukRpMd;
    private final byte[] idn;
    private final byte[] atc;
    private final byte[] hash;
    private final String cardId;

    /**
     * Every argument is stored unchecked, so nulls and arrays of any length are accepted and come
     * back from the getters as given. Arrays are kept by reference, not copied, so changes the
     * caller makes to an array after construction show through the getters.
     */
    public V110TransactionCredential(final String sukId,
                                     final byte[] sukInfo,
                                     final byte[] sukClUmd,
                                     final byte[] sukClMd,
                                     final byte[] sukRpUmd,
                                     final byte[] sukRpMd,
                                     final byte[] idn,
                                     final byte[] atc,
                                     final byte[] hash,
                                     final String cardId) {
        this.sukId   = sukId;
        this.sukInfo = sukInfo;
        this.sukClUmd = sukClUmd;
        this.sukClMd  = sukClMd;
        this.sukRpUmd = sukRpUmd;
        this.sukRpMd = sukRpMd;
        this.idn = idn;
        this.atc = atc;
        this.hash = hash;
        this.cardId = cardId;
    }

    public String getSukId() {
        return sukId;
    }

    public byte[] getSukInfo() {
        return sukInfo;
    }

    public byte[] getSukClUmd() {
        return sukClUmd;
    }

    public byte[] getSukClMd() {
        return sukClMd;
    }

    public byte[] getSukRpUmd() {
        return sukRpUmd;
    }

    public byte[] getSukRpMd() {
        return sukRpMd;
    }

    public byte[] getIdn() {
        return idn;
    }

    public byte[] getAtc() {
        return atc;
    }

    /**
     * Returns the stored hash array itself. Nothing in this class computes it or checks it against
     * the other fields.
     */
    public byte[] getHash() {
        return hash;
    }

    public String getCardId() {
        return cardId;
    }
}
