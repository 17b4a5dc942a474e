package com.sylatix.mchipengine.walletinterface.walletcallbacks;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.KeyType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.KeysContext;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.CryptoContext;
import com.sylatix.mchipengine.walletinterface.walletexceptions.MchipCrtComponentMissingException;
import com.sylatix.mchipengine.walletinterface.walletexceptions.MchipEngineNoValidCredentialsException;

/**
 * Cryptographic services the wallet provides to the engine. The session keys and the ICC private
 * key stay with the wallet; the engine only hands in the data to process.
 */
public interface McbpCrypto2D {

    /**
     * Loads the transaction credentials of a scope for the coming cryptogram computations.
     */
    CryptoContext setContext(KeysContext keysContext, CredentialsScope credentialsScope)
            throws MchipEngineNoValidCredentialsException;

    /**
     * Application cryptogram over the cryptogram input data with the given session key.
     */
    byte[] computeApplicationCryptogram(byte[] cryptogramInputData, KeyType keyType);

    /**
     * Signed Dynamic Application Data for combined DDA / AC generation (CDA).
     */
    byte[] computeSignedDynamicData(byte[] idn, byte cid, byte[] cryptogram, byte[] selectedPdolValues,
                                    byte[] gacCommandResponse, byte[] privateData, byte[] un)
            throws MchipCrtComponentMissingException;

    /**
     * CVC3 over the magstripe transaction data with the given session key.
     */
    byte[] computeCvc3(byte[] transactionData, KeyType keyType);

    byte[] sha1(byte[] data);

    byte[] sha256(byte[] data);
}
