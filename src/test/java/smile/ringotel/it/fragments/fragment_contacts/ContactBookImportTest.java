/*
 * Fills a test provider registered under the contacts authority with two phone-book entries, then
 * opens the import screen with "withDownLoad" set. It enters selection mode with fabC, picks one
 * row, presses tvDone and confirms the dialog. After the screen finishes, a reload from the server
 * must return the picked contact with its mobile number and no contact for the other entry, so
 * only the selected row is uploaded.
 */
package smile.ringotel.it.fragments.fragment_contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import smile.TabsTestSupport;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.importcontacts.ContactBookImportActivity;

@RunWith(RobolectricTestRunner.class)
public class ContactBookImportTest {

	/** A contact of the phone book, added as an app adds one to the host's provider. */
	private static void addToPhoneBook(ContentResolver resolver, String name, String mobile) {
		// Inserting an empty RawContacts row yields the id that ties the name and phone Data rows
		// below to one contact; parseId reads it from the returned Uri.
		long raw = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues v = new ContentValues();
		v.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
		v.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		v.put(StructuredName.DISPLAY_NAME, name);
		resolver.insert(ContactsContract.Data.CONTENT_URI, v);
		// A fresh ContentValues for the phone row keeps the display-name column out of it.
		v = new ContentValues();
		v.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
		v.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		v.put(Phone.NUMBER, mobile);
		v.put(Phone.TYPE, Phone.TYPE_MOBILE);
		resolver.insert(ContactsContract.Data.CONTENT_URI, v);
	}

	/** alice picks one contact of her phone book and uploads it: after a reload it is hers with its number. */
	@Test
	public void importFromPhoneBook() throws Exception {
		// PhoneBookProvider must be registered under ContactsContract.AUTHORITY before the inserts
		// below, which go through the resolver to that authority.
		Robolectric.setupContentProvider(PhoneBookProvider.class, ContactsContract.AUTHORITY);
		Application app = RuntimeEnvironment.getApplication();
		// The import screen reads the phone book, so the permission is granted before the screen
		// is built.
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		addToPhoneBook(app.getContentResolver(), "Ivy Importer", "+15550007001");
		addToPhoneBook(app.getContentResolver(), "Jon Jumper", "+15550007002");
		ContactScreens.alice();

		Intent intent = new Intent(app, ContactBookImportActivity.class).putExtra("withDownLoad", true);
		ContactBookImportActivity screen = Robolectric.buildActivity(ContactBookImportActivity.class, intent).setup().get();
		View root = screen.getWindow().getDecorView();
		// Waits until the first entry is shown before entering selection mode.
		ContactScreens.until(() -> ContactScreens.withText(root, "Ivy Importer") != null);
		TabsTestSupport.press(screen.findViewById(R.id.fabC));
		// Rows are clicked only after tvDone is shown, which marks the screen as being in
		// selection mode.
		ContactScreens.until(() -> TabsTestSupport.seen(screen.findViewById(R.id.tvDone)));
		assertTrue(ContactScreens.clickRow(root, "Ivy Importer"));
		TabsTestSupport.press(screen.findViewById(R.id.tvDone));
		// Accepts the confirmation raised by tvDone; the screen then finishing is what the test
		// waits for as the end of the upload.
		ContactScreens.confirm();
		ContactScreens.until(screen::isFinishing);

		assertEquals("+15550007001", ContactScreens.reloaded("Ivy Importer").getPrimaryPhoneNumber());
		// The unpicked entry must be absent after the reload above.
		assertNull(ContactScreens.named("Jon Jumper"));
	}
}
