/*
 * Stand-in host: Android's main thread under Robolectric, for the tests. While a test waits for
 * work on other threads, it runs the tasks that work posts to the main looper.
 */
package standin.host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

public class MainLooper {

    /**
     * Runs the main looper's tasks until the condition holds; fails after the given time.
     */
    public static void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
