/*
 * A wrong password for bob must raise the app's forbidden alert. The client stays unregistered,
 * the main activity stays on the login tab, and the login field comes back into view.
 */
package smile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smile.android.api.mainclasses.ClientSingleton;
import smile.ringotel.it.R;

@RunWith(RobolectricTestRunner.class)
public class LoginTabWrongPasswordTest {
    @Test
    public void wrongPasswordShowsTheAppsMessageAndStays() throws Exception {
        LoginTab tab = new LoginTab();
        tab.signIn(AppTestSupport.address(), "bob", "not-bobs-pass");
        // The alert text must equal the app's own connect_forbidden_warning resource string, not a
        // fixed literal.
        assertEquals(LoginTab.string(R.string.connect_forbidden_warning), LoginTab.alert());
        assertFalse(ClientSingleton.getClassSingleton().isRegisterred());
        assertEquals(MainActivity.LOGIN_TAB, tab.main.getCurrentTab());
        ScreenWait.until("the sign-in page again", () -> TabsTestSupport.seen(tab.page.getView().findViewById(R.id.etLogin)));
    }
}
