package smile;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import smile.android.api.activity.PermissionCameraCallback;
import smile.android.api.activity.PermissionExtRequestCallback;
import smile.android.api.activity.PermissionRequestCallback;
import smile.android.api.audio.interfaces.AudioCallInterface;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.ContactsFragment;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.IContactGroupInterface;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.ServicesContact;
import smile.ringotel.it.fragments.fragment_sessions.SessionsFragment;
import smile.ringotel.it.fragments.fragment_speed_dial.addspeeddialcontact.AddSpeedDialContactActivity;
import smile.ringotel.it.fragments.fragment_speed_dial.utils.OnSpeedDialFragmentInteractionListener;
import smile.ringotel.it.registration.ringophone.LoginFragment;
import smile.ringotel.it.search.SearchEditViewController;

public class MainActivity extends ServicesContact implements SessionsFragment.OnListFragmentInteractionListener, IContactGroupInterface, PermissionExtRequestCallback, PermissionRequestCallback, PermissionCameraCallback, AudioCallInterface, LoginFragment.OnFragmentInteractionListener, OnSpeedDialFragmentInteractionListener{
    /**
     * The hash code tells apart the log lines of different instances of this activity that are
     * alive at the same time.
     */
    private final String TAG = "MainActivity hc." + hashCode();

    private Toolbar mToolbar;


    private int currentMenu;//menu/ext menu/empty menu


    private boolean isSearchLayoutVisibility;

    /**
     * These icons are decoded once, when the class is first loaded, and all instances share them.
     * ClientSingleton must therefore resolve raw resource ids before this class is first touched.
     */
    private final static Bitmap ic_keypad = ImageCache.getSvgImage(ClientSingleton.getClassSingleton().getRawResourceId( "ic_keypad"));
    private final static Bitmap ic_chat_white = ImageCache.getSvgImage(ClientSingleton.getClassSingleton().getRawResourceId( "ic_chat_white"));
    private final static Bitmap ic_plus_white = ImageCache.getSvgImage(ClientSingleton.getClassSingleton().getRawResourceId( "ic_plus_white"));

    private MyImageView ivSpeedDialTab,
            ivContactsTab,
            ivSessionsTab,
            ivMenuTab;
    private TextView tvParkingCount,tvNewMessages,tvExNewMessages;
    private SearchEditViewController searchEditViewController;

