/*
 * Carries one session key row to the migration code as ten final fields. The constructor sets them
 * once, the getters return them unchanged, and arrays are held by reference.
 */
package com.sylatix.upgrade.models;

/**
 * One row of the old suk_list table; the four session key columns are held in clear, null where
 * the column was NULL.
 */
public class V105SukData {
    private final byte[] suksInfo;
    private final String sukId;
    private final byte[] contactlessUmd;
    private final byte[] contactlessMd;
    private final byte[] remoteUmd;
    private final byte[] remoteMd;
    private final byte[] idn;
    private final byte[] atc;
    /**
     * Held as a String, while the other binary columns are byte arrays.
     */
    private final String hash;
    private final String cardId;

    /**
     * Arguments are positional, and most share a type with a neighbour: six byte arrays follow
     * sukId and two strings end the list. Swapping, for example, contactlessUmd and contactlessMd,
     * or hash and cardId, compiles without error.
     */
    public V105SukData(byte[] suksInfo, String sukId, byte[] contactlessUmd, byte[] contactlessMd,
                       byte[] remoteUmd, byte[] remoteMd, byte[] idn, byte[] atc, String hash,
                       String cardId) {
        this.suksInfo = suksInfo;
        this.sukId = sukId;
        this.contactlessUmd = contactlessUmd;
        this.contactlessMd = contactlessMd;
        this.remoteUmd = remoteUmd;
        this.remoteMd = remoteMd;
        this.idn = idn;
        this.atc = atc;
        this.hash = hash;
        this.cardId = cardId;
    }

    public byte[] getSuksInfo() {
        return suksInfo;
    }

    public String getSukId() {
        return sukId;
    }

    public byte[] getContactlessUmd() {
        return contactlessUmd;
    }

    public byte[] getContactlessMd() {
        return contactlessMd;
    }

    public byte[] getRemoteUmd() {
        return remoteUmd;
    }

    public byte[] getRemoteMd() {
        return remoteMd;
    }

    public byte[] getIdn() {
        return idn;
    }

    public byte[] getAtc() {
        return atc;
    }

    public String getHash() {
        return hash;
    }

    public String getCardId() {
        return cardId;
    }
}
