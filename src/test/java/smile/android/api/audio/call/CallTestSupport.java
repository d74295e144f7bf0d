package smile.android.api.audio.call;

import java.io.File;
import java.nio.file.Files;

import android.content.Intent;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowTelecomManager;

import smile.AppTestSupport;
import smile.MainActivity;
import smile.TabsTestSupport;
import smile.android.api.audio.AudioCaller;
import smile.android.api.callmedia.mediasession.MediaSessionService;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.cti.phone.PhoneTestSupport;

/**
 * The call tests from the launch: alice signed in in this JVM with the main screen, bob as a
 * SecondClient. One test a class: each class runs in its own JVM.
 */
public final class CallTestSupport {
    public static MainActivity main;
    public static PhoneTestSupport.Peer bob;

    public static ClientConnector client() {
        return ClientSingleton.getClassSingleton().getClientConnector();
    }

    /** Signs alice in, launches the main screen and starts bob */
    public static MainActivity start() throws Exception {
        return start("alice");
    }

    /** Signs the user in, launches the main screen and starts bob */
    public static MainActivity start(String user) throws Exception {
        // The user works the phone by touch.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        main = AppTestSupport.signedIn(user);
        // the host's telecom service lets the app's ConnectionService place and take calls
        Shadows.shadowOf(main.getSystemService(android.telecom.TelecomManager.class))
                .setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL);
        // and binds the app's media session service when the app asks for it
        Intent bind = new Intent(main.getApplicationContext(), MediaSessionService.class).setAction(Intent.ACTION_MEDIA_BUTTON);
        MediaSessionService service = Robolectric.setupService(MediaSessionService.class);
        Shadows.shadowOf(main.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                bind.getComponent(), service.onBind(bind));
        File home = Files.createTempDirectory("calls").toFile();
        bob = new PhoneTestSupport.Peer(AppTestSupport.server().getPort(), "bob", "bob-pass", home);
        return main;
    }

    /** Drops the calls left and stops bob */
    public static void stop() throws Exception {
        for (LineInfo line : client().getLines()) {
            if (line.getState() != 0) client().dropCall(line);
        }
        if (bob != null) bob.quit();
    }

    public static ContactInfo contact(String user) {
        for (ContactInfo c : client().getContacts()) {
            if (user.equals(c.getUserID())) return c;
        }
        throw new AssertionError("no contact " + user);
    }

    /** The texts of the view that the user sees, "|"-separated */
    public static String texts(View v) {
        return String.join("|", TabsTestSupport.texts(v));
    }

    /** What the call screen of the main activity shows the user */
    public static String callScreen() {
        return texts(main.findViewById(smile.ringotel.it.R.id.llCallLayout));
    }

    /** alice calls bob from his contact and bob answers */
    public static void connected() throws Exception {
        AudioCaller.makeAudioCall(main, contact("bob"), false);
        bob.await("EV STATE line1 2 alice", 10000);
        bob.send("answer");
        bob.await("EV STATE line1 3 .*", 10000);
        AppTestSupport.idle();
    }

    /**
     * Presses the connected call's Keys as a user does and gives the keypad's table of keys (the
     * call's row has an iv01 and iv02 of its own, so keys are looked up in it)
     */
    public static View keypad() throws Exception {
        TabsTestSupport.press(main.findViewById(smile.ringotel.it.R.id.iv13));
        AppTestSupport.idle();
        return main.findViewById(smile.ringotel.it.R.id.tlKeyBoard);
    }

    /** The call notification's action with this title, once the app has posted it */
    public static android.app.PendingIntent notificationAction(String title) throws Exception {
        android.app.NotificationManager nm = main.getSystemService(android.app.NotificationManager.class);
        for (int i = 0; i < 20; i++) {
            for (android.app.Notification n : Shadows.shadowOf(nm).getAllNotifications()) {
                if (n.actions != null)
                    for (android.app.Notification.Action a : n.actions)
                        if (title.contentEquals(a.title)) return a.actionIntent;
            }
            AppTestSupport.idle();
        }
        throw new AssertionError("no notification action " + title);
    }

    /** Waits until alice's first line rings */
    public static void ringing() throws Exception {
        for (int i = 0; i < 30 && client().getLine("line1").getState() != 2; i++) {
            AppTestSupport.idle();
        }
        AppTestSupport.idle();
    }
}