    @Override
    protected void onNewIntent(Intent intent) {

        MobileApplication.toLog(TAG, "---------------------------------------"+System.currentTimeMillis()+": onNewIntent ClientSingleton.isRegistered="+ClientSingleton.getClassSingleton().isRegisterred()+ "\nAppCompatDelegate.getDefaultNightMode()="+AppCompatDelegate.getDefaultNightMode());
        // The night mode is changed only when it differs from the theme, because AppCompat
        // recreates running activities whenever the default night mode changes.
        if(ClientSingleton.IS_DARK_THEME){
            if(AppCompatDelegate.getDefaultNightMode()!=AppCompatDelegate.MODE_NIGHT_YES)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }else{
            if(AppCompatDelegate.getDefaultNightMode()!=AppCompatDelegate.MODE_NIGHT_NO)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        if (intent != null) {
            checkSchemeData(intent);
            // onNewIntent does not replace getIntent(), so the ids are copied into the stored
            // intent where later code reads them. Absent extras leave the earlier values in place.
            if (intent.hasExtra("sessionId"))
                getIntent().putExtra("sessionId", intent.getStringExtra("sessionId"));
            if (intent.hasExtra("contactId"))
                getIntent().putExtra("contactId", intent.getStringExtra("contactId"));
        }
        // From here on the singleton works through this instance.
        ClientSingleton.getClassSingleton().setContext(this);
        if (ClientSingleton.getClassSingleton().getActiveLine() != null)
            ClientSingleton.getClassSingleton().wakeupDeviceIfBackground();
        printIntentsSet(intent.getExtras());
        super.onNewIntent(intent);
    }


    private void initSearchField() {
        {
            MobileApplication.setSvgToView(findViewById(R.id.ibExitSearch),!ClientSingleton.IS_DARK_THEME?ClientSingleton.getClassSingleton().getRawResourceId( "nav_back"): ClientSingleton.getClassSingleton().getRawResourceId( "ic_nav_back"));
        }
        llExitSearch = findViewById(R.id.llExitSearch);

        llExitSearch.setOnClickListener(v -> makeAction(8,8));
    }

    private LinearLayout llExitSearch;

    private void initComponents() {
        // mToolbar marks that setup has already run, so repeated calls do nothing.
        if (mToolbar != null) return;
        mToolbar = findViewById(R.id.main_toolbar);


        TimerExecutor.getInstance().runOnUiThread(() -> {
            setSupportActionBar(mToolbar);

            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            initMainFab();
            findViewById(R.id.search_line).setVisibility(View.GONE);
        });

        // Filters are 0 = all, 1 = users, 2 = contacts. The list is refreshed only when the
        // contacts fragment exists.
        findViewById(R.id.tvFilterAll).setOnClickListener(v -> {
            selectCurrentFilter(0);
            getContactsTab().ifPresent(ContactsFragment::updateContactList );
        });
        findViewById(R.id.tvFilterUsers).setOnClickListener(v -> {
            selectCurrentFilter(1);
            getContactsTab().ifPresent(ContactsFragment::updateContactList);
        });
        findViewById(R.id.tvFilterContacts).setOnClickListener(v -> {
            selectCurrentFilter(2);
            getContactsTab().ifPresent(ContactsFragment::updateContactList);
        });

        findViewById(R.id.rlBottomActions).setOnClickListener(v -> {//save from touch events
        });
        findViewById(R.id.rlTopActions).setOnClickListener(v -> {//save from touch events
        });
        // A missing string resource leaves the label unchanged and does not abort setup.
        try{
        ((TextView)findViewById(R.id.tvAction)).setText(ClientSingleton.getClassSingleton().getStringResourceId( "rquested_contact"));}catch (Exception e){}
        // The result returns to onActivityResult under request code 10017, so the handler must use
        // the same number.
        findViewById(R.id.tvAction).setOnClickListener(v -> startActivityForResult(new Intent(this,AddSpeedDialContactActivity.class),10017));


        MobileApplication.toLog(TAG, "------- start init --------- currentFragment="+(getCurrentTab()));

        selectBottomTab();
        selectToolbarTab();
        initTabs();
        isSearchLayoutVisibility = false;

    }


    /**
     * Shows the bottom layout only after user info is available. The check runs off the UI thread
     * and the view change is posted back to it. This does nothing if the layout or the connector
     * is missing.
     */
    private void setBottomLayoutVisibility(int visibility) {
        RelativeLayout rlBottomLayout = findViewById(R.id.bottomLayout);
        if(rlBottomLayout!=null && ClientSingleton.getClassSingleton().getClientConnector()!=null) {
            TimerExecutor.getInstance().start(()->{
                if(ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false)!=null && rlBottomLayout.getVisibility() != visibility)
                    TimerExecutor.getInstance().runOnUiThread(()->rlBottomLayout.setVisibility(visibility));
            });
        }
    }

    /**
     * Tab numbers match initTabs: 0 menu, 1 contacts, 2 sessions, 3 calls, 4 dial, 5 speed dial.
     * On tab 0 the button does nothing.
     */
    private void initMainFab() {
        FloatingActionButton mainFab = findViewById(R.id.fabMain);
        mainFab.setImageBitmap(ic_keypad);
        mainFab.setImageDrawable(null);
        mainFab.setOnClickListener(v -> {

            switch (getCurrentTab()){
                case 0:
                    break;
                case 1:
                    getContactsTab().ifPresent(ContactsFragment::fabOnClickAction);
                    break;
                case 2:
                    setRlButtonActionsVisibility(View.VISIBLE);
                    break;

            }

        });

    }

    /**
     * Only tabs 2 and 1 have action buttons. Any other tab is ignored.
     */
    private void setRlButtonActionsVisibility(int visibility) {
        if(getCurrentTab()==2){
            getSessionsTab().ifPresent(fragment -> fragment.setRlButtonActionsVisibility(visibility));
        }else if(getCurrentTab()==1){
            getContactsTab().ifPresent(fragment -> fragment.setRlButtonActionsVisibility(visibility));
        }
    }

