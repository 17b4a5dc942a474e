package com.sylatix.mpsdk.card.profile;

import flexjson.JSON;

/**
 * The CRT components of the ICC private key of a CMS-D card profile, each encrypted with the ICC
 * key encryption key, as hex.
 */
public class IccPrivateKeyCrtComponentsJson {

    @JSON(name = "u")
    public String u;
    @JSON(name = "p")
    public String p;
    @JSON(name = "q")
    public String q;
    @JSON(name = "dp")
    public String dp;
    @JSON(name = "dq")
    public String dq;
}
