/*
 * Static helpers that route screens, calls, contact lists and settings through the process-wide
 * ClientSingleton and its client connector, so callers rarely touch the singleton directly. Shared
 * static state ties the methods together. The analytics objects are created by
 * startGoogleAnalytics, and setChildActivity only reports screens once both exist. The call
 * helpers remember the calling context, which showLastCalledActivity later brings back.
 * setEmailAddressesMap fills the profile-to-signature map in the background. The contact helpers
 * build Java stream predicates from singleton status codes, then filter and sort the singleton's
 * contact stream.
 */
package smile.ringotel.it;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.audio.AudioCaller;
import smile.android.api.audio.call.phonecallnative.PhoneCallManager;
import smile.android.api.audio.call.phonecallnative.PhoneCallReceiver;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.receivers.SensorRestarterBroadcastReceiver;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.itphone.ContactProfileViewerActivity;
import smile.ringotel.it.fragments.fragment_sessions.createsession.AddItemObject;

public class MobileApplication {

    /**
     * Both stay null until the delayed task in startGoogleAnalytics assigns them; every reporting
     * path checks both before use.
     */
    private static GoogleAnalytics sAnalytics;
    private static Tracker sTracker;

    public static ClientSingleton getInstance() {
        return ClientSingleton.getClassSingleton();
    }

    public static String getApplicationString(int resourceId){
        return getInstance().getResources().getString(resourceId);
    }

    public static Resources getApplicationResources(){
        return getInstance().getResources();
    }

    /**
     * Set by each context-taking makeAudioCall overload and read only by showLastCalledActivity;
     * being static, it keeps the last calling context referenced until the next call replaces it.
     */
    private static Context lastCalledContext;

    public static int lastCallViewVisibility = ViewGroup.GONE;

