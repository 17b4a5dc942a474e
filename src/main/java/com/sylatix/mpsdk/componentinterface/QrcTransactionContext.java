package com.sylatix.mpsdk.componentinterface;

import java.util.Date;

/**
 * Optional input of a QR code payment; each value may be null.
 */
public interface QrcTransactionContext {

    Long getOptionalAmount();

    Integer getOptionalCurrencyCode();

    Integer getOptionalCountryCode();

    Date getOptionalTransactionDate();

    Long getOptionalEpochTimeInSeconds();
}
