/*
 * Renders a chat item as a meeting invitation. Each bind sets the message text from the
 * create_meeting string and rebuilds a menu with one centred entry, and clicking that entry opens
 * the item's content as a URI in whichever app handles ACTION_VIEW.
 */
package smile.ringotel.it.sessions.chat.chatfragment.holders;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.menu.MyMenuItem;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.chatfragment.ChatListViewAdapterR;

public class MeetingViewHolder extends BaseHolder {

    public final LinearLayout llMenu, llMessage;
    public ChatListViewAdapterR chatListViewAdapter;

    public MeetingViewHolder(View v, ChatListViewAdapterR chatListViewAdapter) {
        super(v, chatListViewAdapter);
        this.chatListViewAdapter = chatListViewAdapter;

        llMessage = v.findViewById(R.id.llMessage);
        llMenu = v.findViewById(R.id.llMenu);
    }

    @Override
    public void bind() {
        super.bind();

        Log.e(getClass().getSimpleName(), "mItem.getContent()=" + mItem.getType() + " status=" + mItem.getStatus());

        tvMessage.setText(mView.getContext().getString(ClientSingleton.getClassSingleton().getStringResourceId("create_meeting")));

        // bind may run more than once on the same holder, so the menu is cleared first; otherwise
        // each bind would append another button.
        llMenu.removeAllViews();
        MyMenuItem mi = new MyMenuItem(mView.getContext());
        mi.setItemValue(mView.getContext().getString(ClientSingleton.getClassSingleton().getStringResourceId("create_join_meeting")));
        mi.setTextCentreAlignment(true);
        mi.setOnClickListener(v -> {
            // mItem is read at click time rather than at bind time, so the URI always comes from
            // the item most recently bound to this holder.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mItem.getContent()));
            // NEW_TASK is needed because the activity is started from the application context
            // rather than from an Activity.
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ClientSingleton.getApplicationContext().startActivity(browserIntent);
        });
        llMenu.addView(mi);
    }
}
