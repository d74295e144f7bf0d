/*
 * Drives the main screen's search field. Typed text is passed to whichever of the sessions,
 * contacts or calls tabs is current. The IME search action, or a tap on the search label, starts a
 * request-based search on the sessions or calls tab, or a contact search on the contacts tab. A
 * global layout listener on the main screen keeps showKeyBoard up to date, and showKeyPad,
 * hideKeyPad and keyBoardDown read it to decide whether to open or close the soft keyboard. Each
 * tab-specific step branches on MainActivity's current tab and acts only if that tab's fragment is
 * present.
 */
package smile.ringotel.it.search;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import smile.MainActivity;
import smile.android.api.mainclasses.ClientSingleton;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_calls.CallsFragment;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.ContactsFragment;
import smile.ringotel.it.fragments.fragment_sessions.SessionsFragment;

public class SearchEditViewController {
    private final EditText searchEditText;
    /**
     * Gates imeAction's request on the sessions and calls tabs; it is set to true each time
     * setSearchTextViewEnabled runs.
     */
    private boolean isSearchUnderlined = false;
    private final TextView searchTextView;
    /**
     * Written only by the global layout listener. It is true while the visible frame is shorter
     * than the root view by more than 15% of its height, which is taken to mean the soft keyboard
     * is up.
     */
    private boolean showKeyBoard = false;
    private final View mainScreen;
    private final MainActivity mainActivity;

    public SearchEditViewController(View mainScreen, EditText searchEditText, TextView searchTextView, MainActivity mainActivity) {
        this.searchEditText = searchEditText;
        this.searchTextView = searchTextView;
        this.mainScreen = mainScreen;
        this.mainActivity = mainActivity;

        // The search label is styled and made clickable before the field's own listeners are
        // added. Focus is cleared on both the field and the screen so no view starts out focused.
        setSearchTextViewEnabled(true);
        searchEditText.clearFocus();//show edittext's hint, if its hint is not empty
        mainScreen.clearFocus();
        addGlobalLayoutListener();
        initListeners();
    }

    public boolean isShowKeyBoard() {
        return showKeyBoard;
    }

    /**
     * Restyles the search label in its blue, underlined form, routes taps on it to imeAction and
     * sets isSearchUnderlined again, so a further search can be started. imeAction calls this
     * before each request.
     */
    private void setSearchTextViewEnabled(boolean enabled) {
        setSearchActionTextColor(true);
        searchTextView.setOnClickListener(view -> imeAction());
        searchTextView.setEnabled(true);
        isSearchUnderlined = true;
    }

    public String getText() {
        return searchEditText.getText().toString();
    }

    /**
     * Resolves the color resource against the activity through a Paint and applies it as the
     * label's text color. The underline flag is set only when enabled is true, and the label text
     * is reset to the search action string.
     */
    private void setSearchActionTextColor(boolean enabled) {
        Paint linePaint = new Paint();
        int searchTextViewColor = enabled ? R.color.item_subject_blue : R.color.item_subject;
        linePaint.setColor(ContextCompat.getColor(mainActivity, searchTextViewColor));
        searchTextView.setTextColor(linePaint.getColor());
        searchTextView.setPaintFlags(linePaint.getColor());
        searchTextView.setPaintFlags(enabled ? Paint.UNDERLINE_TEXT_FLAG : 0);
        searchTextView.setText(mainActivity.getString(R.string.action_search));
    }


