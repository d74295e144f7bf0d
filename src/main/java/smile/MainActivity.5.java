package smile;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.provider.FontRequest;
import androidx.emoji.text.EmojiCompat;
import androidx.emoji.text.FontRequestEmojiCompatConfig;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.subjects.PublishSubject;
import java.util.concurrent.TimeUnit;

import smile.android.api.activity.PermissionCameraCallback;
import smile.android.api.activity.PermissionExtRequestCallback;
import smile.android.api.activity.PermissionRequestCallback;
import smile.android.api.audio.AudioCaller;
import smile.android.api.audio.interfaces.AudioCallInterface;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.Constants;
import smile.android.api.client.Foreground;
import smile.android.api.client.IntentConstants;
import smile.android.api.listeners.NewMessagesControl;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.fragments.fragment_calls.CallsFragment;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.ContactsFragment;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.IContactGroupInterface;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.ServicesContact;
import smile.ringotel.it.fragments.fragment_dial.DialFragment;
import smile.ringotel.it.fragments.fragment_menu.MenuFragment;
import smile.ringotel.it.fragments.fragment_sessions.SessionsFragment;
import smile.ringotel.it.fragments.fragment_speed_dial.utils.OnSpeedDialFragmentInteractionListener;
import smile.ringotel.it.registration.ringophone.LoginFragment;
import smile.ringotel.it.search.SearchEditViewController;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;

