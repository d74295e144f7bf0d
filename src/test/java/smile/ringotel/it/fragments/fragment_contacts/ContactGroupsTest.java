package smile.ringotel.it.fragments.fragment_contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.ContactInfoObject;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.ContactCollector;
import smile.ringotel.it.fragments.fragment_contacts.contactsgroup.editgroup.PREditContactsGroupActivity;
import smile.ringotel.it.fragments.fragment_contacts.contactsgroup.newgroup.PRNewContactsGroupActivity;
import smile.ringotel.it.fragments.fragment_contacts.contactsgroup.selectingcontacts.SelectContactsActivity;
import smile.ringotel.it.fragments.fragment_contacts.contactsgroup.viewgroup.ViewContactsActivity;

import static org.robolectric.Shadows.shadowOf;

/** alice's contact groups: view, select members, create, edit; the server keeps them. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactGroupsTest {

	/** The group row of the contact list, as the contacts tab gets it. */
	private static ContactInfoObject groupRow(String name) throws Exception {
		for (ContactInfoObject o : ContactCollector.collect(0, false).second) {
			if (o.getMode() == 8 && name.equals(o.toString())) {
				return o;
			}
		}
		throw new AssertionError("no group row " + name);
	}

	private static ViewContactsActivity view(String group) throws Exception {
		ClientSingleton.getClassSingleton().setObjectParsel(groupRow(group));
		ViewContactsActivity screen = Robolectric.buildActivity(ViewContactsActivity.class).setup().get();
		ContactScreens.until(() -> ContactScreens.texts(screen).size() > 0 && ContactScreens.withText(screen.getWindow().getDecorView(), "Carol Chen") != null);
		return screen;
	}

	/** Opening the group "Team" lists its members. */
	@Test
	public void a_viewGroup() throws Exception {
		ContactScreens.alice();
		ViewContactsActivity screen = view("Team");
		assertTrue(ContactScreens.texts(screen).containsAll(Arrays.asList("Team", "Bob Baker", "Carol Chen")));
	}

	/** From the group, alice selects Bob and takes him out of the group: so at the server. */
	@Test
	public void b_selectMembers() throws Exception {
		ContactScreens.alice();
		ViewContactsActivity screen = view("Team");
		shadowOf(screen).clickMenuItem(R.id.action_select);
		Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
		SelectContactsActivity select = Robolectric.buildActivity(SelectContactsActivity.class, started).setup().get();
		ContactScreens.until(() -> ContactScreens.withText(select.getWindow().getDecorView(), "Bob Baker") != null);
		assertTrue(ContactScreens.clickRow(select.getWindow().getDecorView(), "Bob Baker"));
		select.findViewById(R.id.llRemove).performClick();
		ContactScreens.until(select::isFinishing);
		ShadowActivity s = shadowOf(select);
		assertEquals(22, s.getResultCode());
		shadowOf(screen).receiveResult(started, s.getResultCode(), s.getResultIntent());
		ContactScreens.until(() -> ContactScreens.connector().getContactList("Team").size() == 1);
		ContactScreens.reloaded("");
		assertEquals(Collections.singletonList("carol"), ContactScreens.connector().getContactList("Team"));
	}

	/** A new group with a name and two members is at the server after a reload. */
	@Test
	public void c_createGroup() throws Exception {
		ContactScreens.alice();
		ClientSingleton.getClassSingleton().setParsel(Arrays.asList(ContactScreens.named("Dave Dunn"), ContactScreens.named("Bob Baker")));
		PRNewContactsGroupActivity screen = Robolectric.buildActivity(PRNewContactsGroupActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.etGroupName)).setText("Night shift");
		screen.findViewById(R.id.tvAction).performClick();
		ContactScreens.until(screen::isFinishing);
		assertTrue(screen.isFinishing());

		ContactScreens.reloaded("");
		assertTrue(ContactScreens.connector().getContactListNames().contains("Night shift"));
		assertEquals(new HashSet<>(Arrays.asList("dave", "bob")), new HashSet<>(ContactScreens.connector().getContactList("Night shift")));
	}

	/** alice renames "Team" on the edit screen opened from the group (last: the others use "Team"). */
	@Test
	public void d_editGroup() throws Exception {
		ContactScreens.alice();
		ViewContactsActivity screen = view("Team");
		shadowOf(screen).clickMenuItem(R.id.action_edit);
		Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
		PREditContactsGroupActivity edit = Robolectric.buildActivity(PREditContactsGroupActivity.class, started).setup().get();
		ContactScreens.until(() -> true);
		((EditText) edit.findViewById(R.id.etGroupName)).setText("Core team");
		edit.findViewById(R.id.tvAction).performClick();
		ContactScreens.until(edit::isFinishing);
		assertTrue(edit.isFinishing());

		ContactScreens.reloaded("");
		assertTrue(ContactScreens.connector().getContactListNames().contains("Core team"));
		assertTrue(!ContactScreens.connector().getContactListNames().contains("Team"));
	}
}