    private void initTabs() {
        {
            View view = findViewById(R.id.tab_contacts_indicator);
            ivContactsTab = view.findViewById(R.id.ivContactsTab);
            tvParkingCount= view.findViewById(R.id.tvParkingCount);
            view.setOnClickListener(v -> switchFragment(1));
        }
        {
            View viewTabSpeedDial = findViewById(R.id.tab_speed_dial_indicator);
            // The speed dial tab is always hidden, so switchFragment(5) is never reached through
            // this view.
            TimerExecutor.getInstance().runOnUiThread(() -> {
                viewTabSpeedDial.setVisibility(View.GONE);
            });
        }
        {
            View view = findViewById(R.id.tab_calls_indicator);
            tvExNewMessages = view.findViewById(R.id.tvExNewMessages);
            // The badge is hidden at once. The server-side clear runs in the background, and its
            // exceptions are swallowed so a missing connector cannot break the tab switch.
            view.setOnClickListener(v -> {
                if(tvExNewMessages!=null)
                    tvExNewMessages.setVisibility(View.GONE);
                switchFragment(3);
                TimerExecutor.getInstance().start(() -> {
                    try {ClientSingleton.getClassSingleton().getClientConnector().clearMissedCallsIndication();}catch (Exception e){}
                });
            });
        }
        {
            View view = findViewById(R.id.tab_dial_indicator);
            view.setOnClickListener(v -> switchFragment(4));
        }
        {
            View view = findViewById(R.id.tab_session_indicator);

            tvNewMessages = view.findViewById(R.id.tvNewMessages);
            ivSessionsTab = view.findViewById(R.id.ivSessionsTab);
            view.setOnClickListener(v -> switchFragment(2));
        }
        {
            View view = findViewById(R.id.tab_menu_indicator);
            ivMenuTab = view.findViewById(R.id.ivMenuTab);
            view.setOnClickListener(v -> switchFragment(0));
        }

        MobileApplication.setSvgToView(ivMenuTab, ClientSingleton.getClassSingleton().getRawResourceId( "tab_menu_grey"));


    }

    private void onSpeedDialIndicatorClick(View v) {
        switchFragment(5);
        return;

    }

    /**
     * Tab views are created on first use. Icons are refreshed only when selectedFragment differs
     * from the current tab.
     */
    private void setupTabIcons(int selectedFragment) {
            if(ivContactsTab==null )
                initTabs();
        if(getCurrentTab()!=selectedFragment)
            setupTabIcons();
    }

    private void setupTabIcons() {
            selectToolbarTab();
            selectBottomTab();
            mainFabVisibility();

        MobileApplication.toLog(TAG, "setupTabIcons done currentFragment="+(getCurrentTab()));
    }

