/*
 * Lets the user pick a speed-dial target and hands the choice back to the calling activity through
 * setResult. The activity hosts GetSelectedSPContactsFragment and feeds it the lowercased search
 * text from SearchTextWatcher. The fragment's adapter reports taps back through
 * OnAddContactListener. A tapped contact returns "number" and "name" extras, and when it has
 * several numbers a MyMenu asks which one first. The fragment's second line opens a dialog for a
 * typed number, and the action control returns the checked contacts' user IDs as "parties". The
 * back icon returns RESULT_CANCELED, and every path ends with finish().
 */
package smile.ringotel.it.fragments.fragment_speed_dial.addspeeddialcontact;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.MyParsel;
import smile.android.api.util.diffutils.ContactInfoObject;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.menu.MenuItemValue;
import smile.android.api.util.menu.MyMenu;
import smile.android.api.util.menu.MyMenuItem;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.BaseActivity;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

public class AddSpeedDialContactActivity extends BaseActivity implements View.OnClickListener, OnAddContactListener {

    /**
     * Set in onCreate when the fragment is added; onClick and SearchTextWatcher dereference it,
     * and its second-line methods also need the fragment's view to exist already.
     */
    private GetSelectedSPContactsFragment addToChatFragment;

    /**
     * Kept in a field so the item click listener can dismiss the same menu instance it belongs to.
     */
    private MyMenu adPhones;

    @Override
    public void onCreate(Bundle svInstState) {
        super.onCreate(svInstState);
        setContentView(R.layout.rp_add_contact_to_session_activity);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        initSvnImages();

        EditText etSearch = findViewById(R.id.etSearch);
        etSearch.addTextChangedListener(new SearchTextWatcher());

        // Cursor tinting only affects looks, so a failure is printed and setup carries on.
        try {
            MobileApplication.getInstance().setCursorColor(etSearch, this.getResources().getColor(R.color.cursorColor));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The layout's llCreateSession bar has no role on this screen and stays hidden.
        findViewById(R.id.llCreateSession).setVisibility(View.GONE);

        ((TextView) findViewById(R.id.tvTitle)).setText(getString(ClientSingleton.getClassSingleton().
                getStringResourceId("speed_dial_add_to_list")));

        // commitAllowingStateLoss lets the transaction run even after state was saved; the new
        // fragment is stored in addToChatFragment in the same expression so later calls reach this
        // instance.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.add_contact_container, addToChatFragment =
                GetSelectedSPContactsFragment.newInstance(), "addToChatFragment");
        ft.commitAllowingStateLoss();
    }

