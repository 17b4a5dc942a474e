/*
 * Builds the request that asks for a task's status, pairing the inherited request id with a task
 * id, and turns it into JSON with flexjson. setTaskId returns the object so calls can be chained.
 * buildAsJson writes the payload without the class entry and passes null fields to
 * SuppressNullTransformer. toString logs both ids.
 */
package com.sylatix.mpsdk.remotemanagement.api.json;

import com.sylatix.mpsdk.remotemanagement.constants.StringConstants;
import com.sylatix.mpsdk.utils.json.SuppressNullTransformer;
import com.sylatix.mpsdk.utils.log.LogUtils;

import flexjson.JSON;
import flexjson.JSONSerializer;

/**
 * The class {@link GetTaskStatusRequestEncrypted} implements the Get Task Status request to be posted to the CMS-D
 */
public class GetTaskStatusRequestEncrypted extends CmsDApiRequestEncrypted {
    private final LogUtils mLogUtils = LogUtils.getInstance(StringConstants.REMOTE_MANAGEMENT);

    @JSON(name = "taskId")
    private String taskId;

    public GetTaskStatusRequestEncrypted(String requestId, String taskId) {
        super(requestId);
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }

    /**
     * Returns this, so a caller can write new GetTaskStatusRequestEncrypted(id,
     * null).setTaskId(task).
     */
    public GetTaskStatusRequestEncrypted setTaskId(String taskId) {
        this.taskId = taskId;
        return this;
    }

    /**
     * Serialise {@link GetTaskStatusRequestEncrypted} into Json
     *
     * @return a {@link String} json formatted string
     */
    public String buildAsJson() {
        final JSONSerializer jsonSerializer = new JSONSerializer();
        jsonSerializer.exclude("*.class");
        // A null field, for example a taskId that was never set, is routed to
        // SuppressNullTransformer because flexjson types null values as void.
        jsonSerializer.transform(new SuppressNullTransformer(), void.class);
        final String serialised = jsonSerializer.serialize(this);
        mLogUtils.debugLog("GetTaskStatusRequestEncrypted = " + serialised);
        return serialised;
    }

    @Override
    public String toString() {
        mLogUtils.debugLog("GetTaskStatusRequestEncrypted {" +
                "requestId='" + requestId + '\'' +
                ", taskId='" + taskId + '\'' +
                '}');
        // getClass() gives the runtime class, so a subclass reports its own simple name here.
        return getClass().getSimpleName();
    }
}
