/*
 * Shows and edits one group or public chat session: its name, avatar, favorite flag, description,
 * notification switch and the list of members and admins. onCreate finds the session by id in the
 * client singleton, or falls back to a parcelled object, and keeps the original name, admins and
 * parties so they can be compared or put back later. Results from the contact picker come back
 * through onActivityResult, which rewrites the session's parties or admins in place; the adapter
 * then reads them again through getItems and getAdmins. Save runs updateSession on a thread pool,
 * which sends the changes and finishes with RESULT_OK. A receiver is registered in onResume and
 * removed in onPause, and it reloads the list on session events.
 */
package smile.ringotel.it.sessions.groupsessions.groupsessions.editgroup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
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
import java.util.HashSet;
import java.util.List;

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
import smile.ringotel.it.sessions.groupsessions.AddContactToSession;
import smile.ringotel.it.sessions.groupsessions.groupsessions.GroupSessionInfoAdapter;
import smile.ringotel.it.sessions.groupsessions.groupsessions.OnAddContactListener;

/**
 * Handles clicks for the avatar, favorite, back and save views itself. As the OnAddContactListener
 * given to the adapter, only onAddMember does any work; both onAddContact overloads are empty.
 */
public class GroupSessionInfoActivity extends BaseActivity implements View.OnClickListener, OnAddContactListener {

    private FloatingActionButton fabAvatar;
    private ProfileImageView ivProfileAvatar;
    /**
     * User ids from the last non-admin picker result that had a selection. When non-empty, save
     * sends the member update and back restores the snapshots.
     */
    private final List<String> newMembers = new ArrayList<>();
    /**
     * Holds the ids from the last admin picker result, including the current user's id. It is the
     * same list object passed to setAdmins, so clearing it also empties the session's admins.
     */
    private List<String> newAdmins = new ArrayList<>();
    /**
     * Copy of the parties at open. Save compares its size with the current parties, and back puts
     * it back into the session.
     */
    private final List<ContactInfo> oldMembers = new ArrayList<>();
    private List<String> oldAdmins = new ArrayList<>();
    /**
     * Request code that marks picker results in onActivityResult.
     */
    private final int ADD_CONTACT_ACTIVITY = 46001;
    private SessionInfo sessionInfo;
    private boolean isFavorite;
    private String oldName;
    private RecyclerView recyclerView;
    private GroupSessionInfoAdapter sessionsRecyclerViewAdapter;
    private EventBroadcastReceiver eventBroadcastReceiver;
    /**
     * Created while the activity is being built, so it posts to that thread's Looper. That lets
     * updateSession call finish there even though its body runs on a pool thread.
     */
    private final Handler mHandler = new Handler();
    Handler handler = new Handler();
    private AlertDialog menuAlertDialog;

