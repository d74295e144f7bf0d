package smile.ringotel.it.fragments.fragment_contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import smile.TabsTestSupport;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.RingoContactCreateEditorActivity;

@RunWith(RobolectricTestRunner.class)
public class ContactCreateTest {

	/** A new contact with a name and a note is at the server after a reload. */
	@Test
	public void createContact() throws Exception {
		ContactScreens.alice();
		RingoContactCreateEditorActivity editor = Robolectric.buildActivity(RingoContactCreateEditorActivity.class).setup().get();
		((EditText) editor.findViewById(R.id.etDisplayName)).setText("Nina Newman");
		((TextView) editor.findViewById(R.id.etAbout)).setText("Met at the fair");
		TabsTestSupport.press(editor.findViewById(R.id.tvSave));
		ContactScreens.until(editor::isFinishing);

		ContactInfo nina = ContactScreens.reloaded("Nina Newman");
		assertNotNull(nina);
		assertEquals("Met at the fair", String.valueOf(nina.getCustomDetail("About").getValue()));
	}
}
