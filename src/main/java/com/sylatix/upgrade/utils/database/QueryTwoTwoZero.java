/*
 * SQL text constants for moving the database to the 2.2.0 schema, each built by joining table and
 * column names from DatabaseInfo so the statements and the schema share one set of names. CREATE
 * statements build the new tables; the parameterised INSERTs bind their ? placeholders in the
 * column order written in each statement. DROP statements remove the older tables, and an UPDATE
 * and two SELECTs cover mobile keys and profiles. The class holds no state and sets no order of
 * calls, but each INSERT needs its CREATE to have run first, and old profile rows must be read
 * before their table is dropped.
 */
package com.sylatix.upgrade.utils.database;

@SuppressWarnings("unused")
public class QueryTwoTwoZero {

    // ----------------------------------------------------------------------//
    //                          CREATE TABLE                                 //
    // ----------------------------------------------------------------------//

    public static final String CREATE_TABLE_CARD_PROFILES = "CREATE TABLE " + DatabaseInfo.TABLE_CARD_PROFILES_LIST + " (" + DatabaseInfo.COL_CARD_ID + " TEXT PRIMARY KEY NOT NULL, " + DatabaseInfo.COL_PROFILE_STATE + " INTEGER NOT NULL, " + DatabaseInfo.COL_PROFILE_DATA_TWO_ZERO + " BLOB NOT NULL, " + DatabaseInfo.COL_PROFILE_DATA_VERSION_NEW + " TEXT NOT NULL, " + DatabaseInfo.COL_CHECKSUM + " BLOB); ";
    /**
     * The key is card_id plus atc, so one card cannot hold two credentials with the same ATC;
     * credential_id alone is not unique.
     */
    public static final String CREATE_TABLE_TRANSACTION_CREDENTIALS_LIST = "CREATE TABLE " + DatabaseInfo.TABLE_TRANSACTION_CREDENTIALS_LIST + " (" + DatabaseInfo.COL_CARD_ID + " TEXT NOT NULL, " + DatabaseInfo.COL_CREDENTIAL_ID + " TEXT NOT NULL, " + DatabaseInfo.COL_CREDENTIAL_STATUS + " INTEGER NOT NULL, " + DatabaseInfo.COL_ATC + " INTEGER, " + DatabaseInfo.COL_TRANSACTION_TIMESTAMP + " TEXT NOT NULL, " + DatabaseInfo.COL_CREDENTIAL + " BLOB NOT NULL, " + DatabaseInfo.COL_CREDENTIAL_DATA_VERSION + " TEXT, " + DatabaseInfo.COL_CHECKSUM + " BLOB, " + "PRIMARY KEY (" + DatabaseInfo.COL_CARD_ID + "," + DatabaseInfo.COL_ATC + ")); ";
    /**
     * The log id autoincrements, so INSERT_TRANSACTION_LOGS leaves it out and SQLite assigns it.
     * The time_stamp column is INTEGER here but TEXT in the credentials table.
     */
    public static final String CREATE_TABLE_TRANSACTIONS = "CREATE TABLE " + DatabaseInfo.TABLE_CARD_TRANSACTION_LOGS + " (" + DatabaseInfo.COL_TRANSACTION_LOG_ID_TWO_ZERO + " INTEGER PRIMARY KEY AUTOINCREMENT, " + DatabaseInfo.COL_TRANSACTION_TIMESTAMP + " INTEGER NOT NULL, " + DatabaseInfo.COL_TRANSACTION_ID + " TEXT, " + DatabaseInfo.COL_CARD_ID + " TEXT NOT NULL, " + DatabaseInfo.COL_LOG_VERSION + " TEXT NOT NULL, " + DatabaseInfo.COL_CHECKSUM + " BLOB, " + DatabaseInfo.COL_TRANSACTION + " BLOB NOT NULL );";
    /**
     * Neither column has a key or a NOT NULL rule, so nothing stops this table from holding
     * several rows.
     */
    public static final String CREATE_TABLE_ENVIRONMENT_CONTAINER_NEW = "CREATE TABLE " + DatabaseInfo.TABLE_ENVIRONMENT_CONTAINER_NEW + " (" + DatabaseInfo.COL_URL + " BLOB, " + DatabaseInfo.COL_CHECKSUM + " BLOB); ";

    /**
     * card_id is the primary key, so each card has at most one wallet row, and a second insert for
     * the same card fails.
     */
    public static final String CREATE_TABLE_WALLET_DATA_CONTAINER = "CREATE TABLE " + DatabaseInfo.TABLE_WALLET_DATA_CONTAINER + " (" + DatabaseInfo.COL_CARD_ID + " TEXT PRIMARY KEY NOT NULL, " + DatabaseInfo.COL_WALLET_DATA_VERSION + " TEXT NOT NULL, " + DatabaseInfo.COL_WALLET_DATA + " BLOB NOT NULL, " + DatabaseInfo.COL_CHECKSUM + " BLOB); ";


