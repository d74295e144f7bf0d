/*
 * The contacts are read from the shared parcel once in onCreate, and a SendToSessionFragment lists
 * the chats to choose from; the toolbar search narrows its rows by name. Pressing OK copies the
 * ticked rows and hands them, with the contacts, to a background task that sends every contact to
 * every ticked target. The screen then closes with RESULT_OK, and the up button closes it with
 * RESULT_CANCELED.
 */
package smile.ringotel.it.fragments.fragment_contacts.sendcontact;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.sendtosession.SendToSessionFragment;

/**
 * Sends contacts as contact messages to the chats the user ticks. The contacts are handed over in
 * the shared parcel slot: one ContactInfo (from a profile) or a list of them (from a group).
 */
public class SendContactActivity extends PermissionRequestActivity
        implements SendToSessionFragment.OnAddToChatListFragmentInteractionListener {

    /**
     * Filled only in onCreate. When the parcel is neither a ContactInfo nor a List it stays empty,
     * and OK sends nothing.
     */
    private final List<ContactInfo> contacts = new ArrayList<>();
    private SendToSessionFragment sendToSessionFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_contact_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(ClientSingleton.getClassSingleton().getStringResourceId("choice_contact"));

        Object parsel = ClientSingleton.getClassSingleton().getObjectParsel();
        // Items of the list that are not ContactInfo are skipped without notice.
        if (parsel instanceof ContactInfo) {
            contacts.add((ContactInfo) parsel);
        } else if (parsel instanceof List) {
            for (Object item : (List) parsel) {
                if (item instanceof ContactInfo) {
                    contacts.add((ContactInfo) item);
                }
            }
        }

        // No chat is left out of the list: "" matches no session id.
        sendToSessionFragment = SendToSessionFragment.newInstance(false, "");
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container_body, sendToSessionFragment, "sendContactFragment");
        // commitAllowingStateLoss commits even when the activity's state was already saved,
        // instead of throwing.
        transaction.commitAllowingStateLoss();
        setStatusBarColor(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_to_chat_menu, menu);
        MenuItem okItem = menu.findItem(R.id.action_ok);
        // Icons follow the theme: the night variants are used while IS_DARK_THEME is set.
        okItem.setIcon(new BitmapDrawable(getResources(), MobileApplication.getImageCache().getSvgBitmap(
                ClientSingleton.getClassSingleton().getRawResourceId(ClientSingleton.IS_DARK_THEME ? "nav_done_night" : "nav_done"), false)));
        okItem.setVisible(true);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchItem.setIcon(new BitmapDrawable(getResources(), MobileApplication.getImageCache().getSvgBitmap(
                ClientSingleton.getClassSingleton().getRawResourceId(ClientSingleton.IS_DARK_THEME ? "toolpad_search_night" : "toolpad_search"), false)));
        View actionView = searchItem.getActionView();
        if (actionView instanceof SearchView) {
            ((SearchView) actionView).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit to the SearchView's default handling, since
                    // filtering already happens on each change.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Each keystroke filters again, so the list follows the text as it is typed.
                    search(newText);
                    return true;
                }
            });
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return true;
        } else if (id == R.id.action_ok) {
            // The ticked rows are copied before the activity finishes, so the background send
            // works on its own list. RESULT_OK is set even when nothing is ticked.
            sendContacts(new ArrayList<Object>(sendToSessionFragment.getAddToChatAdapter().getCheckedContacts()));
            setResult(Activity.RESULT_OK);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows only the chats whose name contains the text, ignoring case; an empty text shows all.
     */
    private void search(String text) {
        if (text == null || text.isEmpty()) {
            sendToSessionFragment.getAddToChatAdapter().updateVisibleRows(null);
            return;
        }
        // The match is on each value's toString. With chats "Sales", "Support" and "Dev", the text
        // "S" becomes "s" and leaves rows 0 and 1.
        String query = text.toLowerCase();
        List<Integer> visibleRows = new ArrayList<>();
        List values = sendToSessionFragment.getAddToChatAdapter().getValues();
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i).toString().toLowerCase().contains(query)) {
                visibleRows.add(i);
            }
        }
        // The adapter receives indexes into its own values list, in list order.
        sendToSessionFragment.getAddToChatAdapter().updateVisibleRows(visibleRows);
    }

    /**
     * Each contact goes to each ticked chat, off the UI thread. A ticked contact is reached through
     * its chat with the user, which is made when there is none yet.
     */
    private void sendContacts(List<Object> targets) {
        // Returns at once, starting no background task, when no chat is ticked or there is no
        // contact to send.
        if (targets.isEmpty() || contacts.isEmpty()) {
            return;
        }
        // Copied so the background task is unaffected by later changes to contacts.
        final List<ContactInfo> toSend = new ArrayList<>(contacts);
        ThreadPoolManager.getInstance().execute(() -> {
            for (Object target : targets) {
                SessionInfo session = target instanceof ContactInfo
                        ? ClientSingleton.getClassSingleton().getSessionInfo((ContactInfo) target)
                        : (SessionInfo) target;
                // A target without a session is skipped, and the remaining targets still get the
                // contacts.
                if (session == null) {
                    continue;
                }
                for (ContactInfo contactInfo : toSend) {
                    // Each send is tried on its own. A failure is logged, and the remaining
                    // contacts and chats are still sent.
                    try {
                        ClientSingleton.getClassSingleton().getClientConnector().sendContact(contactInfo, session, 0);
                    } catch (Exception e) {
                        MobileApplication.errorToLog(e);
                    }
                }
            }
        });
    }

    /**
     * Nothing to do when a row is picked: the ticked rows are read from the adapter only when OK
     * is pressed.
     */
    @Override
    public void onAddToChatListFragmentInteraction(ContactInfo item) {
    }

    @Override
    public void onAddToChatListFragmentInteraction(int position, boolean visible) {
        // The adapter redraws the ticked row itself.
    }
}
