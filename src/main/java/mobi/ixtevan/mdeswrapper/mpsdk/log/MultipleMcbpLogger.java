package mobi.ixtevan.mdeswrapper.mpsdk.log;

import com.sylatix.mpsdk.componentinterface.McbpLogger;

/**
 * Fans each call out to every wrapped logger in array order.
 */
public class MultipleMcbpLogger implements McbpLogger {

    private final McbpLogger[] loggers;

    /**
     * The array is kept by reference, so later changes to it by the caller change which loggers
     * receive messages. A null array makes every call throw.
     */
    public MultipleMcbpLogger(McbpLogger[] loggers) {
        this.loggers = loggers;
    }

    /**
     * Forwards a debug message to every logger, ignoring their failures
     *
     * @param message message to be logged
     * @param args    optional arguments
     */
    @Override
    public void d(String message, Object... args) {
        // Each call is isolated, so an exception from one logger, or a null element, does not stop
        // the ones after it. Errors are not caught.
        for (McbpLogger logger : loggers) {
            try {
                logger.d(message, args);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Forwards an error message to every logger, ignoring their failures
     *
     * @param throwable throwable to be logged
     * @param message   message to be logged
     * @param args      optional arguments
     */
    @Override
    public void e(Throwable throwable, String message, Object... args) {
        for (McbpLogger logger : loggers) {
            try {
                logger.e(throwable, message, args);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Forwards an error message to every logger, ignoring their failures
     *
     * @param message message to be logged
     * @param args    optional arguments
     */
    @Override
    public void e(String message, Object... args) {
        for (McbpLogger logger : loggers) {
            try {
                logger.e(message, args);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Forwards an info message to every logger, ignoring their failures
     *
     * @param message message to be logged
     * @param args    optional arguments
     */
    @Override
    public void i(String message, Object... args) {
        for (McbpLogger logger : loggers) {
            try {
                logger.i(message, args);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Forwards a verbose message to every logger, ignoring their failures
     *
     * @param message message to be logged
     * @param args    optional arguments
     */
    @Override
    public void v(String message, Object... args) {
        for (McbpLogger logger : loggers) {
            try {
                logger.v(message, args);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Forwards a warning message to every logger, ignoring their failures
     *
     * @param message message to be logged
     * @param args    optional arguments
     */
    @Override
    public void w(String message, Object... args) {
        for (McbpLogger logger : loggers) {
            try {
                logger.w(message, args);
            } catch (Exception ignored) {
            }
        }
    }
}