    // ----------------------------------------------------------------------//
    //                          INSERT INTO TABLE                            //
    // ----------------------------------------------------------------------//
    public static final String INSERT_TRANSACTION_LOGS = "INSERT INTO " + DatabaseInfo.TABLE_CARD_TRANSACTION_LOGS + " ( " + DatabaseInfo.COL_CARD_ID + " , " + DatabaseInfo.COL_TRANSACTION_ID + " , " + DatabaseInfo.COL_TRANSACTION + " , " + DatabaseInfo.COL_TRANSACTION_TIMESTAMP + " , " + DatabaseInfo.COL_LOG_VERSION + " , " + DatabaseInfo.COL_CHECKSUM + " )  VALUES (?,?,?,?,?,?);";
    /**
     * Two parameters are bound in order: the URL blob, then its checksum.
     */
    public static final String INSERT_ENVIRONMENT_DATA_NEW = "INSERT INTO " + DatabaseInfo.TABLE_ENVIRONMENT_CONTAINER_NEW + " ( " + DatabaseInfo.COL_URL + " , " + DatabaseInfo.COL_CHECKSUM + " )  VALUES (?,?);";
    /**
     * The parameter order differs from the CREATE order. Bind card_id, then profile data, state,
     * data version and checksum, so parameter 2 is the blob and parameter 3 the integer state.
     */
    public static final String INSERT_PROFILE_DATA = "INSERT INTO " + DatabaseInfo.TABLE_CARD_PROFILES_LIST + " ( " + DatabaseInfo.COL_CARD_ID + " , " + DatabaseInfo.COL_PROFILE_DATA_TWO_ZERO + " , " + DatabaseInfo.COL_PROFILE_STATE + " , " + DatabaseInfo.COL_PROFILE_DATA_VERSION_NEW + " , " + DatabaseInfo.COL_CHECKSUM + " )  VALUES (?,?,?,?,?);";
    /**
     * All eight credentials-table columns are listed in CREATE order, so parameter 4 is the ATC
     * that forms part of the key.
     */
    public static final String INSERT_TRANSACTION_CREDENTIALS = "INSERT INTO " + DatabaseInfo.TABLE_TRANSACTION_CREDENTIALS_LIST + " ( " + DatabaseInfo.COL_CARD_ID + " , " + DatabaseInfo.COL_CREDENTIAL_ID + " , " + DatabaseInfo.COL_CREDENTIAL_STATUS + " , " + DatabaseInfo.COL_ATC + " , " + DatabaseInfo.COL_TRANSACTION_TIMESTAMP + " , " + DatabaseInfo.COL_CREDENTIAL + " , " + DatabaseInfo.COL_CREDENTIAL_DATA_VERSION + " , " + DatabaseInfo.COL_CHECKSUM + " )  VALUES (?,?,?,?,?,?,?,?);";
    /**
     * card_id is bound last here, as parameter 4, after wallet data, version and checksum.
     */
    public static final String INSERT_WALLET_DATA = "INSERT INTO " + DatabaseInfo.TABLE_WALLET_DATA_CONTAINER + " ( " + DatabaseInfo.COL_WALLET_DATA + " , " + DatabaseInfo.COL_WALLET_DATA_VERSION + " , " + DatabaseInfo.COL_CHECKSUM + " , " + DatabaseInfo.COL_CARD_ID + " )  VALUES (?,?,?,?);";
    //----------------------------------------------------------------------
    //                          DROP TABLE
    //----------------------------------------------------------------------

    public static final String DROP_TABLE_TRANSACTION_LOGS = "DROP TABLE IF EXISTS " + DatabaseInfo.TABLE_CARD_TRANSACTIONS_LIST;
    /**
     * IF EXISTS lets this run without error on a database where the old environment table is
     * already gone.
     */
    public static final String DROP_TABLE_ENVIRONMENT_CONTAINER = "DROP TABLE IF EXISTS " + DatabaseInfo.TABLE_ENVIRONMENT_CONT;
    /**
     * Drops the older suk_list table, not the new credentials table that
     * CREATE_TABLE_TRANSACTION_CREDENTIALS_LIST builds.
     */
    public static final String DROP_TABLE_TRANSACTION_CREDENTIALS = "DROP TABLE IF EXISTS " + DatabaseInfo.TABLE_SUK_LIST;
    /**
     * The old table name card_profiles_list differs by one letter from the new
     * card_profiles_lists, so both tables can exist while rows are copied across.
     */
    public static final String DROP_TABLE_CARD_PROFILES_LIST = "DROP TABLE IF EXISTS " + DatabaseInfo.TABLE_CARD_PROFILES_LIST_OLD;

    //----------------------------------------------------------------------
    //                          UPDATE TABLE                               //
    //----------------------------------------------------------------------

    public static final String UPDATE_MOBILE_KEYS = "UPDATE " + DatabaseInfo.TABLE_MOBILE_KEYS + " SET " + DatabaseInfo.COL_MOBILE_KEY_VALUE + " = ?" + ", " + DatabaseInfo.COL_CHECKSUM + " = ?"
            + " WHERE " + DatabaseInfo.COL_MOBILE_KEY_TYPE + " = ? " + " ;";

    //----------------------------------------------------------------------
    //                          SELECT                                     //
    //----------------------------------------------------------------------

    public static final String SELECT_CARD_PROFILES_LIST_OLD = "SELECT * FROM " + DatabaseInfo.TABLE_CARD_PROFILES_LIST_OLD;

    /**
     * Takes one card id parameter. A card with no profile row gives an empty result.
     */
    public static final String SELECT_PROFILE_DATA_VERSION = "SELECT " + DatabaseInfo.COL_PROFILE_DATA_VERSION_NEW + " FROM " + DatabaseInfo.TABLE_CARD_PROFILES_LIST + " WHERE " + DatabaseInfo.COL_CARD_ID + " = ?";

}
