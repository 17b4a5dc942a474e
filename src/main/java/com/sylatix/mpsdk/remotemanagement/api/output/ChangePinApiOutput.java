/*
 * Holds the outcome of a change-PIN request. It is built either as a status reply carrying the
 * remaining PIN tries, or as a deferred reply carrying a task id.
 */
package com.sylatix.mpsdk.remotemanagement.api.output;

public class ChangePinApiOutput extends CmsDApiOutput {

    private int pinTriesRemaining;
    private String taskId;

    public ChangePinApiOutput(String language, String requestId, int pinTriesRemaining, String statusCode, String statusDescription) {
        super(language, requestId, statusCode, statusDescription);
        this.pinTriesRemaining = pinTriesRemaining;
    }

    /**
     * In the task-id form, pinTriesRemaining stays 0 and no status code or description is set
     * here.
     */
    public ChangePinApiOutput(String language, String requestId, String taskId) {
        super(language, requestId);
        this.taskId = taskId;
    }

    public int getPinTriesRemaining() {
        return pinTriesRemaining;
    }

    public String getTaskId() {
        return taskId;
    }

    @Override
    public String toString() {
        mLogUtils.debugLog("Replenish API output " +
                "\nDescription =" + super.toString() +
                "Request ID =" + requestId +
                "Pin Tries Remaining =" + pinTriesRemaining + " Task id =" + taskId);
        // Logs the fields through the inherited logger and returns only the simple class name, so
        // the values never appear in the returned string.
        return ChangePinApiOutput.class.getSimpleName();
    }
}
