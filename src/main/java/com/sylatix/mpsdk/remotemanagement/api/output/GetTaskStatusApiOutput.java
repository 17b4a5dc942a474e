/*
 * Reports a remote task's status, from either a status-code reply or a successful reply holding
 * the status text. Both constructors pass null as the language.
 */
package com.sylatix.mpsdk.remotemanagement.api.output;

public class GetTaskStatusApiOutput extends CmsDApiOutput {

    private String taskStatus;

    public GetTaskStatusApiOutput(String requestId, String statusCode, String statusDescription) {
        super(null, requestId, statusCode, statusDescription);
    }

    public GetTaskStatusApiOutput(String taskStatus, String requestId) {
        super(null, requestId);
        this.taskStatus = taskStatus;
    }

    public String getTaskStatus() {
        return taskStatus;
    }

    @Override
    public String toString() {
        // When taskStatus is null, as after the status-code constructor, the log line shows "Not
        // Available".
        mLogUtils.debugLog("Get Task Status API output \nDescription =" + super.toString() +
                "Task status ="+ (taskStatus != null? taskStatus : "Not Available"));
        return GetTaskStatusApiOutput.class.getSimpleName();
    }
}
