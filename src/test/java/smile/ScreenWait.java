package smile;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.robolectric.shadows.ShadowLooper;

/** Runs the main looper until what the screen shows meets a condition (the app posts with delays). */
final class ScreenWait {
    static void until(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            AppTestSupport.idle();
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); // the app's delayed posts
        }
    }
}
