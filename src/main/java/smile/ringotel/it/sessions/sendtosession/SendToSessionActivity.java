/*
 * Lets the user pick contacts or sessions and forwards a list of messages from a source session to
 * each pick. onCreate reads the source session id from the intent and takes the messages from the
 * application's shared object. It then hosts a SendToSessionFragment, whose adapter holds the rows
 * and the checked items. The toolbar search narrows the adapter's visible rows, and the OK action
 * runs sendMessageToContact, then finishes with RESULT_OK after a short delay. Text messages go
 * out as one request per target, while files are sent at once when they are local or after their
 * download ends, through a transfer listener.
 */
package smile.ringotel.it.sessions.sendtosession;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

public class SendToSessionActivity
        extends PermissionRequestActivity
        implements SendToSessionFragment.OnAddToChatListFragmentInteractionListener {
    private SendToSessionFragment addToChatFragment;
    /**
     * The source session, looked up by the intent's sessionId. Its id is compared with each target
     * so it never receives its own forward, and its string form prefixes forwarded text.
     */
    private SessionInfo sessionInfo;
    /**
     * Created in onCreate by initWaitDialog; closeWaitDialog sets it back to null.
     */
    private ProgressDialog waitDialog;
    /**
     * Replaced in onCreate by the application's stored object, cast without a check to a
     * MessageInfo list; every entry is sent to every checked target.
     */
    private List<MessageInfo> messagesToForward = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_contact_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(ClientSingleton.getClassSingleton().getStringResourceId("choice_contact"));
        String sessionId = getIntent().getStringExtra("sessionId");
        Log.e(getClass().getSimpleName(), "GetSelContactsActivity sessionId=" + sessionId);
        messagesToForward = (List<MessageInfo>) MobileApplication.getInstance().getObjectParsel();
        sessionInfo = ClientSingleton.getClassSingleton().getClientConnector().getSessionInfo(sessionId);
        // false selects the list with the index scroller rather than the search-text field; the
        // session id is passed on so the adapter can load its rows.
        addToChatFragment = SendToSessionFragment.newInstance(false, sessionId);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container_body, addToChatFragment, "addToChatFragment");
        // Commits even after state has been saved, accepting that the transaction may be lost if
        // the activity is restored.
        fragmentTransaction.commitAllowingStateLoss();
        setStatusBarColor(true);
        initWaitDialog();
    }

    @Override
    public void onAddToChatListFragmentInteraction(ContactInfo item) {

    }

    @Override
    public void onAddToChatListFragmentInteraction(int position, boolean cbVisible) {
        View view = addToChatFragment.getRecyclerView().getChildAt(position);
        ArrayList<View> childItems = MobileApplication.getInstance().getAllChildren(view);
        if (childItems != null) {
            for (View item : childItems) {
                if (item instanceof MyImageView) {
                    MyImageView imageView = (MyImageView) item;
                    if (imageView.getId() == R.id.cbSelectItem) {
                        try {
                            imageView.setImageBitmap(cbVisible ? MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_addcontact_check")) : null);
                            // requestLayout makes the row re-measure after its image changes.
                            view.requestLayout();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;
            case R.id.action_ok:
                sendMessageToContact();
                // A Handler on this thread's looper sets RESULT_OK and finishes 200 ms after the
                // sends have been issued; downloads started by sendMessageToContact end later
                // through their listeners.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }, 200);
                break;
        }
        // Both handled cases still fall through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // RESULT_CANCELED is set before finishing, so the caller sees the same cancel as with the
        // home button.
        setResult(Activity.RESULT_CANCELED);
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_to_chat_menu, menu);
        MenuItem menuItem = menu.findItem(R.id.action_ok);
        // The icon is chosen by IS_DARK_THEME: the night variant of the raw resource in dark
        // theme, the plain one otherwise.
        Bitmap bmp = MobileApplication.getImageCache().getSvgBitmap(!ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("nav_done") : ClientSingleton.getClassSingleton().getRawResourceId("nav_done_night"), false);
        menuItem.setIcon(new BitmapDrawable(getResources(), bmp));
        menuItem.setVisible(true);
        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        MenuItem searchItem = menu.findItem(R.id.action_search);
        bmp = MobileApplication.getImageCache().getSvgBitmap(!ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("toolpad_search") : ClientSingleton.getClassSingleton().getRawResourceId("toolpad_search_night"), false);
        searchItem.setIcon(new BitmapDrawable(getResources(), bmp));
        // Both callbacks return true, so the search item always expands and collapses.
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem arg0) {
                return true; // true закрывает, false не дает закрыться
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem arg0) {
                return true;
            }
        });
        // Each text change filters the list at once through search, and failures are only printed.
        // Submit returns false, which leaves the SearchView's default submit handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                try {
                    search(newText);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });
        return true;
    }

    /**
     * Filters the fragment adapter's rows. Null or empty text passes null to updateVisibleRows;
     * otherwise it passes the indexes of matching rows, using a case-insensitive substring match
     * on toString and, for contacts, also on the number. Example: "Ann" becomes "ann" and matches
     * a row "Joanna", and the query "012" matches a contact whose number is "5550123".
     */
    private void search(String txt) {
        if (txt == null || txt.length() == 0) {
            addToChatFragment.getAddToChatAdapter().updateVisibleRows(null);
            return;
        }
        String query = txt.toLowerCase();
        List<Integer> visibleRowsIndexes = new ArrayList<>();
        List values = addToChatFragment.getAddToChatAdapter().getValues();
        for (int i = 0, n = values.size(); i < n; i++) {
            // Values may be ContactInfo or SessionInfo; only a ContactInfo is also matched by number.
            Object item = values.get(i);
            if (item.toString().toLowerCase().indexOf(query) > -1) {
                visibleRowsIndexes.add(i);
                // continue keeps an index that matched by name from being added a second time by
                // its number.
                continue;
            }
            String number = (item instanceof ContactInfo) ? ((ContactInfo) item).getNumber() : null;
            if ((number != null) && (number.toLowerCase().indexOf(query) > -1)) {
                visibleRowsIndexes.add(i);
            }
        }
        addToChatFragment.getAddToChatAdapter().updateVisibleRows(visibleRowsIndexes);
    }

    /**
     * Syncs the source session's members with the checked contacts by a set difference. With
     * parties {A, B} and checked {B, C}, added is {C} and removed is {A}, sent as one request with
     * action 1 and one with action 2. Nothing checked returns early, so an empty selection never
     * removes anyone. The wait dialog is shown only when something changes, and closed right after
     * the requests are issued.
     */
    private void updateSessionMembers() {
        if (addToChatFragment == null) return;
        List checkedContacts = addToChatFragment.getAddToChatAdapter().getCheckedContacts();
        if (checkedContacts.isEmpty()) return;
        List<ContactInfo>addedMembers = new ArrayList<>();
        List<ContactInfo> removedMembers = new ArrayList<>();
        if (checkedContacts.isEmpty()) return;
        for (int i = 0; i < checkedContacts.size(); i++) {
            // Every checked item is cast to ContactInfo on this path.
            ContactInfo contact = (ContactInfo)checkedContacts.get(i);
            if (!sessionInfo.getParties().contains(contact)) {
                addedMembers.add(contact);
            }
        }
        for (ContactInfo contactInfo : sessionInfo.getParties()) {
            if (!checkedContacts.contains(contactInfo)) {
                removedMembers.add(contactInfo);
            }
        }
        if (!addedMembers.isEmpty() || !removedMembers.isEmpty()) {
            try {
                showWaitDialog(getString(ClientSingleton.getClassSingleton().getStringResourceId("wait_updateingsession")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // 1 adds members to the session, 2 removes them
        if (!addedMembers.isEmpty()) {
            SendRequest.updateSession(this, sessionInfo, 1, new HashSet<ContactInfo>(addedMembers), sessionInfo.hasAvatar());
        }
        if (!removedMembers.isEmpty()) {
            SendRequest.updateSession(this, sessionInfo, 2, new HashSet<ContactInfo>(removedMembers), sessionInfo.hasAvatar());
        }
        if (addedMembers.isEmpty() && removedMembers.isEmpty()) {
            return;
        }
        closeWaitDialog();
    }

    /**
     * Sends every message in messagesToForward to every checked target, message by message. A
     * ContactInfo target resolves to its existing session by user id; a target with no session, or
     * whose lookup throws, is skipped. A target whose session id equals the source session's is
     * also skipped, but a target with a null session id is not.
     */
    private void sendMessageToContact() {
        List checkedContacts = addToChatFragment.getAddToChatAdapter().getCheckedContacts();
        for (MessageInfo messageInfo : messagesToForward) {
            for (Object target : checkedContacts) {
                SessionInfo session = null;
                if (target instanceof ContactInfo) {
                    ContactInfo contactInfo = (ContactInfo) target;
                    try {
                        session = ClientSingleton.getClassSingleton().getExistSessionInfoByUserId(contactInfo.getUserID());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    session = (SessionInfo) target;
                }
                Log.e(getClass().getSimpleName(), "session=" + session + " (messageInfo instanceof FileInfo)=" + (messageInfo instanceof FileInfo));
                if (session == null) continue;
                if ((session.getSessionId() == null) || !session.getSessionId().equals(sessionInfo.getSessionId())) {
                    if (messageInfo instanceof FileInfo) {
                        FileInfo fileInfo = (FileInfo) messageInfo;
                        File file = null;
                        try {
                            // A failed lookup leaves file null, which the branch below handles
                            // like a file not yet downloaded.
                            file = MobileApplication.getInstance().getClientConnector().getFile(fileInfo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A final copy of the target session, so the transfer listener below can
                        // capture it. sessionInfo still means the source session.
                        final SessionInfo targetSession = session;
                        Log.e(getClass().getSimpleName(), "fileInfo=" + fileInfo + " file=" + file);
                        if ((file == null) || !file.exists()) {
                            // the file is not local yet: send it once its download has finished
                            fileInfo.addTransfrerListener(new FileTransferListener() {
                                @Override
                                public void transferStarted(FileInfo file) {

                                }

                                @Override
                                public void transferProgress(FileInfo file) {

                                }

                                @Override
                                public void transferEnded(FileInfo endedFileInfo) {
                                    try {
                                        File loadedFile = MobileApplication.getInstance().getClientConnector().getFile(endedFileInfo);
                                        FileUtils.sendFile(ClientSingleton.getClassSingleton().getUriFromFile(loadedFile), targetSession, 0);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    endedFileInfo.removeTransfrerListener(this);
                                }
                            });
                            // The listener is registered before loadFile is called, so it is in
                            // place when the transfer starts.
                            ClientSingleton.getClassSingleton().getClientConnector().loadFile(fileInfo);
                        } else {
                            try {
                                FileUtils.sendFile(ClientSingleton.getClassSingleton().getUriFromFile(file), targetSession, 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        String content = messageInfo.getContent();
                        // For type 20 the content is parsed as JSON when it contains a quoted
                        // "text" key, and the sent content becomes that field. A parse failure or
                        // a missing key is swallowed and the raw content is kept.
                        if (messageInfo.getType() == 20) {
                            String text = messageInfo.getContent();
                            if (text != null && (!text.isEmpty()) && text.contains("\"text\"")) {
                                try {
                                    JSONObject jsonObject = new JSONObject(text);
                                    content = jsonObject.getString("text");
                                } catch (JSONException e) {
                                }
                            }
                        }
                        // Forwarded text is prefixed with the source session's string form and put
                        // in quotes: source "Team" with content hi gives [Team]:"hi". A null
                        // content becomes "null" inside the quotes.
                        SendRequest.sendMessage(this, "[" + sessionInfo.toString() + "]:" + "\"" + content + "\"", session);
                    }
                }
            }
        }
    }

    /**
     * Builds the spinner dialog once, titled with the application name; showWaitDialog only sets
     * its message and shows it.
     */
    private void initWaitDialog() {
        waitDialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
        waitDialog.setTitle(ClientSingleton.APPLICATION_NAME);
        waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    /**
     * After this waitDialog stays null, and showWaitDialog uses it without a check, so
     * initWaitDialog must run again before another show.
     */
    private void closeWaitDialog() {
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }

    private void showWaitDialog(String title) {
        waitDialog.setMessage(title);
        waitDialog.show();
    }
}
