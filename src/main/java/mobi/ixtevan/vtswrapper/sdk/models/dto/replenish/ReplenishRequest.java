/*
 * Extends ReplenishAckRequest with a signature, encryption metadata and a list of strings
 * serialized under the JSON key "tvl".
 */
package mobi.ixtevan.vtswrapper.sdk.models.dto.replenish;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ReplenishRequest extends ReplenishAckRequest{

    @SerializedName("signature")
    private Signature signature;

    @SerializedName("encryptionMetaData")
    private String encryptionMetaData;

    @SerializedName("tvl")
    private List<String> tvls;

    /**
     * Creates an empty list on first access when none is set, so callers can add entries to the
     * result directly; after setTvls(null), the next call creates a fresh list.
     */
    public List<String> getTvls() {
        if (tvls == null) {
            tvls = new ArrayList<>();
        }
        return tvls;
    }

    public void setTvls(List<String> tvls) {
        this.tvls = tvls;
    }

    public Signature getSignature() {
        return signature;
    }

    public void setSignature(Signature signature) {
        this.signature = signature;
    }

    public String getEncryptionMetaData() {
        return encryptionMetaData;
    }

    public void setEncryptionMetaData(String encryptionMetaData) {
        this.encryptionMetaData = encryptionMetaData;
    }
}
