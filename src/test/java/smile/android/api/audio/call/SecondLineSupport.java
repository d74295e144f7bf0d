package smile.android.api.audio.call;

import static smile.android.api.audio.call.CallTestSupport.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

import smile.AppTestSupport;
import smile.TabsTestSupport;
import smile.cti.phone.PhoneTestSupport;

/**
 * alice talks to bob when carol (a second SecondClient) calls her; the tests with a second line.
 */
final class SecondLineSupport {
    static PhoneTestSupport.Peer secondCaller;

    /** Lets the main looper's clock run on (the screen posts delayed work), then idles */
    static void pass() throws Exception {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        AppTestSupport.idle();
    }

    /** Waits until alice's line has the state */
    static void await(String line, int state) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (client().getLine(line).getState() != state && System.currentTimeMillis() < end) pass();
        pass();
    }

    /** alice talks to bob and carol's call rings on alice's second line */
    static void secondCall() throws Exception {
        secondCall("carol");
    }

    /** alice talks to bob and the user's call (its SecondClient kept in secondCaller) rings on alice's second line */
    static void secondCall(String user) throws Exception {
        start();
        connected();
        File home = Files.createTempDirectory("calls-" + user).toFile();
        secondCaller = new PhoneTestSupport.Peer(AppTestSupport.server().getPort(), user, user + "-pass", home);
        secondCaller.send("call 101");
        await("line2", 2);
        long end = System.currentTimeMillis() + 10000;
        while (!texts(main.findViewById(smile.ringotel.it.R.id.llSmallSecondLine)).contains(main.getString(smile.ringotel.it.R.string.call_incoming)) && System.currentTimeMillis() < end) pass();
    }

    /** Pick up on the second line's panel of the call screen: bob is held, carol talks */
    static void pickUp() throws Exception {
        TabsTestSupport.press(main.findViewById(smile.ringotel.it.R.id.llCallLayout).findViewById(smile.ringotel.it.R.id.llPickUp));
        await("line2", 3);
        bob.await("EV STATE line1 4 .*", 10000);
        secondCaller.await("EV STATE line1 3 .*", 10000);
        await("line1", 4);
    }

    static void stopAll() throws Exception {
        stop();
        if (secondCaller != null) secondCaller.quit();
    }
}
