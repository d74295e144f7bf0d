package smile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import smile.android.api.mainclasses.ClientApplication;
import smile.ringotel.it.registration.itphone.LoginPhoneSceneActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void newInstallGoesToSignIn() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ClientApplication);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginPhoneSceneActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(LoginPhoneSceneActivity.class, next).setup();
    }
}
