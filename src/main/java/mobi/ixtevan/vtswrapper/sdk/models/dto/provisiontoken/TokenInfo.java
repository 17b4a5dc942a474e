/*
 * Describes token details parsed by Gson, extending TokenInfoAbstraction with a program ID,
 * optional mst data, the nested HceData parameter objects, a counter and an encrypted info string.
 * It serves as the tokenInfo part of both RepersoTokenDataResponse and ReplenishResponse.
 */
package mobi.ixtevan.vtswrapper.sdk.models.dto.provisiontoken;

import com.google.gson.annotations.SerializedName;

import mobi.ixtevan.hcebasewrapper.models.common.NullValueValidate;
import mobi.ixtevan.hcebasewrapper.models.dto.tokenize.Mst;

public class TokenInfo extends TokenInfoAbstraction{

    @SerializedName("appPrgrmID")
    @NullValueValidate
    private String appPrgrmID;

    @SerializedName("mst")
    private Mst mst;

    @SerializedName("hceData")
    @NullValueValidate
    private HceData hceData;

    /**
     * This is a primitive int, so a missing "atc" key leaves it at 0 rather than null, and it
     * carries no NullValueValidate tag.
     */
    @SerializedName("atc")
    private int atc;

    @SerializedName("encTokenInfo")
    @NullValueValidate
    private String encTokenInfo;

    public String getEncTokenInfo() {
        return encTokenInfo;
    }

    public void setEncTokenInfo(String encTokenInfo) {
        this.encTokenInfo = encTokenInfo;
    }

    public String getAppPrgrmID() {
        return appPrgrmID;
    }

    public void setAppPrgrmID(String appPrgrmID) {
        this.appPrgrmID = appPrgrmID;
    }

    public Mst getMst() {
        return mst;
    }

    public void setMst(Mst mst) {
        this.mst = mst;
    }

    public HceData getHceData() {
        return hceData;
    }

    public void setHceData(HceData hceData) {
        this.hceData = hceData;
    }

    public int getAtc() {
        return atc;
    }

    public void setAtc(int atc) {
        this.atc = atc;
    }
}
