package mobi.ixtevan.hcebasewrapper.util;

/**
 * Class for handling CryptoException.
 */
public class CryptoException extends RuntimeException {

    /**
     * Top level crypto exception.
     *
     * @param exception String.
     */
    public CryptoException(String exception) {
        super(exception);
    }
}
