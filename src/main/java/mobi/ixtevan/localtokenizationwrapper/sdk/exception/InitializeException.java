/*
 * Unchecked exception that holds only a message, so throwing methods need not declare it.
 */
package mobi.ixtevan.localtokenizationwrapper.sdk.exception;

public class InitializeException extends RuntimeException {
    public InitializeException(String message) {
        super(message);
    }
}
