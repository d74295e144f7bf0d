/*
 * Builds ContactInfo objects from ContactsContract in three passes (contact rows, then phone rows,
 * then e-mail rows), joined through a map keyed by the contact's numeric _ID. The loaders run
 * readContacts on the thread pool. getContactBookPhones then fills in photo files, and the shared
 * stopLoadIcon flag can cut that photo loop short between contacts. The picker and lookup helpers
 * find a contact id first, then reuse readContacts filtered to that one id. getType turns a
 * free-text label into a ContactsContract type code, while getPhoneLabel and getEmailLabel turn
 * type codes back into ContactInfo detail names.
 */
package smile.android.api.contactbook;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.ContactInfo;

/**
 * Reads the phone's own contact book (ContactsContract) into ContactInfo objects: the contact's
 * lookup key is its local id, its display name its name, and its numbers and e-mail addresses
 * become custom details (Mobile, Phone, Fax, BusinessPhone, Email, ...). Needs READ_CONTACTS; without
 * it every read gives nothing.
 */
public class ContactBookPhones {

    private static final String TAG = "ContactBookPhones";

    /**
     * Volatile because it is written on the caller's thread (setStopLoadIcon,
     * getContactBookPhones) and read on the pool thread inside the photo loop.
     */
    private static volatile boolean stopLoadIcon = false;

    /**
     * A contact of the phone's contact book. Its photo, when it has one, is kept in a file so the
     * avatar views show it.
     */
    private static class PhoneBookContact extends ContactInfo {
        /**
         * The numeric ContactsContract _ID, separate from the lookup key kept as the local id;
         * loadPhoto uses it for both the photo URI and the photo file name.
         */
        private final long contactId;

        PhoneBookContact(String lookupKey, long contactId) {
            super();
            setLocalId(lookupKey);
            this.contactId = contactId;
        }

        void setPhoto(File file) {
            setImageFile(file);
        }
    }

    private ContactBookPhones() {
    }

    /**
     * Stops the loading of contact photos that runs after getContactBookPhones.
     */
    public static void setStopLoadIcon() {
        stopLoadIcon = true;
    }

    /**
     * Loads the contact book off the UI thread; the observer gets the contacts, then again after
     * their photos are loaded.
     */
    public static void getContactBookPhones(Activity activity, IContactsObserver observer) {
        // Cleared before the task is queued, so a stop left over from an earlier load does not
        // cancel this one; a stop requested after this point cancels this load as well.
        stopLoadIcon = false;
        // The pool task holds only the application context, never the activity itself.
        final Context context = activity != null ? activity.getApplicationContext() : ClientSingleton.getApplicationContext();
        ThreadPoolManager.getInstance().execute(() -> {
            List<ContactInfo> contacts = readContacts(context, null, null);
            ClientSingleton.toLog(TAG, "getContactBookPhones contacts=" + contacts.size());
            // The first update arrives on the UI thread with names, numbers and e-mails but no
            // photos yet.
            TimerExecutor.getInstance().runOnUiThread(() -> observer.updateContactsList(contacts));
            boolean withPhotos = false;
            for (ContactInfo contactInfo : contacts) {
                // Checked before each contact, so a stop takes effect between two photos, and no
                // second update is sent.
                if (stopLoadIcon) {
                    return;
                }
                // The cast holds because readContacts builds only PhoneBookContact objects; with
                // |= a single photo among all the contacts is enough to trigger the refresh.
                withPhotos |= loadPhoto(context, (PhoneBookContact) contactInfo);
            }
            // The observer gets the same list object again, now with image files set on the
            // contacts that have photos.
            if (withPhotos && !stopLoadIcon) {
                TimerExecutor.getInstance().runOnUiThread(() -> observer.updateContactsList(contacts));
            }
        });
    }

    /**
     * Sends the whole contact book to the server, off the calling thread.
     *
     * @param replace whether the server's copy is replaced by this one
     */
    public static void uploadContactPhonesBook(Activity activity, boolean replace) {
        final Context context = activity != null ? activity.getApplicationContext() : ClientSingleton.getApplicationContext();
        ThreadPoolManager.getInstance().execute(() -> {
            List<ContactInfo> contacts = readContacts(context, null, null);
            ClientSingleton.toLog(TAG, "uploadContactPhonesBook contacts=" + contacts.size() + " replace=" + replace);
            // An empty book, or a missing connector, means nothing is sent; only the count above
            // is logged.
            if (!contacts.isEmpty() && ClientSingleton.getClassSingleton().getClientConnector() != null) {
                ClientSingleton.getClassSingleton().getClientConnector().uploadContacts(contacts, replace);
            }
        });
    }

