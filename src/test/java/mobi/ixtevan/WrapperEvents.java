package mobi.ixtevan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;
import java.util.function.BooleanSupplier;

import mobi.ixtevan.hcebasewrapper.object.HceError;

/** The wrapper tests' waits: the main looper runs until the app answers, and its listeners' events are taken in order. */
public final class WrapperEvents {
    private WrapperEvents() {
    }

    /** Runs the main looper until the condition holds; fails after 30 s with the events that came. */
    public static void until(BooleanSupplier condition, List<Object> events) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue("no answer in time: " + events, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next event, which must be of the type; an error in its place fails with its code. */
    public static <T> T next(List<Object> events, Class<T> type) {
        until(() -> !events.isEmpty(), events);
        Object event = events.remove(0);
        if (event instanceof HceError && type != HceError.class)
            throw new AssertionError("failed: " + ((HceError) event).getErrorCode() + " " + ((HceError) event).getErrorDescription());
        assertTrue(String.valueOf(event), type.isInstance(event));
        return type.cast(event);
    }
}
