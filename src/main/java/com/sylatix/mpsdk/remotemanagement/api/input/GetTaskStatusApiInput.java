package com.sylatix.mpsdk.remotemanagement.api.input;

/**
 * Input of the Get Task Status call.
 */
public class GetTaskStatusApiInput extends CmsDApiInput {

    private final String taskId;

    public GetTaskStatusApiInput(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }
}
