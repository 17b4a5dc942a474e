package com.sylatix.mpsdk.remotemanagement.api.json;

import com.sylatix.mpsdk.remotemanagement.constants.StringConstants;
import com.sylatix.mpsdk.utils.log.LogUtils;

import flexjson.JSON;

/**
 * Base of the Json mappings of the encrypted part of CMS-D requests; every one carries the request
 * id.
 */
public class CmsDApiRequestEncrypted {

    protected final LogUtils mLogUtils = LogUtils.getInstance(StringConstants.REMOTE_MANAGEMENT);

    @JSON(name = "requestId")
    protected String requestId;

    public CmsDApiRequestEncrypted(final String requestId) {
        this.requestId = requestId;
    }

    public String getRequestId() {
        return requestId;
    }
}
