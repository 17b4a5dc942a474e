package com.sylatix.mpsdk.interfaces;

/**
 * The payment library bound to an application.
 */
public interface MasterCardMobilePaymentLibrary {

    /**
     * @return a new initializer with nothing set
     */
    McbpInitializer getMcbpInitializer();
}
