package smile;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.vision.barcode.Barcode;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import smile.android.api.activity.PermissionCameraCallback;
import smile.android.api.activity.PermissionExtRequestCallback;
import smile.android.api.activity.PermissionRequestCallback;
import smile.android.api.audio.call.layouts.CallLayoutNew;
import smile.android.api.audio.interfaces.AudioCallInterface;
import smile.android.api.client.Foreground;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.notification.NotificationsUtils;
import smile.android.api.push.firebase.PushLineInfo;
import smile.android.api.util.Bages.ShortcutBadger;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.android.api.util.viewers.view.LinearLayoutWithVisibilityControl;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.fragments.fragment_calls.CallsFragment;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.ContactsFragment;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.IContactGroupInterface;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.itphone.ContactProfileEditorActivity;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.itphone.ContactProfileViewerActivity;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.ServicesContact;
import smile.ringotel.it.fragments.fragment_dial.DialFragment;
import smile.ringotel.it.fragments.fragment_menu.MenuFragment;
import smile.ringotel.it.fragments.fragment_sessions.SessionsFragment;
import smile.ringotel.it.fragments.fragment_speed_dial.SpeedDialFragment;
import smile.ringotel.it.fragments.fragment_speed_dial.utils.OnSpeedDialFragmentInteractionListener;
import smile.ringotel.it.registration.ringophone.LoginFragment;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;
import smile.ringotel.it.sessions.groupsessions.GroupSessionInfoActivity;

