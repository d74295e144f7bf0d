package smile;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import androidx.startup.InitializationProvider;
import java.io.IOException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import smile.android.api.mainclasses.ClientSingleton;
import stubs.server.StandInServer;

/**
 * The app under Robolectric against the server stand-in on 127.0.0.1. The connector, the SIP
 * device and the phone device are one per JVM (each test class runs in its own), so a class signs
 * in once.
 */
public final class AppTestSupport {
    private static StandInServer server;

    public static synchronized StandInServer server() throws IOException {
        if (server == null) {
            server = StandInServer.start(0);
            // a failed sign-in uploads its log to a fixed report host: keep it on this machine
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
        }
        return server;
    }

    /**
     * The system's part of a process start on a device: the process is named after the package
     * (WorkManager runs work only in the default process), and the start-up provider the app's
     * manifest declares is created, which Robolectric leaves until its authority is asked for.
     */
    public static void startProcess() {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().processName = app.getPackageName();
        ShadowApplication.setProcessName(app.getPackageName());
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
    }

    public static String address() throws IOException {
        return "127.0.0.1:" + server().getPort();
    }

    /** Signs in as the seed user (password "<user>-pass") the way the sign-in screen does. */
    public static void signIn(String user) throws Exception {
        assertTrue(ClientSingleton.getClassSingleton().signInOnLogin(address(), user, user + "-pass", null, true));
        idle();
    }

    /** Signs in, then launches the main screen. */
    public static MainActivity signedIn(String user) throws Exception {
        server();
        signIn(user);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** Signs in and launches the main screen; then the app exits (ClientSingleton.onExit) and is signed out. */
    public static void signedInThenExited(String user) throws Exception {
        signedIn(user);
        ClientSingleton singleton = ClientSingleton.getClassSingleton();
        singleton.onExit();
        long end = System.currentTimeMillis() + 15000;
        while (singleton.getClientConnector().getUserState() != 0 && System.currentTimeMillis() < end) {
            idle();
        }
        assertTrue("signed out", singleton.getClientConnector().getUserState() == 0);
    }

    /** The one device token the user registered at the stand-in, once there (15 s at most). */
    public static java.util.Map<String, Object> registeredToken(String user) throws Exception {
        java.util.Map<String, java.util.Map<String, Object>> tokens = server().deviceTokens(user);
        long end = System.currentTimeMillis() + 15000;
        while (tokens.isEmpty() && System.currentTimeMillis() < end) {
            idle();
            tokens = server().deviceTokens(user);
        }
        assertTrue("one token: " + tokens, tokens.size() == 1);
        return tokens.values().iterator().next();
    }

    /** Runs what the main looper has queued, then waits briefly for background work to post more. */
    public static void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        ShadowLooper.idleMainLooper();
    }
}
