/*
 * Renders a chat row that shows an automatic notice instead of a user message, as one line of text
 * in tvDayMessage above a divider. bind picks the wording from the message type, content and
 * status. Membership changes of types 3 and 4 become colored HTML built from string resources.
 * Other notices either swap known fixed English phrases for localized resources or show the
 * content as it is.
 */
package smile.ringotel.it.sessions.chat.chatfragment.holders;

import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.MessageInfo;
import smile.ringotel.it.R;

public class AutoInformLabel extends ViewHolder {

    public final View mView;
    public final TextView tvDayMessage;
    public final LinearLayout llLine;

    public AutoInformLabel(View view) {
        super(view);
        mView = view;
        tvDayMessage = mView.findViewById(R.id.tvDayMessage);
        llLine = mView.findViewById(R.id.llLine);
        // The divider background is set once here, because each later bind reuses the same holder
        // view.
        llLine.setBackgroundResource(R.drawable.autoinform_line);
    }

    public void bind(MessageInfo messageInfo) {

        String title;
        String content = messageInfo.getContent();
        // Text color follows the app theme flag, white on the dark theme and #455A64 otherwise,
        // and is inlined into every font tag below.
        String color = ClientSingleton.IS_DARK_THEME ? "#ffffff" : "#455A64";

        if (messageInfo.getType() == 3 || messageInfo.getType() == 4) {
            if (messageInfo.getType() == 3) {
                // Type 3 shows the chat_user_added text followed by the content in bold.
                title =
                        "<font color=\""+color+"\">"
                        + ClientSingleton.getApplicationContext().getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_user_added"))
                        + " </font><font color=\""+color+"\"><b>  "
                        + content
                        + "</b></font>";

            } else if (messageInfo.getType() == 4) {

                // On type 4, empty content gives the bold i_am text plus chat_user_left. Non-empty
                // content gives chat_user_removed followed by the bold content.
                if (content.isEmpty()) {
                    String str = ClientSingleton.getApplicationContext().getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_user_left"));
                    title =
                            "<font color=\""+color+"\"><b>"
                            + ClientSingleton.getApplicationContext().getString(ClientSingleton.getClassSingleton().getStringResourceId("i_am"))
                            + " </b></font><font color=\""+color+"\">"
                            + str
                            + "</font>";
                } else {
                    title =
                            "<font color=\""+color+"\">"
                            + ClientSingleton.getApplicationContext().getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_user_removed"))
                            + " </font><font color=\""+color+"\"><b> "
                            + content
                            + "</b></font>";
                }
            } else {
                title = "";
            }

            tvDayMessage.setText(Html.fromHtml(title));
        } else {

            // The match is exact and case-sensitive against English phrases. Status 1 or 2 selects
            // the chat_accepted_message_ resource, and any other status selects
            // chat_accepted_message.
            if (content.equals("contact accepted")  || content.startsWith("I have added you")) {
                if (messageInfo.getStatus() == 1 || messageInfo.getStatus() == 2) {
                    title = ClientSingleton.getApplicationContext().getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_accepted_message_"));
                } else {
                    title = ClientSingleton.getApplicationContext().getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_accepted_message"));
                }
            } else {
                title =  content;
                // Leading whitespace is ignored only for this invite phrase check. Content that
                // matches no phrase is shown unchanged as plain text.
                if (title.trim().startsWith("Hello! Please add me to your")) {
                    title = ClientSingleton.getApplicationContext().getString(ClientSingleton.getClassSingleton().getStringResourceId("add_invite"));
                }
            }
            tvDayMessage.setText(title);
        }
    }
}
