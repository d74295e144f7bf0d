/*
 * Shows a multi-select screen for the contacts of one group. onCreate reads the group from the
 * shared ClientSingleton parcel slot, sets up the toolbar for it and places a
 * SelectContactsFragment, which lists the contacts and tracks the selection. Toolbar clicks do one
 * of three things: toggle select-all in the fragment, delete the selected contacts on a worker
 * thread after a confirmation, or put the selected ContactInfo list back in the same parcel slot
 * and finish with a result code that names the chosen action. A broadcast receiver is registered
 * in onResume and unregistered in onPause; it rebuilds the fragment's list from the parcel slot
 * when the service contact list changes. The fragment calls back into this activity to show the
 * selection count and to read the contact id passed in the launching intent.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactsgroup.selectingcontacts;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import smile.android.api.activity.PermissionExtRequestCallback;
import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.ContactInfoObject;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.android.api.util.threadpool.eventexecutor.EventThreadPoolManager;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.OnListFragmentInteractionListener;

/**
 * This class must be the fragment's host, because SelectContactsFragment.onAttach casts its
 * context to it and looks up etSearch in this layout.
 */
public class SelectContactsActivity extends PermissionRequestActivity implements PermissionExtRequestCallback, OnListFragmentInteractionListener, View.OnClickListener {

    /**
     * Set once in onCreate while the fragment transaction is built; the click handlers and the
     * receiver use it for select-all, for reading the selection and for refreshing the list.
     */
    private SelectContactsFragment selectContactsFragment;
    private ImageLoadBroadcastReceiver imageLoadBroadcastReceiver;
    /**
     * The group on screen, read from the parcel slot in onCreate; its service-contact flag and its
     * mode decide which actions the toolbar offers.
     */
    private ContactInfoObject contactsGroup;
    private View mainProgressBar;
    /**
     * The "contactId" extra of the launching intent, or null when the intent has none; the
     * fragment reads it through wasUpdated.
     */
    private String firstSelectedContact;
    /**
     * Starts false and flips on every llAll click, so the first click selects all and the second
     * clears the selection.
     */
    private boolean selectAll;


