package smile;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import smile.android.api.activity.PermissionCameraCallback;
import smile.android.api.activity.PermissionExtRequestCallback;
import smile.android.api.activity.PermissionRequestCallback;
import smile.android.api.audio.AudioCaller;
import smile.android.api.audio.interfaces.AudioCallInterface;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.SendRequest;
import smile.android.api.contactbook.ContactBookPhones;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.MyParsel;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.android.api.util.threadpool.eventexecutor.EventThreadPoolManager;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.fragments.fragment_calls.CallsFragment;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.IContactGroupInterface;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.itphone.ContactProfileEditorActivity;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.RingoContactProfileViewerActivity;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.ServicesContact;
import smile.ringotel.it.fragments.fragment_menu.MenuFragment;
import smile.ringotel.it.fragments.fragment_sessions.SessionsFragment;
import smile.ringotel.it.fragments.fragment_speed_dial.SpeedDialFragment;
import smile.ringotel.it.fragments.fragment_speed_dial.utils.OnSpeedDialFragmentInteractionListener;
import smile.ringotel.it.registration.itphone.LoginPhoneSceneActivity;
import smile.ringotel.it.registration.ringophone.LoginFragment;
import smile.ringotel.it.settings.sipaccounts.SipAccountsActivity;

public class MainActivity extends ServicesContact
        implements SessionsFragment.OnListFragmentInteractionListener, IContactGroupInterface
        , PermissionExtRequestCallback, PermissionRequestCallback, PermissionCameraCallback
        , AudioCallInterface, LoginFragment.OnFragmentInteractionListener, OnSpeedDialFragmentInteractionListener {
    /**
     * The hash code in the tag tells instances apart in the log, for example the old and new
     * activity around recreate().
     */
    private final String TAG = "MainActivity hc." + hashCode();
    private String externalTitle;

    private int mainFabVisibility;
    private LoginFragment loginBlankFragment;
    private boolean isSearchLayoutVisibility;
    private int currentFilterMode;
    private SessionInfo callSessionInfo;

    private boolean wasRecreated;

    private void selectCurrentFilter(int filterMode) {
        // Choosing the filter already marked as current does nothing. Because the field starts at
        // 0, a first call with 0 also returns here without restyling.
        if (currentFilterMode == filterMode) return;
        Drawable filterOnDrawable = ContextCompat.getDrawable(ClientSingleton.getApplicationContext(), R.drawable.filter_selected);

        int color_white = ContextCompat.getColor(this, ClientSingleton.getClassSingleton().getColorResourceId("white"));
        int color_rezeda_50 = ContextCompat.getColor(this, ClientSingleton.getClassSingleton().getColorResourceId("item_subject"));

        // Only modes 0 to 2 restyle the labels. Any other value changes no view but is still
        // stored as current below.
        switch (filterMode) {
            case 0:
                ((TextView) findViewById(R.id.tvFilterAll)).setTextColor(color_white);
                ((TextView) findViewById(R.id.tvFilterUsers)).setTextColor(color_rezeda_50);
                ((TextView) findViewById(R.id.tvFilterContacts)).setTextColor(color_rezeda_50);
                findViewById(R.id.tvFilterAll).setBackground(filterOnDrawable);
                findViewById(R.id.tvFilterUsers).setBackground(null);
                findViewById(R.id.tvFilterContacts).setBackground(null);
                break;
            case 1:
                ((TextView) findViewById(R.id.tvFilterAll)).setTextColor(color_rezeda_50);
                ((TextView) findViewById(R.id.tvFilterUsers)).setTextColor(color_white);
                ((TextView) findViewById(R.id.tvFilterContacts)).setTextColor(color_rezeda_50);
                findViewById(R.id.tvFilterAll).setBackground(null);
                findViewById(R.id.tvFilterUsers).setBackground(filterOnDrawable);
                findViewById(R.id.tvFilterContacts).setBackground(null);
                break;
            case 2:
                ((TextView) findViewById(R.id.tvFilterAll)).setTextColor(color_rezeda_50);
                ((TextView) findViewById(R.id.tvFilterUsers)).setTextColor(color_rezeda_50);
                ((TextView) findViewById(R.id.tvFilterContacts)).setTextColor(color_white);
                findViewById(R.id.tvFilterAll).setBackground(null);
                findViewById(R.id.tvFilterUsers).setBackground(null);
                findViewById(R.id.tvFilterContacts).setBackground(filterOnDrawable);
                break;
        }
        currentFilterMode = filterMode;
    }

    private void setCallsPadTabAndTitle() {
        // Tab 3 selected gives the "on" icon. Channel mode takes precedence over the theme in
        // choosing which icon set is used.
        int id = getCurrentTab() == 3 ? (
                ClientSingleton.getClassSingleton().isWithChannels() ? ClientSingleton.getClassSingleton().getRawResourceId("tab_external") :
                        ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("tab_phone_on_night")
                                : ClientSingleton.getClassSingleton().getRawResourceId("tab_phone_on")
        ) : (
                ClientSingleton.getClassSingleton().isWithChannels() ? ClientSingleton.getClassSingleton().getRawResourceId("tab_external_grey") :
                        ClientSingleton.getClassSingleton().getRawResourceId("tab_phone_off"));

        // The calls tab label is replaced only in channel mode. Otherwise it keeps its layout
        // text.
        if (ClientSingleton.getClassSingleton().isWithChannels()) {
            ((TextView) findViewById(R.id.tvCallsTab)).setText(getString(ClientSingleton.getClassSingleton().getStringResourceId("tab_externals")));
        }

        MobileApplication.setSvgToView(findViewById(R.id.ivCallsTab), id);
        // The FAB visibility is refreshed after every calls-tab icon update.
        mainFabVisibility();
    }

    private void setDialPadTabAndTitle() {

        // Tab 4 selected picks a theme-specific "on" icon. Every other tab shows the plain numpad
        // icon.
        int id = getCurrentTab() == 4 ? (ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("tab_numpad_on")
                : ClientSingleton.getClassSingleton().getRawResourceId("tab_numpad_white_on"))
                : ClientSingleton.getClassSingleton().getRawResourceId("tab_numpad");

        MobileApplication.setSvgToView(findViewById(R.id.ivDialTab), id);
    }

    @Override
    public void onBackPressed() {
        MobileApplication.toLog(TAG, "onBackPressed isSearchLayoutVisibility=" + isSearchLayoutVisibility);

        // Back order: an open search pad closes first; the dial tab clears its number and then
        // goes back; a login fragment takes over next; otherwise the call view is hidden before
        // going back.
        if (isSearchLayoutVisibility) {
            hideSearchKeyPad();
        } else {
            if (getCurrentTab() == 4) {
                getDialTab().ifPresent(dialFragment -> {
                    // The number is cleared only when a keyboard exists and holds text. The
                    // default back runs either way.
                    if (dialFragment.getKeyboard() != null && !dialFragment.getKeyboard().getEditText().getText().toString().isEmpty()) {
                        dialFragment.getKeyboard().getEditText().setText("");
                    }
                });
                super.onBackPressed();
            } else {
                // With a login fragment showing, back never reaches super. It opens the exit
                // dialog only when canExit() allows it, and otherwise does nothing.
                if (loginBlankFragment != null) {
                    if (loginBlankFragment.canExit()) {
                        onExitDialog();
                    }
                } else {
                    MobileApplication.toLog(TAG, "onBackPressed");
                    ClientSingleton.getClassSingleton().hideCallView();
                    super.onBackPressed();
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyDown keyCode=" + keyCode + " event" + event);
        // Back is consumed on the down event so the activity's own back handling does not also run
        // from super.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    onBackPressed();
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // When connection services are present, keys pass straight through and the volume-down
        // handling below never runs.
        if (ClientSingleton.getClassSingleton().hasConnectionServices())
            return super.dispatchKeyEvent(event);
        int keyAction = event.getAction();
        int keyCode = event.getKeyCode();
        LineInfo call = ClientSingleton.getClassSingleton().getActiveLine();

        // volume-down release silences the ringing line
        if (call != null && call.getState() == 2
                && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && keyAction == KeyEvent.ACTION_UP) {
            getCallLayout().stopPlayRing();
        }
        return super.dispatchKeyEvent(event);
    }

    private void initTitle() {
        ClientConnector client = ClientSingleton.getClassSingleton().getClientConnector();

        // Without a connector or user info nothing below runs, so the tab icons and connection
        // state stay as they were.
        if (client == null || client.getUserInfo(false) == null) return;
        if (findViewById(R.id.tvContactName) != null) {
            // The view is looked up again inside the posted task, which runs on the UI thread.
            TimerExecutor.getInstance().runOnUiThread(() -> ((TextView) findViewById(R.id.tvContactName)).setText(client.getUserInfo(false).toString()));

        }
        // A failure in setStates is swallowed so the connection state and tab icons below still
        // update.
        try {
            setStates();
        } catch (Exception ignored) {
        }
        setConnectionLost();
        if (ClientSingleton.getClassSingleton().isWithChannels()) {
            externalTitle = getString(ClientSingleton.getClassSingleton().getStringResourceId("tab_externals"));
            selectToolbarTab();

            MobileApplication.setEmailAddressesMap();
        }

        // The dial tab is drawn first. The calls tab follows and also refreshes FAB visibility.
        setDialPadTabAndTitle();
        setCallsPadTabAndTitle();
    }

    public void updateAvatar(String id) {
        // A null id is ignored. Only tabs 2 and 3 have holders refreshed; other tabs are left
        // alone.
        if (id == null) return;
        int currentTab = getCurrentTab();
        if (currentTab == 2) {
            getSessionsTab().ifPresent(fragment -> fragment.updateHolder(id, 0));
        } else if (currentTab == 3) {
            getCallsTab().ifPresent(fragment -> fragment.updateHolder(id));
        }
    }

    /**
     * Every handled branch ends in the super call at the bottom. The early returns for missing
     * data or an unknown session skip it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.e(TAG, "onActivityResult=" + requestCode + " resultCode=" + resultCode);
        ClientConnector client = ClientSingleton.getClassSingleton().getClientConnector();
        switch (requestCode) {
            case 10001:
                if (resultCode == 123) {
                    // The flag defaults to true when the extra is absent. An empty user name
                    // forces registration mode whatever the extra says.
                    boolean registrationMode = data.getBooleanExtra("registrationMode", true);
                    try {
                        if (client.getUserInfo(false).getName().isEmpty()) {
                            registrationMode = true;
                        }
                        Log.e(TAG, "registrationMode=" + registrationMode + " " + data.hasExtra("registrationMode"));
                        if (registrationMode) {
                            // The flag is cleared before the profile editor opens. Request 10012
                            // reads it back with a default of true, so it only reads false after
                            // this point.
                            ClientSettings.setLocalParameter("newInstall", false);
                            Intent intent = new Intent(this,
                                    ContactProfileEditorActivity.class);
                            intent.putExtra("contactId", client.getUserId());
                            intent.putExtra("registrationMode", registrationMode);
                            intent.putExtra("isMyProfile", true);
                            startActivityForResult(intent, 10004);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // These run for every 10001 result with code 123, whether or not the profile
                    // editor was started.
                    requestFirstPermissions();
                    initiate("");
                    selectBottomTab();
                }
                break;
            case 10017: {
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        if (data.hasExtra("name") && data.hasExtra("number")) {
                            String name = data.getStringExtra("name");
                            String number = data.getStringExtra("number");
                            // The speed-dial entry is written on the event pool, not the UI
                            // thread. The fragment refresh is also started from that pool thread.
                            EventThreadPoolManager.getInstance().execute(() -> {
                                try {
                                    ContactInfo contactInfo = ClientSingleton
                                            .getClassSingleton().getClientConnector()
                                            .setSpeedDialContact(name, number);
                                    ClientSingleton.toLog(getClass().getSimpleName(),
                                            "addToSpeedContact contactInfo=" + contactInfo
                                                    + " isFeature=" + contactInfo.isFeature()
                                                    + " isBlf=" + contactInfo.isBlf()
                                                    + " isSpeedDial=" + contactInfo.isSpeedDial());
                                    getSpeedDialTab().ifPresent(SpeedDialFragment::updateFragment);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });
                        } else if (data.hasExtra("parties")) {
                            MyParsel myParcel = data.getParcelableExtra("parties");
                            if (myParcel != null) {
                                List<String> contactList = myParcel.getList();
                                for (int i = 0; contactList.size() > i; i++) {
                                    String userID = contactList.get(i);
                                    ContactInfo contactInfo = ClientSingleton.getClassSingleton()
                                            .getClientConnector().findContactByUserId(userID);
                                    List<String> numbers = new ArrayList<>();
                                    for (ContactInfo.Detail detail : contactInfo.getPhoneDetails()) {
                                        detail.getLabel();
                                        String value = detail.getValue().toString();
                                        if (!value.isEmpty()) {
                                            if (!numbers.contains(value)) {
                                                numbers.add(detail.getValue().toString());
                                            }
                                        }
                                    }
                                    if (numbers.isEmpty()) {
                                        numbers.add(contactInfo.getNumber());
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 10016: {
                if (resultCode == RESULT_OK) {
                    getCallsTab().ifPresent(CallsFragment::updateCallIsHistory);
                }
                break;
            }
            case 10015: {
                if (resultCode == RESULT_OK) {
                    getSessionsTab().ifPresent(sessionsFragment -> sessionsFragment.updateSessionInfoList(""));
                }
                break;
            }
            case 10014: {
                if (resultCode == RESULT_OK) {
                    // The flag is set on this instance just before recreate() replaces the
                    // activity.
                    wasRecreated = true;
                    recreate();
                }
                break;
            }
            case 10011:
                // This runs whatever the result code, so the permission message comes back after
                // every return from that screen.
                showContactPermissionMessage(1, this::loadContactBook);
                break;
            case 10012:
                boolean mode = ClientSettings.getLocalBoolean("newInstall", true);
                Intent intent = new Intent(MainActivity
                        .this, LoginPhoneSceneActivity.class);
                intent.putExtra("newInstall", mode);
                // The login screen reports back as 10001, which is where registration mode is
                // decided.
                startActivityForResult(intent, 10001);
                break;

            case 10003: {

                // A missing intent returns without the super call. A result code other than 24
                // just breaks out.
                if (data != null) {
                    if (resultCode == 24) {
                        openChatByAction(data.getStringExtra("contactId"));
                    }
                } else {
                    return;
                }

                break;
            }
            case 10004: {
                if (data != null) {
                    // The id sits in a final holder so the permission callbacks below can read it
                    // when they run later, after this method has returned.
                    AtomicReference<String> contactId = new AtomicReference<>(data.getStringExtra("contactId"));

                    switch (resultCode) {
                        case 29:
                            String contactName = data.getStringExtra("contactId");
                            try {
                                ContactInfo contactInfo = ClientSingleton.getClassSingleton().getContactByUserId(contactName);
                                requestEditor(contactInfo);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case 24:
                            if (data.hasExtra("contactId")) {
                                String userId = data.getStringExtra("contactId");
                                if (data.hasExtra("createSession")) {
                                    openChatByUserId(userId);
                                } else openChatByAction(userId);
                            }

                            break;
                        case 21:
                            showOutgoingVideoCallPermission(
                                    () -> {
                                        try {
                                            ContactInfo contactInfo = ClientSingleton.getClassSingleton().getContactByUserId(contactId.get());

                                            if (contactInfo == null) {
                                                AudioCaller.makeVideoCall(contactId.get());
                                            } else {
                                                AudioCaller.makeVideoCall(MainActivity.this, contactInfo);
                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                            );
                            break;
                        case 22:
                            showOutgoingCallPermission(() -> {
                                try {
                                    ContactInfo contactInfo = ClientSingleton.getClassSingleton().getContactByUserId(contactId.get());
                                    MobileApplication.makeAudioCall(MainActivity.this, contactInfo, false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });

                            break;
                        case 25:
                            boolean isLongClick = data.getBooleanExtra("isLongClick", false);
                            showOutgoingCallPermission(() -> MobileApplication
                                    .makeAudioCall(MainActivity.this, contactId.get(), isLongClick, null));
                            break;
                        case 19:
                            // Only tabs 1 and 0 get the avatar refresh. Every tab then continues
                            // into case 20.
                            if (getCurrentTab() == 1) {
                                getContactsTab().ifPresent(contactsFragment -> {
                                    contactsFragment.updateHolder(contactId.get(), 10);
                                });
                            } else if (getCurrentTab() == 0) {
                                getMenuTab().ifPresent(MenuFragment::updateAvatar);
                            }
                            // continues with the profile refresh below
                        case 20:
                            // Cases 19 and 20 both get here. A result for the signed-in user's own
                            // id refreshes only the menu. Any other id refreshes that contact's
                            // row and runs makeAction(7).
                            if (contactId.get() != null && contactId.get().equals(client.getUserId())) {
                                getMenuTab().ifPresent(MenuFragment::updateFragment);
                            } else {
                                getContactsTab().ifPresent(contactsFragment -> {
                                    contactsFragment.updateHolder(contactId.get(), 10);
                                });
                                makeAction(7);
                            }
                            // Registration mode returns through here from the first-run profile
                            // editor and then moves on to SIP account setup.
                            if (data.getBooleanExtra("registrationMode", false)) {
                                startActivity(new Intent(MainActivity.this, SipAccountsActivity.class));
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    return;
                }

                break;
            }
            case 10005: {
                String sessionId;
                switch (resultCode) {
                    case 22:
                        if (data != null) {
                            sessionId = data.getStringExtra("sessionId");
                            if (sessionId != null) {
                                SessionInfo sessionInfo = ClientSingleton.getClassSingleton()
                                        .getExistSession(sessionId);
                                // An unknown session id returns at once, which also skips the
                                // super call.
                                if (sessionInfo == null) {
                                    return;
                                }
                                makeAudioCallFromChat(sessionInfo);
                                // The session is remembered only for statuses 0 and 1. It is
                                // stored after the call has been started.
                                if (sessionInfo.getStatus() == 1 || sessionInfo.getStatus() == 0) {
                                    callSessionInfo = sessionInfo;
                                }
                            }
                        } else {
                            return;
                        }
                        break;
                    case 21:
                        if (data != null) {
                            sessionId = data.getStringExtra("sessionId");
                            if (sessionId != null) {
                                SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getExistSession(sessionId);
                                if (sessionInfo == null) {
                                    return;
                                }
                                makeVideoCallFromChat(sessionInfo);
                                if (sessionInfo.getStatus() == 1 || sessionInfo.getStatus() == 0) {
                                    callSessionInfo = sessionInfo;
                                }
                            }
                        } else {
                            return;
                        }
                        break;
                    case 29:
                        String contactName = data.getStringExtra("contactId");
                        try {
                            ContactInfo contactInfo = ClientSingleton.getClassSingleton().getContactByUserId(contactName);
                            ClientSingleton.getClassSingleton().setObjectParsel(contactInfo);
                            startActivityForResult(new Intent(
                                            MainActivity.this,
                                            RingoContactProfileViewerActivity.class),
                                    10_004);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 26:
                        if (data != null) {
                            sessionId = data.getStringExtra("sessionId");
                            if (sessionId != null) {
                                SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getExistSession(sessionId);
                                if (sessionInfo == null) {
                                    return;
                                }
                                // Only sessions with a non-negative status start an audio call.
                                // Any other status is ignored.
                                if (sessionInfo.getStatus() >= 0) {
                                    MobileApplication.makeAudioCall(MainActivity.this, sessionInfo, false);
                                }
                            }
                        } else {
                            return;
                        }
                        break;
                    case 20:
                        sessionId = data.getStringExtra("sessionId");
                        if (sessionId != null) {
                            getSessionsTab().ifPresent(fragment -> fragment.updateHolder(sessionId, 7));
                        }
                        break;
                    // RESULT_OK is the platform's -1, so a plain success from the chat screen
                    // lands here.
                    case RESULT_OK:
                        makeAction(7);
                        break;
                }

                break;
            }
            case 10002:
                break;
            case 10009:
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    Object contact = ContactBookPhones.getPhoneContactInfo(MainActivity.this,
                            uri);
                    // A failed lookup becomes an empty string, which falls into the String checks
                    // below instead of the ContactInfo cast.
                    if (contact == null) {
                        contact = "";
                    }
                    // Only a resolved ContactInfo is sent. A string result is dropped without
                    // notice here.
                    if (contact instanceof ContactInfo) {
                        List<ContactInfo> contactInfos = new ArrayList<>();
                        contactInfos.add((ContactInfo) contact);
                        SendRequest.sendContacts(this, contactInfos);
                    }
                }
                break;
            case 10010:
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    Object contact = ContactBookPhones.getPhoneContactInfo(MainActivity.this,
                            uri);
                    if (contact == null) {
                        contact = "";
                    }
                    // A string result, including the empty one from a failed lookup, is shown
                    // inside the warning text. Anything else is taken to be a ContactInfo and
                    // dialled.
                    if (contact instanceof String) {
                        ClientSingleton.showAlert(MainActivity.this,
                                getString(ClientSingleton.getClassSingleton().getStringResourceId
                                        ("contactbook_warning1")) + " " +
                                        contact + " " +
                                        getString(ClientSingleton.getClassSingleton().getStringResourceId
                                                ("contactbook_warning2")), "Warning");
                    } else {
                        ContactInfo contactInfo = (ContactInfo) contact;
                        getDialTab().ifPresent(dialFragment -> {
                            dialFragment.makeCall(contactInfo);
                        });
                    }
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
