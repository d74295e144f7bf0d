package smile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignUpEmailTest {
    /** sign-up with an e-mail and the one-time code, through the first-run profile to the main tabs */
    @Test
    public void emailAndCodeSignUpReachesTheFirstRunProfile() throws Exception {
        SignUp s = new SignUp();
        String email = "erin@stand-in.test";
        s.createAccount(email);
        s.codeAndProfile(email, "Erin Evans");
    }
}
