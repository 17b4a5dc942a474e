package com.sylatix.upgrade.models.twotwo;

/**
 * Plain holder with no validation; unset fields read as null.
 */
public class WalletTableData {

    private String cardId;
    private byte[] walletData;

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public byte[] getWalletData() {
        return walletData;
    }

    public void setWalletData(byte[] walletData) {
        this.walletData = walletData;
    }

}