    /**
     * The header's action icon is hidden, and the left icon becomes a back arrow drawn from an SVG
     * raw resource and routed to onClick.
     */
    private void initSvnImages() {
        findViewById(R.id.ivAction).setVisibility(View.GONE);

        ImageCache imageCache = MobileApplication.getInstance().getImageCache();

        MyImageView myImageView = findViewById(R.id.ivHome);
        myImageView.setImageBitmap(imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().
                getRawResourceId("ic_nav_back")));
        myImageView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Both buttons share this handler and are told apart by view id; each exit clears focus
        // from the search field before finish().
        int id = view.getId();
        if (id == R.id.ivHome) {
            setResult(Activity.RESULT_CANCELED);
            findViewById(R.id.etSearch).clearFocus();
            finish();
        } else if (id == R.id.tvAction) {
            // Reads the adapter's live checked list; with nothing checked the screen closes as
            // cancelled instead of returning an empty parcel.
            List checked = addToChatFragment.getAddToChatAdapter().getCheckedContacts();
            if (checked.isEmpty()) {
                setResult(Activity.RESULT_CANCELED);
                findViewById(R.id.etSearch).clearFocus();
                finish();
                return;
            }
            // Each checked entry is cast to ContactInfo and turned into its user ID, so three
            // checked contacts give a parcel of three IDs in the order they were checked.
            MyParsel parties = new MyParsel<>();
            for (Object person : checked)
                parties.addObject(ClientSingleton.getClassSingleton().
                        getUserID((ContactInfo) person));

            ClientSingleton.toLog(getClass().getSimpleName(), "addToSpeedContact parsel=" + parties);

            Intent result = new Intent();
            result.putExtra("parties", parties);
            setResult(Activity.RESULT_OK, result);
            findViewById(R.id.etSearch).clearFocus();
            finish();
        }
    }

    /**
     * The position-based callback does nothing on this screen; only the object variant below acts.
     */
    @Override
    public void onAddContact(int position, boolean longPress) {
    }

    /**
     * Called when a contact row is tapped. Phone details with a null or empty value are skipped,
     * and a contact with no usable detail falls back to getNumber(), so the list is never empty at
     * the size check.
     */
    @Override
    public void onAddContact(Object person) {
        ContactInfo contactInfo = ((ContactInfoObject) person).getContactInfo();

        List<MenuItemValue> numbers = new ArrayList<>();

        for (ContactInfo.Detail detail : contactInfo.getPhoneDetails())
            if (!(detail.getValue() == null || detail.getValue().toString().isEmpty()))
                numbers.add(new MenuItemValue(detail.getLabel(), detail.getValue().toString()));

        if (numbers.isEmpty())
            numbers.add(new MenuItemValue(contactInfo.getNumber()));

        ClientSingleton.toLog(getClass().getSimpleName(), "addToSpeedContact numbers=" +
                numbers + " name=" + contactInfo);

        Intent nameNumber = new Intent();

        // With exactly one number the result is returned at once, and the name falls back to the
        // number when the contact's text is empty, e.g. an unnamed contact with 101 returns name
        // "101" and number "101".
        if (numbers.size() == 1) {

            String number = numbers.get(0).getValue();
            String name = contactInfo.toString().isEmpty()? number : contactInfo.toString();

            nameNumber.putExtra("number", number);
            nameNumber.putExtra("name", name);
            setResult(Activity.RESULT_OK, nameNumber);
            finish();

            return;
        } else {

            // With several numbers the Intent is filled only when the user picks an item; the menu
            // is built and shown from a message posted to the main looper.
            Handler handler = new Handler(getMainLooper());
            handler.post(() -> {
                adPhones = MyMenu.getInstance(AddSpeedDialContactActivity.this).
                        setMenuTitleLabel(new MenuItemValue(contactInfo.toString(),
                                getString(ClientSingleton.getClassSingleton().getStringResourceId("speed_dial_ch_number")))).
                        setItemTitles(numbers).setItemType(MyMenuItem.MENU_ITEM_WITH_BLUE_BORDER).setOnItemClickListener(view -> {

                    // Each item's tag carries its MenuItemValue, whose value is the number; the
                    // name here is the contact's text, without the number fallback used above.
                    MenuItemValue number = (MenuItemValue) view.getTag();
                    nameNumber.putExtra("number", number.getValue());
                    nameNumber.putExtra("name", contactInfo.toString());

                    ClientSingleton.toLog(getClass().getSimpleName(), "addToSpeedContact number=" +
                            number + " name=" + contactInfo);

                    setResult(Activity.RESULT_OK, nameNumber);
                    finish();

                    adPhones.dismiss();
                }).build();
                adPhones.show();
            });
        }
    }

    /**
     * Kept in a field because the button listener is created before the dialog exists and must
     * dismiss it later.
     */
    private AlertDialog addNumberDialog;

    @Override
    public void onAddNewContact(String number) {
        // Empty second-line text opens no dialog, so tapping it before typing anything does
        // nothing.
        if (number.isEmpty()) {
            return;
        }
        createNewContact(number);
    }

    /**
     * Builds a dialog pre-filled with the searched number so the user can add a name or edit the
     * number before saving.
     */
    private void createNewContact(String number) {
        View view = getLayoutInflater().inflate(R.layout.speed_dial_add_number, null);

        ((TextView) view.findViewById(R.id.tvSPTitle)).setText(ClientSingleton.getClassSingleton().getStringResourceId("speed_dial_new_sp_number"));

        ((TextView) view.findViewById(R.id.tvSPName)).setText(ClientSingleton.getClassSingleton().getStringResourceId("name"));
        ((EditText) view.findViewById(R.id.etSPName)).setHint(ClientSingleton.getClassSingleton().getStringResourceId("group_label1"));

        ((TextView) view.findViewById(R.id.tvSPNumber)).setText(ClientSingleton.getClassSingleton().getStringResourceId("phone_number"));
        ((EditText) view.findViewById(R.id.etSPNumber)).setHint(ClientSingleton.getClassSingleton().getStringResourceId("numpad_field"));

        ((EditText) view.findViewById(R.id.etSPNumber)).setText(number);

        ((TextView)view.findViewById(R.id.tvButton)).setText(ClientSingleton.getClassSingleton().getStringResourceId("speed_dial_new_sp_number"));

        view.findViewById(R.id.llButton).setOnClickListener(v -> {
            addNumberDialog.dismiss();

            String spNumber = ((EditText) view.findViewById(R.id.etSPNumber)).getText().toString();
            String spName = ((EditText) view.findViewById(R.id.etSPName)).getText().toString();

            // A blank name takes the number, e.g. number "555" with no name saves name "555"; an
            // emptied number field instead cancels the whole screen.
            if (spName.isEmpty() && !spNumber.isEmpty()) {
                spName = spNumber;
            }

            if (spNumber.isEmpty()) {
                setResult(Activity.RESULT_CANCELED);
                finish();
                return;
            }

            Intent intent = new Intent();
            intent.putExtra("number", spNumber);
            intent.putExtra("name", spName);
            setResult(Activity.RESULT_OK, intent);
            finish();
        });

        addNumberDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).setView(view).create();

        // Sizes the dialog window to 70% of the screen width and 90% of its height, e.g. a
        // 1080x2340 pixel screen gives 756x2106.
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.70);
        int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.90);

        addNumberDialog.getWindow().setLayout(width, height);
        addNumberDialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Drives the search: it records the text before each edit, then updates the fragment's
     * new-number line and reloads its list.
     */
    class SearchTextWatcher implements TextWatcher {
        String before = "";

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            before = charSequence.toString();
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The lowercased query is compared with the raw text captured before the change; when
            // they match, no reload starts.
            String text = editable.toString().toLowerCase();
            if (before.equals(text))
                return;

            if (editable == null)
                text = "";

            // A non-empty query shows the second line, which offers the query as a new number, and
            // an empty one hides it; visibility is only set when it differs.
            if (text.length() >= 1) {
                if (addToChatFragment.getSecondLineVisibility() != View.VISIBLE) {
                    addToChatFragment.setSecondLineVisibility(View.VISIBLE);
                }
            } else {
                if (addToChatFragment.getSecondLineVisibility() != View.GONE) {
                    addToChatFragment.setSecondLineVisibility(View.GONE);
                }
            }

            addToChatFragment.setSecondLineText(text);

            // The fragment's adapter debounces these calls, so quick typing ends in one load for
            // the last text.
            addToChatFragment.setContacts(text);
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }
    }
}
