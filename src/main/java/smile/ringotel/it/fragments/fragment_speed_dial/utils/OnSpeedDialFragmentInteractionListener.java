package smile.ringotel.it.fragments.fragment_speed_dial.utils;

import smile.cti.client.ContactInfo;

/**
 * The screen hosting the speed dial list.
 */
public interface OnSpeedDialFragmentInteractionListener {

    void onMakeSpeedDialCall(ContactInfo contactInfo);

    void onLongPressSpeedDial(ContactInfo contactInfo);
}
