/*
 * Models one row of a contact list: either a wrapped ContactInfo or a header or group row that has
 * only a label. Each constructor passes a name and a mode number to BaseInfoObject: 7 for the
 * empty constructor, 2 for header and contact rows, and 8 for named groups. update copies cached
 * fields from a ContactInfo. Several getters, including getStatus, getUserID, isFavorite,
 * isMemberOfList and isParkingSlot, query the live ContactInfo or the client singleton instead of
 * those cached fields. addSearchText builds searchData from the description, extension, phone and
 * detail values that match the typed text, and hashCode follows the wrapped contact.
 */
package smile.android.api.util.diffutils;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import smile.android.api.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.contactdetails.TypeConstantsRT;
import smile.cti.client.ContactInfo;

public class ContactInfoObject extends BaseInfoObject {

    /**
     * INDEXES_SIZE matches the four map indexes 0 to 3; the segment constants from 5 to 9 lie
     * outside that range.
     */
    public final static int INDEXES_SIZE = 4;
    public final static int PARKING_SLOTS_MAP = 0;
    public final static int FAVORITES_MAP = 1;
    public final static int MEMBERS_MAP = 2;
    public final static int OTHERS_MAP = 3;
    public final static int SPEED_DIAL_SEGMENT = 5;
    public final static int BLF_SEGMENT = 6;
    public final static int CONTACTS_SEGMENT = 7;
    public final static int CONTACTS_GROUP_SEGMENT = 8;
    public final static int CONTACTS_FAVORITE_SEGMENT = 9;

    public String tag;
    private String userId;
    private String number;
    private String groupName="";
    private String label;
    private String speedDialNumber;
    private boolean isPhone;
    private int status;
    private int state;
    private boolean isCustomSpeedDial;
    private boolean isServiceContact;
    private boolean isSpeedDial;
    private boolean isBlf;
    private ContactInfo contactInfo;
    private List<ContactInfo> parties = new ArrayList<>();
    private String searchData = "";
    private String inputText = ""; //Текст который ввели

    /**
     * Leaves every field at its default, so label, userId and contactInfo are null.
     */
    public ContactInfoObject() {
        super("", 7);
    }

    public ContactInfoObject(int group) {
        super("", 2);
        userId = "";
        label = "";
        // Values without a case, such as 4 or CONTACTS_SEGMENT through CONTACTS_FAVORITE_SEGMENT,
        // keep the empty label. contactInfo stays null, so toString returns this label.
        switch (group) {
            case PARKING_SLOTS_MAP:
                label = ClientSingleton.getClassSingleton().getResources().getString(R.string.contact_title_parking);
                break;
            case FAVORITES_MAP:
                label = ClientSingleton.getClassSingleton().getResources().getString(R.string.contact_title_favorite);
                break;
            case MEMBERS_MAP:
                label = ClientSingleton.getClassSingleton().getResources().getString(R.string.contact_title_authorized);
                break;
            case OTHERS_MAP:
                label = ClientSingleton.getClassSingleton().getResources().getString(R.string.contact_title_phones);
                break;
            case SPEED_DIAL_SEGMENT:
                label = ClientSingleton.getClassSingleton().getResources().getString(R.string.speed_dial_contacts);
                break;
            case BLF_SEGMENT:
                label = ClientSingleton.getClassSingleton().getResources().getString(R.string.speed_dial_blf);
                break;
        }
    }

    public ContactInfoObject(String group) {
        // For a named group the base name, the label and groupName are all the same string.
        super(group, 8);
        this.label = group;
        this.groupName = group;
    }

    public ContactInfoObject(ContactInfo contactInfo) {
        super(contactInfo.toString(), 2);
        // The null check in update only matters for later calls; this constructor has already
        // called contactInfo.toString().
        update(contactInfo);
    }

    @Override
    public int getMode() {
        return super.getMode();
    }

    public String getTag() {
        return tag;
    }

    /**
     * Returns tag, the same value as getTag.
     */
    public String getGroupId() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isServiceContact() {
        return isServiceContact;
    }

    public void setServiceContact(boolean serviceContact) {
        isServiceContact = serviceContact;
    }

    public List<ContactInfo> getParties() {
        return parties;
    }

    public void setParties(List<ContactInfo> parties) {
        this.parties = parties;
    }

    public void update(ContactInfo _contactInfo) {
        // A null contact is ignored and every previously copied value is kept.
        if(_contactInfo == null) return;
        this.contactInfo = _contactInfo;
        this.number = contactInfo.getNumber();
        this.status = contactInfo.getStatus();
        this.state = contactInfo.getState();
        this.userId = ClientSingleton.getClassSingleton().getUserID(contactInfo);
        // isPhone is true only when the "kind" property equals "phone" exactly.
        this.isPhone = (null != contactInfo.getProperty("kind") && contactInfo.getProperty("kind").equals("phone"));
        // groupName is overwritten with the contact's description on every update.
        this.groupName  = contactInfo.getDescription();
        this.isBlf = contactInfo.isBlf();
        this.isSpeedDial = contactInfo.isSpeedDial();
        this.isCustomSpeedDial = contactInfo.isCustomSpeedDial();
        this.speedDialNumber = contactInfo.getSpeedDialNumber();
    }

    public boolean isHideLine(){
        // True only when the base mode is 0; none of the constructors here passes 0.
        return getMode() == 0;
    }

    public ContactInfo getContactInfo() {
        return this.contactInfo;
    }

    public String getNumber() {
        return number;
    }

    public int getState() {
        return state;
    }

    public int getStatus() {
        // Ignores the cached status field and asks the singleton on each call.
        return ClientSingleton.getClassSingleton().getContactStatus(contactInfo); }

