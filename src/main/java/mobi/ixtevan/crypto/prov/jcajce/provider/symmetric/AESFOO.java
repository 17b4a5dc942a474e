package mobi.ixtevan.crypto.prov.jcajce.provider.symmetric;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.jcajce.provider.symmetric.util.BaseBlockCipher;

/**
 * AES ciphers of the key-wrapping layer.
 */
public final class AESFOO
{
    private AESFOO()
    {
    }

    /**
     * AES block cipher whose mode and padding the subclass selects (GCM, NoPadding). An encryption
     * initialised without parameters chooses its own random IV, read back through engineGetIV.
     */
    public static class FOOGCM extends BaseBlockCipher
    {
        public FOOGCM()
        {
            super(new AESEngine());
        }
    }
}
