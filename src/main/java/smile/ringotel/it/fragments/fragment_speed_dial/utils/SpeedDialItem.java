/*
 * Wraps either a contact or a section title of the speed dial list and defines their order and
 * equality. Contact entries take name, number and state from their ContactInfo; title entries hold
 * a segment and a label read from resources when built. compareTo puts entries with a speed dial
 * number before those without, numbers in numeric order. equals and hashCode let a list tell when
 * an entry shows the same thing as before.
 */
package smile.ringotel.it.fragments.fragment_speed_dial.utils;

import java.util.Objects;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.ContactInfoObject;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.R;

/**
 * An entry of the speed dial tab: a speed dial or busy lamp contact, or the title of its section
 * (ContactInfoObject.SPEED_DIAL_SEGMENT or BLF_SEGMENT). Entries sort by their speed dial number,
 * numbers in numeric order, then by name.
 */
public class SpeedDialItem implements Comparable<SpeedDialItem> {

    private final ContactInfo contactInfo;
    /**
     * -1 for contact entries; for titles the segment, which is also their hash.
     */
    private final int segment;
    private final String label;

    public SpeedDialItem(ContactInfo contactInfo) {
        this.contactInfo = contactInfo;
        this.segment = -1;
        this.label = null;
    }

    public SpeedDialItem(int segment) {
        this.contactInfo = null;
        this.segment = segment;
        // BLF_SEGMENT gets the busy lamp title and any other value the contacts title; the client
        // singleton's resources must be available here.
        this.label = ClientSingleton.getClassSingleton().getResources().getString(
                segment == ContactInfoObject.BLF_SEGMENT ? R.string.speed_dial_blf : R.string.speed_dial_contacts);
    }

    public ContactInfo getContactInfo() {
        return contactInfo;
    }

    public int getSegment() {
        return segment;
    }

    public boolean isBlf() {
        return contactInfo != null && contactInfo.isBlf();
    }

    public boolean isCustomSpeedDial() {
        return contactInfo != null && contactInfo.isCustomSpeedDial();
    }

    public String getSpeedDialNumber() {
        return contactInfo == null ? null : contactInfo.getSpeedDialNumber();
    }

    @Override
    public int compareTo(SpeedDialItem other) {
        String number = getSpeedDialNumber();
        String otherNumber = other.getSpeedDialNumber();
        // For two different numbers: both all digits (1 to 18, always within long range) compare
        // as numbers, so "9" comes before "12"; digits-only comes before mixed text; two mixed
        // ones compare as text.
        if (number != null && otherNumber != null && !number.equals(otherNumber)) {
            boolean numeric = number.matches("\\d{1,18}");
            boolean otherNumeric = otherNumber.matches("\\d{1,18}");
            if (numeric && otherNumeric) {
                return Long.compare(Long.parseLong(number), Long.parseLong(otherNumber));
            }
            if (numeric != otherNumeric) {
                return numeric ? -1 : 1;
            }
            return number.compareTo(otherNumber);
        }
        // An entry with a number sorts before one without; titles never have a number.
        if (number == null && otherNumber != null) {
            return 1;
        }
        if (number != null && otherNumber == null) {
            return -1;
        }
        // Equal numbers, or none on both sides, fall back to the shown text, ignoring case.
        return toString().compareToIgnoreCase(other.toString());
    }

    /**
     * Two entries are equal when they show the same: the same section title, or the same contact
     * with the same name, number and state.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SpeedDialItem)) {
            return false;
        }
        SpeedDialItem other = (SpeedDialItem) o;
        // A title equals only a title of the same segment and never equals a contact entry.
        if (contactInfo == null || other.contactInfo == null) {
            return contactInfo == other.contactInfo && segment == other.segment;
        }
        return contactInfo.equals(other.contactInfo)
                && toString().equals(other.toString())
                && Objects.equals(getSpeedDialNumber(), other.getSpeedDialNumber())
                && contactInfo.getState() == other.contactInfo.getState();
    }

    @Override
    public int hashCode() {
        // Uses only the contact or the segment, both also compared by equals, so equal entries
        // share a hash.
        return contactInfo == null ? segment : contactInfo.hashCode();
    }

    @Override
    public String toString() {
        return contactInfo == null ? label : contactInfo.toString();
    }
}
