/*
 * A Gson-mapped pair of String fields whose JSON keys match their names, with Lombok accessors.
 */
package mobi.ixtevan.hcebasewrapper.models.dto.tokenize;

import com.google.gson.annotations.SerializedName;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@Getter
@NoArgsConstructor
public class QVSDCWithoutODA {
    @SerializedName("aip")
    private String aip;
    @SerializedName("afl")
    private String afl;
}
