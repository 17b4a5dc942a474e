package com.sylatix.mpsdk.utils.task;

/**
 * Task factory of the Android platform.
 */
public final class AndroidMcbpAsyncTaskFactory extends McbpTaskFactory {

    public static final AndroidMcbpAsyncTaskFactory INSTANCE = new AndroidMcbpAsyncTaskFactory();

    private AndroidMcbpAsyncTaskFactory() {
    }
}
