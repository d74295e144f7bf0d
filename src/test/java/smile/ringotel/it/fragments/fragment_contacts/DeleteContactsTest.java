/*
 * Checks multi-select deletion on the delete-contacts screen. The test signs in through
 * ContactScreens, ticks two rows by their text and confirms the delete. It then waits for the
 * screen to finish and checks the stored contacts: the two ticked names are gone and an unticked
 * one remains.
 */
package smile.ringotel.it.fragments.fragment_contacts;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import smile.TabsTestSupport;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.deletecontacts.DeleteContactsActivity;

@RunWith(RobolectricTestRunner.class)
public class DeleteContactsTest {

	/** alice ticks two of her contacts and deletes them: after a reload they are gone, the rest stay. */
	@Test
	public void deleteSeveral() throws Exception {
		ContactScreens.alice();
		DeleteContactsActivity screen = Robolectric.buildActivity(DeleteContactsActivity.class).setup().get();
		// Rows are matched by their visible text, so the test holds until the last row it will
		// tick is on screen before clicking anything.
		ContactScreens.until(() -> ContactScreens.withText(screen.getWindow().getDecorView(), "Quinn Supplier") != null);
		assertTrue(ContactScreens.clickRow(screen.getWindow().getDecorView(), "Pat Plumber"));
		assertTrue(ContactScreens.clickRow(screen.getWindow().getDecorView(), "Quinn Supplier"));
		TabsTestSupport.press(screen.findViewById(R.id.tvDone));
		// Done alone does not delete: the confirmation has to be accepted before the screen
		// deletes the contacts and finishes.
		ContactScreens.confirm();
		ContactScreens.until(screen::isFinishing);

		// reloaded runs first so that the lookups after it read the contacts as they are after the
		// delete. Bob Baker was never ticked and must still be there.
		assertNull(ContactScreens.reloaded("Pat Plumber"));
		assertNull(ContactScreens.named("Quinn Supplier"));
		assertNotNull(ContactScreens.named("Bob Baker"));
	}
}
