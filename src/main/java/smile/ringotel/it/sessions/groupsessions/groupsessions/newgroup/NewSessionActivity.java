/*
 * The base screen for composing a new group or public chat. It builds the form and holds the
 * chosen parties, admin ids, favourite flag and avatar view, which subclasses read in createGroup
 * when Save is tapped. Members and admins are picked in AddContactToSession, launched with
 * CHAT_EDIT_PARTIES. onActivityResult then rebuilds one of the two lists from the returned user
 * ids and reloads the member adapter. The favourite button first opens the picker while no parties
 * are chosen, and only then toggles the favourite state.
 */
package smile.ringotel.it.sessions.groupsessions.groupsessions.newgroup;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.activity.PermissionRequestCallback;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.MyParsel;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.profiles.ProfileImageView;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.BaseActivity;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.groupsessions.AddContactToSession;
import smile.ringotel.it.sessions.groupsessions.groupsessions.GroupSessionInfoAdapter;

public class NewSessionActivity extends BaseActivity implements View.OnClickListener, PermissionRequestCallback {

    /**
     * The picked image is shown here, and subclasses read its file when creating the session.
     */
    protected ProfileImageView ivProfileAvatar;
    /**
     * These are the chosen member contacts, filled only from picker results and exposed through
     * getItems.
     */
    protected List<ContactInfo> parties = new ArrayList<>();
    /**
     * These are admin user ids, not contacts, filled from picker results; subclasses also append
     * the current user.
     */
    protected List<String> admins = new ArrayList<>();
    private RecyclerView recyclerView;
    private GroupSessionInfoAdapter sessionsRecyclerViewAdapter;
    private MyImageView ivFavorite;
    private final boolean dismissPause = false;
    protected boolean isPublicChannel;
    private AppBarLayout appBarLayout;
    private LinearLayout llFabs;
    private final int appWidth = -1, appHeight = -1;

    /**
     * Both picker launches use this code, so all their results arrive in one branch of
     * onActivityResult.
     */
    public static final int CHAT_EDIT_PARTIES = 45003;

    /**
     * This is toggled by ivFavorite only once at least one party exists.
     */
    protected boolean isFavorite;

    private final Handler mHandler = new Handler();

    public NewSessionActivity() {
    }

    public boolean isPublicChannel() {
        return isPublicChannel;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_session_activity);

        Intent intent = getIntent();
        // Without the extra the flag stays false, so the screen sets itself up as a group chat.
        if (intent.hasExtra("isPublicChannel")) {
            isPublicChannel = intent.getBooleanExtra("isPublicChannel", false);
        }

        final ImageCache imageCache = MobileApplication.getInstance().getImageCache();

        final View save = findViewById(R.id.tvSave);
        save.setOnClickListener(this);

        MyImageView ivHome = findViewById(R.id.ivHome);
        ivHome.setImageBitmap(imageCache.getSvgBitmap(
                ClientSingleton.getClassSingleton().getRawResourceId("nav_back_night")));
        ivHome.setOnClickListener(this);

        // This keeps the keyboard hidden when the screen opens, even though the name field is
        // present.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        final View swLabel2 = findViewById(R.id.llSwLabel2);
        swLabel2.setVisibility(View.GONE);

        recyclerView = findViewById(R.id.group_member_info);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is given this activity, which exposes parties and admins through getItems
        // and getAdmins.
        sessionsRecyclerViewAdapter = new GroupSessionInfoAdapter(this);
        recyclerView.setAdapter(sessionsRecyclerViewAdapter);

        setPermissionRequestCallback(this);

        ivProfileAvatar = findViewById(R.id.ivAvatar);
        // There is no session yet, so the avatar view starts with a null session.
        ivProfileAvatar.setSessionInfo(null);
        ivProfileAvatar.setOnClickListener(this);

        ivFavorite = findViewById(R.id.ivFavorite);
        ivFavorite.setOnClickListener(this);
        ivFavorite.setImageBitmap(imageCache.
                getSvgBitmap(ClientSingleton.getClassSingleton().
                        getRawResourceId("add_user_dark_night")));

        // The description row appears only for a public channel.
        findViewById(R.id.llDescription).setVisibility(
                isPublicChannel ? View.VISIBLE : View.GONE);

