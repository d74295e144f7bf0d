package smile.ringotel.it.sessions.chat;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.activity.PermissionRequestCallback;
import smile.android.api.audio.AudioCaller;
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.parserutils.JsonMessageParser;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.function.Optional;
import smile.android.api.util.scrollrecyclerlistview.ObservableScrollViewCallbacks;
import smile.android.api.util.scrollrecyclerlistview.ScrollState;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.itphone.ContactProfileViewerActivity;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.groupsessions.editgroup.PRGroupSessionInfoActivity;
import smile.ringotel.it.fragments.getselected.GetSelContactsFragment;
import smile.ringotel.it.sessions.chat.audiomessage.AudioMessageLayout;
import smile.ringotel.it.sessions.chat.chatfragment.ChatMessagesPaneFragmentR;
import smile.ringotel.it.sessions.chat.chatfragment.OnChatItemClickListener;
import smile.ringotel.it.sessions.chat.chatfragment.holders.ViewHolder;
import smile.ringotel.it.sessions.chat.chatmenu.Chatmenu;
import smile.ringotel.it.sessions.chat.details.RecordDetailsActivity;
import smile.ringotel.it.sessions.chat.getselectednumbersforsms.GetSelNumberFromContactsFragment;
import smile.ringotel.it.sessions.chat.mention.MentionPopup;
import smile.ringotel.it.sessions.chat.utils.ShareMessages;
import smile.ringotel.it.sessions.groupsessions.GroupSessionInfoActivity;

