/*
 * Checks that a picture bob sends opens in ImageViewActivity. The chat with bob is opened through
 * ChatJobSupport and bob sends a PNG file; the test finds the picture's row by the FileInfo id
 * held in each row's ViewHolder, taps it, and builds the viewer from the intent the chat started
 * for a result.
 */
package smile.ringotel.it.sessions.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.sessions.chat.ChatJobSupport.*;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import smile.AppTestSupport;
import smile.TabsTestSupport;
import smile.android.api.util.images.imageview.ImageViewActivity;
import smile.cti.client.FileInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.sessions.ChatScreens;
import smile.ringotel.it.sessions.chat.chatfragment.holders.ViewHolder;

@RunWith(RobolectricTestRunner.class)
public class OpenReceivedImageTest {

	@AfterClass
	public static void stop() throws Exception {
		ChatJobSupport.stop();
	}

	/**
	 * bob sends a picture; alice taps it in the chat and the image viewer shows it
	 */
	@Test
	public void receivedImageOpensInViewer() throws Exception {
		bob();
		SessionInfo session = chatWithBob();
		RingotelChatActivity chat = openChat(session);
		bob.send("file " + session.getSessionId() + " " + png("harbour.png").getPath());
		FileInfo picture = fileFromBob(session, "harbour");
		// the setting "load media automatically" is on
		client().setProperty("autoloadmedia", true);
		RecyclerView messages = chat.chatMessagesPaneFragment.getRecyclerView();
		// A one-element array, because the lambda cannot assign a local; it keeps the last
		// matching child.
		View[] row = new View[1];
		ChatScreens.until("the picture's row", () -> {
			for (int i = 0; i < messages.getChildCount(); i++) {
				// Rows are matched by the id of the item their ViewHolder holds, compared with the
				// id of the FileInfo bob's file produced.
				if (picture.getId().equals(((ViewHolder) messages.getChildViewHolder(messages.getChildAt(i))).mItem.getId())) {
					row[0] = messages.getChildAt(i);
				}
			}
			return row[0] != null;
		});
		TabsTestSupport.press(row[0]);
		Intent viewer = null;
		long end = System.currentTimeMillis() + 15000;
		// Polls the activities started for a result, for up to 15000 ms, until one appears.
		while (viewer == null && System.currentTimeMillis() < end) {
			AppTestSupport.idle();
			ShadowActivity.IntentForResult next = shadowOf(chat).getNextStartedActivityForResult();
			viewer = next == null ? null : next.intent;
		}
		assertNotNull("no viewer opened", viewer);
		assertEquals(ImageViewActivity.class.getName(), viewer.getComponent().getClassName());
		ImageViewActivity view = Robolectric.buildActivity(ImageViewActivity.class, viewer).setup().get();
		ImageView image = view.findViewById(smile.android.api.R.id.ivViewer);
		end = System.currentTimeMillis() + 10000;
		// Waits up to 10000 ms for the viewer to get a drawable before its intrinsic width is
		// checked.
		while (image.getDrawable() == null && System.currentTimeMillis() < end) {
			AppTestSupport.idle();
		}
		assertEquals(40, image.getDrawable().getIntrinsicWidth());
	}
}
