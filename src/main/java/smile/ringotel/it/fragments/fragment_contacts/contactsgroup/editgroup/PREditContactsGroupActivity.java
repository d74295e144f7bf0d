/*
 * Edits a contacts group handed over through the client singleton's shared object slot. It shows
 * the group name in an editable field and lists a working copy of the members in a recycler view.
 * The onAddMember callback launches a contact picker, and onActivityResult replaces or clears the
 * working copy from the picker's result. The action label runs updateContactsGroup on a pool
 * thread: it sends the new name and member ids to the server, stores the group back in the
 * singleton and finishes with RESULT_OK. A broadcast receiver registered in onResume and
 * unregistered in onPause reloads the list on session events.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactsgroup.editgroup;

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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.rxjava3.disposables.Disposable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.MyParsel;
import smile.android.api.util.diffutils.ContactInfoObject;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.android.api.util.threadpool.profiles.ProfileImageView;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.BaseActivity;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactsgroup.ContactsGroupInfoAdapter;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.addcontact.PRAddContactActivity;
import smile.ringotel.it.sessions.groupsessions.groupsessions.OnAddContactListener;

public class PREditContactsGroupActivity extends BaseActivity implements View.OnClickListener, OnAddContactListener {

    Handler handler;
    /**
     * Formatters reused by getDateWMonthString: S1FMT gives the time and S3FMT the day of month.
     */
    private final SimpleDateFormat S1FMT;
    private final SimpleDateFormat S2FMT;
    private final SimpleDateFormat S3FMT;

    private Disposable disposable;
    private AlertDialog menuAlertDialog;
    private final Handler mHandler;

    private RecyclerView recyclerView;
    private ContactsGroupInfoAdapter contactsgroupRecyclerViewAdapter;
    private ContactInfoObject contactsGroup;
    /**
     * Working copy of the members. It is seeded from the group in onCreate and replaced by picker
     * results, and it is only written into the group by updateContactsGroup.
     */
    private final List<ContactInfo> newMembers =new ArrayList<>();
    /**
     * Name at screen open; updateContactsGroup compares the edited field against it to decide
     * whether to rename.
     */
    private String oldName;

    /**
     * Request code passed to startActivityForResult in onAddMember and matched in
     * onActivityResult.
     */
    private final int ADD_CONTACT_ACTIVITY = 46001;
    private final int CALL_PROFILE = 46002;

    /**
     * A new instance is made on each onResume and unregistered in onPause, so each register has a
     * matching unregister.
     */
    private EventBroadcastReceiver eventBroadcastReceiver;

    public PREditContactsGroupActivity() {
        mHandler = new Handler();
        handler = new Handler();
        S1FMT = new SimpleDateFormat("HH:mm");
        S2FMT = new SimpleDateFormat("dd.MM HH:mm");
        S3FMT = new SimpleDateFormat("dd");
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rp_group_session_scrolling_activity);

        // The group arrives through the singleton's shared slot, not the intent; a null or
        // non-group object there fails here before anything is shown.
        contactsGroup=(ContactInfoObject) ClientSingleton.getClassSingleton().getObjectParsel();
        // Copying the parties means picker edits change only newMembers until a save succeeds.
        newMembers.addAll(contactsGroup.getParties());

        findViewById(R.id.llSearch).setVisibility(View.GONE);

        ImageCache imageCache = MobileApplication.getInstance().getImageCache();

        MyImageView mivBack = findViewById(R.id.ivHome);
        mivBack.setImageBitmap(imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_nav_back")));
        mivBack.setOnClickListener(this);

        findViewById(R.id.llSwLabel1).setVisibility(View.GONE);
        findViewById(R.id.llSwLabel2).setVisibility(View.GONE);
        // Keeps the keyboard hidden on open even though the group name field is editable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        findViewById(R.id.group_members_info).setVisibility(View.VISIBLE);

        contactsgroupRecyclerViewAdapter = new ContactsGroupInfoAdapter(this);
        recyclerView =(RecyclerView)findViewById(R.id.group_member_info);
        recyclerView.setAdapter(contactsgroupRecyclerViewAdapter);

        MyLinearLayoutManager mLayoutManager = new MyLinearLayoutManager(recyclerView);
        mLayoutManager.setAutoMeasureEnabled(false);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mLayoutManager.setOverScrollMode(View.OVER_SCROLL_ALWAYS);

        recyclerView.setLayoutManager(mLayoutManager);
        findViewById(R.id.tvState).setVisibility(View.VISIBLE);

        ProfileImageView profileImageView =findViewById(R.id.ivAvatar);
        profileImageView.setImageBitmap(imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("contacts_group_ava")));
        findViewById(R.id.ivFavorite).setVisibility(View.GONE);
        findViewById(R.id.llFavorite).setVisibility(View.VISIBLE);
        // The rename check compares against toString(), while the rollback in updateContactsGroup
        // uses getGroupName().
        oldName = contactsGroup.toString();
        ((EditText)findViewById(R.id.etGroupName)).setText(contactsGroup.toString());

        ((TextView)findViewById(R.id.tvTitle)).setText(ClientSingleton.getClassSingleton().getStringResourceId("group_settings"));
        findViewById(R.id.llDescription).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.tvAction)).setText(ClientSingleton.getClassSingleton().getStringResourceId("chat_change_name_yes"));
        findViewById(R.id.tvAction).setOnClickListener(this);
        findViewById(R.id.tvAction).setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        eventBroadcastReceiver = new EventBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter(IntentConstants.SESSIONS_EVENT);
        intentFilter.addAction(Constants.IMAGE_LOAD);
        intentFilter.addAction(IntentConstants.CONTACT_IMAGE_CHANGED);
        // On API 33 (TIRAMISU) and later the overload with an export flag is used; older versions
        // only have the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(eventBroadcastReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(eventBroadcastReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes any pending subscription and clears the application's child-activity reference.
        if (disposable != null) disposable.dispose();
        MobileApplication.setChildActivity(null);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.ivHome) {
            // Back cancels without saving, so name edits and picker results are dropped.
            closeActivity(RESULT_CANCELED);
        } else if (id == R.id.tvAction) {
            try {
                // Only scheduling errors land here; failures inside the save are handled in
                // updateContactsGroup.
                updateContactsGroup();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        MobileApplication.toLog(this.toString(),"AddContactActivity requestCode="+requestCode+" resultCode="+resultCode+" data="+data);

        // Other request codes go straight to super.
        if (requestCode == ADD_CONTACT_ACTIVITY) {
            // RESULT_FIRST_USER clears both the working list and the adapter. A save after that is
            // rejected by the empty-member check in updateContactsGroup.
            if (resultCode == RESULT_FIRST_USER) {
                newMembers.clear();
               contactsgroupRecyclerViewAdapter.clearItems();
            } else if (resultCode == RESULT_OK) {
                // RESULT_OK with no data returns early, leaving the list unchanged and skipping
                // super.onActivityResult.
                if(data==null) return;
                MyParsel myParsel = (MyParsel) data.getSerializableExtra("parties");
                List<ContactInfo> list=  myParsel.getList();
                // A non-empty pick replaces the working copy, sorted by ContactInfo's natural
                // order. An empty pick keeps the previous members and shows the warning. The
                // adapter reloads in both cases.
                if(!list.isEmpty()) {
                    newMembers.clear();
                    newMembers.addAll(list);
                    Collections.sort(newMembers);
                    MobileApplication.toLog(this.toString(),"loadItems newMembers="+newMembers);
                }else showAlert();
                contactsgroupRecyclerViewAdapter.loadItems();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Warning about an empty member list; its single button only dismisses the dialog.
     */
    private void showAlert() {
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_title1")))
                .setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId("group_warning")))
                .setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("start_help_button")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();

        // Buttons exist only once the dialog is shown, so restyling the positive button happens in
        // the show listener.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                Button positiveButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                LinearLayout.LayoutParams positiveButtonLL = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int margin = MobileApplication.getInstance().getResources().getDimensionPixelSize(smile.ringotel.it.R.dimen.alertdialog_margin);
                positiveButtonLL.setMargins(margin, 0, margin, 0);
                positiveButton.setLayoutParams(positiveButtonLL);
                positiveButton.setTextColor(ContextCompat.getColor(PREditContactsGroupActivity.this,smile.ringotel.it.R.color.item_title));
            }
        });

        alertDialog.show();
    }

    /**
     * Returns the live list, not a copy, so any caller that changes it changes what will be saved.
     */
    public List<ContactInfo> getItems() {
        return newMembers;
    }

    /**
     * Opens the picker with the mode flag, three option extras and, under "parties", the user ids
     * of the group's saved members rather than the unsaved working copy.
     */
    @Override
    public void onAddMember(boolean mode) {
        try {
            Log.e(this.getClass().getSimpleName(),"addAdministrators mode="+mode);
            Intent intent = new Intent(this, PRAddContactActivity.class);
            intent.putExtra("mode", mode);
            intent.putExtra("isWithoutUsers", true);
            intent.putExtra("isWithExternalContacts", true);
            intent.putExtra("isWithOutSlots", true);
            MyParsel<String> parsel = new MyParsel<>();
            // For a group with no saved members, the signed-in user's id is sent instead, so
            // "parties" is never empty.
            if (contactsGroup.getParties().isEmpty()) {
                parsel.addObject(ClientSingleton.getClassSingleton().getClientConnector().getUserId());
            }else for (ContactInfo info : contactsGroup.getParties()) parsel.addObject(ClientSingleton.getClassSingleton().getUserID(info));
            intent.putExtra("parties",parsel);

            startActivityForResult(intent, ADD_CONTACT_ACTIVITY);
        } catch (Exception e) {
            // Exceptions are logged, and a failure while logging is logged once more.
            try {
                MobileApplication.errorToLog(e);
            } catch (Exception e1) {
                MobileApplication.errorToLog(e1);
            }
        }
    }

    private void updateContactsGroup() {
        // The whole save runs on a pool thread. UI work is sent back through TimerExecutor or, for
        // closeActivity, a main-looper handler.
        ThreadPoolManager.getInstance().execute(() -> {
            String newName = ((EditText)findViewById(R.id.etGroupName)).getText().toString();
            // An empty name shows the group_warning1 alert and stops before the group is touched.
            if(newName.length()==0){
                ClientSingleton.showAlert(this, getString(ClientSingleton.getClassSingleton().getStringResourceId("group_warning1")), getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")));
                return;
            }
            // An empty member list shows the warning on the UI thread and sends nothing.
            if (newMembers.isEmpty()) {
                TimerExecutor.getInstance().runOnUiThread(this::showAlert);
                return;
            }
            String prevName = contactsGroup.getGroupName();
            // The previous members are copied so the rollback still has them after setParties
            // installs newMembers.
            List prevParties = new ArrayList<>(contactsGroup.getParties());
            // The group is renamed only when the field differs from oldName; otherwise its current
            // name is sent unchanged.
            if (!oldName.equals(newName)){
                contactsGroup.setGroupName(newName);
            }
            // The local group object is updated before the server call. If that call throws, the
            // previous name and members are put back and the screen stays open.
            contactsGroup.setParties((List)newMembers);
            try {
                // The server receives the group's tag, its name and the members mapped to user ids
                // in list order. For example, two sorted members give a two-element id list.
                ClientSingleton.getClassSingleton().getClientConnector().updateContactList(contactsGroup.getTag(),contactsGroup.getGroupName(), (List)(contactsGroup.getParties().stream().map(item1 -> item1.getUserID()).collect(Collectors.toList())));
            } catch (Exception e) {
                e.printStackTrace();
                // The name is restored only if it was changed above.
                if (!oldName.equals(newName)){
                    contactsGroup.setGroupName(prevName);
                }
                contactsGroup.setParties(prevParties);
                // String.valueOf turns a null exception message into the text "null" rather than
                // failing.
                ClientSingleton.showAlert(this, String.valueOf(e.getMessage()), getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")));
                return;
            }
            // Puts the updated group back into the shared slot so the caller can read it after
            // RESULT_OK.
            ClientSingleton.getClassSingleton().setObjectParsel(contactsGroup);
            closeActivity(RESULT_OK);
        });
    }

    /**
     * Builds day, first three letters of the month name, a label and time. For example, 5 March
     * 14:07 gives "05 Mar <label> 14:07". Math.min guards month names shorter than three
     * characters.
     */
    public String getDateWMonthString(long resultLong) {
        String MMMM = new SimpleDateFormat("MMMM").format(resultLong);
        return S3FMT.format(resultLong)+" "+MMMM.substring(0, Math.min(3, MMMM.length()))+" "+getString(ClientSingleton.getClassSingleton().getStringResourceId("group_label10"))+" "+S1FMT.format(resultLong);
    }

    /**
     * Returns result code 31 with the contact's user id and finishes at once, without hiding the
     * keyboard as closeActivity does.
     */
    public void callTheProfile(ContactInfo contactInfo) {
            Intent intent = new Intent();
            intent.putExtra("contactId", ClientSingleton.getClassSingleton().getUserID(contactInfo));
            setResult(31,intent);
            finish();
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Both onAddContact callbacks are empty; this screen adds members only through onAddMember.
     */
    @Override
    public void onAddContact(Object object) {
    }

    @Override
    public void onAddContact(int type, boolean needAll) {
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume; the receiver gets no events while the screen is
        // paused.
        super.onPause();
        unregisterReceiver(eventBroadcastReceiver);
    }

    /**
     * Hides the keyboard for the focused view, then calls setResult and finish 50 ms later through
     * a main-looper handler. This lets the method be called from the pool thread in
     * updateContactsGroup.
     */
    public void closeActivity(int resultCode) {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        new Handler(this.getMainLooper()).postDelayed(() -> {
            setResult(resultCode);
            finish();
        },50);
    }

    /**
     * Reacts only to SESSIONS_EVENT by reloading the list; IMAGE_LOAD and CONTACT_IMAGE_CHANGED
     * are registered but have no effect here.
     */
    class EventBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
           String action = intent.getAction();

            if (IntentConstants.SESSIONS_EVENT.equals(action)) {
                contactsgroupRecyclerViewAdapter.loadItems();
            }
        }
    }
}
