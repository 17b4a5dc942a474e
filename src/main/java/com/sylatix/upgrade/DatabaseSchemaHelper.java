/*
 * Holds SQL statements that create the environment, card profile, transaction log, SUK and mobile
 * key tables, plus one that drops the transaction table, all as constants for the upgrade code to
 * execute.
 */
package com.sylatix.upgrade;

public class DatabaseSchemaHelper {
    /**
     * Both id columns are UNIQUE, so a second row repeating either id is rejected.
     */
    public static final String CREATE_TABLE_ENVIRONMENT = "CREATE TABLE environment_container " +
            "(" +
            "cms_mpa_id TEXT UNIQUE, " +
            "cms_provider_id TEXT UNIQUE, " +
            "remote_url TEXT, " +
            "mpa_fgp BLOB, " +
            "alcd TEXT, " +
            "mno TEXT , " +
            "latitude DOUBLE , " +
            "longitude DOUBLE , " +
            "wsp_name TEXT , " +
            "wallet_pin_state INTEGER" +
            "); ";

    public static final String CREATE_TABLE_CARD_PROFILES = "CREATE TABLE card_profiles_lists " +
            "(" +
            "card_id TEXT PRIMARY KEY NOT NULL, " +
            "card_state INTEGER NOT NULL, " +
            "card_data BLOB NOT NULL, " +
            "card_pin_state INTEGER NOT NULL, " +
            "wallet_data BLOB NULL" +
            "); ";

    /**
     * trans_log_id is assigned automatically through AUTOINCREMENT, so inserts leave it out.
     */
    public static final String CREATE_TABLE_TRANSACTIONS = "CREATE TABLE card_transaction_list " +
            "(" +
            "trans_log_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "time_stamp INTEGER NOT NULL, " +
            "transaction_id TEXT NOT NULL, " +
            "card_id TEXT NOT NULL, " +
            "transaction_data BLOB NOT NULL " +
            ");";
    /**
     * IF EXISTS lets this run without error when the table is absent, so the transaction table can
     * be dropped and then recreated with CREATE_TABLE_TRANSACTIONS.
     */
    public static final String DROP_TABLE_CARD_TRANSACTIONS_LIST = "DROP TABLE IF EXISTS card_transaction_list";

    /**
     * Rows are unique per card and atc pair, so a second SUK with the same card and atc value is
     * rejected.
     */
    public static final String CREATE_TABLE_SUK = "CREATE TABLE suk_list " +
            "(" +
            "card_id TEXT NOT NULL, " +
            "suk_id TEXT NOT NULL, " +
            "suk_status INTEGER NOT NULL, " +
            "atc INTEGER, " +
            "time_stamp TEXT NOT NULL, " +
            "suk BLOB NOT NULL, " +
            "PRIMARY KEY (card_id,atc)" +
            "); ";

    /**
     * Each keyset holds at most one key of each type.
     */
    public static final String CREATE_TABLE_MOBILE_KEY = "CREATE TABLE mobile_keys " +
            "(" +
            "mobile_keyset_id TEXT, " +
            "mobile_key_type TEXT NOT NULL, " +
            "mobile_key_value BLOB NOT NULL, " +
            "PRIMARY KEY (mobile_keyset_id,mobile_key_type)" +
            "); ";
}
