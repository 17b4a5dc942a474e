/*
 * A Gson-mapped pair of strings, both marked NullValueValidate, built through Java's implicit
 * no-arg constructor.
 */
package mobi.ixtevan.hcebasewrapper.models.dto.tokenize;

import com.google.gson.annotations.SerializedName;

import lombok.Getter;
import lombok.Setter;
import mobi.ixtevan.hcebasewrapper.models.common.NullValueValidate;

@Getter
@Setter
public class Mst {
    @SerializedName("svcCode")
    @NullValueValidate
    private String svcCode;
    @SerializedName("cvv")
    @NullValueValidate
    private String cvv;
}
