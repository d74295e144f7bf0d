/*
 * Signs in on the main screen's login tab with an empty user name. It then checks that the app
 * shows its regLoginWarning message box, stays on LOGIN_TAB and keeps the user field visible.
 */
package smile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smile.ringotel.it.R;

@RunWith(RobolectricTestRunner.class)
public class LoginTabEmptyFieldTest {
    @Test
    public void emptyLoginShowsTheAppsMessageAndStays() throws Exception {
        LoginTab tab = new LoginTab();
        // The address and password are valid, so only the empty user name can be why the sign-in
        // is refused.
        tab.signIn(AppTestSupport.address(), "", "bob-pass");
        assertEquals(LoginTab.string(R.string.regLoginWarning), LoginTab.alert());
        assertEquals(MainActivity.LOGIN_TAB, tab.main.getCurrentTab());
        assertTrue(TabsTestSupport.seen(tab.page.getView().findViewById(R.id.etLogin)));
    }
}
