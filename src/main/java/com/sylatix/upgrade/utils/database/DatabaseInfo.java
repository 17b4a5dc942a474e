package com.sylatix.upgrade.utils.database;

/**
 * This final class contains all important information about database
 * version, tables name and columns name.
 */
public final class DatabaseInfo {

    //*******************************VERSIONS**************************************
    public static final int DATABASE_VERSION_ONE_ONE_TWO = 65824;
    /**
     * Codes follow major * 65536 + minor * 256, so 1.1.0 is 65536 + 256 = 65792. Upgrade checks
     * can compare these codes as plain integers.
     */
    public static final int DATABASE_VERSION_ONE_ONE_ZERO = 65792;
    public static final int DATABASE_VERSION_ONE_TWO_ZERO = 66048;
    public static final int DATABASE_VERSION_ONE_THREE_ZERO = 66304;
    public static final int DATABASE_VERSION_ONE_FOUR_ZERO = 66560;
    /**
     * 2.2.0 is 2 * 65536 + 2 * 256 = 131584. These constants are not declared in numeric order, so
     * compare their values, never their position in this list. Codes 2 and 3 below are smaller
     * than every code of this form.
     */
    public static final int DATABASE_VERSION_TWO_TWO_ZERO = 131584;
    public static final int DATABASE_VERSION_TWO_ONE_ZERO = 131328;
    public static final int DATABASE_VERSION_TWO_THREE_ZERO = 131840;
    public static final int DATABASE_VERSION_TWO_ZERO_ZERO = 131072;

    /**
     * <P>Version code used for versions 1.0.5 and 1.0.6.
     * On this version, one column has been added and two tables.</P></BR>
     * <p>The table <Code>card_profiles_list</Code> has a new column <code>card_pin_state
     * </code> that can have generic information about card pin state and
     * a table <code>environment_container</code> that has the mpa url with
     * a checksum validation. And another table <code>TABLE_SUK_LIST</code>.</p>
     */
    public static final int DATABASE_VERSION_ONE_ZERO_FIVE_OR_SIX = 65541;

    /**
     * <P>Version code used for Android M devices.
     * On this version, the addition of new columns for storing the device location when
     * a transaction log occurs.
     */
    public static final int DATABASE_VERSION_ONE_ZERO_SIX_ANDROID_M = 65542;

    /**
     * <P>Version code (2) is used for the first 1.0.4g version.
     * On this version only SUKProvider and CardProfileProvider were done.</P></BR>
     * <upgrade description="SUKProvider" columns="5" rows="var" ><p>This is a
     * table to store Session Unique Key with his credentials, the last used ATC
     * and the status [VALID / INVALID].</p>
     * <key as="PRIMARY" name="suk_id" type="int">An auto increment key.</key>
     * <key as="NOT NULL" name="card_id" type="String">One of the main key of the table it is a 21 character value used to identify a card.</key>
     * <key as="NOT NULL" name="suk_status" type="int">It is a generic key who has important information about the state of the current SUK.
     * Information like if it is the last SUK used, or if is expired or if the last ATC has reach the limit to be deleted. </key>
     * <key as="NOT NULL" name="suk" type="ByteArray">It is an array holder of
     * the session unique key expressed in bytes.</key><key name="atc" type=
     * "int">An important counter which is increment at each transaction.</key>
     * </p></upgrade> <upgrade description="CardProfileProvider" columns="4"
     * rows="var" ><p>This is where digitize card profiles and other information
     * about a card are stored. A profile is a LUK payment credential. </p>
     * <key as="PRIMARY" name="card_id" type="String">It is one of the main key
     * of the table it is 21 character value used to identify a card</key><key as=
     * "NOT NULL" name="card_state" type="int">Is the main state of the card, it
     * can be updated or delete. It can be useful if the card is blocked or in
     * process</key><key as="NOT NULL" name="card_data" type="ByteArray">It is a
     * array holder of a value named profile card ciphered needed for a payment
     * process</key></p></upgrade>
     */
    public static final int DATABASE_VERSION_ONE_ZERO_FOUR_G = 2;

    /**
     * <P>Version code (3) is used for the first 1.0.4g version.
     * On this version only SUKProvider and CardProfileProvider were done
     * with a new field added called android Id who is unique for each
     * device registered.</P></BR>
     * See {@link #DATABASE_VERSION_ONE_ZERO_FOUR_G}
     */
    public static final int DATABASE_VERSION_ONE_ZERO_FOUR_G_WITH_ANDROID_ID = 3;

    // Information about DataBase
    public static final String CMS_MPA_ID = "cms_mpa_id";
    public static final String CMS_PROVIDER_ID = "cms_provider_id";

