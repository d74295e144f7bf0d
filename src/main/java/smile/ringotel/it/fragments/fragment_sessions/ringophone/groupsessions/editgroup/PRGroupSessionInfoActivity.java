/*
 * Shows and edits one group chat session. It loads the session by id and copies its admins and
 * parties into old snapshot lists and new editable lists. The user can rename the group, change
 * its avatar, toggle favorite and notification settings, and pick members or admins in
 * PRAddContactActivity. onActivityResult rebuilds the new lists from the picker result, and
 * updateSession writes them back into the session, uploads a chosen avatar and sends the update
 * before closing. Going back puts the snapshots back instead. A receiver registered in onResume
 * and unregistered in onPause reloads the member adapter on session events.
 */
package smile.ringotel.it.fragments.fragment_sessions.ringophone.groupsessions.editgroup;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.MyParsel;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.android.api.util.threadpool.profiles.ProfileImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.BaseActivity;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.addcontact.PRAddContactActivity;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.groupsessions.GroupSessionInfoAdapter;
import smile.ringotel.it.sessions.groupsessions.groupsessions.OnAddContactListener;

/**
 * The adapter is built with this activity and can read the edited state through getSessionInfo,
 * getItems, getAdmins and isPublicChannel. Picker results come back through onActivityResult.
 */
