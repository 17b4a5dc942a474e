/*
 * One session key entry in TokenInfo.keys: an ID, the key and IV as encrypted strings, and
 * byte-array fields for the decrypted key and IV.
 */
package mobi.ixtevan.localtokenizationwrapper.sdk.models.token;

import com.google.gson.annotations.SerializedName;

public class LocalSUK {

    @SerializedName("id")
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }


    @SerializedName("encSuk")
    private String encSuk;

    public String getEncSuk() {
        return encSuk;
    }

    public void setEncSuk(String encSuk) {
        this.encSuk = encSuk;
    }

    @SerializedName("encIv")
    private String encIv;

    public String getEncIv() {
        return encIv;
    }

    public void setEncIv(String encIv) {
        this.encIv = encIv;
    }

    /**
     * Also mapped with SerializedName, so if this object is serialized after the array is set,
     * Gson writes it as a JSON array of numbers; the getters and setters pass the array reference
     * without copying.
     */
    @SerializedName("decSuk")
    private byte[] decSuk;

    public byte[] getDecSuk() {
        return decSuk;
    }

    public void setDecSuk(byte[] decSuk) {
        this.decSuk = decSuk;
    }

    @SerializedName("decIv")
    private byte[] decIv;

    public byte[] getDecIv() {
        return decIv;
    }

    public void setDecIv(byte[] decIv) {
        this.decIv = decIv;
    }
}
