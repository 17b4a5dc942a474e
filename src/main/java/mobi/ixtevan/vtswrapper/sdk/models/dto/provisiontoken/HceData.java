/*
 * Holds the dynamic and static parameter objects that Gson maps from the "dynParams" and
 * "staticParams" JSON keys; TokenInfo carries an instance under its "hceData" key.
 */
package mobi.ixtevan.vtswrapper.sdk.models.dto.provisiontoken;

import com.google.gson.annotations.SerializedName;

import mobi.ixtevan.hcebasewrapper.models.common.NullValueValidate;
import mobi.ixtevan.hcebasewrapper.models.dto.tokenize.DynParams;
import mobi.ixtevan.hcebasewrapper.models.dto.tokenize.StaticParams;

public class HceData {

    /**
     * Both fields are tagged with NullValueValidate, and because the class sets no defaults, an
     * absent JSON key leaves its field null after Gson parsing.
     */
    @SerializedName("dynParams")
    @NullValueValidate
    private DynParams dynParams;

    @SerializedName("staticParams")
    @NullValueValidate
    private StaticParams staticParams;

    public DynParams getDynParams() {
        return dynParams;
    }

    public void setDynParams(DynParams dynParams) {
        this.dynParams = dynParams;
    }

    public StaticParams getStaticParams() {
        return staticParams;
    }

    public void setStaticParams(StaticParams staticParams) {
        this.staticParams = staticParams;
    }
}
