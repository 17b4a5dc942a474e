/*
 * Adds a validated aidInfo list to the inherited static fields.
 */
package mobi.ixtevan.hcebasewrapper.models.dto.tokenize;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import mobi.ixtevan.hcebasewrapper.models.common.NullValueValidate;

@Getter
@Setter
public class StaticParams extends StaticParamsAbstraction {
    /**
     * When the object comes from its constructor and the JSON has no aidInfo key, the list stays
     * empty rather than null.
     */
    @SerializedName("aidInfo")
    @NullValueValidate
    private List<AidInfo> aidInfo = new ArrayList<>();
}
