package smile.ringotel.it.fragments.fragment_calls;

import static smile.android.api.audio.call.CallTestSupport.*;

import android.os.Looper;
import android.view.View;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import org.robolectric.Shadows;
import androidx.recyclerview.widget.RecyclerView;

import smile.AppTestSupport;
import smile.MainActivity;
import smile.ringotel.it.R;
import smile.TabsTestSupport;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.fragments.fragment_dial.DialFragment;

/**
 * The call-history tests: real calls between alice (this JVM, main screen) and bob (a
 * SecondClient) leave call records on the stand-in, which the tabs then list.
 */
public final class HistoryTestSupport {

    /** alice calls bob, bob answers, alice hangs up; waits until alice holds the call record */
    public static void answeredCall() throws Exception {
        connected();
        for (LineInfo line : client().getLines()) {
            if (line.getState() != 0) client().dropCall(line);
        }
        bob.await("EV STATE line1 0 .*", 10000);
        recorded(6);
    }

    /** bob calls alice and hangs up before she answers; waits until alice holds the missed call */
    public static void missedCall() throws Exception {
        bob.send("call alice");
        ringing();
        // bob hangs up once alice's incoming screen is up, as a missed call is seen
        until(() -> "incoming screen", () -> TabsTestSupport.seen(main.findViewById(R.id.btAccept)));
        bob.send("drop");
        recorded(12);
        until(() -> "incoming screen gone", () -> !TabsTestSupport.seen(main.findViewById(R.id.btAccept)));
    }

    /** Waits until alice's call history has a last call of this status with bob */
    private static void recorded(int status) throws Exception {
        until(() -> "call record " + status, () -> {
            for (SessionInfo s : ClientSingleton.getClassSingleton().getCalls()) {
                if (s.getLastCall() != null && s.getLastCall().getStatus() == status && s.toString().contains("Bob")) return true;
            }
            return false;
        });
        AppTestSupport.idle();
    }

    /** Runs the main looper, its clock moving 200 ms a step, until the condition holds (30 s at most) */
    public static void until(Supplier<String> what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not seen: " + what.get());
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(100);
        }
    }

    /** The calls tab made current, once its list is there */
    public static RecyclerView callsTab() throws Exception {
        TabsTestSupport.tab(main, R.id.tab_calls_indicator, MainActivity.CALLS_TAB);
        until(() -> "calls tab", () -> main.getCallsTab().map(f -> f.getRecyclerView() != null && f.getRecyclerView().isAttachedToWindow()).orElse(false));
        return main.getCallsTab().get().getRecyclerView();
    }

    /** The dial-pad tab made current, once its pad and list are there */
    public static DialFragment dialTab() throws Exception {
        TabsTestSupport.tab(main, R.id.tab_dial_indicator, MainActivity.DIAL_TAB);
        until(() -> "dial tab", () -> main.getDialTab().map(f -> f.getRecyclerView() != null && f.getRecyclerView().isAttachedToWindow()).orElse(false));
        return main.getDialTab().get();
    }

    /** Types the digits on the pad's own keys */
    public static void type(DialFragment dial, String digits) throws Exception {
        type(dial.getKeyboard(), digits);
    }

    /** Types the digits on the keys of the pad within this view */
    public static void type(View pad, String digits) throws Exception {
        for (char c : digits.toCharArray()) {
            int key = c == '0' ? R.id.tv110 : main.getResources().getIdentifier("tv" + c, "id", main.getPackageName());
            TabsTestSupport.press(pad.findViewById(key));
        }
        AppTestSupport.idle();
    }

    /** The texts the user sees in the rows the list shows, one "|"-joined string a row */
    public static String rows(RecyclerView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            sb.append(texts(list.getChildAt(i))).append('\n');
        }
        return sb.toString();
    }

    /** The row of the list that shows the text */
    public static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text + " in " + rows(list));
    }

    /** The texts of a row that the user sees, each followed by "|" */
    private static String texts(View row) {
        return String.join("", TabsTestSupport.texts(row).stream().map(t -> t + "|").toArray(String[]::new));
    }
}
