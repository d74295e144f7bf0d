/*
 * Runs a screen for deleting call history. It shows a multi-select toolbar, hosts a
 * DeleteCallsFragment that lists the sessions, and turns the user's choice into removal requests.
 * onCreate builds the toolbar, adds the fragment and keeps an optional session id from the intent,
 * which the fragment reads back through wasUpdated. The select-all flag is toggled from the
 * toolbar and forwarded to the fragment. On confirmation, the flag decides whether one remove-all
 * request or one request per selected session is sent on a worker thread, and then the screen
 * closes. Selection counts flow back from the fragment into the toolbar title.
 */
package smile.ringotel.it.fragments.fragment_calls.deletecalls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager.LayoutParams;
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
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.android.api.util.threadpool.eventexecutor.EventThreadPoolManager;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.OnListFragmentInteractionListener;

public class DeleteCallsActivity extends PermissionRequestActivity implements PermissionExtRequestCallback, OnListFragmentInteractionListener, View.OnClickListener {
    /**
     * Set in onCreate when the fragment is added. onClick uses it for selection and deletion.
     */
    private DeleteCallsFragment deleteCallsFragment;
    private ImageLoadBroadcastReceiver imageLoadBroadcastReceiver;
    /**
     * Session id taken from the "sessionId" extra. It stays null when the extra is absent.
     */
    private String firstSelectedSession;
    /**
     * Starts false to match the check_all_off icon set in setCurrentViewMode. Each tap on llAll
     * flips it.
     */
    private boolean selectAll;

    public DeleteCallsActivity() {
        // Required empty public constructor
    }

    // Intentionally does nothing
    public void preventClicks(View view) {
    }

