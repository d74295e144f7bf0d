/*
 * Checks that the signed-in user can edit their own profile. The test waits for the editor to show
 * the stored name, types a new name and an About text, and waits for the connection to be back
 * before pressing Done. Once the editor finishes and contacts are reloaded, the connector's user
 * info must hold both values.
 */
package smile.ringotel.it.fragments.fragment_contacts;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import smile.TabsTestSupport;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.itphone.ContactProfileEditorActivity;

@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest {

	/** alice renames herself on her own profile. */
	@Test
	public void editOwnProfile() throws Exception {
		ContactScreens.alice();
		ContactProfileEditorActivity editor = Robolectric.buildActivity(ContactProfileEditorActivity.class).setup().get();
		// Waits until the editor has loaded the stored name, so the text typed below is entered
		// into a loaded profile.
		ContactScreens.until(() -> ((EditText) editor.findViewById(R.id.etDisplayname)).getText().toString().equals("Alice Archer"));
		((EditText) editor.findViewById(R.id.etDisplayname)).setText("Alice Abbott");
		((EditText) editor.findViewById(R.id.etAbout)).setText("Sales and support");
		// Done is ignored while the screen shows the connection as lost
		ContactScreens.until(() -> !editor.findViewById(R.id.tvConnectionLost).isShown());
		TabsTestSupport.press(editor.findViewById(R.id.ivProfileDone));
		ContactScreens.until(editor::isFinishing);

		// The return value is unused; the call is made so that the user info read next reflects
		// the saved edit.
		ContactScreens.reloaded("");
		ContactInfo me = ContactScreens.connector().getUserInfo();
		assertEquals("Alice Abbott", me.getName());
		// The About text is saved as a user detail, not as a field of its own, so it is read back
		// through getUserDetail.
		assertEquals("Sales and support", String.valueOf(me.getUserDetail("About").getValue()));
	}
}
