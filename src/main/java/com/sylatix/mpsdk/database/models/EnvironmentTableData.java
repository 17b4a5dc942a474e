package com.sylatix.mpsdk.database.models;

/**
 * One row of the environment data table. The arrays are stored and returned by reference.
 */
public class EnvironmentTableData {

    private byte[] remoteManagementUrl;
    private byte[] checksum;

    /**
     * The remote management URL as stored, encrypted for storage; null when none is stored.
     */
    public byte[] getRemoteManagementUrl() {
        return remoteManagementUrl;
    }

    public void setRemoteManagementUrl(byte[] remoteManagementUrl) {
        this.remoteManagementUrl = remoteManagementUrl;
    }

    public byte[] getChecksum() {
        return checksum;
    }

    public void setChecksum(byte[] checksum) {
        this.checksum = checksum;
    }
}