    public boolean isFavorite() {
        // This getter and isParkingSlot dereference contactInfo, so they need a contact-backed
        // object.
        return contactInfo.isFavorite();
    }

    public boolean isMemberOfList() { return  ClientSingleton.getClassSingleton().isMemberOfList(contactInfo);}

    @Override
    public int hashCode() {
        // Contact rows hash like their ContactInfo, so two objects wrapping the same contact share
        // a hash code; other rows use the base hash.
        return (contactInfo != null ? contactInfo.hashCode() : super.hashCode());
    }
    public String getUserID() { return ClientSingleton.getClassSingleton().getUserID(contactInfo); }

    public boolean isPhone() {
        return isPhone;
    }

    public void setGroupName(String groupName) {
        // Keeps groupName, label and the base name in step.
        this.groupName = groupName;
        setLabel(groupName);
        setName(groupName);
    }
    public String getGroupName(){ return  groupName;}

    public boolean isParkingSlot() {return contactInfo.isSlot(); }

    public boolean isBlf() {
        return isBlf;
    }

    public boolean isSpeedDial() {
        return isSpeedDial;
    }

    public String getSpeedDialNumber() {
        return speedDialNumber;
    }

    public boolean isCustomSpeedDial() {
        return isCustomSpeedDial;
    }

    @Override
    public String toString() {
        return contactInfo == null ?  label : contactInfo.toString();
    }

    public String getSearchData() {
        return searchData;
    }

    public String getInputText(){
        return inputText;
    }

    public void clearSearchData(){
        // Resets both the stored input and the built text to empty strings.
        inputText="";
        searchData="";
    }

    public void setSearchData(String searchData) {
        this.searchData = searchData;
    }

    /**
     * addExtension returns null only when there is no contact; in that case only inputText changes
     * and searchData keeps its old value.
     */
    public void addSearchText(String inputText) {
        this.inputText = inputText;
        Pair<String, String> pair = addExtension(contactInfo, inputText);
        if( null == pair) {
            return;
        }
        ArrayList<ContactInfo.Detail> allDetails = new ArrayList<ContactInfo.Detail>(contactInfo.getPhoneDetails());
        addDetailPane(contactInfo, allDetails, inputText, pair);
    }

    private Pair<String, String> addExtension(ContactInfo contactInfo, String inputText) {
        if(null == contactInfo){
            return null;
        }
        // Returns an (extension, phone) pair. The extension comes from the "extension" property,
        // falling back to "ext" when that is absent or empty. An empty input matches every value,
        // because every string contains "".
        Optional<String> maybeExtension = Optional.ofNullable((String) contactInfo.getProperty("extension"));
        String phone = contactInfo.getNumber();
        String extension = "";
        // The number is shown only when it differs from the user id and matches the input
        if(null == phone || ClientSingleton.getClassSingleton().getUserID(contactInfo).equals(phone) || !phone.contains(inputText)) {
            phone = "";
        }
        String value;
        if(maybeExtension.isPresent()) value = maybeExtension.get();
        else value = "";
        // Example: number "5551234", extension "12" and input "12". Both values contain "12", so
        // the extension becomes the localized ext label + " : 12", and for a non-user the phone
        // gains the localized phone label.
        if(value.isEmpty()) {
            Optional<String> maybeExt = Optional.ofNullable((String) contactInfo.getProperty("ext"));
            if(maybeExt.isPresent()) value = maybeExt.get();
        }
        if(!value.isEmpty() && value.contains(inputText)){
            String label = ClientSingleton.getApplicationContext().getString(ClientSingleton.getClassSingleton().getStringResourceId("menu_contact_ext"));
            extension = label + " : " + value;
        }else extension = value;
        // A user contact never gets the phone label, and neither does a phone equal to the
        // extension.
        if(!contactInfo.isUser() && !phone.isEmpty() && !extension.isEmpty() && !extension.equals(phone)){
            String label = ClientSingleton.getApplicationContext().getString(ClientSingleton.getClassSingleton().getStringResourceId("menu_contact_phone"));
            phone = label + " : " + phone;
        }
        return new Pair<>(extension, phone);
    }

    private void addDetailPane(ContactInfo contactInfo, List<ContactInfo.Detail> details, String inputText, Pair<String,String> ext) {
        StringBuilder builder = new StringBuilder();
        // The description must start with the input, comparing both lowercased. Extension and phone
        // match case-sensitively, while details match
        // case-insensitively anywhere.
        if(null != contactInfo.getDescription()
                && contactInfo.getDescription().toLowerCase().startsWith(inputText.toLowerCase())  ) builder.append(contactInfo.getDescription()).append("\n");
        // Each part that passes the test becomes its own line, in this order: description,
        // extension, phone, then details.
        if(!ext.first.isEmpty() && ext.first.contains(inputText) ) builder.append(ext.first).append("\n");
        if(!ext.second.isEmpty() && ext.second.contains(inputText) ) builder.append(ext.second).append("\n");
        TypeConstantsRT.getDetails(details, contactInfo).forEach(detailValue->{
            String _value = detailValue.getValue();
            if(null != _value && !_value.isEmpty()) {
                if(_value.toLowerCase().contains(inputText.toLowerCase())) {
                    // Each matching detail is written as its label + " : " + its value.
                    builder.append(detailValue.getLabel()).append(" : ").append(detailValue.getValue()).append("\n");
                }
            }
        });
        // An empty builder is skipped so charAt is never called at index -1; otherwise only the
        // last trailing newline is removed.
        if(builder.toString().isEmpty()) {
        } else if(String.valueOf(builder.charAt(builder.length()-1)).equals("\n")) builder.deleteCharAt(builder.length()-1);
        searchData = builder.toString();
    }

}
