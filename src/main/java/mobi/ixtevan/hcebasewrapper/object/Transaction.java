package mobi.ixtevan.hcebasewrapper.object;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Class for handling Transaction.
 */
public class Transaction implements Serializable {
    private static final long serialVersionUID = 4471626511104987491L;

    @SerializedName("successful")
    private boolean successful;

    @SerializedName("dateString")
    private String dateString;

    @SerializedName("displayableAmount")
    private String displayableAmount;

    /**
     * Constructor
     *
     * @param amount double.
     * @param currencyCode String.
     * @param dateString String.
     */
    public Transaction(double amount, String currencyCode, String dateString){
        this.dateString = dateString;

        if (amount != -1 && currencyCode != null) {
            this.displayableAmount = String.format("%s %s", currencyCode, amount);
        }
    }

    /**
     * Constructor
     *
     * @param amount String.
     * @param dateString String.
     */
    public Transaction(String amount, String dateString){
        this.displayableAmount = amount;
        this.dateString = dateString;
    }

    /**
     * Return date string value.
     */
    public String getDateString(){
        return dateString;
    }

    /**
     * Return successful boolean value.
     */
    public boolean isSuccessful() {
        return successful;
    }

    /**
     * Set successful value.
     *
     * @param successful boolean.
     */
    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    /**
     * Return displayableAmount value.
     *
     * @return String.
     */
    public String getDisplayableAmount() {
        return displayableAmount;
    }
}
