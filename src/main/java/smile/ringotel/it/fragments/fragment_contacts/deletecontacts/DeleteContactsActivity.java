/*
 * Lets the user pick contacts and delete them. The activity switches the header into a
 * multi-select "delete" mode, hosts a DeleteContactsFragment that owns the list, and handles
 * clicks on the header. Selection state moves both ways: the activity pushes the select-all flag
 * into the fragment, and the fragment reports counts back through setSelectedContactsCount.
 * Confirming the deletion reads the fragment's selected contacts and sends one delete per contact
 * through the client connector from EventThreadPoolManager, then closes the activity. A broadcast
 * receiver is registered only between onResume and onPause, and it can also close the activity.
 */
package smile.ringotel.it.fragments.fragment_contacts.deletecontacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import smile.android.api.activity.PermissionExtRequestCallback;
import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.ContactInfoObject;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.eventexecutor.EventThreadPoolManager;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.OnListFragmentInteractionListener;

/**
 * Implements OnListFragmentInteractionListener so that DeleteContactsFragment.onAttach accepts it
 * as host; the interface callbacks below do nothing on this screen.
 */
public class DeleteContactsActivity extends PermissionRequestActivity implements PermissionExtRequestCallback, OnListFragmentInteractionListener, View.OnClickListener
{
    private DeleteContactsFragment deleteContactsFragment;
    private View mainProgressBar;
    /**
     * Holds the "contactId" intent extra, or null when the extra is absent; wasUpdated returns it
     * to the fragment.
     */
    private String firstSelectedContact;
    /**
     * State of the select-all toggle. It starts false, which matches the "check_all_off" icon set
     * in setCurrentViewMode, and each click on llAll flips it.
     */
    private boolean selectAll;

    @Override
    public void addExternalContact()
    {

    }

    @Override
    public void onListLongClickFragmentInteraction(ContactInfo contactInfo)
    {

    }

    @Override
    public void makeExternalCall()
    {

    }

    @Override
    public void onMakeCallInteraction(String number)
    {

    }

    @Override
    public void onInviteContact()
    {

    }

    @Override
    public void onContactItemInteraction(ContactInfo contactInfo, boolean delete)
    {

    }

    @Override
    public void loadContactBook()
    {

    }