    /**
     * The contact a contact picker returned.
     *
     * @return the contact; its name when it has no phone number; null when it is not found
     */
    public static Object getPhoneContactInfo(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        long contactId = -1;
        String name = null;
        // A picked phone row leads to its contact, a picked contact is the contact.
        boolean phoneRow = uri.toString().startsWith(Phone.CONTENT_URI.toString())
                || uri.getPathSegments().contains("data");
        String[] projection = phoneRow
                ? new String[]{Phone.CONTACT_ID, Phone.DISPLAY_NAME}
                : new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME};
        // Only the first row is read, and both projections put the id in column 0 and the name in
        // column 1.
        try (Cursor cursor = resolver.query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                contactId = cursor.getLong(0);
                name = cursor.getString(1);
            }
        } catch (Exception e) {
            ClientSingleton.toLog(TAG, "getPhoneContactInfo " + uri + " error: " + e);
            return null;
        }
        // contactId stays at -1 when the query gave a null or empty cursor, so no contact was
        // found.
        if (contactId < 0) {
            return null;
        }
        List<ContactInfo> contacts = readContacts(context, ContactsContract.Contacts._ID + "=?", new String[]{String.valueOf(contactId)});
        // The return type depends on the case: a contact with only e-mail addresses gives back its
        // display name as a String, or "" when the name was null.
        if (contacts.isEmpty() || contacts.get(0).getPhoneNumbers().isEmpty()) {
            return name != null ? name : "";
        }
        return contacts.get(0);
    }

    /**
     * The contact of the contact book with this phone number, or null.
     */
    public static ContactInfo getContactFromPhoneBookByPhone(String phone) {
        String[] keys = getContactKeys(phone);
        if (keys == null) {
            return null;
        }
        List<ContactInfo> contacts = readContacts(ClientSingleton.getApplicationContext(),
                ContactsContract.Contacts._ID + "=?", new String[]{keys[1]});
        return contacts.isEmpty() ? null : contacts.get(0);
    }

    /**
     * @return {lookup key, contact id} of the contact with this phone number, or null
     */
    public static String[] getContactKeys(String number) {
        if (number == null || number.isEmpty()) {
            return null;
        }
        // Uri.encode keeps characters such as '+' or '#' inside the single path segment that the
        // filter URI appends.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try (Cursor cursor = ClientSingleton.getApplicationContext().getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup.LOOKUP_KEY, ContactsContract.PhoneLookup._ID}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // The id is read as a long and returned as text so callers can pass it straight as
                // a selection argument.
                return new String[]{cursor.getString(0), String.valueOf(cursor.getLong(1))};
            }
        } catch (Exception e) {
            ClientSingleton.toLog(TAG, "getContactKeys " + number + " error: " + e);
        }
        return null;
    }

    /**
     * The ContactsContract type of a detail label: a Phone.TYPE_* for numbers, an Email.TYPE_* for
     * e-mail labels.
     */
    public static int getType(String label) {
        // A null label becomes "" and ends as Phone.TYPE_OTHER. The order of tests matters: "Home
        // Email" gives Email.TYPE_HOME, because "mail" is checked before any phone rule. "Business
        // Mobile" gives TYPE_WORK_MOBILE. "Fax" alone gives TYPE_FAX_WORK. The caller must know
        // from the label which kind of code it got, since Email and Phone type constants overlap
        // in value.
        String l = label == null ? "" : label.toLowerCase(Locale.ROOT);
        boolean business = l.contains("business") || l.contains("work");
        boolean home = l.contains("private") || l.contains("home");
        if (l.contains("mail")) {
            return business ? Email.TYPE_WORK : home ? Email.TYPE_HOME : Email.TYPE_OTHER;
        }
        if (l.contains("fax")) {
            return home ? Phone.TYPE_FAX_HOME : Phone.TYPE_FAX_WORK;
        }
        if (l.contains("mobile")) {
            return business ? Phone.TYPE_WORK_MOBILE : Phone.TYPE_MOBILE;
        }
        if (business) {
            return Phone.TYPE_WORK;
        }
        if (home) {
            return Phone.TYPE_HOME;
        }
        if (l.contains("phone")) {
            return Phone.TYPE_MAIN;
        }
        return Phone.TYPE_OTHER;
    }

    /**
     * Types with no case here, such as TYPE_MAIN or TYPE_OTHER, all become PHONE, so getType
     * followed by this method is not a round trip for them.
     */
    private static String getPhoneLabel(int type) {
        switch (type) {
            case Phone.TYPE_MOBILE:
                return ContactInfo.MOBILE;
            case Phone.TYPE_WORK_MOBILE:
                return ContactInfo.BUSINESSMOBILE;
            case Phone.TYPE_WORK:
                return ContactInfo.BUSINESSPHONE;
            case Phone.TYPE_HOME:
                return ContactInfo.PRIVATEPHONE;
            case Phone.TYPE_FAX_WORK:
                return ContactInfo.BUSINESSFAX;
            case Phone.TYPE_FAX_HOME:
                return ContactInfo.PRIVATEFAX;
            default:
                return ContactInfo.PHONE;
        }
    }

    private static String getEmailLabel(int type) {
        switch (type) {
            case Email.TYPE_WORK:
                return ContactInfo.BUSINESSEMAIL;
            case Email.TYPE_HOME:
                return ContactInfo.PRIVATEEMAIL;
            default:
                return ContactInfo.EMAIL;
        }
    }

    /**
     * Reads the contacts that match selection (all when null) with their numbers and e-mails.
     */
    private static List<ContactInfo> readContacts(Context context, String selection, String[] selectionArgs) {
        // The LinkedHashMap keeps the display-name order of the first query and lets the detail
        // passes find each contact by its _ID.
        Map<Long, PhoneBookContact> contacts = new LinkedHashMap<>();
        ContentResolver resolver = context.getContentResolver();
        try (Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME_PRIMARY},
                selection, selectionArgs, ContactsContract.Contacts.DISPLAY_NAME_PRIMARY)) {
            while (cursor != null && cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String lookupKey = cursor.getString(1);
                // A contact without a lookup key falls back to its numeric id as the local id.
                PhoneBookContact contact = new PhoneBookContact(lookupKey != null ? lookupKey : String.valueOf(id), id);
                String name = cursor.getString(2);
                if (name != null) {
                    contact.setName(name);
                }
                contacts.put(id, contact);
            }
        } catch (SecurityException e) {
            ClientSingleton.toLog(TAG, "readContacts: no permission");
            return new ArrayList<>();
        } catch (Exception e) {
            ClientSingleton.toLog(TAG, "readContacts error: " + e);
        }
        if (contacts.isEmpty()) {
            return new ArrayList<>();
        }
        // A non-null selection is always replaced by "CONTACT_ID=?" with the same arguments, so
        // callers may pass only "_ID=?" with one argument. A null selection reads every detail row
        // and keeps those whose contact is in the map.
        String detailSelection = selection == null ? null : Phone.CONTACT_ID + "=?";
        try (Cursor cursor = resolver.query(Phone.CONTENT_URI, new String[]{Phone.CONTACT_ID, Phone.NUMBER, Phone.TYPE},
                detailSelection, selectionArgs, null)) {
            while (cursor != null && cursor.moveToNext()) {
                // Detail rows whose contact is not in the map, such as one added between the
                // queries, are skipped.
                PhoneBookContact contact = contacts.get(cursor.getLong(0));
                String number = cursor.getString(1);
                if (contact != null && number != null) {
                    contact.addCustomDetail(getPhoneLabel(cursor.getInt(2)), number);
                }
            }
        } catch (Exception e) {
            ClientSingleton.toLog(TAG, "read phones error: " + e);
        }
        String emailSelection = selection == null ? null : Email.CONTACT_ID + "=?";
        try (Cursor cursor = resolver.query(Email.CONTENT_URI, new String[]{Email.CONTACT_ID, Email.ADDRESS, Email.TYPE},
                emailSelection, selectionArgs, null)) {
            while (cursor != null && cursor.moveToNext()) {
                PhoneBookContact contact = contacts.get(cursor.getLong(0));
                String address = cursor.getString(1);
                if (contact != null && address != null) {
                    contact.addCustomDetail(getEmailLabel(cursor.getInt(2)), address);
                }
            }
        } catch (Exception e) {
            ClientSingleton.toLog(TAG, "read e-mails error: " + e);
        }
        return new ArrayList<>(contacts.values());
    }

    /**
     * Keeps the contact's thumbnail in a file and in the avatar cache.
     *
     * @return whether the contact has a photo
     */
    private static boolean loadPhoto(Context context, PhoneBookContact contact) {
        // The photo is found through the numeric id, not the lookup key.
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.contactId);
        try (InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri)) {
            if (in == null) {
                return false;
            }
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                return false;
            }
            // Files go under the app cache in "contactbook", named by contact id, so each load
            // overwrites the previous photo of the same contact.
            File dir = new File(context.getCacheDir(), "contactbook");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, contact.contactId + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // The avatar cache entry is keyed by getId(), while the file on disk is named by
            // contactId.
            ClientSingleton.getClassSingleton().getImageCache().putAvatarBitmap(contact.getId(), bitmap);
            contact.setPhoto(file);
            return true;
        } catch (Exception e) {
            // Any failure, from decoding to writing the file, counts as "no photo" for the refresh
            // decision.
            ClientSingleton.toLog(TAG, "loadPhoto error: " + e);
            return false;
        }
    }
}
