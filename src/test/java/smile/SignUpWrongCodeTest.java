package smile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smile.android.api.mainclasses.ClientSingleton;
import smile.ringotel.it.R;
import smile.ringotel.it.registration.itphone.fragments.LoginPhoneFragment;

@RunWith(RobolectricTestRunner.class)
public class SignUpWrongCodeTest {
    @Test
    public void wrongCodeShowsTheAppsMessageAndStays() throws Exception {
        SignUp s = new SignUp();
        String email = "frank@stand-in.test";
        s.createAccount(email);
        stubs.server.StandInServer server = AppTestSupport.server();
        ScreenWait.until("the stand-in's code", () -> server.oneTimeCode(email) != null);
        String code = server.oneTimeCode(email);
        String wrong = String.format("%04d", (Integer.parseInt(code) + 1) % 10000);
        s.enterCode(wrong);

        assertEquals(LoginTab.string(R.string.alert_dialog_message2), LoginTab.alert());
        // the sign-up screen stays, back at its start for another try; nobody is signed in
        ScreenWait.until("the start of sign-up", () ->
                s.scene.getSupportFragmentManager().findFragmentById(R.id.content_body) instanceof LoginPhoneFragment);
        assertFalse(s.scene.isFinishing());
        assertFalse(ClientSingleton.getClassSingleton().isRegisterred());
        assertEquals(code, server.oneTimeCode(email));
    }
}
