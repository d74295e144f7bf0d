/*
 * A tel:102 link must resolve to MainActivity. With alice signed in and the dial tab current, the
 * link is delivered to the running screen through pause, newIntent and resume. The dial pad's
 * field must then be seen and hold "102".
 */
package smile;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import smile.android.api.client.ClientSettings;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_calls.HistoryTestSupport;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class TelLinkTest {
    /** A tel: link is offered to the running main screen, whose dial pad then holds the number */
    @Test
    public void telLinkFillsDialPad() throws Exception {
        AppTestSupport.server();
        AppTestSupport.signIn("alice");
        ClientSettings.setLocalParameter("newInstall", false);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:102"));
        // Resolving through the package manager checks that the app's declared intent filters send
        // tel: links to MainActivity.
        ResolveInfo handler = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(MainActivity.class.getName(), handler.activityInfo.name);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        // tab() presses the dial indicator up to 60 times until the dial tab is current.
        TabsTestSupport.tab(main, R.id.tab_dial_indicator, MainActivity.DIAL_TAB);
        HistoryTestSupport.until(() -> "dial pad", () -> main.getDialTab().map(d -> d.getKeyboard() != null).orElse(false));
        // the host pauses the running screen, hands it the link, and resumes it
        screen.pause().newIntent(link).resume();
        // On failure, the message shows the pad's text in brackets, or "no dial tab".
        HistoryTestSupport.until(() -> "pad " + main.getDialTab().map(d -> "[" + d.getKeyboard().getEditText().getText() + "]").orElse("no dial tab"),
                () -> main.getDialTab().map(d -> TabsTestSupport.seen(d.getKeyboard().getEditText()) && "102".equals(d.getKeyboard().getEditText().getText().toString())).orElse(false));
    }
}
