package smile;


import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import smile.android.api.client.ClientSettings;
import smile.ringotel.it.R;
import smile.ringotel.it.registration.ringophone.LoginFragment;

/** The sign-in page of the main screen (tab 6, LOGIN_TAB) on an install that is signed out. */
final class LoginTab {
    final ActivityController<MainActivity> controller;
    final MainActivity main;
    final LoginFragment page;

    LoginTab() throws Exception {
        AppTestSupport.server();
        ClientSettings.setLocalParameter("newInstall", false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // With no stored account the app's sign-in is refused, and the app switches to its sign-in page.
        ScreenWait.until("the sign-in page on the screen", () -> {
            Fragment f = main.getSupportFragmentManager().findFragmentByTag("f" + MainActivity.LOGIN_TAB);
            return main.getCurrentTab() == MainActivity.LOGIN_TAB && f instanceof LoginFragment && TabsTestSupport.seen(f.getView());
        });
        page = (LoginFragment) main.getSupportFragmentManager().findFragmentByTag("f" + MainActivity.LOGIN_TAB);
    }

    /** Types server, user and password and presses the sign-in button. */
    void signIn(String server, String user, String password) throws Exception {
        // The server is typed on the layout the preferences button opens; its button leads back.
        TabsTestSupport.press(page.getView().findViewById(R.id.ibPreferences));
        ScreenWait.until("the server field", () -> TabsTestSupport.seen(page.getView().findViewById(R.id.etDomain)));
        ((EditText) page.getView().findViewById(R.id.etDomain)).setText(server);
        TabsTestSupport.press(page.getView().findViewById(R.id.llButton));
        ScreenWait.until("the user field", () -> TabsTestSupport.seen(page.getView().findViewById(R.id.etLogin)));
        ((EditText) page.getView().findViewById(R.id.etLogin)).setText(user);
        ((EditText) page.getView().findViewById(R.id.etPassword)).setText(password);
        TabsTestSupport.press(page.getView().findViewById(R.id.llButton));
        AppTestSupport.idle();
    }

    /** The text of the message box the app shows, once it shows. */
    static String alert() throws Exception {
        ScreenWait.until("a message box", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
