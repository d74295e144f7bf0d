/*
 * Serves as an in-memory contacts provider for the app's tests. Inserts on the raw-contacts URI
 * only hand out increasing ids, and every other insert is kept as a data row. Queries on the
 * contacts, phone or e-mail URI return the data rows whose mime type belongs to that URI. The raw
 * contact id is exposed as the contact id, and a lookup key is built from it. Update and delete
 * change nothing.
 */
package smile.ringotel.it.fragments.fragment_contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's contacts provider, in memory: raw contacts and their data rows go in as an app adds
 * them (RawContacts, then Data with a mime type); contacts, phones and e-mails come out.
 */
public class PhoneBookProvider extends ContentProvider {
	/**
	 * Data rows in insertion order. Each row is expected to carry a mime type and a raw contact
	 * id, which query reads from it.
	 */
	private final List<ContentValues> data = new ArrayList<>();
	/**
	 * Last raw contact id handed out. It starts at 0, so the first raw contact gets id 1.
	 */
	private long rawContacts;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (uri.equals(ContactsContract.RawContacts.CONTENT_URI)) {
			// Nothing is stored for a raw contact; it exists only as the id that later data rows
			// carry in RAW_CONTACT_ID.
			return ContentUris.withAppendedId(uri, ++rawContacts);
		}
		// The values are copied into the list, and the returned id is the list size after the add.
		// The third data row gets id 3, whatever its raw contact is.
		data.add(new ContentValues(values));
		return ContentUris.withAppendedId(uri, data.size());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		boolean contacts = uri.equals(ContactsContract.Contacts.CONTENT_URI);
		// Each readable URI maps to one mime type, and the contacts URI is served from name rows.
		// For any other URI the mime type is null, so no row matches and the cursor comes back
		// empty.
		String mime = contacts ? StructuredName.CONTENT_ITEM_TYPE
			: uri.equals(Phone.CONTENT_URI) ? Phone.CONTENT_ITEM_TYPE
			: uri.equals(Email.CONTENT_URI) ? Email.CONTENT_ITEM_TYPE : null;
		for (ContentValues row : data) {
			if (!row.getAsString(ContactsContract.Data.MIMETYPE).equals(mime)) {
				continue;
			}
			long id = row.getAsLong(ContactsContract.Data.RAW_CONTACT_ID);
			// The selection text is ignored. A single argument is taken as a raw contact id: with
			// rows for raw contacts 1 and 2, a phone query with args {"2"} returns only contact
			// 2's phone rows.
			if (args != null && args.length == 1 && !args[0].equals(String.valueOf(id))) {
				continue;
			}
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				String column = projection[i];
				// Contact ids and phone contact ids both become the raw contact id, the lookup key
				// becomes "lookup-" plus that id, and the primary display name is taken from the
				// row's display name. Any other column is read from the row as stored, and is null
				// if the row lacks it.
				values[i] = column.equals(ContactsContract.Contacts._ID) || column.equals(Phone.CONTACT_ID) ? id
					: column.equals(ContactsContract.Contacts.LOOKUP_KEY) ? "lookup-" + id
					: column.equals(ContactsContract.Contacts.DISPLAY_NAME_PRIMARY) ? row.get(StructuredName.DISPLAY_NAME)
					: row.get(column);
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		// Deletes and updates report zero rows and leave the data as it was.
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
