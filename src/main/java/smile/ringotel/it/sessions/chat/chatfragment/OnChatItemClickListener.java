package smile.ringotel.it.sessions.chat.chatfragment;

import java.io.File;

import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;

/**
 * The chat screen, as its message list reports to it.
 */
public interface OnChatItemClickListener {

    /**
     * A message was tapped.
     */
    void onListFragmentInteraction(MessageInfo item);

    void onAvatarImagePress(ContactInfo contactInfo);

    /**
     * A link in a message was tapped.
     */
    void onViewPost(String url);

    void playWavFile(File file);

    void stopPlayFile(File file);

    /**
     * The details of a call record were asked for.
     */
    void onRecordDetailsCall(MessageInfo messageInfo);

    /**
     * The user answers the contact request of this contact.
     */
    void acceptRequestDialog(ContactInfo from);

    /**
     * The number of messages now selected.
     */
    void onMessageSelected(int count);

    /**
     * The kind of message the input field sends now.
     */
    int getCurrentMessageType();
}