    private void mainFabVisibility() {
            mainFabVisibility(getCurrentTab());
    }
    /**
     * Tabs 0, 3, 4 and 5 never show the FAB.
     */
    private void mainFabVisibility(int currentTabNumber) {
        if (currentTabNumber == 0 || currentTabNumber==5 || currentTabNumber==4 || currentTabNumber==3)
            setMainFabVisibility(View.GONE);
        else
            setMainFabVisibility(View.VISIBLE);
    }
    private int mainFabVisibility;
    public void setMainFabVisibility(int visibility) {

        try {
            // While only the progress layout is inflated there is no FAB to update, so the method
            // returns.
            if (findViewById(R.id.mainProgressBar) != null && findViewById(R.id.fabMain) == null)
                return;
        }catch (Exception e){
            return;
        }

        // Search mode always hides the FAB, whatever the caller asked for.
        if (isSearchLayoutVisibility)
            visibility = View.GONE;
        int currentTabNumber = getCurrentTab();
        // On tabs without a FAB the top and bottom action borders are hidden as well, and the
        // remembered state becomes GONE.
        if (currentTabNumber == 0 || currentTabNumber==5 || currentTabNumber==4 || currentTabNumber==3) {
            TimerExecutor.getInstance().runOnUiThread(() -> {
                if (findViewById(R.id.fabMain).getVisibility() != View.GONE)
                    findViewById(R.id.fabMain).setVisibility(View.GONE);
                setBordersVisibility(View.GONE);
            });
            mainFabVisibility = View.GONE;
            return;
        }
        // On the sessions tab the FAB starts a chat or an SMS. It is hidden once connected if
        // neither is available. A failed check leaves the requested visibility.
        if (currentTabNumber == 2) {
            try{
                if (ClientSingleton.getClassSingleton().getClientConnector() != null && !MobileApplication.canChat() && !MobileApplication.hasSMSTrunks()) {
                    visibility = View.GONE;
                }
            } catch (Exception e) {
            }

        }
        final int visibilityToSet = visibility;
        // If the request matches the remembered state but the view is not visible, the view is
        // shown again without touching the field.
        if (mainFabVisibility == visibility && visibilityToSet == View.VISIBLE && findViewById(R.id.fabMain).getVisibility() != View.VISIBLE) {
            TimerExecutor.getInstance().runOnUiThread(()-> {
                setFabActionButton(currentTabNumber);
                findViewById(R.id.fabMain).setVisibility(visibilityToSet);

            });
        }else {
            // The posted task reads the field when it runs, not now, so a later call made before
            // it runs decides the final visibility.
            mainFabVisibility = visibility;
            TimerExecutor.getInstance().runOnUiThread(() -> {
                setFabActionButton(currentTabNumber);
                findViewById(R.id.fabMain).setVisibility(mainFabVisibility);

            });
        }

    }
    public void setBordersVisibility(int visibility){
        findViewById(R.id.rlBottomActions).setVisibility(visibility);
        findViewById(R.id.rlTopActions).setVisibility(visibility);
    }
    /**
     * Icon by tab: 1 = plus, 2 = chat, any other = keypad.
     */
    private void setFabActionButton(int currentTabNumber){
        ((FloatingActionButton) findViewById(R.id.fabMain)).setImageBitmap(currentTabNumber==1?ic_plus_white:currentTabNumber==2? ic_chat_white:ic_keypad);

    }

