package com.sylatix.mpsdk.componentinterface;

import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.database.TransactionLog;
import com.sylatix.mpsdk.componentinterface.database.WalletData;
import com.sylatix.mpsdk.componentinterface.database.state.CardState;

import java.util.Iterator;

/**
 * A digitized card held by the SDK.
 */
public interface Card {

    CardState getCardState();

    String getCardId();

    String getDigitizedCardId();

    ProfileVersion getVersion();

    CardAccountType getAccountType();

    CardProductType getProductType();

    String getPaymentAccountReferenceNumber();

    String getDisplayablePanDigits();

    Iterator<String> getSupportedAids();

    /**
     * Changes the card PIN; returns the id of the remote request.
     */
    String changePin(PinDataProvider pinDataProvider);

    /**
     * Sets the card PIN; returns the id of the remote request.
     */
    String setPin(PinDataProvider pinDataProvider);

    /**
     * Asks CMS-D for new transaction credentials; returns the id of the remote request.
     */
    String replenishCredentials();

    void deleteTransactionCredentials();

    int getNumberOfAvailableCredentials();

    Iterator<TransactionLog> getTransactionLog();

    WalletData getWalletDataForCard();

    void saveWalletDataForCard(WalletData walletData);

    boolean isContactlessSupported();

    boolean isDsrpSupported();

    boolean isQrcPaymentSupported();

    boolean isOnDeviceCvmSupported();

    CardCvmModel getCdCvmModel(PaymentContext paymentContext);

    CardUmdConfig getHostUmdConfig(PaymentContext paymentContext);

    CardholderValidator getCardholderValidator();

    int getCvmResetTimeout();

    int getDualTapResetTimeout();

    DsrpTransactionOutcome processDsrpTransaction(DsrpTransactionContext dsrpTransactionContext);

    QrcTransactionOutcome processQrcTransaction(QrcTransactionContext qrcTransactionContext);

    void stopContactlessTransaction();

    void clearTransactionCache();
}
