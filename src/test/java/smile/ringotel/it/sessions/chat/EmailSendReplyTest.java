/*
 * Exercises e-mail between alice and bob. From bob's profile, alice opens EmailReplyActivity
 * filled with his address and sends; bob then mails her, she views the mail in EmailFormActivity
 * and replies with a copy to an address picked from the suggestions. Each outgoing mail is checked
 * through the type-5 EV MESSAGE line bob receives. bob(), client(), chatWithBob() and the bob
 * field come from ChatJobSupport, whose stop() runs once after the class. The private until polls
 * a Callable, idling the app, until it returns non-null.
 */
package smile.ringotel.it.sessions.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.fragments.fragment_contacts.ContactScreens.withText;
import static smile.ringotel.it.sessions.chat.ChatJobSupport.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;
import androidx.recyclerview.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import smile.TabsTestSupport;
import smile.AppTestSupport;
import smile.cti.client.EmailInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.email.EmailFormActivity;
import smile.ringotel.it.email.EmailReplyActivity;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.RingoContactProfileViewerActivity;

@RunWith(RobolectricTestRunner.class)
public class EmailSendReplyTest {

	@AfterClass
	public static void stop() throws Exception {
		ChatJobSupport.stop();
	}

	/**
	 * alice writes bob an e-mail from his profile (the e-mail action of his address) and sends it:
	 * bob receives a type-5 message with her subject and text; bob mails alice, she opens his
	 * e-mail, replies, and bob receives "Re:" his subject with her text
	 */
	@Test
	public void sendAndReply() throws Exception {
		bob();
		// The profile is built with no intent extras, so bob's contact is handed to it through the
		// application object first.
		MobileApplication.getInstance().setObjectParsel(client().getContact("bob"));
		RingoContactProfileViewerActivity profile = Robolectric.buildActivity(RingoContactProfileViewerActivity.class).setup().get();
		// Polls for the view showing bob's address, since the profile fills in its details after
		// setup.
		View address = until(() -> withText(profile.getWindow().getDecorView(), "bob@stand-in.test"));
		// action climbs from the address text to the e-mail button on its row.
		TabsTestSupport.press(action(address));
		Intent write = shadowOf(profile).getNextStartedActivity();
		assertEquals(EmailReplyActivity.class.getName(), write.getComponent().getClassName());
		EmailReplyActivity form = Robolectric.buildActivity(EmailReplyActivity.class, write).setup().get();
		assertEquals("bob@stand-in.test", ((EditText) form.findViewById(R.id.etTo)).getText().toString());
		((EditText) form.findViewById(R.id.etSubject)).setText("Lunch on Friday");
		((EditText) form.findViewById(R.id.etEmailMessage)).setText("Shall we meet at noon?");
		send(form);
		// Type 5 with the body anywhere in the line; the subject is then checked in the line's
		// JSON.
		String got = bob.await("EV MESSAGE \\S+ \\S+ alice 5 .*Shall we meet at noon\\?.*", 15000);
		assertTrue(got, got.contains("\"subject\":\"Lunch on Friday\""));

		SessionInfo session = chatWithBob();
		// "mail alice <subject>" makes bob send alice an e-mail.
		bob.send("mail alice Table booked");
		// Returns the first EmailInfo from bob with the expected subject; returning null keeps
		// until polling.
		EmailInfo mail = (EmailInfo) until(() -> {
			for (MessageInfo m : session.getMessages()) {
				if (m instanceof EmailInfo && "bob".equals(m.getSenderId()) && "Table booked".equals(((EmailInfo) m).getSubject())) {
					return m;
				}
			}
			return null;
		});
		// as the chat's e-mail row opens it
		Intent view = new Intent(profile, EmailFormActivity.class).putExtra("emailInfo", mail).putExtra("sessionInfo", session)
			.putExtra("view", true).putExtra("isQueue", true);
		EmailFormActivity shown = Robolectric.buildActivity(EmailFormActivity.class, view).setup().get();
		assertEquals("Table booked", ((TextView) shown.findViewById(R.id.tvEmailSubject)).getText().toString());
		View replyButton = shown.findViewById(R.id.ivReply);
		TabsTestSupport.press(replyButton);
		// Polled, because the reply screen's start may come only after idling.
		Intent replyIntent = until(() -> shadowOf(shown).getNextStartedActivity());
		assertEquals(EmailReplyActivity.class.getName(), replyIntent.getComponent().getClassName());
		EmailReplyActivity reply = Robolectric.buildActivity(EmailReplyActivity.class, replyIntent).setup().get();
		// The reply's subject is "Re:" followed directly by the original, with no space between.
		assertEquals("Re:Table booked", ((EditText) reply.findViewById(R.id.etSubject)).getText().toString());
		// a copy to dave, his address taken from the suggestions (AddressesPopup)
		EditText cc = reply.findViewById(R.id.etCc);
		// The cc field gets focus before the text; the suggestions popup is then read from the
		// screen's private addressesPopup field through reflection.
		cc.requestFocus();
		cc.setText("da");
		java.lang.reflect.Field field = EmailReplyActivity.class.getDeclaredField("addressesPopup");
		field.setAccessible(true);
		PopupWindow suggestions = (PopupWindow) field.get(reply);
		assertTrue(suggestions.isShowing());
		RecyclerView list = suggestions.getContentView().findViewById(R.id.mentionsList);
		View daveRow = until(() -> {
			// The popup's list gets no real layout pass here, so each poll measures and lays it
			// out at 1000 by 1000, which makes its rows exist as child views for withText to find.
			list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 1000, 1000);
			return withText(list, "'Dave Dunn'<dave@stand-in.test>");
		});
		TabsTestSupport.press(daveRow);
		// Picking a suggestion writes the quoted name and address into cc, followed by ", ".
		assertEquals("'Dave Dunn'<dave@stand-in.test>, ", cc.getText().toString());
		((EditText) reply.findViewById(R.id.etEmailMessage)).setText("See you there");
		send(reply);
		got = bob.await("EV MESSAGE \\S+ \\S+ alice 5 .*See you there.*", 15000);
		// Bob's line for the reply must carry both the Re: subject and dave's address.
		assertTrue(got, got.contains("\"subject\":\"Re:Table booked\"") && got.contains("dave@stand-in.test"));
	}

	/** the send action of the e-mail screen's toolbar; the screen closes once it is sent */
	private static void send(Activity screen) throws Exception {
		Toolbar toolbar = screen.findViewById(R.id.toolbar);
		// Waits until the toolbar menu holds action_replay, then triggers that item as the send.
		until(() -> toolbar.getMenu().findItem(R.id.action_replay));
		toolbar.getMenu().performIdentifierAction(R.id.action_replay, 0);
		// Maps the finishing flag to Boolean.TRUE or null, so until stops once the screen is
		// closing.
		until(() -> screen.isFinishing() ? Boolean.TRUE : null);
	}

	/** the action button on the row of a profile's detail */
	private static View action(View value) {
		// Walks up from the value view, searching each parent's whole subtree, so the nearest
		// ancestor that holds a clickable ImageView decides; reaching the root throws an
		// AssertionError.
		for (View row = value; row.getParent() instanceof ViewGroup; row = (View) row.getParent()) {
			View found = clickable((ViewGroup) row.getParent());
			if (found != null) {
				return found;
			}
		}
		throw new AssertionError("no action for " + value);
	}

	/**
	 * Depth-first in child order: returns the first visible ImageView with a click listener,
	 * searching nested groups as they are reached, or null.
	 */
	private static View clickable(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (v instanceof ImageView && v.getVisibility() == View.VISIBLE && v.hasOnClickListeners()) {
				return v;
			}
			if (v instanceof ViewGroup && clickable((ViewGroup) v) != null) {
				return clickable((ViewGroup) v);
			}
		}
		return null;
	}

	private static <T> T until(java.util.concurrent.Callable<T> condition) throws Exception {
		// A 15000 ms deadline: each round idles the app, checks the condition, then sleeps 50 ms;
		// a timeout throws an AssertionError.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			AppTestSupport.idle();
			T value = condition.call();
			if (value != null) {
				return value;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}
}
