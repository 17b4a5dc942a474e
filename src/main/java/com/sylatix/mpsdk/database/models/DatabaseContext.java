package com.sylatix.mpsdk.database.models;

import android.content.Context;

import com.sylatix.mpsdk.componentinterface.SecurityIncidentService;
import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.database.helper.DatabaseHelper;

/**
 * Groups the services the database layer needs into one object. The constructor does no null
 * checks, and each getter returns exactly the instance that was passed in.
 */
public class DatabaseContext {

    private Context mContext;
    private DatabaseCrypto mDatabaseCrypto;
    private DatabaseHelper mDatabaseHelper;
    private SecurityIncidentService mSecurityIncidentService;

    /**
     * Constructor of database context
     *
     * @param applicationContext       application context
     * @param databaseCrypto           database cryptographic services
     * @param databaseHelper           database helper
     * @param securityIncidentService security incident manager
     */
    public DatabaseContext(Context applicationContext, DatabaseCrypto databaseCrypto, DatabaseHelper databaseHelper, SecurityIncidentService securityIncidentService) {
        // Stored as given. A null argument only fails later, when its getter's result is used.
        this.mContext = applicationContext;
        this.mDatabaseCrypto = databaseCrypto;
        this.mDatabaseHelper = databaseHelper;
        this.mSecurityIncidentService = securityIncidentService;
    }

    /**
     * Obtain the application context
     *
     * @return application context
     */
    public Context getContext() {
        // Returns the context the constructor received, without taking a new one from it.
        return mContext;
    }

    /**
     * Obtain the database cryptographic services
     *
     * @return database cryptographic services
     */
    public DatabaseCrypto getDatabaseCrypto() {
        return mDatabaseCrypto;
    }

    /**
     * Obtain the database helper
     *
     * @return database helper
     */
    public DatabaseHelper getDatabaseHelper() {
        return mDatabaseHelper;
    }

    /**
     * Obtain the security incident manager
     *
     * @return security incident manager
     */
    public SecurityIncidentService getSecurityIncidentService() {
        return mSecurityIncidentService;
    }
}