    /**
     * Reports on a fresh thread so the caller is not blocked. Nothing is sent until
     * startGoogleAnalytics has created both analytics objects. A null activity reports a stop
     * instead of a screen view.
     */
    public static void setChildActivity(final Activity activity){
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (sAnalytics != null && sTracker != null) {
                    if (activity != null) {
                        sAnalytics.reportActivityStart(activity);
                        sTracker.setScreenName(activity.getClass().getSimpleName());
                        sTracker.send(new HitBuilders.ScreenViewBuilder().build());
                    } else sAnalytics.reportActivityStop(activity);
                }
            }
        }).start();
    }

    public static void setMainActivity(PermissionRequestActivity activity){getInstance().setContext(activity);}
    private final Hashtable<String, Drawable> types = new Hashtable();
    private final List<ContactInfo> parsel = new ArrayList<>();
    /**
     * The contact is handed over through the singleton rather than the Intent; only the resolved
     * user id travels as the "contactId" extra. The result returns to the caller's
     * onActivityResult under request code 10004.
     */
    public static void callViewProfile(Activity activity, ContactInfo contactInfo){
        getInstance().setObjectParsel(contactInfo);
        Intent intent =  new Intent(activity, ContactProfileViewerActivity.class);

        intent.putExtra("contactId", ClientSingleton.getClassSingleton().getUserID(contactInfo));
        activity.startActivityForResult(intent, 10004);
    }

    /**
     * Does nothing unless the local "newInstall" flag is true. Otherwise one timer task runs after
     * 9000 ms and creates the analytics instance and tracker if missing. It wraps the current
     * default uncaught-exception handler in an ExceptionReporter, then reports the given activity
     * as a screen.
     */
    public static void startGoogleAnalytics(final Activity activity) {
        if (false == ClientSettings.getLocalBoolean("newInstall"))
            return;
        Timer timer = new Timer(); // analytics is initialised with a delay
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (sAnalytics == null) {
                        sAnalytics = GoogleAnalytics.getInstance(ClientSingleton.getApplicationContext());
                        sAnalytics.setDryRun(false);
                    }

                    // The tracker and exception handler are installed only once, so repeated calls
                    // do not stack ExceptionReporter wrappers around each other.
                    if ((sTracker == null) && (sAnalytics != null)) {
                        sTracker = sAnalytics.newTracker(R.xml.app_tracker);
                        // The previous default handler is passed in, so the reporter forwards each
                        // uncaught exception to it after reporting.
                        ExceptionReporter myHandler = new ExceptionReporter(sTracker, Thread.getDefaultUncaughtExceptionHandler(), activity);
                        myHandler.setExceptionParser(new AnalyticsExceptionParser());
                        Thread.setDefaultUncaughtExceptionHandler(myHandler);
                    }

                    ClientSingleton.toLog(TAG_LOG, "initiate Tracker sAnalytics=" + sAnalytics + "\nTracker=" + sTracker);


                } catch (Exception e) {
                    e.printStackTrace();
                }


                if (sAnalytics != null && sTracker!=null)
                    if (activity!=null){
                        sAnalytics.reportActivityStart(activity);
                        sTracker.setScreenName(activity.getClass().getSimpleName());
                        sTracker.send(new HitBuilders.ScreenViewBuilder().build());
                    }else{
                        sAnalytics.reportActivityStop(activity);
                    }
                // Cancelling and purging the one-shot timer lets its background thread end instead
                // of idling after the single run.
                this.cancel();
                timer.cancel();
                timer.purge();
            }
        }, 9000);
    }

    /**
     * Maps a numeric state to a lower-cased label from string resources. The starting value makes
     * any state outside 0–8 read as "online". States 0 and 4 share "notregistered", and 6, 7 and 8
     * share "state_busy_label"; for example, 7 yields the lower-cased busy label.
     */
    public static String getResourceStateString(final int state) {
        int resId = ClientSingleton.getClassSingleton().getStringResourceId("online");
        switch (state) {
            case 0:
                resId = ClientSingleton.getClassSingleton().getStringResourceId("notregistered");
                break;
            case 1:
                resId = ClientSingleton.getClassSingleton().getStringResourceId("online");
                break;
            case 2:
                resId = ClientSingleton.getClassSingleton().getStringResourceId("away");
                break;
            case 3:
                resId = ClientSingleton.getClassSingleton().getStringResourceId("busy");
                break;
            case 4:
                resId = ClientSingleton.getClassSingleton().getStringResourceId("notregistered");
                break;
            case 5:
                resId = ClientSingleton.getClassSingleton().getStringResourceId("transfer");
                break;
            case 6:
            case 7:
            case 8:
                resId = ClientSingleton.getClassSingleton().getStringResourceId("state_busy_label");
                break;
            default:
                break;
        }
        return ClientSingleton.getApplicationContext().getString(resId).toLowerCase();
    }

    /**
     * Resolves a line's session in three steps. First, the line's own session id is looked up in
     * the singleton's registry. Failing that, the connector is asked for a session matching the
     * line's contacts. Failing that, the line's original session object is returned, which may
     * itself be null.
     */
    public static SessionInfo getSessionInfo(LineInfo lineInfo) {
        SessionInfo sessionInfo = lineInfo.getSessionInfo();
        if (sessionInfo != null) {
            String sessionId = sessionInfo.getSessionId();
            if (sessionId != null) {
                sessionInfo = ClientSingleton.getClassSingleton().getSessionInfo(sessionId);
                if (sessionInfo != null) return sessionInfo;
            }
        }
        // The contacts are copied into a new list before the connector sees them, so the lookup
        // works on a snapshot rather than the line's own collection.
        List<ContactInfo> contacts = new ArrayList<>(lineInfo.getContacts());
        try{
            sessionInfo = ClientSingleton.getClassSingleton().getClientConnector().getSession(contacts);
        }catch(Exception ex){}
        return (null == sessionInfo) ? lineInfo.getSessionInfo() : sessionInfo;
    }

    public static String TAG_LOG = "smile.client.SEND_LOG";

    /**
     * Works on a background thread because PackageManager calls can be slow. The receiver is
     * switched on only when it is explicitly disabled; a default or enabled state is left
     * untouched. DONT_KILL_APP keeps the running process alive across the change.
     */
    public static void setPhoneCallReceiverEnable(final Context context){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    ComponentName componentCallReceiver = new ComponentName(context, PhoneCallReceiver.class);
                    int status = context.getPackageManager().getComponentEnabledSetting(componentCallReceiver);
                    ClientSingleton.toLog("MobileApplication", "componentCallReceiver=" + componentCallReceiver +  " status="+status);
                    if (status == PackageManager.COMPONENT_ENABLED_STATE_DISABLED){
                        context.getPackageManager().setComponentEnabledSetting(componentCallReceiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                    }
                    // Reads the setting again after the possible change, so the log shows the
                    // state actually in effect.
                    ClientSingleton.toLog("MobileApplication", "PhoneCallReceiver state: "
                            + (MobileApplication.getInstance().getPackageManager().getComponentEnabledSetting(componentCallReceiver)
                            == PackageManager.COMPONENT_ENABLED_STATE_DISABLED ? "disabled" : "enabled"));
                } catch (Exception e) {e.printStackTrace();}
            }
        }).start();
    }

    public static void toLog(final String tag, final String message) {
        ClientSingleton.toLog(tag, message);
    }

    public static void errorToLog(final Exception e) {
        ClientSingleton.errorToLog(e);
    }

    public static ImageCache getImageCache() {
        return getInstance().getImageCache();
    }

    /**
     * Each context-taking call overload records the context first, so showLastCalledActivity can
     * return to the screen that started the call.
     */
    public static void makeAudioCall(final Context context, final SessionInfo sessionInfo, boolean isVideoCall) {
        lastCalledContext = context;
        AudioCaller.makeAudioCall(context, sessionInfo, isVideoCall);
    }

    public static void makeAudioCall(Context context, final ContactInfo contactInfo, boolean isVideoCall) {
        lastCalledContext = context;
        AudioCaller.makeAudioCall(context, contactInfo, isVideoCall);
    }

    public static void makeAudioCall(final Context context, final String direct, boolean isVideo, String settings) {
        lastCalledContext = context;
        AudioCaller.makeAudioCall(context, direct, isVideo, settings);
    }

    public static void makeAudioCallWithAllTrunks(final Context context, final String phoneNumber){
        lastCalledContext = context;
        AudioCaller.makeAudioCall(context, phoneNumber);
    }

    /**
     * Unlike the overloads above, this dials through the connector directly and records no
     * context.
     */
    public static void makeAudioCall(final String direct){
        ClientSingleton.toLog(TAG_LOG, "make speed dial call=" + direct);
        ClientSingleton.getClassSingleton().getClientConnector().makeCall(direct);
    }

    public static void makeGSMCall(final String direct){
        ClientSingleton.toLog(TAG_LOG, "make speed dial call by gsm=" + direct);
        AudioCaller.makeGSMCall(new StringBuilder(direct));
    }

    /**
     * Acts only when the recorded context's class has the simple name PRGroupSessionInfoActivity.
     * REORDER_TO_FRONT brings that existing activity forward instead of stacking a new copy.
     */
    public static void showLastCalledActivity(){
        if (null != lastCalledContext && "PRGroupSessionInfoActivity".equals(lastCalledContext.getClass().getSimpleName())) {
            Intent intent = new Intent(lastCalledContext, lastCalledContext.getClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            lastCalledContext.startActivity(intent);
        }
    }

    /**
     * The number is registered with PhoneCallManager before the dialer opens. ACTION_DIAL only
     * prefills the system dialer and does not place the call. NEW_TASK is required because the
     * start goes through the application context, not an activity.
     */
    public static void makeEmergencyCall(String message) {
        ClientSingleton.toLog(TAG_LOG, "makeEmergencyCall by gsm=" + message);
        PhoneCallManager.getInstance().setOutgoingGSMRCall(message);
        Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
        phoneIntent.setData(Uri.parse("tel:" + message));
        phoneIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ClientSingleton.getApplicationContext().startActivity(phoneIntent);
    }

    public static void makeAudioCall(final ContactInfo contactInfo){
        ClientSingleton.toLog(TAG_LOG, "make parking call=" + contactInfo);
        ClientSingleton.getClassSingleton().getClientConnector().makeCall(contactInfo);
    }

    /**
     * Filled by setEmailAddressesMap: keys are email profile ids, values are signatures, or an
     * empty string when none was returned.
     */
    public static Map<String, String> emailAddressesMap = new Hashtable<>();
    /**
     * Holds the singleton's TYPING_MESSAGES map itself, not a copy, so changes through either name
     * are seen by both.
     */
    public static Map<String, String> rightingMessageMap = ClientSingleton.TYPING_MESSAGES;

    /**
     * Accepts users, plus any contact matching isContactInfoFilter.
     */
    public static Predicate<ContactInfo> getContactInfoUserFilter(){
        return contactInfo-> isContactInfoFilter(contactInfo) || contactInfo.isUser();
    }

    /**
     * The opposite selection for chat pickers: a contact must fail isContactInfoFilter and also be
     * able to receive messages.
     */
    private static Predicate<ContactInfo> getContactInfoChatFilter(){
        return contactInfo -> !isContactInfoFilter(contactInfo) && contactInfo.canReceiveMessages();
    }

    /**
     * True for a named, non-admin contact whose status is none of 0, 1, 2 or 3, provided the
     * status or the state differs from -1. For example, a named non-admin with status 5 passes,
     * and is therefore dropped from the chat list.
     */
    private static boolean isContactInfoFilter(ContactInfo contactInfo){
        return contactInfo.getName() != null
                && !contactInfo.getName().isEmpty()
                && (getContactStatus(contactInfo) != -1 || contactInfo.getState() != -1)
                && getContactStatus(contactInfo) != 0
                && getContactStatus(contactInfo) != 3
                && getContactStatus(contactInfo) != 1
                && getContactStatus(contactInfo) != 2
                && !contactInfo.isAdmin();
    }

    public static Predicate<ContactInfo> getContactInfoByPrefixFilter(String filter){
        return ClientSingleton.getClassSingleton().getContactInfoByPrefixFilter(filter);
    }

    /**
     * Keeps chat-capable contacts matching the prefix, wraps each in an AddItemObject and sorts
     * them by that object's text.
     */
    public static List<AddItemObject> getAddItemsObjectList(String filter){
        return ClientSingleton.getClassSingleton().getContactInfosStream()
                .filter(getContactInfoChatFilter())
                .filter(getContactInfoByPrefixFilter(filter))
                .map(AddItemObject::new)
                .sorted(Comparator.comparing(AddItemObject::toString))
                .collect(Collectors.toList());
    }

    /**
     * Users matching the prefix, with members (see isMember) placed before non-members; within
     * each group, contacts are ordered by their toString text. For example, a status-4 contact
     * "Zed" comes before a status-1 contact "Amy".
     */
    public static List<ContactInfo> getContactInfoUsersList(String filter){
        return ClientSingleton.getClassSingleton().getContactInfosStream()
                .filter(contactInfo -> contactInfo.isUser())
                .filter(getContactInfoByPrefixFilter(filter))
                .sorted((one, another)->{
                    if (isMember(one) && !isMember(another)){
                        return -1;
                    } else if (!isMember(one) && isMember(another)){
                        return 1;
                    } else if (one.toString().compareTo(another.toString()) < 0){
                        return -1;
                    } else if (one.toString().compareTo(another.toString()) > 0){
                        return 1;
                    } else return 0;
                })
                .collect(Collectors.toList());
    }

    /**
     * Member means status 3, 4 or 5, or exactly 16; && binds tighter than ||, so 16 qualifies on
     * its own.
     */
    private static boolean isMember(ContactInfo contactInfo){
        return getContactStatus(contactInfo) > 2 && getContactStatus(contactInfo) <= 5 || getContactStatus(contactInfo) == 16;
    }


    /**
     * Restarts the app by scheduling its launch intent one second ahead through AlarmManager, then
     * finishing the current activity. The theme flag is re-read first, so the relaunched UI uses
     * the stored value. The clear-task and new-task flags make the launch start a fresh task.
     * FLAG_UPDATE_CURRENT reuses any pending intent already registered under the same id.
     */
    public static void reloadApp(){
        ClientSingleton.IS_DARK_THEME = ClientSettings.getLocalBoolean(Constants.IS_DARK_THEME, false);
        String packageName = ClientSingleton.getApplicationContext().getPackageName();
        Intent mStartActivity = ClientSingleton.getApplicationContext().getPackageManager()
                .getLaunchIntentForPackage(packageName);
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int mPendingIntentId = 1234568668;
        PendingIntent mPendingIntent = PendingIntent.getActivity(ClientSingleton.getApplicationContext(), mPendingIntentId,
                mStartActivity, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager mgr = (AlarmManager) ClientSingleton.getApplicationContext()
                .getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, mPendingIntent);
        ClientSingleton.toLog(SensorRestarterBroadcastReceiver.class.getSimpleName(), "Service Stops! Oooooooooooooppppssssss!!!!"
                + "\nmPendingIntent=" + mPendingIntent
                + " must start after seconds \nmgr: " + mgr);
        ClientSingleton.getClassSingleton().getActivity().finish();
    }


    /**
     * Runs on the shared thread pool. If fetching channels throws, the list stays empty and the
     * map is left unchanged. Otherwise each channel's "profileid" becomes a key with an empty
     * value. Then every key in the map, including keys left by earlier runs, is refetched and
     * overwritten only by a non-empty signature.
     */
    public static void setEmailAddressesMap() {
        ThreadPoolManager.getInstance().execute(() -> {
            List<Map<String, String>> emailChannels = new ArrayList<>();
            try {
                emailChannels.addAll(ClientSingleton.getClassSingleton().getClientConnector().getEmailChannels());
            } catch (Exception e) {
            }

            List<String> stringList = new ArrayList<>();
            if (!emailChannels.isEmpty()) {
                for (int i = 0; i < emailChannels.size(); i++) {
                    String profileId = emailChannels.get(i).get("profileid");
                    MobileApplication.emailAddressesMap.put(profileId, "");
                }

                for (String profileid : MobileApplication.emailAddressesMap.keySet()) {
                    String signature = ClientSingleton.getClassSingleton().getClientConnector().getEmailSignature(profileid);
                    if (signature != null && !signature.isEmpty()) {
                        MobileApplication.emailAddressesMap.put(profileid, signature);
                    }
                }
            }
        });

    }

    /**
     * Turns a hex code point at or above 0x10000 into its UTF-16 surrogate pair string. Example:
     * "1F600" gives 0x1F600-65536 = 62976. The high unit is 62976/1024 = 61 plus 0xD800 = 0xD83D,
     * and the low unit is 62976%1024 = 512 plus 0xDC00 = 0xDE00. Non-hex input makes
     * Integer.parseInt throw NumberFormatException.
     */
    public static String getSurrogatePair(String codePoint){
        // The division is integer division, so the value is already whole before Math.floor sees
        // it.
        double highSurrogate = Math.floor((Integer.parseInt(codePoint, 16) -65536) /1024) + 0xd800;
        double lowSurrogate = (Integer.parseInt(codePoint, 16) -65536) % 1024 + 0xdc00;
        return StringEscapeUtils.unescapeJava("\\u"+Integer.toHexString((int) highSurrogate).toUpperCase())
                + StringEscapeUtils.unescapeJava("\\u"+Integer.toHexString((int) lowSurrogate).toUpperCase());
    }

    public static int getContactStatus(ContactInfo contactInfo){
        return ClientSingleton.getClassSingleton().getContactStatus(contactInfo);
    }


    /**
     * Returns true for every contact.
     */
    public boolean canShareContact(ContactInfo contactInfo){
        return true;
    }

    /**
     * Always false, so getTextFill depends only on the singleton's dark-theme flag.
     */
    public static boolean isDarkPhoneUIMode(){
        return false;
    }


    /**
     * Returns a colour resource id, not a resolved colour: white for the dark theme, the
     * item-title colour otherwise.
     */
    public static int getTextFill(){
        return (ClientSingleton.IS_DARK_THEME || isDarkPhoneUIMode()) ? R.color.white : R.color.item_title;}

    /**
     * True when the connector lists at least one SIP trunk for SMS; the MMS check below works the
     * same way on MMS trunks.
     */
    public static boolean hasSMSTrunks(){return !ClientSingleton.getClassSingleton().getClientConnector().getSIPTrunksForSMS().isEmpty();}

    public static boolean hasMMSTrunks(){return !ClientSingleton.getClassSingleton().getClientConnector().getSIPTrunksForMMS().isEmpty();}

    /**
     * Either the file's own sound flag or a case-sensitive ".wav" ending is enough, so "clip.WAV"
     * counts only if the flag is set.
     */
    public static boolean fileIsSound(FileInfo fileInfo){
        return fileInfo.isSound() || fileInfo.getFilename().endsWith(".wav");
    }

    /**
     * True only when the running package id equals one of two hard-coded package names; every
     * other build returns false.
     */
    public static boolean isHidePane() {
        return "smile.ringotel.buzznetworks".equals(ClientSingleton.getApplicationContext().getPackageName()) || "smile.ringotel.avsadvancedvoip".equals(ClientSingleton.getApplicationContext().getPackageName());
    }

    public static void setSvgToView(MyImageView myImageView, int idResSVG) {getInstance().setSvgToView(myImageView, idResSVG);}

    public static void setSvgToView(MyImageView myImageView, int idResSVG, int idResPNG) {getInstance().setSvgToView(myImageView, idResSVG, idResPNG);}

    /**
     * Asks for confirmation on the current activity. Yes places a call through the connector to
     * the user's own user info; no only closes the dialog.
     */
    public static void pullCall() {
        Context context = MobileApplication.getInstance().getActivity();
        AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(context.getString(getInstance().getStringResourceId("alert_dialog_title1")))
                .setMessage(context.getString(getInstance().getStringResourceId("switch_call_to_this_device_warr")))
                .setNegativeButton(context.getString(getInstance().getStringResourceId("no")), (dialogInterface, i) -> {
                })
                .setPositiveButton(context.getString(getInstance().getStringResourceId("yes")), (dialogInterface, i)
                        -> MobileApplication.getInstance().getClientConnector().makeCall(MobileApplication.getInstance().getClientConnector().getUserInfo(false)))
                .create();

        // The dialog's buttons exist only once it is shown, so the negative button's margins and
        // colour are set in the show listener.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button negativeButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int dimension = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                params.setMargins(dimension, 0, dimension, 0);
                negativeButton.setLayoutParams(params);
                negativeButton.setTextColor(ContextCompat.getColor(context, R.color.item_title));
            }
        });
        // Showing on an activity whose window is gone throws BadTokenException; it is caught, so
        // the dialog silently does not appear.
        try{
            alertDialog.show();
        } catch (android.view.WindowManager.BadTokenException e){
        }
    }

    public static boolean canChat (){
        return MobileApplication.getInstance().getClientConnector().canChat();
    }

    /**
     * Any exception from the singleton's check is logged and treated as no video support.
     */
    public static boolean canVideo () {
        try {
            return MobileApplication.getInstance().canVideo();
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Opens the URL in a Custom Tab with a primary toolbar colour. The dark colour
     * scheme uses the dark primary colour. The close icon is set only when an image cache
     * exists.
     */
    public static void openUrl(String url){
        // The current activity supplies both the colours and the start/exit animations, and it
        // also launches the tab.
        Activity context = MobileApplication.getInstance().getActivity();
        int colorPrimary = ContextCompat.getColor(context, R.color.colorPrimary);
        int colorPrimaryDark = ContextCompat.getColor(context, R.color.colorPrimaryDark);
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder()
                .setDefaultColorSchemeParams(new CustomTabColorSchemeParams.Builder().setToolbarColor(colorPrimary).build())
                .setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_DARK, new CustomTabColorSchemeParams.Builder().setToolbarColor(colorPrimaryDark).build())
                .setStartAnimations(context, R.anim.slide_in_right, R.anim.slide_out_left)
                .setExitAnimations(context, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                .setUrlBarHidingEnabled(true)
                .setShowTitle(false)
                .setShareState(CustomTabsIntent.SHARE_STATE_OFF);

        // The close icon's raw resource is chosen by the theme flag: "nav_back" for light,
        // "nav_back_night" for dark.
        ImageCache imageCache = ClientSingleton.getClassSingleton().getImageCache();
        if (imageCache != null)
            builder.setCloseButtonIcon(imageCache.getSvgBitmap(
                    !ClientSingleton.IS_DARK_THEME ?
                            ClientSingleton.getClassSingleton().getRawResourceId("nav_back") :
                            ClientSingleton.getClassSingleton().getRawResourceId("nav_back_night")));
        builder.build().launchUrl(context, Uri.parse(url));
    }

    /**
     * Highlights every case-insensitive occurrence of the supplied search text with the search
     * background colour. Matches do not overlap, so searching "aa" in "aaa" marks only index 0. An
     * empty search text sets the plain text unchanged.
     */
    public static void setText(Supplier<String> stringSupplier, TextView nameTv, String text){
        String searchText = stringSupplier.get();
        // The lower-cased text and query are used for both the containment test and the index
        // search, so highlight positions line up with the original text as long as lower-casing
        // keeps its length.
        if (!searchText.isEmpty() && text.toLowerCase().contains(searchText.toLowerCase())) {
            int fromIndex = text.toLowerCase().indexOf(searchText.toLowerCase());
            Spannable spannable = new SpannableString(text);
            while (fromIndex != -1) {
                spannable.setSpan(new BackgroundColorSpan(ContextCompat.getColor(ClientSingleton.getApplicationContext(), R.color.search_background)), fromIndex,
                        fromIndex + searchText.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The next search resumes at the end of the current match. For
                // example, a match at 2 of length 3 resumes at 5. Past the end of the text the
                // loop stops rather than calling indexOf.
                fromIndex += searchText.length();
                // Stopping at the text's end also covers a match that ends exactly at the last
                // character.
                if (fromIndex < text.length())
                    fromIndex = text.toLowerCase().indexOf(searchText.toLowerCase(), fromIndex);
                else
                    fromIndex = -1;
            }
            nameTv.setText(spannable);
        } else nameTv.setText(text);
    }

    /**
     * Delegates straight to the connector; the returned code is the same kind of numeric state
     * that getResourceStateString turns into a label.
     */
    public static int getUserState() {
        return MobileApplication.getInstance().getClientConnector().getUserState();
    }
}