    /**
     * Reconfigures views of the activity layout, so it must run after setContentView. The back
     * icon closes the screen, the home icon is shown but cannot be clicked, the search button
     * shows the select-all check, and tvDone becomes the delete action.
     */
    private void setCurrentViewMode()
    {
        if (findViewById(R.id.llMultiSelectMode).getVisibility() != View.VISIBLE)
        {
            findViewById(R.id.llMultiSelectMode).setVisibility(View.VISIBLE);
        }

        findViewById(R.id.tvAll).setVisibility(View.VISIBLE);

        final MyImageView ivHomeMultiMode = (MyImageView) findViewById(R.id.ivHomeMultiMode);
        ivHomeMultiMode.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("nav_back_night")));
        ivHomeMultiMode.setOnClickListener(this);

        final MyImageView ivHome = (MyImageView) findViewById(R.id.ivHome);
        ivHome.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("search_darken")));
        // Removing the listener and clearing clickable leaves ivHome as a plain icon in this mode.
        ivHome.setOnClickListener(null);
        ivHome.setClickable(false);

        final MyImageView ivSearchButton = (MyImageView) findViewById(R.id.ivSearchButton);
        ivSearchButton.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("check_all_off")));

        findViewById(R.id.llAll).setOnClickListener(this);
        findViewById(R.id.llAll).setClickable(true);

        if (findViewById(R.id.llMultiSelectMode).getVisibility() != View.VISIBLE)
        {
            findViewById(R.id.llMultiSelectMode).setVisibility(View.VISIBLE);
        }

        final TextView tvSelectedCount = (TextView) findViewById(R.id.tvSelectedCount);
        // The title starts without a count; setSelectedContactsCount appends one once the fragment
        // reports a selection.
        tvSelectedCount.setText(getString(ClientSingleton.getClassSingleton().getStringResourceId("delete_contacts")));

        final TextView tvDone = (TextView) findViewById(R.id.tvDone);
        tvDone.setText(ClientSingleton.getClassSingleton().getStringResourceId("email_delete"));
        findViewById(R.id.tvDone).setOnClickListener(this);

        findViewById(R.id.llWithBackground).setBackgroundResource(R.drawable.search_button_grdn);
    }

    /**
     * Posting to the view's queue applies the text on the UI thread even when the fragment reports
     * the count from another thread.
     */
    public void setSelectedContactsCount(final int count)
    {
        findViewById(R.id.tvSelectedCount).post(()->
        {
            final String textInit = getString(ClientSingleton.getClassSingleton().getStringResourceId("delete_contacts"));
            // For a count of 3 the title becomes the "delete_contacts" text followed by " (3 "
            // plus the "selected" string and ")".
            final String title = textInit + " (" + count + " " + getString(R.string.selected) + ")";
            final TextView tvSelectedCount = (TextView) findViewById(R.id.tvSelectedCount);
            tvSelectedCount.setText(title);
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // This layout must provide every id looked up here and in the fragment, including
        // etSearch, container_body and mainProgressBar.
        setContentView(R.layout.importcontactsactivity);

        setPermissionExtRequestCallback(this);

        setCurrentViewMode();

        try
        {
            // The fragment is added after the layout exists, so its onCreateView can find etSearch
            // through the activity. A RuntimeException from the transaction is only printed, which
            // leaves deleteContactsFragment possibly uncommitted.
            final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            deleteContactsFragment = DeleteContactsFragment.newInstance();
            fragmentTransaction.replace(R.id.container_body, deleteContactsFragment);
            // commitAllowingStateLoss does not throw if the activity's state has already been
            // saved.
            fragmentTransaction.commitAllowingStateLoss();
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
        }

        if (getIntent().hasExtra("contactId"))
        {
            firstSelectedContact = getIntent().getStringExtra("contactId");
        }

        final EditText textView = findViewById(R.id.etSearch);
        textView.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            // Returning false below lets the default IME handling still run after the field is
            // cleared.
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // "Done" clears the search field and hides the keyboard
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    textView.setText("");

                    final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);

                    textView.clearFocus();
                }

                return false;
            }
        });

        // Keeps the soft keyboard from opening on its own when the screen appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setStatusBarColor(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        // A new receiver is created on each resume, and onPause unregisters that same instance, so
        // registrations stay paired.
        final IntentFilter filter = new IntentFilter(Constants.PUSH_CALL_DISCONNECTED);
        imageLoadBroadcastReceiver = new ImageLoadBroadcastReceiver();
        // From Android 13 on, an export flag must be given; RECEIVER_EXPORTED lets broadcasts from
        // other apps reach this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(imageLoadBroadcastReceiver, filter, RECEIVER_EXPORTED);
        } else
        {
            registerReceiver(imageLoadBroadcastReceiver, filter);
        }

        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Unregistering here matches the registration in onResume; the receiver is not active
        // while the activity is paused.
        unregisterReceiver(imageLoadBroadcastReceiver);

        // Hides the keyboard on pause so it does not stay open over the next screen.
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        final EditText editTextSearch = findViewById(R.id.etSearch);
        imm.hideSoftInputFromWindow(editTextSearch.getWindowToken(), 0);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    public void preventClicks(final View view)
    {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Set in each onResume and used by onPause to unregister.
     */
    private ImageLoadBroadcastReceiver imageLoadBroadcastReceiver;

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            // The back icon closes the screen without deleting anything.
            case R.id.ivHomeMultiMode:
                {
                    finish();
                }
                break;
            case R.id.llAll:
                {
                    // Flips the toggle, pushes it to the fragment's adapter, then swaps the icon
                    // between "check_all_on" and "check_all_off" to match.
                    selectAll = !selectAll;
                    deleteContactsFragment.selectAll(selectAll);
                    ImageView ivSearchButton = (ImageView) findViewById(R.id.ivSearchButton);
                    ivSearchButton.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(selectAll ? ClientSingleton.getClassSingleton().getRawResourceId("check_all_on") : ClientSingleton.getClassSingleton().getRawResourceId("check_all_off")));
                }
                break;
            case R.id.tvDone:
                {
                    // Asks for confirmation first. "No" does nothing beyond the dialog's own
                    // dismissal, and only "Yes" starts the deletion.
                    new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).setTitle(ClientSingleton.APPLICATION_NAME).setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_clear_all_contacts")))
                            .setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("no")), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {

                                }
                            }).setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("yes")), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    // The deletion runs through EventThreadPoolManager, not inside
                                    // the click handler. setProgressBarVisibility posts its change
                                    // so it still reaches the UI thread from there.
                                    EventThreadPoolManager.getInstance().execute(() ->
                                    {
                                        setProgressBarVisibility(View.VISIBLE);

                                        final List<ContactInfoObject> selectedContacts = deleteContactsFragment.getSelectedContacts();
                                        for (ContactInfoObject selectedObject : selectedContacts)
                                        {
                                            try
                                            {
                                                // A failure for one contact is printed and the loop
                                                // moves on, so the other selected contacts are still
                                                // sent.
                                                ClientSingleton.getClassSingleton().getClientConnector().deleteContact(selectedObject.getContactInfo());
                                            }
                                            catch (Exception e)
                                            {
                                                e.printStackTrace();
                                            }
                                            try
                                            {
                                                // Pauses 20 ms between delete requests. For example,
                                                // 50 selected contacts add about one second in
                                                // total.
                                                Thread.sleep(20);
                                            }
                                            catch (InterruptedException e)
                                            {
                                                e.printStackTrace();
                                            }
                                        }
                                        // The progress bar is hidden and the activity closes after
                                        // the loop, whether or not any delete failed.
                                        setProgressBarVisibility(View.GONE);
                                        finish();
                                    });
                                }
                            }).create().show();
                }
                break;
        }
    }

    /**
     * Looks up mainProgressBar once and caches it. The change is posted so that callers on other
     * threads can use this method.
     */
    private void setProgressBarVisibility(final int visibility)
    {
        if (mainProgressBar == null)
        {
            mainProgressBar = findViewById(R.id.mainProgressBar);
        }
        mainProgressBar.post(()->mainProgressBar.setVisibility(visibility));
    }

    /**
     * The receiver closes the activity only when the received intent's action equals
     * Constants.IMAGE_LOAD; any other action is ignored.
     */
    class ImageLoadBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (Constants.IMAGE_LOAD.equals(action))
            {
                finish();
            }
        }
    }

    /**
     * Gives the fragment the contact id passed in the launch intent, or null if none was passed.
     */
    public String wasUpdated()
    {
        return firstSelectedContact;
    }
}
