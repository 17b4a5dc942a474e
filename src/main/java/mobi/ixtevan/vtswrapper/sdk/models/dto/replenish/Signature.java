package mobi.ixtevan.vtswrapper.sdk.models.dto.replenish;

import com.google.gson.annotations.SerializedName;

/**
 * The MAC of a replenish request, made with the current limited-use key
 * (CryptogramUtil.getReplenishmentCryptogram).
 */
public class Signature {

    @SerializedName("mac")
    private String mac;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
