/*
 * Builds the app's menu tab: it inflates a fixed layout, picks a light or dark icon for each row,
 * and sends taps on the rows to other screens or to presence changes. The current user's name,
 * presence icon and avatar are read from the client connector on a background thread and applied
 * on the UI thread. updateFragment drives that refresh, and create calls it once after wiring the
 * listeners. Whether the presence row reacts to taps is decided by an Rx chain kept in a
 * CompositeDisposable, which onPause disposes and nulls and which onResume or updateStateChanged
 * recreates. Custom pages from the connector can be turned into extra rows, each opening a URL or
 * a service contact import screen.
 */
package smile.ringotel.it.fragments.fragment_menu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import smile.MainActivity;
import smile.ringotel.it.settings.webview.WebviewActivity;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.MyAction;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.BaseFragment;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.itphone.ContactProfileEditorActivity;
import smile.ringotel.it.fragments.fragment_contacts.importcontacts.ContactBookImportActivity;
import smile.ringotel.it.settings.sipaccounts.SipAccountsActivity;
import smile.ringotel.it.settings.sipaccounts.fragments.classes.ProviderHeader;
import smile.ringotel.it.settings.sipaccounts.registration_it_old_number.RegistrationOldNumberActivity;
import smile.ringotel.it.settings_new.SettingsActivityNew;

/**
 * Acts as the click listener for every menu row, so onClick tells rows apart only by view id.
 */
