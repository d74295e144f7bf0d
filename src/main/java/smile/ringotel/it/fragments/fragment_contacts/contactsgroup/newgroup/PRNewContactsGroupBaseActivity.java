/*
 * Builds the screen for assembling a contacts group. It seeds the member list from
 * ClientSingleton's parcel and wires the toolbar, avatar, add-contacts button and a RecyclerView
 * backed by ContactsGroupInfoAdapter. Members are picked in PRAddContactActivity, started with
 * CHAT_EDIT_PARTIES. A non-empty result replaces parties and reloads the adapter. A tap on the
 * Done label calls createGroup, which is empty here and supplied by a subclass. getItems and
 * getRecyclerView expose the live list and view. The call, messaging and media callbacks are
 * empty.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactsgroup.newgroup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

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
import smile.ringotel.it.fragments.fragment_contacts.contactsgroup.ContactsGroupInfoAdapter;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.addcontact.PRAddContactActivity;

@SuppressLint({"ResourceType", "NewApi"})
public class PRNewContactsGroupBaseActivity extends BaseActivity
        implements View.OnClickListener, PermissionRequestCallback {

    // Request code for both ways of opening PRAddContactActivity. onActivityResult matches on it.
    public static final int CHAT_EDIT_PARTIES = 45003;
    private final int appWidth = AppBarLayout.LayoutParams.MATCH_PARENT;
    private final int appHeight = AppBarLayout.LayoutParams.MATCH_PARENT;
    protected ProfileImageView ivProfileAvatar;
    protected boolean isFavorite;
    // Current group members. The list is seeded from the shared parcel on create and replaced
    // wholesale by each non-empty picker result. getItems and the subclass's createGroup read it.
    protected List<ContactInfo> parties = new ArrayList<>();
    private RecyclerView recyclerView;
    private ContactsGroupInfoAdapter contactsGroupRecyclerViewAdapter;
    private MyImageView ivAddContacts;
    private LinearLayout llFabs;
    private final int ADD_CONTACT_ACTIVITY = 45001;
    private final int FILE_SELECT_CODE = 45002;
    private final Handler mHandler = new Handler();
    private final boolean dismissPause = false;
    private AppBarLayout appBarLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.rp_group_session_scrolling_activity);

        // Members may be handed over through ClientSingleton's parcel before this screen opens. A
        // null or empty parcel leaves the list empty.
        List<ContactInfo> listParties = ClientSingleton.getClassSingleton().getParsel();
        if (listParties != null && !listParties.isEmpty()) {
            this.parties.addAll(listParties);
        }

        ImageCache mImageCache = MobileApplication.getInstance().getImageCache();

        // The toolbar shows a text "done" action instead of an icon.
        findViewById(R.id.ivAction).setVisibility(View.GONE);
        findViewById(R.id.tvAction).setVisibility(View.VISIBLE);
        findViewById(R.id.tvAction).setOnClickListener(this);
        // createGroup runs only on a confirmed single tap, so a double tap, scroll or cancelled
        // touch does not trigger it.
        GestureDetector gestureDetector = new GestureDetector(getBaseContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        // Returning true from onDown lets the detector keep receiving the gesture,
                        // which it needs to confirm a single tap later.
                        return true;
                    }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        createGroup();
                        return true;
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        return true;
                    }
                });

        // The touch listener returns the detector's result, so touches the detector consumes do
        // not reach the click listener set above.
        findViewById(R.id.tvAction).setOnTouchListener((v, event) -> gestureDetector.onTouchEvent(event));
        ((TextView) findViewById(R.id.tvAction)).setText(
                ClientSingleton.getClassSingleton().getStringResourceId("done"));

        MyImageView ivHome = findViewById(R.id.ivHome);
        ivHome.setImageBitmap(mImageCache.getSvgBitmap(
                ClientSingleton.getClassSingleton().getRawResourceId("ic_nav_back")));
        ivHome.setOnClickListener(this);

        // Of the optional rows in the shared layout, only the favorite row stays visible; it hosts
        // the add-contacts button.
        findViewById(R.id.llFavorite).setVisibility(View.VISIBLE);
        findViewById(R.id.llSwLabel2).setVisibility(View.GONE);
        findViewById(R.id.llSwLabel1).setVisibility(View.GONE);


        recyclerView = this.findViewById(R.id.group_member_info);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        contactsGroupRecyclerViewAdapter = new ContactsGroupInfoAdapter(this);
        recyclerView.setAdapter(contactsGroupRecyclerViewAdapter);

        setPermissionRequestCallback(this);

        ivProfileAvatar = findViewById(R.id.ivAvatar);
        ivProfileAvatar.setImageBitmap(mImageCache.getSvgBitmap(
                ClientSingleton.getClassSingleton().getRawResourceId("contacts_group_ava")));

        // The favorite icon view serves as the add-contacts button. It is hidden once a non-empty
        // selection comes back.
        ivAddContacts = findViewById(R.id.ivFavorite);
        ivAddContacts.setOnClickListener(this);
        ivAddContacts.setImageBitmap(mImageCache.getSvgBitmap(
                ClientSingleton.getClassSingleton().getRawResourceId("ic_add_contact")));
        findViewById(R.id.llDescription).setVisibility(View.GONE);

        ((TextView) findViewById(R.id.tvTitle)).setText(getString(
                ClientSingleton.getClassSingleton().getStringResourceId("new_group_chat")));
        // Clearing focus on the name field together with the hidden soft-input mode keeps the
        // keyboard closed when the screen opens.
        this.findViewById(R.id.etGroupName).clearFocus();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    // Returns the live list, not a copy, so callers see and can change this activity's members.
    public List<ContactInfo> getItems() {
        MobileApplication.toLog(this.toString(), "onActivityResult getItems()=" + parties);
        return parties;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Opens the picker with the current user's own ID as its only preset party. Any exception
        // while starting it is only logged.
        if (id == R.id.ivFavorite) {
            try {
                List<Object> parties = new ArrayList<>();
                parties.add(ClientSingleton.getClassSingleton().getClientConnector().getUserId());
                MyParsel<Object> parsel = new MyParsel<>();
                parsel.setList(parties);
                Intent intent = new Intent(this, PRAddContactActivity.class);
                intent.putExtra("parties", parsel);
                intent.putExtra("isWithoutUsers", true);
                intent.putExtra("isWithExternalContacts", true);
                intent.putExtra("isWithOutSlots", true);
                startActivityForResult(intent, CHAT_EDIT_PARTIES);
            } catch (Exception e) {
                MobileApplication.errorToLog(e);
            }
        } else if (id == R.id.ivHome) {
            // The back arrow closes with RESULT_CANCELED, so the caller gets no group.
            setResult(RESULT_CANCELED);
            finish();
        } else if (id == R.id.tvAction) {
            createGroup();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a confirmed result from the picker is handled here. Every result still reaches
        // super below.
        if (requestCode == CHAT_EDIT_PARTIES && resultCode == Activity.RESULT_OK) {
            if (data == null)
                return;

            if (resultCode == Activity.RESULT_OK) {
                boolean addAdministrators = data.getBooleanExtra("admins", false);
                // The picker returns the chosen members as a MyParsel of ContactInfo under
                // "parties". The "admins" flag is only logged.
                MyParsel<ContactInfo> parsel = (MyParsel<ContactInfo>) data.getSerializableExtra("parties");
                List<ContactInfo> list = parsel.getList();
                MobileApplication.toLog(this.toString(), "onActivityResult addAdministrators=" + addAdministrators + " list=" + list);

                // A non-empty pick replaces the members rather than merging. For example, 5
                // existing members and a pick of 3 leave 3. An empty pick keeps the old members
                // and shows the warning.
                if (!list.isEmpty()) {
                    ivAddContacts.setVisibility(View.GONE);
                    parties.clear();
                    parties.addAll(list);
                    if (findViewById(R.id.group_members_info).getVisibility() == View.GONE) {
                        findViewById(R.id.group_members_info).setVisibility(View.VISIBLE);
                    }
                    contactsGroupRecyclerViewAdapter.loadItems();
                } else {
                    showAlert();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Shows a warning dialog with one button that only dismisses it. The button is styled in the
    // show listener.
    public void showAlert() {

        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_title1")))
                .setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId("group_warning")))
                .setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("start_help_button")),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                .create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {

                // getButton returns the button only after the dialog is shown, which is why
                // margins and text colour are set in onShow rather than on the builder.
                Button positiveButton = ((AlertDialog) arg0).getButton(AlertDialog.BUTTON_POSITIVE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                int dimen = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);

                params.setMargins(dimen, 0, dimen, 0);

                positiveButton.setLayoutParams(params);
                positiveButton.setTextColor(ContextCompat.getColor(PRNewContactsGroupBaseActivity.this, R.color.item_title));
            }
        });

        alertDialog.show();
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    // Reopens the picker to edit members. The current members' user IDs go as presets, and the
    // boolean goes as the "mode" extra. Any exception is only logged.
    public void onListFragmentInteraction(boolean addAdministrators) {
        try {
            Log.e(this.getClass().getSimpleName(), "addAdministrators mode=" + addAdministrators);
            Intent intent = new Intent(this, PRAddContactActivity.class);
            intent.putExtra("mode", addAdministrators);
            intent.putExtra("isWithExternalContacts", true);
            intent.putExtra("withOutSlots", true);

            MyParsel<Object> parsel = new MyParsel<>();
            // Uses the same ContactInfo-to-user-ID mapping the subclass applies when sending the
            // group.
            for (ContactInfo mPartyInfo : parties) {
                parsel.addObject(ClientSingleton.getClassSingleton().getUserID(mPartyInfo));
            }

            intent.putExtra("parties", parsel);
            startActivityForResult(intent, CHAT_EDIT_PARTIES);
        } catch (Exception e) {
            MobileApplication.errorToLog(e);
        }
    }

    // Empty here, so tapping Done does nothing unless a subclass overrides it. Both the gesture
    // detector and onClick call it.
    protected void createGroup() {
    }

    // This and the following callbacks are empty, so call, SMS, camera, gallery, file, recorder,
    // call-log and location actions do nothing on this screen.
    @Override
    public void makeCall(String extension) {
    }

    @Override
    public void makeVideoCall(Object extension) {

    }

    @Override
    public void makeAudioCall(Object extension) {

    }

    @Override
    public void sendSms(String extension) {
    }

    @Override
    public void openCamera() {
    }

    @Override
    public void openGallery() {

    }

    @Override
    public void openFileChooser() {

    }

    @Override
    public void openMessageRecorder() {

    }

    @Override
    public void getMobileCallLog() {

    }

    @Override
    public void sendLocation() {

    }
}
