package smile.ringotel.it.sessions.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import smile.AppTestSupport;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ClientConnector;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.cti.phone.PhoneTestSupport.Peer;

/**
 * Chat jobs between alice (this JVM, signed in the way the sign-in screen does) and bob (a
 * SecondClient process) at the stand-in. The application closes the connection at the end of a
 * test method, so each job is a test class of its own, which signs in once.
 */
class ChatJobSupport {

	static Peer bob;
	static File home;

	static ClientConnector client() throws Exception {
		if (home == null) {
			AppTestSupport.server();
			AppTestSupport.signIn("alice");
			home = Files.createTempDirectory("chatjobs").toFile();
		}
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
			Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES,
			Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CONTACTS);
		return ClientSingleton.getClassSingleton().getClientConnector();
	}

	/**
	 * alice is signed in and bob too
	 */
	static Peer bob() throws Exception {
		client();
		if (bob == null) {
			bob = new Peer(AppTestSupport.server().getPort(), "bob", "bob-pass", home);
		}
		return bob;
	}

	static void stop() throws Exception {
		if (bob != null) {
			bob.quit();
		}
	}

	static SessionInfo chatWithBob() throws Exception {
		return client().createSession(Arrays.asList(client().getContact("bob")), null);
	}

	static RingotelChatActivity openChat(SessionInfo session) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RingotelChatActivity.class).putExtra("sessionId", session.getSessionId());
		RingotelChatActivity chat = Robolectric.buildActivity(RingotelChatActivity.class, intent).setup().get();
		// the attachment menu and the audio player come a second after the start
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		AppTestSupport.idle();
		return chat;
	}

	/**
	 * A 40x30 picture in a directory the app's FileProvider shares
	 */
	static File png(String name) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/**
	 * bob sees alice's message whose content matches; he loads its file: the path of his copy
	 */
	static File bobLoads(String content) throws Exception {
		Matcher m = Pattern.compile("EV MESSAGE \\S+ (\\S+) alice \\d+ " + content).matcher(bob.await("EV MESSAGE \\S+ \\S+ alice \\d+ " + content, 15000));
		assertTrue(m.matches());
		bob.send("load " + m.group(1));
		String loaded = bob.await("EV FILE " + Pattern.quote(m.group(1)) + " .*", 15000);
		return new File(loaded.substring(loaded.indexOf(' ', 8) + 1));
	}

	/**
	 * Waits until alice's session holds a file message from bob whose content contains the text
	 */
	static FileInfo fileFromBob(SessionInfo session, String text) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			AppTestSupport.idle();
			for (MessageInfo m : session.getMessages()) {
				if (m instanceof FileInfo && "bob".equals(m.getSenderId()) && m.getContent().contains(text)) {
					return (FileInfo) m;
				}
			}
		}
		throw new AssertionError("no file " + text + " from bob");
	}
}