public class MenuFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set in onAttach by casting the host context; getContext returns this field, so it is null
     * before attach.
     */
    private MainActivity mActivity;
    /**
     * Root of the inflated layout; setState returns early while it is null, and the Rx subscriber
     * and onResume look rows up through it.
     */
    private View mView;
    /**
     * Found in create; updateFragment and updateAvatar skip all avatar work while it is null.
     */
    private AvatarImageView avatarImageView;
    /**
     * Holds the subscription from updateStateChanged; onPause nulls it, so every user checks for
     * null and recreates it first.
     */
    private CompositeDisposable disposable = new CompositeDisposable();
    private PublishSubject<Pair<MyAction, MyAction>> publishSubject;

    /**
     * Creates the fragment without an arguments bundle.
     */
    public static MenuFragment newInstance() {
        return new MenuFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.fragment_tab_menu, container, false);
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // create wires the listeners and ends with updateFragment, so the first name, state and
        // avatar load starts here.
        create(view);
    }

    @Override
    public void onResume() {
        mActivity.setProgressBarVisible(View.VISIBLE, View.GONE);
        // onPause leaves this field null, so a fresh container is needed before updateStateChanged
        // can add to it again.
        if (disposable == null)
            disposable = new CompositeDisposable();

        // reloadView hides llMainView; this is the step that shows it again, so a hidden menu
        // stays hidden until the next resume.
        View mainView = mView.findViewById(R.id.llMainView);
        if (mainView != null && mainView.getVisibility() != View.VISIBLE) {
            mainView.setVisibility(View.VISIBLE);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // Disposing cancels a pending state check, so its main-thread subscriber cannot touch
        // mView after pause; nulling forces a new container on resume.
        if (disposable != null) {
            disposable.dispose();
            disposable.clear();
            disposable = null;
        }
        super.onPause();
    }

    /**
     * Each setSvgToView call picks a raw resource by IS_DARK_THEME; for example, in dark theme
     * ivMenuSip gets "it_menu_phonelist_dark" and in light theme "it_menu_phonelist_light".
     */
    private void create(View view) {
        avatarImageView = view.findViewById(R.id.ivAvatar);

        // The share row is hidden; its icon is still themed below, but no click listener is set
        // for it here.
        view.findViewById(R.id.llMenuShare).setVisibility(View.GONE);
        MobileApplication.setSvgToView(view.findViewById(R.id.ivMenuNewSip), !ClientSingleton.IS_DARK_THEME ?
                ClientSingleton.getClassSingleton().getRawResourceId("it_menu_it_light") :
                ClientSingleton.getClassSingleton().getRawResourceId("it_menu_it_dark"));
        view.findViewById(R.id.llMenuNewSip).setOnClickListener(this);
        MobileApplication.setSvgToView(view.findViewById(R.id.ivMenuOldSip), !ClientSingleton.IS_DARK_THEME ?
                ClientSingleton.getClassSingleton().getRawResourceId("it_menu_connect_light") :
                ClientSingleton.getClassSingleton().getRawResourceId("it_menu_connect_dark"));
        view.findViewById(R.id.llMenuOldSip).setOnClickListener(this);
        MobileApplication.setSvgToView(view.findViewById(R.id.ivMenuSip), !ClientSingleton.IS_DARK_THEME ?
                ClientSingleton.getClassSingleton().getRawResourceId("it_menu_phonelist_light") :
                ClientSingleton.getClassSingleton().getRawResourceId("it_menu_phonelist_dark"));
        view.findViewById(R.id.llMenuSip).setOnClickListener(this);
        MobileApplication.setSvgToView(view.findViewById(R.id.ivMenuSettings), !ClientSingleton.IS_DARK_THEME ?
                ClientSingleton.getClassSingleton().getRawResourceId("it_menu_settings_light") :
                ClientSingleton.getClassSingleton().getRawResourceId("it_menu_settings_dark"));
        MobileApplication.setSvgToView(view.findViewById(R.id.ivMenuPrivatePolicy), !ClientSingleton.IS_DARK_THEME ?
                ClientSingleton.getClassSingleton().getRawResourceId("it_menu_info_light") :
                ClientSingleton.getClassSingleton().getRawResourceId("it_menu_info_dark"));
        MobileApplication.setSvgToView(view.findViewById(R.id.ivMenuProfile), !ClientSingleton.IS_DARK_THEME ?
                ClientSingleton.getClassSingleton().getRawResourceId("it_menu_profile_light") :
                ClientSingleton.getClassSingleton().getRawResourceId("it_menu_profile_dark"));
        MobileApplication.setSvgToView(view.findViewById(R.id.ivMenuShare), !ClientSingleton.IS_DARK_THEME ?
                ClientSingleton.getClassSingleton().getRawResourceId("light_menu_invite") :
                ClientSingleton.getClassSingleton().getRawResourceId("dark_menu_invite"));

        // The exit and change-password rows are hidden, and no listener is set for them here,
        // although onClick still has cases for their ids.
        view.findViewById(R.id.llMenuExit).setVisibility(View.GONE);
        view.findViewById(R.id.llDividerChangePassword).setVisibility(View.GONE);
        view.findViewById(R.id.llChangePassword).setVisibility(View.GONE);

        // In dark theme the dropdown arrow uses the combobox arrow resource instead of
        // "menu_down".
        MobileApplication.setSvgToView(view.findViewById(R.id.ivMenuDown), (!ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("menu_down") : ClientSingleton.getClassSingleton().getRawResourceId("combobox_arrow_night")));
        MobileApplication.setSvgToView(view.findViewById(R.id.ivMenuOnlineScore), (!ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("menu_topup") : ClientSingleton.getClassSingleton().getRawResourceId("menu_topup_night")));
        MobileApplication.toLog(this.getClass().getSimpleName(), "stop init");

        // The presence row is not wired here; updateStateChanged sets its listener only once the
        // connector reports that the state can change.
        view.findViewById(R.id.llMenuOnlineScore).setOnClickListener(this);
        view.findViewById(R.id.llMenuProfile).setOnClickListener(this);
        view.findViewById(R.id.llMenuSettings).setOnClickListener(this);
        view.findViewById(R.id.llMenuPrivatePolicy).setOnClickListener(this);
        // Called last so avatarImageView has already been found; with it still null,
        // updateFragment would return before loading the avatar and the state check.
        updateFragment();
    }

    /**
     * Reads the page list on the calling thread, then inserts the rows on the UI thread at indexes
     * 0 to n-1, so they sit above the existing children of llContentLayout in list order; with two
     * pages, the first lands at index 0 and the second at 1.
     */
    private void loadCustomPages(View view) {
        try {
            final List<HashMap<String, String>> customPages = ClientSingleton.getClassSingleton().getClientConnector().getCustomPages();
            Log.e(getClass().getSimpleName(), "getCustomPages()=" + customPages);
            if (customPages != null) {
                TimerExecutor.getInstance().runOnUiThread(() -> {
                    for (int i = 0; i < customPages.size(); i++) {
                        HashMap<String, String> customPage = customPages.get(i);
                        ((LinearLayout) view.findViewById(R.id.llContentLayout)).addView(getCustomPage(customPage), i);
                    }
                });
            }
        } catch (Throwable e) {
            // Any failure, including a null connector, is only logged and no rows are added.
            ClientSingleton.toLog(getClass().getSimpleName(), "Error 154 : " + e.getMessage());
        }
    }

    /**
     * Runs setState first, which needs only mView, then the avatar load, which needs
     * avatarImageView, and last updateStateChanged.
     */
    @Override
    public void updateFragment() {
        setState();

        // Returning here also skips updateStateChanged, so the presence row gets no listener until
        // avatarImageView exists.
        if (avatarImageView == null)
            return;

        // User info is fetched off the UI thread. A cached avatar bitmap is preferred; without
        // one, setObjectInfo lets the view render from the contact itself.
        TimerExecutor.getInstance().start(() -> {
            ContactInfo contactInfo = ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false);
            if (contactInfo != null) {
                Bitmap bitmap = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(contactInfo.getUserID());
                if (bitmap != null) {
                    TimerExecutor.getInstance().runOnUiThread(() -> avatarImageView.setBitmap(bitmap));
                } else {
                    TimerExecutor.getInstance().runOnUiThread(() -> avatarImageView.setObjectInfo(contactInfo));
                }
                Log.e(getClass().getSimpleName(), "contactInfo=" + contactInfo + " contactInfo.hasAvatar()=" + contactInfo.hasAvatar() + " avatarImageView=" + avatarImageView.getVisibility());
            }
        });
        updateStateChanged();
    }

    /**
     * Decides on the connector scheduler whether the presence row may open the state popup, then
     * applies the answer on the main thread.
     */
    private void updateStateChanged() {
        if (ClientSingleton.getClassSingleton().getClientConnector() == null)
            return;

        if (disposable == null)
            disposable = new CompositeDisposable();

        // If user info is null, the chain emits nothing, so the subscriber never runs and the row
        // keeps whatever listener or flags it already had.
        disposable.add(Observable.just(true)
                .observeOn(ClientSingleton.getClassSingleton().getMyScheduler())
                .doOnError(Throwable::printStackTrace)
                .flatMap(aBoolean -> {
                    // Starts as true, so if canChangeState throws, the row is still treated as
                    // changeable.
                    boolean canChangeState = true;
                    try {
                        if (ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false) == null) {
                            return Observable.empty();
                        } else {
                            canChangeState = ClientSingleton.getClassSingleton().getClientConnector().canChangeState();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.e(getClass().getSimpleName(), "canChangeState =" + canChangeState);
                    return Observable.just(canChangeState);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(canChange -> {
                    // setOnClickListener also makes the view clickable again, so a later true
                    // result undoes an earlier false one, except for the hidden arrow.
                    if (canChange) {
                        mView.findViewById(R.id.llMenuState).setOnClickListener(this);
                    } else {
                        // When the state cannot change, the row stops taking clicks and focus, and
                        // the dropdown arrow is hidden with its foreground cleared.
                        mView.findViewById(R.id.llMenuState).setClickable(false);
                        mView.findViewById(R.id.llMenuState).setFocusable(false);
                        mView.findViewById(R.id.ivMenuDown).setVisibility(View.GONE);
                        mView.findViewById(R.id.ivMenuDown).setForeground(null);
                    }
                }));
    }

    /**
     * Reads user info on the calling thread and always uses setObjectInfo, without the cached
     * bitmap that updateFragment prefers.
     */
    public void updateAvatar() {
        if (avatarImageView != null) {
            ContactInfo contactInfo = ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false);
            TimerExecutor.getInstance().runOnUiThread(() -> avatarImageView.setObjectInfo(contactInfo));
        }
    }

    /**
     * Fetches user info in the background and, only when it is present, updates the presence icon,
     * the presence label and the contact name on the UI thread.
     */
    public void setState() {
        if (mView == null)
            return;

        TimerExecutor.getInstance().start(() -> {
            ContactInfo contactInfo = ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false);
            if (contactInfo != null) {
                TimerExecutor.getInstance().runOnUiThread(() -> {
                    // A value of 0 from MobileApplication shows the offline icon and label
                    // regardless of the state stored in contactInfo.
                    int userState = MobileApplication.getUserState();
                    if (userState == 0) {
                        MobileApplication.setSvgToView(((MyImageView)mView.findViewById(R.id.ivMenuState)),
                                !ClientSingleton.IS_DARK_THEME ?
                                        ClientSingleton.getClassSingleton().getRawResourceId("it_status_offline") :
                                        ClientSingleton.getClassSingleton().getRawResourceId("it_status_offline_night"));

                        String labelState = MobileApplication.getResourceStateString(0);
                        ((TextView) mView.findViewById(R.id.tvMenuUserState)).setText(labelState);
                    } else {
                        // States 3, 6, 7 and 8 get the busy icon, 2 gets the away icon and any
                        // other value gets the online icon; for example, state 7 in dark theme
                        // shows "it_status_busy_night", and the label comes from
                        // getResourceStateString(7).
                        boolean isBusy = (contactInfo.getState() == 6 ||
                                contactInfo.getState() == 7 ||
                                contactInfo.getState() == 8 ||
                                contactInfo.getState() == 3);
                        MobileApplication.setSvgToView(((MyImageView)mView.findViewById(R.id.ivMenuState)),
                                isBusy ? (!ClientSingleton.IS_DARK_THEME ?
                                        ClientSingleton.getClassSingleton().getRawResourceId("it_status_busy") :
                                        ClientSingleton.getClassSingleton().getRawResourceId("it_status_busy_night")) :
                                        (contactInfo.getState() == 2 ? (!ClientSingleton.IS_DARK_THEME ?
                                                ClientSingleton.getClassSingleton().getRawResourceId("it_status_away") :
                                                ClientSingleton.getClassSingleton().getRawResourceId("it_status_away_night")) :
                                                (!ClientSingleton.IS_DARK_THEME ?
                                                        ClientSingleton.getClassSingleton().getRawResourceId("it_status_online") :
                                                        ClientSingleton.getClassSingleton().getRawResourceId("it_status_online_night"))));

                        String labelState = MobileApplication.getResourceStateString(contactInfo.getState());
                        ((TextView) mView.findViewById(R.id.tvMenuUserState)).setText(labelState);
                    }

                    ((TextView) mView.findViewById(R.id.tvContactName)).setText(contactInfo.toString());
                });
            }
        });
    }

    /**
     * Shows a themed popup anchored on the presence row; titles and icons for online and busy come
     * from state codes 1 and 3 through MobileApplication.
     */
    private void setStates() {
        MainActivity activity = getMainActivity();
        ContextThemeWrapper ctw = new ContextThemeWrapper(activity, R.style.PopupMenu);
        final PopupMenu popup = new PopupMenu(ctw, mView.findViewById(R.id.llMenuState));

        popup.getMenuInflater().inflate(R.menu.state_menu, popup.getMenu());
        popup.getMenu().findItem(R.id.action_state_online).setTitle(MobileApplication.getResourceStateString(1));

        Bitmap onlineBitmap = MobileApplication.getImageCache().getResourceStateBitmap(1);
        BitmapDrawable onlineDrawable = new BitmapDrawable(activity.getResources(), onlineBitmap);
        popup.getMenu().findItem(R.id.action_state_online).setIcon(onlineDrawable);

        popup.getMenu().findItem(R.id.action_state_busy).setTitle(MobileApplication.getResourceStateString(3));
        Bitmap busyBitmap = MobileApplication.getImageCache().getResourceStateBitmap(3);
        BitmapDrawable busyDrawable = new BitmapDrawable(activity.getResources(), busyBitmap);
        popup.getMenu().findItem(R.id.action_state_busy).setIcon(busyDrawable);

        // With the away item hidden, its handler case that sends 2 cannot be reached from this
        // popup.
        popup.getMenu().findItem(R.id.action_state_away).setVisible(false);

        // Each handled item sends its state code with an empty string and dismisses the popup;
        // returning true marks every click as consumed, including unmatched ids.
        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.action_state_online:
                    SendRequest.setState(activity, 1, "");
                    popup.dismiss();
                    break;
                case R.id.action_state_busy:
                    SendRequest.setState(activity, 3, "");
                    popup.dismiss();
                    break;
                case R.id.action_state_away:
                    SendRequest.setState(activity, 2, "");
                    popup.dismiss();
                    break;
            }
            return true;
        });
        popup.show();
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = getMainActivity();
        switch (v.getId()) {
            case R.id.llMenuSip:
                activity.startActivity(new Intent(activity, SipAccountsActivity.class));
                break;
            case R.id.llMenuNewSip: {
                Intent intent = new Intent(activity, SipAccountsActivity.class);
                // Opens the same screen as llMenuSip but with the CurrentSIPEditMode extra set to
                // 2.
                intent.putExtra("CurrentSIPEditMode", 2);
                activity.startActivity(intent);
                break;
            }
            case R.id.llMenuOldSip:
                this.connectPhoneNumber();
                break;
            case R.id.llMenuShare: {
                onShareClick("https://app.example/download");
                break;
            }
            // Tapping this row does nothing, although create sets a listener for it.
            case R.id.llMenuOnlineScore: {
                break;
            }
            case R.id.llMenuProfile: {
                Intent intent = new Intent(activity, ContactProfileEditorActivity.class);
                // Opens the profile editor for the user's own id; the result comes back to the
                // activity under request code 10004.
                intent.putExtra("contactId", ClientSingleton.getClassSingleton().getClientConnector().getUserId());
                intent.putExtra("isMyProfile", true);
                activity.startActivityForResult(intent, 10004);
                break;
            }
            case R.id.llMenuExit: {
                try {
                    activity.onExitDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case R.id.llChangePassword: {
                activity.startActivity(new Intent(activity, ChangePasswordActivity.class));
                break;
            }
            case R.id.llMenuState:
                // The popup opens only when user info exists, MobileApplication reports a nonzero
                // state, and there is no active line; otherwise the tap is ignored.
                ContactInfo contactInfo = ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false);
                if (contactInfo != null && MobileApplication.getUserState() != 0 && ClientSingleton.getClassSingleton().getActiveLine() == null) {
                    this.setStates();
                }
                break;
            case R.id.ivMenuDown: {
                // Loads the light "menu_down" bitmap whatever the theme, and looks the arrow up in
                // the activity rather than in mView; create sets no listener for this id.
                Bitmap bitmap = MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("menu_down"), false);
                if (bitmap != null) {
                    ((MyImageView) activity.findViewById(R.id.ivMenuDown)).setImageBitmap(bitmap);
                }
                break;
            }
            case R.id.llMenuSettings: {
                Intent intent = new Intent(activity, SettingsActivityNew.class);
                intent.putExtra("isLoginSetting", false);
                // Request code 10014 is also used by openServiceContacts, so the result handler
                // cannot tell these two apart by code alone.
                activity.startActivityForResult(intent, MainActivity.SETTING_ACTIVITY_REQUEST);
                break;
            }
            case R.id.llMenuPrivatePolicy: {
                // PDF links, or the keyOpenUrlInExternalBrowser setting, go to an external viewer;
                // for example, a URL ending in ".PDF" matches because the check lowercases first.
                // Any other URL opens WebviewActivity with the policy flags.
                String url = activity.getString(ClientSingleton.getClassSingleton().getStringResourceId("url_privacy"));
                if ((url != null && !url.isEmpty() && url.toLowerCase().endsWith(".pdf"))
                        || ClientSettings.getLocalBoolean("keyOpenUrlInExternalBrowser")) {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url)));
                    } catch (Exception e) {
                        // Failing to start the viewer, for example when no app handles the URI, is
                        // only logged.
                        ClientSingleton.toLog(this.getClass().getSimpleName(), "Error llMenuPrivatePolicy : " + e.getMessage());
                    }
                } else {
                    Intent intent = new Intent(activity, WebviewActivity.class);
                    intent.putExtra("policy", true);
                    intent.putExtra("isWithCustomClient", true);
                    activity.startActivity(intent);
                }
                break;
            }
        }
    }

    /**
     * Opens the old-number registration screen once for each provider whose id equals the fixed
     * id, so two matching entries start it twice; a null list or a null id ends the loop through
     * the catch.
     */
    private void connectPhoneNumber() {
        try {
            final List<Map<String, Object>> maps = ClientSingleton.getClassSingleton().getClientConnector().getProviders();
            MobileApplication.toLog(this.getClass().getSimpleName(), "connectPhoneNUmber =" + maps);
            for (int i = 0; i < maps.size(); i++) {
                Map<String, Object> map = maps.get(i);
                ProviderHeader providerHeader = new ProviderHeader(map);
                if (providerHeader.id.equals("intertelecom")) {
                    Intent intent = new Intent(getContext(), RegistrationOldNumberActivity.class);
                    intent.putExtra("providerHeader", providerHeader);
                    getMainActivity().startActivity(intent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a chooser over every activity that takes text/plain ACTION_SEND. Each handler is
     * repackaged as a LabeledIntent with an explicit component and its own label and icon, and
     * handlers whose package contains "android.email" are not added to that list.
     */
    public void onShareClick(String URL) {
        final MainActivity activity = this.getMainActivity();
        final Resources res = activity.getResources();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("message/rfc822");

        PackageManager pm = activity.getPackageManager();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        // The chooser's base intent carries no extras; the prepared LabeledIntents passed as
        // EXTRA_INITIAL_INTENTS carry the link text.
        Intent openInChooser = Intent.createChooser(sendIntent, res.getString(R.string.app_name));
        List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
        List<LabeledIntent> intentList = new ArrayList<>();
        for (int i = 0; i < resInfo.size(); i++) {
            // Repackage each share target in a LabeledIntent
            ResolveInfo ri = resInfo.get(i);
            Log.e(getClass().getSimpleName(), "ri.activityInfo.name=" + ri.activityInfo.packageName);
            String packageName = ri.activityInfo.packageName;
            if (packageName.contains("android.email")) {
                intent.setPackage(packageName);
                intent.putExtra(Intent.EXTRA_SUBJECT, res.getString(ClientSingleton.getClassSingleton().getStringResourceId("menu_share_link")));
                intent.putExtra(Intent.EXTRA_TEXT, URL);
            } else {
                Intent itemIntent = new Intent();
                itemIntent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                itemIntent.setAction(Intent.ACTION_SEND);
                itemIntent.setType("text/plain");
                // Packages containing "android.gm" get the share label as the subject and the bare
                // URL as the text; all others get a single text of the label, a colon, a newline
                // and the URL.
                if (packageName.contains("android.gm")) {
                    itemIntent.putExtra(Intent.EXTRA_SUBJECT, res.getString(ClientSingleton.getClassSingleton().getStringResourceId("menu_share_link")));
                    itemIntent.putExtra(Intent.EXTRA_TEXT, URL);
                } else {
                    itemIntent.putExtra(Intent.EXTRA_TEXT, res.getString(ClientSingleton.getClassSingleton().getStringResourceId("menu_share_link")) + ":\n" + URL);
                }
                intentList.add(new LabeledIntent(itemIntent, packageName, ri.loadLabel(pm), ri.icon));
            }
        }

        // Converted to an array because EXTRA_INITIAL_INTENTS takes a Parcelable array.
        LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);
        // Add extra intents
        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        activity.startActivity(openInChooser);
    }

    /**
     * The tag prefers "url" over "serviceid", and the title prefers "title" over "name"; for a map
     * with only serviceid and name, the tag is the service id, the title is the name, and the icon
     * is "menu_phone_contacts". The result is a vertical wrapper holding a clickable row of an
     * icon cell and a text, followed by a divider.
     */
    private LinearLayout getCustomPage(HashMap<String, String> customPage) {
        String tag = customPage.containsKey("url") ? customPage.get("url") : customPage.get("serviceid");
        String titleName = customPage.get(customPage.containsKey("title") ? "title" : "name");
        LinearLayout llLayout = new LinearLayout(getContext());
        llLayout.setOrientation(LinearLayout.VERTICAL);
        llLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout llNewLine = new LinearLayout(getContext());
        llNewLine.setTag(tag);
        llNewLine.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.item_line_height)));
        llNewLine.setClickable(true);
        llNewLine.setFocusable(true);
        llNewLine.setOrientation(LinearLayout.HORIZONTAL);
        TypedValue outValue = new TypedValue();
        // Resolves the theme's selectableItemBackground so the row shows the standard touch
        // feedback as its foreground.
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        llNewLine.setForeground(ContextCompat.getDrawable(getContext(), outValue.resourceId));

        LinearLayout llImageLayout = new LinearLayout(getContext());
        llImageLayout.setLayoutParams(new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.image_menu_width), LinearLayout.LayoutParams.MATCH_PARENT));
        llImageLayout.setGravity(Gravity.CENTER);
        MyImageView ivImage = new MyImageView(getContext());
        ivImage.setLayoutParams(new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.avatar_image_size), (int) getResources().getDimension(R.dimen.avatar_image_size)));
        // The presence of a "url" key alone decides the icon, just as it decides the click action
        // below.
        MobileApplication.setSvgToView(ivImage, (ClientSingleton.getClassSingleton().getRawResourceId(customPage.containsKey("url") ? "custom_webview" : "menu_phone_contacts")));

        TextView textView = new TextView(getContext());
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        textView.setTextColor(ContextCompat.getColor(getContext(), ((ClientSingleton.getClassSingleton().getColorResourceId("item_title")))));
        textView.setTextSize(16.0f);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setText(titleName);

        llImageLayout.addView(ivImage);
        llNewLine.addView(llImageLayout);
        llNewLine.addView(textView);

        llLayout.addView(llNewLine);

        LinearLayout llDivider = new LinearLayout(getContext());
        // The divider is a fixed 5 pixels high, not density-scaled, with weight 1.
        llDivider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 5, 1.0f));
        llDivider.setBackgroundColor(ContextCompat.getColor(getContext(), (ClientSingleton.getClassSingleton().getColorResourceId("dividerColor"))));
        llLayout.addView(llDivider);

        // For url pages, any exception from openUrl falls back to openServiceContacts, with the
        // URL passed as the service id. Service pages always go to openServiceContacts.
        llNewLine.setOnClickListener(view -> {
            if (customPage.containsKey("url")) {
                try {
                    MobileApplication.openUrl(tag);
                } catch (Exception e) {
                    openServiceContacts(tag, titleName);
                }
            } else {
                openServiceContacts(tag, titleName);
            }
        });
        return llLayout;
    }

    /**
     * Opens the contact import screen for the given service id and title, with the withDownLoad
     * flag set.
     */
    private void openServiceContacts(String id, String title) {
        MainActivity activity = this.getMainActivity();
        Intent intent = new Intent(activity, ContactBookImportActivity.class);
        intent.putExtra("withDownLoad", true);
        intent.putExtra("serviceId", id);
        intent.putExtra("title", title);
        activity.startActivityForResult(intent, 10014);
    }

    /**
     * Multiplies a dimension, already in pixels, by scaledDensity; for example, 16 px at a
     * scaledDensity of 2 gives 32.
     */
    private float getInSp(int res) {
        return getResources().getDimension(res) * getResources().getDisplayMetrics().scaledDensity;
    }

    @Override
    public boolean isItemsListEmpty() {
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is not a MainActivity.
        mActivity = (MainActivity) context;
    }

    @Override
    public void reloadView() {
        if (mView != null) {
            View mainView = mView.findViewById(R.id.llMainView);
            if (mainView != null) {
                mainView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void clearCachedValues() {
    }

    @Override
    public Context getContext() {
        return mActivity;
    }
}
