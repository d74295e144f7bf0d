/*
 * Builds its whole layout in code: a title row with back and OK, a row with the search or number
 * field and a call button, and a contact list backed by ContactsRecyclerViewAdapter. onCreate
 * reads the mode flags, collects the user IDs of the line's contacts for the adapter, and fills
 * the list; typed text then refilters it. The adapter calls back through the listener methods,
 * which either end the screen via finishWith or update checkedContacts, the selection shared by
 * isChecked, setChecked and joinCheckedContacts. Each result set by finishWith carries the line
 * hash the screen was opened with.
 */
package smile.android.api.audio.call.addtoconference;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import smile.android.api.R;
import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.audio.call.addtoconference.contactlist.ContactsRecyclerViewAdapter;
import smile.android.api.audio.call.layouts.CallLayoutNew;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;

/**
 * Picks whom to add to a call, started for a result by the call screen (request code
 * CallLayoutNew.ADD_CONTACT_TO_CALL). The line comes as its hash in Constants.LINE_INFO_HASH. A
 * contact tap or a typed number ends the screen with ACTION_MAKE_CALL (add) or
 * ACTION_TRANSFER_CALL (transfer mode) and the choice under "contactId" or "callNumber"; in
 * conference mode contacts are checked and ACTION_JOIN_GR_CALL returns them as the parcel of
 * ClientSingleton. Parties already on the line are not listed.
 */
public class AddToConferenceActivity extends PermissionRequestActivity implements OnListFragmentInteractionListener {

    private final String TAG = getClass().getSimpleName();
    /**
     * Hash of the LineInfo this screen works on, 0 when the extra is missing; echoed back with
     * each result.
     */
    private int lineInfoHash;
    private boolean isConferenceMode;
    private boolean isTransferMode;
    /**
     * Insertion-ordered, so contacts reach the parcel in the order they were checked; a contact
     * checked twice is kept once, by ContactInfo equality.
     */
    private final Set<ContactInfo> checkedContacts = new LinkedHashSet<>();
    private ContactsRecyclerViewAdapter contactsAdapter;
    private RecyclerView recyclerView;
    private EditText etNumber;
    private TextView tvDone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        lineInfoHash = intent.getIntExtra(Constants.LINE_INFO_HASH, 0);
        isConferenceMode = intent.getBooleanExtra(Constants.IS_CONFERENCE_MODE, false);
        isTransferMode = intent.getBooleanExtra(Constants.IS_TRANSFER_MODE, false);
        // Only passed on to the adapter; this class makes no other use of it.
        boolean isWithParkSlotsMode = intent.getBooleanExtra(Constants.IS_WITH_PARK_SLOTS_MODE, false);

        List<String> members = new ArrayList<>();
        // A line that cannot be found leaves members empty.
        LineInfo lineInfo = ClientSingleton.getClassSingleton().getLineInfo(lineInfoHash);
        if (lineInfo != null && lineInfo.getContacts() != null) {
            for (ContactInfo contactInfo : lineInfo.getContacts()) {
                // Contacts without a user ID are left out of members.
                String userId = ClientSingleton.getClassSingleton().getUserID(contactInfo);
                if (userId != null) {
                    members.add(userId);
                }
            }
        }
        ClientSingleton.toLog(TAG, "onCreate line=" + lineInfo + " conference=" + isConferenceMode + " transfer=" + isTransferMode + " members=" + members);

