package smile.android.api.audio.call.removefromconference;

import smile.cti.client.ContactInfo;

/**
 * Actions on a participant row of the remove-from-conference list.
 */
public interface OnInteractionListener {

    void onRemoveFromConference(ContactInfo contactInfo);

    void onOpenChat(ContactInfo contactInfo);
}
