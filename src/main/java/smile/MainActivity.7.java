package smile;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import androidx.viewpager2.widget.ViewPager2;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import smile.android.api.activity.PermissionCameraCallback;
import smile.android.api.activity.PermissionExtRequestCallback;
import smile.android.api.activity.PermissionRequestCallback;
import smile.android.api.audio.interfaces.AudioCallInterface;
import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.MyAction;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.ViewPager2Adapter;
import smile.ringotel.it.fragments.BaseFragment;
import smile.ringotel.it.fragments.fragment_calls.CallsFragment;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.ContactsFragment;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.IContactGroupInterface;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.ServicesContact;
import smile.ringotel.it.fragments.fragment_dial.DialFragment;
import smile.ringotel.it.fragments.fragment_menu.MenuFragment;
import smile.ringotel.it.fragments.fragment_sessions.SessionsFragment;
import smile.ringotel.it.fragments.fragment_speed_dial.SpeedDialFragment;
import smile.ringotel.it.fragments.fragment_speed_dial.utils.OnSpeedDialFragmentInteractionListener;
import smile.ringotel.it.registration.ringophone.LoginFragment;
import smile.ringotel.it.search.SearchEditViewController;

@SuppressWarnings("SameParameterValue")
public class MainActivity extends ServicesContact implements
    SessionsFragment.OnListFragmentInteractionListener,
    IContactGroupInterface,
    PermissionExtRequestCallback,
    PermissionRequestCallback,
    PermissionCameraCallback,
    AudioCallInterface,
    LoginFragment.OnFragmentInteractionListener,
    OnSpeedDialFragmentInteractionListener {

    /**
     * The hash code tells activity instances apart in the log.
     */
    private final String TAG = "MainActivity hc." + hashCode();

    private boolean isChangeOrientation;
    private Disposable disposable;

    private MyViewPager myViewPager;
    private SearchEditViewController searchEditViewController;

    private void openChatByAction(String userId){
        try {
            MobileApplication.toLog(TAG, "openChatByAction userId="+userId);
            // If no chat is open for this user, a session is fetched for the contact and opened.
            // Any failure, including an unknown user, is only printed.
            boolean isOpen = openChatByUserId(userId);
            MobileApplication.toLog(TAG, "openChatByAction isOpen="+isOpen);
            if (!isOpen) {
                ContactInfo contactInfo = ClientSingleton.getClassSingleton().getContactByUserId(userId);
                SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getClientConnector().getSession(contactInfo);
                MobileApplication.toLog(TAG, "openChatByAction SessionInfo="+ sessionInfo +" sessionInfo.getSessionId()="+ sessionInfo.getSessionId());
                openChatWithSessionInfo(sessionInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private final Handler mSwitchTabHandler;

    /**
     * The tab switch runs through the handler, so callers on any thread queue it in order on that
     * handler's looper.
     */
    public void makeAction(int switchTab) {
        Message message = mSwitchTabHandler.obtainMessage();
        message.arg1 = switchTab;
        mSwitchTabHandler.sendMessage(message);
    }

    /**
     * arg2 carries the tab type, which the handler reads along with arg1.
     */
    public void makeAction(int switchTab, int tabType) {
        Message message = mSwitchTabHandler.obtainMessage();
        message.arg1 = switchTab;
        message.arg2 = tabType;
        mSwitchTabHandler.sendMessage(message);
    }

    /**
     * strVar travels in message.obj, for example a scheme number for the dial tab.
     */
    public void makeAction(int switchTab, int tabType, String strVar) {
        Message message = mSwitchTabHandler.obtainMessage();
        message.arg1 = switchTab;
        message.arg2 = tabType;
        message.obj = strVar;
        mSwitchTabHandler.sendMessage(message);
    }


    private int mCurrentFragment;
    private boolean isCompactSearchViewMode;
    private LoginFragment loginBlankFragment;

    public int getCurrentTab() {
        return mCurrentFragment;
    }

    private void setCurrentTab(int tabNumber) {
        mCurrentFragment = tabNumber;
    }

    private void onSwitchTabsAction(int position) {
        onSwitchTabsAction(position, null);
    }

    private void onSwitchTabsAction(int position, String schemeNumber) {
        Log.e(this.getClass().getSimpleName(), "onSwitchTabsAction isSearchLayoutVisibility=" + isSearchLayoutVisibility + " isChangeOrientation=" + isChangeOrientation);
        // While the search layout is open and a rotation is in progress, tab switches are ignored.
        // This drops the page callbacks fired by the setCurrentItem calls in
        // onConfigurationChangedAction. The flag is cleared 500 ms after the rotation.
        if (this.isSearchLayoutVisibility && this.isChangeOrientation) {
            return;
        }
        // Any tab switch closes the top and bottom action bars together with the session list's
        // button actions.
        if (findViewById(R.id.rlBottomActions).getVisibility() != View.GONE) {
            findViewById(R.id.rlBottomActions).setVisibility(View.GONE);
            findViewById(R.id.rlTopActions).setVisibility(View.GONE);
            getSessionsTab().ifPresent(BaseFragment::hideRlButtonActions);
        }
        setCurrentTab(position);
        setupTabIcons();
        Log.e(this.getClass().getSimpleName(), "onSwitchTabsAction isSearchLayoutVisibility=" + isSearchLayoutVisibility + " getCurrentTab=" + getCurrentTab() + " schemeNumber=" + schemeNumber);
        if (isSearchLayoutVisibility) {
            setSearchVisibility(View.GONE);
        } else {
            // The dial tab (4) is never refreshed through updateFragment.
            if (position != 4) {
                getMyViewPager().updateFragment(position);
            }
        }
        // Opening the calls tab clears the missed-call indication off the UI thread. Failures are
        // ignored.
        if (position == 3) {
            TimerExecutor.getInstance().start(()->{
                try {
                    ClientSingleton.getClassSingleton().getClientConnector().clearMissedCallsIndication();
                } catch (Exception e) {
                }
            });
            Log.e(this.getClass().getSimpleName(), "onSwitchTabsAction position=" + position + " getCurrentTab=" + getCurrentTab() + " (position == CALLS_TAB)=" + (position == 3));
        } else if (position == 4 && schemeNumber != null) {
            Optional<DialFragment> dialFragment = getDialTab();
            if (!dialFragment.isPresent()) {
                dialFragment = getMyViewPager().createDialTab();
            }

            Log.e(this.getClass().getSimpleName(), "onSwitchTabsAction dialFragment="+dialFragment+" schemeNumber="+ schemeNumber);

            dialFragment.ifPresent(dial -> {
                switchFragment(4);
                makeAction(8, 8);
                TimerExecutor.getInstance().setMyAction(()->dial.setSchemeNumber(schemeNumber)).startWithDelay(100);
            });
        }
    }

    private void actionUpdateFrames() {
        // Lists are not rebuilt while a search query is entered, so the filtered results stay on
        // screen.
        if (!this.searchEditViewController.getText().isEmpty()) {
            return;
        }
        int currentFragment = this.getCurrentTab();
        // Tab indices are fixed throughout this class: 0 menu, 1 contacts, 2 sessions, 3 calls, 4
        // dial, 5 speed dial.
        if (currentFragment == 1) {
            this.getContactsTab().ifPresent(contactsFragment -> {
                contactsFragment.updateContactList();
                contactsFragment.refreshView();
            });
        } else if (currentFragment == 2) {
            this.getSessionsTab().ifPresent(sessionsFragment -> {
                sessionsFragment.updateSessionInfoList("notify");
                sessionsFragment.refreshView();
            });
        } else if (currentFragment == 3) {
            this.getCallsTab().ifPresent(callsFragment -> {
                callsFragment.setCallsItems();
                callsFragment.refreshView();
            });
        }
    }

    private void initBroadcastReceiver() {

        IntentFilter intentFilter = new IntentFilter(IntentConstants.CLIENT_STATE_CHANGED);

        intentFilter.addAction(IntentConstants.CONTACT_STATUS_CHANGED);
        intentFilter.addAction(IntentConstants.CONTACT_STATE_CHANGED);
        intentFilter.addAction(IntentConstants.CONTACT_ADDED);
        intentFilter.addAction(IntentConstants.CONTACT_REMOVED);
        intentFilter.addAction(IntentConstants.MESSAGES_LOADED);
        intentFilter.addAction(IntentConstants.MESSAGE_RECEIVED);
        intentFilter.addAction(IntentConstants.REMOVED_MESSAGE);
        intentFilter.addAction(IntentConstants.UPDATED_MESSAGE);
        intentFilter.addAction(IntentConstants.SESSION_REMOVED);
        intentFilter.addAction(IntentConstants.SESSION_CREATED);
        intentFilter.addAction(IntentConstants.SESSION_UPDATED);
        intentFilter.addAction(IntentConstants.SESSIONS_EVENT);
        intentFilter.addAction(IntentConstants.CONTACT_IMAGE_CHANGED);

        intentFilter.addAction(IntentConstants.REGISTERED_APP);
        intentFilter.addAction(IntentConstants.NOT_REGISTERED_APP);
        intentFilter.addAction(IntentConstants.INIT_OK);
        intentFilter.addAction(IntentConstants.INIT_ERROR);

        intentFilter.addAction(IntentConstants.CALL_MESSAGE_RECEIVED);

        intentFilter.addAction(IntentConstants.GROUP_LIST_CHANGED);

        intentFilter.addAction("add_assistant_line");
        intentFilter.addAction("remove_assistant_line");

        intentFilter.addAction(Constants.VIDEOCALL_OFF);
        intentFilter.addAction(Constants.START_LOGIN);
        intentFilter.addAction(Constants.PUSHSTARTED_INIT_OK);

        intentFilter.addAction(Constants.SESSION_CLEARE);
        intentFilter.addAction(Constants.CALL_REPORT);
        intentFilter.addAction(Constants.RELOAD_CONTACTS);

        intentFilter.addAction(Constants.OPEN_SESSION);

        intentFilter.addAction(Constants.CHECK_NEW_MESSAGES);
        intentFilter.addAction(Constants.IMAGE_LOAD);
        intentFilter.addAction(Constants.DATA_LOADED);
        intentFilter.addAction("switchToSessions");
        intentFilter.addAction(Constants.ON_BACK_PRESSED);
        intentFilter.addAction(Constants.ON_SET_CALL_INFO);
        intentFilter.addAction(IntentConstants.SEARCH_UPDATED);

        mainActivityBroadcastReceiver = new MainActivityBroadcastReceiver();

        // The exported-flag overload exists from API 33. RECEIVER_NOT_EXPORTED limits delivery to
        // broadcasts from this app.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mainActivityBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mainActivityBroadcastReceiver, intentFilter);
        }

        // These flags are set only after registration has succeeded.
        isLoginBroadcastReceived = true;

        ClientSingleton.isMainBroadcastRegistered = true;

        // If setSendRegistrationBroadcast throws, initEmojiFont is skipped and the error is
        // swallowed.
        try {
            ClientSingleton.getClassSingleton().setSendRegistrationBroadcast(true);

            ClientSingleton.toLog(TAG, "initBroadcastReceiver");

            initEmojiFont();

        } catch (Exception e) {
        }
    }


    private boolean isSearchLayoutVisibility;

    private void printIntentsSet(Bundle bundle) {

        if (bundle == null) {
            Log.e(TAG, "printIntentsSet bundle is null");
            return;
        }
        // Each extra is logged as key and value. A null bundle is logged and skipped.
        bundle.keySet().forEach(key -> Log.e(TAG, "printIntentsSet key=" + key + " value" + bundle.get(key)));
    }

    private void onAction(MyAction myAction) {
        // The action runs after 50 ms on the computation scheduler, not the UI thread, so it must
        // post any view work itself. Each call replaces the stored disposable.
        disposable = Single.timer(50, TimeUnit.MILLISECONDS, Schedulers.computation())
            .doOnError(e -> ClientSingleton.errorToLog(e))
            .subscribe(
                duration -> {
                    myAction.execute();
                    disposable.dispose();
                }, Throwable::printStackTrace
            );
    }

    /**
     * Synchronized so that concurrent callers share one pager. A second instance would replace the
     * views in ll_view_pager.
     */
    public synchronized MyViewPager getMyViewPager() {
        if (this.myViewPager == null) {
            this.myViewPager = new MyViewPager();
        }
        return this.myViewPager;
    }

    @Override
    public String getInputTextFromSearchEditText() {
        return this.searchEditViewController.getText();
    }

    @Override
    public boolean isCompactSearchViewMode() {
        return this.isCompactSearchViewMode;
    }

    public void setCompactSearchViewMode(boolean compactSearchViewMode) {
        this.isCompactSearchViewMode = compactSearchViewMode;
    }

    public void showImageFileChooser() {
        showPicMediaChooser();
    }

    /**
     * Owns the ViewPager2 inside ll_view_pager and its adapter, and resolves the tab fragments by
     * index.
     */
    class MyViewPager {
        private final ViewPager2 viewPager2;
        private final ViewPager2Adapter viewPager2Adapter;

        public MyViewPager() {
            this.viewPager2 = new ViewPager2(MainActivity.this);
            this.viewPager2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // A limit of 6 keeps every page (indices 0 to 5) alive, so the index-based tab getters
            // can find fragments that are not on screen.
            this.viewPager2.setOffscreenPageLimit(6);
            this.viewPager2Adapter = new ViewPager2Adapter(MainActivity.this);

            // Views are attached on the UI thread because this constructor can run from
            // getMyViewPager on any thread.
            TimerExecutor.getInstance().runOnUiThread(() -> {
                ((LinearLayout) findViewById(R.id.ll_view_pager)).removeAllViews();
                ((LinearLayout) findViewById(R.id.ll_view_pager)).addView(this.viewPager2);
                this.viewPager2.setAdapter(this.viewPager2Adapter);
                this.viewPager2.setCurrentItem(getCurrentTab(), true);
            });

            // The page callback is registered only after 1000 ms. Page selections before that,
            // including the initial setCurrentItem above, do not reach onSwitchTabsAction.
            TimerExecutor.getInstance().setMyAction(()->{
                this.viewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                    @Override
                    public void onPageSelected(int position) {
                        ClientSingleton.toLog(TAG, "OnPageChangeCallback position=" + position+" currentFragment="+getCurrentTab());
                        super.onPageSelected(position);
                        // Tab handling is posted to the UI thread because it changes view
                        // visibility.
                        TimerExecutor.getInstance().runOnUiThread(() -> onSwitchTabsAction(position));
                        // Selecting the contacts tab shows the contact permission message 200 ms
                        // later, with loadContactBook as its callback.
                        if (position == 1) {
                            TimerExecutor.getInstance().setMyAction(() -> showContactPermissionMessage(1, MainActivity.this::loadContactBook)).startWithDelay(200);
                        }
                    }
                });
            }).startWithDelay(1000);

        }

        public void setPagingEnabled(boolean isEnabled) {
            this.viewPager2.setUserInputEnabled(isEnabled);
        }

        public void setOffscreenPageLimit(int limit) {
            this.viewPager2.setOffscreenPageLimit(limit);
        }

        public Optional<SessionsFragment> getSessionsTab() {
            // The result is empty until the adapter holds a fragment at this index. The cast
            // relies on the fixed index-to-type mapping.
            var fragment = this.viewPager2Adapter.getCurrentItem(2);
            if (fragment == null) {
                return Optional.empty();
            }
            return Optional.of((SessionsFragment) fragment);
        }

        public Optional<CallsFragment> getCallsTab() {
            var fragment = this.viewPager2Adapter.getCurrentItem(3);
            if (fragment == null) {
                return Optional.empty();
            }
            return Optional.of((CallsFragment) fragment);
        }

        public Optional<ContactsFragment> getContactsTab() {
            var fragment = this.viewPager2Adapter.getCurrentItem(1);
            if (fragment == null) {
                return Optional.empty();
            }
            return Optional.of((ContactsFragment) fragment);
        }

        public Optional<SpeedDialFragment> getSpeedDialTab() {
            var fragment = this.viewPager2Adapter.getCurrentItem(5);
            if (fragment == null) {
                return Optional.empty();
            }
            return Optional.of((SpeedDialFragment) fragment);
        }

        public Optional<DialFragment> getDialTab() {
            var fragment = this.viewPager2Adapter.getCurrentItem(4);
            if (fragment == null) {
                return Optional.empty();
            }
            return Optional.of((DialFragment) fragment);
        }

        public Optional<MenuFragment> getMenuTab() {
            var fragment = this.viewPager2Adapter.getCurrentItem(0);
            if (fragment == null) {
                return Optional.empty();
            }
            return Optional.of((MenuFragment) fragment);
        }

        public void setCurrentItem(int position) {
            TimerExecutor.getInstance().runOnUiThread(() -> {
                ClientSingleton.toLog(TAG, "OnPageChangeCallback setCurrentItem position=" + position+" currentFragment="+getCurrentTab());
                // The move is posted to the UI thread and is not animated.
                this.viewPager2.setCurrentItem(position, false);
            });
        }

        public void updateFragment(int position) {
            this.viewPager2Adapter.updateFragment(position);
        }

        public void keyBoardWasDown() {
            this.viewPager2Adapter.keyBoardWasDown(getCurrentTab());
        }

        public Optional<DialFragment> createDialTab() {
            // Optional.of throws if the adapter returns null for index 4.
            return Optional.of((DialFragment) this.viewPager2Adapter.createFragment(4));
        }
    }

    @Override
    public void onConfigurationChangedAction(Configuration newConfig) {
        ClientSingleton.toLog(TAG, "OrientationEventListener onOrientationChanged  display rotation = "+getWindowManager().getDefaultDisplay().getRotation()+" screen size = "+ClientApplication.SCREEN_WIDTH+"x"+ClientApplication.SCREEN_HEIGHT);
        // Marks a rotation only when search is open, since that is the only case
        // onSwitchTabsAction checks.
        if (this.isSearchLayoutVisibility) {
            this.isChangeOrientation = true;
        }
        // While the login fragment exists, only it handles the rotation. The tab pages and call
        // layout are left alone.
        if (this.loginBlankFragment != null) {
            this.loginBlankFragment.onChangeDisplayOrientation();
        } else {
            // The call layout is updated only when there is an active line.
            if (getCallLayout() != null && ClientSingleton.getClassSingleton().getActiveLine() != null) {
                this.getCallLayout().onChangeDisplayOrientation();
            }

            int currentFragment = getCurrentTab();
            // Moves to the previous page and back, for example tab 3 to 2 to 3; tab 0 stays on 0.
            // Both moves are posted to the UI thread in that order, and the dial tab gets the
            // rotation call in between.
            getMyViewPager().setCurrentItem(Math.max(getCurrentTab() - 1, 0));
            this.getDialTab().ifPresent(DialFragment::onChangeDisplayOrientation);
            getMyViewPager().setCurrentItem(currentFragment);

            if (this.isSearchLayoutVisibility) {
                this.searchEditViewController.keyBoardDown();
            }
            // After 500 ms tab switches are accepted again, and any non-empty search query is
            // reapplied to the rebuilt lists.
            TimerExecutor.getInstance().setMyAction(() -> {
                this.isChangeOrientation = false;
                if (!this.searchEditViewController.getText().isEmpty()) {
                    this.searchEditViewController.refreshLists(this.searchEditViewController.getText());
                }
            }).startWithDelay(500L);
            Log.e(this.getClass().getSimpleName(), "new width = " + ClientSingleton.getApplicationContext().getResources().getDisplayMetrics().widthPixels + " new height = " + ClientSingleton.getApplicationContext().getResources().getDisplayMetrics().heightPixels);
        }

        // Backgrounds are updated on every rotation, with or without the login fragment.
        onChangeDisplayOrientation();
    }

    private void onChangeDisplayOrientation() {
        ImageView imageView = getLandscapeProgressBarBackground();
        RelativeLayout progressBarView = findViewById(R.id.mainProgressBar);
        setBackground(progressBarView, imageView);
        imageView = getLandscapeViewPagerBackground();
        RelativeLayout viewPagerView = findViewById(R.id.llViewPager);
        setBackground(viewPagerView, imageView);
    }

    private void setBackground(RelativeLayout progressBarView, ImageView imageView) {

        if (progressBarView != null) {
            // Old children tagged "background" are removed before the image is added again.
            for (int i = 0; i < progressBarView.getChildCount(); i++) {
                if ("background".equals(progressBarView.getChildAt(i).getTag())) {
                    progressBarView.removeViewAt(i);
                }
            }
            // The background image is shown only outside portrait orientation
            if (ClientSingleton.getClassSingleton().getDisplayOrientation() != Configuration.ORIENTATION_PORTRAIT) {
                // The image goes in at index 0, so it is drawn behind the other children.
                progressBarView.addView(imageView, 0);
            }
        }
    }

    private ImageView landscapeProgressBarBackgroundImage;

    public ImageView getLandscapeProgressBarBackground() {
        if (this.landscapeProgressBarBackgroundImage == null) {
            this.landscapeProgressBarBackgroundImage = ClientSingleton.getClassSingleton().getImageCache().getBackgroundImageView("android_login_background_h");
        }
        return this.landscapeProgressBarBackgroundImage;
    }

    private ImageView landscapeViewPagerBackgroundImage;

    /**
     * This view is separate from the progress bar one. An ImageView can have only one parent, so
     * each container needs its own view even though both load the same image.
     */
    public ImageView getLandscapeViewPagerBackground() {
        if (this.landscapeViewPagerBackgroundImage == null) {
            this.landscapeViewPagerBackgroundImage = ClientSingleton.getClassSingleton().getImageCache().getBackgroundImageView("android_login_background_h");
        }
        return this.landscapeViewPagerBackgroundImage;
    }


    private MainActivityBroadcastReceiver mainActivityBroadcastReceiver;

    public boolean isLoginBroadcastReceived;

    public void setProgressBarVisible(int position, int visibility) {

    }

    @Override
    public void sendLocation() {
    }

    @Override
    public void openCamera() {
    }

    @Override
    public void openGallery() {
    }

    @Override
    public void getMobileCallLog() {
    }

    @Override
    public void openFileChooser() {
    }

    @Override
    public void openMessageRecorder() {
    }

    @Override
    public void loadContactBook() {
    }

    @Override
    public void sendSms(String phoneNumber) {
    }

    @Override
    public void onListLongPressed(SessionInfo sessionInfo) {

    }

    public void showViews(FloatingActionButton speedDialButton) {

    }

    private static void onInitLoginFrameClick(View view) {
    }

    public void preventClicks(View view) {
    }
}
