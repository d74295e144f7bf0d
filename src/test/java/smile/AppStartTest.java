/*
 * Starts the app under Robolectric as a new install. It checks that the launcher MainActivity
 * starts LoginPhoneSceneActivity, then builds that activity from the Intent MainActivity sent.
 * Finally it checks that the sign-up screen shows both button labels, the field for a number or
 * e-mail, and the create-account button.
 */
package smile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import smile.android.api.mainclasses.ClientApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.registration.itphone.LoginPhoneSceneActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void newInstallGoesToSignIn() {
        // Robolectric creates the Application class the manifest names, and this confirms that it
        // is ClientApplication.
        assertTrue(RuntimeEnvironment.getApplication() instanceof ClientApplication);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks MainActivity posted to the main looper, including any hand-off to the
        // next screen that was posted rather than started directly.
        ShadowLooper.idleMainLooper();
        // Robolectric only records the started Intent. The next activity has to be built from it
        // explicitly.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginPhoneSceneActivity.class.getName(), next.getComponent().getClassName());
        LoginPhoneSceneActivity scene = Robolectric.buildActivity(LoginPhoneSceneActivity.class, next).setup().get();
        // Advances the main looper by one second, so delayed posts run before the view texts are
        // read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The sign-up screen shows the field for a number or e-mail and its two buttons.
        List<String> shown = TabsTestSupport.texts(scene.getWindow().getDecorView());
        // The first label is matched in upper case and the second as written. Printing the list as
        // the failure message shows what the screen actually held.
        assertTrue(shown.toString(), shown.contains(scene.getString(R.string.start_button_labe12).toUpperCase())
                && shown.contains(scene.getString(R.string.start_button_labe12_)));
        assertTrue(TabsTestSupport.seen(scene.findViewById(R.id.etDAta)));
        assertTrue(TabsTestSupport.seen(scene.findViewById(R.id.bCreateAccount)));
    }
}
