package smile.ringotel.it.sessions;

import static org.junit.Assert.fail;

import android.view.ViewGroup;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import smile.AppTestSupport;
import smile.TabsTestSupport;
import smile.cti.phone.PhoneTestSupport.Peer;

/**
 * Shared steps of the chat-screen tests: a second user (bob) as a SecondClient process, the texts
 * a list shows, and waiting for the app to catch up.
 */
public final class ChatScreens {
    private static Peer bob;

    /** bob signed in by a SecondClient process (one per JVM). */
    public static synchronized Peer bob() throws Exception {
        if (bob == null) {
            bob = new Peer(AppTestSupport.server().getPort(), "bob", "bob-pass", Files.createTempDirectory("bob").toFile());
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    bob.quit();
                } catch (Exception ignored) {
                }
            }));
        }
        return bob;
    }

    /** The texts the user sees in the rows of a list on screen, one string a row ("name | message | ..."). */
    public static List<String> rows(ViewGroup list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder sb = new StringBuilder();
            for (String text : TabsTestSupport.texts(list.getChildAt(i))) {
                if (!text.isEmpty()) {
                    sb.append(text).append(" | ");
                }
            }
            rows.add(sb.toString());
        }
        return rows;
    }

    /** The next activity the given one started of the given class (others it started are passed over). */
    public static Intent started(Activity activity, Class<?> type) throws Exception {
        Intent[] found = new Intent[1];
        until("a start of " + type.getSimpleName(), () -> {
            Intent next;
            while ((next = Shadows.shadowOf(activity).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Runs the main looper until the condition holds. */
    public static void until(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 45000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("not seen: " + what);
            }
            step();
        }
    }

    /** Lets the app's delayed work on the main looper run: 200 ms of its clock, and of real time. */
    public static void step() throws Exception {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
    }
}
