package mobi.ixtevan.hcebasewrapper.models.dto.tokenize;

import com.google.gson.annotations.SerializedName;

import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Magnetic stripe mode data of an AID: the AFL and AIP returned in the MSD GPO response.
 */
@Getter
@NoArgsConstructor
public class MsdData {
    @SerializedName("afl")
    private String afl;
    @SerializedName("aip")
    private String aip;
}
