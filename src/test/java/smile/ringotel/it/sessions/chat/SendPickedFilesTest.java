/*
 * Sends a file and then an image from alice's chat with bob through the attachment menu, and
 * checks what bob loads. Each pick follows the same order: press the menu button, idle, press the
 * entry, idle, then take the started intent and hand it back with shadowOf(chat).receiveResult.
 * The text file must come back byte for byte. The image only has to decode as a bitmap.
 */
package smile.ringotel.it.sessions.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.sessions.chat.ChatJobSupport.*;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smile.TabsTestSupport;
import smile.AppTestSupport;
import smile.ringotel.it.R;

@RunWith(RobolectricTestRunner.class)
public class SendPickedFilesTest {

	/**
	 * Runs once, after all of this class's tests have finished, not after each one.
	 */
	@AfterClass
	public static void stop() throws Exception {
		ChatJobSupport.stop();
	}

	/**
	 * alice picks a file through the attachment menu's file entry and an image through its gallery
	 * entry (the host hands each in as the activity result); bob receives and loads both
	 */
	@Test
	public void sendFileAndImagePicked() throws Exception {
		// bob() is called before the chat is opened, and chatWithBob() supplies what openChat
		// shows.
		bob();
		RingotelChatActivity chat = openChat(chatWithBob());
		File doc = new File(home, "minutes.txt");
		// The content is written before the pick, so the byte comparison after sending has a known
		// source.
		Files.write(doc.toPath(), "minutes of the meeting\n".getBytes("UTF-8"));
		TabsTestSupport.press(chat.findViewById(R.id.ibChatMenu));
		AppTestSupport.idle();
		TabsTestSupport.press(chat.findViewById(R.id.llFileAttachment));
		AppTestSupport.idle();
		// The file entry starts a chooser for a result. Passing that same intent back to
		// receiveResult lets the activity match the answer to its request.
		Intent chooser = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
		// bobLoads takes a regular expression, so the dot in the name is escaped.
		assertArrayEquals(Files.readAllBytes(doc.toPath()), Files.readAllBytes(bobLoads("minutes\\.txt").toPath()));

		File image = png("sunset.png");
		TabsTestSupport.press(chat.findViewById(R.id.ibChatMenu));
		AppTestSupport.idle();
		TabsTestSupport.press(chat.findViewById(R.id.llGalleryAttachment));
		AppTestSupport.idle();
		Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
		// FileProvider.getUriForFile throws IllegalArgumentException if the file is not under a
		// path configured for this authority.
		Uri uri = FileProvider.getUriForFile(chat, "smile.ringotel.it.fileprovider", image);
		Intent picked = new Intent().setData(uri);
		// The picked Uri is set both as data and as ClipData, so it can be read either way.
		picked.setClipData(ClipData.newRawUri("", uri));
		shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, picked);
		AppTestSupport.idle();
		// the app sends the picture as a JPEG copy
		assertNotNull(BitmapFactory.decodeFile(bobLoads("\\d+\\.jpg").getPath()));
	}
}
