/*
 * Signs up with an e-mail and types a code one off from the server's. It checks the wrong-code
 * alert and that the code screen stays with emptied boxes. Back must return to LoginPhoneFragment
 * without finishing the scene or registering, and the server must still hold the same code.
 */
package smile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smile.android.api.mainclasses.ClientSingleton;
import smile.ringotel.it.R;
import smile.ringotel.it.registration.itphone.fragments.LoginPhoneFragment;
import smile.ringotel.it.registration.itphone.fragments.Register1Fragment;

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
        // Adding one modulo 10000 and padding to four digits always gives a different four-digit
        // code: "0427" becomes "0428", and "9999" gives 10000 % 10000 = 0, "0000".
        String wrong = String.format("%04d", (Integer.parseInt(code) + 1) % 10000);
        s.enterCode(wrong);

        assertEquals(LoginTab.string(R.string.alert_dialog_message2), LoginTab.alert());
        // the code screen stays, its boxes emptied for another try
        Thread.sleep(3000);
        AppTestSupport.idle();
        assertTrue(s.scene.getSupportFragmentManager().findFragmentById(R.id.content_body) instanceof Register1Fragment);
        assertTrue(TabsTestSupport.seen(s.scene.findViewById(R.id.et1)));
        assertEquals("", ((EditText) s.scene.findViewById(R.id.et1)).getText().toString());
        // the back key leads to the start of sign-up; the sign-up screen stays; nobody is signed in
        s.scene.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        s.scene.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ScreenWait.until("the start of sign-up", () ->
                s.scene.getSupportFragmentManager().findFragmentById(R.id.content_body) instanceof LoginPhoneFragment);
        assertFalse(s.scene.isFinishing());
        assertFalse(ClientSingleton.getClassSingleton().isRegisterred());
        // The wrong attempt must leave the server's code for this e-mail unchanged.
        assertEquals(code, server.oneTimeCode(email));
    }
}