    /**
     * Puts the toolbar into multi-select layout: the back arrow finishes, the search icon stops
     * responding, llAll toggles the selection, the title shows the group name and tvDone deletes.
     * Service-contact groups get only the import action; other groups get favorite (unless the
     * mode is 9), share, remove and delete.
     */
    private void setCurrentViewMode() {
        if (findViewById(R.id.llMultiSelectMode).getVisibility() != View.VISIBLE) {
            findViewById(R.id.llMultiSelectMode).setVisibility(View.VISIBLE);
        }

        findViewById(R.id.tvAll).setVisibility(View.VISIBLE);

        MyImageView ivHomeMultiMode = (MyImageView) findViewById(R.id.ivHomeMultiMode);
        ivHomeMultiMode.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("nav_back_night")));
        ivHomeMultiMode.setOnClickListener(this);

        MyImageView ivHome = (MyImageView) findViewById(R.id.ivHome);
        ivHome.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("search_darken")));
        ivHome.setOnClickListener(null);
        ivHome.setClickable(false);


        ((MyImageView) findViewById(R.id.ivSearchButton)).setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("check_all_off")));
        findViewById(R.id.llAll).setOnClickListener(this);
        findViewById(R.id.llAll).setClickable(true);

        if (findViewById(R.id.llMultiSelectMode).getVisibility() != View.VISIBLE) {
            findViewById(R.id.llMultiSelectMode).setVisibility(View.VISIBLE);
        }


        ((TextView) findViewById(R.id.tvSelectedCount)).setText(contactsGroup.getGroupName());

        ((TextView) findViewById(R.id.tvDone)).setText(ClientSingleton.getClassSingleton().getStringResourceId("email_delete"));
        findViewById(R.id.tvDone).setOnClickListener(this);


        findViewById(R.id.llWithBackground).setBackgroundResource(R.drawable.search_button_grdn);

        // For service contacts only llImport stays usable; the four group actions are hidden, so
        // their click cases cannot fire.
        if (contactsGroup.isServiceContact()) {
            ((MyImageView) findViewById(R.id.ivImport)).setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_import_contacts")));
            findViewById(R.id.llImport).setOnClickListener(this);

            ((TextView) findViewById(R.id.tvImport)).setText(ClientSingleton.getClassSingleton().getStringResourceId("import_contacts"));

            findViewById(R.id.llFavorite).setVisibility(View.GONE);
            findViewById(R.id.llShare).setVisibility(View.GONE);
            findViewById(R.id.llRemove).setVisibility(View.GONE);
            findViewById(R.id.llDelete).setVisibility(View.GONE);

        } else {
            findViewById(R.id.llImport).setVisibility(View.GONE);

            // Mode 9 hides the favorite action; any other mode shows it and wires its click.
            if (contactsGroup.getMode() == 9) {
                findViewById(R.id.llFavorite).setVisibility(View.GONE);
            } else {
                ((MyImageView) findViewById(R.id.ivFavorite)).setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("filter_star_dark_night")));
                findViewById(R.id.llFavorite).setOnClickListener(this);

                ((TextView) findViewById(R.id.tvFavorite)).setText(ClientSingleton.getClassSingleton().getStringResourceId("contact_title_favorite"));
            }

            ((MyImageView) findViewById(R.id.ivShare)).setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("share_grey")));
            findViewById(R.id.llShare).setOnClickListener(this);

            ((TextView) findViewById(R.id.tvShare)).setText(ClientSingleton.getClassSingleton().getStringResourceId("message_share"));


            ((MyImageView) findViewById(R.id.ivRemove)).setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_remove_from_conf")));
            findViewById(R.id.llRemove).setOnClickListener(this);

            ((TextView) findViewById(R.id.tvRemove)).setText(ClientSingleton.getClassSingleton().getStringResourceId("remove_from_group"));


            ((MyImageView) findViewById(R.id.ivDelete)).setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("contacts_group_delete")));
            findViewById(R.id.llDelete).setOnClickListener(this);

            ((TextView) findViewById(R.id.tvDelete)).setText(ClientSingleton.getClassSingleton().getStringResourceId("profile_delete"));
        }

        setStatusBarColor(true);
    }

    /**
     * Can be called from any thread, so the title change is posted to the UI thread. Example:
     * group "Sales" with count 3 gives "Sales (3 " followed by the "selected" string resource and
     * ")".
     */
    public void setSelectedContactsCount(int selectedCount) {
        TimerExecutor.getInstance().runOnUiThread(() -> {
            String name = this.contactsGroup.getGroupName() + " (" + selectedCount + " " + getString(ClientSingleton.getClassSingleton().getStringResourceId("selected")) + ")";
            ((TextView) this.findViewById(R.id.tvSelectedCount)).setText(name);
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selectecontactsingroup);
        setPermissionExtRequestCallback(this);

        // The caller must place the group's ContactInfoObject in the parcel slot before starting
        // this activity; the cast and the getGroupName call below depend on it.
        this.contactsGroup = (ContactInfoObject) ClientSingleton.getClassSingleton().getObjectParsel();
        ((TextView) findViewById(R.id.tvSelectedCount)).setText(contactsGroup.getGroupName());
        // setContentView has already run, so the toolbar views exist here. The fragment is added
        // after this, and its onCreateView looks up etSearch in this layout.
        setCurrentViewMode();
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // commitAllowingStateLoss lets the transaction go through even after state has been
            // saved. The new fragment is kept for the click handlers and the receiver.
            fragmentTransaction.replace(R.id.container_body, selectContactsFragment = SelectContactsFragment.newInstance(contactsGroup));
            fragmentTransaction.commitAllowingStateLoss();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        if (getIntent().hasExtra("contactId")) {
            this.firstSelectedContact = getIntent().getStringExtra("contactId");
        }

        EditText textView = (EditText) findViewById(R.id.etSearch);
        textView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // On Done the query is cleared, which makes the fragment's text watcher restore
                // the full list, and the keyboard is hidden. Returning false leaves the default
                // editor-action handling in place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    textView.setText("");
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                    textView.clearFocus();
                }
                return false;
            }
        });

        // The keyboard stays hidden when the screen opens, so the list is shown first.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * A new receiver is created and registered on each resume and unregistered in onPause, so only
     * one is registered while the activity is in front.
     */
    public void onResume() {
        final IntentFilter theFilter = new IntentFilter(Constants.PUSH_CALL_DISCONNECTED);
        theFilter.addAction(IntentConstants.SERVICE_CONTACT_LIST_UPDATED);

        imageLoadBroadcastReceiver = new ImageLoadBroadcastReceiver();
        // From API 33 the overload that takes flags is used, with RECEIVER_EXPORTED, so broadcasts
        // from outside the app are delivered too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(imageLoadBroadcastReceiver, theFilter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(imageLoadBroadcastReceiver, theFilter);
        }
        super.onResume();
    }

    public void onPause() {
        super.onPause();
        // Matches the registration in onResume. Unregistering a receiver that was never registered
        // throws IllegalArgumentException.
        unregisterReceiver(imageLoadBroadcastReceiver);
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(findViewById(R.id.etSearch).getWindowToken(), 0);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void preventClicks(View view) {
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivHomeMultiMode:
                finish();
                break;
            case R.id.llAll:
                // The flag is flipped before the fragment is told, and the icon is switched
                // between check_all_on and check_all_off to match.
                selectAll = !selectAll;
                selectContactsFragment.selectAll(selectAll);
                ((ImageView) findViewById(R.id.ivSearchButton)).setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(selectAll ? ClientSingleton.getClassSingleton().getRawResourceId("check_all_on") : ClientSingleton.getClassSingleton().getRawResourceId("check_all_off")));
                break;
            case R.id.tvDone:
                // Deletion asks for confirmation first. "No" does nothing, and the selection and
                // the screen stay as they were.
                new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                        .setTitle(ClientSingleton.APPLICATION_NAME)
                        .setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_clear_all_contacts")))
                        .setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("no")), (dialog, which) -> {
                        })
                        .setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("yes")), (dialog, which) ->
                                EventThreadPoolManager.getInstance().execute(() -> {
                                    // The deletion runs on the event thread pool, so the progress
                                    // bar is changed through a posted call rather than directly.
                                    setProgressBarVisibility(View.VISIBLE);
                                    List<ContactInfoObject> selectedContacts = selectContactsFragment.getSelectedContacts();
                                    for (ContactInfoObject contactInfo : selectedContacts) {
                                        // Each deletion is wrapped on its own, so a contact that
                                        // fails is logged and the loop goes on to the next one.
                                        try {
                                            ClientSingleton.getClassSingleton().getClientConnector().deleteContact(contactInfo.getContactInfo());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            // A 20 ms pause separates the delete requests; 50
                                            // selected contacts add at least one second of
                                            // sleeping before the activity finishes.
                                            Thread.sleep(20);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    setProgressBarVisibility(View.GONE);
                                    // Runs after every request has been sent, whether or not each
                                    // one succeeded.
                                    finish();
                                })
                        )
                        .create()
                        .show();
                break;
            case R.id.llDelete:
            case R.id.llFavorite:
            case R.id.llShare:
            case R.id.llRemove:
            // These five actions share one path. With a null or empty selection nothing happens
            // and the screen stays open. Otherwise the selected ContactInfo list goes into the
            // parcel slot for the caller, and the activity finishes with a code that names the
            // action.
            case R.id.llImport: {
                List<ContactInfoObject> selectedContacts = selectContactsFragment.getSelectedContacts();
                if (selectedContacts != null && !selectedContacts.isEmpty()) {
                    ClientSingleton.getClassSingleton().setObjectParsel(selectedContacts.stream().map(contactInfoObject -> contactInfoObject.getContactInfo()).collect(Collectors.toList()));
                    // llDelete keeps this starting value of 1, because no case below changes it.
                    // The codes are share RESULT_OK (-1), favorite 2, remove RESULT_FIRST_USER+21
                    // = 22 and import RESULT_FIRST_USER+22 = 23.
                    int resultCode = 1;
                    switch (v.getId()) {
                        case R.id.llShare:
                            resultCode = Activity.RESULT_OK;
                            break;
                        case R.id.llFavorite:
                            resultCode = 2;
                            break;
                        case R.id.llRemove:
                            resultCode = Activity.RESULT_FIRST_USER + 21;
                            break;
                        case R.id.llImport:
                            resultCode = Activity.RESULT_FIRST_USER + 22;
                            break;
                    }
                    setResult(resultCode);
                    finish();
                }
                break;
            }
        }
    }

    /**
     * Safe to call off the UI thread: the view is looked up once and cached, and the visibility
     * change is posted to the view's queue so it runs on the UI thread.
     */
    private void setProgressBarVisibility(int visibility) {
        if (mainProgressBar == null) {
            mainProgressBar = findViewById(R.id.mainProgressBar);
        }
        mainProgressBar.post(() -> this.mainProgressBar.setVisibility(visibility));
    }

    /**
     * Two actions are checked: IMAGE_LOAD finishes the activity and SERVICE_CONTACT_LIST_UPDATED
     * rebuilds the list. Any other action, including PUSH_CALL_DISCONNECTED from the filter, is
     * ignored.
     */
    class ImageLoadBroadcastReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Constants.IMAGE_LOAD.equals(action)) {
                finish();
            } else if (IntentConstants.SERVICE_CONTACT_LIST_UPDATED.equals(action)) {
                try {
                    // The sender must have put a List<ContactInfo> in the parcel slot. A null
                    // value or a wrong type is caught by the empty catch, and the list stays as it
                    // was.
                    List<ContactInfo> contactInfoList = (List<ContactInfo>) ClientSingleton.getClassSingleton().getObjectParsel();
                    // Each ContactInfo is wrapped and sorted the same way as in the fragment's
                    // first load, then copied into an ArrayList before it goes to the adapter.
                    selectContactsFragment.updateList(new ArrayList<>(contactInfoList.stream().map(contactInfo -> new ContactInfoObject(contactInfo)).sorted().collect(Collectors.toList())));
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void addExternalContact() {
    }

    @Override
    public void loadContactBook() {

    }

    @Override
    public void makeExternalCall() {

    }

    /**
     * The fragment's own wasUpdated forwards here; the result is null when the intent had no
     * "contactId".
     */
    public String wasUpdated() {
        return firstSelectedContact;
    }

    @Override
    public void onContactItemInteraction(ContactInfo contactInfo, boolean isShift) {

    }

    @Override
    public void onListLongClickFragmentInteraction(ContactInfo item) {

    }

    @Override
    public void onMakeCallInteraction(final String remoteNumber) {

    }

    @Override
    public void onInviteContact() {

    }
}
