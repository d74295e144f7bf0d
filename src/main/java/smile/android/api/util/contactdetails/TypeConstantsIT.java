package smile.android.api.util.contactdetails;

import smile.cti.client.ContactInfo;

/**
 * The detail keys the contact profile groups as phones (with e-mail, web and SIP), addresses
 * and jobs. The string arrays contact_types, contact_addresses and contact_jobs hold their
 * display names at the same positions, so the orders must stay in step.
 */
public class TypeConstantsIT {

    public static final String[] CONTACT_TYPES = {
            ContactInfo.MOBILE,
            ContactInfo.BUSINESSMOBILE,
            ContactInfo.PRIVATEMOBILE,
            ContactInfo.PHONE,
            ContactInfo.BUSINESSPHONE,
            ContactInfo.PRIVATEPHONE,
            ContactInfo.FAX,
            ContactInfo.BUSINESSFAX,
            ContactInfo.PRIVATEFAX,
            ContactInfo.EMAIL,
            ContactInfo.BUSINESSEMAIL,
            ContactInfo.PRIVATEEMAIL,
            ContactInfo.SIP,
            ContactInfo.WEB,
            ContactInfo.BUSINESSWEB,
            ContactInfo.PRIVATEWEB
    };

    public static final String[] CONTACT_ADDRESSES = {
            ContactInfo.ADDRESS,
            ContactInfo.BUSINESSADDRESS,
            ContactInfo.PRIVATEADDRESS,
            ContactInfo.COUNTRY,
            ContactInfo.STATE,
            ContactInfo.CITY,
            ContactInfo.STREET,
            ContactInfo.POSTALCODE
    };

    public static final String[] CONTACT_JOBS = {
            ContactInfo.ORGANIZATION,
            ContactInfo.COMPANY,
            ContactInfo.DEPARTMENT,
            ContactInfo.JOBTITLE,
            ContactInfo.POSITION,
            ContactInfo.BRANCH
    };

    /**
     * Returns the key of types that matches label, ignoring case, or null.
     */
    public static String contains(String label, String[] types) {
        if (label == null) {
            return null;
        }
        for (String type : types) {
            if (type.equalsIgnoreCase(label)) {
                return type;
            }
        }
        return null;
    }
}
