/*
 * Gson data holder for a card enrollment result: an enrollment ID, a PaymentInstrument and card
 * metadata. The metadata is typed by the fully qualified CardMetaData class from the
 * hcebasewrapper package. No constructor is declared, so every field starts null until a setter or
 * Gson fills it.
 */
package mobi.ixtevan.vtswrapper.sdk.models.dto.enrollpan;

import com.google.gson.annotations.SerializedName;

public class CardMetadataResponse {

    @SerializedName("vPanEnrollmentID")
    private String vPanEnrollmentID;
    @SerializedName("paymentInstrument")
    private PaymentInstrument paymentInstrument;
    /**
     * Gson builds this nested object with the field mappings declared on the CardMetaData class
     * itself.
     */
    @SerializedName("cardMetaData")
    private mobi.ixtevan.hcebasewrapper.object.CardMetaData cardMetaData;

    /**
     * @return The vPanEnrollmentID
     */
    public String getvPanEnrollmentID() {
        // Returns null when the JSON carried no vPanEnrollmentID key.
        return vPanEnrollmentID;
    }

    /**
     * @param vPanEnrollmentID The vPanEnrollmentID
     */
    public void setvPanEnrollmentID(String vPanEnrollmentID) {
        this.vPanEnrollmentID = vPanEnrollmentID;
    }

    /**
     * @return The paymentInstrument
     */
    public PaymentInstrument getPaymentInstrument() {
        // The nested PaymentInstrument starts with an empty encPaymentInstrument even if the JSON
        // omits that key.
        return paymentInstrument;
    }

    /**
     * @param paymentInstrument The paymentInstrument
     */
    public void setPaymentInstrument(PaymentInstrument paymentInstrument) {
        this.paymentInstrument = paymentInstrument;
    }

    /**
     * @return The cardMetaData
     */
    public mobi.ixtevan.hcebasewrapper.object.CardMetaData getCardMetaData() {
        return cardMetaData;
    }

    /**
     * @param cardMetaData The cardMetaData
     */
    public void setCardMetaData(mobi.ixtevan.hcebasewrapper.object.CardMetaData cardMetaData) {
        this.cardMetaData = cardMetaData;
    }

}
