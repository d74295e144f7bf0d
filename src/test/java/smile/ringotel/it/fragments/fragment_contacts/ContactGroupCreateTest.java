/*
 * Gives the new-group screen two contacts through the client singleton's parcel, types a group
 * name and presses tvAction. After a reload, the connector must list the group with exactly the
 * user ids of those two contacts.
 */
package smile.ringotel.it.fragments.fragment_contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import smile.TabsTestSupport;
import smile.android.api.mainclasses.ClientSingleton;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactsgroup.newgroup.PRNewContactsGroupActivity;

@RunWith(RobolectricTestRunner.class)
public class ContactGroupCreateTest {

	/** A new group with a name and two members is at the server after a reload. */
	@Test
	public void createGroup() throws Exception {
		ContactScreens.alice();
		// The parcel holds the members the screen starts with, so it is set before the activity is
		// built.
		ClientSingleton.getClassSingleton().setParsel(Arrays.asList(ContactScreens.named("Dave Dunn"), ContactScreens.named("Bob Baker")));
		PRNewContactsGroupActivity screen = Robolectric.buildActivity(PRNewContactsGroupActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.etGroupName)).setText("Night shift");
		TabsTestSupport.press(screen.findViewById(R.id.tvAction));
		ContactScreens.until(screen::isFinishing);

		// The empty name only triggers the reload; the returned contact is not used.
		ContactScreens.reloaded("");
		assertTrue(ContactScreens.connector().getContactListNames().contains("Night shift"));
		// Compared as sets, so member order does not matter; "dave" and "bob" are the user ids
		// expected for the two named contacts.
		assertEquals(new HashSet<>(Arrays.asList("dave", "bob")), new HashSet<>(ContactScreens.connector().getContactList("Night shift")));
	}
}
