package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

/**
 * The kind of transaction a set of transaction credentials is used for.
 */
public enum CredentialsScope {
    CONTACTLESS,
    DSRP,
    QRC
}
