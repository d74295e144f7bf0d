package smile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import smile.android.api.client.ClientSettings;
import smile.ringotel.it.R;
import smile.ringotel.it.registration.itphone.LoginPhoneSceneActivity;

/**
 * Starts the server stand-in, launches the app as Android would (application ClientApplication,
 * launcher smile.MainActivity) and saves what the screen shows under target/screenshots/: a new
 * install on the sign-in screen, then, signed in against the stand-in, each tab of the main screen.
 * Run it with: mvn -o test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Launch {
    @Test
    public void launch() throws Exception {
        AppTestSupport.server();
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.idle();
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(LoginPhoneSceneActivity.class.getName(), next.getComponent().getClassName());
        shot(Robolectric.buildActivity(LoginPhoneSceneActivity.class, next).setup().get(), "1-new-install-sign-in");

        // signed in against the stand-in as the sign-in screen does it (which clears the
        // first-run flag); the main screen then shows its tabs
        ClientSettings.setLocalParameter("newInstall", false);
        AppTestSupport.signIn("alice");
        MainActivity main = first;
        int[] tabs = {R.id.tab_menu_indicator, R.id.tab_contacts_indicator, R.id.tab_session_indicator,
                R.id.tab_calls_indicator, R.id.tab_dial_indicator};
        String[] names = {"menu", "contacts", "chats", "call-history", "dial-pad"};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            AppTestSupport.idle();
            assertEquals(i, main.getCurrentTab());
            shot(main, (i + 2) + "-tab-" + names[i]);
        }
    }

    static void shot(Activity activity, String name) throws Exception {
        Bitmap bmp = TabsTestSupport.drawn(activity);
        File out = new File(System.getProperty("screenshot.dir", "target/screenshots"), name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }
}