        // The content view must come first: it creates recyclerView, which the adapter is attached
        // to next.
        setContentView(createContentView());
        contactsAdapter = new ContactsRecyclerViewAdapter(members, this, isWithParkSlotsMode);
        recyclerView.setAdapter(contactsAdapter);
        // First fill, with no filter text.
        contactsAdapter.updateContactList();
    }

    private View createContentView() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout llTitle = new LinearLayout(this);
        llTitle.setOrientation(LinearLayout.HORIZONTAL);
        llTitle.setGravity(Gravity.CENTER_VERTICAL);
        int padding = dp(8);
        llTitle.setPadding(padding, padding, padding, padding);
        ImageView ivBack = new ImageView(this);
        // The back icon follows the dark theme flag; a null bitmap leaves the view blank but still
        // clickable.
        Bitmap back = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(
                ClientSingleton.IS_DARK_THEME ? R.raw.nav_back_night : R.raw.nav_back);
        if (back != null) {
            ivBack.setImageBitmap(back);
        }
        ivBack.setOnClickListener(v -> onBackPressed());
        llTitle.addView(ivBack, new LinearLayout.LayoutParams(dp(40), dp(40)));
        TextView tvTitle = new TextView(this);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // Transfer takes precedence over conference when both flags are set.
        tvTitle.setText(isTransferMode ? R.string.action_call_transfer : (isConferenceMode ? R.string.call_conference : R.string.call_add));
        tvTitle.setPadding(padding, 0, padding, 0);
        llTitle.addView(tvTitle, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        tvDone = new TextView(this);
        tvDone.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tvDone.setText(android.R.string.ok);
        tvDone.setPadding(padding, padding, padding, padding);
        // OK is shown only in conference mode and stays disabled until setChecked records a
        // contact.
        tvDone.setOnClickListener(v -> joinCheckedContacts());
        tvDone.setVisibility(isConferenceMode ? View.VISIBLE : View.GONE);
        tvDone.setEnabled(false);
        llTitle.addView(tvDone);
        root.addView(llTitle);

        LinearLayout llNumber = new LinearLayout(this);
        llNumber.setOrientation(LinearLayout.HORIZONTAL);
        llNumber.setGravity(Gravity.CENTER_VERTICAL);
        llNumber.setPadding(padding, 0, padding, 0);
        etNumber = new EditText(this);
        etNumber.setSingleLine(true);
        // Plain text input, so one field serves both as a contact search and as a number to dial.
        etNumber.setInputType(InputType.TYPE_CLASS_TEXT);
        etNumber.setHint(R.string.search_contacts);
        etNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher is attached while the layout is built, before onCreate creates the
                // adapter.
                if (contactsAdapter != null) {
                    // The list is refiltered with the trimmed text on every change.
                    contactsAdapter.updateContactList(s.toString().trim());
                }
            }
        });
        llNumber.addView(etNumber, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        ImageView ivCall = new ImageView(this);
        Bitmap call = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.ic_addcontact_phone);
        if (call != null) {
            ivCall.setImageBitmap(call);
        }
        // The same trimmed text is dialed; callNumber ignores empty text.
        ivCall.setOnClickListener(v -> callNumber(etNumber.getText().toString().trim()));
        // Direct dialing is hidden in conference mode, where only checked contacts can be
        // returned.
        ivCall.setVisibility(isConferenceMode ? View.GONE : View.VISIBLE);
        llNumber.addView(ivCall, new LinearLayout.LayoutParams(dp(40), dp(40)));
        root.addView(llNumber);

        recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Zero height with weight 1 lets the list fill the space left under both rows.
        root.addView(recyclerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        return root;
    }

    private int dp(int value) {
        // Converts density-independent pixels to pixels, truncated, e.g. 8 dp is 16 px at density
        // 2.0.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private int getResultCode() {
        // Add and transfer share every path back; only this result code tells them apart.
        return isTransferMode ? CallLayoutNew.ACTION_TRANSFER_CALL : CallLayoutNew.ACTION_MAKE_CALL;
    }

    private void finishWith(int resultCode, Intent data) {
        // Echoed so the caller can find the line again.
        data.putExtra(Constants.LINE_INFO_HASH, lineInfoHash);
        setResult(resultCode, data);
        finish();
    }

    private void callNumber(String number) {
        // Empty input does nothing and the screen stays open.
        if (number.isEmpty()) {
            return;
        }
        Intent data = new Intent();
        data.putExtra("callNumber", number);
        finishWith(getResultCode(), data);
    }

    private void joinCheckedContacts() {
        if (checkedContacts.isEmpty()) {
            return;
        }
        // Checked contacts travel through ClientSingleton's parcel as a new list, not through the
        // intent.
        ClientSingleton.getClassSingleton().setParsel(new ArrayList<>(checkedContacts));
        finishWith(CallLayoutNew.ACTION_JOIN_GR_CALL, new Intent());
    }

    /**
     * A contact was tapped: the intent holds it under "contactId".
     */
    @Override
    public void onTransferCall(Intent intent) {
        ClientSingleton.toLog(TAG, "onTransferCall " + intent.getSerializableExtra("contactId"));
        // The intent built by the adapter is returned as it is, with the line hash added.
        finishWith(getResultCode(), intent);
    }

    /**
     * A long press chooses one of the contact's phone numbers.
     */
    @Override
    public void onListLongClickFragmentInteraction(ContactInfo contactInfo) {
        // No numbers does nothing, one number is dialed at once, and several open a chooser.
        List<String> numbers = contactInfo.getPhoneNumbers();
        if (numbers == null || numbers.isEmpty()) {
            return;
        }
        if (numbers.size() == 1) {
            callNumber(numbers.get(0));
            return;
        }
        // The chooser lists the numbers in list order, so which indexes that same list.
        new AlertDialog.Builder(this)
                .setTitle(contactInfo.toString())
                .setItems(numbers.toArray(new String[0]), (dialog, which) -> callNumber(numbers.get(which)))
                .show();
    }

    @Override
    public boolean isConferenceMode() {
        return isConferenceMode;
    }

    @Override
    public boolean isChecked(ContactInfo contactInfo) {
        // Membership depends on ContactInfo's equals and hashCode, since checkedContacts is a
        // hash-based set.
        return checkedContacts.contains(contactInfo);
    }

    @Override
    public void setChecked(ContactInfo contactInfo, int position, boolean checked) {
        if (checked) {
            checkedContacts.add(contactInfo);
        } else {
            checkedContacts.remove(contactInfo);
        }
        // Only the touched row is redrawn; OK is enabled while at least one contact is checked.
        contactsAdapter.notifyItemChanged(position);
        tvDone.setEnabled(!checkedContacts.isEmpty());
    }
}
