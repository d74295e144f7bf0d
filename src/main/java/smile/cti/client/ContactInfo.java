/*
 * Models one address-book entry: a contact or user built from a server map, holding identity
 * fields, presence state, status flags and two lists of labelled Detail values, one from the
 * user's own profile and one kept as custom entries. Maps arrive through the constructors or
 * updateProperties, where setProperty routes each key into a field or rebuilds the detail lists,
 * while the properties map keeps the raw values that many getters read before falling back to the
 * details. Detail is an inner class, so each instance reads and writes this contact's userid,
 * speed-dial flags, country code and owner flag. State, status, image and data changes are pushed
 * to registered ContactEventListeners while holding this object's monitor.
 */
package smile.cti.client;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import smile.util.CountryCodes;
import smile.util.Utils;

@SuppressWarnings("unchecked")
public class ContactInfo implements Comparable, Serializable, Cloneable {

    /**
     * Fixed so that serialized contacts stay readable while the field layout stays compatible.
     */
    static final long serialVersionUID = 2385198523581235015L;

    /**
     * Detail labels; Detail maps incoming labels to the spelling listed in KEYS, and its phone,
     * mobile, fax and email flags compare against these exact spellings, so a label that does not
     * normalize does not get those flags.
     */
    public static final String FIRSTNAME = "FirstName";
    public static final String LASTNAME = "LastName";
    public static final String NICKNAME = "NickName";
    public static final String FULLNAME = "FullName";
    public static final String BIRTHDAY = "Birthday";
    public static final String GENDER = "Gender";
    public static final String COUNTRY = "Country";
    public static final String CITY = "City";
    public static final String STREET = "Street";
    public static final String ADDRESS = "Address";
    public static final String POSTALCODE = "PostalCode";
    public static final String STATE = "State";
    public static final String LANGUAGE = "Language";
    public static final String POSITION = "Position";
    public static final String ORGANIZATION = "Organization";
    public static final String ABOUT = "About";
    public static final String PREFIX = "Prefix";
    public static final String SUFFIX = "Suffix";
    public static final String EMAIL = "Email";
    public static final String GROUP = "Group";
    public static final String PHONE = "Phone";
    public static final String MOBILE = "Mobile";
    public static final String FAX = "Fax";
    public static final String COMPANY = "Company";
    public static final String DEPARTMENT = "Department";
    public static final String JOBTITLE = "JobTitle";
    public static final String PRIVATEPHONE = "PrivatePhone";
    public static final String PRIVATEMOBILE = "PrivateMobile";
    public static final String PRIVATEEMAIL = "PrivateEmail";
    public static final String PRIVATEFAX = "PrivateFax";
    public static final String PRIVATEADDRESS = "PrivateAddress";
    public static final String PRIVATEWEB = "PrivateWeb";
    public static final String BUSINESSPHONE = "BusinessPhone";
    public static final String BUSINESSMOBILE = "BusinessMobile";
    public static final String BUSINESSEMAIL = "BusinessEmail";
    public static final String BUSINESSFAX = "BusinessFax";
    public static final String BUSINESSADDRESS = "BusinessAddress";
    public static final String BUSINESSWEB = "BusinessWeb";
    public static final String WEB = "Web";
    public static final String LINK = "Link";
    public static final String BRANCH = "Branch";
    public static final String SIP = "SIP";
    public static final String SOCIAL = "SocialNetwork";
    public static final String BALANCE = "Balance";
    public static final String TAGS = "Tags";

    /**
     * Keys looked up both as properties and as user-detail labels; a Detail labelled USERID is
     * never editable.
     */
    public static final String LOGIN = "login";
    public static final String USERID = "User ID";
    public static final String DISPLAYNAME = "displayname";

    /**
     * Visible detail labels in display priority: a Detail's priority is its index here
     * (Organization 0 through About 18), labels outside the list get Integer.MAX_VALUE and are
     * treated as hidden, and getNormalizedLabel restores the canonical case only for these labels.
     */
    public final static String[] KEYS = {
        ORGANIZATION,
        JOBTITLE,
        COMPANY,
        DEPARTMENT,
        POSITION,
        MOBILE,
        BUSINESSMOBILE,
        PRIVATEMOBILE,
        BUSINESSPHONE,
        PRIVATEPHONE,
        PHONE,
        SIP,
        EMAIL,
        BUSINESSEMAIL,
        PRIVATEEMAIL,
        WEB,
        FAX,
        ADDRESS,
        ABOUT
    };

    /**
     * Labels counted as messenger accounts; getMessengerDetails matches them case-sensitively, and
     * any one present lets canReceiveMessages return true.
     */
    public final static String[] MESSENGER_KEYS = {
        "FacebookMessenger",
        "Skype",
        "Viber",
        "Telegram"
    };

    /**
     * userStatus values: isAdmin, isChatbot and isSystem compare against them, and
     * Detail.isEditable refuses edits on contacts holding any of these four roles.
     */
    public static final int STATUS_USER_ADMIN = 126;
    public static final int STATUS_APPLICATION = 127;
    public static final int STATUS_APPLICATION_ADMIN = 128;
    public static final int STATUS_SYSTEM_ADMIN = 129;

    /**
     * status values; STATUS_FAVORITE is a bit OR-ed into the status by setFavorite rather than a
     * value of its own, and canReceiveMessages requires a status of at least STATUS_DISABLED.
     */
    public static final int STATUS_CONTACT = 0;
    public static final int STATUS_CHANNEL = 10;
    public static final int STATUS_APPROVED = 4;
    public static final int STATUS_REQUESTED = 1;
    public static final int STATUS_WAITING = 2;
    public static final int STATUS_WHITELIST = 5;
    public static final int STATUS_DISABLED = 3;
    public static final int STATUS_NOTAUTH = 0;
    public static final int STATUS_FAVORITE = 16;

    /**
     * Presence and call states. STATE_UNDEFINED marks an entry that is not a live user and makes
     * getDetail, getPrefix, getSuffix and getNumber prefer custom data; states from STATE_DIALING
     * up are call states that setState does not let replace STATE_CONNECTED.
     */
    public static final int STATE_UNDEFINED = -1;
    public static final int STATE_OFFLINE = 0;
    public static final int STATE_ONLINE = 1;
    public static final int STATE_AWAY = 2;
    public static final int STATE_BUSY = 3;
    public static final int STATE_INVISIBLE = 4;
    public static final int STATE_FOLLOWME = 5;
    public static final int STATE_DIALING = 6;
    public static final int STATE_RINGING = 7;
    public static final int STATE_CONNECTED = 8;

    /**
     * Set by the map constructors; when true every Detail created for this contact is editable
     * whatever its origin, except one labelled USERID.
     */
    private boolean owner;

    /**
     * Label to its index in KEYS, filled once at class load; Detail uses it for priority and
     * isHidden.
     */
    private static HashMap keys = new HashMap();
    static {
        for (int i = 0; i < KEYS.length; i++) {
            keys.put(KEYS[i], i);
        }
    }

    /**
     * Global id taken from id, oid or contactid; getId falls back to localid when it is null.
     */
    private String id;
    private String localid;
    /**
     * A Detail whose value equals this id at construction is flagged uid and writes its later
     * values back here.
     */
    private String userid;
    /**
     * speeddial, customsd and gsmdial are derived from hidden phone-sc, phone-sd, phone-em and
     * phone-en details, set when such a Detail is constructed and recomputed when update() rescans
     * the lists.
     */
    private String speeddial;
    private boolean customsd;
    private boolean gsmdial;
    /**
     * Extension from the ext property; getNumber and getPhoneNumbersList fall back to it.
     */
    private String number;
    /**
     * Starts undefined so a contact built without a state property is treated as a custom entry
     * until a state arrives.
     */
    private int state = STATE_UNDEFINED;
    private int userStatus;
    private long sttime;
    private long stime;
    private String note;
    /**
     * -1 means no status was reported: isCustom requires it and setFavorite refuses to run on it.
     */
    private int status = -1;
    /**
     * -1 means no image; update() only takes another contact's image when its timestamp is
     * greater.
     */
    private long imgdate = -1;
    private File imageFile;
    /**
     * userDetails are filled from the info map with non-editable Details, customDetails from
     * usinfo or contacts with editable ones.
     */
    private List<Detail> userDetails = new Vector<Detail>();
    private List<Detail> customDetails = new Vector<Detail>();
    /**
     * properties keeps every raw value setProperty accepted except settings, which is held
     * separately and written back only by getUserDetailsMap.
     */
    private Map settings;
    private Map links = new HashMap();
    private Map properties;
    /**
     * tags belong to the custom side, utags to the user side; both are rebuilt from Tags values
     * rather than stored as Details.
     */
    private List<String> tags = new Vector<String>();
    private List<String> utags = new Vector<String>();
    /**
     * Not serialized; readObject creates fresh empty instances so listeners and scratch values
     * never survive a round trip.
     */
    private transient Set<ContactEventListener> listeners = new HashSet<ContactEventListener>();
    private transient int conferenceState;
    private boolean updating;
    /**
     * When set, phone Details format their text with CountryCodes for this code in toString.
     */
    private String countryCode;
    private transient String conferenceStatus;
    private transient Map tmpvalues = new HashMap();
    /**
     * Stays 0 until setHash runs, which is exactly what isLocal reports.
     */
    private long hash;
    private List<Activity> activities = new Vector<Activity>();

    /**
     * Builds an empty contact known only by a local id, so isValid holds and getId returns that id
     * until a global id is set.
     */
    public static ContactInfo createContact(String localid) {
        ContactInfo contact = new ContactInfo();
        contact.setLocalId(localid);
        return contact;
    }

    /**
     * settings and properties must exist before any setProperty call, since setProperty writes
     * into both.
     */
    protected ContactInfo() {
        settings = new HashMap();
        properties = new HashMap();
    }

    protected ContactInfo(String userid) {
        this.userid = userid;
        settings = new HashMap();
        properties = new HashMap();
    }

    /**
     * Treats an empty user id as none, takes the first present of id, oid and contactid, then
     * passes every entry through setProperty, which may override id and userid again and build the
     * detail lists. userid is assigned before the loop so Details built from info or usinfo can
     * already compare their values against it and set their uid flag. The map's iteration order
     * decides which of several id keys is applied last.
     */
    protected ContactInfo(String userid, Map values, boolean owner) {
        this.owner = owner;
        this.userid = userid;
        if ("".equals(this.userid)) {
            this.userid = null;
        }
        id = (String) values.get("id");
        if (id == null) {
            id = (String) values.get("oid");
        }
        if (id == null) {
            id = (String) values.get("contactid");
        }
        settings = new HashMap();
        properties = new HashMap();
        Iterator i = values.keySet().iterator();
        while (i.hasNext()) {
            String key = (String) i.next();
            setProperty(key, values.get(key));
        }
    }

