package smile.ringotel.it.fragments.fragment_contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.itphone.ContactProfileEditorActivity;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.RingoContactCreateEditorActivity;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.RingoContactProfileEditorActivity;

/** alice edits and creates contacts on the editor screens; the server keeps what she saved. */
@RunWith(RobolectricTestRunner.class)
public class ContactEditorsTest {

	/** A renamed contact keeps its phone and is so after a reload. */
	@Test
	public void editContact() throws Exception {
		ContactScreens.alice();
		MobileApplication.getInstance().setObjectParsel(ContactScreens.named("Pat Plumber"));
		RingoContactProfileEditorActivity editor = Robolectric.buildActivity(RingoContactProfileEditorActivity.class).setup().get();
		ContactScreens.until(() -> ContactScreens.texts(editor).contains("+15550009001"));
		assertTrue(ContactScreens.texts(editor).contains("+15550009001"));
		((EditText) editor.findViewById(R.id.etDisplayName)).setText("Pat Pipefitter");
		editor.findViewById(R.id.tvSave).performClick();
		ContactScreens.until(editor::isFinishing);
		assertTrue(editor.isFinishing());

		assertNull(ContactScreens.reloaded("Pat Plumber"));
		assertEquals("+15550009001", ContactScreens.named("Pat Pipefitter").getPrimaryPhoneNumber());
	}

	/** alice renames herself on her own profile. */
	@Test
	public void editOwnProfile() throws Exception {
		ContactScreens.alice();
		ContactProfileEditorActivity editor = Robolectric.buildActivity(ContactProfileEditorActivity.class).setup().get();
		ContactScreens.until(() -> true);
		((EditText) editor.findViewById(R.id.etDisplayname)).setText("Alice Abbott");
		((EditText) editor.findViewById(R.id.etAbout)).setText("Sales and support");
		editor.findViewById(R.id.ivProfileDone).performClick();
		ContactScreens.until(editor::isFinishing);
		assertTrue(editor.isFinishing());

		ContactScreens.reloaded("");
		ContactInfo me = ContactScreens.connector().getUserInfo();
		assertEquals("Alice Abbott", me.getName());
		assertEquals("Sales and support", String.valueOf(me.getUserDetail("About").getValue()));
	}

	/** A new contact with a name and a note is at the server after a reload. */
	@Test
	public void createContact() throws Exception {
		ContactScreens.alice();
		RingoContactCreateEditorActivity editor = Robolectric.buildActivity(RingoContactCreateEditorActivity.class).setup().get();
		((EditText) editor.findViewById(R.id.etDisplayName)).setText("Nina Newman");
		((TextView) editor.findViewById(R.id.etAbout)).setText("Met at the fair");
		editor.findViewById(R.id.tvSave).performClick();
		ContactScreens.until(editor::isFinishing);
		assertTrue(editor.isFinishing());

		ContactInfo nina = ContactScreens.reloaded("Nina Newman");
		assertNotNull(nina);
		assertEquals("Met at the fair", String.valueOf(nina.getCustomDetail("About").getValue()));
	}

	/** Saving a new contact without a name shows the app's message and saves nothing. */
	@Test
	public void createWithEmptyName() throws Exception {
		ContactScreens.alice();
		int before = ContactScreens.connector().getContacts().size();
		RingoContactCreateEditorActivity editor = Robolectric.buildActivity(RingoContactCreateEditorActivity.class).setup().get();
		editor.findViewById(R.id.tvSave).performClick();
		String message = editor.getString(ClientSingleton.getClassSingleton().getStringResourceId("search_label2"));
		ContactScreens.until(() -> ContactScreens.dialogTexts().contains(message));
		assertTrue(ContactScreens.dialogTexts().contains(message));
		assertTrue(!editor.isFinishing());
		ContactScreens.reloaded("");
		assertEquals(before, ContactScreens.connector().getContacts().size());
	}
}
