/*
 * Opens the group "Team" the way the contacts tab does and presses its edit menu item. It builds
 * the edit screen from the intent that was started for a result. After the name field shows
 * "Team", it renames the group to "Core team" and saves. After a reload, the connector must list
 * the new name and not the old one.
 */
package smile.ringotel.it.fragments.fragment_contacts;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import smile.TabsTestSupport;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactsgroup.editgroup.PREditContactsGroupActivity;
import smile.ringotel.it.fragments.fragment_contacts.contactsgroup.viewgroup.ViewContactsActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactGroupEditTest {

	/** alice renames "Team" on the edit screen opened from the group. */
	@Test
	public void editGroup() throws Exception {
		ContactScreens.alice();
		ViewContactsActivity screen = ContactScreens.view("Team");
		shadowOf(screen).clickMenuItem(R.id.action_edit);
		// Reusing the captured intent gives the edit screen the same extras the group screen
		// passed.
		Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
		PREditContactsGroupActivity edit = Robolectric.buildActivity(PREditContactsGroupActivity.class, started).setup().get();
		// Waits for the field to show the current name, so the new text is not typed before the
		// group has loaded.
		ContactScreens.until(() -> ((EditText) edit.findViewById(R.id.etGroupName)).getText().toString().equals("Team"));
		((EditText) edit.findViewById(R.id.etGroupName)).setText("Core team");
		TabsTestSupport.press(edit.findViewById(R.id.tvAction));
		ContactScreens.until(edit::isFinishing);

		ContactScreens.reloaded("");
		assertTrue(ContactScreens.connector().getContactListNames().contains("Core team"));
		// Checking that the old name is absent shows the group was renamed rather than copied.
		assertTrue(!ContactScreens.connector().getContactListNames().contains("Team"));
	}
}