    private void selectBottomTab() {
        TimerExecutor.getInstance().runOnUiThread(() -> {
            try {

                int currentTab = getCurrentTab();

                MobileApplication.setSvgToView(ivContactsTab, currentTab == 1 ?
                        (!ClientSingleton.IS_DARK_THEME ?ClientSingleton.getClassSingleton().getRawResourceId("tab_contacts_white") :
                                ClientSingleton.getClassSingleton().getRawResourceId("tab_contacts_white_night")) :

                        ClientSingleton.getClassSingleton().getRawResourceId( "tab_contacts_grey"));
                MobileApplication.setSvgToView(ivSessionsTab, currentTab == 2 ?
                        (!ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("tab_chat_on") :
                                ClientSingleton.getClassSingleton().getRawResourceId("tab_chat_on_night")) :
                        ClientSingleton.getClassSingleton().getRawResourceId("tab_chat_off"));
                if(ivSpeedDialTab!=null)
                    MobileApplication.setSvgToView(ivSpeedDialTab, currentTab == 5 ?
                        ClientSingleton.getClassSingleton().getRawResourceId( "tab_speeddial_on") :
                            ClientSingleton.getClassSingleton().getRawResourceId( "tab_speeddial_off"));

                // Builds whose package name passes this check use an alternate colour for the
                // selected tab text.
                int color=R.color.tabTextColor;
                if (ClientSingleton.getApplicationContext().getPackageName().contains("sipharmony")) {
                    color = R.color.tabTextColor1;
                }
                ((TextView) findViewById(R.id.tvDialTab)).setTextColor(ContextCompat.getColor(this, currentTab == 4 ? color : R.color.tabTextColor50White));
                ((TextView) findViewById(R.id.tvContactsTab)).setTextColor(ContextCompat.getColor(this, currentTab == 1 ? color : R.color.tabTextColor50White));
                ((TextView) findViewById(R.id.tvSessionsTab)).setTextColor(ContextCompat.getColor(this, currentTab == 2 ? color : R.color.tabTextColor50White));
                ((TextView) findViewById(R.id.tvCallsTab)).setTextColor(ContextCompat.getColor(this, currentTab == 3 ? color : R.color.tabTextColor50White));
                ((TextView) findViewById(R.id.tvSpeedDialTab)).setTextColor(ContextCompat.getColor(this, currentTab == 5 ? color : R.color.tabTextColor50White));
                // The bottom bar is revealed only once, 100 ms later on the GUI thread, together
                // with the status bar colour.
                if (findViewById(R.id.bottomLLLayout).getVisibility() != View.VISIBLE) {
                    TimerExecutor.getInstance().setMyAction(() -> {
                        setBottomLayoutVisibility(View.VISIBLE);
                        findViewById(R.id.bottomLLLayout).setVisibility(View.VISIBLE);
                        super.setStatusBarColor(true);
                    }).startWithDelayInGUIThread(100);
                }
                setDialPadTabAndTitle();
                setCallsPadTabAndTitle();
                setMenuTabIcon();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

    }

    private void setMenuTabIcon(){
        int currentTab = getCurrentTab();

        MobileApplication.setSvgToView(ivMenuTab, currentTab == 0 ?
                (ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("tab_menu_white") : ClientSingleton.getClassSingleton().getRawResourceId("tab_menu_white_night")) :
                ClientSingleton.getClassSingleton().getRawResourceId("tab_menu_grey"));
    }

    private String externalTitle;


    /**
     * Sets the toolbar title and currentMenu for the current tab. invalidateOptionsMenu makes the
     * options menu be rebuilt from currentMenu.
     */
    public void selectToolbarTab() {


        TimerExecutor.getInstance().runOnUiThread(
                () -> {
                    int currentTab = getCurrentTab();


                    if(searchEditViewController!=null)
                        searchEditViewController.setHint();
                    if (currentTab == 0) {
                        currentMenu = R.menu.empty_menu;
                        ((TextView) findViewById(R.id.tvUserName)).setText(ClientSingleton.getClassSingleton().getStringResourceId("action_manu"));
                    } else if (currentTab == 4) {
                        currentMenu = R.menu.menu_main;
                        ((TextView) findViewById(R.id.tvUserName)).setText(ClientSingleton.getClassSingleton().getStringResourceId("tab_dial"));
                    } else if (currentTab == 5) {
                        ((TextView) findViewById(R.id.tvUserName)).setText(ClientSingleton.getClassSingleton().getStringResourceId("speed_dial_title"));
                        currentMenu = R.menu.empty_menu;
                    } else if (currentTab == 3) {
                        // With channels the calls tab gets the extended menu. Both variants show
                        // externalTitle.
                        if (ClientSingleton.getClassSingleton().isWithChannels()) {
                            currentMenu = R.menu.menu_main_calls_ext;
                            ((TextView) findViewById(R.id.tvUserName)).setText(externalTitle);
                        } else {
                            currentMenu = R.menu.menu_main_calls;
                            ((TextView) findViewById(R.id.tvUserName)).setText(externalTitle);
                        }
                        MobileApplication.toLog(TAG, "ClientSingleton.getClassSingleton().isWithChannels()=" + ClientSingleton.getClassSingleton().isWithChannels()+" title="+externalTitle);
                    } else {
                        ((TextView) findViewById(R.id.tvUserName)).setText(currentTab == 1 ? getString(ClientSingleton.getClassSingleton().getStringResourceId("toolbar_title_contacts")) : getString(ClientSingleton.getClassSingleton().getStringResourceId("toolbar_title_history")));
                        currentMenu = R.menu.menu_main;
                        invalidateOptionsMenu();
                    }
                    if (currentTab == 5) {
                        findViewById(R.id.tvAction).setVisibility(View.VISIBLE);

                    } else {
                        findViewById(R.id.tvAction).setVisibility(View.GONE);
                    }

                    invalidateOptionsMenu();
                    // The connection-lost label is looked up only after the toolbar has been
                    // initialised.
                    if (mToolbar != null)
                        tvConnectionLost = findViewById(R.id.tvConnectionLost);

                });

    }

    private TextView tvConnectionLost;

}
