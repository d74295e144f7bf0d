package smile.ringotel.it.sessions.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static smile.ringotel.it.sessions.chat.ChatJobSupport.*;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import smile.AppTestSupport;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.R;
import smile.ringotel.it.activities.ShareActivity;
import smile.ringotel.it.fragments.getselected.GetSelContactsFragment;
import smile.ringotel.it.fragments.getselected.GetSelContactsRecyclerViewAdapter;

@RunWith(RobolectricTestRunner.class)
public class ShareIntoAppTest {

	@AfterClass
	public static void stop() throws Exception {
		ChatJobSupport.stop();
	}

	/**
	 * Another app shares into this one (the share sheet starts ShareActivity): alice ticks bob in
	 * the list and confirms
	 */
	private static void share(Intent send) throws Exception {
		send.setClass(RuntimeEnvironment.getApplication(), ShareActivity.class);
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, send).setup().get();
		AppTestSupport.idle();
		GetSelContactsRecyclerViewAdapter list = ((GetSelContactsFragment) share.getSupportFragmentManager()
			.findFragmentById(R.id.container_body)).getAddToChatAdapter();
		int bobRow = -1;
		for (int i = 0; i < list.getItemCount(); i++) {
			Object row = list.getItem(i);
			if (row instanceof ContactInfo && "bob".equals(((ContactInfo) row).getUserID())
				|| row instanceof SessionInfo && ((SessionInfo) row).getParties().contains(client().getContact("bob")) && !((SessionInfo) row).isGroup()) {
				bobRow = i;
			}
		}
		assertTrue("bob is not offered", bobRow >= 0);
		list.setChecked(bobRow, true);
		share.onMenuItemClick(new RoboMenuItem(R.id.action_ok));
		AppTestSupport.idle();
	}

	/**
	 * A text and then a file shared from another app reach bob
	 */
	@Test
	public void shareTextAndFile() throws Exception {
		bob();
		chatWithBob();
		share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look at this offer"));
		bob.await("EV MESSAGE \\S+ \\S+ alice \\d+ Look at this offer", 15000);

		File doc = new File(home, "offer.txt");
		Files.write(doc.toPath(), "the offer\n".getBytes("UTF-8"));
		share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(doc)));
		assertArrayEquals(Files.readAllBytes(doc.toPath()), Files.readAllBytes(bobLoads("offer\\.txt").toPath()));
	}
}
