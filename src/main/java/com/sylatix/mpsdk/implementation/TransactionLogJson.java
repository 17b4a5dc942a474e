/*
 * Holds one transaction log entry in a shape that the flexjson annotations can serialize. The
 * unpredictable number and the transaction id become hex strings. The token reference, date,
 * amount, currency code and cryptogram format keep their own types. The array constructor encodes
 * once on creation. The no-argument constructor and the setters let a deserializer rebuild an
 * entry field by field.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mpsdk.utils.bytes.ByteArrayUtils;

import flexjson.JSON;

/**
 * Stored form of a transaction log: the byte values as hex strings, read back by JSONDeserializer
 * through the setters.
 */
public class TransactionLogJson {

    @JSON(name = "tokenUniqueReference")
    private String tokenUniqueReference;
    @JSON(name = "unpredictableNumber")
    private String unpredictableNumber;
    /**
     * date is a long whose unit and epoch are set by the caller; this class stores it without any
     * conversion.
     */
    @JSON(name = "date")
    private long date;
    /**
     * amount is stored as the whole long passed in, with no currency scaling applied here.
     */
    @JSON(name = "amount")
    private long amount;
    @JSON(name = "currencyCode")
    private int currencyCode;
    /**
     * cryptogramFormat is a single signed byte, so when it is read back from JSON it must fit the
     * range -128 to 127.
     */
    @JSON(name = "cryptogramFormat")
    private byte cryptogramFormat;
    @JSON(name = "transactionId")
    private String transactionId;

    public TransactionLogJson() {
    }

    /**
     * Only the two byte arrays are converted to hex. tokenUniqueReference is already text and is
     * stored as passed.
     */
    public TransactionLogJson(String tokenUniqueReference, byte[] unpredictableNumber, long date, long amount,
                              int currencyCode, byte cryptogramFormat, byte[] transactionId) {
        this.tokenUniqueReference = tokenUniqueReference;
        this.unpredictableNumber = ByteArrayUtils.tryParseToHexString(unpredictableNumber);
        this.date = date;
        this.amount = amount;
        this.currencyCode = currencyCode;
        this.cryptogramFormat = cryptogramFormat;
        this.transactionId = ByteArrayUtils.tryParseToHexString(transactionId);
    }

    public String getTokenUniqueReference() {
        return tokenUniqueReference;
    }

    public void setTokenUniqueReference(String tokenUniqueReference) {
        this.tokenUniqueReference = tokenUniqueReference;
    }

    public String getUnpredictableNumber() {
        return unpredictableNumber;
    }

    public void setUnpredictableNumber(String unpredictableNumber) {
        this.unpredictableNumber = unpredictableNumber;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public int getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(int currencyCode) {
        this.currencyCode = currencyCode;
    }

    public byte getCryptogramFormat() {
        return cryptogramFormat;
    }

    public void setCryptogramFormat(byte cryptogramFormat) {
        this.cryptogramFormat = cryptogramFormat;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }
}
