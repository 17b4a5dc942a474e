package mobi.ixtevan.vtswrapper.sdk.models.dto.replenish;

import com.google.gson.annotations.SerializedName;

import mobi.ixtevan.vtswrapper.sdk.models.dto.provisiontoken.TokenInfo;

/**
 * Payload of the Confirm Replenish call: the api and sc of the key now on the device.
 */
public class ReplenishAckRequest {

    @SerializedName("tokenInfo")
    private TokenInfo tokenInfo;

    public TokenInfo getTokenInfo() {
        return tokenInfo;
    }

    public void setTokenInfo(TokenInfo tokenInfo) {
        this.tokenInfo = tokenInfo;
    }
}