    /**
     * defaultReadObject leaves transient fields null and does not run field initializers, so
     * listeners and tmpvalues are recreated here, and any list or map missing from the serialized
     * form is replaced by an empty one to keep later calls from failing on null.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        listeners = new HashSet<ContactEventListener>();
        tmpvalues = new HashMap();
        if (activities == null) {
            activities = new Vector<Activity>();
        }
        if (tags == null) {
            tags = new Vector<String>();
        }
        if (utags == null) {
            utags = new Vector<String>();
        }
        if (links == null) {
            links = new HashMap();
        }
        if (settings == null) {
            settings = new HashMap();
        }
    }

    protected ContactInfo(Map info) {
        this(info, false);
    }

    /**
     * Takes the user id from the map's own userid key.
     */
    protected ContactInfo(Map info, boolean owner) {
        this((String) info.get("userid"), info, owner);
    }

    protected ContactInfo(String userid, Map info) {
        this(userid, info, false);
    }

    /**
     * Replaces userDetails from a server map. A List under Tags becomes utags, a List under Link
     * has its title/value maps merged into links, and any other List yields one Detail per
     * element; a settings Map replaces the settings field; any other value becomes a single
     * Detail. Example: {Email: [a@x, b@x], City: Rome} gives two Email details and one City
     * detail. links is merged into, not cleared, and every Detail here is created as a user
     * detail, so it is editable only when owner is set.
     */
    protected void buildUserDetails(Map info) {
        userDetails.clear();
        Iterator iterator = info.keySet().iterator();
        while (iterator.hasNext()) {
            String label = (String) iterator.next();
            Object value = info.get(label);
            if (value instanceof List) {
                List values = (List) value;
                if (label.equalsIgnoreCase(TAGS)) {
                    utags = new Vector<String>(values);
                } else if (label.equalsIgnoreCase(LINK)) {
                    for (int i = 0; i < values.size(); i++) {
                        Map map = (Map) values.get(i);
                        links.put(map.get("title"), map.get("value"));
                    }
                } else {
                    for (int i = 0; i < values.size(); i++) {
                        Detail detail = new Detail(label, values.get(i), true);
                        userDetails.add(detail);
                    }
                }
            } else if (label.equals("settings")) {
                if (value instanceof Map) {
                    settings = (Map) value;
                }
            } else {
                Detail detail = new Detail(label, value, true);
                userDetails.add(detail);
            }
        }
    }

    /**
     * Same routing as buildUserDetails but for customDetails: Tags lists go to tags, Details are
     * created editable, and a settings key becomes an ordinary detail instead of replacing the
     * settings map.
     */
    protected void buildCustomDetails(Map info) {
        customDetails.clear();
        Iterator iterator = info.keySet().iterator();
        while (iterator.hasNext()) {
            String label = (String) iterator.next();
            Object value = info.get(label);
            if (value instanceof List) {
                List values = (List) value;
                if (label.equalsIgnoreCase(TAGS)) {
                    tags = new Vector<String>(values);
                } else if (label.equalsIgnoreCase(LINK)) {
                    for (int i = 0; i < values.size(); i++) {
                        Map map = (Map) values.get(i);
                        links.put(map.get("title"), map.get("value"));
                    }
                } else {
                    for (int i = 0; i < values.size(); i++) {
                        Detail detail = new Detail(label, values.get(i));
                        customDetails.add(detail);
                    }
                }
            } else {
                Detail detail = new Detail(label, value);
                customDetails.add(detail);
            }
        }
    }

    /**
     * Merges rather than rebuilds: each key updates the first user detail with that label or
     * appends a new one, and other existing details stay untouched.
     */
    protected void updateUserDetails(Map info) {
        Iterator iterator = info.keySet().iterator();
        while (iterator.hasNext()) {
            String label = (String) iterator.next();
            Object value = info.get(label);
            setUserDetail(label, value);
        }
    }

    /**
     * Rebuilds customDetails from the usinfo map last stored by setProperty, dropping local
     * changes made since; does nothing when no usinfo was ever received.
     */
    public void restoreCustomDetails() {
        Map map = (Map) properties.get("usinfo");
        if (map != null) {
            buildCustomDetails(map);
        }
    }

    /**
     * Returns the live map, so callers' changes affect this contact directly.
     */
    protected Map getLinks() {
        return links;
    }

    protected Map getSettings() {
        return settings;
    }

    public Set<ContactEventListener> getContactEventListeners() {
        return listeners;
    }

    /**
     * Both methods lock the same monitor the notify methods hold while iterating, so the set does
     * not change under a notification.
     */
    public synchronized void addListener(ContactEventListener l) {
        listeners.add(l);
    }

    public synchronized void removeListener(ContactEventListener l) {
        listeners.remove(l);
    }

    protected File getImageFile() {
        return imageFile;
    }

    public boolean hasAvatar() {
        return imageFile != null;
    }

    /**
     * Falls back from the name property to the display name, the first plus last name, then the
     * login; never returns null, giving an empty string when all are missing.
     */
    public String getName() {
        String name = (String) properties.get("name");
        if (name == null || name.length() == 0) {
            name = getDisplayName();
        }
        if (name == null || name.length() == 0) {
            name = getFullName();
        }
        if (name == null || name.length() == 0) {
            name = getUsername();
        }
        return name == null ? "" : name;
    }

    /**
     * Joins the available parts with one space: Ann and Lee give "Ann Lee", an empty first name
     * with Lee gives "Lee", and both empty give null. getFirstNameDetail never returns null, so
     * reading value directly is safe here.
     */
    public String getFullName() {
        String name = (String) getFirstNameDetail().value;
        String lastName = (String) getLastNameDetail().value;
        if (name == null || name.length() <= 0) {
            if (lastName == null || lastName.length() <= 0) {
                name = null;
            } else {
                name = lastName;
            }
        } else {
            if (lastName != null && lastName.length() > 0) {
                name += " " + lastName;
            }
        }
        return name;
    }

    public String getFirstName() {
        return (String) getFirstNameDetail().value;
    }

    public String getLastName() {
        return (String) getLastNameDetail().value;
    }

    /**
     * The displayname property wins; the user detail is read only when the property is missing or
     * empty.
     */
    public String getDisplayName() {
        String name = (String) properties.get(DISPLAYNAME);
        if (name == null || name.length() == 0) {
            Detail du = getUserDetail(DISPLAYNAME);
            if (du != null) {
                name = du.toString();
            }
        }
        return name;
    }

