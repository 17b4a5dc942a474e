package mobi.ixtevan.hcebasewrapper.models.dto.tokenize;

import com.google.gson.annotations.SerializedName;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One AID of a token's static parameters. Kernel identifier, PDOL, MSD, track 2 and qVSDC data
 * come from StaticParamsAbstraction, whose keys Gson reads here as well.
 */
@Getter
@NoArgsConstructor
public class AidInfo extends StaticParamsAbstraction {
    @SerializedName("aid")
    @Setter
    private String aid;
    @SerializedName("applicationLabel")
    private String applicationLabel;
    @SerializedName("priority")
    @Setter
    private String priority;
    @SerializedName("appPrgrmID")
    private String appPrgrmID;
    @SerializedName("languagePreference")
    private String languagePreference;
}
