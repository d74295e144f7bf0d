/*
 * Presses save on a new-contact editor with nothing entered. The test expects a dialog showing the
 * string looked up by the resource name "search_label2", the editor to stay open, and the contact
 * count after a server reload to equal the count taken before.
 */
package smile.ringotel.it.fragments.fragment_contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import smile.TabsTestSupport;
import smile.android.api.mainclasses.ClientSingleton;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.RingoContactCreateEditorActivity;

@RunWith(RobolectricTestRunner.class)
public class ContactCreateEmptyNameTest {

	/** Saving a new contact without a name shows the app's message and saves nothing. */
	@Test
	public void createWithEmptyName() throws Exception {
		ContactScreens.alice();
		int before = ContactScreens.connector().getContacts().size();
		RingoContactCreateEditorActivity editor = Robolectric.buildActivity(RingoContactCreateEditorActivity.class).setup().get();
		TabsTestSupport.press(editor.findViewById(R.id.tvSave));
		// The expected message is resolved by resource name through the client singleton, so the
		// test follows whatever text that resource holds.
		String message = editor.getString(ClientSingleton.getClassSingleton().getStringResourceId("search_label2"));
		ContactScreens.until(() -> ContactScreens.dialogTexts().contains(message));
		assertTrue(!editor.isFinishing());
		// The empty name is used only to trigger a reload; the returned contact is ignored.
		ContactScreens.reloaded("");
		assertEquals(before, ContactScreens.connector().getContacts().size());
	}
}
