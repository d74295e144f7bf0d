package smile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import smile.android.api.mainclasses.ClientSingleton;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.itphone.ContactProfileEditorActivity;

@RunWith(RobolectricTestRunner.class)
public class SignUpPhoneTest {
    @Test
    public void phoneAndCodeSignUpReachesTheMainTabs() throws Exception {
        // the phone path asks for the call permissions first: the user allows them
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);
        SignUp s = new SignUp();
        String phone = "+15550000199";
        s.createAccount(phone);
        stubs.server.StandInServer server = AppTestSupport.server();
        ScreenWait.until("the stand-in's code", () -> server.oneTimeCode(phone) != null);
        s.enterCode(server.oneTimeCode(phone));

        ScreenWait.until("the sign-up screen closing", () -> s.scene.isFinishing());
        shadowOf(s.main).receiveResult(s.sceneIntent, shadowOf(s.scene).getResultCode(), shadowOf(s.scene).getResultIntent());
        AppTestSupport.idle();
        assertTrue(ClientSingleton.getClassSingleton().isRegisterred());
        Intent profile = shadowOf(s.main).getNextStartedActivity();
        assertEquals(ContactProfileEditorActivity.class.getName(), profile.getComponent().getClassName());
        assertTrue(profile.getBooleanExtra("registrationMode", false));

        ContactProfileEditorActivity editor = Robolectric.buildActivity(ContactProfileEditorActivity.class, profile).setup().get();
        AppTestSupport.idle();
        ((EditText) editor.findViewById(R.id.etDisplayname)).setText("Fay Foster");
        editor.findViewById(R.id.ivProfileDone).performClick();
        ScreenWait.until("the profile closing", editor::isFinishing);
        shadowOf(s.main).receiveResult(profile, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        ScreenWait.until("the main screen", () -> s.main.findViewById(R.id.mainProgressBar) == null);
        assertTrue(s.main.findViewById(R.id.bottomLayout).isShown());
        assertEquals(phone, ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false).getProperty("login"));
    }
}
