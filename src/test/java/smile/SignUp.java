/*
 * Drives a new install through sign-up. The constructor launches MainActivity, takes the activity
 * it started (which must be LoginPhoneSceneActivity), builds it from the same intent and points
 * the connector at the test server. createAccount types the login, enterCode fills the code boxes,
 * and codeAndProfile reads the server's one-time code for that login. codeAndProfile then hands
 * the scene's and the profile editor's results back to MainActivity by hand. Call createAccount
 * before codeAndProfile: the code only exists after an account request.
 */
package smile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import androidx.fragment.app.Fragment;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDisplay;

import smile.android.api.mainclasses.ClientSingleton;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.itphone.ContactProfileEditorActivity;
import smile.ringotel.it.registration.itphone.LoginPhoneSceneActivity;
import smile.ringotel.it.registration.itphone.fragments.Register1Fragment;

/** A new install on the sign-up screen (LoginPhoneSceneActivity) against the stand-in. */
final class SignUp {
    final MainActivity main;
    /**
     * Kept so that the scene's result can be delivered to MainActivity against the intent that
     * started it.
     */
    final Intent sceneIntent;
    final LoginPhoneSceneActivity scene;

    SignUp() throws Exception {
        AppTestSupport.server();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.idle();
        // Robolectric records but does not start the activity; the test builds it from this intent
        // below.
        sceneIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginPhoneSceneActivity.class.getName(), sceneIntent.getComponent().getClassName());
        scene = Robolectric.buildActivity(LoginPhoneSceneActivity.class, sceneIntent).setup().get();
        // the product's sign-up server is the stand-in
        ScreenWait.until("the connector", () -> ClientSingleton.getClassSingleton().getClientConnector() != null);
        // The connector only exists once the scene has started, hence the wait above. Its address
        // is then replaced so sign-up requests reach the test server.
        ClientSingleton.getClassSingleton().getClientConnector().setServerAddress(AppTestSupport.address());
    }

    /** The soft keyboard comes up (it covers the lower half of the screen) and goes again. */
    void keyboard() {
        Display display = ShadowDisplay.getDefaultDisplay();
        int height = display.getHeight();
        View root = scene.getWindow().getDecorView();
        // Halving the display height and dispatching a global layout lets layout listeners see the
        // keyboard open; restoring and dispatching again closes it. For example, a height of 800
        // drops to 400 and returns to 800.
        shadowOf(display).setHeight(height / 2);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        shadowOf(display).setHeight(height);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
    }

    /** Types a phone number or e-mail and presses "create account". */
    void createAccount(String phoneOrEmail) throws Exception {
        // The keyboard opens and closes first, as when the user taps into the field.
        keyboard();
        ((EditText) scene.findViewById(R.id.etDAta)).setText(phoneOrEmail);
        // press asserts that the button is seen on screen before clicking it.
        TabsTestSupport.press(scene.findViewById(R.id.bCreateAccount));
        AppTestSupport.idle();
    }

    /** Types the four digits of the code into the code screen. */
    void enterCode(String code) throws Exception {
        // The code boxes are looked up only once Register1Fragment fills content_body and its view
        // is shown.
        ScreenWait.until("the code screen", () -> {
            Fragment f = scene.getSupportFragmentManager().findFragmentById(R.id.content_body);
            return f instanceof Register1Fragment && f.getView() != null && f.getView().isShown();
        });
        int[] boxes = {R.id.et1, R.id.et2, R.id.et3, R.id.et4};
        // Each box gets one character, so "0427" types "0", "4", "2", "7". A code shorter than
        // four characters makes substring throw.
        for (int i = 0; i < 4; i++)
            ((EditText) scene.findViewById(boxes[i])).setText(code.substring(i, i + 1));
        AppTestSupport.idle();
    }

    /**
     * The stand-in's one-time code for the login, typed in; then the first-run profile
     * (ContactProfileEditorActivity in registration mode) gets the name: the main screen's tabs show.
     */
    void codeAndProfile(String login, String name) throws Exception {
        stubs.server.StandInServer server = AppTestSupport.server();
        // The server issues the code some time after createAccount, so its presence is polled
        // first.
        ScreenWait.until("the stand-in's code", () -> server.oneTimeCode(login) != null);
        enterCode(server.oneTimeCode(login));

        // A finishing scene means the code was accepted. Its result code and intent must then be
        // delivered by hand, because Robolectric does not return results itself.
        ScreenWait.until("the sign-up screen closing", () -> scene.isFinishing());
        shadowOf(main).receiveResult(sceneIntent, shadowOf(scene).getResultCode(), shadowOf(scene).getResultIntent());
        AppTestSupport.idle();
        assertTrue(ClientSingleton.getClassSingleton().isRegisterred());
        // After registration MainActivity must start the profile editor with registrationMode set.
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactProfileEditorActivity.class.getName(), profile.getComponent().getClassName());
        assertTrue(profile.getBooleanExtra("registrationMode", false));

        ContactProfileEditorActivity editor = Robolectric.buildActivity(ContactProfileEditorActivity.class, profile).setup().get();
        AppTestSupport.idle();
        ((EditText) editor.findViewById(R.id.etDisplayname)).setText(name);
        TabsTestSupport.press(editor.findViewById(R.id.ivProfileDone));
        ScreenWait.until("the profile closing", editor::isFinishing);
        // The editor's result goes back the same way; the missing progress bar then marks the main
        // screen as ready.
        shadowOf(main).receiveResult(profile, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        ScreenWait.until("the main screen", () -> main.findViewById(R.id.mainProgressBar) == null);
        assertTrue(main.findViewById(R.id.bottomLayout).isShown());
    }
}