        TextView tvTitle = findViewById(R.id.tvTitle);
        // Subclasses set the title again after this, so this text shows only on the base screen.
        tvTitle.setText(getString(isPublicChannel ?
                ClientSingleton.getClassSingleton().
                        getStringResourceId("new_public_chat") :
                ClientSingleton.getClassSingleton().
                        getStringResourceId("new_group_chat")));

        TextInputEditText etGroupName = findViewById(R.id.etGroupName);
        if (!isPublicChannel) {
            etGroupName.setHint(getString(
                    ClientSingleton.getClassSingleton().
                            getStringResourceId("group_label0")));
        } else {
            etGroupName.setHint(getString(
                    ClientSingleton.getClassSingleton().
                            getStringResourceId("public_label0")));
        }

        // Media picked via openGallery comes back through this callback, which loads the URI into
        // the avatar view.
        setActionForPickMedia(uri -> ivProfileAvatar.setUri(uri));
    }

    @Override
    public void onClick(View v) {
        // tvSave calls createGroup, which does nothing unless a subclass overrides it.
        switch (v.getId()){
            case R.id.ivAvatar:
                openGallery();
                break;
            case R.id.ivHome:
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;
            case R.id.tvSave:
                createGroup();
                break;
            case R.id.ivFavorite:
                // With no parties yet, the favourite button opens the member picker instead,
                // preset with the current user's id. The "mode" extra isn't set, so the result's
                // "admins" extra decides which list changes.
                if (parties.isEmpty()){
                    try {
                        List<String> selectedList = new ArrayList<>();
                        selectedList.add(ClientSingleton.getClassSingleton().getClientConnector().getUserId());
                        MyParsel<String> participants = new MyParsel<>();
                        participants.setList(selectedList);

                        Intent in = new Intent(this, AddContactToSession.class);
                        in.putExtra("parties", participants);
                        startActivityForResult(in, CHAT_EDIT_PARTIES);
                    } catch (Exception e){
                        MobileApplication.errorToLog(e);
                    }
                } else {
                    // Once members exist, each tap flips the flag and swaps the icon between
                    // star_send (on) and mess_menu_star (off).
                    isFavorite = !isFavorite;
                    ivFavorite.setImageBitmap(
                            MobileApplication.getInstance().getImageCache().getSvgBitmap(
                                    isFavorite ? ClientSingleton.getClassSingleton().
                                            getRawResourceId("star_send") :
                                            ClientSingleton.getClassSingleton().
                                                    getRawResourceId("mess_menu_star")));
                }
                break;
            default:
                break;
        }
    }

    public List<ContactInfo> getItems(){
        return parties;
    }

    public List<String> getAdmins(){
        return admins;
    }

    /**
     * This is a no-op hook run by the Save button; subclasses supply the creation logic.
     */
    protected void createGroup() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only picker results with RESULT_OK are handled. A null data intent returns early, so
        // super.onActivityResult is skipped in that case.
        if (requestCode == CHAT_EDIT_PARTIES && resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return;
            }
            if (resultCode == Activity.RESULT_OK) {
                // The "admins" extra picks the target list: true replaces admins with user ids,
                // false replaces parties with contacts.
                boolean addAdministrators = data.getBooleanExtra("admins", false);
                MyParsel<String> pickedParties =
                        (MyParsel<String>) data.getSerializableExtra("parties");
                MobileApplication.toLog(this.toString(), "onActivityResult addAdministrators" +
                        "=" + addAdministrators + " list=" + pickedParties.getList());

                // An empty selection leaves both lists unchanged and shows the warning dialog.
                if (pickedParties.getList().size() > 0) {
                    if (addAdministrators) {
                        // Only the target list is cleared; the other keeps its earlier contents.
                        admins.clear();
                    } else {
                        parties.clear();
                    }

                    for (int i = 0; i < pickedParties.getList().size(); i++) {
                        String userId_ = pickedParties.getList().get(i);

                        // An id whose contact lookup throws is logged and skipped, so the rebuilt
                        // list can be shorter than the selection.
                        try {
                            ContactInfo contactInfo = ClientSingleton.getClassSingleton().
                                    getClientConnector().getContact(userId_);

                            if (addAdministrators) {
                                admins.add(ClientSingleton.getClassSingleton().
                                        getUserID(contactInfo));
                            } else {
                                parties.add(contactInfo);
                            }
                        } catch (Exception e) {
                            MobileApplication.errorToLog(e);
                        }
                    }

                    // The member panel is shown or hidden according to parties, even after an
                    // admin-only edit. For example, when the picker returns ["a", "b"] with admins
                    // false, parties is cleared, two contacts are fetched, the panel is shown and
                    // the adapter reloads.
                    if (parties.isEmpty()) {
                        if (findViewById(R.id.group_members_info).getVisibility() == View.VISIBLE) {
                            findViewById(R.id.group_members_info).setVisibility(View.GONE);
                        }
                    } else {
                        if (findViewById(R.id.group_members_info).getVisibility() == View.GONE) {
                            findViewById(R.id.group_members_info).setVisibility(View.VISIBLE);
                        }
                        // The favourite icon showed add-user until now, so it switches to the star
                        // that matches the current flag once members exist.
                        ivFavorite.setImageBitmap(
                                ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(
                                        ClientSingleton.getClassSingleton().
                                                getRawResourceId(isFavorite ? "star_send" : "mess_menu_star")));
                        // The adapter reloads only when parties is not empty.
                        sessionsRecyclerViewAdapter.loadItems();
                    }
                } else {
                    showAlert();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Warns that the picker returned no one. The positive button only closes the dialog.
     */
    public void showAlert() {
        final AlertDialog dlg = new AlertDialog.Builder(NewSessionActivity.this,
                R.style.AppCompatAlertDialogStyle)
                .setTitle(this.getString(
                        ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_title1")))
                .setMessage(this.getString(ClientSingleton.getClassSingleton().getStringResourceId("group_warning")))
                .setPositiveButton(this.getString(
                        ClientSingleton.getClassSingleton().getStringResourceId("start_help_button")), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();
        // The dialog's buttons exist only once it is shown, so the margins and text colour are
        // applied in onShow.
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button positiveButton = ((AlertDialog) dialogInterface).
                        getButton(DialogInterface.BUTTON_POSITIVE);
                LinearLayout.LayoutParams positiveButtonLL =
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                int padding = MobileApplication.getInstance().getResources()
                        .getDimensionPixelSize(R.dimen.alertdialog_margin);
                positiveButtonLL.setMargins(padding, 0, padding, 0);
                positiveButton.setLayoutParams(positiveButtonLL);
                positiveButton.setTextColor(ContextCompat.
                        getColor(NewSessionActivity.this,
                                R.color.item_title));
            }
        });
        dlg.show();
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Opens the picker with the mode flag plus the current admin ids and party ids, so it can show
     * the existing selection. The result returns through onActivityResult.
     */
    public void onListFragmentInteraction(boolean addAdministrators) {

        try {
            Log.e(this.getClass().getSimpleName(),
                    "addAdministrators mode=" + addAdministrators);
            Intent in = new Intent(this, AddContactToSession.class);
            in.putExtra("mode", addAdministrators);

            MyParsel<String> list = new MyParsel<>();
            for (String userId_ : admins) {
                list.addObject(userId_);
            }
            in.putExtra("admins", list);

            MyParsel<String> partiesList = new MyParsel<>();
            for (ContactInfo contactInfo : parties) {
                // Parties are sent as user ids, the same form in which the picker returns them.
                partiesList.addObject(ClientSingleton.getClassSingleton().getUserID(contactInfo));
            }
            in.putExtra("parties", partiesList);
            Log.e(this.getClass().getSimpleName(), String.valueOf(list.getList()));
            startActivityForResult(in, CHAT_EDIT_PARTIES);
        } catch (Exception e) {
            MobileApplication.errorToLog(e);
        }
    }

    public void getMobileCallLog() {
    }

    public void openCamera() {
    }

    /**
     * The chooser's result reaches the avatar through the setActionForPickMedia callback set in
     * onCreate.
     */
    @Override
    public void openGallery() {
        showPicMediaChooser();
    }

    public void sendLocation() {
    }

    public void openFileChooser() {
    }

    public void openMessageRecorder() {
    }

    public void makeCall(String number) {
    }

    public void makeVideoCall(Object dataObject) {
    }

    public void makeAudioCall(Object dataObject) {
    }

    public void sendSms(String number) {
    }
}
