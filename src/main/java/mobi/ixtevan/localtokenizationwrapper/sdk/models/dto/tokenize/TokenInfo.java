/*
 * Gson-mapped token payload that extends TokenInfoAbstraction with an application program ID, an
 * encrypted token info string, HCE parameter data, an Mst object and a list of LocalSUK keys. The
 * first three fields carry NullValueValidate, while mst and keys are not annotated. The type is
 * shared by tokenize and replenish responses, LocalCard and stored LocalTokenDetails.
 */
package mobi.ixtevan.localtokenizationwrapper.sdk.models.dto.tokenize;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import mobi.ixtevan.hcebasewrapper.models.common.NullValueValidate;
import mobi.ixtevan.hcebasewrapper.models.dto.tokenize.Mst;
import mobi.ixtevan.localtokenizationwrapper.sdk.models.token.LocalSUK;
import mobi.ixtevan.vtswrapper.sdk.models.dto.provisiontoken.TokenInfoAbstraction;

public class TokenInfo extends TokenInfoAbstraction {
    @SerializedName("appPrgrmID")
    @NullValueValidate()

    private String appPrgrmID;

    @SerializedName("encTokenInfo")
    @NullValueValidate()
    private String encTokenInfo;

    @SerializedName("hceData")
    @NullValueValidate()
    private HceData hceData;

    public HceData getHceData() {
        return hceData;
    }

    public void setHceData(HceData hceData) {
        this.hceData = hceData;
    }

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

    @SerializedName("mst")
    private Mst mst;


    public Mst getMst() {
        return mst;
    }

    public void setMst(Mst mst) {
        this.mst = mst;
    }


    /**
     * Declared as ArrayList, so Gson builds an ArrayList here; unlike ReplenishRequest.getTvls,
     * getKeys returns null when the JSON has no "keys".
     */
    @SerializedName("keys")
    private ArrayList<LocalSUK> keys;

    public ArrayList<LocalSUK> getKeys() {
        return keys;
    }

    public void setKeys(ArrayList<LocalSUK> keys) {
        this.keys = keys;
    }
}
