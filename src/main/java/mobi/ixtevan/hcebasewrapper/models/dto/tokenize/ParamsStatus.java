/*
 * A read-only bean: Gson fills the package-private fields by reflection, and JSON status maps to
 * lukStatus.
 */
package mobi.ixtevan.hcebasewrapper.models.dto.tokenize;

import com.google.gson.annotations.SerializedName;

import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
public class ParamsStatus {
    @SerializedName("status")
    String lukStatus;
    @SerializedName("reason")
    String reason;
}
