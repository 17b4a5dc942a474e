/*
 * A Gson-mapped bean of ten String fields whose JSON keys match the field names, with Lombok
 * getters, setters and a no-arg constructor that Gson can use to build it; none of its fields
 * carries a validation annotation, so reflection-based checks find nothing to test here.
 */
package mobi.ixtevan.hcebasewrapper.models.dto.tokenize;

import com.google.gson.annotations.SerializedName;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@Getter
@NoArgsConstructor
public class ICC {
    @SerializedName("iccPubKCert")
    private String iccPubKCert;
    @SerializedName("iccPubKExpo")
    private String iccPubKExpo;
    @SerializedName("iccPubKRem")
    private String iccPubKRem;
    @SerializedName("iccPrivKExpo")
    private String iccPrivKExpo;
    @SerializedName("iccKeymod")
    private String iccKeymod;
    @SerializedName("iccCRTCoeffQModP")
    private String iccCRTCoeffQModP;
    @SerializedName("iccCRTCoeffDModQ")
    private String iccCRTCoeffDModQ;
    @SerializedName("iccCRTCoeffDModP")
    private String iccCRTCoeffDModP;
    @SerializedName("iccCRTprimep")
    private String iccCRTprimep;
    @SerializedName("iccCRTprimeq")
    private String iccCRTprimeq;
}