    /**
     * Focuses the field at once. After 500 ms it asks the input method to show the keyboard,
     * unless the field is focused and the keyboard already counts as shown. Because the check runs
     * later on the field's queue, it sees any showKeyBoard value written by layouts in the
     * meantime.
     */
    public void showKeyPad() {//open keyPad
        searchEditText.requestFocus();
        searchEditText.postDelayed(() -> {
            if (!(searchEditText.isFocused() && isShowKeyBoard())) {
                InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);

            }
        }, 500);
        // The current tab's fragment, if present, is put into its refreshing state; the menu and
        // speed dial tabs are left alone.
        int currentTag = mainActivity.getCurrentTab();
        if (currentTag == MainActivity.SESSIONS_TAB) {
            mainActivity.getSessionsTab().ifPresent(SessionsFragment::setRefreshing);
        } else if (currentTag == MainActivity.CONTACTS_TAB) {
            mainActivity.getContactsTab().ifPresent(ContactsFragment::setRefreshing);
        } else if (currentTag == MainActivity.CALLS_TAB) {
            mainActivity.getCallsTab().ifPresent(CallsFragment::setRefreshing);
        }

    }

    /**
     * Clears focus and tells the activity the keyboard is down right away. Closing the keyboard
     * and refreshing the current list wait 500 ms, and they run only if the field is focused again
     * or the keyboard still counts as shown at that point.
     */
    public void hideKeyPad() {
        searchEditText.clearFocus();
        searchEditText.postDelayed(() -> {
            Log.e(this.getClass().getSimpleName(), "hideKeyPad searchEditText.isFocused()=" + searchEditText.isFocused() + " isShowKeyBoard()=" + isShowKeyBoard());
            if (searchEditText.isFocused() || isShowKeyBoard()) {
                keyBoardDown();
                int currentTag = mainActivity.getCurrentTab();
                if (currentTag == MainActivity.SESSIONS_TAB) {
                    mainActivity.getSessionsTab().ifPresent(SessionsFragment::setRefreshListView);
                } else if (currentTag == MainActivity.CONTACTS_TAB) {
                    mainActivity.getContactsTab().ifPresent(ContactsFragment::setRefreshListView);
                } else if (currentTag == MainActivity.CALLS_TAB) {
                    mainActivity.getCallsTab().ifPresent(CallsFragment::setRefreshListView);
                }
            }
        }, 500);
        mainActivity.keyBoardWasDown();
    }

    /**
     * toggleSoftInput flips the keyboard's state, so the showKeyBoard guard keeps this call from
     * opening a keyboard that is already closed.
     */
    public void keyBoardDown() {
        if (isShowKeyBoard()) {//if keyboard is show - close
            InputMethodManager inputMM = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMM.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }

    private void initListeners() {
        // Only the IME search action is consumed here; returning false for any other action leaves
        // it to the default handling.
        searchEditText.setOnEditorActionListener((v, actionId, event) -> {
            if ((actionId == EditorInfo.IME_ACTION_SEARCH)) {
                imeAction();
                return true;
            }
            return false;
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            // Snapshot of the text taken before each edit. afterTextChanged compares against it to
            // skip edits that leave the text the same, such as replacing a selected letter with
            // the same letter.
            private String oldText = "";

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                oldText = charSequence.toString();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String input = editable.toString();
                Log.e(this.getClass().getSimpleName(), "afterTextChanged input =" + input + " oldText=" + oldText);
                // Clearing a field that is already empty changes nothing, so no refresh is sent.
                if (oldText.isEmpty() && input.isEmpty())
                    return;
                if (input.equals(oldText)) return;  //text did not change

                refreshLists(input);

            }
        });


    }

    /**
     * Filters the current tab's list by input. For input shorter than two characters, such as "a"
     * or "", the client connector's chat search is first run with an empty query. Longer input
     * such as "ab" skips that call and goes straight to the tab's own filter.
     */
    public void refreshLists(String input) {
        int currentTag = mainActivity.getCurrentTab();
        if (input.length() < 2)//return all records in sessions
            MobileApplication.getInstance().getClientConnector().findInChats("", false);

        if (currentTag == MainActivity.SESSIONS_TAB) {
            mainActivity.getSessionsTab().ifPresent(sessionsFragment -> sessionsFragment.updateSessionInfoList(input));
        } else if (currentTag == MainActivity.CONTACTS_TAB) {
            mainActivity.getContactsTab().ifPresent(contactsFragment -> contactsFragment.updateContactList(input));
        } else if (currentTag == MainActivity.CALLS_TAB) {
            mainActivity.getCallsTab().ifPresent(callsFragment -> callsFragment.searchCall(input));
        }
    }

    /**
     * Picks the field's hint by tab, looking the string resources up by name through
     * ClientSingleton. Menu and speed dial keep whatever hint is already set. The calls tab shows
     * the sessions hint when the client works with channels, and the calls hint otherwise. The
     * contacts tab gets the contacts hint, and any other tab gets the sessions hint.
     */
    public void setHint() {
        if (mainActivity.getCurrentTab() == MainActivity.MENU_TAB || mainActivity.getCurrentTab() == MainActivity.SPEED_DIAL_TAB) {
            //no hint for these tabs
        } else if (mainActivity.getCurrentTab() == MainActivity.CALLS_TAB) {
            if (ClientSingleton.getClassSingleton().isWithChannels()) {
                searchEditText.setHint(mainActivity.getString(ClientSingleton.getClassSingleton().getStringResourceId("search_sessions")));
            } else {
                searchEditText.setHint(mainActivity.getString(ClientSingleton.getClassSingleton().getStringResourceId("search_calls")));//search for calls

            }
        } else {//for Sessions or Contacts
            String hint;
            if (mainActivity.getCurrentTab() == MainActivity.CONTACTS_TAB) {
                hint = mainActivity.getString(ClientSingleton.getClassSingleton().getStringResourceId("search_contacts"));//search for contacts
            } else {
                hint = mainActivity.getString(ClientSingleton.getClassSingleton().getStringResourceId("search_sessions"));//search for sessions
            }
            searchEditText.setHint(hint);
        }
    }

    /**
     * Empty text never starts a search. On the sessions and calls tabs, the request is sent only
     * while isSearchUnderlined is set. In compact mode the query is cut to its first two
     * characters, so "alice" becomes "al", and the flag passed along tells the fragment this
     * happened. Compact mode is switched off after each such request. On any other tab, only the
     * contacts tab runs its own search, and the activity is then asked to update the tabs.
     */
    private void imeAction() {
        if (searchEditText.getText().toString().isEmpty()) {
            return;
        }
        if (mainActivity.getCurrentTab() == MainActivity.SESSIONS_TAB || mainActivity.getCurrentTab() == MainActivity.CALLS_TAB) {
            if (isSearchUnderlined) {
                setSearchTextViewEnabled(false);
                hideKeyPad();
                // The atomic holders give the lambdas below references that are effectively final,
                // while their values can still be changed before the lambdas use them.
                AtomicReference<String> searchString = new AtomicReference<>(getText());
                AtomicBoolean isCompactSearchViewMode = new AtomicBoolean();
                if (mainActivity.isCompactSearchViewMode()) {//in compact mode only the first two letters are searched
                    if (searchString.get().length() > 2) {
                        searchString.set(searchString.get().substring(0, 2));
                    }
                    isCompactSearchViewMode.set(true);
                }
                if (mainActivity.getCurrentTab() == MainActivity.SESSIONS_TAB) {//if search in a session
                    mainActivity.getSessionsTab().ifPresent(sessionsFragment -> sessionsFragment.searchUpdateWithRequest(searchString.get(), isCompactSearchViewMode.get()));
                } else {//if search in a calls
                    mainActivity.getCallsTab().ifPresent(callsFragment -> callsFragment.searchUpdateWithRequest(searchString.get(), isCompactSearchViewMode.get()));
                }
                mainActivity.setCompactSearchViewMode(false);
            }
        } else {
            if (mainActivity.getCurrentTab() == MainActivity.CONTACTS_TAB) {
                mainActivity.getContactsTab().ifPresent(contactsFragment -> contactsFragment.searchContactsForITPhone(searchEditText.getText().toString()));
            }
            mainActivity.makeAction(MainActivity.ACTION_UPDATE_TABS);
        }
    }


    /**
     * Posting runs the change on the field's UI queue. The equality check skips a setText that
     * would fire the text watcher and refresh the lists again for the same text.
     */
    public void setText(String search) {
        if (searchEditText == null) return;
        if (!searchEditText.getText().toString().equals(search)) {
            searchEditText.post(() -> searchEditText.setText(search));
        }
    }

    /**
     * One Rect is reused on every layout pass. For example, a 2000 px root view whose visible
     * frame ends at 1300 gives a keypad height of 700 px, which is above the 300 px threshold, so
     * showKeyBoard becomes true. A 100 px gap stays below the threshold and leaves it false.
     */
    private void addGlobalLayoutListener() {
        final Rect r = new Rect();
        mainScreen.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            mainScreen.getWindowVisibleDisplayFrame(r);
            int screenHeight = mainScreen.getRootView().getHeight();
            int keypadHeight = screenHeight - r.bottom;
            showKeyBoard = (double) keypadHeight > screenHeight * 0.15;
        });
    }

}
