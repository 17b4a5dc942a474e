/*
 * A Gson-mapped bean in which each field binds to the JSON key named in its SerializedName, with
 * Lombok generating the no-arg constructor, getters and setters; only api, dki and encKeyInfo
 * carry the run-time NullValueValidate marker.
 */
package mobi.ixtevan.hcebasewrapper.models.dto.tokenize;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import mobi.ixtevan.hcebasewrapper.models.common.NullValueValidate;

@NoArgsConstructor
@Getter
@Setter
public class DynParams {
    @SerializedName("api")
    @NullValueValidate
    private String api;
    @SerializedName("dki")
    @NullValueValidate
    private String dki;
    @SerializedName("encKeyInfo")
    @NullValueValidate
    private String encKeyInfo;
    @SerializedName("keyExpTS")
    private Long keyExpTS;
    @SerializedName("maxPmts")
    private Integer maxPmts;
    @SerializedName("paramsStatus")
    private ParamsStatus paramsStatus;
    @SerializedName("sc")
    private Integer sc;
    /**
     * The JSON key is tvl, but the Java field and its Lombok accessors use the name tvls.
     */
    @SerializedName("tvl")
    private List<String> tvls;
}
