package com.sylatix.mpsdk.utils.task;

/**
 * Factory of the SDK's asynchronous tasks. The initializer installs the platform's factory once
 * per initialization.
 */
public abstract class McbpTaskFactory {

    private static McbpTaskFactory sTaskFactory;

    /**
     * Installs the factory the SDK uses from now on.
     */
    public static void initializeAsyncEngine(McbpTaskFactory taskFactory) {
        sTaskFactory = taskFactory;
    }
}