public class MainActivity extends ServicesContact implements
        SessionsFragment.OnListFragmentInteractionListener, IContactGroupInterface, PermissionExtRequestCallback,
        PermissionRequestCallback, PermissionCameraCallback, AudioCallInterface,
        LoginFragment.OnFragmentInteractionListener, OnSpeedDialFragmentInteractionListener {
    /**
     * Static, so it is shared by all instances and used as the status bar colour when no active
     * line exists.
     */
    public static int statusBarColor = R.color.toolbarColor;
    /**
     * The hash code separates log lines of different activity instances.
     */
    private final String TAG = "MainActivity hc." + hashCode();
    private MyViewPager myViewPager;
    private LoginFragment loginBlankFragment;
    private OrientationEventListener orientationEventListener;
    private TextView tvConnectionLost;
    /**
     * Last user state for which a banner update was scheduled.
     */
    private int currentUserState;
    private final Handler mSwitchTabHandler;
    /**
     * Refreshes only the fragment of the currently selected tab: 1 contacts, 2 sessions, 3 calls,
     * 4 dial, 5 speed dial, anything else the menu. Absent fragments are skipped.
     */
    private void refreshTabs() {
        if (getCurrentTab() == 2) {
            getSessionsTab().ifPresent(SessionsFragment::firstUpdateOfFragment);
        } else if (getCurrentTab() == 3) {
            getCallsTab().ifPresent(CallsFragment::firstUpdateOfFragment);
        } else if (getCurrentTab() == 1) {
            getContactsTab().ifPresent(ContactsFragment::firstUpdateOfFragment);
        } else if (getCurrentTab() == 5) {
            getSpeedDialTab().ifPresent(fragment -> {
                fragment.firstUpdateOfFragment();
                setProgressBarVisible(5, View.GONE);
            });
        } else if (getCurrentTab() == 4) {
            getDialTab().ifPresent(DialFragment::firstUpdateOfFragment);
        } else {
            getMenuTab().ifPresent(fragment -> setProgressBarVisible(0, View.GONE));
        }
    }

    /**
     * Rebuilds the main screen on the UI thread. The call view is hidden before components are
     * initialised. The view pager is created only once. The tab contents are refreshed before the
     * pager's visibility is set.
     */
    public void refreshSessionLayout() {
        TimerExecutor.getInstance().runOnUiThread(() -> {
            ClientSingleton.getClassSingleton().hideCallView();
            initComponents();
            if (myViewPager == null) {
                initViewPager();
            }
            findViewById(R.id.llMainActivityLayout).setVisibility(View.VISIBLE);
            setCallLayoutVisibility(View.GONE);
            setBordersVisibility(View.GONE);
            // The toolbar tab is re-selected only when the current tab is not 0.
            if (getCurrentTab() != 0) {
                selectToolbarTab();
            }
            refreshTabs();
            setViewPagerVisibility();
        });
    }

    /**
     * If the call layout is not initiated yet, its ring and timer wiring is set up before it is
     * returned.
     */
    private CallLayoutNew getCallLayout() {
        boolean isCallLayoutInitiated = ClientSingleton.getClassSingleton().isCallLayoutInitiated();
        ClientSingleton.toLog(TAG, "isCallLayoutInitiated = " + isCallLayoutInitiated);
        if (!isCallLayoutInitiated) {
            visibilityCallScreenControl();
        }
        return ClientSingleton.getClassSingleton().getCallLayout();
    }

    // disable assistant line on the main screen
    private void visibilityAssistantLine(int visible) {
        LinearLayoutWithVisibilityControl assistantLine = findViewById(R.id.assistantLine);
        if (assistantLine.getVisibility() != View.GONE) {
            assistantLine.setVisibility(View.GONE);
        }
    }

    /**
     * Ringing stops unless an active line exists in state 2. Also binds the main-screen duration
     * label to the call timer, and returns the active line view, which may be null.
     */
    private View visibilityCallScreenControl() {
        CallLayoutNew callLayout = ClientSingleton.getClassSingleton().getCallLayout();
        LineInfo lineInfo = ClientSingleton.getClassSingleton().getActiveLine();

        if (lineInfo == null || lineInfo.getState() != 2) {
            callLayout.stopPlayRing();
        }

        // main screen call timer
        TextView tvCallDuration = findViewById(R.id.tvCallDuration);
        callLayout.setMainScreenTimerViewAction(tvCallDuration::setText);

        // line view
        return callLayout.getActiveLineView();
    }

    private void setCallLineVisibility(LineInfo lineInfo) {
        // Labels are filled in only while the strip is hidden, so a visible strip keeps its text.
        // The status bar colour is recomputed afterwards because it depends on the call layout.
        if (findViewById(R.id.callLayoutLine).getVisibility() != View.VISIBLE) {
            String tickTextRes = getString(ClientSingleton.getClassSingleton().getStringResourceId(lineInfo.isInbound() ? "line_message1" : "line_message2"));

            ((TextView) findViewById(R.id.tvCallType)).setText(tickTextRes);
            ((TextView) findViewById(R.id.tvCallNumber)).setText(lineInfo.isConference()
                    ? getString(ClientSingleton.getClassSingleton().getStringResourceId("line_message6"))
                    : ClientSingleton.getClassSingleton().getPartyNameFromConnectingLine(lineInfo)
            );

            findViewById(R.id.callLayoutLine).setVisibility(View.VISIBLE);
            setStatusBarColor();
        }
    }
    public void setCallLayoutVisibility(int visibility) {
        // Recorded before the null check, so the last requested visibility is kept even when the
        // layout is not inflated.
        MobileApplication.lastCallViewVisibility = visibility;
        LinearLayout llCallLayout = findViewById(R.id.llCallLayout);
        if (llCallLayout == null) return;
        if (visibility == View.VISIBLE) {
            if (llCallLayout.getVisibility() != View.VISIBLE) {
                llCallLayout.setVisibility(visibility);
            }
            ClientSingleton.toLog(TAG, "llCallLayout.hasVisibilityConsumer() = " + ((LinearLayoutWithVisibilityControl) llCallLayout).hasVisibilityConsumer());
            // Sensor listeners are registered only when no visibility consumer is attached to the
            // layout. The argument is true when an active line exists.
            if (!((LinearLayoutWithVisibilityControl) llCallLayout).hasVisibilityConsumer()) {
                ClientSingleton.getClassSingleton().registerSensorsListeners(ClientSingleton.getClassSingleton().getActiveLine() != null);
            }
        } else {
            // Every value other than VISIBLE, including INVISIBLE, hides the layout as GONE.
            if (llCallLayout.getVisibility() != View.GONE) {
                llCallLayout.setVisibility(View.GONE);
            }

            // Hiding the call view refreshes the sessions or contacts tab 5 * 1000 = 5000 ms later
            // on the GUI thread. The current tab is checked when the action runs, not when it is
            // scheduled. Exceptions are logged so a failing fragment does not break the timer
            // action.
            TimerExecutor.getInstance().setMyAction(() -> {
                if (getCurrentTab() == 2) {
                    getSessionsTab().ifPresent(fragment -> {
                        try {
                            fragment.updateStates();
                        } catch (Exception e) {
                            ClientSingleton.toLog(TAG, "Error setCallLayoutVisibility : " + e.getMessage());
                        }
                    });
                } else if (getCurrentTab() == 1) {
                    getContactsTab().ifPresent(fragment -> {
                        try {
                            fragment.updatesStates();
                        } catch (Exception e) {
                            ClientSingleton.toLog(TAG, "Error setCallLayoutVisibility : " + e.getMessage());
                        }
                    });
                }
            }).startWithDelayInGUIThread(5 * 1000L);
        }
    }

    @Override
    public void setStatusBarColor(Activity activity) {
        setStatusBarColor();
    }

    @Override
    public void setStatusBarColor() {
        ClientSingleton.getClassSingleton().getClientConnector();
        // Without an active line the static default colour is used. With one, the colour depends
        // on whether the call layout is visible.
        int color = statusBarColor;
        LinearLayoutWithVisibilityControl callLayout = findViewById(R.id.llCallLayout);
        if (callLayout != null && ClientSingleton.getClassSingleton().getActiveLine() != null) {
            color = callLayout.getVisibility() == View.VISIBLE
                    ? ClientSingleton.getClassSingleton().getColorResourceId("call_layout_status_bar")
                    : ClientSingleton.getClassSingleton().getColorResourceId("notification_call_switch");
        }
        ClientSingleton.getClassSingleton().setStatusBarColor(this, color, ClientSingleton.IS_DARK_THEME);

    }

    @Override
    public void onLoginOk(boolean registrationMode) {
        // The lambda can only capture effectively final locals, so the flag is held in an
        // AtomicBoolean that the task can change. An empty user name forces registration mode even
        // when the caller passed false.
        AtomicBoolean registrationFlag = new AtomicBoolean(registrationMode);
        Runnable myCommand = () -> {
            try {
                ClientConnector clientConnector = ClientSingleton.getClassSingleton().getClientConnector();
                if (clientConnector.getUserInfo(false).getName().isEmpty()) {
                    registrationFlag.set(true);
                }
                if (registrationFlag.get()) {
                    Intent intent = new Intent(this, ContactProfileEditorActivity.class);
                    intent.putExtra("contactId", clientConnector.getUserId());
                    intent.putExtra("registrationMode", registrationFlag.get());
                    intent.putExtra("isMyProfile", true);
                    startActivityForResult(intent, 10004);
                }
            } catch (Exception e) {
            }
        };
        // The profile check runs on a pool thread; initiate and the permission request below do
        // not wait for it.
        ThreadPoolManager.getInstance().execute(myCommand);
        initiate("");
        requestFirstPermissions();
    }

    private void removeLoginFragment() {
        try {
            ((FrameLayout) findViewById(R.id.llLoginLayout)).removeAllViews();
            if (!loginBlankFragment.isQRLayout()) {
                loginBlankFragment.releaseQR();
            }
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            try {
                ft.remove(loginBlankFragment);
                // commitAllowingStateLoss does not throw if state was already saved; losing this
                // transaction is acceptable since the fragment is being discarded. The inner catch
                // lets the reference be cleared and the layout hidden even if removal fails.
                ft.commitAllowingStateLoss();
            }catch (Exception ex){
                ClientSingleton.toLog(getClass().getSimpleName(), "Error removeLoginFragment 1 : " + ex.getMessage());
            }
            // Other methods treat a null loginBlankFragment as the login screen being gone.
            loginBlankFragment = null;
            ClientSingleton.toLog(TAG, "onLoginOk loginBlankFragment=" + loginBlankFragment + " done");

            findViewById(R.id.llLoginLayout).setVisibility(View.GONE);

            setProgressBarVisible(0, View.GONE);
        } catch (Exception e) {
            ClientSingleton.toLog(getClass().getSimpleName(), "Error removeLoginFragment 2 : " + e.getMessage());
            ClientSingleton.errorToLog(e);
        }
    }

    @Override
    public void onQRCodeObject(Barcode barcode) {
        if (barcode == null) return;
        String barcodeValue = barcode.displayValue;

        ClientSingleton.toLog(TAG, "onActivityResult scanResult");

        // Empty scan results, and scans arriving after the login fragment is gone, are ignored.
        if ((barcodeValue != null && !barcodeValue.isEmpty()) && loginBlankFragment != null) {
            loginBlankFragment.setRegistrationData(barcodeValue);
        }
    }

    @Override
    public void onExit() {
        // The badge count and notifications are cleared before the singleton exit runs.
        ShortcutBadger.applyCount(ClientSingleton.getApplicationContext(), 0);
        NotificationsUtils.getInstance().clearNotification();
        try {
            ClientSingleton.getClassSingleton().onExit();
        } catch (Exception e) {
        }
    }

    /**
     * Updates the connection-lost banner only when both the view and the connector exist and some
     * activity is resumed. Nothing is scheduled while the user state equals the last recorded one.
     * Because the field starts at 0, a first call while the state is 0 schedules nothing.
     */
    public void setConnectionLost() {
        ClientConnector clientConnector = ClientSingleton
                .getClassSingleton().getClientConnector();
        if (tvConnectionLost != null && clientConnector != null) {
            if (Foreground.currentResumedActivity != null) {
                if (currentUserState == clientConnector.getUserState()) {
                    return;
                }
            } else {
                return;
            }
            currentUserState = clientConnector.getUserState();

            // Each state change starts its own Timer thread. The task cancels itself and its timer
            // after one run so the thread ends. The state is read again after the 10000 ms delay
            // rather than taken from this call, and the banner stays untouched while the login
            // fragment is present.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    //Run on ui thread
                    if (loginBlankFragment == null) {
                        TimerExecutor.getInstance().runOnUiThread(() -> {
                            tvConnectionLost.setVisibility(clientConnector.getUserState() == 0
                                    ? View.VISIBLE : View.GONE);
                        });
                    }
                    cancel();
                    timer.cancel();
                    timer.purge();
                }
            }, 10000);
        }
    }

    public Optional<SessionsFragment> getSessionsTab() {
        return getMyViewPager().getSessionsTab();
    }

    public Optional<DialFragment> getDialTab() {
        return getMyViewPager().getDialTab();
    }
    public Optional<CallsFragment> getCallsTab() {
        return getMyViewPager().getCallsTab();
    }

    public Optional<ContactsFragment> getContactsTab() {
        return getMyViewPager().getContactsTab();
    }

    public Optional<SpeedDialFragment> getSpeedDialTab() {
        return Optional.empty();
    }

    public Optional<MenuFragment> getMenuTab() {
        return getMyViewPager().getMenuTab();
    }

    private boolean openChatByUserId(String number) {
        return openChatByUserId(number, false);
    }
    /**
     * A null or empty number triggers makeAction(1, 2) and returns false. With isCreateSession, or
     * for a number with no known contact, an SMS session is used and tagged with that number. Any
     * exception is logged and returns false.
     */
    private boolean openChatByUserId(String number, boolean isCreateSession) {
        if (number == null || number.isEmpty()) {
            makeAction(1, 2);
            return false;
        }
        try {
            MobileApplication.toLog(getClass().getSimpleName(), "openChatByUserId number = " + number + " isCreateSession = " + isCreateSession);
            SessionInfo sessionInfo;
            if (isCreateSession) {
                sessionInfo = ClientSingleton.getClassSingleton().getClientConnector().getSessionForSMS(number);
                sessionInfo.setProperty("firstSmsNumber", number);
            } else {
                ContactInfo contactInfo = ClientSingleton.getClassSingleton().getContactByUserId(number);
                if (contactInfo != null) {
                    sessionInfo = ClientSingleton.getClassSingleton().getClientConnector().getSession(contactInfo);
                    MobileApplication.toLog(getClass().getSimpleName(), "openChatByUserId created contactInfo=" + contactInfo
                            + " sessionInfo=" + sessionInfo + (sessionInfo == null ? "" : " sessionInfo.getSessionId() = " + sessionInfo.getSessionId()));
                } else {
                    sessionInfo = ClientSingleton.getClassSingleton().getClientConnector().getSessionForSMS(number);
                    sessionInfo.setProperty("firstSmsNumber", number);
                }
            }
            MobileApplication.toLog(getClass().getSimpleName(), "openChatByUserId created sessionInfo=" + sessionInfo + (sessionInfo != null ? " sessionInfo.getSessionId() = " + sessionInfo.getSessionId() : ""));
            openChatWithSessionInfo(sessionInfo);
            return true;
        } catch (Exception e) {
            ClientSingleton.toLog(getClass().getSimpleName(), "Error openChatByUserId : " + ClientApplication.errorToString(e));
            return false;
        }
    }
    private void openChatBySessionId(String sessionId) {
        openChatWithSessionInfo(ClientSingleton.getClassSingleton().getExistSession(sessionId));
    }

    /**
     * A null session returns false without touching the UI. A session without an id cannot go in
     * the intent, so it is passed through the singleton's parcel object instead; otherwise only
     * its id is sent.
     */
    public boolean openChatWithSessionInfo(SessionInfo sessionInfo) {
        if (sessionInfo == null) {
            return false;
        }
        MobileApplication.toLog(TAG, System.currentTimeMillis() + ": createSession SessionInfo1=" + sessionInfo
                + " sessionInfo.getSessionId()=" + sessionInfo.getSessionId()
                + "\nsessionInfo.isPublic()=" + sessionInfo.isPublic()
                + " sessionInfo.isNotificationEnabled()=" + sessionInfo.isNotificationEnabled());

        ClientSingleton.getClassSingleton().hideCallView();

        Intent sessionIntent = new Intent(this, RingotelChatActivity.class);
        if (sessionInfo.getSessionId() == null) {
            ClientSingleton.getClassSingleton().setObjectParsel(sessionInfo);
            MobileApplication.toLog(TAG, System.currentTimeMillis() + ": createSession =" + ClientSingleton.getClassSingleton().getObjectParsel());
        } else {
            sessionIntent.putExtra("sessionId", sessionInfo.getSessionId());
        }
        startActivityForResult(sessionIntent, 10005);
        return true;
    }

    @Override
    public void hasCall(LineInfo lineInfo) {
        // A push placeholder line is replaced by the real active line once one exists. The
        // placeholder is recognised by its fixed hash code, so the active line is used whenever
        // its hash differs.
        if (lineInfo instanceof PushLineInfo) {
            LineInfo activeLine = ClientSingleton.getClassSingleton().getActiveLine();
            onHasCall(activeLine.hashCode() != PushLineInfo.PUSH_LINE_INFO_HASHCODE ? activeLine : lineInfo);
        } else {
            onHasCall(lineInfo);
        }
    }

    /**
     * Shows the call screen for a line. The main layout is swapped for the call layout only while
     * the main layout is still shown, so repeated calls do not re-register sensors or repaint the
     * in-call notification each time.
     */
    private void onHasCall(LineInfo lineInfo) {
        ClientSingleton.toLog(TAG, "hasCall lineInfo=" + lineInfo
                + " findViewById(R.id.llCallLayout).getVisibility()=" + findViewById(R.id.llCallLayout).getVisibility()
                + " getChildCount=" + ((LinearLayout) findViewById(R.id.llCallLayout)).getChildCount());
        if (findViewById(R.id.llMainActivityLayout).getVisibility() != View.GONE) {
            findViewById(R.id.llMainActivityLayout).setVisibility(View.GONE);
            setCallLayoutVisibility(View.VISIBLE);
            ClientSingleton.getClassSingleton().repaintInCallNotification();
        }
        View view = getCallLayout().getActiveLineView();
        if (view == null) {
            view = visibilityCallScreenControl();
        }
        ClientSingleton.toLog(TAG, "hasCall getActiveLineView view=" + view);
        // A view can have only one parent, and addView below throws if the line view is still
        // attached elsewhere. Clearing the old parent also drops any other children it holds.
        if (view != null && view.getParent() != null && view.getParent() instanceof LinearLayout) {
            ((LinearLayout) view.getParent()).removeAllViews();
        }

        ((LinearLayout) findViewById(R.id.llCallLayout)).addView(view);
        ClientSingleton.getClassSingleton().showCallView();
        try {
            // With no line given, the singleton's active line is used; if there is none, only the
            // layout switch above takes effect.
            if (lineInfo == null) {
                LineInfo activeLine = ClientSingleton.getClassSingleton().getActiveLine();
                if (activeLine != null) {
                    lineInfo = activeLine;
                }
            }
            if (lineInfo != null) {
                ClientSingleton.toLog(TAG, "hasCall lineInfo.getState()=" + lineInfo.getState()
                        + " ClientSingleton.getClassSingleton().isVideoCall(lineInfo)="
                        + ClientSingleton.getClassSingleton().isVideoCall(lineInfo));
                // Any state other than 1 or 2 on a video line goes to the video screen; every
                // other case shows the ordinary active-line view.
                if (lineInfo.getState() != 2 && lineInfo.getState() != 1
                        && ClientSingleton.getClassSingleton().isVideoCall(lineInfo)) {
                    getCallLayout().makeVideoCall(lineInfo);
                } else {
                    getCallLayout().showActiveLine(lineInfo);
                }
                ClientSingleton.toLog(TAG, "hasCall line was on the screen");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ClientSingleton.toLog(TAG, "hasCall isDeviceLockedOrSecureOrInBackground="
                + ClientSingleton.getClassSingleton().isDeviceLockedOrSecureOrInBackground());
    }

    @Override
    public void callOnHold(LineInfo lineInfo) {
        hasCall(lineInfo);
    }

    @Override
    public void connectCall(LineInfo lineInfo) {
        hasCall(lineInfo);
    }

    @Override
    public void showCallWindow() {
        ClientSingleton.getClassSingleton().showCallView();

        if (ClientSingleton.getClassSingleton().isAppInBackground()) {
            // Create intent
            Intent intent = new Intent(this, getClass());
            // Only when the app is in the background, REORDER_TO_FRONT brings the existing
            // activity forward instead of stacking a new copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Start activity
            startActivity(intent);
        }
    }

    @Override
    public void hideCallWindow() {
        refreshSessionLayout();
    }

    @Override
    public void showVideoCallWindow(LineInfo lineInfo) {

        // Orientation tracking is enabled only on devices where the listener can detect
        // orientation.
        if (orientationEventListener != null && orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable();
        }
        getCallLayout().makeVideoCall(lineInfo);
    }

    @Override
    public void createSession(LineInfo lineInfo) {
        SessionInfo sessionInfo = MobileApplication.getSessionInfo(lineInfo);
        if (sessionInfo != null) {
            openChatWithSessionInfo(sessionInfo);
        }
    }

    @Override
    public void openProfile(LineInfo lineInfo) {
        Log.e(getClass().getSimpleName(), "openProfile lineInfo=" + lineInfo
                + " lineInfo.getContacts()=" + (lineInfo.getContacts())
                + " sessionInfo=" + (lineInfo.getSessionInfo().getSessionId()));
        // One contact opens its profile, handing the contact over through the parcel object.
        // Several contacts open the group session info. A line with no contacts opens nothing.
        if (lineInfo.getContacts() != null && !lineInfo.getContacts().isEmpty()) {
            if (lineInfo.getContacts().size() == 1) {
                ContactInfo contactInfo = ClientSingleton.getClassSingleton().getContactInfo(lineInfo);
                if (contactInfo != null) {
                    MobileApplication.getInstance().setObjectParsel(contactInfo);
                    Intent intent = new Intent(this, ContactProfileViewerActivity.class);
                    intent.putExtra("contactId", ClientSingleton.getClassSingleton().getUserID(contactInfo));
                    startActivity(intent);
                }
            } else {
                Intent intent = new Intent(this, GroupSessionInfoActivity.class);
                intent.putExtra("sessionId", lineInfo.getSessionInfo().getSessionId());
                startActivity(intent);
            }
        }
    }

    @Override
    public void disconnectCall(LineInfo lineInfo) {
        // Disconnect handling is posted to the handler with arg1 = 3. obj stays null when no line
        // is given.
        Message message = mSwitchTabHandler.obtainMessage();
        if(lineInfo != null) {
            message.obj = lineInfo;
        }
        message.arg1 = 3;
        mSwitchTabHandler.sendMessage(message);
    }
}