public class MainActivity extends ServicesContact implements SessionsFragment.OnListFragmentInteractionListener
        , IContactGroupInterface, PermissionExtRequestCallback, PermissionRequestCallback, PermissionCameraCallback, AudioCallInterface
        , LoginFragment.OnFragmentInteractionListener, OnSpeedDialFragmentInteractionListener {



    /**
     * The hash code tells log lines of recreated instances apart.
     */
    private final String TAG = "MainActivity hc." + hashCode();
    private int currentFilterMode;


    private int mainFabVisibility;



    private int mCurrentFragment;
    /**
     * Null between onStop and the next resumeFrames().
     */
    protected PublishSubject<Boolean> resumeFrameObserver;

    private CompositeDisposable disposables;

    private boolean wasRecreated;
    private Menu curMenu;

    private TextView tvNewMessages;
    private TextView tvExNewMessages;
    private TextView tvParkingCount;

    private Toolbar mToolbar;

    private MyViewPager myViewPager;
    private View mainScreen;

    private SearchEditViewController searchEditViewController;


    private LoginFragment loginBlankFragment;

    private boolean isSearchLayoutVisibility;


    private void setSearchVisibility(int visibility) {
        isSearchLayoutVisibility = visibility == View.VISIBLE;
        MobileApplication.toLog(TAG, "search visible=" + isSearchLayoutVisibility);

        if (curMenu != null) {
            MenuItem itemMenu = curMenu.findItem(R.id.action_search);
            if (itemMenu != null) {
                // The close icon is shown while search is open and the search icon otherwise, with
                // the night variant in the dark theme.
                int icon = ClientSingleton.getClassSingleton().getRawResourceId(
                        isSearchLayoutVisibility ?
                                        !ClientSingleton.IS_DARK_THEME ? "chat_close" : "chat_close_night"
                                :  !ClientSingleton.IS_DARK_THEME ? "toolpad_search" : "toolpad_search_night");
                Bitmap bmp =  MobileApplication.getInstance().getImageCache().getSvgBitmap(icon, false);
                itemMenu.setIcon(new BitmapDrawable(getResources(), bmp));
            }
        }

        int currentTabIndex = getCurrentTab();
        // On tabs 0 and 4 the FAB is not touched. On the other tabs it is hidden while the search
        // line is open.
        if (!(currentTabIndex == 0 || currentTabIndex == 4)) {
            setMainFabVisibility(isSearchLayoutVisibility ?
                    View.GONE
                    : View.VISIBLE);
        }

        // Swiping is blocked while searching so the tab cannot change under the search text.
        getMyViewPager().setPagingEnabled(!isSearchLayoutVisibility);

        if (isSearchLayoutVisibility) {
            searchEditViewController.showKeyPad();
        }
        else {
            searchEditViewController.hideKeyPad();

            setCompactSearchViewMode(true);

            // The 50 ms delay lets the keypad close first. Caches are cleared before the text
            // because cleareCachedValues only acts while the text is non-empty. The tab index is
            // the one captured on entry.
            TimerExecutor.getInstance().setMyAction(() -> {
                cleareCachedValues(currentTabIndex);
                searchEditViewController.setText("");
            }).startWithDelay(50);
        }

        // The bottom layout is toggled only after hideMainProgressBar has removed the progress bar
        // from the layout. While it is attached, the bottom layout is left alone.
        if (findViewById(R.id.mainProgressBar) == null)
            setBottomLayoutVisibility(isSearchLayoutVisibility ?
                    View.GONE
                    : View.VISIBLE);

        findViewById(R.id.search_line).setVisibility(visibility);
    }

    /**
     * Only tabs 1, 2 and 3 keep search caches. Empty search text leaves them as they are.
     */
    private void cleareCachedValues(int tabIndex) {
        if (!searchEditViewController.getText().isEmpty()) {
            if (tabIndex == 2)
                getSessionsTab().ifPresent(SessionsFragment::clearCachedValues);
            else if (tabIndex == 1)
                getContactsTab().ifPresent(ContactsFragment::clearCachedValues);
            else if (tabIndex == 3)
                getCallsTab().ifPresent(CallsFragment::clearCachedValues);
        }
    }

    /**
     * Only INIT_OK or REGISTERED_APP runs the full init. Any other result marks the connection
     * lost, and only when a connector exists. Exceptions are printed and never passed on.
     */
    private void initiate(String result) {
        switchFragment(getCurrentTab());

        try {
            getDialTab().ifPresent((tab) -> {
                try {
                    // A failed contacts request is only logged, so the result handling below still
                    // runs.
                    tab.initContactsRequest();
                } catch (Exception e) {
                    ClientSingleton.toLog(TAG, "Error initContactsRequest : " + e.getMessage());
                }
            });

            if (IntentConstants.INIT_OK.equals(result) || IntentConstants.REGISTERED_APP.equals(result)) {
                getMenuTab().ifPresent(MenuFragment::updateFragment);
                MobileApplication.getInstance().initReceiversComponents();
                initTitle();
            }
            else {
                if (ClientSingleton.getClassSingleton().getClientConnector() != null)
                    setConnectionLost();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void permissionGranted() {
        Log.e(getClass().getSimpleName(), hashCode() + " : permissionGranted loginBlankFragment=" + loginBlankFragment);
        if (loginBlankFragment != null)
            loginBlankFragment.initQRReader();
    }

    public int getCurrentFilterMode() {
        return currentFilterMode;
    }

    /**
     * Returns false once the bar has been removed from the layout.
     */
    public boolean isMainProgressBarVisible() {
        return findViewById(R.id.mainProgressBar) != null && findViewById(R.id.mainProgressBar).getVisibility() == View.VISIBLE;
    }

    @Override
    public void setMainProgressBarVisible(int visibility) {
        if (findViewById(R.id.mainProgressBar) != null) findViewById(R.id.mainProgressBar).setVisibility(visibility);
    }

    private void hideMainProgressBar(int visibility) {
        // A GONE request is ignored while the login fragment exists. VISIBLE always goes through.
        if (findViewById(R.id.mainProgressBar) != null && (visibility != View.GONE || loginBlankFragment == null))
            TimerExecutor.getInstance().runOnUiThread(() -> {
                RelativeLayout mainProgressBar = findViewById(R.id.mainProgressBar);
                if (mainProgressBar != null) {
                    MyImageView ivLogo = findViewById(R.id.ivLogo);
                    ClientSingleton.toLog(TAG, "mainProgressBar.getVisibility()=" + mainProgressBar.getVisibility());
                    Bitmap bmpLogo = ClientSingleton.getClassSingleton().getImageCache()
                            .getCallLogo(
                                    ClientSingleton.getClassSingleton().getRawResourceId(
                                            "ic_logo_a"));
                    ivLogo.setImageBitmap(bmpLogo);

                    // Any value other than VISIBLE detaches the bar from mainScreen for good.
                    // Later lookups by id return null, which is why every accessor checks for
                    // null.
                    if (visibility == View.VISIBLE) {
                        if (mainProgressBar.getVisibility() != View.VISIBLE)
                            mainProgressBar.setVisibility(View.VISIBLE);
                    }
                    else if (mainScreen != null) {
                        ((CoordinatorLayout) mainScreen).removeView(findViewById(R.id.mainProgressBar));
                        NewMessagesControl.getInstance()
                                .checkNewMessages();
                    }
                    // This uses the local reference, which stays valid after the view is detached.
                    mainProgressBar.setVisibility(visibility);
                }


                setBottomLayoutVisibility(View.VISIBLE);
                // The FAB is restored only on tabs 1 to 4.
                if (getCurrentTab() > 0 && getCurrentTab() < 5)
                    setMainFabVisibility(View.VISIBLE);
            });
    }


    public void updateContactsTab() {
        if (getCurrentTab() == 1)
            makeAction(4);
    }

    public void updateSessionsTab() {
        if (getCurrentTab() ==2)
            makeAction(4);
    }

    public void keyBoardWasDown() {
        myViewPager.keyBoardWasDown();
    }

    public void userStateChanged() {
        try {
            initTitle();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setStates() throws Exception {
        getMenuTab().ifPresent(MenuFragment::setState);
    }

    public void initAvatar() {
        getMenuTab().ifPresent(MenuFragment::updateFragment);
    }


    @Override
    public void onStart() {
        super.onStart();
        MobileApplication.setMainActivity(this);
        // Tab 3 is the default when no tab has been saved yet.
        setCurrentTab(ClientSettings.getLocalInteger("currentFragment", 3));

        ClientSingleton.toLog(TAG, "onStart init wasRecreated=" + wasRecreated + " isAllActivitiesIsClosed=" + Foreground.isAllActivitiesIsClosed()
                + " isNeedReconnect=" + ClientSingleton.getClassSingleton().isNeedReconnect() + " mCurrentFragment=" + mCurrentFragment
                + " currentResumedActivity=" + Foreground.currentResumedActivity + " MyViewPager = " + getMyViewPager());
        // The push connector starts when the app comes back with every activity closed, unless
        // this instance was recreated, or whenever a reconnect is flagged.
        if ((Foreground.isAllActivitiesIsClosed() && !wasRecreated) || ClientSingleton.getClassSingleton().isNeedReconnect())
            ClientSingleton.getClassSingleton().initPushMessageConnector();
    }

    @Override
    public void onStop() {
        ClientSingleton.toLog(TAG, "onStop mCurrentFragment=" + getCurrentTab());

        // Nulled so that resumeFrames() rebuilds the chain on the next resume.
        if (disposables != null) {
            disposables.dispose();
            disposables.clear();
            disposables = null;
        }

        resumeFrameObserver = null;
        // Saved off the UI thread. onStart reads the value back.
        TimerExecutor.getInstance().start(()-> ClientSettings.setLocalParameter("currentFragment", getCurrentTab()));
        super.onStop();
    }

    public void checkNewMessages(final SessionInfo sessionInfo) {
        getActionsThread()
                .updateSessionsHolder(sessionInfo, 5);
    }

    private void checkForNewMessages(Intent intent) {
        // Missing extras count as 0.
        long sessionCount = intent.getLongExtra(NewMessagesControl.SESSION_NEW_MESSAGES, 0);
        long groupCount = intent.getLongExtra(NewMessagesControl.GROUP_NEW_MESSAGES, 0);
        long exCount = intent.getLongExtra(NewMessagesControl.EXTERNAL_NEW_MESSAGES, 0);

        ClientSingleton.toLog(TAG, "checkForNewMessages count=" + sessionCount + " groupcount=" + groupCount + " external=" + exCount);

        if (tvNewMessages != null) {
            // One badge shows sessions plus groups. For example, 2 session and 3 group messages
            // show "5".
            if (sessionCount > 0 || groupCount > 0) {
                tvNewMessages.setText(String.valueOf(sessionCount + groupCount));
                tvNewMessages.setVisibility(View.VISIBLE);
            } else {
                tvNewMessages.setVisibility(View.GONE);
            }

            // Fragments are refreshed only when their badge view exists.
            getSessionsTab().ifPresent(SessionsFragment::updateCountOfHolders);
        }

        if (tvExNewMessages != null) {
            if (exCount > 0) {
                tvExNewMessages.setText(String.valueOf(exCount));
                tvExNewMessages.setVisibility(View.VISIBLE);
            } else {
                tvExNewMessages.setVisibility(View.GONE);
            }

            getCallsTab().ifPresent(CallsFragment::updateCallHandlers);
        }
    }

    public void setParkingCount(final int count) {
        if (tvParkingCount != null)
            runOnUiThread(() -> {
                if (count > 0) {
                    // Any positive count shows the marker "P", not the number.
                    tvParkingCount.setText("P");

                    if (tvParkingCount.getVisibility() != View.VISIBLE)
                        tvParkingCount.setVisibility(View.VISIBLE);
                } else if (tvParkingCount.getVisibility() != View.GONE)
                    tvParkingCount.setVisibility(View.GONE);
            });

    }


    public void hideViews(FloatingActionButton fab) {
        // While search is open, the call only closes the keypad and the FAB stays in place.
        if (isSearchLayoutVisibility) {
            hideSearchKeyPad();
            return;
        }

        if (fab != null) {
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) fab
                    .getLayoutParams();
            int fabBottomMargin = lp.bottomMargin;
            // Moving down by the height plus the bottom margin takes the FAB fully off screen. A
            // factor of 2 makes the acceleration steeper than the default.
            fab.animate()
                    .translationY(fab.getHeight() + fabBottomMargin)
                    .setInterpolator(new AccelerateInterpolator(2))
                    .start();
        }
    }

    private void hideSearchKeyPad() {
        searchEditViewController.hideKeyPad();
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }


    private void initEmojiFont() {
        // Use a downloadable font for EmojiCompat
        FontRequest fontRequest = new FontRequest(
                "com.google.android.gms.fonts",
                "com.google.android.gms",
                "Noto Color Emoji Compat",
                R.array.com_google_android_gms_fonts_certs);

        // setReplaceAll(true) draws every emoji with the downloaded font, not only those the
        // system font lacks. Both callbacks only log.
        EmojiCompat.init(new FontRequestEmojiCompatConfig(this, fontRequest)
                .setReplaceAll(true)
                .registerInitCallback(new EmojiCompat.InitCallback() {
                    @Override
                    public void onInitialized() {
                        Log.e(getClass().getSimpleName(),
                                "EmojiCompat initialized");
                    }

                    @Override
                    public void onFailed(Throwable throwable) {
                        Log.e(getClass().getSimpleName(),
                                "EmojiCompat initialization failed", throwable);
                    }
                }));
    }


    @Override
    public void addExternalContact() {
        Intent i;
        i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        // The request code tells this pick result apart from the external-call pick (10010).
        startActivityForResult(i, 10009);
    }

    @Override
    public void makeExternalCall() {
        Intent i;
        i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(i, 10010);
    }

    @Override
    public void makeCall(final String description) {
        // ACTION_CALL dials at once and needs the CALL_PHONE permission. The text is used as the
        // number unchanged.
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + description));
        startActivity(intent);
    }

    @Override
    public void makeAudioCall(final Object param) {
        // A Boolean means "call what the dial tab holds". Types other than Boolean, ContactInfo or
        // String are ignored.
        if (param instanceof Boolean)
            getDialTab().ifPresent(DialFragment::makeClickCall);
        else if (param instanceof ContactInfo) {
                MobileApplication.makeAudioCall(this, (ContactInfo) param, false);

        } else if (param instanceof String)
            MobileApplication.makeAudioCall(this, (String) param, false, null);
    }

    private void makeAudioCallFromChat(final SessionInfo sessionInfo) {
        showOutgoingCallPermission(() -> {
                // Runs only from the permission callback. The status sign picks the call path.
                if (sessionInfo.getStatus() < 0)
                    MobileApplication.makeAudioCall(this, sessionInfo, false);
                else ClientSingleton.getClassSingleton().getClientConnector().makeCall(sessionInfo, false);
        });
    }

    @Override
    public void makeVideoCall(final Object param) {
        if (param instanceof ContactInfo)
            AudioCaller.makeVideoCall(this, (ContactInfo) param);
        else
            AudioCaller.makeVideoCall(param.toString());
    }

    private void makeVideoCallFromChat(final SessionInfo sessionInfo) {
            ClientConnector clientConnector = ClientSingleton.getClassSingleton().getClientConnector();
            String callee;
            // With any other party count and a negative status, nothing is called. Statuses other
            // than 0 and 1 are also ignored.
            if (sessionInfo.getStatus() < 0 && sessionInfo.getParties().size() == 1) {
                callee = "";
                // the SIP phone detail of the single party is the video call target
                for (ContactInfo.Detail detail : ((ContactInfo) sessionInfo.getParties().get(0)).getPhoneDetails()) {
                    if (detail.getLabel().equals("SIP")) {
                        callee = detail.getValue().toString();
                        break;
                    }
                }
                // No SIP detail means no call.
                if (!callee.isEmpty())
                    clientConnector.makeVideoCall(callee);
            } else if (sessionInfo.getStatus() == 0 || sessionInfo.getStatus() == 1) {
                AudioCaller.makeVideoCall(this, (ContactInfo) sessionInfo.getParties().get(0));
            }
    }


    public void resumeFrames() {
        LineInfo activeline = ClientSingleton.getClassSingleton().getActiveLine();
        // Nothing is restored while a line is active.
        if(activeline != null)
            return;

        boolean isFirstInstall = ClientSettings.getLocalBoolean("newInstall", true);
        MobileApplication.toLog(TAG, "resumeFrames newInstall=" + isFirstInstall + " loginBlankFragment=" + loginBlankFragment);
        // A first install shows only the login frame and never creates the resume observer.
        if (isFirstInstall)
            initLoginFrame();
        else {
            // onStop disposes the chain and nulls both fields, so the first resume after a stop
            // builds a fresh subject and subscription before emitting.
            if (resumeFrameObserver == null || disposables == null || disposables.isDisposed())
                initOnFramesResumeObserver();
            MobileApplication.toLog(TAG, "resumeFrames onNext");
            resumeFrameObserver.onNext(true);
        }
    }

    private void initOnFramesResumeObserver() {
        MobileApplication.toLog(TAG, "resumeFrames initOnFramesResumeObserver");
        disposables = new CompositeDisposable();
        resumeFrameObserver = PublishSubject.create();
        // debounce(200 ms) folds a burst of resumeFrames() calls into one pass, and switchMap
        // drops a pass still pending when a newer one arrives. Disposing the composite in onStop
        // ends this chain.
        disposables.add(resumeFrameObserver.debounce(200, TimeUnit.MILLISECONDS)
                .switchMap(android -> {
                    MobileApplication.toLog(TAG, "resumeFrames switchMap loginBlankFragment=" + loginBlankFragment + " myViewPager=" + myViewPager);

                    if (myViewPager == null)
                        TimerExecutor.getInstance().runOnUiThread(() -> {
                            // Checked again on the UI thread because the outer null check runs on
                            // the debounce scheduler. Two queued passes must not both build the
                            // pager.
                            if(myViewPager == null) {
                                initViewPager();
                                if (ClientSingleton.getClassSingleton().getActiveLine() == null) {
                                    switchFragment(getCurrentTab());
                                    mainFabVisibility();
                                }

                            }

                            if (loginBlankFragment != null)
                                setProgressBarVisible(0, 8);
                        });

                    refreshSessionLayout();
                    return Observable.just(1);
                })
                .subscribe(i -> {
                    ClientConnector clientConnector = ClientSingleton.getClassSingleton().getClientConnector();
                    // Intent extras are handled in a fixed order: tel-scheme number, then the
                    // active line, then sessionId or contactId. Each handled extra is removed so a
                    // later resume does not repeat it.
                    Intent intent = getIntent();
                    if(intent.hasExtra(Constants.TEL_SCHEME_NUMBER)) {
                        String schemeNumber = getIntent().getStringExtra(Constants.TEL_SCHEME_NUMBER);
                        Log.e(TAG, "schemeNumber " + schemeNumber);
                        // The number stays in the intent until the client is registered, so a
                        // resume before registration retries it.
                        if(schemeNumber != null && ClientSingleton.getClassSingleton().isRegisterred()) {
                            getIntent().removeExtra(Constants.TEL_SCHEME_NUMBER);
                            Log.e(TAG, "schemeNumber getCurrentTab()=" + getCurrentTab());

                            // On the dial tab the number is handed straight to the dial fragment.
                            // Otherwise makeAction switches to tab 4 with it.
                            if(getCurrentTab() != 4)
                                makeAction(0, 4, schemeNumber);
                            else getDialTab().ifPresent(tab -> tab.setSchemeNumber(schemeNumber));
                        }
                    } else if(ClientSingleton.getClassSingleton().getActiveLine() != null) {
                        LineInfo lineInfo = ClientSingleton.getClassSingleton().getActiveLine();
                        // A missing extra counts as false, the same as an explicit false.
                        boolean isCallDropped = intent.hasExtra(Constants.CALL_DROPPED) && intent.getBooleanExtra(Constants.CALL_DROPPED, false);
                        boolean isCallAnswered = intent.hasExtra(Constants.CALL_ANSWERED) && intent.getBooleanExtra(Constants.CALL_ANSWERED, false);

                        if (isCallDropped) {
                            ClientSingleton.getClassSingleton()
                                    .disconnectCall(lineInfo);
                            ClientSingleton.getClassSingleton()
                                    .disconnectLine(lineInfo);
                            getIntent().removeExtra(Constants.CALL_DROPPED);
                        } else if (isCallAnswered && clientConnector != null) {
                            clientConnector.answerCall(lineInfo, false);
                                hasCall(lineInfo);
                            // Another activity is in front, so this instance is brought forward
                            // with REORDER_TO_FRONT rather than a new instance.
                            if(Foreground.currentResumedActivity != null && !Foreground.currentResumedActivity.getClass().getSimpleName().equals(this.getClass().getSimpleName())) {
                                Intent newIntent = new Intent(this, MainActivity.class);
                                newIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                startActivity(newIntent);
                            }
                        }
                        // While a line is active the toolbar, action 7 and pager visibility at the
                        // end are skipped.
                        return;
                    } else if(getIntent().hasExtra("sessionId") || getIntent().hasExtra("contactId")) {
                        if(getIntent().hasExtra("sessionId")) {
                            String sessionId = getIntent().getStringExtra("sessionId");
                            getIntent().removeExtra("sessionId");

                            // This sessionId value opens the system telecom account-enabling
                            // screen after a 300 ms delay instead of a chat.
                            if ("openAndroidAutoProperty".equals(sessionId)) {
                                TimerExecutor.getInstance().setMyAction(() -> {
                                    Intent intent1 = new Intent();
                                    intent1.setComponent(new ComponentName("com.android.server.telecom", "com.android.server.telecom.settings.EnableAccountPreferenceActivity"));
                                    intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent1);
                                }).startWithDelay(300);
                            } else {
                                // A failure to open the chat is dropped, and the tab refresh below
                                // still runs.
                                try {
                                    // an already open chat screen is left as it is
                                    if (!(Foreground.currentResumedActivity instanceof RingotelChatActivity))
                                        openChatBySessionId(sessionId);
                                } catch (Exception ignored) {
                                }
                            }
                        } else if(getIntent() != null && getIntent().hasExtra("contactId")) {
                            // The contactId path returns early, so the toolbar refresh and action
                            // 7 are skipped.
                            openChatByUserId(getIntent().getStringExtra("contactId"));
                            getIntent().removeExtra("contactId");
                            return;
                        }
                    }

                    if(getCurrentTab() != 0)
                        selectToolbarTab();
                    makeAction(7);
                    setViewPagerVisibility();
                }, Throwable::printStackTrace, () -> {}));
    }

}
