package smile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import smile.android.api.mainclasses.ClientSingleton;

@RunWith(RobolectricTestRunner.class)
public class SignUpPhoneTest {
    /** sign-up with a phone number and the one-time code, through the first-run profile to the main tabs */
    @Test
    public void phoneAndCodeSignUpReachesTheMainTabs() throws Exception {
        // the phone path asks for the call permissions first: the user allows them
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);
        SignUp s = new SignUp();
        String phone = "+15550000199";
        s.createAccount(phone);
        s.codeAndProfile(phone, "Fay Foster");
        assertEquals(phone, ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false).getProperty("login"));
    }
}
