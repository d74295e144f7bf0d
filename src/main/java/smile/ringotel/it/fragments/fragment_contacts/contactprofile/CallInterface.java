package smile.ringotel.it.fragments.fragment_contacts.contactprofile;

/**
 * The actions of a profile row: call, video call, message or mail the value shown in it.
 */
public interface CallInterface {

    void onContactCall(String phone);

    void onContactVideoCall(String phone);

    void onSendSms(String phone);

    void onSendEmail(String email);

    /**
     * Calls the number; the title names the call (the contact or the service it goes through).
     */
    void makeAudioCall(String phone, boolean isLongClick, String title);
}