public class RingotelChatActivity extends PermissionRequestActivity implements OnChatItemClickListener,
        ObservableScrollViewCallbacks, View.OnClickListener,
        MenuItem.OnMenuItemClickListener, View.OnTouchListener, PermissionRequestCallback {

    /**
     * Static, so the value is shared by every instance of this screen.
     */
    public static boolean isMessageSelectedMenuMode; //Message selected mode to make actions

    private SessionInfo sessionInfo;
    private final List<ViewHolder> selectedHolders; //List of selected messages to make actions.
    private final List<ContactInfo> mentions;
    private AudioMessageLayout audiomessage;
    private ChatBroadcastReceiver chatBroadcastReceiver;
    private Chatmenu chatmenu;
    private RecordDetailsActivity recordDetailsActivity;
    private int currentFragment;
    private Menu currentMenu;
    private EditText etMessage;
    private boolean isSearchLayoutVisibility;
    private MentionPopup mentionsPopup;
    private boolean showKeyBoard;
    private File pictureImagePath;
    ChatMessagesPaneFragmentR chatMessagesPaneFragment;
    GetSelContactsFragment addToChatFragment;

    boolean external;

    /**
     * UP hides the action bar and DOWN shows it; any other state leaves it unchanged.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        ActionBar ab = getSupportActionBar();
        if(ab!=null) {
            if (scrollState == ScrollState.UP) {
                if (ab.isShowing()) {
                    ab.hide();
                }
            } else if (scrollState == ScrollState.DOWN) {
                if (!ab.isShowing()) {
                    ab.show();
                }
            }
        }
    }

    @Override
    public void onDestroy(){
        // The details screen is stopped and released before the activity's own teardown.
        if(recordDetailsActivity!=null){
            recordDetailsActivity.closeWaitDialog();
            recordDetailsActivity.onStop();
        }
        recordDetailsActivity=null;
        super.onDestroy();
        // unregisterReceiver throws when the receiver is null or not registered, and that is
        // ignored here.
        try{unregisterReceiver(chatBroadcastReceiver);}catch (Exception e){}
        if(audiomessage!=null) audiomessage.onExit();
        ClientSingleton.toLog("RingotelChatActivity","RingotelChatActivity onDestroy");
    }

    /**
     * Inserts the picked contact's name in place of the mention being typed. It relies on the last
     * '@' and the last space, and keeps each contact only once in mentions. If the text has
     * neither character, only the popup is dismissed.
     */
    public void setMention(ContactInfo info) {
        String message = etMessage.getText().toString();
        int index = message.lastIndexOf("@");
        int spaceIndex = message.lastIndexOf(" ");
        // The '@' comes before the last space. The text after '@' up to that space is replaced and
        // the rest is kept from the space onward. For example, "hi @jo x" has '@' at 3 and the
        // space at 6, giving "hi @" + name + "  x" with two spaces. With no '@' (index -1),
        // everything before the last space is replaced.
        if (spaceIndex != -1 && index < spaceIndex) {
            // Replace the typed mention text with the selected contact's name
            message = message.substring(0, index + 1) + info.toString() + ' ' + message.substring(spaceIndex);
            setEtMessage(message);
            if(!mentions.contains(info)) mentions.add(info);
        } else if(index>spaceIndex){
            if (++index >= message.length()){
                message +=info.toString()+' ';
            } else {
                // Replace the typed mention text with the selected contact's name
                message = message.substring(0, index) + info.toString() + ' ';
            }
            setEtMessage(message);
            if(!mentions.contains(info)) mentions.add(info);
        }
        mentionsPopup.dismiss();
        etMessage.setSelection(etMessage.getText().length());
        etMessage.requestFocus();
    } 

    private boolean updatedSession;

    /**
     * These values are passed to setFilter by the filter buttons.
     */
    public static int FILTER_ALL=0;
    public static int FILTER_STAR=1;
    public static int FILTER_FILES=2;
    public static int FILTER_LINKS=3;
    public static int FILTER_CALLS=4;

    private GetSelNumberFromContactsFragment sendSmsToContacts;


    private void getPhoto(){
        ClientSingleton.toLog("RingotelChatActivity","getPhoto pictureImagePath="+pictureImagePath);
        // Only a photo file that actually exists is sent, using the current message type.
        if (pictureImagePath!=null && pictureImagePath.exists()) {
            FileUtils.sendFile(pictureImagePath, sessionInfo,currentMessageType);
        }
    }

    @Override
    public void onClick(View v) {
        Log.e("RingotelChatActivity", "onClick isMessageSelectedMenuMode=" + isMessageSelectedMenuMode);
        switch (v.getId()) {
            case R.id.ibBackAttachment: //Button up chat menu (from second step to first step)
                if (chatmenu != null) {
                    chatmenu.chatmenuUp();
                }
                setSendMessageViewVisibility();
                setKeyBoardDown();
                break;
            case R.id.ibChatMenu: //Button Down chat menu (first step)
                clearSelectedHolders();
                if(showKeyBoard) setKeyBoardDown();
                View v1 = findViewById(R.id.chatBottomLayout);
                int height = MobileApplication.getInstance().getItemHeight(v1);
                // The menu is raised by at least 55, even if the bottom layout measures smaller.
                if(height<55)height=55;
                if (chatmenu != null) chatmenu.chatmenuUp(height);
                break;
            case R.id.ivClose:  //when action list opened does not change fragment, but exits from message selected mode
                clearSelectedHolders();
                clearReply();
                break;
            case R.id.tvSearch: //Used in search mode (found messages)
                String str=((EditText)findViewById(R.id.etSearch)).getText().toString();
                if(!str.isEmpty()){
                    setKeyBoardDown();
                    chatMessagesPaneFragment.getListViewAdapter().findItems(str);
                }
                break;

            case R.id.tvFilterAll:  //Used in filter of found messages
                setFilter(FILTER_ALL);
                break;
            case R.id.ivFilterStar:
                setFilter(FILTER_STAR);
                break;
            case R.id.ivFilterFiles:  //used in filter of found messages
                setFilter(FILTER_FILES);
                break;
            case R.id.ivFilterLinks:
                setFilter(FILTER_LINKS);
                break;
            case R.id.ivFilterCall:
                setFilter(FILTER_CALLS);
                break;
            case R.id.llExitSearch: //used in search mode for return back
                setSearchVisibility(View.GONE);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event){
        // Every touch hides the keyboard, and the event is consumed.
        setKeyBoardDown();
        return true;
    }

    private int currentMessageType;

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Any menu action first closes an open search layout.
        if(isSearchLayoutVisibility)setSearchVisibility(View.GONE);
        Optional<ContactInfo> info = getContactInfo();
        switch (item.getItemId()) {
            case R.id.action_search:
                // Search is not offered while fragment 2 is shown.
                if(currentFragment!=2){
                    setSearchVisibility(isSearchLayoutVisibility?View.GONE:View.VISIBLE);
                }
                break;
            case R.id.action_videocall:
                Log.e("RingotelChatActivity", "onActivityResult action_videocall");
                setKeyBoardDown();
                info.ifPresent(contactInfo -> showOutgoingVideoCallPermission(()-> makeAction(21)));
                break;
            case R.id.action_audiocall:
                setKeyBoardDown();
                // An external contact with no trunks available is called through the phone's own
                // dialer; otherwise the call is returned to the caller as action 22.
                if(external && AudioCaller.getTrunksForIT(getContactInfo().get()).isEmpty()){
                    makeMobileCall();
                } else {
                    makeAction(22);
                }
                break;
            case R.id.action_info:
                hideSelection();
                info.ifPresent(contactInfo -> {
                    MobileApplication.getInstance().setObjectParsel(contactInfo);
                    Intent intent = new Intent(this, ContactProfileViewerActivity.class);
                    String id = ClientSingleton.getClassSingleton().getUserID(contactInfo);
                    intent.putExtra("contactId", id);
                    startActivityForResult(intent, 10004);
                });
                break;

            case R.id.action_share: {
                ClientSingleton.toLog("RingotelChatActivity", "action_share clicked");
                // Messages are copied into a separate list first, so clearing the selection right
                // after does not empty what the share thread reads.
                ArrayList<MessageInfo> forShareItemList = new ArrayList<>();
                for (ViewHolder item1 : selectedHolders) {
                    forShareItemList.add(item1.mItem);
                }

                if (!forShareItemList.isEmpty()) {
                    // Sharing runs off the UI thread; nothing is shared when the selection is
                    // empty.
                    new Thread(() -> new ShareMessages(this, forShareItemList)).start();
                }
                clearSelectedHolders();
            }
            break;
            case R.id.action_send:
                if (selectedHolders.isEmpty()) {
                    break;
                }
                sendSelectedMessage();
                break;
            case R.id.action_ok:
                // The OK action depends on the fragment shown: 1 applies the member changes and
                // returns to 0, 3 sends to a contact, 2 selects every contact.
                if (currentFragment == 1) {
                    updateSessionMembers();
                    try {
                        displayView(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (currentFragment == 3) {
                    sendMessageToContact();
                } else if (currentFragment == 2) {
                    sendSmsToContacts.selectAllContacts();
                }
                break;
            case R.id.action_copy:
                ClientSingleton.toLog("RingotelChatActivity", "action_copy clicked");
                if(!selectedHolders.isEmpty()){
                    // Only the first selected message is copied.
                    ViewHolder hold=selectedHolders.get(0);
                    if(hold.mItem!=null) hold.setToClip();
                }
                clearSelectedHolders();
                break;
            case R.id.action_select:
                for (ViewHolder item1 : selectedHolders) {
                    int type=item1.mItem.getType();
                    // Every selected message except type 8 is starred.
                    if(type!=8)item1.makeStarMessage();
                }
                clearSelectedHolders();
                break;
            case R.id.action_edit:
                if (!selectedHolders.isEmpty()) {
                    MessageInfo mItem = selectedHolders.get(0).mItem;
                    // Only the first selected message is considered, and only type 1 can be
                    // edited.
                    if(mItem.getType()==1)updateMessage(mItem);
                }
                clearSelectedHolders();
                break;
            case R.id.action_reply: {
                int count = selectedHolders.size();
                // Reply needs exactly one selected message. Any other count shows a warning and
                // returns true, leaving the selection as it is.
                if (count!=1) {
                    ClientSingleton.showAlert(this, getString(ClientSingleton.getClassSingleton().getStringResourceId("warning_reply")),
                            getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")));
                    return true;
                }
                MessageInfo message = selectedHolders.get(0).mItem;
                // In a channel, a message with bit 0x20 set and bit 0x10 clear is handed to the
                // adapter and no reply quote is built.
                if(sessionInfo.isChannel() && (message.getCode() & 0x20) != 0 && (message.getCode() & 0x10) == 0){
                    chatMessagesPaneFragment.getListViewAdapter().assignMessage(message);
                    break;
                }
                String messageTxt=message.getContent();
                // Type 20 content is JSON. Only its "text" field is shown in the quote, and only
                // when that tag is present; otherwise the raw content is shown.
                if (message.getType() == 20) {
                    String json = message.getContent();
                    if (json!=null && JsonMessageParser.hasTag(json, "text\":\"")){
                        messageTxt = JsonMessageParser.getJsonText(json);
                    }
                }
                String senderId = message.getSenderId();
                ContactInfo contactInfo=null;
                try{contactInfo = ClientSingleton.getClassSingleton().getClientConnector().getContact(senderId);}catch (Exception e){e.printStackTrace();}
                // Falls back to the session name when the sender can't be resolved or the lookup
                // throws.
                String contactNick = contactInfo != null ? contactInfo.toString() : sessionInfo.toString();
                // The quoted message is kept as the tag of the reply layout, so it can be read
                // back from the view later.
                findViewById(R.id.llReplayLayout).setTag(message);
                ((TextView) findViewById(R.id.tvReplayTitle)).setText(contactNick);
                ((TextView) findViewById(R.id.tvReplayLabel)).setText(messageTxt);
                findViewById(R.id.llReplayLayout).setVisibility(View.VISIBLE);
                clearSelectedHolders();
            }
            break;
            case R.id.action_delete:
                List<MessageInfo> items = new ArrayList<>();
                for (ViewHolder selectedItem : selectedHolders) {
                    items.add(selectedItem.mItem);
                }
                if (!items.isEmpty()) {
                    clearChat(items);
                }
                clearSelectedHolders();
                break;
            case R.id.action_group_item10: //leave the chat
                clearSelectedHolders();
                leaveChat();
                break;
            case R.id.action_group_item1: //Open more details for selected group session members
                Intent create = new Intent(this, GroupSessionInfoActivity.class);
                String id = getSessionId();
                create.putExtra("sessionId", id);
                startActivityForResult(create, 42048);
                break;
            case R.id.action_public_info: // Open the public group session info
                Intent publicInfo = new Intent(this, PRGroupSessionInfoActivity.class);
                String publicSessionId = getSessionId();
                publicInfo.putExtra("sessionId", publicSessionId);
                startActivityForResult(publicInfo, 42049);
                break;
            case R.id.action_pin_chat:
                MenuItem itemPin=currentMenu.findItem(R.id.action_pin_chat);
                // Toggles from the stored pin state rather than the menu title, then saves it
                // through a session update with mode -1 and no parties.
                boolean isPin=ClientSingleton.getClassSingleton().isPinnedChat(sessionInfo);
                ClientSingleton.toLog(this.getClass().getSimpleName(),"pinChat isPin 1 ="+isPin);
                isPin=!isPin;
                sessionInfo.setProperty("PinChat",isPin);
                SendRequest.updateSession(this, sessionInfo, -1, new HashSet<>(), false);
                ClientSingleton.toLog(this.getClass().getSimpleName(),"pinChat isPin 2 ="+isPin);
                // The title names the next action: a pinned chat shows "unpin".
                int textResourceId=isPin?ClientSingleton.getClassSingleton().getStringResourceId("chat_unpin")
                        :ClientSingleton.getClassSingleton().getStringResourceId("chat_pin");
                itemPin.setTitle(textResourceId);
                break;
        }
        // False is returned for every item except the reply warning.
        return false;
    }

    /**
     * The action code itself becomes the result code (21 video, 22 audio), with the session ID as
     * an extra, and the activity closes.
     */
    public void makeAction(int videocallAction) {
        Intent res = new Intent();
        String id = getSessionId();
        res.putExtra("sessionId", id);
        setResult(videocallAction, res);
        close();
    }

    private void sendSelectedMessage(){
        displayView(3);
    }

    private void updateSessionMembers(){
        Log.e("RingotelChatActivity","updateSessionMembers (addToChatFragment == null)="+(addToChatFragment == null));
        if(addToChatFragment==null)return;
        List<?> checked = GetSelContactsFragment.checkedItems;
        Log.e("RingotelChatActivity","updateSessionMembers checked="+checked);
        // With nothing checked the method returns early. Unchecking everyone therefore evicts
        // nobody and leaves checkedItems uncleared.
        if(checked.isEmpty())return;
        List<ContactInfo> toInvite = new ArrayList<>();
        List<ContactInfo> toEvict = new ArrayList<>();
        if(checked.isEmpty() ) return;

        for(Object obj: checked){
            if(obj instanceof ContactInfo && !sessionInfo.getParties().contains((ContactInfo) obj)){
                toInvite.add((ContactInfo)obj);
            }
        }
        // The first party is never evicted, nor any party sharing its user ID, even when left
        // unchecked.
        ContactInfo toEvictPrimary = null;
        if(!sessionInfo.getParties().isEmpty()){
            toEvictPrimary = sessionInfo.getParties().get(0);
        }
        for(ContactInfo party : sessionInfo.getParties()){
            if(toEvictPrimary!=null && ClientSingleton.getClassSingleton().getUserID(party).equals(ClientSingleton.getClassSingleton().getUserID(toEvictPrimary))) continue;
            if(!checked.contains(party)) toEvict.add(party);
        }
        // The wait dialog is shown, and closed further down, only when there is something to
        // invite or evict.
        if(!toInvite.isEmpty() || !toEvict.isEmpty())
        try {
            showWaitDialog(getString(ClientSingleton.getClassSingleton().getStringResourceId("wait_updateingsession")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e("RingotelChatActivity","updateSessionMembers add="+toInvite+" remove="+toEvict);
        if(!toInvite.isEmpty()) {
            // Invites and evictions go out as separate requests, with modes 1 and 2.
            SendRequest.updateSession(this, sessionInfo, 1, new HashSet<>(toInvite),
                    sessionInfo.hasAvatar());
            updatedSession=true;
        }
        if(!toEvict.isEmpty()) {
            SendRequest.updateSession(this, sessionInfo, 2, new HashSet<>(toEvict),
                    sessionInfo.hasAvatar());
            updatedSession=true;
        }
        Log.e("RingotelChatActivity","updateSessionMembers updatedSession="+updatedSession);
        showTitle();
        if(!toInvite.isEmpty() || !toEvict.isEmpty())closeWaitDialog();
        // checkedItems is static and shared, so it is emptied here so that the next selection
        // starts blank.
        GetSelContactsFragment.checkedItems.clear();
    }


}
