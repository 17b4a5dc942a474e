package com.sylatix.mpsdk.componentinterface;

/**
 * Version of a card profile. toString() gives the version text stored with the profile and sent
 * by CMS-D ("1.0", "2.0").
 */
public enum ProfileVersion {
    V1("1.0"),
    V2("2.0");

    private final String mVersion;

    ProfileVersion(String version) {
        mVersion = version;
    }

    @Override
    public String toString() {
        return mVersion;
    }
}
