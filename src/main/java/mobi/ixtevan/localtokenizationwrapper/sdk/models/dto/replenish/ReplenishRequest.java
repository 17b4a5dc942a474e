/*
 * Gson-mapped replenish request body that adds three fields to those inherited from
 * ReplenishAckRequest: a string list under the JSON key "tvl", a Signature object and an
 * encryption metadata string.
 */
package mobi.ixtevan.localtokenizationwrapper.sdk.models.dto.replenish;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ReplenishRequest extends ReplenishAckRequest {
    @SerializedName("tvl")
    private List<String> tvls;

    /**
     * Creates and stores an empty list when the field is null, so callers can add to the returned
     * list and the items are serialized with the request; setTvls replaces the list, and a null
     * passed there is swapped for a new empty list on the next get.
     */
    public List<String> getTvls() {
        if (tvls == null)
            tvls = new ArrayList<>();
        return tvls;
    }

    public void setTvls(List<String> tvls) {
        this.tvls = tvls;
    }

    @SerializedName("signature")
    private Signature signature;

    public Signature getSignature() {
        return signature;
    }

    public void setSignature(Signature signature) {
        this.signature = signature;
    }

    @SerializedName("encryptionMetaData")
    private String encryptionMetaData;

    public String getEncryptionMetaData() {
        return encryptionMetaData;
    }

    public void setEncryptionMetaData(String encryptionMetaData) {
        this.encryptionMetaData = encryptionMetaData;
    }
}
