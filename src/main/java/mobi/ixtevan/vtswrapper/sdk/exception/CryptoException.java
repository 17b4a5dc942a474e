/*
 * Unchecked exception carrying only a message, with no cause attached.
 */
package mobi.ixtevan.vtswrapper.sdk.exception;

public class CryptoException extends RuntimeException {

    public CryptoException(String message) {
        super(message);
    }
}
