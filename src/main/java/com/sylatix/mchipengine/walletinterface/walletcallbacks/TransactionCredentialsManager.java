package com.sylatix.mchipengine.walletinterface.walletcallbacks;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionRange;

/**
 * Tells the engine about the wallet's transaction credentials (session keys).
 */
public interface TransactionCredentialsManager {

    boolean hasValidCredentialsFor(CredentialsScope credentialsScope);

    /**
     * True when the UMD key may be used for a transaction of this range only after CD-CVM.
     */
    boolean areUmdCredentialsSubjectToCvmFor(TransactionRange transactionRange, CredentialsScope credentialsScope);
}
