/*
 * Gson-mapped replenish response carrying an encryption metadata string and a TokenInfo payload;
 * both fields are marked with NullValueValidate from the shared base library.
 */
package mobi.ixtevan.localtokenizationwrapper.sdk.models.dto.replenish;

import com.google.gson.annotations.SerializedName;

import mobi.ixtevan.hcebasewrapper.models.common.NullValueValidate;
import mobi.ixtevan.localtokenizationwrapper.sdk.models.dto.tokenize.TokenInfo;

public class ReplenishResponse {
    @SerializedName("encryptionMetaData")
    @NullValueValidate()
    private String encryptionMetaData;

    public String getEncryptionMetaData() {
        return encryptionMetaData;
    }

    public void setEncryptionMetaData(String encryptionMetaData) {
        this.encryptionMetaData = encryptionMetaData;
    }




    /**
     * Uses the same TokenInfo type as tokenize responses, LocalCard and stored LocalTokenDetails.
     */
    @SerializedName("tokenInfo")
    @NullValueValidate()
    private TokenInfo tokenInfo;

    public TokenInfo getTokenInfo() {
        return tokenInfo;
    }

    public void setTokenInfo(TokenInfo tokenInfo) {
        this.tokenInfo = tokenInfo;
    }
}
