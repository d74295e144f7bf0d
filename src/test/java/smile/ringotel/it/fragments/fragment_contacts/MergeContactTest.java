/*
 * Checks merging one contact into another, starting from a contact's profile viewer. The test
 * gives Carol a custom detail and hands her to the viewer through the application object. The
 * merge picker's intent is captured and the picker is built from it by hand, Dave is picked, and
 * the result is fed back to the viewer. After a reload, the detail must sit on Dave and be gone
 * from Carol.
 */
package smile.ringotel.it.fragments.fragment_contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import smile.TabsTestSupport;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.mergecontact.MergeContactActivity;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.RingoContactProfileViewerActivity;

@RunWith(RobolectricTestRunner.class)
public class MergeContactTest {

	/** On Carol's profile alice merges her into Dave, picked from the list: Dave keeps Carol's own details. */
	@Test
	public void mergeTwo() throws Exception {
		ContactScreens.alice();
		ContactInfo carol = ContactScreens.named("Carol Chen");
		// Carol gets a Mobile detail, and it is stored through the connector, so the merge has a
		// detail of Carol's own to move; the last two assertions follow this value.
		carol.setCustomDetail("Mobile", "+15550008003");
		ContactScreens.connector().setContactInfo(carol, false);

		// The viewer is built without an intent, so the contact it shows is handed over through
		// the application before setup.
		MobileApplication.getInstance().setObjectParsel(carol);
		RingoContactProfileViewerActivity viewer = Robolectric.buildActivity(RingoContactProfileViewerActivity.class).setup().get();
		viewer.requestContactsList();
		// Robolectric records the activity the viewer asks to start but does not launch it, so the
		// test waits for that request and then builds the merge screen from the captured intent.
		ContactScreens.until(() -> shadowOf(viewer).peekNextStartedActivityForResult() != null);
		Intent started = shadowOf(viewer).getNextStartedActivityForResult().intent;
		MergeContactActivity merge = Robolectric.buildActivity(MergeContactActivity.class, started).setup().get();
		ContactScreens.until(() -> ContactScreens.withText(merge.getWindow().getDecorView(), "Dave Dunn") != null);
		assertTrue(ContactScreens.clickRow(merge.getWindow().getDecorView(), "Dave Dunn"));
		TabsTestSupport.press(merge.findViewById(R.id.action_ok));
		ContactScreens.until(merge::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(merge).getResultCode());
		// Results are not delivered automatically either; the merge screen's result intent is
		// passed back to the viewer as the system would pass it, and only then does the viewer
		// finish.
		shadowOf(viewer).receiveResult(started, Activity.RESULT_OK, shadowOf(merge).getResultIntent());
		ContactScreens.until(viewer::isFinishing);
		assertEquals(29, shadowOf(viewer).getResultCode());

		// The return value is unused; the call is made so that the lookups below read the contacts
		// as stored after the merge.
		ContactScreens.reloaded("");
		assertEquals("+15550008003", String.valueOf(ContactScreens.named("Dave Dunn").getCustomDetail("Mobile").getValue()));
		assertNull(ContactScreens.named("Carol Chen").getCustomDetail("Mobile"));
	}
}
