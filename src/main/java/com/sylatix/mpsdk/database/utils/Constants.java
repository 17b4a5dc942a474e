/*
 * Holds fixed English text shared as public static final strings: one label for each stored table,
 * plus a general tamper message and two reason texts about a failed data integrity check on the
 * database.
 */
package com.sylatix.mpsdk.database.utils;

public class Constants {

    public static final String TAMPER_WALLET_DATA_TABLE = "Wallet data table";
    public static final String TAMPER_CARD_PROFILE_TABLE = "Card profile table";
    public static final String TAMPER_TRANSACTION_CREDENTIAL_TABLE = "Transaction credential table";
    public static final String TAMPER_TRANSACTION_LOGS_TABLE = "Transaction logs table";
    public static final String TAMPER_MOBILE_KEYS_TABLE = "Mobile keys table";
    public static final String TAMPER_ENVIRONMENT_TABLE = "Environment data table";

    /**
     * The two reason texts tell apart a check that could not be run at all from one that ran but
     * whose comparison did not match.
     */
    public static final String TAMPER_MESSAGE = "Tamper detected";
    public static final String TAMPER_STATE_REASON_CHECKSUM_CALCULATION_FAILED = "Failed to invoke data integrity check on the database";
    public static final String TAMPER_STATE_REASON_CHECKSUM_COMPARISON_FAILED = "Data integrity check failed on database";
}