    // Mobile Keys Table
    public static final String TABLE_MOBILE_KEYS = "mobile_keys";
    public static final String COL_MOBILE_KEY_TYPE = "mobile_key_type";
    public static final String COL_MOBILE_KEY_VALUE = "mobile_key_value";

    // SUK Table
    public static final String TABLE_SUK_LIST = "suk_list";
    public static final String COL_SUK_ID = "suk_id";
    public static final String COL_SUK_STATUS = "suk_status";
    public static final String COL_SUK = "suk";
    public static final String COL_ATC = "atc";

    public static final String COL_MOBILE_KEY_SET_ID = "mobile_keyset_id";

    // Card profile table
    public static final String TABLE_CARD_PROFILES_LIST = "card_profiles_lists";
    /**
     * Differs from TABLE_CARD_PROFILES_LIST only by the trailing "s". The 2.2.0 queries read and
     * drop this table and create the other, so renaming either one breaks the copy between them.
     */
    public static final String TABLE_CARD_PROFILES_LIST_OLD = "card_profiles_list";
    public static final String COL_PROFILE_STATE = "card_state";
    public static final String COL_PROFILE_DATA_VERSION = "profile_version";
    /**
     * The 2.2.0 card profile table stores its version under this name, not under
     * COL_PROFILE_DATA_VERSION.
     */
    public static final String COL_PROFILE_DATA_VERSION_NEW = "profile_data_version";
    public static final String COL_PROFILE_DATA = "card_data";
    /**
     * The 2.2.0 card profile table keeps its profile under this column instead of
     * COL_PROFILE_DATA.
     */
    public static final String COL_PROFILE_DATA_TWO_ZERO = "profile_data";

    // Transaction Table
    public static final String TABLE_CARD_TRANSACTIONS_LIST = "card_transaction_list";
    public static final String COL_TRANSACTION_LOG_ID = "trans_log_id";
    /**
     * Auto increment key of TABLE_CARD_TRANSACTION_LOGS. It replaces COL_TRANSACTION_LOG_ID in the
     * 2.2.0 schema.
     */
    public static final String COL_TRANSACTION_LOG_ID_TWO_ZERO = "transaction_log_id";
    public static final String COL_TRANSACTION_ID = "transaction_id";
    /**
     * Shared by every 2.2.0 table. In the credentials table it is part of the primary key together
     * with COL_ATC.
     */
    public static final String COL_CARD_ID = "card_id";
    public static final String COL_LOG_VERSION = "log_version";
    public static final String COL_TRANSACTION = "transaction_data";
    public static final String COL_MPA_FGP = "mpa_fgp";
    public static final String COL_MNO = "mno";
    public static final String COL_WSP_NAME = "wsp_name";
    public static final String COL_LIFE_CYCLE = "alcd";

    // Environment container table
    public static final String TABLE_ENVIRONMENT_CONT = "environment_container";
    /**
     * The 2.2.0 replacement for TABLE_ENVIRONMENT_CONT, which the upgrade drops.
     */
    public static final String TABLE_ENVIRONMENT_CONTAINER_NEW = "environment_data_container";

    // Databases table columns name
    public static final String COL_URL = "remote_url";
    // Common components to all database
    public static final String COL_CHECKSUM = "checksum";
    public static final String COL_CARD_PIN_STATE = "card_pin_state";
    public static final String COL_WALLET_PIN_STATE = "wallet_pin_state";
    // Date timestamp
    public static final String COL_TRANSACTION_TIMESTAMP = "time_stamp";

    // Location data
    public static final String COL_LATITUDE = "latitude";
    public static final String COL_LONGITUDE = "longitude";

    // **************************************UPGRADE 2.** *******************************
    public static final String TABLE_WALLET_DATA_CONTAINER = "wallet_data_container";
    public static final String COL_WALLET_DATA_VERSION = "wallet_data_version";
    public static final String COL_WALLET_DATA = "wallet_data";
    /**
     * The 2.2.0 queries drop TABLE_SUK_LIST and create this table instead.
     */
    public static final String TABLE_TRANSACTION_CREDENTIALS_LIST = "transaction_credentials_list";
    public static final String COL_CREDENTIAL_ID = "credential_id";
    public static final String COL_CREDENTIAL_STATUS = "credential_status";
    public static final String COL_CREDENTIAL = "credential";
    public static final String COL_CREDENTIAL_DATA_VERSION = "credential_data_version";
    /**
     * Replaces TABLE_CARD_TRANSACTIONS_LIST, which the 2.2.0 upgrade drops.
     */
    public static final String TABLE_CARD_TRANSACTION_LOGS = "transaction_logs";

}
