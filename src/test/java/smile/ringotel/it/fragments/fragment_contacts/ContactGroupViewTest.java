/*
 * Opens "Team" through ContactScreens.view, which waits for a member row, and checks that the
 * screen shows the group name and two member names.
 */
package smile.ringotel.it.fragments.fragment_contacts;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smile.ringotel.it.fragments.fragment_contacts.contactsgroup.viewgroup.ViewContactsActivity;

@RunWith(RobolectricTestRunner.class)
public class ContactGroupViewTest {

	/** Opening the group "Team" lists its members. */
	@Test
	public void viewGroup() throws Exception {
		ContactScreens.alice();
		ViewContactsActivity screen = ContactScreens.view("Team");
		assertTrue(ContactScreens.texts(screen).containsAll(Arrays.asList("Team", "Bob Baker", "Carol Chen")));
	}
}
