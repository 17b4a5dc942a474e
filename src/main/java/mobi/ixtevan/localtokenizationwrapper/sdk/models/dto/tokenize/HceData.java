/*
 * Gson-mapped pair of dynamic and static HCE parameter objects from the base library, nested in
 * TokenInfo under the key "hceData"; both fields are annotated NullValueValidate.
 */
package mobi.ixtevan.localtokenizationwrapper.sdk.models.dto.tokenize;

import com.google.gson.annotations.SerializedName;

import mobi.ixtevan.hcebasewrapper.models.common.NullValueValidate;
import mobi.ixtevan.hcebasewrapper.models.dto.tokenize.DynParams;
import mobi.ixtevan.hcebasewrapper.models.dto.tokenize.StaticParams;

public class HceData {
    @SerializedName("dynParams")
    @NullValueValidate
    private DynParams dynParams;

    public DynParams getDynParams() {
        return dynParams;
    }

    /**
     * Setters store the given reference as is, with no copy, so later changes to that object show
     * through this one.
     */
    public void setDynParams(DynParams dynParams) {
        this.dynParams = dynParams;
    }

    @SerializedName("staticParams")
    @NullValueValidate
    private StaticParams staticParams;

    public StaticParams getStaticParams() {
        return staticParams;
    }

    public void setStaticParams(StaticParams staticParams) {
        this.staticParams = staticParams;
    }

}
