/*
 * Checks a stored checksum against a MAC computed through DatabaseCrypto and reports mismatches,
 * or MAC failures, to a SecurityIncidentService, passing itself as the incident.
 * verifyAndReportDataTamper is the entry point. With no service it returns false at once and
 * computes nothing. Otherwise calculateChecksum produces the MAC, verifyDataIntegrity compares it
 * with the stored value, and on a mismatch the reason is set before the service is notified. The
 * reason and the MAC-failure flag are instance state overwritten on every check, so getReason
 * reflects only the most recent report.
 */
package com.sylatix.mpsdk.database;

import com.sylatix.mpsdk.componentinterface.SecurityIncident;
import com.sylatix.mpsdk.componentinterface.SecurityIncidentReasonCode;
import com.sylatix.mpsdk.componentinterface.SecurityIncidentService;
import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.security.GeneralSecurityException;
import java.util.Arrays;

public class TamperProcessor implements SecurityIncident{

    private final LogUtils mLogUtils = LogUtils.getInstance("DATABASE");
    private final DatabaseCrypto mCrypto;
    private String mTableName;
    private String securityIncidentReason;
    /**
     * Reset and set by each calculateChecksum call, then read straight afterwards by
     * verifyAndReportDataTamper. It describes only the latest computation.
     */
    private boolean mMacFailed;

    private SecurityIncidentService mSecurityIncidentService;

    public TamperProcessor(DatabaseCrypto crypto, SecurityIncidentService securityIncidentService) {
        mSecurityIncidentService = securityIncidentService;

        mCrypto = crypto;
    }

    public boolean isTamperDetectionOn() {
        return mSecurityIncidentService != null;
    }

    private boolean verifyDataIntegrity(String tableName, byte[] storedChecksum, byte[] data) {
        mTableName = tableName;

        byte[] calculatedChecksum = calculateChecksum(data);

        if (calculatedChecksum != null){
            mLogUtils.debugLog("Calculated Checksum "+tableName+" : "+ByteArray.of(calculatedChecksum).toHexString());
        }
        mLogUtils.debugLog("Stored Checksum : "+tableName+" : "+ByteArray.of(storedChecksum).toHexString());

        // Returns true when the checksums differ, meaning tampered. Arrays.equals counts two nulls
        // as equal, but a null and an empty array as different.
        return !Arrays.equals(storedChecksum, calculatedChecksum);
    }

    private void notifyTamperDetection() {
        mSecurityIncidentService.onSecurityIncident(this);
    }

    @Override
    public SecurityIncidentReasonCode getReasonCode() {
        // The same code is returned for both reasons, the mismatch and the MAC failure.
        return SecurityIncidentReasonCode.DATABASE_TAMPER_DETECTED;
    }

    @Override
    public String getReason() {
        return securityIncidentReason;
    }

    public boolean verifyAndReportDataTamper(String tableName, byte[] storedChecksum, byte[] data) {
        // Without a service, nothing is computed and the data is reported as untampered.
        if (!isTamperDetectionOn()) {
            return false;
        }

        // If generateMac throws, a report has already been sent and the result is empty. A
        // non-empty stored checksum then mismatches, but no second report is sent.
        if (verifyDataIntegrity(tableName, storedChecksum, data)) {
            if (mMacFailed) {
                return true;
            }

            mLogUtils.debugLog("TamperProcessor tablename TamperState.TAMPERED");
            setSecurityIncidentReason("Data integrity check failed on database");
            notifyTamperDetection();
            return true;
        } else {
            return false;
        }
    }

    public void setSecurityIncidentReason(String securityIncidentReason)
    {
        this.securityIncidentReason = securityIncidentReason;
    }


    // Calculates the checksum (local data integrity)
    public byte[] calculateChecksum(byte[] data){
        // Starts as an empty array, so a failed MAC returns a zero-length checksum rather than
        // null.
        byte[] checksum=new byte[0];
        mMacFailed = false;
        try {
            checksum = mCrypto.generateMac(data);
        }catch (GeneralSecurityException e){
            mMacFailed = true;
            setSecurityIncidentReason("Failed to invoke data integrity check on the database");
            notifyTamperDetection();
        }
        return checksum;
    }
}