    /**
     * S1FMT gives hour and minute and S3FMT gives the day of month; getDateWMonthString combines
     * them.
     */
    private final SimpleDateFormat
            S1FMT = new SimpleDateFormat("HH:mm"),
            S2FMT = new SimpleDateFormat("dd.MM HH:mm"),
            S3FMT = new SimpleDateFormat("dd");
    /**
     * Read once in onCreate. It decides the title, whether the description and first switch are
     * shown, and whether an empty picker result clears the list.
     */
    private boolean isPublicChannel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.group_session_activity);
        // A live session is looked up first. If none exists for the id, the object stored with
        // getObjectParsel is used. Either path must give a non-null session, because sessionInfo
        // is used below without a check.
        String sessionId = getIntent().getStringExtra("sessionId");
        sessionInfo = ClientSingleton.getClassSingleton().getExistSession(sessionId);
        if(sessionInfo == null) {
            sessionInfo = (SessionInfo) ClientSingleton.getClassSingleton().getObjectParsel();
        }
        isPublicChannel = sessionInfo.isPublic();
        ImageCache imageCache = MobileApplication.getInstance().getImageCache();
        findViewById(R.id.tvSave).setOnClickListener(this);
        MyImageView ivHome = findViewById(R.id.ivHome);
        // Picks the night or day back-arrow asset from the global theme flag.
        ivHome.setImageBitmap(imageCache.getSvgBitmap(!ClientSingleton.IS_DARK_THEME?ClientSingleton.getClassSingleton().getRawResourceId("nav_back"):ClientSingleton.getClassSingleton().getRawResourceId("nav_back_night")));
        ivHome.setOnClickListener(this);
        ivProfileAvatar = findViewById(R.id.ivAvatar);
        ivProfileAvatar.setSessionInfo(sessionInfo);
        // Only statuses 1 and 3 make the avatar clickable, which opens the media chooser. For any
        // other status the avatar is shown read-only.
        if(sessionInfo.getStatus() == 3 || sessionInfo.getStatus() == 1) {
            ivProfileAvatar.setOnClickListener(this);
        }
        // Keeps the keyboard hidden when the screen opens, even though the name field can take
        // focus.
        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
        findViewById(R.id.group_members_info).setVisibility(View.VISIBLE);
        recyclerView = findViewById(R.id.group_member_info);
        MyLinearLayoutManager linearLayoutManager = new MyLinearLayoutManager(recyclerView);
        linearLayoutManager.setAutoMeasureEnabled(false);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        linearLayoutManager.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        recyclerView.setLayoutManager(linearLayoutManager);
        sessionsRecyclerViewAdapter =  new GroupSessionInfoAdapter(this);
        recyclerView.setAdapter(sessionsRecyclerViewAdapter);
        findViewById(R.id.tvState).setVisibility(View.VISIBLE);
        // Kept so updateSession can tell whether the name was edited.
        oldName = sessionInfo.getName();
        ((EditText)findViewById(R.id.etGroupName)).setText(sessionInfo.getName());

        try {
            // Label, then a second label only when status is 3, then the created time. Any failure
            // in resource lookup or formatting is only logged, and tvState keeps its layout text.
            String state = getString(ClientSingleton.getClassSingleton().getStringResourceId("group_label8") )+ " " + (sessionInfo.getStatus() == 3?getString(ClientSingleton.getClassSingleton().getStringResourceId("group_label9")):"") + " "+getDateWMonthString(sessionInfo.getCreated());
            ((TextView)findViewById(R.id.tvState)).setText(state);
        } catch (Exception e) {
            MobileApplication.errorToLog(e);
        }
        oldAdmins = sessionInfo.getAdmins();
        // Copies the elements into this activity's own list, so a later setParties does not change
        // the snapshot.
        oldMembers.addAll(sessionInfo.getParties());
        MyImageView ivFavorite = findViewById(R.id.ivFavorite);
        ivFavorite.setOnClickListener(this);
        // True only when the property exists and is Boolean true. A missing property counts as not
        // favorite.
        isFavorite = sessionInfo.getProperty("isFavorite") != null && ((Boolean)sessionInfo.getProperty("isFavorite")).booleanValue();
        ivFavorite.setImageBitmap(imageCache.getSvgBitmap(isFavorite?ClientSingleton.getClassSingleton().getRawResourceId("star_send"):ClientSingleton.getClassSingleton().getRawResourceId("mess_menu_star")));

        TextView textView = findViewById(R.id.tvTitle);
        textView.setText(!isPublicChannel?ClientSingleton.getClassSingleton().getStringResourceId("group_settings"):ClientSingleton.getClassSingleton().getStringResourceId("public_title"));

        findViewById(R.id.llDescription).setVisibility(isPublicChannel?View.VISIBLE:View.GONE);
        Log.e(getClass().getSimpleName(), "sessionInfo=" + sessionInfo + " status=" + sessionInfo.getStatus() + " isPublicChannel=" + isPublicChannel + " sessionInfo.getProperty(Constants.IS_FAVORITE)=" + sessionInfo.getProperty("isFavorite"));
            if(isPublicChannel) {
                ((EditText)findViewById(R.id.etDescription)).setText(sessionInfo.getDescription());
            }
        // The second switch row is hidden here, and the first is shown only for public sessions.
        // The visibility checks below depend on these calls coming first.
        findViewById(R.id.llSwLabel2).setVisibility(View.GONE);
        findViewById(R.id.llSwLabel1).setVisibility(sessionInfo.isPublic()?View.VISIBLE:View.GONE);
       // The switch has the opposite meaning of "nodisturb": it is checked only when the property
       // exists, is false, and status is not 5. For example, nodisturb=false with status 2 gives
       // checked; a missing property gives unchecked.
       boolean isNotDisturb = sessionInfo.getProperty("nodisturb") != null && !((Boolean)sessionInfo.getProperty("nodisturb")).booleanValue() && sessionInfo.getStatus() != 5;
        SwitchCompat swLabel1 = findViewById(R.id.swLabel1);
        if (swLabel1.getVisibility() == View.VISIBLE) {
            swLabel1.setChecked(isNotDisturb);
            // Each toggle writes the inverse value to "nodisturb" on a pool thread. A failed write
            // is only printed, and the switch keeps its new state.
            swLabel1.setOnCheckedChangeListener((v, isChecked) -> {
                ThreadPoolManager.getInstance().execute(() -> {
                    try {
                        ClientSingleton.getClassSingleton().getClientConnector().setSessionProperty(sessionInfo, "nodisturb", !isChecked);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            });
        }
        SwitchCompat swLabel2 = findViewById(R.id.swLabel2);
        if (swLabel2.getVisibility() == View.VISIBLE) {
            // Unlike the first switch, this one maps "nodisturb" directly, and a missing property
            // gives unchecked.
            boolean isNoDisturb = sessionInfo.getProperty("nodisturb") != null && ((Boolean)sessionInfo.getProperty("nodisturb")).booleanValue();
            swLabel2.setChecked(isNoDisturb);
            swLabel2.setOnCheckedChangeListener((v, isChecked) -> {
                MobileApplication.getInstance().noDisturb(sessionInfo, isChecked);
            });
        }
        // Shows the picked image in the avatar view. On save, updateSession uploads whatever file
        // getAvatarFile reports.
        setActionForPickMedia(uri -> {
            ivProfileAvatar.setUri(uri);
        });
    }

    public boolean isPublicChannel() {
        return isPublicChannel;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new receiver is created on each resume and matched by the unregister in onPause, so it
        // only receives while the screen is in the foreground.
        eventBroadcastReceiver = new EventBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter(IntentConstants.SESSIONS_EVENT);
        intentFilter.addAction(Constants.IMAGE_LOAD);
        intentFilter.addAction(IntentConstants.CONTACT_IMAGE_CHANGED);
        // From Android 13 the export flag must be passed when registering a receiver; this
        // registration is marked exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(eventBroadcastReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(eventBroadcastReceiver, intentFilter);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the application's child-activity reference when this screen is destroyed.
        MobileApplication.setChildActivity(null);
    }



    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivAvatar:
                showPicMediaChooser();
                break;
            case R.id.ivFavorite:
               MyImageView ivFavorite = findViewById(R.id.ivFavorite);
               // The local flag and icon change right away, before the server write. If the write
               // fails it is only printed, and the icon stays toggled.
               isFavorite = !isFavorite;
               ImageCache imageCache = MobileApplication.getInstance().getImageCache();
               ivFavorite.setImageBitmap(imageCache.getSvgBitmap(isFavorite?ClientSingleton.getClassSingleton().getRawResourceId("star_send"):ClientSingleton.getClassSingleton().getRawResourceId("mess_menu_star")));
               ThreadPoolManager.getInstance().execute(() -> {
                    try {
                        ClientSingleton.getClassSingleton().getClientConnector().setSessionProperty(sessionInfo, "isFavorite", isFavorite);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
               });
                break;
            case R.id.ivHome:
                this.setResult(RESULT_CANCELED);
                // Cancel restores the admins and parties saved at open, but only when a selection
                // was made or the parties were cleared; this also returns RESULT_CANCELED.
                if(!newAdmins.isEmpty() || !newMembers.isEmpty() || sessionInfo.getParties().isEmpty()) {
                    sessionInfo.setAdmins(oldAdmins);
                    sessionInfo.setParties(oldMembers);
                }
                finish();
                break;
            case R.id.tvSave:
                // updateSession only schedules work on the pool, so this catch covers scheduling
                // and not the save itself.
                try {
                    updateSession();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MobileApplication.toLog(toString(), "AddContactActivity requestCode=" +
                requestCode + " resultCode=" + resultCode + " data=" + data);

        // Only successful picker results are handled. Every other result goes straight to super.
        if (requestCode == ADD_CONTACT_ACTIVITY && resultCode == RESULT_OK) {
            if(data == null) {
                return;
            }

            // The "admins" extra says whether the picker ran in admin mode, and "parties" carries
            // the picked user ids as a MyParsel list.
            boolean isAdmins = data.getBooleanExtra("admins", false);
            List<String> pickedIds = ((MyParsel) data.getSerializableExtra("parties")).getList();

            // An empty selection is ignored for a private group. For a public channel it goes on
            // and clears both lists below.
            if(pickedIds.isEmpty() && !isPublicChannel) {
                return;
            }

            MobileApplication.toLog(toString(), "loadItems admins=" + isAdmins + " list=" + pickedIds);

            if(isAdmins) {
                // The current user's id is added to the picked admins so they stay admin.
                // newAdmins and the session then share this same list.
                pickedIds.add(ClientSingleton.getClassSingleton().getClientConnector().getUserId());
                newAdmins = pickedIds;
                sessionInfo.setAdmins(pickedIds);
            } else {
                if (pickedIds.size() > 0) {
                    // The new party list is built in three passes: contacts for the picked ids,
                    // then admins not already picked, then existing parties for which
                    // isMemberOfList is false. For example, picked [a,b] with admins [b,c] gives
                    // a, b, c, followed by those kept existing parties.
                    newMembers.clear();
                    newMembers.addAll(pickedIds);
                    List<String> admins = sessionInfo.getAdmins();
                    List<ContactInfo> newParties = new ArrayList<>();
                    for (int i = 0; i < newMembers.size(); i++) {
                        String id = newMembers.get(i);
                        try {
                            ContactInfo contactInfo = ClientSingleton.getClassSingleton().getClientConnector().getContact(id);
                            newParties.add(contactInfo);
                        } catch (Exception e) {
                            MobileApplication.errorToLog(e);
                        }
                    }
                    MobileApplication.toLog(toString(), "loadItems newMembers checked=" + newParties);

                    for (int i = 0; i < admins.size(); i++) {
                        String id = admins.get(i);
                        try {
                            ContactInfo contactInfo = ClientSingleton.getClassSingleton().getClientConnector().getContact(id);
                            // Admins are matched to picked ids by their user id, so an admin who
                            // was also picked is not added twice.
                            if (!newMembers.contains(ClientSingleton.getClassSingleton().getUserID(contactInfo))) {
                                newParties.add(contactInfo);
                            }
                        } catch (Exception e) {
                            MobileApplication.errorToLog(e);
                        }
                    }
                    MobileApplication.toLog(toString(), "loadItems newMembers checked=" + newParties);

                    for (ContactInfo contactInfo : sessionInfo.getParties()) {
                        if (ClientSingleton.getClassSingleton().isMemberOfList(contactInfo)) {
                            continue;
                        }
                        newParties.add(contactInfo);
                    }
                    MobileApplication.toLog(toString(), "loadItems checked=" + newParties);
                    sessionInfo.setParties(newParties);
                } else {
                    // An empty selection in a public channel clears the members, the admins and
                    // the session's parties.
                    if(isPublicChannel) {
                        newMembers.clear();
                        newAdmins.clear();
                        sessionInfo.setParties(new ArrayList<>());
                        sessionInfo.setAdmins(newAdmins);
                    } else {
                        showAlert();
                    }
                }
            }

            MobileApplication.toLog(toString(), "loadItems admins=" + sessionInfo.getAdmins() + " parties=" + sessionInfo.getParties());
            // The adapter rebuilds its rows from getItems and getAdmins, which now return the
            // changed lists.
            sessionsRecyclerViewAdapter.loadItems();

        }
        // Every result, handled or not, is passed on to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds a warning dialog whose only button closes it.
     */
    private void showAlert() {
        AlertDialog alertDialog = new AlertDialog.Builder(GroupSessionInfoActivity.this,
                R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_title1")))
                .setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId("group_warning")))
                .setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("start_help_button")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();

        // The buttons exist only after the dialog is shown, so the margins and text color are set
        // in the show listener.
        alertDialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                int margin = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                params.setMargins(margin, 0, margin, 0);
                positiveButton.setLayoutParams(params);
                positiveButton.setTextColor(ContextCompat.getColor(GroupSessionInfoActivity.this, R.color.item_title));
            }
        });
        alertDialog.show();
    }

    public int getSessionStatus() {
        return sessionInfo.getStatus();
    }

    /**
     * Returns the session's own party list, not a copy, so the adapter sees every change made
     * here.
     */
    public  List<ContactInfo> getItems() {
        return sessionInfo.getParties();
    }

    public  List<String>  getAdmins() {
        return sessionInfo.getAdmins();
    }

    /**
     * Fetches public members on a pool thread and passes them to the adapter's updateList. An
     * empty result leaves the list unchanged, and a failure is only printed.
     */
    public void getPublicMembers() {
        ThreadPoolManager.getInstance().execute( () -> {
            try {
                List<ContactInfo> contactInfos = ClientSingleton.getClassSingleton().getClientConnector().getPublicMembers(sessionInfo);
                if(!contactInfos.isEmpty()) {
                    sessionsRecyclerViewAdapter.updateList(contactInfos);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

    }



    @Override
    public void onAddMember(boolean isAdmin) {
        try {
            Intent intent = new Intent(GroupSessionInfoActivity.this, AddContactToSession.class);
            intent.putExtra("mode", isAdmin);
            intent.putExtra("sessionId", sessionInfo.getSessionId());
            MyParsel admins = new MyParsel();
            for(String admin: sessionInfo.getAdmins()) {
                admins.addObject(admin);
            }
            intent.putExtra("admins", admins);
            MyParsel members = new MyParsel();
            for(ContactInfo contact: sessionInfo.getParties()) {
                members.addObject(ClientSingleton.getClassSingleton().getUserID(contact));
            }
            intent.putExtra("parties", members);
            startActivityForResult(intent, ADD_CONTACT_ACTIVITY);
        } catch (Exception e) {
           MobileApplication.errorToLog(e);
        }
    }

    @Override
    public void onAddContact(int i, boolean checked) {

    }

    @Override
    public void onAddContact(Object o) {

    }

    private void updateSession() {
        // The whole save, including reading the name field, runs on a pool thread.
        ThreadPoolManager.getInstance().execute( () -> {
            String name = ((EditText) findViewById(R.id.etGroupName)).getText().toString();
            // An empty name shows an alert and stops the save. Nothing is sent and the screen
            // stays open.
            if(name.length() == 0) {
                ClientSingleton.showAlert(this, getString(ClientSingleton.getClassSingleton().getStringResourceId("group_warning1")), getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")));
                return;
            }
            // set once the avatar or admin update has been sent
            boolean updated = false;
            // The new name is only stored on the session here. It goes to the server with
            // whichever update request runs next.
            if(!oldName.equals(name)) {
                sessionInfo.setName(name);
            }
            // The member update is sent when the party count changed or members were chosen in
            // the picker.
            if(oldMembers.size() != sessionInfo.getParties().size() || !newMembers.isEmpty()) {
                // Sends the current parties as a HashSet, which drops entries that are equal to
                // each other.
                SendRequest.updateSession(this, sessionInfo, 0, new HashSet<>(sessionInfo.getParties()), false);
            }
            // The avatar is uploaded before the update request and the event-3 broadcast, so
            // listeners reload after the new image is stored.
            File file = ivProfileAvatar.getAvatarFile();
            if(file != null && file.exists()) {
                try {
                    ClientSingleton.getClassSingleton().getClientConnector().setAvatar(sessionInfo, file);
                    SendRequest.updateSession(this, sessionInfo, -1, new HashSet<>(), true);
                    Intent intent= new Intent(IntentConstants.SESSIONS_EVENT);
                    intent.putExtra("event", 3);
                    intent.putExtra("sessionId", sessionInfo.getSessionId());
                    sendBroadcast(intent);
                    updated = true;
                } catch (Exception e) {
                    // A failed upload keeps the screen open with an alert, so the change can be
                    // saved again.
                    e.printStackTrace();
                    ClientSingleton.showAlert(this, e.getMessage(), getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")));
                    return;
                }
            } else if(!newAdmins.isEmpty()) {
                SendRequest.updateSession(this, sessionInfo, -1, new HashSet<>(), false);
                updated = true;
            }
            // Covers a name-only edit. For example, with no avatar file and no admin picks,
            // updated stays false, so a changed name still gets its own request.
            if(!updated && !oldName.equals(name)) {
                SendRequest.updateSession(this, sessionInfo, -1, new HashSet<>(), false);
            }
            // The result is set on the pool thread. finish is then posted to the handler's thread
            // after 150 ms.
            setResult(RESULT_OK);
            mHandler.postDelayed(() -> {
                finish();
            }, 150);
        });

    }

    /**
     * Builds the day, the first three letters of the month name in the default locale, a label,
     * and HH:mm. For example, "September" becomes "Sep". Math.min guards against month names
     * shorter than three characters.
     */
    public String getDateWMonthString(long date_) {
        String month = new SimpleDateFormat("MMMM").format(date_);
        return S3FMT.format(date_)+ " " + month.substring(0, Math.min(3, month.length())) + " "+getString(ClientSingleton.getClassSingleton().getStringResourceId("group_label10"))+" "+S1FMT.format(date_);
    }


    /**
     * Only SESSIONS_EVENT causes a list reload. The other actions in the filter reach this
     * receiver but do nothing here.
     */
    class EventBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, Intent intent) { //обработка broadcast сообщения
            String action = intent.getAction();
            if(IntentConstants.SESSIONS_EVENT.equals(action)) {
              sessionsRecyclerViewAdapter.loadItems();
            }
        }
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches the registration in onResume, so no receiver stays registered while paused.
        unregisterReceiver(eventBroadcastReceiver);
    }

}
