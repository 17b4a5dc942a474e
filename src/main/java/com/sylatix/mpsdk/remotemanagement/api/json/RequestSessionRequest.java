/*
 * Describes the unencrypted request that opens a session. It carries the payment application
 * provider and instance identifiers with the request id, and one constructor also passes session
 * key data and a mobile keyset id to CmsDApiRequest. buildAsJson serializes the request with
 * flexjson and leaves out null fields, and valueOf parses such JSON text back into an object
 * through the private no-argument constructor. toString logs the identifiers and the keyset id and
 * returns the class name.
 */
package com.sylatix.mpsdk.remotemanagement.api.json;

import com.sylatix.mpsdk.remotemanagement.constants.StringConstants;
import com.sylatix.mpsdk.utils.json.SuppressNullTransformer;
import com.sylatix.mpsdk.utils.log.LogUtils;

import flexjson.JSON;
import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

/**
 * Json mapping for request session task (unencrypted)
 */
public class RequestSessionRequest extends CmsDApiRequest {

    private final LogUtils mLogUtils = LogUtils.getInstance(StringConstants.REMOTE_MANAGEMENT);

    @JSON(name = "paymentAppProviderId")
    private String paymentAppProviderId;

    @JSON(name = "paymentAppInstanceId")
    private String paymentAppInstanceId;

    /**
     * Used by the deserializer in valueOf.
     */
    private RequestSessionRequest() {
        // Chains to the three-argument constructor, so requestId and both identifiers start as
        // null until the deserializer fills them.
        this(null, null, null);
    }

    public RequestSessionRequest(final String requestId, final String paymentAppProviderId,
                                 final String paymentAppInstanceId) {
        // Passes null for the superclass's session key data and mobile keyset id.
        super(requestId, null, null);
        this.paymentAppProviderId = paymentAppProviderId;
        this.paymentAppInstanceId = paymentAppInstanceId;
    }

    /**
     * Entry point for preparing a request
     *
     * @param requestId          Request identifier.
     * @param sessionKeyData     Session key data
     * @param mobileKeysetId     Associated mobile keyset id
     * @param paymentAppInstanceId             The consumer device's payment application instance
     *                              identifier.
     * @param paymentAppProviderId             The consumer device's payment application provider
     *                              identifier.
     */
    public RequestSessionRequest(final String requestId, final byte[] sessionKeyData,
                                 final String mobileKeysetId, final String paymentAppInstanceId,
                                 final String paymentAppProviderId) {

        // Unlike the three-argument constructor, this one takes the instance identifier before the
        // provider identifier. Both are strings, so swapping them at a call site still compiles.
        super(requestId, sessionKeyData, mobileKeysetId);
        this.paymentAppInstanceId = paymentAppInstanceId;
        this.paymentAppProviderId = paymentAppProviderId;
    }

    public String getPaymentAppProviderId() {
        return paymentAppProviderId;
    }

    /**
     * Setters return this so that calls can be chained.
     */
    public RequestSessionRequest setPaymentAppProviderId(final String paymentAppProviderId) {
        this.paymentAppProviderId = paymentAppProviderId;
        return this;
    }

    public String getPaymentAppInstanceId() {
        return paymentAppInstanceId;
    }

    public RequestSessionRequest setPaymentAppInstanceId(final String paymentAppInstanceId) {
        this.paymentAppInstanceId = paymentAppInstanceId;
        return this;
    }

    @Override
    public String buildAsJson() {
        JSONSerializer jsonSerializer = new JSONSerializer();
        jsonSerializer.exclude("*.class");
        // No include paths are set, so only flexjson's default shallow output is written, and null
        // values go to SuppressNullTransformer.
        jsonSerializer.transform(new SuppressNullTransformer(), Void.TYPE);
        String output = jsonSerializer.serialize(this);
        mLogUtils.debugLog("RequestSessionRequest= " + output);
        return output;
    }

    public static RequestSessionRequest valueOf(final String requestJson) {
        // Parses the string directly; malformed input reaches the caller as a flexjson exception.
        return new JSONDeserializer<RequestSessionRequest>()
            .deserialize(requestJson, RequestSessionRequest.class);
    }

    @Override
    public String toString() {
        mLogUtils.debugLog("RequestSessionRequest{" + "paymentAppInstanceId='" + paymentAppInstanceId
                              + '\'' + ", paymentAppProviderId='" + paymentAppProviderId + '\''
                              + ", mobileKeysetId='" + getMobileKeysetId() + '\'' + '}');
        return getClass().getSimpleName();
    }
}