    /**
     * Prepares the toolbar for selection. The back arrow on ivHomeMultiMode closes the screen, and
     * the ivHome icon is shown darkened with its clicks removed. The all-row becomes clickable,
     * and tvDone becomes the delete action. onCreate calls this right after setContentView, so the
     * views exist.
     */
    private void setCurrentViewMode() {
        if (findViewById(R.id.llMultiSelectMode).getVisibility() != View.VISIBLE)
            findViewById(R.id.llMultiSelectMode).setVisibility(View.VISIBLE);
        findViewById(R.id.tvAll).setVisibility(View.VISIBLE);
        MyImageView ivHomeMultiMode = this.findViewById(R.id.ivHomeMultiMode);
        ivHomeMultiMode.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("nav_back_night")));
        ivHomeMultiMode.setOnClickListener(this);
        MyImageView ivHome = this.findViewById(R.id.ivHome);
        ivHome.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("search_darken")));
        ivHome.setOnClickListener(null);
        ivHome.setClickable(false);

        ((MyImageView) findViewById(R.id.ivSearchButton)).setImageBitmap(ClientSingleton.getClassSingleton().getImageCache()
                .getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("check_all_off")));
        findViewById(R.id.llAll).setOnClickListener(this);
        findViewById(R.id.llAll).setClickable(true);

        if (findViewById(R.id.llMultiSelectMode).getVisibility() != View.VISIBLE) {
            findViewById(R.id.llMultiSelectMode).setVisibility(View.VISIBLE);
        }
        ((TextView) findViewById(R.id.tvSelectedCount)).setText(getString(R.string.clear_history));
        ((TextView) findViewById(R.id.tvDone)).setText(ClientSingleton.getClassSingleton().getStringResourceId("email_delete"));
        findViewById(R.id.tvDone).setOnClickListener(this);
        findViewById(R.id.llWithBackground).setBackgroundResource(R.drawable.search_button_grdn);
    }

    public void setSelectedSessionsCount(int count) {
        // The update is posted through TimerExecutor onto the UI thread, so callers need not be on
        // it. For a count of 3, the title is the clear_history text followed by " (3 ", the
        // selected text and ")".
        TimerExecutor.getInstance().runOnUiThread(() -> {
            String name = getString(R.string.clear_history) + " (" + count + " " + getString(R.string.selected) + ")";
            ((TextView) findViewById(R.id.tvSelectedCount)).setText(name);
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.importcontactsactivity);

        setPermissionExtRequestCallback(this);

        // Needs the views inflated by setContentView above. The check-all icon starts in its off
        // state here.
        setCurrentViewMode();

        try {
            FragmentTransaction mainTransaction = getSupportFragmentManager().beginTransaction();
            mainTransaction.replace(R.id.container_body, deleteCallsFragment = DeleteCallsFragment.newInstance());
            // commitAllowingStateLoss lets the commit proceed even if state was already saved. A
            // RuntimeException here is printed, and onCreate goes on.
            mainTransaction.commitAllowingStateLoss();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        if (getIntent().hasExtra("sessionId")) {
            firstSelectedSession = getIntent().getStringExtra("sessionId");
        }

        EditText etSearch = findViewById(R.id.etSearch);
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done clears the field, and the fragment's text watcher turns that into a reload
                // of the full list. It then hides the keyboard and drops focus. Returning false
                // leaves the action to default handling as well.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    etSearch.setText("");

                    InputMethodManager in = (InputMethodManager) DeleteCallsActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
                    etSearch.clearFocus();
                }
                return false;
            }
        });

        // Keeps the soft keyboard hidden when the screen opens, even though it has a search field.
        getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onContactItemInteraction(ContactInfo item, boolean openInternalCall) {

    }

    @Override
    public void onListLongClickFragmentInteraction(ContactInfo item) {

    }

    @Override
    public void onMakeCallInteraction(String number) {

    }

    @Override
    public void onInviteContact() {

    }

    @Override
    public void addExternalContact() {

    }

    @Override
    public void makeExternalCall() {

    }

    @Override
    public void loadContactBook() {

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // A new receiver is created and registered on each resume, and onPause unregisters it, so
        // registrations stay paired.
        IntentFilter filter = new IntentFilter(Constants.PUSH_CALL_DISCONNECTED);
        imageLoadBroadcastReceiver = new ImageLoadBroadcastReceiver();
        // From Tiramisu on, the overload that takes an exported flag is used. Older versions take
        // the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(imageLoadBroadcastReceiver, filter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(imageLoadBroadcastReceiver, filter);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(imageLoadBroadcastReceiver);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(findViewById(R.id.etSearch).getWindowToken(), 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ivHomeMultiMode) {
            finish();
        } else if (id == R.id.llAll) {
            // Each tap flips the flag, passes it to the fragment and swaps the icon between
            // check_all_on and check_all_off.
            selectAll = !selectAll;
            deleteCallsFragment.selectAll(selectAll);
            ((ImageView) findViewById(R.id.ivSearchButton)).
                    setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(selectAll ? ClientSingleton.getClassSingleton().getRawResourceId("check_all_on") : ClientSingleton.getClassSingleton().getRawResourceId("check_all_off")));
        } else if (id == R.id.tvDone) {
            // Deletion asks for confirmation first. The "no" button only dismisses the dialog.
            new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                    .setTitle(ClientSingleton.APPLICATION_NAME)
                    .setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_clear_all_calls")))
                    .setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("no")), (dialog, which) -> {
                    })
                    .setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("yes")), (dialog, which) -> EventThreadPoolManager.getInstance().execute(() -> {
                        // This block runs on an EventThreadPoolManager thread, so progress changes
                        // go through setProgressBarVisibility, which posts them to the UI thread.
                        setProgressBarVisibility(View.VISIBLE);
                        // With selectAll set, a single removeAllCallHistory request is sent
                        // instead of per-session requests.
                        if (selectAll) {
                            SendRequest.removeAllCallHistory(this);
                        } else {
                            List<SessionInfo> selectedItems = deleteCallsFragment.getSelectedSessions();
                            // Sends one removeCallHistory request per selected session, with a 20
                            // ms pause after each. Five sessions give five requests and about 100
                            // ms of pauses. An interrupted sleep is printed and the loop
                            // continues. An empty selection sends nothing, and the screen still
                            // closes.
                            for (SessionInfo selectedItem : selectedItems) {
                                SendRequest.removeCallHistory(this, selectedItem);
                                try {
                                    Thread.sleep(20);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        setProgressBarVisibility(View.GONE);
                        // Called from the worker thread once every request has been sent.
                        finish();
                    })).create().show();
        }
    }

    /**
     * Callable from the worker thread because the change is posted to the UI thread. Any exception
     * from posting is ignored.
     */
    private void setProgressBarVisibility(int visibility) {
        try {
            TimerExecutor.getInstance().runOnUiThread(() -> {
                    findViewById(R.id.mainProgressBar).setVisibility(visibility);
            });
        } catch (Exception ignore) {}

    }

    /**
     * Returns the session id from the intent extra, or null. The fragment forwards it through its
     * own wasUpdated.
     */
    public String wasUpdated() {
        return firstSelectedSession;
    }


    class ImageLoadBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Constants.IMAGE_LOAD.equals(action)) {
                finish();
            }
        }
    }
}
