package com.sylatix.mpsdk.database.models;

/**
 * One row of the wallet data table. The arrays are stored and returned by reference.
 */
public class WalletTableData {

    private String cardId;
    private String walletDataVersion;
    private byte[] walletData;
    private byte[] checksum;

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getWalletDataVersion() {
        return walletDataVersion;
    }

    public void setWalletDataVersion(String walletDataVersion) {
        this.walletDataVersion = walletDataVersion;
    }

    /**
     * The wallet data as stored, encrypted for storage.
     */
    public byte[] getWalletData() {
        return walletData;
    }

    public void setWalletData(byte[] walletData) {
        this.walletData = walletData;
    }

    public byte[] getChecksum() {
        return checksum;
    }

    public void setChecksum(byte[] checksum) {
        this.checksum = checksum;
    }
}
