package smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.MyPair;
import smile.cti.client.ContactInfo;

/**
 * The detail types a contact can be given in the profile editor. Each pair holds the detail label
 * saved with the contact and the string resource that names it on screen; the editor's type menu
 * offers them by the tag names of the menu_contact_tag_N strings.
 */
public class ProfileConstants {

    /**
     * Menu tag, saved label, in menu order. Labels the contact itself knows (phones, e-mails, fax,
     * address, web, job) use its own names, so a saved phone number can be called.
     */
    private static final String[][] CONTACT_TYPES = {
            {"tag_mobile", ContactInfo.MOBILE},
            {"tag_work", ContactInfo.BUSINESSPHONE},
            {"tag_home", ContactInfo.PRIVATEPHONE},
            {"tag_main", ContactInfo.PHONE},
            {"tag_work_fax", ContactInfo.BUSINESSFAX},
            {"tag_home_fax", ContactInfo.PRIVATEFAX},
            {"tag_pager", "Pager"},
            {"tag_other", "OtherPhone"},
            {"tag_email", ContactInfo.EMAIL},
            {"tag_work_email", ContactInfo.BUSINESSEMAIL},
            {"tag_website", ContactInfo.WEB},
            {"tag_address", ContactInfo.ADDRESS},
            {"tag_work_address", ContactInfo.BUSINESSADDRESS},
            {"tag_company", ContactInfo.COMPANY},
            {"tag_job_title", ContactInfo.JOBTITLE},
            {"tag_department", ContactInfo.DEPARTMENT},
            {"tag_birthday", ContactInfo.BIRTHDAY},
            {"tag_anniversary", "Anniversary"},
            {"tag_nickname", "Nickname"},
            {"tag_notes", "Notes"},
            {"tag_skype", "Skype"},
            {"tag_telegram", "Telegram"},
            {"tag_whatsapp", "WhatsApp"},
            {"tag_viber", "Viber"}
    };

    private ProfileConstants() {
    }

    /**
     * All detail types as (saved label, name resource id), in menu order.
     */
    public static List<MyPair<String, Integer>> CONTACT_CONTACT_TYPES() {
        List<MyPair<String, Integer>> types = new ArrayList<>();
        for (String[] type : CONTACT_TYPES) {
            types.add(new MyPair<>(type[1], ClientSingleton.getClassSingleton().getStringResourceId(type[0])));
        }
        return types;
    }

    /**
     * The type for a menu tag such as "tag_mobile", or null for a tag not listed.
     */
    public static MyPair<String, Integer> getContactType(String tag) {
        for (String[] type : CONTACT_TYPES) {
            if (type[0].equals(tag)) {
                return new MyPair<>(type[1], ClientSingleton.getClassSingleton().getStringResourceId(type[0]));
            }
        }
        return null;
    }
}
