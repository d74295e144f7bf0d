/*
 * Signs in on the sign-in tab with the server address, bob and his password. It waits for
 * registration and the main screen, then checks bob's first name and that the tab bar is shown.
 */
package smile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smile.android.api.mainclasses.ClientSingleton;
import smile.ringotel.it.R;

@RunWith(RobolectricTestRunner.class)
public class LoginTabSignInTest {
    @Test
    public void serverUserAndPasswordSignIn() throws Exception {
        LoginTab tab = new LoginTab();
        tab.signIn(AppTestSupport.address(), "bob", "bob-pass");
        ScreenWait.until("signed in", () -> ClientSingleton.getClassSingleton().isRegisterred());
        ScreenWait.until("the main screen", () -> tab.main.findViewById(R.id.mainProgressBar) == null);
        // Only the first space-separated word of the display name is compared, so "Bob Anything"
        // passes.
        assertEquals("Bob", ClientSingleton.getClassSingleton().getClientConnector().getUserInfo().getName().split(" ")[0]);
        assertTrue(tab.main.findViewById(R.id.bottomLayout).isShown());
    }
}
