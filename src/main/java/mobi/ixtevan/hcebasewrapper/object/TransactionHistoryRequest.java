/*
 * Holds the count for a transaction-history request, serialized under "count"; it stays -1 until
 * setCount is called.
 */
package mobi.ixtevan.hcebasewrapper.object;

import com.google.gson.annotations.SerializedName;

import mobi.ixtevan.hcebasewrapper.models.common.JsonConverter;

/**
 * Class for handling TransactionHistoryRequest.
 */
public class TransactionHistoryRequest extends JsonConverter {

    @SerializedName("count")
    private int count = -1;

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
