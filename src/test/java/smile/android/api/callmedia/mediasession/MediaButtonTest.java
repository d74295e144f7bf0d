/*
 * Checks that headset media keys answer and end a call. alice signs in, bob's peer calls her, and
 * the test polls the active line until it rings (state 2). It then creates and binds the media
 * session service and presses play, then stop. For each press, a media-button intent is broadcast
 * straight to the receiver class, and the service intent the receiver starts is fed into the
 * service's start command. bob's peer confirms state 3 after play and state 0 after stop.
 */
package smile.android.api.callmedia.mediasession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import smile.AppTestSupport;
import smile.android.api.callmedia.bluetooth.receivers.RemoteMediaButtonReceiver;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.LineInfo;
import smile.cti.phone.PhoneTestSupport.Peer;

/**
 * bob calls alice; the media button of her headset answers the call, and the stop button ends it.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaButtonTest {

	private Peer bob;

	@After
	public void stop() throws Exception {
		// bob is null when sign-in or the temp directory fails first, so teardown only quits a
		// peer that exists.
		if (bob != null) {
			bob.quit();
		}
	}

	/** the headset presses the key: the receiver hands it to the media session's service */
	private static void press(ServiceController<MediaSessionService> service, int keyCode) throws Exception {
		ClientApplication app = ClientSingleton.getApplicationContext();
		// setClass targets the receiver explicitly, so the key event reaches it without a
		// registered filter.
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(app, RemoteMediaButtonReceiver.class)
			.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
		AppTestSupport.idle();
		// Robolectric records started services without running them, so the intent the receiver
		// started is checked and handed to the controller by hand.
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull(started);
		assertEquals(MediaSessionService.class.getName(), started.getComponent().getClassName());
		// The controller runs onStartCommand with the receiver's intent (flags 0, start id 2),
		// which carries the key event on to the service.
		service.withIntent(started).startCommand(0, 2);
		AppTestSupport.idle();
	}

	@Test
	public void headsetAnswersAndEnds() throws Exception {
		AppTestSupport.signedIn("alice");
		File home = Files.createTempDirectory("media-bob").toFile();
		bob = new Peer(AppTestSupport.server().getPort(), "bob", "bob-pass", home);
		bob.send("call 101");
		long end = System.currentTimeMillis() + 15000;
		LineInfo line = null;
		// The active line is reread each pass because it may be null until bob's call arrives.
		while ((line == null || line.getState() != 2) && System.currentTimeMillis() < end) {
			AppTestSupport.idle();
			line = ClientSingleton.getClassSingleton().getActiveLine();
		}
		// If the wait timed out with no active line, line is still null and this throws instead of
		// comparing.
		assertEquals(2, line.getState());
		// the ringing call has the app's media session service running (the host binds it)
		ServiceController<MediaSessionService> service = Robolectric.buildService(MediaSessionService.class,
			new Intent(ClientSingleton.getApplicationContext(), MediaSessionService.class)).create().bind();
		AppTestSupport.idle();

		press(service, KeyEvent.KEYCODE_MEDIA_PLAY);
		bob.await("EV STATE \\S+ 3 .*", 15000);
		press(service, KeyEvent.KEYCODE_MEDIA_STOP);
		bob.await("EV STATE \\S+ 0 .*", 15000);
	}
}