    /**
     * Case-insensitive prefix match over the name property, first name, last name, display name
     * and the login user detail, in that order; "jo" matches "John" but not "Jon-Jo"'s inner part.
     * Returns false when none start with the pattern.
     */
    public boolean matches(String pattern) {
        String str = (String) properties.get("name");
        if (str != null && str.toLowerCase().startsWith(pattern.toLowerCase())) {
            return true;
        }
        String firstname = (String) getFirstNameDetail().value;
        if (firstname != null && firstname.toLowerCase().startsWith(pattern.toLowerCase())) {
            return true;
        }
        String lastname = (String) getLastNameDetail().value;
        if (lastname != null && lastname.toLowerCase().startsWith(pattern.toLowerCase())) {
            return true;
        }
        str = getDisplayName();
        if (str != null && str.toLowerCase().startsWith(pattern.toLowerCase())) {
            return true;
        }
        Detail du = getUserDetail("login");
        if (du != null) {
            str = du.toString();
            if (str != null && str.toLowerCase().startsWith(pattern.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects every number containing the pattern as a substring: the extension (ext as
     * fallback), then normalized phone numbers of user and custom details. Each match is followed
     * by a space, so "12" against extension 1200 and a detail 5512 gives "1200 5512 "; no match
     * gives "".
     */
    public String findPhoneNumbers(String pattern) {
        String number = (String) properties.get("extension");
        if (number == null) {
            number = (String) properties.get("ext");
        }
        String result = "";
        if (number != null && number.contains(pattern)) {
            result += number + " ";
        }
        for (int i = 0; i < userDetails.size(); i++) {
            Detail d = userDetails.get(i);
            if (d.isPhoneNumber()) {
                if (d.pn.contains(pattern)) {
                    result += d.pn + " ";
                }
            }
        }
        for (int i = 0; i < customDetails.size(); i++) {
            Detail d = customDetails.get(i);
            if (d.isPhoneNumber()) {
                if (d.pn.contains(pattern)) {
                    result += d.pn + " ";
                }
            }
        }
        return result;
    }

    /**
     * Joins country and city with a comma: Spain and Madrid give "Spain, Madrid", a missing
     * country gives just the city, and both missing give null.
     */
    public String getLocation() {
        Detail countryDetail = getUserDetail(COUNTRY);
        Detail cityDetail = getUserDetail(CITY);
        String location = countryDetail == null ? null : (String) countryDetail.value;
        String city = cityDetail == null ? null : (String) cityDetail.value;
        if (location == null || location.length() <= 0) {
            if (city == null || city.length() <= 0) {
                location = null;
            } else {
                location = city;
            }
        } else {
            if (city != null && city.length() > 0) {
                location += ", " + city;
            }
        }
        return location;
    }

    /**
     * The created user detail is expected to hold epoch milliseconds as a Number, formatted in the
     * default locale's medium date style; a non-number value throws ClassCastException.
     */
    public String getCreated() {
        Detail d = getUserDetail("created");
        if (d == null) {
            return "";
        }
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(
                ((Number) d.getValue()).longValue()));
    }

    /**
     * The Birthday property wins over the user detail; a Number is treated as epoch milliseconds
     * and formatted as a medium date, anything else is returned as its text.
     */
    public String getBirthday() {
        Object value = properties.get(BIRTHDAY);
        if (value == null) {
            Detail d = getUserDetail(BIRTHDAY);
            if (d == null) {
                return null;
            } else {
                value = d.getValue();
            }
        }
        if (value instanceof Number) {
            return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(
                    ((Number) value).longValue()));
        } else {
            return value.toString();
        }
    }

    /**
     * Reads only the user detail and requires it to be a Number of epoch milliseconds.
     */
    public Date getBirthdayDate() {
        Detail d = getUserDetail(BIRTHDAY);
        if (d == null) {
            return null;
        }
        return new Date(((Number) d.getValue()).longValue());
    }

    /**
     * Stores milliseconds as a Long user detail, updating the first Birthday detail if present.
     */
    public void setBirthdayDate(Date date) {
        Detail d = getUserDetail(BIRTHDAY);
        if (d == null) {
            d = new Detail(BIRTHDAY, Long.valueOf(date.getTime()), true);
            userDetails.add(d);
        } else {
            d.setValue(date.getTime());
        }
    }

    /**
     * A numeric Gender property wins; otherwise the user detail must hold a Number, and a missing
     * detail gives 0.
     */
    public int getGenderValue() {
        Object value = properties.get(GENDER);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        Detail d = getUserDetail(GENDER);
        if (d == null) {
            return 0;
        }
        return ((Number) d.getValue()).intValue();
    }

    public void setGenderValue(int value) {
        Detail d = getUserDetail(GENDER);
        if (d == null) {
            d = new Detail(GENDER, Integer.valueOf(value), true);
            userDetails.add(d);
        } else {
            d.setValue(value);
        }
    }

    /**
     * The Country property wins over the user detail; since setCountry only writes the detail, a
     * Country property still takes precedence on the next read.
     */
    public String getCountry() {
        Object value = properties.get(COUNTRY);
        if (value != null) {
            return value.toString();
        }
        Detail d = getUserDetail(COUNTRY);
        if (d == null) {
            return null;
        } else {
            return d.toString();
        }
    }

    public void setCountry(String value) {
        setUserDetail(COUNTRY, value);
    }

    /**
     * Same precedence as getCountry: a Language property hides whatever setLanguage writes to the
     * user detail.
     */
    public String getLanguage() {
        Object value = properties.get(LANGUAGE);
        if (value != null) {
            return value.toString();
        }
        Detail d = getUserDetail(LANGUAGE);
        if (d == null) {
            return null;
        } else {
            return d.toString();
        }
    }

    public void setLanguage(String value) {
        setUserDetail(LANGUAGE, value);
    }

    /**
     * Picks one line to describe the contact. The group property wins outright; then the first
     * non-empty Organization or Company, searching custom details before user details. Otherwise
     * Department, About and JobTitle/Position are collected, custom values taking precedence over
     * user values, and returned in the order department, about, title, skipping empty ones.
     * Example: custom JobTitle "Manager" and user Department "Sales" give "Sales". Returns null
     * when nothing fits.
     */
    public String getDescription() {
        String value = (String) properties.get("group");
        if (value != null) {
            return value;
        }
        String org = null;
        String about = null;
        String title = null;
        String dep = null;
        for (int i = 0; i < customDetails.size(); i++) {
            Detail d = customDetails.get(i);
            if (ORGANIZATION.equalsIgnoreCase(d.getLabel()) || COMPANY.equalsIgnoreCase(d.getLabel())) {
                if (!d.toString().isEmpty()) {
                    return d.toString();
                }
            } else if (DEPARTMENT.equalsIgnoreCase(d.getLabel())) {
                dep = d.toString();
            } else if (JOBTITLE.equalsIgnoreCase(d.getLabel()) || POSITION.equalsIgnoreCase(d.getLabel())) {
                title = d.toString();
            } else if (ABOUT.equalsIgnoreCase(d.getLabel())) {
                about = d.toString();
            }
        }
        for (int i = 0; i < userDetails.size(); i++) {
            Detail d = userDetails.get(i);
            if (ORGANIZATION.equalsIgnoreCase(d.getLabel()) || COMPANY.equalsIgnoreCase(d.getLabel())) {
                if (!d.toString().isEmpty()) {
                    return d.toString();
                }
            } else if (DEPARTMENT.equalsIgnoreCase(d.getLabel())) {
                if (dep == null) {
                    dep = d.toString();
                }
            } else if (JOBTITLE.equalsIgnoreCase(d.getLabel()) || POSITION.equalsIgnoreCase(d.getLabel())) {
                if (title == null) {
                    title = d.toString();
                }
            } else if (ABOUT.equalsIgnoreCase(d.getLabel())) {
                if (about == null) {
                    about = d.toString();
                }
            }
        }
        if (dep != null && !dep.isEmpty()) {
            return dep;
        }
        if (about != null && !about.isEmpty()) {
            return about;
        }
        if (title != null && !title.isEmpty()) {
            return title;
        }
        return null;
    }

    /**
     * A missing About detail yields a fresh empty one that is not added to userDetails, so changes
     * to it are kept only if the caller adds it.
     */
    public Detail getDescriptionDetail() {
        Detail d = getUserDetail(ABOUT);
        if (d == null) {
            d = new Detail(ABOUT, "");
        }
        return d;
    }

    /**
     * All three go through getDetail and therefore never return null.
     */
    public Detail getFirstNameDetail() {
        return getDetail(FIRSTNAME);
    }

    public Detail getLastNameDetail() {
        return getDetail(LASTNAME);
    }

    public Detail getGroupNameDetail() {
        return getDetail(GROUP);
    }
    
    /**
     * Always returns a new list: a List property is copied element by element, a scalar is
     * wrapped, and a missing key gives an empty list.
     */
    public List getList(String key) {
        List vector = new Vector();
        Object value = properties.get(key);
        if (value instanceof List) {
            List list = (List) value;
            for (int i = 0; i < list.size(); i++) {
                vector.add(list.get(i));
            }
        } else if (value != null) {
            vector.add(value);
        }
        return vector;
    }

    /**
     * Returns the live map; writing to it bypasses setProperty, so fields such as id, state and
     * the detail lists are not updated.
     */
    public Map getProperties() {
        return properties;
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    /**
     * Returns a copy for a Map value, wraps a scalar under its own key, and returns an empty map
     * when the key is missing, so callers can modify the result freely.
     */
    protected Map getPropertiesMap(String key) {
        Object value = properties.get(key);
        if (value == null) {
            return new HashMap();
        } else if (value instanceof Map) {
            return new HashMap((Map) value);
        } else {
            Map map = new HashMap();
            map.put(key, value);
            return map;
        }
    }

    /**
     * Unlike getList, a missing key gives null and a List value is returned as the stored
     * instance, not a copy.
     */
    protected List getPropertiesList(String key) {
        Object value = properties.get(key);
        if (value == null) {
            return null;
        } else if (value instanceof List) {
            return (List) value;
        } else {
            List list = new Vector();
            list.add(value);
            return list;
        }
    }

    /**
     * The login property wins; the login user detail is consulted only when the property is
     * absent.
     */
    public String getUsername() {
        String value = (String) properties.get("login");
        if (value == null) {
            Detail du = getUserDetail(LOGIN);
            if (du != null) {
                value = du.toString();
            }
        }
        return value;
    }

    public String getOwnerId() {
        return (String) getProperty("ownerid");
    }

    public List<Map> getUserInfo() {
        return (List) properties.get("props");
    }

    public List<Detail> getUserInfoDetails() {
        return getUserInfoDetails(null);
    }

    /**
     * Turns the props list of maps into Details using label (or image when label is missing) and
     * text. An entry whose lang differs from the requested one is skipped, but entries without
     * lang, or any entry when lang is null, are kept. Returns null when props is missing or empty.
     */
    public List<Detail> getUserInfoDetails(String lang) {
        List<Map> info = (List) properties.get("props");
        if (info != null && !info.isEmpty()) {
            List<Detail> list = new ArrayList<Detail>();
            for (int i = 0; i < info.size(); i++) {
                Map map = info.get(i);
                String language = (String) map.get("lang");
                if (language != null && lang != null && !language.equals(lang)) {
                    continue;
                }
                String label = (String) map.get("label");
                if (label == null) {
                    label = (String) map.get("image");
                }
                String value = (String) map.get("text");
                Detail d = new Detail(label, value);
                list.add(d);
            }
            return list;
        } else {
            return null;
        }
    }

    public List<Detail> getUserDetails() {
        return userDetails;
    }

    /**
     * Returns every user detail with the label, compared case-insensitively, in list order.
     */
    public List getUserDetails(String label) {
        Vector vector = new Vector();
        for (int i = 0; i < userDetails.size(); i++) {
            Detail d = userDetails.get(i);
            if (label.equalsIgnoreCase(d.getLabel())) {
                vector.add(d);
            }
        }
        return vector;
    }

    /**
     * Tags has no stored Detail, so a synthesized one is built from utags; otherwise the first
     * case-insensitive label match is returned, or null.
     */
    public Detail getUserDetail(String label) {
        if (label.equalsIgnoreCase(TAGS)) {
            return getUserTagsDetail();
        }
        for (int i = 0; i < userDetails.size(); i++) {
            Detail d = userDetails.get(i);
            if (label.equalsIgnoreCase(d.getLabel())) {
                return d;
            }
        }
        return null;
    }

    /**
     * Tags text is parsed back into utags; any other label updates the first matching detail or
     * appends a new user detail, so repeated labels keep only their first entry changed.
     */
    public void setUserDetail(String label, Object value) {
        if (label.equalsIgnoreCase(TAGS)) {
            utags = toTags(value.toString());
        } else {
            Detail d = getUserDetail(label);
            if (d == null) {
                d = new Detail(label, value, true);
                userDetails.add(d);
            } else {
                d.setValue(value);
            }
        }
    }

    /**
     * checkUpdate recomputes the normalized number of a phone detail before it is stored, so
     * number lookups see the current value.
     */
    public void addUserDetail(Detail d) {
        d.checkUpdate();
        userDetails.add(d);
    }

    /**
     * The two-argument Detail constructor marks it as non-user, so unlike setUserDetail this
     * detail is editable.
     */
    public void addUserDetail(String label, Object value) {
        Detail d = new Detail(label, value);
        userDetails.add(d);
    }

    /**
     * Removal uses Detail.equals, so the first detail with the same label and text (or normalized
     * number) is removed, not necessarily this instance.
     */
    public void removeUserDetail(Detail d) {
        userDetails.remove(d);
    }

    /**
     * Tags entries are diverted into utags and the rest replace userDetails; the filtered copy is
     * built first so details can be passed in from userDetails itself without being lost by the
     * clear.
     */
    public void setUserDetails(List<Detail> details) {
        List<Detail> list = new ArrayList<Detail>();
        for (int i = 0; i < details.size(); i++) {
            Detail d = details.get(i);
            if (d.getLabel().equalsIgnoreCase(TAGS)) {
                utags = toTags(d.toString());
            } else {
                list.add(d);
            }
        }
        userDetails.clear();
        userDetails.addAll(list);
    }

    public List<Detail> getCustomDetails() {
        return customDetails;
    }

    /**
     * Tags entries go into tags; clearing first means passing customDetails itself would empty it
     * before the loop reads it.
     */
    public void setCustomDetails(List<Detail> details) {
        customDetails.clear();
        for (int i = 0; i < details.size(); i++) {
            Detail d = details.get(i);
            if (d.getLabel().equalsIgnoreCase(TAGS)) {
                tags = toTags(d.toString());
            } else {
                customDetails.add(d);
            }
        }
    }

    /**
     * Removes every custom detail with the label, walking backwards so removals do not shift
     * indices still to be visited, then appends one detail per value in order.
     */
    public void setCustomDetails(String label, List values) {
        for (int i = customDetails.size() - 1; i >= 0; i--) {
            if (label.equalsIgnoreCase(customDetails.get(i).getLabel())) {
                customDetails.remove(i);
            }
        }
        for (int i = 0; i < values.size(); i++) {
            addCustomDetail(label, values.get(i));
        }
    }

    public List getCustomDetails(String label) {
        Vector vector = new Vector();
        for (int i = 0; i < customDetails.size(); i++) {
            Detail d = customDetails.get(i);
            if (label.equalsIgnoreCase(d.getLabel())) {
                vector.add(d);
            }
        }
        return vector;
    }

    /**
     * Mirrors getUserDetail: Tags is synthesized from tags, otherwise the first case-insensitive
     * match or null.
     */
    public Detail getCustomDetail(String label) {
        if (label.equalsIgnoreCase(TAGS)) {
            return getCustomTagsDetail();
        }
        for (int i = 0; i < customDetails.size(); i++) {
            Detail d = customDetails.get(i);
            if (label.equalsIgnoreCase(d.getLabel())) {
                return d;
            }
        }
        return null;
    }

    /**
     * Mirrors setUserDetail for the custom list; new details are created editable.
     */
    public void setCustomDetail(String label, Object value) {
        if (label.equalsIgnoreCase(TAGS)) {
            tags = toTags(value.toString());
        } else {
            Detail d = getCustomDetail(label);
            if (d == null) {
                d = new Detail(label, value, false);
                customDetails.add(d);
            } else {
                d.setValue(value);
            }
        }
    }

    /**
     * A property named by the lowercased label (for example firstname) wins. Otherwise a contact
     * in STATE_UNDEFINED prefers its custom detail and any other contact its user detail, falling
     * back to the other list when the first is missing or has empty text. When neither exists a
     * placeholder Detail with a null value is returned, so callers never get null.
     */
    private Detail getDetail(String label) {
        String value = (String) properties.get(label.toLowerCase());
        if (value != null) {
            return new Detail(label, value, true);
        }
        Detail detail = null;
        if (state == STATE_UNDEFINED) {
            detail = getCustomDetail(label);
            if (detail == null || detail.toString().equals("")) {
                detail = getUserDetail(label);
            }
        } else {
            detail = getUserDetail(label);
            if (detail == null || detail.toString().equals("")) {
                detail = getCustomDetail(label);
            }
        }
        if (detail == null) {
            detail = new Detail(label, null, state == STATE_UNDEFINED ? false : true);
        }
        return detail;
    }

    public Detail getUserTagsDetail() {
        return getTagsDetail(utags, true);
    }

    public Detail getCustomTagsDetail() {
        return getTagsDetail(tags, false);
    }

    /**
     * Renders each tag with a leading hash and trailing space: [work, vip] gives "#work #vip ",
     * which toTags parses back into the same list.
     */
    private Detail getTagsDetail(List tags, boolean user) {
        String str = "";
        for (int i = 0; i < tags.size(); i++) {
            str += "#" + tags.get(i) + " ";
        }
        return new Detail(TAGS, str, user);
    }

    /**
     * Can return null, since neither lookup creates a placeholder.
     */
    public Detail getPrefix() {
        return state == STATE_UNDEFINED
                ? getCustomDetail(PREFIX)
                : getUserDetail(PREFIX);
    }

    public Detail getSuffix() {
        return state == STATE_UNDEFINED
                ? getCustomDetail(SUFFIX)
                : getUserDetail(SUFFIX);
    }

    /**
     * Only the six standard phone and mobile labels get a normalized number, so fax, SIP and other
     * labels never contribute here; duplicates are kept.
     */
    public List<String> getPhoneNumbers() {
        Vector<String> vector = new Vector<String>();
        for (int i = 0; i < userDetails.size(); i++) {
            String phone = userDetails.get(i).getPhoneNumber();
            if (phone != null && phone.length() > 0) {
                vector.add(phone);
            }
        }
        for (int i = 0; i < customDetails.size(); i++) {
            String phone = customDetails.get(i).getPhoneNumber();
            if (phone != null && phone.length() > 0) {
                vector.add(phone);
            }
        }
        return vector;
    }

    /**
     * Starts with the extension (or ext), then adds the text of every user and custom detail whose
     * label contains phone, mobile or fax, skipping empty and already listed values. Because the
     * match is by substring, hidden speed-dial labels such as phone-sd are included too.
     */
    public List<String> getPhoneNumbersList() {
        Vector<String> vector = new Vector<String>();
        String phone = (String) getProperty("extension");
        if (phone == null) {
            phone = (String) getProperty("ext");
        }
        if (phone != null && phone.length() > 0) {
            vector.add(phone);
        }
        for (int i = 0; i < userDetails.size(); i++) {
            Detail d = userDetails.get(i);
            String type = d.getLabel().toLowerCase();
            if (type.contains("phone") || type.contains("mobile") || type.contains("fax")) {
                String phoneNumber = d.toString();
                if (phoneNumber.length() > 0 && !vector.contains(phoneNumber)) {
                    vector.add(phoneNumber);
                }
            }
        }
        for (int i = 0; i < customDetails.size(); i++) {
            Detail d = customDetails.get(i);
            String type = d.getLabel().toLowerCase();
            if (type.contains("phone") || type.contains("mobile") || type.contains("fax")) {
                String phoneNumber = d.toString();
                if (phoneNumber.length() > 0 && !vector.contains(phoneNumber)) {
                    vector.add(phoneNumber);
                }
            }
        }
        return vector;
    }

    /**
     * When a message is given and more than one number exists, the first number found inside the
     * message text is moved to the front and the scan stops. Example: [100, 612345678] with a
     * message mentioning 612345678 gives [612345678, 100]. An empty list falls back to the
     * extension, then number, then userid.
     */
    public List<String> getPhoneNumbersList(MessageInfo msg) {
        List<String> vector = getPhoneNumbersList();
        if (msg != null && vector.size() > 1) {
            String content = msg.getContent();
            for (int i = 0; i < vector.size(); i++) {
                String phoneNumber = vector.get(i);
                if (content.contains(phoneNumber)) {
                    vector.remove(phoneNumber);
                    vector.add(0, phoneNumber);
                    break;
                }
            }
        }
        if (vector.isEmpty()) {
            String phoneNumber = (String) getProperty("extension");
            if (phoneNumber == null) {
                phoneNumber = (String) getProperty("ext");
            }
            if (phoneNumber != null && phoneNumber.length() > 0) {
                vector.add(phoneNumber);
            } else if (number != null) {
                vector.add(number);
            } else if (userid != null) {
                vector.add(userid);
            }
        }
        return vector;
    }

    /**
     * Matches labels containing phone, mobile or fax, or exactly sip, so hidden phone- speed-dial
     * entries are included; a custom detail equal to one already listed from the user side is
     * skipped.
     */
    public List<Detail> getPhoneDetails() {
        Vector<Detail> vector = new Vector<Detail>();
        for (int i = 0; i < userDetails.size(); i++) {
            Detail d = userDetails.get(i);
            String type = d.getLabel().toLowerCase();
            if (type.contains("phone") || type.contains("mobile") || type.contains("fax") || type.equals("sip")) {
                vector.add(d);
            }
        }
        for (int i = 0; i < customDetails.size(); i++) {
            Detail d = customDetails.get(i);
            String type = d.getLabel().toLowerCase();
            if ((type.contains("phone") || type.contains("mobile") || type.contains("fax") || type.equals("sip"))
                && !vector.contains(d)) {
                vector.add(d);
            }
        }
        return vector;
    }

    /**
     * Any label containing email qualifies, matched in lower case; user details come first and
     * duplicates are kept.
     */
    public List<Detail> getEmailDetails() {
        Vector<Detail> vector = new Vector<Detail>();
        for (int i = 0; i < userDetails.size(); i++) {
            Detail d = userDetails.get(i);
            String type = d.getLabel().toLowerCase();
            if (type.contains("email")) {
                vector.add(d);
            }
        }
        for (int i = 0; i < customDetails.size(); i++) {
            Detail d = customDetails.get(i);
            String type = d.getLabel().toLowerCase();
            if (type.contains("email")) {
                vector.add(d);
            }
        }
        return vector;
    }

    public List<Detail> getFaxDetails() {
        Vector<Detail> vector = new Vector<Detail>();
        for (int i = 0; i < userDetails.size(); i++) {
            Detail d = userDetails.get(i);
            String type = d.getLabel().toLowerCase();
            if (type.contains("fax")) {
                vector.add(d);
            }
        }
        for (int i = 0; i < customDetails.size(); i++) {
            Detail d = customDetails.get(i);
            String type = d.getLabel().toLowerCase();
            if (type.contains("fax")) {
                vector.add(d);
            }
        }
        return vector;
    }

    /**
     * Exact, case-sensitive label comparison against MESSENGER_KEYS, with the inner break stopping
     * after the first key that matches.
     */
    public List<Detail> getMessengerDetails() {
        Vector<Detail> vector = new Vector<Detail>();
        for (int i = 0; i < userDetails.size(); i++) {
            Detail d = userDetails.get(i);
            String type = d.getLabel();
            for (int k = 0; k < MESSENGER_KEYS.length; k++) {
                if (type.equals(MESSENGER_KEYS[k])) {
                    vector.add(d);
                    break;
                }
            }
        }
        for (int i = 0; i < customDetails.size(); i++) {
            Detail d = customDetails.get(i);
            String type = d.getLabel();
            for (int k = 0; k < MESSENGER_KEYS.length; k++) {
                if (type.equals(MESSENGER_KEYS[k])) {
                    vector.add(d);
                    break;
                }
            }
        }
        return vector;
    }

    /**
     * Only custom details are scanned; web labels count here although they do not in
     * getPhoneDetails.
     */
    public List<Detail> getCustomContacts() {
        List<Detail> vector = new Vector<Detail>();
        for (int i = 0; i < customDetails.size(); i++) {
            Detail d = customDetails.get(i);
            String type = d.getLabel().toLowerCase();
            if (type.contains("phone") || type.contains("mobile")
                    || type.contains("email") || type.contains("fax") || type.contains("web")
                    || type.equals("sip")) {
                vector.add(d);
            }
        }
        return vector;
    }

    /**
     * Priority: extension or ext, then the first user mobile, the first user phone, the first
     * custom mobile, the first custom phone, and finally the first fax (user before custom). A
     * mobile returns immediately even if a plain phone came earlier in the list. Returns null when
     * nothing matches.
     */
    public String getPrimaryPhoneNumber() {
        String phone = (String) properties.get("extension");
        if (phone == null) {
            phone = (String) properties.get("ext");
        }
        if (phone != null && phone.length() > 0) {
            return phone;
        }
        phone = null;
        String fax = null;
        for (int i = 0; i < userDetails.size(); i++) {
            Detail d = userDetails.get(i);
            String type = d.getLabel().toLowerCase();
            if (type.contains("mobile")) {
                return d.toString();
            } else if (type.contains("phone")) {
                if (phone == null) {
                    phone = d.toString();
                }
            } else if (type.contains("fax")) {
                if (fax == null) {
                    fax = d.toString();
                }
            }
        }
        if (phone != null) {
            return phone;
        }
        for (int i = 0; i < customDetails.size(); i++) {
            Detail d = customDetails.get(i);
            String type = d.getLabel().toLowerCase();
            if (type.contains("mobile")) {
                return d.toString();
            } else if (type.contains("phone")) {
                if (phone == null) {
                    phone = d.toString();
                }
            } else if (type.contains("fax")) {
                if (fax == null) {
                    fax = d.toString();
                }
            }
        }
        if (phone != null) {
            return phone;
        }
        return fax;
    }

    /**
     * The first user email wins; among custom emails a BusinessEmail wins, otherwise the last one
     * seen is returned, or null when there is none.
     */
    public String getPrimaryEmail() {
        String email = null;
        for (int i = 0; i < userDetails.size(); i++) {
            Detail d = userDetails.get(i);
            if (d.isEmail()) {
                return d.toString();
            }
        }
        for (int i = 0; i < customDetails.size(); i++) {
            Detail d = customDetails.get(i);
            if (d.isEmail()) {
                String type = d.getLabel().toLowerCase();
                if (d.getLabel().equals("BusinessEmail")) {
                    return d.toString();
                } else {
                    email = d.toString();
                }
            }
        }
        return email;
    }

    public void addCustomDetail(Detail d) {
        d.checkUpdate();
        customDetails.add(d);
    }

    public void addCustomDetail(String label, Object value) {
        Detail d = new Detail(label, value);
        customDetails.add(d);
    }

    /**
     * Removal is by equals; if the given Detail was flagged uid, the contact also loses its
     * userid, and number is cleared when that detail was a phone whose text equals it.
     */
    public void removeCustomDetail(Detail d) {
        customDetails.remove(d);
        if (d.uid) {
            userid = null;
            if (d.phone && d.toString().equals(number)) {
                number = null;
            }
        }
    }

    /**
     * && binds tighter than ||: any positive userStatus makes a user, otherwise a defined state
     * plus a kind that is missing or "user".
     */
    public boolean isUser() {
        String kind = (String) properties.get("kind");
        return userStatus > 0 || state != STATE_UNDEFINED && (kind == null || "user".equals(kind));
    }

    public boolean isPhone() {
        return "phone".equals(properties.get("kind"));
    }

    public boolean isSlot() {
        return "slot".equals(properties.get("kind"));
    }

    public boolean isBlf() {
        return "blf".equals(properties.get("kind"));
    }

    public boolean isSpeedDial() {
        return speeddial != null;
    }

    public boolean isCustomSpeedDial() {
        return customsd;
    }

    /**
     * Walks backwards so removing phone-sc entries does not skip neighbours, then clears all
     * speed-dial state, including an emergency flag set by a user-side detail.
     */
    protected void deleteCustomSpeedDial() {
        for (int i = customDetails.size() - 1; i >= 0; i--) {
            Detail d = customDetails.get(i);
            if ("phone-sc".equals(d.getLabel())) {
                customDetails.remove(d);
            }
        }
        this.speeddial = null;
        customsd = false;
        gsmdial = false;
    }

    public boolean isEmergencyNumber() {
        return gsmdial;
    }

    /**
     * Blf, slot and emergency entries always count as features; a plain speed dial counts only
     * when the contact is not a user or phone and has no normalized phone numbers.
     */
    public boolean isFeature() {
        return isBlf() || isSlot() || isEmergencyNumber() ||
                isSpeedDial() && !isUser() && !isPhone() && getPhoneNumbers().isEmpty();
    }

    public boolean isChannel() {
        return status == STATUS_CHANNEL;
    }

    /**
     * Both fields still at their initial values, meaning no state or status was ever reported.
     */
    public boolean isCustom() {
        return state == STATE_UNDEFINED && status == -1;
    }

    /**
     * True until setHash stores a non-zero hash.
     */
    public boolean isLocal() {
        return hash == 0;
    }

    public boolean isGlobal() {
        return id != null;
    }

    public boolean isAdmin() {
        return userStatus == STATUS_USER_ADMIN;
    }

    public boolean isChatbot() {
        return userStatus == STATUS_APPLICATION;
    }

    public boolean isSystem() {
        return userStatus == STATUS_APPLICATION_ADMIN || userStatus == STATUS_SYSTEM_ADMIN;
    }

    public boolean isValid() {
        return id != null || localid != null;
    }

    public int getState() {
        return state;
    }

    public long getStateTimestamp() {
        return stime;
    }

    public String getNote() {
        return note;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Sets or clears the favorite bit while keeping the low bits: status 4 becomes 20 when set,
     * and 20 & 15 gives back 4 when cleared. Any bits above 16 are also cleared by the mask.
     * Throws IllegalStateException while no status is known, and does not notify listeners.
     */
    public void setFavorite(boolean value) {
        if (status < 0) {
            throw new IllegalStateException("Contsct status " + status);
        }
        if (value) {
            status |= STATUS_FAVORITE;
        } else {
            status &= (STATUS_FAVORITE - 1);
        }
    }

    /**
     * Requires a positive status so the initial -1, whose bits are all set, is not read as
     * favorite.
     */
    public boolean isFavorite() {
        return status > 0 && (status & STATUS_FAVORITE) != 0;
    }

    /**
     * Requires both the disabled status and the exact name "Deleted".
     */
    public boolean isDeleted() {
        return status == STATUS_DISABLED && getName().equals("Deleted");
    }

    public long getStatusTimestamp() {
        return sttime;
    }

    public int getUserStatus() {
        return userStatus;
    }

    /**
     * Prefers the global id, falling back to the local id; null only when both are missing.
     */
    public String getId() {
        return id == null ? localid : id;
    }

    public String getGlobalId() {
        return id;
    }

    public String getLocalId() {
        return localid;
    }

    public String getUserID() {
        return userid;
    }

    /**
     * Image key built from userid, or localid when there is none, plus "ava": userid u1 gives
     * "u1ava".
     */
    protected String getImageId() {
        return (userid == null ? localid : userid) + "ava";
    }

    public String getSpeedDialNumber() {
        return speeddial;
    }

    /**
     * Creating the phone-sc detail sets speeddial and customsd through the Detail constructor;
     * replacing the value of an existing one leaves speeddial unchanged until update() rescans.
     */
    protected void setSpeedDialNumber(String value) {
        setCustomDetail("phone-sc", value);
    }

    /**
     * A contact with a defined state answers with its extension, then its userid. Otherwise, or
     * when both are null, the value of the first phone-like detail is used (normalized for
     * standard phone labels, raw for SIP and others), and finally the userid.
     */
    public String getNumber() {
        if (state != STATE_UNDEFINED) {
            if (number != null) {
                return number;
            } else if (userid != null) {
                return userid;
            }
        }
        List<Detail> list = getPhoneDetails();
        if (!list.isEmpty()) {
            return String.valueOf(list.get(0).getValue());
        } else {
            return userid;
        }
    }

    /**
     * imgdate follows the file's modification time, or -1 when cleared, so later update() calls
     * compare against it. An exception from one listener stops delivery to the remaining ones.
     */
    protected synchronized void setImageFile(File file) {
        imageFile = file;
        imgdate = file == null ? -1 : file.lastModified();
        for (ContactEventListener l : listeners) {
            try {
                l.imageLoaded(this);
            } catch (Exception e) {
                break;
            }
        }
    }

    protected void setGlobalId(String id) {
        this.id = id;
    }

    protected void setUserId(String userid) {
        this.userid = userid;
    }

    public void setNumber(String value) {
        this.number = value;
    }

    public void setName(String name) {
        properties.put("name", name);
    }

    /**
     * A null value removes the key, and settings goes to its own field and is kept out of
     * properties. Known keys are mirrored into fields (casts fail with ClassCastException on wrong
     * types), and state and status changes notify listeners. info rebuilds the user details,
     * usinfo and contacts rebuild the custom details, and every value except settings is then
     * stored in properties for the getters that read it.
     */
    protected void setProperty(String name, Object value) {
        if (value == null) {
            properties.remove(name);
            return;
        }
        if (name.equals("settings")) {
            settings = (Map) value;
            properties.remove(name);
            return;
        }
        if (name.equals("userid")) {
            setUserId((String) value);
        } else if (name.equals("id") || name.equals("contactid")) {
            id = (String) value;
        } else if (name.equals("ext")) {
            number = (String) value;
        } else if (name.equals("extid")) {
            localid = (String) value;
        } else if (name.equals("state")) {
            setState((Integer) value);
        } else if (name.equals("note")) {
            note = (String) value;
        } else if (name.equals("status")) {
            setStatus((Integer) value);
        } else if (name.equals("sttime")) {
            sttime = ((Number) value).longValue();
        } else if (name.equals("stime")) {
            stime = ((Number) value).longValue();
        } else if (name.equals("ustatus")) {
            userStatus = (Integer) value;
        }
        if (name.equals("info")) {
            buildUserDetails((Map) value);
        } else if (name.equals("usinfo")) {
            buildCustomDetails((Map) value);
        } else if (name.equals("contacts")) {
            buildCustomDetails((Map) value);
        } else if (name.equals("imgdate")) {
            imgdate = ((Number) value).longValue();
        }
        this.properties.put(name, value);
    }

    /**
     * Scratch values kept only in memory; the map is transient, so they are lost on serialization.
     */
    public void setKeyValue(String key, Object value) {
        tmpvalues.put(key, value);
    }

    public Object getKeyValue(String key) {
        return tmpvalues.get(key);
    }

    /**
     * Strips one surrounding pair of brackets, then splits on hash, space and comma and drops
     * empty tokens: "[a, b]" and "#a #b " both give [a, b]. An empty string yields an empty list.
     */
    private List toTags(String str) {
        List vector = new ArrayList();
        if (str.startsWith("[")) {
            str = str.substring(1, str.length() - 1);
        }
        StringTokenizer st = new StringTokenizer(str, "# ,");
        while (st.hasMoreTokens()) {
            String tag = st.nextToken().trim();
            if (tag.length() > 0) {
                vector.add(tag);
            }
        }
        return vector;
    }

    /**
     * Both setters copy the given list, so later changes to the argument do not reach this
     * contact.
     */
    public void setCustomTags(List<String> list) {
        tags = new Vector<String>(list);
    }

    public List<String> getCustomTags() {
        return tags;
    }

    public void setUserTags(List<String> list) {
        utags = new Vector<String>(list);
    }

    public List<String> getUserTags() {
        return utags;
    }

    /**
     * Stored as an Integer under consent; getLawfulBase returns 0 when none was set.
     */
    public void setLawfulBase(int value) {
        properties.put("consent", value);
    }

    public int getLawfulBase() {
        Integer value = (Integer) properties.get("consent");
        if (value == null) {
            return 0;
        } else {
            return value;
        }
    }

    /**
     * Only the presence of consby is tested, not its value.
     */
    public boolean hasLawfulBaseDoc() {
        Object value = properties.get("consby");
        return value != null;
    }

    /**
     * Applies every key through setProperty first and notifies listeners once at the end, not per
     * key.
     */
    protected void updateProperties(Map map) {
        Iterator i = map.keySet().iterator();
        while (i.hasNext()) {
            String name = (String) i.next();
            setProperty(name, map.get(name));
        }
        notifyDataChanged();
    }

    /**
     * An exception from one listener stops delivery to the remaining ones.
     */
    private synchronized void notifyDataChanged() {
        for (ContactEventListener l : listeners) {
            try {
                l.dataChanged(this);
            } catch (Exception e) {
                break;
            }
        }
    }

    /**
     * Merges another instance of this contact. Its properties go through updateProperties, its
     * image is taken only when newer, and user details that duplicate a custom detail are dropped,
     * walking backwards so indices stay valid. The speed-dial state is then recomputed: the first
     * user-side phone-sd, phone-em or phone-en ends the method, so custom details are scanned only
     * when none is found; there phone-sc also counts and marks a custom speed dial.
     */
    protected void update(ContactInfo info) {
        updateProperties(info.getProperties());
        if (info.imgdate > imgdate) {
            setImageFile(info.getImageFile());
        }
        for (int i = userDetails.size() - 1; i >= 0; i--) {
            Detail detail = userDetails.get(i);
            if (customDetails.contains(detail)) {
                userDetails.remove(i);
            }
        }

        speeddial = null;
        customsd = false;
        gsmdial = false;
        for (int i = 0; i < userDetails.size(); i++) {
            Detail detail = userDetails.get(i);
            String type = detail.getLabel().toLowerCase();
            if (type.equals("phone-sd") || type.equals("phone-em")) {
                if (type.equals("phone-em")) {
                    gsmdial = true;
                }
                speeddial = detail.toString();
                return;
            } else if (type.equals("phone-en")) {
                gsmdial = true;
                return;
            }
        }

        for (int i = 0; i < customDetails.size(); i++) {
            Detail detail = customDetails.get(i);
            String type = detail.getLabel().toLowerCase();
            if (type.equals("phone-sc") || type.equals("phone-sd") || type.equals("phone-em")) {
                if (type.equals("phone-sc")) {
                    customsd = true;
                } else if (type.equals("phone-em")) {
                    gsmdial = true;
                }
                speeddial = detail.toString();
                break;
            } else if (type.equals("phone-en")) {
                gsmdial = true;
                return;
            }
        }
    }

    /**
     * Unlike the custom setters, rebuilds from a server map and notifies data listeners.
     */
    protected void setCustomDetails(Map map) {
        buildCustomDetails(map);
        notifyDataChanged();
    }

    /**
     * Ignores a repeat of the current state, and ignores any call state (dialing, ringing,
     * connected) while connected, so ringing cannot overwrite an active call. Any lower state
     * resets the conference fields. Example: CONNECTED then RINGING is ignored, CONNECTED then
     * ONLINE is applied and notified.
     */
    protected void setState(int state) {
        if (state == this.state) {
            return;
        }
        if (state >= STATE_DIALING) {
            if (this.state == STATE_CONNECTED) {
                return;
            }
        } else {
            conferenceState = 0;
            conferenceStatus = null;
        }
        this.state = state;
        notifyStateChanged();
    }

    protected synchronized void notifyStateChanged() {
        for (ContactEventListener l : listeners) {
            try {
                l.stateChanged(this);
            } catch (Exception e) {
                break;
            }
        }
    }

    protected void setStateTime(long time) {
        stime = time;
    }

    protected void setNote(String note) {
        this.note = note;
    }

    /**
     * Notifies on every call, even when the value is unchanged; an exception from one listener
     * stops the rest.
     */
    public synchronized void setStatus(int status) {
        this.status = status;
        for (ContactEventListener l : listeners) {
            try {
                l.statusChanged(this);
            } catch (Exception e) {
                break;
            }
        }
    }

    protected void setConferenceStatus(String status) {
        conferenceStatus = status;
    }

    public String getConferenceStatus() {
        return conferenceStatus;
    }

    /**
     * Reuses the state notification, so listeners must read conferenceState from this contact
     * themselves.
     */
    protected void setConferenceState(int state) {
        conferenceState = state;
        notifyStateChanged();
    }

    public int getConferenceState() {
        return conferenceState;
    }

    public boolean canBeDeleted() {
        return !properties.containsKey("kind");
    }

    /**
     * The initial -1 and statuses below disabled always refuse. Otherwise a user contact (kind
     * missing with a defined state, or kind user) or any contact with a messenger detail
     * qualifies.
     */
    public boolean canReceiveMessages() {
        if (status < STATUS_DISABLED) {
            return false;
        }
        String kind = (String) getProperty("kind");
        return kind == null && state != STATE_UNDEFINED
                || "user".equals(kind) || !getMessengerDetails().isEmpty();
    }

    /**
     * A live user with a user id, or any entry with a phone-like detail, can be called.
     */
    public boolean canReceiveCalls() {
        return userid != null && state != STATE_UNDEFINED || !getPhoneDetails().isEmpty();
    }

    /**
     * Slots can place calls only while connected.
     */
    public boolean canMakeCalls() {
        return canReceiveCalls() && (!isSlot() || state == STATE_CONNECTED);
    }

    /**
     * Slots and features never qualify; any contact with a defined state does; others need a
     * detail labelled SIP.
     */
    public boolean canReceiveVideoCalls() {
        if (isSlot() || isFeature()) {
            return false;
        } else if (state != STATE_UNDEFINED) {
            return true;
        } else {
            List<Detail> details = getPhoneDetails();
            for (int i = 0; i < details.size(); i++) {
                Detail detail = details.get(i);
                if (detail.getLabel().equalsIgnoreCase(SIP)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * These three allow the action when pmask is missing; otherwise the tested bit must be set.
     */
    protected boolean canCallPickup() {
        Integer mask = (Integer) getProperty("pmask");
        return mask == null ||  (mask & 0x4) != 0;
    }

    protected boolean canCallBargein() {
        Integer mask = (Integer) getProperty("pmask");
        return mask == null ||  (mask & 0x10) != 0;
    }

    protected boolean canCallMonitor() {
        Integer mask = (Integer) getProperty("pmask");
        return mask == null ||  (mask & 0x20) != 0;
    }

    /**
     * These three require a specific state and allow the action when fmask is missing; otherwise
     * the tested bit must be clear.
     */
    protected boolean callPickupAllowed() {
        Integer mask = (Integer) getProperty("fmask");
        return state == STATE_RINGING && (mask == null || (mask & 0x40) == 0);
    }

    protected boolean callBargeinAllowed() {
        Integer mask = (Integer) getProperty("fmask");
        return state == STATE_CONNECTED && (mask == null || (mask & 0x80) == 0);
    }

    protected boolean callMonitorAllowed() {
        Integer mask = (Integer) getProperty("fmask");
        return state == STATE_CONNECTED && (mask == null || (mask & 0x200) == 0);
    }

    protected long getImageTimestamp() {
        return imgdate;
    }

    protected void setImageTimestamp(long time) {
        imgdate = time;
    }

    protected long getHash() {
        return hash;
    }

    protected long setHash() {
        hash = calculateHash();
        return hash;
    }

    /**
     * The display text plus the custom-details map, hashed as a String and widened to long, so any
     * change to either gives a new value in most cases.
     */
    protected long calculateHash() {
        return (toString() + getCustomDetailsMap().toString()).hashCode();
    }

    protected void setCountryCode(String code) {
        countryCode = code;
    }

    protected String getCountryCode() {
        return countryCode;
    }

    public void setLocalId(String id) {
        localid = id;
    }

    protected void setUpdating(boolean value) {
        updating = value;
    }

    protected boolean isUpdating() {
        return updating;
    }

    /**
     * Adds the other contact's custom details that are not already present by Detail.equals,
     * recomputing each phone number on the way.
     */
    public void updateCustomDetails(ContactInfo contact) {
        List<Detail> details = contact.customDetails;
        for (int i = 0; i < details.size(); i++) {
            Detail detail = details.get(i);
            if (!customDetails.contains(detail)) {
                addCustomDetail(detail);
            }
        }
    }

    /**
     * True as soon as any pattern is one of this contact's phone numbers, using the non-strict
     * hasPhoneNumber.
     */
    protected boolean matches(List<String> patterns) {
        for (int i = 0; i < patterns.size(); i++) {
            if (hasPhoneNumber(patterns.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exact, case-sensitive membership in either tag list.
     */
    protected boolean hasTag(List<String> patterns) {
        for (int i = 0; i < patterns.size(); i++) {
            String tag = patterns.get(i);
            if (tags.contains(tag) || utags.contains(tag)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Object.clone copies fields shallowly, so the clone shares the detail lists, maps and
     * listener set with this contact.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Falls back from the name to the primary phone, primary email and extension; empty, "null"
     * and "0" all become "Unknown", so the result is never empty.
     */
    @Override
    public String toString() {
        String name = getName();
        if (name == null || name.length() == 0) {
            name = getPrimaryPhoneNumber();
        }
        if (name == null || name.length() == 0) {
            name = getPrimaryEmail();
        }
        if (name == null || name.length() == 0) {
            name = number;
        }
        if (name == null || name.length() == 0 || name.equals("null") || name.equals("0")) {
            name = "Unknown";
        }
        return name;
    }

    /**
     * Identity is decided by the first non-null of userid, id and localid on this side; two
     * distinct contacts without any id are never equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ContactInfo)) {
            return false;
        }
        if (userid != null) {
            return userid.equals(((ContactInfo) obj).userid);
        }
        if (id != null) {
            return id.equals(((ContactInfo) obj).id);
        }
        if (localid == null) {
            return false;
        }
        return localid.equals(((ContactInfo) obj).localid);
    }

    /**
     * Orders by display text ignoring case, so two different contacts with the same name compare
     * as 0.
     */
    public int compareTo(Object o) {
        return toString().compareToIgnoreCase(o.toString());
    }

    public boolean hasPhoneNumber(String number) {
        return hasPhoneNumber(number, false);
    }

    /**
     * Matches the extension or userid exactly first. A detail matches when its normalized number
     * equals the input, or when the input ends with it and it is longer than 8 characters: a pn of
     * 612345678 matches +34612345678, while 12345678 must match exactly. With match set, only
     * details marked primary or negative count.
     */
    public boolean hasPhoneNumber(String number, boolean match) {
        if (number.equals(this.number) || number.equals(this.userid)) {
            return true;
        }
        for (int i = 0; i < userDetails.size(); i++) {
            Detail d = userDetails.get(i);
            if (d.hasPhoneNumber(number) && (!match || d.isChecked())) {
                return true;
            }
        }
        for (int i = 0; i < customDetails.size(); i++) {
            Detail d = customDetails.get(i);
            if (d.hasPhoneNumber(number) && (!match || d.isChecked())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the six standard phone and mobile labels count, not fax or SIP.
     */
    public boolean hasPhoneNumber() {
        for (int i = 0; i < userDetails.size(); i++) {
            Detail d = userDetails.get(i);
            if (d.isPhoneNumber()) {
                return true;
            }
        }
        for (int i = 0; i < customDetails.size(); i++) {
            Detail d = customDetails.get(i);
            if (d.isPhoneNumber()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the detail text exactly, with no case folding.
     */
    public boolean hasEmail(String email) {
        for (int i = 0; i < userDetails.size(); i++) {
            Detail d = userDetails.get(i);
            if (d.isEmail() && email.equals(d.toString())) {
                return true;
            }
        }
        for (int i = 0; i < customDetails.size(); i++) {
            Detail d = customDetails.get(i);
            if (d.isEmail() && email.equals(d.toString())) {
                return true;
            }
        }
        return false;
    }

    public boolean hasEmail() {
        for (int i = 0; i < userDetails.size(); i++) {
            Detail d = userDetails.get(i);
            if (d.isEmail()) {
                return true;
            }
        }
        for (int i = 0; i < customDetails.size(); i++) {
            Detail d = customDetails.get(i);
            if (d.isEmail()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Phone-kind contacts always qualify; otherwise a standard phone detail or one labelled
     * exactly SIP is needed.
     */
    public boolean hasSMSNumber() {
        if (isPhone()) {
            return true;
        }
        for (int i = 0; i < userDetails.size(); i++) {
            Detail d = userDetails.get(i);
            if (d.isPhoneNumber() || d.getLabel().equals(SIP)) {
                return true;
            }
        }
        for (int i = 0; i < customDetails.size(); i++) {
            Detail d = customDetails.get(i);
            if (d.isPhoneNumber() || d.getLabel().equals(SIP)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a new list newest-first (reverse of insertion order), leaving out activities of type
     * update.
     */
    public List<Activity> getActivities() {
        List<Activity> list = new ArrayList<Activity>();
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (!activity.getType().equals("update")) {
                list.add(activity);
            }
        }
        return list;
    }

    protected void addActivities(List<Activity> list) {
        for (Activity activity : list) {
            addActivity(activity);
        }
        notifyDataChanged();
    }

    /**
     * An activity equal to one already stored replaces it in place, keeping its position; either
     * way the activity is stamped with this contact's userid.
     */
    protected void addActivity(Activity activity) {
        int index = activities.indexOf(activity);
        if (index == -1) {
            activities.add(activity);
        } else {
            activities.set(index, activity);
        }
        activity.setUserId(userid);
    }

    /**
     * Only phone and email details are included, keyed by lowercased label.
     */
    protected Map getCustomContactsMap() {
        return getDetailsMap(customDetails, true);
    }

    /**
     * Adds the custom tags under tags when there are any.
     */
    protected Map getCustomDetailsMap() {
        Map map = getDetailsMap(customDetails, false);
        if (!tags.isEmpty()) {
            map.put("tags", tags);
        }
        return map;
    }

    /**
     * Adds settings and user tags only when non-empty, so an empty map is never written back.
     */
    protected Map getUserDetailsMap() {
        Map map = getDetailsMap(userDetails, false);
        if (!settings.isEmpty()) {
            map.put("settings", settings);
        }
        if (!utags.isEmpty()) {
            map.put("tags", utags);
        }
        return map;
    }

    /**
     * Keys are lowercased labels, and a label seen again turns the entry into a Vector of all its
     * values in order: two Email details a and b give {email: [a, b]}. Phone details contribute
     * their normalized number. With contacts set, only phone and email details are kept.
     */
    private Map getDetailsMap(List<Detail> list, boolean contacts) {
        Map map = new HashMap();
        for (int i = 0; i < list.size(); i++) {
            Detail detail = list.get(i);
            if (contacts && !detail.phone && !detail.email) {
                continue;
            }
            String key = detail.getLabel().toLowerCase();
            Object value = detail.getValue();
            Object mapValue = map.get(key);
            if (mapValue instanceof Vector) {
                ((Vector) mapValue).add(value);
                value = mapValue;
            } else if (mapValue != null) {
                Vector vector = new Vector();
                vector.add(mapValue);
                vector.add(value);
                value = vector;
            }
            map.put(key, value);
        }
        return map;
    }

    public String toVcard() {
        return toVcard(null);
    }

    /**
     * Builds a vCard 2.1 text with CRLF line endings: N from the display text, FN from the full
     * name, then organization, title, emails, phones, faxes, web and an optional base64 JPEG
     * photo. Email and phone types come from label substrings such as business, private and
     * mobile, and hidden phone- entries are left out of the TEL lines.
     */
    public String toVcard(String photo) {
        StringBuilder str = new StringBuilder("BEGIN:VCARD\r\nVERSION:2.1\r\n");
        str.append("N:").append(toString()).append("\r\n");
        str.append("FN:").append(getFullName()).append("\r\n");
        Detail d = getDetail(ORGANIZATION);
        if (d != null && d.getValue() != null) {
            str.append("ORG:").append(d).append("\r\n");
        }
        d = getDetail(JOBTITLE);
        if (d != null && d.getValue() != null) {
            str.append("TITLE:").append(d).append("\r\n");
        }
        List<Detail> emails = getEmailDetails();
        for (int i = 0; i < emails.size(); i++) {
            str.append("EMAIL");
            d = emails.get(i);
            String type = d.getLabel().toLowerCase();
            if (type.contains("business")) {
                str.append(";WORK");
            } else if (type.contains("private")) {
                str.append(";HOME");
            }
            str.append(":").append(d.getValue()).append("\r\n");
        }
        List<Detail> phones = getPhoneDetails();
        for (int i = 0; i < phones.size(); i++) {
            String type = phones.get(i).getLabel().toLowerCase();
            if (type.startsWith("phone-")) {
                continue;
            }
            str.append("TEL");
            if (type.contains("mobile")) {
                str.append(";CELL");
            } else if (type.startsWith("business")) {
                str.append(";WORK");
            } else if (type.contains("private")) {
                str.append(";HOME");
            }
            str.append(":").append(phones.get(i).toString()).append("\r\n");
        }
        List<Detail> faxes = getFaxDetails();
        for (int i = 0; i < faxes.size(); i++) {
            d = faxes.get(i);
            String type = d.getLabel().toLowerCase();
            str.append("TEL");
            if (type.contains("private")) {
                str.append(";HOME");
            } else if (type.contains("business")) {
                str.append(";WORK");
            }
            str.append(";FAX").append(":").append(d.getValue()).append("\r\n");
        }
        d = getDetail(WEB);
        if (d != null && d.getValue() != null) {
            str.append("URL").append(":").append(d.getValue()).append("\r\n");
        }
        if (photo != null) {
            try {
                str.append("PHOTO;JPEG;ENCODING=BASE64:").append(photo).append("\r\n");
            } catch (Exception e) {
            }
        }
        str.append("END:VCARD\r\n");
        return str.toString();
    }

    /**
     * Offers single-value fields only when no custom detail of that label exists, while repeatable
     * contact fields are always offered; all are empty placeholders not added to the contact.
     */
    public List<Detail> getAvailableCustomDetails() {
        List<Detail> list = new Vector<Detail>();
        if (getCustomDetail(ORGANIZATION) == null) {
            list.add(new Detail(ORGANIZATION, ""));
        }
        if (getCustomDetail(DEPARTMENT) == null) {
            list.add(new Detail(DEPARTMENT, ""));
        }
        if (getCustomDetail(JOBTITLE) == null) {
            list.add(new Detail(JOBTITLE, ""));
        }
        list.add(new Detail(MOBILE, ""));
        list.add(new Detail(BUSINESSMOBILE, ""));
        list.add(new Detail(PRIVATEMOBILE, ""));
        list.add(new Detail(PHONE, ""));
        list.add(new Detail(BUSINESSPHONE, ""));
        list.add(new Detail(EMAIL, ""));
        list.add(new Detail(BUSINESSEMAIL, ""));
        list.add(new Detail(PRIVATEEMAIL, ""));
        list.add(new Detail(FAX, ""));
        list.add(new Detail(BUSINESSFAX, ""));
        list.add(new Detail(PRIVATEFAX, ""));
        list.add(new Detail(WEB, ""));
        list.add(new Detail(SIP, ""));
        list.add(new Detail("Facebook", ""));
        list.add(new Detail(ADDRESS, ""));
        list.add(new Detail(BUSINESSADDRESS, ""));
        list.add(new Detail(PRIVATEADDRESS, ""));

        if (getCustomDetail(BIRTHDAY) == null) {
            list.add(new Detail(BIRTHDAY, ""));
        }
        if (getCustomDetail(LANGUAGE) == null) {
            list.add(new Detail(LANGUAGE, ""));
        }
        return list;
    }

    /**
     * Each label in skip becomes an empty placeholder unless it is a single-value field already
     * present as a custom or user detail. JobTitle is also left out when a user Position exists,
     * and Company when a user Organization exists.
     */
    public List<Detail> getAvailableCustomDetails(String[] skip) {
        List<Detail> list = new Vector<Detail>();
        for (int i = 0; i < skip.length; i++) {
            if ((skip[i].equals(ORGANIZATION) || skip[i].equals(DEPARTMENT)
                    || skip[i].equals(JOBTITLE) || skip[i].equals(COMPANY)
                    || skip[i].equals(POSITION) || skip[i].equals(ABOUT)
                    || skip[i].equals(BIRTHDAY) || skip[i].equals(COUNTRY)
                    || skip[i].equals(LANGUAGE)
                    )
                    && (getCustomDetail(skip[i]) != null || getUserDetail(skip[i]) != null)
                    || (skip[i].equals(JOBTITLE) && getUserDetail(POSITION) != null)
                    || (skip[i].equals(COMPANY) && getUserDetail(ORGANIZATION) != null)) {
                continue;
            }
            list.add(new Detail(skip[i], ""));
        }
        return list;
    }

    /**
     * Case-insensitive lookup in KEYS: "email" becomes "Email", while labels outside KEYS keep
     * their spelling.
     */
    private String getNormalizedLabel(String label) {
        for (int i = 0; i < ContactInfo.KEYS.length; i++) {
            if (label.equalsIgnoreCase(ContactInfo.KEYS[i])) {
                return ContactInfo.KEYS[i];
            }
        }
        return label;
    }

    /**
     * A labelled value owned by a ContactInfo; being an inner class, it reads and updates the
     * enclosing contact's fields.
     */
    public class Detail implements Comparable, Serializable, Cloneable {

        static final long serialVersionUID = 5938571027415039254L;

        String label;
        Object value;
        /**
         * pn holds the normalized number and is set only for the six standard phone labels.
         */
        String pn;
        /**
         * Set from plevel and nlevel greater than zero in a Map value and never cleared
         * afterwards.
         */
        boolean primary;
        boolean negative;
        boolean header;
        boolean mobile;
        boolean phone;
        boolean fax;
        boolean email;
        /**
         * True when the value equalled the contact's userid at construction; setValue then writes
         * new values back to userid.
         */
        boolean uid;
        int priority;
        boolean editable;
        boolean hidden;

        protected Detail(String label, Object value) {
            this(label, value, false);
        }

        /**
         * Normalizes the label first, since the type flags compare exact canonical spellings. uid
         * is decided before setValue so the first value is not copied onto userid. Details with ed
         * set are read-only unless the contact's owner flag is on, custom Tags on a user are
         * read-only too, and USERID never is editable. Speed-dial labels update the contact's
         * speed-dial fields and are hidden, as is any label outside KEYS.
         */
        protected Detail(String label, Object value, boolean ed) {
            this.label = getNormalizedLabel(label);
            header = this.label.equalsIgnoreCase(FULLNAME)
                    || this.label.equalsIgnoreCase(FIRSTNAME)
                    || this.label.equalsIgnoreCase(LASTNAME)
                    || this.label.equalsIgnoreCase(DISPLAYNAME);
            mobile = this.label.equals(MOBILE) || this.label.equals(BUSINESSMOBILE) || this.label.equals(PRIVATEMOBILE);
            phone = mobile || this.label.equals(PHONE) || this.label.equals(BUSINESSPHONE) || this.label.equals(PRIVATEPHONE);
            fax = this.label.equals(FAX) || this.label.equals(BUSINESSFAX) || this.label.equals(PRIVATEFAX);
            email = this.label.equals(EMAIL) || this.label.equals(BUSINESSEMAIL) || this.label.equals(PRIVATEEMAIL);
            uid = value != null && value.equals(userid);
            setValue(value);
            Object keyPriority = keys.get(this.label);
            if (keyPriority != null) {
                priority = (Integer) keyPriority;
            } else {
                priority = Integer.MAX_VALUE;
            }
            editable = !(ed || (this.label.equals(TAGS) && isUser())) || owner;
            editable = editable && !this.label.equals(USERID);
            if (this.label.equals("phone-sc")) {
                speeddial = value.toString();
                customsd = true;
                hidden = true;
            } else if (this.label.equals("phone-sd")) {
                speeddial = value.toString();
                hidden = true;
            } else if (this.label.equals("phone-em")) {
                speeddial = value.toString();
                gsmdial = true;
                hidden = true;
            } else if (this.label.equals("phone-en")) {
                gsmdial = true;
                hidden = true;
            } else if (keyPriority == null) {
                hidden = true;
            }
        }

        /**
         * Reads the KEYS map, not the hidden field, so speed-dial labels and other unknown labels
         * report the same.
         */
        public boolean isHidden() {
            return !keys.containsKey(label);
        }

        public String getLabel() {
            return label;
        }

        /**
         * Phone details expose the normalized number; everything else its raw value, which may be
         * a Map.
         */
        public Object getValue() {
            return phone ? pn : value;
        }

        /**
         * A Map value supplies its number under value and its flags under plevel and nlevel; any
         * other phone value is normalized from its text. SIP values are lowercased. A null value
         * on a phone or SIP label throws NullPointerException.
         */
        public void setValue(Object value) {
            this.value = value;
            if (uid) {
                userid = (String) value;
            }
            if (phone) {
                if (this.value instanceof Map) {
                    Map map = (Map) this.value;
                    pn = Utils.normalizePhoneNumber((String) map.get("value"));
                    Integer level = (Integer) map.get("plevel");
                    if (level != null && level > 0) {
                        primary = true;
                    }
                    level = (Integer) map.get("nlevel");
                    if (level != null && level > 0) {
                        negative = true;
                    }
                } else {
                    pn = Utils.normalizePhoneNumber(this.value.toString());
                }
            } else if (email) {
                if (this.value instanceof Map) {
                    Map map = (Map) this.value;
                    Integer level = (Integer) map.get("plevel");
                    if (level != null && level > 0) {
                        primary = true;
                    }
                    level = (Integer) map.get("nlevel");
                    if (level != null && level > 0) {
                        negative = true;
                    }
                }
            } else if (label.equals(SIP)) {
                this.value = this.value.toString().toLowerCase();
            }
        }

        /**
         * Even an editable detail is locked on admin, system and chatbot contacts.
         */
        public boolean isEditable() {
            return editable && !isAdmin() && !isSystem() && !isChatbot();
        }

        public boolean isHeadInfo() {
            return header;
        }

        public boolean isMobileNumber() {
            return mobile;
        }

        public boolean isPhoneNumber() {
            return phone;
        }

        public boolean isFaxNumber() {
            return fax;
        }

        public boolean isEmail() {
            return email;
        }

        public boolean isPrimary() {
            return primary;
        }

        /**
         * True when the value marked it either primary or negative.
         */
        public boolean isChecked() {
            return primary || negative;
        }

        /**
         * Suffix matching is limited to pn longer than 8 characters so short numbers do not match
         * many unrelated ones.
         */
        protected boolean hasPhoneNumber(String str) {
            return phone && (str.equals(pn) || str.endsWith(pn) && pn.length() > 8);
        }

        protected String getPhoneNumber() {
            return pn;
        }

        /**
         * Recomputes pn from the value's text; a Map value would be normalized from its map text,
         * not its value entry.
         */
        protected void checkUpdate() {
            if (phone) {
                pn = Utils.normalizePhoneNumber(value.toString());
            }
        }

        /**
         * Phones are formatted with the contact's country code when set, else a Map value's number
         * is normalized, else the raw text. Other Map values show their value entry, numeric
         * birthdays show as medium dates, and a null value gives "".
         */
        @Override
        public String toString() {
            if (value == null) {
                return "";
            }
            if (phone) {
                if (countryCode != null) {
                    return CountryCodes.formatToString(pn, countryCode);
                }
                if (value instanceof Map) {
                    Map map = (Map) value;
                    return Utils.normalizePhoneNumber((String) map.get("value"));
                }
                return value.toString();
            } else if (value instanceof String) {
                return (String) value;
            } else if (value instanceof Map) {
                Map map = (Map) value;
                return String.valueOf(map.get("value"));
            } else if (label.equalsIgnoreCase(BIRTHDAY)) {
                return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(
                        ((Number) value).longValue()));
            }
            return value.toString();
        }

        /**
         * A uid detail sorts first, then lower KEYS index first; equal priorities give -1 rather
         * than 0.
         */
        public int compareTo(Object o) {
            if (uid) {
                return -1;
            }
            Detail d = (Detail) o;
            if (d.uid) {
                return 1;
            }
            return priority > d.priority ? 1 : -1;
        }

        /**
         * Labels compare ignoring case; phones then compare by normalized number, others by
         * display text. The argument is cast without a check, so a non-Detail throws
         * ClassCastException.
         */
        @Override
        public boolean equals(Object obj) {
            Detail d = (Detail) obj;
            return label.equalsIgnoreCase(d.label) && (phone && pn.equals(d.pn)
                    || !phone && toString().equals(d.toString()));
        }

        /**
         * Shallow copy sharing the value object; the fallback returns this instance itself.
         */
        @Override
        public Detail clone() {
            Detail d;
            try {
                d = (Detail) super.clone();
            } catch (CloneNotSupportedException e) {
                d = this;
            }
            return d;
        }

        /**
         * Normalizes the label again after reading, so a stored label with different case gets the
         * canonical KEYS spelling.
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            label = getNormalizedLabel(label);
        }

    }

}