public class PRGroupSessionInfoActivity extends BaseActivity implements View.OnClickListener,
        OnAddContactListener {
    private ProfileImageView ivProfileAvatar;
    private FloatingActionButton fabAvatar;
    private RecyclerView recyclerView;

    private SessionInfo sessionInfo;
    private GroupSessionInfoAdapter sessionsRecyclerViewAdapter;
    /**
     * Edited member list that is shown and later saved. It starts as a copy of the session's
     * parties, with the current user's info put at index 0 when it is missing.
     */
    private final List<ContactInfo> newMembers = new ArrayList<>();
    /**
     * Edited admin id list. In status 3 the current user's id is put at index 0; updateSession
     * removes that id again before saving.
     */
    private final List<String> newAdmins = new ArrayList<>();
    /**
     * Snapshot of the session's parties taken in onCreate. The back button writes it back onto the
     * session.
     */
    private final List<ContactInfo> oldMembers = new ArrayList<>();
    private final List<String> oldAdmins = new ArrayList<>();
    /**
     * Name at load time. updateSession calls setName only when the edited text differs from it.
     */
    private String oldName;

    /**
     * Request code for the contact picker, checked in onActivityResult.
     */
    private final int ADD_CONTACT_ACTIVITY = 46001;
    private final Handler mHandler = new Handler();

    private boolean isFavorite, isPublicChannel;

    private AlertDialog menuAlertDialog;
    private EventBroadcastReceiver eventBroadcastReceiver;

    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rp_group_session_scrolling_activity);

        systemBarBackgroundsColor = R.color.tabColor;
        setStatusBarColor(true);

        // The id comes from the launching intent. If no live session has it, the object held in
        // the singleton's parcel slot is used instead; makeCall stores the session there.
        String sessionId = getIntent().getStringExtra("sessionId");
        sessionInfo = ClientSingleton.getClassSingleton().getExistSession(sessionId);
        if (sessionInfo == null){
            sessionInfo = (SessionInfo)ClientSingleton.getClassSingleton().getObjectParsel();
        }
        findViewById(R.id.llSearch).setVisibility(View.GONE);

        // Public channels with a dialog type other than 3 get the public title, the description
        // field and the notification switch row.
        isPublicChannel = sessionInfo.isPublic() && sessionInfo.getDialogType() != 3;

        ImageCache imageCache = MobileApplication.getInstance().getImageCache();
        MyImageView ivBack = findViewById(R.id.ivHome);
        ivBack.setImageBitmap(imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().
                getRawResourceId("ic_nav_back")));
        ivBack.setOnClickListener(this);

        ivProfileAvatar = findViewById(R.id.ivAvatar);
        ivProfileAvatar.setSessionInfo(sessionInfo);

        // The old and new lists are separate ArrayLists. Edits to the new lists therefore leave
        // the snapshots used by the back button untouched.
        oldAdmins.addAll(sessionInfo.getAdmins());
        oldMembers.addAll(sessionInfo.getParties());

        newAdmins.addAll(sessionInfo.getAdmins());
        newMembers.addAll(sessionInfo.getParties());

        // Example in status 3: admins [a, b] without the user's own id become [me, a, b].
        if (sessionInfo.getStatus() == 3 && !newAdmins.contains(ClientSingleton.
                getClassSingleton().getClientConnector().getUserId())) {
            newAdmins.add(0, ClientSingleton.getClassSingleton().getClientConnector().getUserId());
        }

        // contains relies on ContactInfo equality, so the user is only added once.
        if (!newMembers.contains(ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false))){
            newMembers.add(0, ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false));
        }

        // Only status 3 or 1 makes the avatar clickable and shows the save action.
        if (sessionInfo.getStatus() == 3 || sessionInfo.getStatus() == 1) {
            ivProfileAvatar.setOnClickListener(this);
            ((TextView) findViewById(R.id.tvAction)).setText(ClientSingleton.getClassSingleton().
                    getStringResourceId("chat_change_name_yes"));
            findViewById(R.id.tvAction).setOnClickListener(this);
            findViewById(R.id.tvAction).setVisibility(View.VISIBLE);
        }

        // In any status other than 3 the name field is read-only.
        if (sessionInfo.getStatus() != 3) {
            ClientSingleton.getClassSingleton().setCursorColor((EditText)findViewById(R.id.etGroupName),
                    ContextCompat.getColor(this, R.color.white));
            findViewById(R.id.etGroupName).setEnabled(false);
        }
        
        getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        findViewById(R.id.group_members_info).setVisibility(View.VISIBLE);

        recyclerView = findViewById(R.id.group_member_info);
        MyLinearLayoutManager layoutManager = new MyLinearLayoutManager(recyclerView);
        layoutManager.setAutoMeasureEnabled(false);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        layoutManager.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        recyclerView.setLayoutManager(layoutManager);

        sessionsRecyclerViewAdapter = new GroupSessionInfoAdapter(this);
        recyclerView.setAdapter(sessionsRecyclerViewAdapter);

        // toString of the session is used as its display name, both for the comparison in
        // updateSession and for the field below.
        oldName = sessionInfo.toString();

        ((EditText)findViewById(R.id.etGroupName)).setText(sessionInfo.toString());
        findViewById(R.id.tvState).setVisibility(View.VISIBLE);
        // The state line is label8, then label9 only in status 3, then the creation date. Any
        // failure is logged and the text is left as it was.
        try {
            ((TextView) findViewById(R.id.tvState)).setText(getString(ClientSingleton.getClassSingleton().
                    getStringResourceId("group_label8")) + " " + (sessionInfo.getStatus() == 3 ? getString(ClientSingleton.
                    getClassSingleton().getStringResourceId("group_label9")) : "")
                    + " " + getDateWMonthString(sessionInfo.getCreated()));
        } catch (Exception e) {
            MobileApplication.errorToLog(e);
        }

        MyImageView ivFavorite = findViewById(R.id.ivFavorite);
        ivFavorite.setOnClickListener(this);
        // A missing property counts as not favorite. A present one is cast and unboxed to boolean.
        isFavorite = sessionInfo.getProperty("isFavorite") != null && (boolean)sessionInfo.getProperty("isFavorite");
        ivFavorite.setImageBitmap(imageCache.getSvgBitmap(isFavorite ? ClientSingleton.getClassSingleton().
                getRawResourceId("star_send"): ClientSingleton.getClassSingleton().getRawResourceId("mess_menu_star")));

        ((TextView)findViewById(R.id.tvTitle)).setText(!isPublicChannel ? ClientSingleton.
                getClassSingleton().getStringResourceId("group_settings") : ClientSingleton.
                getClassSingleton().getStringResourceId("public_title")) ;

        findViewById(R.id.llDescription).setVisibility(isPublicChannel ? View.VISIBLE : View.GONE);

        Log.e(getClass().getSimpleName(), "sessionInfo=" + sessionInfo + " sessionInfo.getSessionId()=" +
                sessionInfo.getSessionId() +" status=" + sessionInfo.getStatus() +
                " isPublicChannel=" + isPublicChannel +
                " sessionInfo.getProperty(Constants.IS_FAVORITE)=" + sessionInfo.getProperty("isFavorite") +
                "\nsessionInfo.isNotificationEnabled()=" + sessionInfo.isNotificationEnabled() +
                "\nsessionInfo.getAdmins()=" + sessionInfo.getAdmins() + "\nsessionInfo.getParties()=" + sessionInfo.getParties() +
                "\n sessionInfo.getDialogType()=" + sessionInfo.getDialogType());

        if (isPublicChannel) {
            ((EditText)findViewById(R.id.etDescription)).setText(sessionInfo.getDescription());
            findViewById(R.id.etDescription).setEnabled(sessionInfo.getStatus() == 3);
            ClientSingleton.getClassSingleton().setCursorColor((EditText) findViewById(R.id.etDescription),
                    ContextCompat.getColor(this, R.color.white));
            findViewById(R.id.etDescription).clearFocus();
        }

        findViewById(R.id.llSwLabel2).setVisibility(View.GONE);
        findViewById(R.id.llSwLabel1).setVisibility(isPublicChannel ? View.VISIBLE : View.GONE);

        // For public channels this is the notification flag. Otherwise it is true only when
        // nodisturb exists, is false, and the status is not 5. Example: nodisturb=false and status
        // 1 give true; a missing nodisturb gives false.
        boolean isEnabled = isPublicChannel ? sessionInfo.isNotificationEnabled() : (sessionInfo.
                getProperty("nodisturb") != null && !(boolean) sessionInfo.getProperty("nodisturb")
                && sessionInfo.getStatus() != 5);

        SwitchCompat swLabel1 = findViewById(R.id.swLabel1);

        if (swLabel1.getVisibility() == View.VISIBLE) {
            swLabel1.setChecked(isEnabled);
            // The switch stores nodisturb as the inverse of its checked state, so checked means
            // notifications on. The write runs on a pool thread, and failures are only printed.
            swLabel1.setOnCheckedChangeListener((buttonView, isCheck) ->
                    ThreadPoolManager.getInstance().execute(() -> {
                        try {
                            ClientSingleton.getClassSingleton().getClientConnector().setSessionProperty(
                                    sessionInfo, "nodisturb", !isCheck);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }));
        }

        SwitchCompat swLabel2 = findViewById(R.id.swLabel2);
        if (swLabel2.getVisibility() == View.VISIBLE) {
            swLabel2.setChecked(sessionInfo.getProperty("nodisturb") != null &&
                    ((boolean) sessionInfo.getProperty("nodisturb")));
            // Checked here means do-not-disturb on, the opposite sense of swLabel1.
            swLabel2.setOnCheckedChangeListener((buttonView, isCheck) ->
                    MobileApplication.getInstance().noDisturb(sessionInfo, isCheck));
        }

        // A picked image file is shown in the avatar view. updateSession later reads it back
        // through getAvatarFile.
        setActionForPickMedia(fileName -> ivProfileAvatar.setUri(fileName));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the id is saved. On restore the session is looked up again; if it is not found, the
        // session set in onCreate is kept.
        outState.putString("sessionId", sessionInfo.getSessionId());
        Log.e(getClass().getSimpleName(), "onSaveInstanceState sessionId = " + sessionInfo.getSessionId());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The restored session is taken only from live sessions, not from the parcel fallback used
        // in onCreate.
        String sessionId = savedInstanceState.getString("sessionId");
        SessionInfo restored = ClientSingleton.getClassSingleton().getExistSession(sessionId);
        if (restored != null) {
            sessionInfo = restored;
        }

        Log.e(getClass().getSimpleName(), "onRestoreInstanceState sessionId = " + sessionId + " : " + sessionInfo);
    }

    public boolean isPublicChannel() {
        return isPublicChannel;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fresh receiver is created on each resume and paired with the unregisterReceiver call
        // in onPause.
        eventBroadcastReceiver = new EventBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter(IntentConstants.SESSIONS_EVENT);
        intentFilter.addAction(Constants.IMAGE_LOAD);
        intentFilter.addAction(IntentConstants.CONTACT_IMAGE_CHANGED);

        // From Android 13 (API 33) the exported flag is passed explicitly; older versions use the
        // two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(eventBroadcastReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        }
        else{
            registerReceiver(eventBroadcastReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the child-activity reference held by MobileApplication when this screen is
        // destroyed.
        MobileApplication.setChildActivity(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvAction:
                try {
                    // Save: validation and sending happen on a pool thread inside updateSession.
                    // Only errors thrown while submitting the task reach this catch.
                    updateSession();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case R.id.ivAvatar:
                showPicMediaChooser();
                break;
            case R.id.ivFavorite:
                MyImageView ivFavorite = findViewById(R.id.ivFavorite);

                // The icon flips immediately. The lambda below reads the field when it runs, so it
                // stores the latest value.
                isFavorite = !isFavorite;

                ImageCache imageCache = MobileApplication.getInstance().getImageCache();
                ivFavorite.setImageBitmap(imageCache.getSvgBitmap(isFavorite ? ClientSingleton.getClassSingleton().getRawResourceId("star_send")
                        : ClientSingleton.getClassSingleton().getRawResourceId("mess_menu_star")));

                ThreadPoolManager.getInstance().execute(() -> {
                    try {
                        ClientSingleton.getClassSingleton().getClientConnector().setSessionProperty(
                                sessionInfo, "isFavorite", isFavorite);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                });
                break;
            case R.id.ivHome:
                // Writes the onCreate snapshots back onto the session, undoing any changes made
                // directly on it, for example the cleared parties of a public channel. Then the
                // screen closes with RESULT_CANCELED.
                if (!newAdmins.isEmpty() || !newMembers.isEmpty()) {
                    sessionInfo.setAdmins(oldAdmins);
                    sessionInfo.setParties(oldMembers);
                }
                closeActivity(RESULT_CANCELED);
                break;
        }
    }

    /**
     * @param requestCode - requestCode
     * @param resultCode - resultCode
     * @param data - intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MobileApplication.toLog(toString(),
                "AddContactActivity requestCode=" + requestCode + " resultCode=" + resultCode +
                        " data=" + data);

        if (requestCode == ADD_CONTACT_ACTIVITY) {
            // RESULT_FIRST_USER keeps only the original members for which isMemberOfList is false.
            // If none remain, a warning is shown and no lists change.
            if (resultCode == RESULT_FIRST_USER) {
                List<ContactInfo> list = oldMembers.stream().filter(userInfo -> !ClientSingleton.getClassSingleton().
                        isMemberOfList(userInfo)).collect(Collectors.toList());

                if (!list.isEmpty()) {
                    boolean admins = data.getBooleanExtra("admins", false);

                    MobileApplication.toLog(toString(),
                            "AddContactActivity admins=" + admins + " list=" + list);

                    // For members, the list is rebuilt as the current user followed by the
                    // filtered originals. For admins, only the user's own id is kept, and only in
                    // status 3.
                    if (!admins) {
                        newMembers.clear();
                        newMembers.add(ClientSingleton.getClassSingleton().getClientConnector().
                                getUserInfo(false));
                        newMembers.addAll(list);
                    } else {
                        newAdmins.clear();
                        if (sessionInfo.getStatus() == 3) {
                            newAdmins.add(ClientSingleton.getClassSingleton().getClientConnector().
                                    getUserId());
                        }
                    }

                    sessionsRecyclerViewAdapter.loadItems();
                }
                else{
                    showAlert();
                }

            } else if (resultCode == RESULT_OK) {
                // Without result data nothing changes.
                if (data == null) {
                    return;
                }

                boolean admins = data.getBooleanExtra("admins", false);
                // The picker returns the chosen contacts wrapped in a MyParsel under "parties".
                final List<ContactInfo> list =
                        ((MyParsel<ContactInfo>) data.getSerializableExtra("parties")).getList();

                // An empty choice is ignored for non-public groups. For public channels an empty
                // member choice clears the member list below.
                if (list.isEmpty() && !isPublicChannel){
                    return;
                }

                MobileApplication.toLog(getClass().getSimpleName(), "loadItems admins=" +
                        admins + " list=" + list);

                if (!admins) {
                    if (!list.isEmpty()) {
                        // In dialog type 3, session parties that are not users and were not picked
                        // are kept. Example: parties [u1, u2, n1] where n1 is not a user, picked
                        // [u2]: the list becomes [u2, n1].
                        if (sessionInfo.getDialogType() == 3){
                            for (ContactInfo contactInfo: sessionInfo.getParties()){
                                if (!contactInfo.isUser() && !list.contains(contactInfo)) {
                                    list.add(contactInfo);
                                }
                            }
                        }

                        // The picked members are sorted by ContactInfo's natural order, and the
                        // current user is inserted at index 0 after sorting, so they always lead.
                        newMembers.clear();
                        newMembers.addAll(list);
                        Collections.sort(newMembers);
                        newMembers.add(0, ClientSingleton.getClassSingleton().getClientConnector().
                                getUserInfo(false));

                        // Admins whose id no longer matches a member are dropped. The loop runs
                        // backwards so removal by index skips nothing. Example: admins [me, a, b]
                        // with members me and a leaves [me, a].
                        final List<String> userIdList = newMembers.stream().map(contactInfo ->
                                ClientSingleton.getClassSingleton().getUserID(contactInfo)).collect(Collectors.toList());

                        for (int i = newAdmins.size() - 1; i >= 0; i--){
                            if (!userIdList.contains(newAdmins.get(i))){
                                newAdmins.remove(i);
                            }
                        }

                        MobileApplication.toLog(getClass().getSimpleName(), "loadItems newMembers=" +
                                newMembers);
                    }
                    else if (isPublicChannel){
                        // Clearing a public channel's members empties both lists and sets the
                        // session's parties to an empty list right away.
                        newMembers.clear();
                        newAdmins.clear();
                        sessionInfo.setParties(new ArrayList<>());
                    }
                    else{
                        showAlert();
                    }
                } else {
                    // The admin list is replaced by the user's own id (status 3 only) plus the ids
                    // of the picked contacts. It is then sorted, so the user's id need not stay
                    // first.
                    newAdmins.clear();
                    if (sessionInfo.getStatus() == 3) {
                        newAdmins.add(0, ClientSingleton.getClassSingleton().getClientConnector().
                                getUserId());
                    }

                    for (int i = 0; i < list.size(); i++) {
                        newAdmins.add(ClientSingleton.getClassSingleton().getUserID(list.get(i)));
                    }

                    Collections.sort(newAdmins);
                }

                MobileApplication.toLog(toString(),
                        "loadItems admins=" + newAdmins + " parties=" + newMembers);

                // The adapter rereads the edited lists.
                sessionsRecyclerViewAdapter.loadItems();
            }
        }
        // The superclass runs last, after the lists are updated, including for other request
        // codes.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Modal warning using the group_warning text. Its single button only dismisses it; the show
     * listener sets that button's margins and text colour.
     */
    private void showAlert(){
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_title1")))
                .setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId("group_warning")))
                .setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("start_help_button")),
                        (dialog, which) -> {

                        })
                .create();
        alertDialog.setOnShowListener(dialog -> {
            Button btnPositive = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
            );
            int margin = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
            layoutParams.setMargins(margin,0, margin,0);
            btnPositive.setLayoutParams(layoutParams);
            btnPositive.setTextColor(ContextCompat.getColor(this, R.color.item_title));
        });
        alertDialog.show();
    }

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public List<ContactInfo> getItems() {
        return newMembers;
    }

    public List<String> getAdmins() {
        return newAdmins;
    }

    /**
     * Fetches public channel members on a pool thread. A non-empty result is passed to the
     * adapter's updateList from that thread; an empty result or a failure leaves the list as it
     * was.
     */
    public void getPublicMembers(){

        ThreadPoolManager.getInstance().execute(() -> {

            try {
                List<ContactInfo> list = ClientSingleton.getClassSingleton().getClientConnector().
                        getPublicMembers(sessionInfo);

                Log.e(getClass().getSimpleName(), "getPublicMembers list=" + list);

                if (!list.isEmpty()){
                    sessionsRecyclerViewAdapter.updateList(list);
                }
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        });
    }

    @Override
    public void onAddMember(boolean isAdmins) {
        try {
            Intent intent = new Intent(this, PRAddContactActivity.class);
            intent.putExtra("mode", isAdmins);
            intent.putExtra("sessionId", sessionInfo.getSessionId());

            MyParsel<String> adminIds = new MyParsel<>();
            for (String str : newAdmins){
                adminIds.addObject(str);
            }
            intent.putExtra("admins", adminIds);

            MyParsel<String> memberIds = new MyParsel<>();
            for (ContactInfo info : newMembers){
                memberIds.addObject(ClientSingleton.getClassSingleton().getUserID(info));
            }
            intent.putExtra("parties", memberIds);

            startActivityForResult(intent, ADD_CONTACT_ACTIVITY);

        } catch (Exception ex) {
            MobileApplication.errorToLog(ex);
        }
    }

    @Override
    public void onAddContact(Object userInfo) {
        
    }

    @Override
    public void onAddContact(int position, boolean isAdmins) {

    }

    /**
     * Runs entirely on a pool thread. An empty name shows an error and keeps the screen open.
     * Otherwise the current user is removed from both new lists, because onCreate and
     * onActivityResult add them for display only. The lists are then stored on the session, a
     * chosen avatar is uploaded and announced with event 3, the update is sent with the parties as
     * a set, and the screen closes with RESULT_OK.
     */
    private void updateSession() {
        ThreadPoolManager.getInstance().execute(() -> {
            String name = ((EditText)findViewById(R.id.etGroupName)).getText().toString();
            if (name.length() == 0) {
                ClientSingleton.showAlert(this, getString(ClientSingleton.
                                getClassSingleton().getStringResourceId("group_warning1")),
                        getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")));
                return;
            }

            if (!oldName.equals(name)) {
                sessionInfo.setName(name);
            }
            Log.e(getClass().getSimpleName(), "updateSession 1 newAdmins=" + newAdmins +
                    " newMembers=" + newMembers);

            // Removal works by value: the user's id from the admins and the user's info from the
            // members. Any other entries stay in order.
            newAdmins.remove(ClientSingleton.getClassSingleton().getClientConnector().getUserId());
            newMembers.remove(ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false));

            Log.e(getClass().getSimpleName(), "updateSession 2 newAdmins=" + newAdmins + " newMembers=" + newMembers);

            sessionInfo.setAdmins(newAdmins);
            sessionInfo.setParties(newMembers);

            File file;
            // The avatar is sent only if a file was picked and still exists. An upload failure is
            // printed and does not stop the session update.
            if ((file = ivProfileAvatar.getAvatarFile()) != null && file.exists()) {
                try {
                    ClientSingleton.getClassSingleton().getClientConnector().setAvatar(sessionInfo, file);

                    Intent intent = new Intent(IntentConstants.SESSIONS_EVENT);
                    intent.putExtra("event", 3);
                    intent.putExtra("sessionId", sessionInfo.getSessionId());
                    sendBroadcast(intent);
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }

            SendRequest.updateSession(this, sessionInfo, 0, new HashSet<>(sessionInfo.getParties()), false);
            closeActivity(RESULT_OK);
        });
    }

    /**
     * S1FMT gives hours and minutes, and S3FMT the day of the month, for getDateWMonthString. They
     * use the default locale and time zone.
     */
    private final SimpleDateFormat S1FMT = new SimpleDateFormat("HH:mm");
    private final SimpleDateFormat S2FMT = new SimpleDateFormat("dd.MM HH:mm");
    private final SimpleDateFormat S3FMT = new SimpleDateFormat("dd");

    /**
     * Builds day, the first three letters of the month name, the group_label10 text and time, for
     * example "05 Mar … 14:30". A month name shorter than three characters is used whole.
     */
    public String getDateWMonthString(long time) {
        // MMMM yields the full month name in the default locale before it is shortened.
        SimpleDateFormat MMMM = new SimpleDateFormat("MMMM");
        String month = MMMM.format(time);
        return S3FMT.format(time) + " " + month.substring(0, Math.min(3, month.length()))  + " " +
                getString(ClientSingleton.getClassSingleton().getStringResourceId("group_label10")) +
                " " + S1FMT.format(time);
    }

    public RecyclerView getRecyclerView(){
        return recyclerView;
    }

    /**
     * Reloads the adapter only for SESSIONS_EVENT. The image actions registered in onResume also
     * arrive here but change nothing.
     */
    class EventBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (IntentConstants.SESSIONS_EVENT.equals(action)){

                sessionsRecyclerViewAdapter.loadItems();
            }
        }
    }

    Handler handler = new Handler();

    /**
     * After the outgoing-call permission flow, the session is stored in the singleton's parcel
     * slot and an audio or video call to the contact is started. Failures are only printed.
     */
    public void makeCall(ContactInfo contactInfo, boolean isVideo){

        showOutgoingCallPermission(() -> {
            try{

                ClientSingleton.getClassSingleton().setObjectParsel(sessionInfo);
                MobileApplication.makeAudioCall(this, contactInfo, isVideo);
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the receiver registered in the matching onResume, so each resume and pause
        // pair uses one receiver.
        unregisterReceiver(eventBroadcastReceiver);
    }

    /**
     * Hides the keyboard for the focused view. The result and finish are posted to the main looper
     * after 50 ms, which lets updateSession call this from a pool thread.
     */
    private void closeActivity(int result){

        View view = getCurrentFocus();
        if(view != null){
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        new Handler(getMainLooper()).postDelayed(() -> {
            setResult(result);
            finish();
        }, 50);
    }
}
