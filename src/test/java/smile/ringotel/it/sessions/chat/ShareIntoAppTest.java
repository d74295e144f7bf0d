/*
 * Shares text and then a file into the app as ACTION_SEND intents and checks that both reach bob.
 * share() starts ShareActivity with the incoming intent, waits until bob's row appears in the
 * contact list, ticks it and presses the toolbar's OK item. action() finds that item by a
 * depth-first search of the decor view, because it is a menu item rather than a layout view. The
 * text is checked against bob's event line, and the file byte for byte.
 */
package smile.ringotel.it.sessions.chat;

import static org.junit.Assert.assertArrayEquals;
import static smile.ringotel.it.sessions.chat.ChatJobSupport.*;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import smile.AppTestSupport;
import smile.TabsTestSupport;
import smile.ringotel.it.R;
import smile.ringotel.it.activities.ShareActivity;
import smile.ringotel.it.fragments.getselected.GetSelContactsFragment;
import smile.ringotel.it.fragments.fragment_sessions.ChatsTab;
import smile.ringotel.it.sessions.ChatScreens;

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
		// setClass makes the intent explicit for ShareActivity while keeping its action, type and
		// extras. buildActivity(...).setup() then drives the activity through create, start and
		// resume.
		send.setClass(RuntimeEnvironment.getApplication(), ShareActivity.class);
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, send).setup().get();
		AppTestSupport.idle();
		// The contact list belongs to the GetSelContactsFragment in container_body. A different
		// fragment there would fail the cast.
		RecyclerView list = ((GetSelContactsFragment) share.getSupportFragmentManager().findFragmentById(R.id.container_body)).getRecyclerView();
		// The list can fill after setup, so the test waits until some row contains bob's name
		// before pressing it.
		ChatScreens.until("bob is offered", () -> ChatScreens.rows(list).stream().anyMatch(r -> r.contains("Bob Baker")));
		TabsTestSupport.press(ChatsTab.row(list, "Bob Baker"));
		TabsTestSupport.press(action(share.getWindow().getDecorView(), R.id.action_ok));
		AppTestSupport.idle();
	}

	/**
	 * The toolbar's button of the menu item
	 */
	private static View action(View v, int id) {
		// A view matches only if it is an ActionMenuItemView whose item data has the requested
		// item id.
		if (v instanceof ActionMenuItemView && ((ActionMenuItemView) v).getItemData().getItemId() == id) {
			return v;
		}
		// The ViewGroup check sits in the loop condition, so leaf views skip the loop. The first
		// match in child order is returned, and null if the subtree has none.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = action(((ViewGroup) v).getChildAt(i), id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * A text and then a file shared from another app reach bob
	 */
	@Test
	public void shareTextAndFile() throws Exception {
		bob();
		chatWithBob();
		share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look at this offer"));
		// The \S+ and \d+ fields match any value, so only the sender and the text are pinned.
		// 15000 is the limit given to await.
		bob.await("EV MESSAGE \\S+ \\S+ alice \\d+ Look at this offer", 15000);

		File doc = new File(home, "offer.txt");
		Files.write(doc.toPath(), "the offer\n".getBytes("UTF-8"));
		// This time only EXTRA_STREAM is set, with a file: Uri, so the content has to come from
		// the stream.
		share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(doc)));
		assertArrayEquals(Files.readAllBytes(doc.toPath()), Files.readAllBytes(bobLoads("offer\\.txt").toPath()));
	}
}
