/*
 * Unchecked exception that holds only a message, so no throws clause is needed.
 */
package mobi.ixtevan.localtokenizationwrapper.sdk.exception;

public class CryptoException extends RuntimeException {
    public CryptoException(String message) {
        super(message);
    }
}
