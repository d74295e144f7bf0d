package smile.android.api.audio.call;

import static org.junit.Assert.assertTrue;
import static smile.android.api.audio.call.CallTestSupport.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import smile.AppTestSupport;
import smile.TabsTestSupport;
import smile.android.api.audio.call.addtoconference.AddToConferenceActivity;
import smile.cti.client.LineInfo;
import smile.cti.phone.PhoneTestSupport;

/**
 * alice talks with bob and adds dave (another SecondClient) from the call screen: dave is
 * called on a second line and, once he answers, joins the call.
 */
public final class ConferenceTestSupport {
    public static PhoneTestSupport.Peer dave;

    /** Runs the main looper until the condition holds */
    public static void until(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            AppTestSupport.idle();
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        }
    }

    /** The first view under v whose texts contain text */
    public static View row(View v, String text) {
        if (v instanceof ViewGroup && !(v.getParent() instanceof RecyclerView))
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = row(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return v.getParent() instanceof RecyclerView && texts(v).contains(text) ? v : null;
    }

    /** The line of alice's with the conference (two parties) or null */
    public static LineInfo conferenceLine() {
        for (LineInfo line : client().getLines())
            if (line.getState() != 0 && line.getContacts().size() > 1 && line.getConferenceId() != null) return line;
        return null;
    }

    /** The user ids of the line's parties, sorted */
    public static String parties(LineInfo line) {
        return line.getContacts().stream().map(c -> c.getUserID()).sorted().collect(java.util.stream.Collectors.toList()).toString();
    }

    /** From alice's call with bob: add dave to the call */
    public static LineInfo conference() throws Exception {
        File home = Files.createTempDirectory("dave").toFile();
        dave = new PhoneTestSupport.Peer(AppTestSupport.server().getPort(), "dave", "dave-pass", home);
        TabsTestSupport.press(main.findViewById(smile.ringotel.it.R.id.iv12));
        ShadowActivity.IntentForResult picker = Shadows.shadowOf(main).getNextStartedActivityForResult();
        assertTrue(picker.intent.getComponent().getClassName(), picker.intent.getComponent().getClassName().equals(AddToConferenceActivity.class.getName()));
        AddToConferenceActivity add = Robolectric.buildActivity(AddToConferenceActivity.class, picker.intent).setup().get();
        View root = add.findViewById(android.R.id.content);
        until("dave in the list", () -> row(root, "Dave Dunn") != null);
        TabsTestSupport.press(row(root, "Dave Dunn"));
        AppTestSupport.idle();
        clickText(root, add.getString(android.R.string.ok));
        ShadowActivity picked = Shadows.shadowOf(add);
        assertTrue(add.isFinishing());
        Shadows.shadowOf(main).receiveResult(picker.intent, picked.getResultCode(), picked.getResultIntent());
        dave.await("EV STATE line1 2 alice", 10000);
        dave.send("answer");
        dave.await("EV STATE line1 3 .*", 10000);
        // once dave answers, the phone joins him into the call with bob
        until("the conference", () -> conferenceLine() != null);
        return conferenceLine();
    }

    static void clickText(View v, String text) throws InterruptedException {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            TabsTestSupport.press(v);
            return;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) clickText(((ViewGroup) v).getChildAt(i), text);
    }

    static void stopDave() throws Exception {
        if (dave != null) dave.quit();
    }
}
