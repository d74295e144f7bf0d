/*
 * A screen for choosing a contact to start or reopen a chat. onCreate inflates the layout, hides
 * toolbar icons the screen does not use, hooks the search box to a text watcher and places a
 * GetContactsFragment in the body container, so each edit refilters that fragment's list. When the
 * fragment reports a chosen contact through onCreateSessionItem, the activity broadcasts
 * OPEN_SESSION and finishes shortly after. Between onResume and onPause it listens for avatar
 * broadcasts and asks the fragment to redraw the matching rows.
 */
package smile.ringotel.it.sessions.createsession;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.createsession.sessionholder.OnSessionsListener;

public class CreateSessionActivity extends PermissionRequestActivity implements View.OnClickListener,
        OnSessionsListener {

    /**
     * Created anew on each onResume and unregistered in onPause, so every registration is paired
     * with exactly one unregistration.
     */
    private AvatarBroadcastReceiver avatarBroadcastReceiver;
    /**
     * Set in onCreate; the search watcher and the avatar receiver both call into it without a null
     * check, so they rely on onCreate having created it.
     */
    private GetContactsFragment addToChatFragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_contact_to_session_activity);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        findViewById(R.id.ivAction).setVisibility(View.GONE);

        EditText etSearch = findViewById(R.id.etSearch);
        try {
            // Cursor tinting is wrapped on its own so a failure there does not stop the rest of
            // the screen setup.
            MobileApplication.getInstance().setCursorColor(etSearch, getResources().getColor(R.color.cursorColor));
        }catch (Exception e){
            e.printStackTrace();
        }
        etSearch.addTextChangedListener(new CreateSessionActivity.SearchTextWatcher());
        ((TextView)findViewById(R.id.tvTitle)).setText(ClientSingleton.getClassSingleton().getStringResourceId("chat_create"));

        findViewById(R.id.ivCheckAll).setVisibility(View.GONE);
        initSvnImages();
        try {
            addToChatFragment = GetContactsFragment.newInstance();
            // The fragment is registered under a tag, and commitAllowingStateLoss lets the
            // transaction go through even if the activity state has already been saved.
            ft.replace(R.id.container_body, addToChatFragment, "addToChatFragment");
            ft.commitAllowingStateLoss();

            // The inherited bar colour field is set to the chat accent colour before the status
            // bar colour is applied.
            systemBarBackgroundsColor = ClientSingleton.getClassSingleton().getColorResourceId("chatColorAccent");
            super.setStatusBarColor(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Chooses the light or night SVG for the back and search icons from
     * ClientSingleton.IS_DARK_THEME, and makes this activity the back icon's click listener so
     * onClick receives its taps.
     */
    private void initSvnImages() {
        ImageCache imageCache = MobileApplication.getInstance().getImageCache();
        MyImageView ivBackBtn = findViewById(R.id.ivHome);
        ivBackBtn.setOnClickListener(this);
        if (!ClientSingleton.IS_DARK_THEME)
            ivBackBtn.setImageBitmap(imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("nav_back")));
        else
            ivBackBtn.setImageBitmap(imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("nav_back_night")));

        MyImageView ivSearchBtn = findViewById(R.id.ivSearchButton);
        if (!ClientSingleton.IS_DARK_THEME)
            ivSearchBtn.setImageBitmap(imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("toolpad_search")));
        else
            ivSearchBtn.setImageBitmap(imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("toolpad_search_night")));
    }


    @Override
    public void onClick(View view) {
        // Only the back icon is handled; it returns RESULT_CANCELED to the caller, so no selection
        // is reported.
        if (view.getId() == R.id.ivHome) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Passes each edit of the search box, lowercased, to the fragment, which starts a new filtered
     * load; clearing the box sends an empty string, the same filter the adapter uses for its first
     * load.
     */
    class SearchTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            String searchString = editable.toString().toLowerCase();
            if (editable == null)
                searchString = "";

            addToChatFragment.setContacts(searchString);
        }
    }

    /**
     * Opens the existing session with the chosen contact by broadcasting OPEN_SESSION with its
     * sessionId. If no session exists, the contact's user ID is broadcast instead, and the chat
     * with that user is opened or created from it.
     */
    @Override
    public void onCreateSessionItem(ContactInfo contactInfo) {
        try {
            SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getExistSessionInfoByUserId(contactInfo.getUserID());
            Log.e(getClass().getSimpleName(), "contactInfo=" + contactInfo + " sessionInfo=" + sessionInfo + " id=" + (sessionInfo == null ? null : sessionInfo.getSessionId()));
            Intent intent = new Intent(Constants.OPEN_SESSION);
            if (sessionInfo == null)
                intent.putExtra("contactId", ClientSingleton.getClassSingleton().getUserID(contactInfo));
            else
                intent.putExtra("sessionId", sessionInfo.getSessionId());
            sendBroadcast(intent);
            // Closing is deferred by 20 ms through a Handler on the current thread's looper rather
            // than done inside this call.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    finish();
                }
            }, 20);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        initReceivers();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the registration made by the most recent onResume.
        unregisterReceiver(avatarBroadcastReceiver);
    }

    private void initReceivers() {
        IntentFilter intFilterLoad = new IntentFilter(Constants.IMAGE_LOAD);
        intFilterLoad.addAction(IntentConstants.CONTACT_IMAGE_CHANGED);
        avatarBroadcastReceiver = new AvatarBroadcastReceiver();
        // From Android 13 a receiver registered at runtime must declare whether it is exported;
        // this one is registered as exported, so broadcasts from outside the app can reach it too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) this.registerReceiver(avatarBroadcastReceiver, intFilterLoad, Context.RECEIVER_EXPORTED);
        else this.registerReceiver(avatarBroadcastReceiver, intFilterLoad);
    }

    /**
     * For either watched action it forwards the contactId and sessionId extras to the fragment; an
     * intent carrying both causes two separate row refreshes.
     */
    class AvatarBroadcastReceiver extends BroadcastReceiver {
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            Log.e(toString(), "action=" + action);
            if (Constants.IMAGE_LOAD.equals(action) || IntentConstants.CONTACT_IMAGE_CHANGED.equals(action)) {
                if (intent.hasExtra("contactId")) {
                    String contactId = intent.getStringExtra("contactId");
                    addToChatFragment.updateHolder(contactId);
                }
                if (intent.hasExtra("sessionId")) {
                    String sessionId = intent.getStringExtra("sessionId");
                    addToChatFragment.updateHolder(sessionId);
                }
            }
        }
    }
}
