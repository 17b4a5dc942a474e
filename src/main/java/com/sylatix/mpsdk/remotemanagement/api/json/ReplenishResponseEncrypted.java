/*
 * Maps the encrypted replenish response, which carries an array of TransactionCredential entries
 * next to the response fields of CmsDApiResponseEncrypted. valueOf reads response bytes with
 * flexjson and binds every byte-array field of each entry to NativeByteArrayObjectFactory.
 * buildAsJson writes the same entries back, naming each field so that the array and its byte
 * arrays are written, and passes the byte arrays to NativeByteArrayTransformer. A field added to
 * TransactionCredential needs a path in both methods, and in TransactionCredential.valueOf, to
 * round-trip.
 */
package com.sylatix.mpsdk.remotemanagement.api.json;

import com.sylatix.mpsdk.utils.json.NativeByteArrayObjectFactory;
import com.sylatix.mpsdk.utils.json.NativeByteArrayTransformer;
import com.sylatix.mpsdk.utils.json.SuppressNullTransformer;

import flexjson.JSON;
import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * Json mapping for Replenish response (encrypted)
 */
public class ReplenishResponseEncrypted extends CmsDApiResponseEncrypted {

    /** Single-use keys. */
    @JSON(name = "transactionCredentials")
    private TransactionCredential[] transactionCredentials;

    /**
     * Empty constructor for the flexjson deserializer used in valueOf.
     */
    public ReplenishResponseEncrypted() {

    }

    /**
     * Entry point for preparing a replenish response (encrypted)
     *
     * @param requestId               Request identifier.
     * @param responseCode            Response Code.
     * @param responseMessage         Response description.
     * @param responseCodeDetail      Response Code extra detail
     * @param transactionCredentials  Single-use keys.
     */
    public ReplenishResponseEncrypted(final String requestId, final String responseCode,
                                      final String responseMessage, final String responseCodeDetail,
                                      final TransactionCredential[] transactionCredentials) {

        super(requestId, responseCode, responseMessage, responseCodeDetail);

        this.transactionCredentials = transactionCredentials;
    }

    public TransactionCredential[] getTransactionCredentials() {
        return transactionCredentials;
    }

    public void setTransactionCredentials(TransactionCredential[] transactionCredentials) {
        this.transactionCredentials = transactionCredentials;
    }

    public String buildAsJson() {
        JSONSerializer jsonSerializer = new JSONSerializer();
        jsonSerializer.exclude("*.class");
        // There are eight paths, one for each TransactionCredential field. Without them flexjson's
        // shallow serialize would leave out the array; with them, the array and each named field
        // are written.
        jsonSerializer.include("transactionCredentials.idn");
        jsonSerializer.include("transactionCredentials.contactlessMdSessionKey");
        jsonSerializer.include("transactionCredentials.contactlessUmdSingleUseKey");
        jsonSerializer.include("transactionCredentials.dsrpMdSessionKey");
        jsonSerializer.include("transactionCredentials.dsrpUmdSingleUseKey");
        jsonSerializer.include("transactionCredentials.dsrpUmdSessionKey");
        jsonSerializer.include("transactionCredentials.contactlessUmdSessionKey");
        jsonSerializer.include("transactionCredentials.atc");
        // Routes every byte[] value, here the idn and the six key fields, through
        // NativeByteArrayTransformer instead of flexjson's default array output.
        jsonSerializer.transform(new NativeByteArrayTransformer(), byte[].class);
        // Replenish responses do not contain null object values
        jsonSerializer.transform(new SuppressNullTransformer(), Void.TYPE);

        String output = jsonSerializer.serialize(this);

        mLogUtils.debugLog("ReplenishResponse= " + output);

        return output;
    }

    public static ReplenishResponseEncrypted valueOf(final byte[] buffer) {

        // The reader decodes the bytes with the platform default charset.
        InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(buffer));

        // The paths use the "values" segment, which flexjson uses for array elements, so the byte
        // fields of each entry get the factory; atc is an int and needs none. Flexjson errors are
        // not caught here and reach the caller.
        return new JSONDeserializer<ReplenishResponseEncrypted>()
            .use(new NativeByteArrayObjectFactory(), "transactionCredentials.values.idn")
            .use(new NativeByteArrayObjectFactory(), "transactionCredentials.values.contactlessMdSessionKey")
            .use(new NativeByteArrayObjectFactory(), "transactionCredentials.values.contactlessUmdSingleUseKey")
            .use(new NativeByteArrayObjectFactory(), "transactionCredentials.values.dsrpMdSessionKey")
            .use(new NativeByteArrayObjectFactory(), "transactionCredentials.values.dsrpUmdSingleUseKey")
            .use(new NativeByteArrayObjectFactory(), "transactionCredentials.values.dsrpUmdSessionKey")
            .use(new NativeByteArrayObjectFactory(), "transactionCredentials.values.contactlessUmdSessionKey")
            .deserialize(reader, ReplenishResponseEncrypted.class);
    }

    @Override
    public String toString() {
        // Each element's toString returns only its class name, so two credentials print here as
        // [TransactionCredential, TransactionCredential], while their atc and idn go to the log as
        // separate lines.
        mLogUtils.debugLog("ReplenishResponseEncrypted{" + "transactionCredentials="
                                  + Arrays.toString(this.transactionCredentials) + '}');
        return ReplenishResponseEncrypted.class.getSimpleName();
    }
}
