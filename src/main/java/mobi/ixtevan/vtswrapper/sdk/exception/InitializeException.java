/*
 * Unchecked exception that keeps an earlier exception alongside its own message and reports both
 * stack traces together.
 */
package mobi.ixtevan.vtswrapper.sdk.exception;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Exception wrapping an exception raised during initialization.
 */
public class InitializeException extends RuntimeException {

  /**
   * The earlier exception whose frames are merged into this one's trace.
   */
  private final Exception exception;

  public InitializeException(String message, Exception exceptionBeforeInit) {
    super(message);
    this.exception = exceptionBeforeInit;
  }

  /**
   * Returns a synthetic marker frame, then the wrapped exception's frames, then this exception's
   * own; for example, 3 wrapped and 5 own frames give 9 entries. Any failure, such as a null
   * wrapped exception, falls back to the own trace alone.
   */
  @Override
  public StackTraceElement[] getStackTrace() {
    try {
      StackTraceElement[] initializeExceptionStacktrace = super.getStackTrace();
      StackTraceElement[] exceptionBeforeInitStacktrace = exception.getStackTrace();
      List<StackTraceElement> merged = new ArrayList<>();
      merged.add(
          new StackTraceElement(
              InitializeException.class.getCanonicalName(),
              "customStackTraceContainInitializeExceptionAndOriginalException",
              "InitializeException.java",
              19));
      merged.addAll(Arrays.asList(exceptionBeforeInitStacktrace));
      merged.addAll(Arrays.asList(initializeExceptionStacktrace));

      return merged.toArray(new StackTraceElement[0]);
    } catch (Exception e) {
      return super.getStackTrace();
    }
  }

  /**
   * Prints this exception's trace followed by the wrapped exception's trace as a separate block.
   */
  @Override
  public void printStackTrace() {
    super.printStackTrace();
    exception.printStackTrace();
  }
}
