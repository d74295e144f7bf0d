package smile.ringotel.it.fragments.fragment_contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import smile.TabsTestSupport;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactsgroup.selectingcontacts.SelectContactsActivity;
import smile.ringotel.it.fragments.fragment_contacts.contactsgroup.viewgroup.ViewContactsActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactGroupSelectTest {

	/** From the group (the selection screen turned once, then the group screen too), alice selects Bob and takes him out of the group: so at the server. */
	@Test
	public void selectMembers() throws Exception {
		ContactScreens.alice();
		ActivityController<ViewContactsActivity> group = ContactScreens.viewController("Team");
		ViewContactsActivity screen = group.get();
		shadowOf(screen).clickMenuItem(R.id.action_select);
		Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
		ActivityController<SelectContactsActivity> controller = Robolectric.buildActivity(SelectContactsActivity.class, started).setup();
		ContactScreens.until(() -> ContactScreens.withText(controller.get().getWindow().getDecorView(), "Carol Chen") != null);
		// the device turns while the selection screen is open: it comes back listing the group's contacts
		controller.recreate();
		SelectContactsActivity select = controller.get();
		ContactScreens.until(() -> ContactScreens.withText(select.getWindow().getDecorView(), "Bob Baker") != null);
		assertTrue(ContactScreens.clickRow(select.getWindow().getDecorView(), "Bob Baker"));
		TabsTestSupport.press(select.findViewById(R.id.llRemove));
		ContactScreens.until(select::isFinishing);
		ShadowActivity s = shadowOf(select);
		assertEquals(22, s.getResultCode());
		// the group screen turns too before the result comes back: the new one keeps its group and gets the result
		group.recreate();
		ViewContactsActivity turned = group.get();
		TextView name = turned.findViewById(R.id.tvGroupName);
		assertTrue(name.isShown());
		assertEquals("Team", name.getText().toString());
		shadowOf(turned).receiveResult(started, s.getResultCode(), s.getResultIntent());
		ContactScreens.until(() -> ContactScreens.connector().getContactList("Team").size() == 1);
		ContactScreens.reloaded("");
		assertEquals(Collections.singletonList("carol"), ContactScreens.connector().getContactList("Team"));
	}
}
