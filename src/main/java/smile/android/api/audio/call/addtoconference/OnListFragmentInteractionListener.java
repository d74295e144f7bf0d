package smile.android.api.audio.call.addtoconference;

import android.content.Intent;

import smile.cti.client.ContactInfo;

/**
 * The screen that hosts the add-to-call contact lists (AddToConferenceActivity). A tap on a
 * contact hands over an Intent that holds the contact under "contactId"; in conference mode rows
 * are checked instead.
 */
public interface OnListFragmentInteractionListener {

    void onTransferCall(Intent intent);

    void onListLongClickFragmentInteraction(ContactInfo contactInfo);

    boolean isConferenceMode();

    boolean isChecked(ContactInfo contactInfo);

    void setChecked(ContactInfo contactInfo, int position, boolean checked);
}
