/*
 * Serializable record of one transaction-history entry, filled by Gson through the @SerializedName
 * keys and read back only through getters. It has no setters and no declared constructor, so
 * values arrive only by deserialization. Every String field starts as the empty string, so a key
 * absent from the JSON reads back as "" rather than null.
 */
package mobi.ixtevan.hcebasewrapper.object;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TransactionHistory implements Serializable {
    private static final long serialVersionUID = 1263615933770494987L;

    @SerializedName("vProvisionedTokenID")
    private String vProvisionedTokenID = "";

    @SerializedName("transactionID")
    private String transactionID = "";

    @SerializedName("transactionType")
    private String transactionType = "";

    @SerializedName("transactionDate")
    private String transactionDate = "";

    @SerializedName("currencyCode")
    private String currencyCode = "";

    @SerializedName("merchantName")
    private String merchantName = "";

    @SerializedName("amount")
    private String amount = "";

    @SerializedName("transactionStatus")
    private String transactionStatus = "";

    @SerializedName("industryCatgCode")
    private String industryCatgCode = "";

    @SerializedName("industryCatgName")
    private String industryCatgName = "";

    @SerializedName("industryCode")
    private String industryCode = "";

    @SerializedName("industryName")
    private String industryName = "";

    @SerializedName("merchantZipCode")
    private String merchantZipCode = "";

    @SerializedName("merchantCity")
    private String merchantCity = "";

    @SerializedName("usingThisToken")
    private String usingThisToken = "";

    @SerializedName("atc")
    private String atc = "";

    public String getvProvisionedTokenID() {
        return vProvisionedTokenID;
    }

    /**
     * Returns the value read from the "transactionID" key, although the getter spells it Id.
     */
    public String getTransactionId() {
        return transactionID;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getMerchantName() {
        return merchantName;
    }

    /**
     * The amount stays the raw string from the JSON, with no numeric parsing or currency
     * formatting here, so callers pair it with getCurrencyCode.
     */
    public String getAmount() {
        return amount;
    }

    public String getTransactionStatus() {
        return transactionStatus;
    }

    public String getIndustryCatgCode() {
        return industryCatgCode;
    }

    public String getIndustryCatgName() {
        return industryCatgName;
    }

    public String getIndustryCode() {
        return industryCode;
    }

    public String getIndustryName() {
        return industryName;
    }

    public String getMerchantZipCode() {
        return merchantZipCode;
    }

    public String getMerchantCity() {
        return merchantCity;
    }

    public String getUsingThisToken() {
        return usingThisToken;
    }

    public String getAtc() {
        return atc;
    }
}
