package smile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import smile.android.api.mainclasses.ClientSingleton;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.itphone.ContactProfileEditorActivity;

@RunWith(RobolectricTestRunner.class)
public class SignUpEmailTest {
    @Test
    public void emailAndCodeSignUpReachesTheFirstRunProfile() throws Exception {
        SignUp s = new SignUp();
        String email = "erin@stand-in.test";
        s.createAccount(email);
        stubs.server.StandInServer server = AppTestSupport.server();
        ScreenWait.until("the stand-in's code", () -> server.oneTimeCode(email) != null);
        s.enterCode(server.oneTimeCode(email));

        ScreenWait.until("the sign-up screen closing", () -> s.scene.isFinishing());
        assertEquals(123, shadowOf(s.scene).getResultCode());
        shadowOf(s.main).receiveResult(s.sceneIntent, 123, shadowOf(s.scene).getResultIntent());
        AppTestSupport.idle();
        assertTrue(ClientSingleton.getClassSingleton().isRegisterred());
        Intent profile = shadowOf(s.main).getNextStartedActivity();
        assertEquals(ContactProfileEditorActivity.class.getName(), profile.getComponent().getClassName());
        assertTrue(profile.getBooleanExtra("registrationMode", false));

        // the first-run profile: a name, then done; the main screen shows the new user's tabs
        ContactProfileEditorActivity editor = Robolectric.buildActivity(ContactProfileEditorActivity.class, profile).setup().get();
        AppTestSupport.idle();
        ((EditText) editor.findViewById(R.id.etDisplayname)).setText("Erin Evans");
        editor.findViewById(R.id.ivProfileDone).performClick();
        ScreenWait.until("the profile closing", editor::isFinishing);
        shadowOf(s.main).receiveResult(profile, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        ScreenWait.until("the main screen", () -> s.main.findViewById(R.id.mainProgressBar) == null);
        assertTrue(s.main.findViewById(R.id.bottomLayout).isShown());
    }
}
