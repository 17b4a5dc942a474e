/*
 * Gathers the database file name, schema version, table names and column names as shared
 * constants, so every query spells each name the same way. The version is 3 shifted left by 16
 * bits, which is 196608, so its low 16 bits are zero.
 */
package com.sylatix.mpsdk.database.utils;

public final class DatabaseInfo {

    // Database name
    public static final String DATABASE_NAME = "MCBP.db";
    // Database version
    public static final int DATABASE_VERSION = 3 << 16;
    // Table names
    public static final String TABLE_TRANSACTION_CREDENTIALS_LIST = "transaction_credentials_list";
    public static final String TABLE_CARD_TRANSACTION_LOGS = "transaction_logs";
    public static final String TABLE_CARD_PROFILES_LIST = "card_profiles_lists";
    public static final String TABLE_WALLET_DATA_CONTAINER = "wallet_data_container";
    public static final String TABLE_MOBILE_KEYS = "mobile_keys";
    public static final String TABLE_ENVIRONMENT_CONTAINER = "environment_data_container";
    // Other
    public static final String WALLET_DATA_ID = "WALLET_DATA_ID";
    // Column IDs
    public static final String COL_TRANSACTION_ID = "transaction_id";
    /**
     * Card, credential, status and ATC columns line up with the fields of
     * TransactionCredentialTableData, which also keys each credential to a card id.
     */
    public static final String COL_CARD_ID = "card_id";
    public static final String COL_CREDENTIAL = "credential";
    public static final String COL_CREDENTIAL_ID = "credential_id";
    public static final String COL_CREDENTIAL_STATUS = "credential_status";
    public static final String COL_ATC = "atc";
    // Column IDs
    public static final String COL_TRANSACTION_DATA = "transaction_data";
    public static final String COL_TRANSACTION_LOG_ID = "transaction_log_id";
    public static final String COL_LOG_VERSION = "log_version";
    // Column IDs
    public static final String COL_PROFILE_DATA = "profile_data";
    /**
     * Card state and profile data version line up with the cardState and cardProfileVersion fields
     * of CardProfileTableData.
     */
    public static final String COL_CARD_STATE = "card_state";
    public static final String COL_PROFILE_DATA_VERSION = "profile_data_version";
    // Column IDs
    public static final String COL_WALLET_DATA = "wallet_data";
    public static final String COL_REMOTE_URL = "remote_url";
    public static final String COL_WALLET_DATA_VERSION = "wallet_data_version";
    // Column IDs
    public static final String COL_MOBILE_KEY_SET_ID = "mobile_keyset_id";
    public static final String COL_MOBILE_KEY_VALUE = "mobile_key_value";
    public static final String COL_MOBILE_KEY_TYPE = "mobile_key_type";
    /**
     * Only one checksum column name is declared, though CardProfileTableData, MobileKeysTableData
     * and TransactionCredentialTableData each carry a checksum field.
     */
    public static final String COL_CHECKSUM = "checksum";
    // Column IDs
    public static final String COL_TIME_STAMP = "time_stamp";
    public static final String COL_CREDENTIAL_DATA_VERSION = "credential_data_version";
}
