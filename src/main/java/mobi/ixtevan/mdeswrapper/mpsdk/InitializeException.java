/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package mobi.ixtevan.mdeswrapper.mpsdk;

public class InitializeException extends RuntimeException {
  public InitializeException(String s) {
    super(s);
  }
}
