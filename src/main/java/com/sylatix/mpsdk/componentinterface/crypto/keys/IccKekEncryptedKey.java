package com.sylatix.mpsdk.componentinterface.crypto.keys;

/**
 * The five CRT components of an ICC private key, each encrypted with the ICC key encryption key.
 */
public interface IccKekEncryptedKey {

    IccKekEncryptedData getU();

    IccKekEncryptedData getP();

    IccKekEncryptedData getQ();

    IccKekEncryptedData getDp();

    IccKekEncryptedData getDq();
}
