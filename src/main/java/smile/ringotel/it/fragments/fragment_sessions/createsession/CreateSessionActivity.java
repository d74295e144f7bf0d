/*
 * Lets the user pick whom to start a conversation with. onCreate puts a CreateSessionFragment into
 * container_body, and the search field's watcher passes lower-cased text to it as a filter. When
 * SMS trunks exist, the watcher also shows a row for the typed text itself. Picking a contact or
 * that row broadcasts OPEN_SESSION with the id and a create flag, while picking a session opens
 * GroupSessionInfoActivity. An avatar receiver, registered in onResume and unregistered in
 * onPause, forwards image updates to the fragment by id, and every exit goes through
 * closeActivity.
 */
package smile.ringotel.it.fragments.fragment_sessions.createsession;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_sessions.createsession.sessionholder.OnSessionsListener;
import smile.ringotel.it.sessions.groupsessions.groupsessions.editgroup.GroupSessionInfoActivity;

public class CreateSessionActivity extends PermissionRequestActivity implements View.OnClickListener,
        OnSessionsListener {
    /**
     * Set in onCreate and used by the search watcher and the avatar receiver. It stays null only
     * if CreateSessionFragment.newInstance throws.
     */
    private CreateSessionFragment addToChatFragment = null;
    private AvatarBroadcastReceiver avatarBroadcastReceiver;

    private EditText etSearch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_session_activity);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction trans = fragmentManager.beginTransaction();
        findViewById(R.id.ivAction).setVisibility(View.GONE);
        etSearch = findViewById(R.id.etSearch);
        try {
            MobileApplication.getInstance().setCursorColor(etSearch, getResources().getColor(R.color.cursorColor));
        } catch (Exception e) {
            e.printStackTrace();
        }
        etSearch.addTextChangedListener(new SearchTextWatcher());
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(ClientSingleton.getClassSingleton().getStringResourceId("chat_create"));
        initSvnImages();
        try {
            // The tag lets the fragment be looked up in the manager by name.
            trans.replace(R.id.container_body, addToChatFragment = CreateSessionFragment.newInstance(), "addToChatFragment");
            // commitAllowingStateLoss commits even after state has been saved, at the cost that
            // the change may be lost if the activity is recreated.
            trans.commitAllowingStateLoss();
            systemBarBackgroundsColor = ClientSingleton.getClassSingleton().getColorResourceId("appBarColor");
            setStatusBarColor(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initSvnImages() {
        ImageCache imgCache = MobileApplication.getInstance().getImageCache();
        MyImageView ivHome = findViewById(R.id.ivHome);
        ivHome.setOnClickListener(this);
        // Picks the back-arrow variant for the current theme.
        ivHome.setImageBitmap(imgCache.getSvgBitmap((!ClientSingleton.IS_DARK_THEME) ?
                ClientSingleton.getClassSingleton().getRawResourceId("nav_back") :
                ClientSingleton.getClassSingleton().getRawResourceId("nav_back_night")));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ivHome) {
            closeActivity();
        }
    }

    /**
     * Shared by contact picks, which pass false and an id from getUserID, and by the typed-text
     * row, which passes true and the raw search text. Opening the session is left to whoever
     * receives OPEN_SESSION; this screen only closes.
     */
    private void onCreateSessionItem(String id, boolean isCreateSession) {
        try {
            Intent intent = new Intent(Constants.OPEN_SESSION);
            intent.putExtra("contactId", id);
            intent.putExtra(Constants.IS_CREATE_SESSION, isCreateSession);
            sendBroadcast(intent);
            closeActivity();
        } catch (Exception e) {
            ClientSingleton.toLog(getClass().getSimpleName(), "Error onCreateSessionItem : " + ClientApplication.errorToString(e));
        }
    }

    @Override
    public void onCreateSessionItem(ContactInfo contactInfo) {
        onCreateSessionItem(ClientSingleton.getClassSingleton().getUserID(contactInfo), false);
    }

    @Override
    public void onCreateSessionItem(SessionInfo sessionInfo) {
        // The SessionInfo is parked in the singleton for the next screen, which gets only the
        // session id through the intent.
        ClientSingleton.getClassSingleton().setObjectParsel(sessionInfo);
        Intent intent = new Intent(this, GroupSessionInfoActivity.class);
        intent.putExtra("sessionId", sessionInfo.getSessionId());
        startActivity(intent);
        closeActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume registers a fresh receiver, paired with the unregister in onPause, so image
        // updates arrive only while the screen is in front.
        initReceivers();
        // Takes focus off the search field on return so that it does not start focused.
        etSearch.clearFocus();
        findViewById(R.id.container_body).requestFocus();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(avatarBroadcastReceiver);
    }

    private void initReceivers() {
        IntentFilter intentFilter = new IntentFilter(Constants.IMAGE_LOAD);
        intentFilter.addAction(IntentConstants.CONTACT_IMAGE_CHANGED);
        avatarBroadcastReceiver = new AvatarBroadcastReceiver();
        // From Android 13 the receiver is registered as not exported, so only broadcasts from this
        // app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(avatarBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(avatarBroadcastReceiver, intentFilter);
    }

    class AvatarBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e(toString(), "action=" + action);
            if (Constants.IMAGE_LOAD.equals(action) || IntentConstants.CONTACT_IMAGE_CHANGED.equals(action)) {

                String id = "";
                // An intent carrying both a contact id and a session id refreshes both holders.
                if (intent.hasExtra("contactId")) {
                    id = intent.getStringExtra("contactId");
                    addToChatFragment.updateHolder(id);
                }
                if (intent.hasExtra("sessionId")) {
                    id = intent.getStringExtra("sessionId");
                    addToChatFragment.updateHolder(id);
                }
            }
        }
    }

    /**
     * Hides the keyboard for the focused view first, then finishes 50 ms later with
     * RESULT_CANCELED. Every exit, including a pick, therefore reports cancel.
     */
    private void closeActivity() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        Handler h = new Handler();
        h.postDelayed(() -> {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }, 50);
    }

    /**
     * Shows or hides the enteredContact row, which stands for the typed text as a new target.
     */
    private void setLineVisible(boolean isVisible) {
        if (isVisible) {
            // Icons, hidden labels and the click handler are set only when the row turns visible.
            // Later keystrokes just refresh its text.
            if (findViewById(R.id.enteredContact).getVisibility() != View.VISIBLE) {
                findViewById(R.id.enteredContact).setVisibility(View.VISIBLE);
                findViewById(R.id.section_title).setVisibility(View.INVISIBLE);
                findViewById(R.id.ivContactState).setVisibility(View.INVISIBLE);
                Bitmap chevronBitmap = MobileApplication.getImageCache().svgToBitmap(ClientSingleton.getClassSingleton().getRawResourceId("dark_chevron_right"), false);
                MyImageView cbSelectedItem = findViewById(R.id.cbSelectItem);
                cbSelectedItem.setImageBitmap(chevronBitmap);
                MyImageView ivAvatar = findViewById(R.id.ivAvatar);
                ivAvatar.setImageBitmap(MobileApplication.getImageCache().svgToBitmap(ClientSingleton.getClassSingleton().getRawResourceId("phoneava_grey"), false));
                // The click reads the search field at click time, so it uses the text shown then,
                // not the text from when the row appeared.
                findViewById(R.id.card_view).setOnClickListener(view -> onCreateSessionItem(etSearch.getText().toString(), true));
            }

            String empText = etSearch.getText().toString();
            TextView tvText = findViewById(R.id.tvUserName);
            tvText.setText(empText);


        } else {
            if (findViewById(R.id.enteredContact).getVisibility() != View.GONE)
                findViewById(R.id.enteredContact).setVisibility(View.GONE);
        }
    }


    class SearchTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The text is lower-cased before it is passed on, so "Ann" and "ann" give the same
            // query.
            String text = editable.toString().toLowerCase();
            if (editable == null)
                text = "";

            // Without SMS trunks the typed-text row is never shown. With them, it appears for any
            // non-empty text.
            if (MobileApplication.hasSMSTrunks())
                setLineVisible(!text.isEmpty());
            // Every keystroke reloads the fragment's list for the new text.
            addToChatFragment.setContacts(text);
        }
    }
}
