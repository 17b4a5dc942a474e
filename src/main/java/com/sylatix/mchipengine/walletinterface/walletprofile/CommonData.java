/*
 * Card-level values held in MChipEngineProfile beside the contactless, DSRP and QR sections: the
 * card's country and PAN, its account and product types, and the transaction-id flag.
 */
package com.sylatix.mchipengine.walletinterface.walletprofile;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AccountType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ProductType;

/**
 * Profile data shared by all kinds of transaction.
 */
public interface CommonData {

    byte[] getCardCountryCode();

    byte[] getPan();

    AccountType getAccountType();

    ProductType getProductType();

    boolean isTransactionIdRequired();
}
