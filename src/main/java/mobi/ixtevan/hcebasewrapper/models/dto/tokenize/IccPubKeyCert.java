/*
 * A Gson-mapped bean with Lombok accessors, in which certificate and exponent carry
 * NullAndEmptyValueValidate and the nested expirationDate object carries NullValueValidate for
 * reflection-based checks.
 */
package mobi.ixtevan.hcebasewrapper.models.dto.tokenize;

import com.google.gson.annotations.SerializedName;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import mobi.ixtevan.hcebasewrapper.models.common.NullAndEmptyValueValidate;
import mobi.ixtevan.hcebasewrapper.models.common.NullValueValidate;

@Setter
@Getter
@NoArgsConstructor
public class IccPubKeyCert {
    @SerializedName("certificate")
    @NullAndEmptyValueValidate
    private String certificate;
    @SerializedName("exponent")
    @NullAndEmptyValueValidate
    private String exponent;
    /**
     * This is the only field in the class without a validation marker.
     */
    @SerializedName("remainder")
    private String remainder;
    @SerializedName("expirationDate")
    @NullValueValidate
    private ExpirationDate expirationDate;
}
