/*
 * Hands the contact "Pat Plumber" to the profile editor through the application's object parcel
 * and waits for its phone number to show. It renames the contact and saves. After a server reload,
 * the old name must be gone and the new name must carry the same primary phone.
 */
package smile.ringotel.it.fragments.fragment_contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import smile.TabsTestSupport;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.RingoContactProfileEditorActivity;

@RunWith(RobolectricTestRunner.class)
public class ContactEditTest {

	/** A renamed contact keeps its phone and is so after a reload. */
	@Test
	public void editContact() throws Exception {
		ContactScreens.alice();
		// The contact is set on the parcel before the activity is built, which is when the editor
		// picks it up in this test.
		MobileApplication.getInstance().setObjectParsel(ContactScreens.named("Pat Plumber"));
		RingoContactProfileEditorActivity editor = Robolectric.buildActivity(RingoContactProfileEditorActivity.class).setup().get();
		// Waiting for the number makes sure the contact is loaded before its name field is
		// overwritten.
		ContactScreens.until(() -> ContactScreens.texts(editor).contains("+15550009001"));
		((EditText) editor.findViewById(R.id.etDisplayName)).setText("Pat Pipefitter");
		TabsTestSupport.press(editor.findViewById(R.id.tvSave));
		ContactScreens.until(editor::isFinishing);

		assertNull(ContactScreens.reloaded("Pat Plumber"));
		// No reload is needed here: the reload on the line above already refreshed the connector's
		// contacts.
		assertEquals("+15550009001", ContactScreens.named("Pat Pipefitter").getPrimaryPhoneNumber());
	}
}
