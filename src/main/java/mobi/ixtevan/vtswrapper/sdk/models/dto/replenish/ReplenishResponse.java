/*
 * Models a replenish response as Gson-mapped encryption metadata plus a TokenInfo, the same token
 * detail type that RepersoTokenDataResponse uses.
 */
package mobi.ixtevan.vtswrapper.sdk.models.dto.replenish;

import com.google.gson.annotations.SerializedName;

import mobi.ixtevan.hcebasewrapper.models.common.NullValueValidate;
import mobi.ixtevan.vtswrapper.sdk.models.dto.provisiontoken.TokenInfo;

public class ReplenishResponse {

    /**
     * Both fields are tagged NullValueValidate and stay null when their JSON keys are absent.
     */
    @SerializedName("encryptionMetaData")
    @NullValueValidate
    private String encryptionMetaData;

    @SerializedName("tokenInfo")
    @NullValueValidate
    private TokenInfo tokenInfo;

    public String getEncryptionMetaData() {
        return encryptionMetaData;
    }

    public void setEncryptionMetaData(String encryptionMetaData) {
        this.encryptionMetaData = encryptionMetaData;
    }

    public TokenInfo getTokenInfo() {
        return tokenInfo;
    }

    public void setTokenInfo(TokenInfo tokenInfo) {
        this.tokenInfo = tokenInfo;
    }
}
