/*
 * Starts outbound audio, video and native GSM calls, and sends SMS or MMS through a chosen trunk.
 * Each entry point decides between acting at once and showing a selection menu. Public entry
 * points first look for a trunk remembered for the exact number under a "keySaveTrunk" setting.
 * They then fetch trunks from the client connector and call directly when there is one choice,
 * show a MyMenu of numbers or trunks on the main looper when there are several, or show a
 * trunk_unavailable alert when there are none. Trunk values containing "gsm" go to makeGSMCall,
 * which dials through the platform dialer instead of the connector. Three static fields are shared
 * by every call and menu: the last outbound trunk, the menu being shown and the save-trunk
 * checkbox state.
 */
package smile.android.api.audio;

import static smile.android.api.mainclasses.ClientApplication.errorToString;
import static smile.android.api.mainclasses.ClientSingleton.errorToLog;
import static smile.android.api.mainclasses.ClientSingleton.toLog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import smile.android.api.R;
import smile.android.api.audio.call.phonecallnative.PhoneCallManager;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.Constants;
import smile.android.api.client.Foreground;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.MyActionWithParameters;
import smile.android.api.util.menu.MenuItemValue;
import smile.android.api.util.menu.MyMenu;
import smile.android.api.util.menu.MyMenuItem;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.android.api.util.threadpool.contentimages.MyImageView;
import smile.android.api.util.threadpool.eventexecutor.EventThreadPoolManager;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

public class AudioCaller {
    private static final String TAG_LOG = "AudioCaller";
    /**
     * Trunk of the latest connector call placed by makeCall(number, trunk), including GSM routes
     * through it. The other makeCall overloads and most entry points reset it to null first, so
     * member, session and trunkless calls report null.
     */
    private static String outboundTrunk;
    /**
     * Holds whichever menu was built last. Every menu path overwrites it, and each click listener
     * dismisses through this field, so a listener closes the most recently assigned menu.
     */
    private static MyMenu adPhones;
    /**
     * Toggled by the checkbox row in showTrunkMenuForCall and read when a trunk is picked. It is
     * static and nothing here resets it, so a checked state persists into later menus.
     */
    private static boolean isSaveTrunk;

    /**
     * Delegates straight to the connector with no trunk lookup, menu or activity switch, then
     * records a video_call tracker event.
     */
    public static void makeVideoCall(Context context, ContactInfo contactInfo) {
        ClientSingleton.getClassSingleton().getClientConnector().makeVideoCall(contactInfo);
        ClientApplication.sendTrackerCustomEvent("it_trunkAction", "video_call");
    }

    /**
     * Number-based counterpart of the contact variant; it also skips trunk selection entirely.
     */
    public static void makeVideoCall(String number) {
        ClientSingleton.getClassSingleton().getClientConnector().makeVideoCall(number);
        ClientApplication.sendTrackerCustomEvent("it_trunkAction", "video_call");
    }

    /**
     * Returns whatever the latest call path left; see the field for when that is null.
     */
    public static String getOutboundTrunk() {
        return outboundTrunk;
    }

    /**
     * Places a trunkless call through the connector. Exceptions from the connector or from
     * bringing the activity forward are logged and swallowed, so on failure the tracker event is
     * skipped and the caller sees nothing.
     */
    private static void makeCall(String number) {
        outboundTrunk = null;
        toLog(TAG_LOG, "makeCall number=" + number);
        try {
            ClientSingleton.getClassSingleton().getClientConnector().makeCall(number);
            showCallActivity();
            ClientApplication.sendTrackerCustomEvent("it_messengerAction", "call_to_authorized");
        } catch (Exception e){
            errorToLog(e);
        }
    }

    /**
     * Same sequence as the number variant, but without a try block, so a connector failure
     * propagates to the caller, which may be a pool thread.
     */
    private static void makeCall(ContactInfo contactInfo) {
        outboundTrunk = null;
        toLog(TAG_LOG, "makeCall contactInfo=" + contactInfo);
        ClientSingleton.getClassSingleton().getClientConnector().makeCall(contactInfo);
        showCallActivity();
        ClientApplication.sendTrackerCustomEvent("it_messengerAction", "call_to_authorized");
    }

    /**
     * Numbers that are null, empty or longer than 30 characters are dropped before logging, and
     * outboundTrunk then keeps its previous value. The trunk must be non-null because it is
     * lowercased. A value containing "gsm" in any case dials natively, and any other value goes to
     * the connector with the number.
     */
    private static void makeCall(String number, String trunk) {
        if (number == null || number.isEmpty() || number.length() > 30) {
            return;
        }
        toLog(TAG_LOG, "makeCall number=" + number + " trunk=" + trunk);
        // Stored before the branch, so getOutboundTrunk also reflects GSM calls made through this
        // method.
        AudioCaller.outboundTrunk = trunk;
        if(trunk.toLowerCase().contains("gsm")) { //gsm-call
            makeGSMCall(new StringBuilder(number));
        } else {
            ClientSingleton.getClassSingleton().getClientConnector().makeCall(number, trunk);
            showCallActivity();
            ClientApplication.sendTrackerCustomEvent("it_trunkAction", "call_to_not_authorized");
        }
    }

    /**
     * Calls the whole session through the connector. It is reached for sessions that do not have
     * exactly one party.
     */
    private static void makeCall(SessionInfo sessionInfo) {
        ClientSingleton.getClassSingleton().getClientConnector().makeCall(sessionInfo, false);
        showCallActivity();
        ClientApplication.sendTrackerCustomEvent("it_trunkAction", "call_to_authorized");
    }

    /**
     * Brings the singleton's activity class to the front when some other activity is resumed,
     * judged by its simple class name not being MainActivity. When nothing is resumed or
     * MainActivity is on top, it does nothing. REORDER_TO_FRONT reuses an existing instance of
     * that activity instead of stacking a new one.
     */
    private static void showCallActivity() {
        if (Foreground.currentResumedActivity != null && !"MainActivity".equals(Foreground.currentResumedActivity.getClass().getSimpleName())) {
            Intent intent = new Intent(ClientSingleton.getClassSingleton().getActivity(), ClientSingleton.getClassSingleton().getActivity().getClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            ClientSingleton.getClassSingleton().getActivity().startActivity(intent);
        }
    }

    /**
     * Finishes the resumed activity under the same condition as showCallActivity, leaving
     * MainActivity untouched.
     */
    private static void closeChatActivity() {
        if (Foreground.currentResumedActivity != null && !"MainActivity".equals(Foreground.currentResumedActivity.getClass().getSimpleName())) {
            toLog(TAG_LOG,"Foreground.currentResumedActivity: " + Foreground.currentResumedActivity + " finish");
            Foreground.currentResumedActivity.finish();
        }
    }

    /**
     * For a one-party session, dials the first party number through the trunk-aware makeAudioCall,
     * with the party's text as the menu title. If that party has no numbers, nothing happens.
     * Sessions with null, zero or several parties are called as a whole. Unlike
     * makeAudioCall(context, session, isLongClick), this never takes the direct member-call route.
     */
    public static void makeAudioCallToExternal(Context context, SessionInfo sessionInfo) {
        outboundTrunk = null;
        toLog(TAG_LOG, "makeCall sessionInfo=" + sessionInfo);
        if (sessionInfo.getParties() != null && sessionInfo.getParties().size() == 1) {
            List<String> partyNumbers = sessionInfo.getPartyNumbers();
            ContactInfo contactInfo = sessionInfo.getParties().get(0);
            if (!partyNumbers.isEmpty()) {
                makeAudioCall(context, partyNumbers.get(0), false, contactInfo.toString());
            }
        } else {
            makeCall(sessionInfo);
        }
    }

    /**
     * A one-party session with a negative status is dialed by its first party number, as in
     * makeAudioCallToExternal. If that number list is empty, or the status is not negative, the
     * single contact goes through the contact overload with isLongClick passed on. Sessions with
     * any other party count are called as a whole.
     */
    public static void makeAudioCall(Context context, SessionInfo sessionInfo, boolean isLongClick) {
        outboundTrunk = null;
        toLog(TAG_LOG, "makeCall sessionInfo=" + sessionInfo);
        if (sessionInfo.getParties() != null && sessionInfo.getParties().size() == 1) {
            ContactInfo contactInfo = sessionInfo.getParties().get(0);
            if (sessionInfo.getStatus() < 0) {
                List<String> partyNumbers = sessionInfo.getPartyNumbers();
                if (!partyNumbers.isEmpty()) {
                    makeAudioCall(context, partyNumbers.get(0), false, contactInfo.toString());
                    return;
                }
            }
            makeAudioCall(context, contactInfo, isLongClick);
        } else {
            makeCall(sessionInfo);
        }
    }

    /**
     * A long press always leads to number and trunk selection. Otherwise user or phone contacts
     * are called directly as members, and every other contact goes through number selection with
     * the long-press flag off.
     */
    public static void makeAudioCall(Context context, ContactInfo contactInfo, boolean isLongClick) {
        toLog(TAG_LOG, "makeAudioCall contactInfo=" + contactInfo + " contactInfo.getStatus()=" + contactInfo.getStatus() + " contactInfo.getState()=" + contactInfo.getState()
                + " contactInfo.isPhone()=" + contactInfo.isPhone() + " contactInfo.isUser()=" + contactInfo.isUser() + " contactInfo.getPhoneNumbers()=" + contactInfo.getPhoneNumbers() + " isLongClick=" + isLongClick);
        if(isLongClick) {
            makeCall(context, contactInfo, true);
        } else if(contactInfo.isUser() || contactInfo.isPhone()) {// member-call
            makeCall(contactInfo);
        } else {
            makeCall(context, contactInfo, false);
        }
    }

    /**
     * Without a long press, a trunk saved for this exact number string is used at once with no
     * menu. Otherwise the trunk list is fetched on the event pool and handled by count. Example: a
     * long press where the only trunk is "GSM-1" dials natively. A short press with that same
     * trunk goes through makeAudioCall(context, phone, trunk) into makeCall, which also routes it
     * to GSM.
     */
    public static void makeAudioCall(Context context, String phoneNumber, boolean isLongClick, String title) {
        String trunk = ClientSettings.getLocalString("keySaveTrunk" + phoneNumber);
        toLog(TAG_LOG, "makeAudioCall phoneNumber = " + phoneNumber + " isLongClick = " + isLongClick + " trunk="+ trunk);
        // The saved-trunk check here is case-sensitive, but makeCall lowercases again, so a saved
        // value like "GSM" still ends as a native call.
        if (trunk != null && !isLongClick) {
            if(trunk.contains("gsm")) { //gsm-call
                makeGSMCall(new StringBuilder(phoneNumber));
            } else {
                makeCall(phoneNumber, trunk);
            }
        } else {
            // getTrunksForIT talks to the connector, so the lookup runs on the event pool rather
            // than the caller's thread. Passing a null contact leaves the app-name entry to
            // whatever isMemberOfList(null) returns.
            EventThreadPoolManager.getInstance().execute(() -> {
                List<MenuItemValue> trunks = getTrunksForIT(null);
                toLog(TAG_LOG, "makeAudioCall trunks = " + trunks);
                // With one trunk, a long press on a gsm trunk dials natively at once. Any other
                // single trunk is passed on as the preselected trunk.
                if(trunks.size() == 1) {
                    if(isLongClick && trunks.get(0).getValue().toLowerCase().contains("gsm")) {
                        makeGSMCall(new StringBuilder(phoneNumber));
                    } else {
                        makeAudioCall(context, phoneNumber, trunks.get(0));
                    }
                } else if (!trunks.isEmpty()) {
                    showTrunkMenuForCall(context, trunks, phoneNumber, isLongClick, title);
                } else {
                    toLog(TAG_LOG, "makeAudioCall ClientSingleton.showAlert context = " + context);
                    ClientSingleton.showAlert(context, context.getString(R.string.trunk_unavailable), "");
                }
            });
        }
    }

    /**
     * Entry point with no preselected trunk: a saved trunk or a fresh connector trunk list
     * decides.
     */
    public static void makeAudioCall(Context context, String phoneNumber) {
        makeAudioCall(context, phoneNumber, null);
    }

    /**
     * Tries, in order, the trunk saved for this number, then the passed trunk, then the
     * connector's trunk list. That list comes straight from getTrunks(null), with no reversal and
     * no app-name entry. Several trunks open the menu with isLongClick true, which skips the
     * saved-trunk shortcut; none was saved anyway on this path, so no fallback trunk is
     * preselected.
     */
    private static void makeAudioCall(Context context, String phoneNumber, MenuItemValue trun){
        String trunk = ClientSettings.getLocalString("keySaveTrunk" + phoneNumber);
        toLog(TAG_LOG, "makeAudioCall phoneNumber = " + phoneNumber + " trunk="+ trunk);
        if (trunk != null) {
            if(trunk.contains("gsm")) { //gsm-call
                makeGSMCall(new StringBuilder(phoneNumber));
            } else {
                makeCall(phoneNumber, trunk);
            }
        } else if (trun != null) {
            makeCall(phoneNumber, trun.getValue());
        } else {
            EventThreadPoolManager.getInstance().execute(() -> {
                List<String> trunkList = ClientSingleton.getClassSingleton().getClientConnector().getTrunks(null);
                List<MenuItemValue> trunks = trunkList.stream().map(MenuItemValue::new).collect(Collectors.toList());
                toLog(TAG_LOG, "makeAudioCall trunks = " + trunks);
                if(trunks.size() == 1) {
                    // The value is null-checked before lowercasing. The raw string from trunkList
                    // is dialed, and it is the same element that the menu item wraps.
                    if(trunks.get(0).getValue() != null && trunks.get(0).getValue().toLowerCase().contains("gsm")) {
                        makeGSMCall(new StringBuilder(phoneNumber));
                    } else {
                        makeCall(phoneNumber, trunkList.get(0));
                    }
                } else if (!trunks.isEmpty()) {
                    showTrunkMenuForCall(context, trunks, phoneNumber, true, null);
                } else {
                    toLog(TAG_LOG, "makeAudioCall ClientSingleton.showAlert context = " + context);
                    ClientSingleton.showAlert(context, context.getString(R.string.trunk_unavailable), "");
                }
            });
        }
    }

    /**
     * Runs synchronously: trunks are fetched on the calling thread, and the first entry of
     * getTrunksForIT(null) is passed as the trunk as is. That entry is the app-name item when
     * isMemberOfList(null) holds, and otherwise the last SIP trunk the connector returned. With no
     * trunks, the call goes out without a trunk.
     */
    public static void makeAudioCall(String number) {
        outboundTrunk = null;
        if (number == null || number.isEmpty() || number.length() > 30) {
            return;
        }
        toLog(TAG_LOG, "makeAudioCall number=" + number);
        List<MenuItemValue> trunks = getTrunksForIT(null);
        if(trunks.isEmpty()){
            makeCall(number);
        } else {
            makeCall(number, trunks.get(0).getValue());
        }
        ClientApplication.sendTrackerCustomEvent("it_trunkAction", "call_to_not_authorized");
    }

    /**
     * Builds the contact's selectable numbers first; an empty list ends silently. A single number
     * goes straight to trunk handling. Several numbers open a numbers menu; a picked number that
     * has a non-empty saved trunk is called through it, and any other pick runs trunk handling as
     * for a single number.
     */
    private static void makeCall(Context context, ContactInfo contactInfo, boolean isLongClick) {
        List<MenuItemValue> numbers = ClientSingleton.getClassSingleton().getPhonesListForMenu(contactInfo);
        outboundTrunk = null;
        toLog(TAG_LOG, "makeCustomCall contactInfo = " + contactInfo + " contactInfo.getPhoneDetails()=" + contactInfo.getPhoneDetails() + " numbers=" + numbers + " isLongClick=" + isLongClick);
        if(numbers.isEmpty()) { return; }
        if (numbers.size() == 1) {
            List<MenuItemValue> trunks = getTrunksForIT(contactInfo);
            makeCall(context, contactInfo, numbers.get(0).getValue(), trunks, isLongClick);
        } else {
            toLog(TAG_LOG, "makeCustomCall numbers = " + numbers);
            // A Handler on the context's main looper is needed because MyMenu creates and shows
            // views, and this method can be entered from a pool thread.
            Handler handler = new Handler(context.getMainLooper());
            handler.post(() -> {
                adPhones = MyMenu.getInstance(context)
                        .setMenuTitleLabel(new MenuItemValue(contactInfo.toString(), context.getString(R.string.contactbook_warning3)))
                        .setItemTitles(numbers)
                        .setItemType(MyMenuItem.MENU_ITEM_WITH_BLUE_BORDER)
                        .setOnItemClickListener(view -> {
                            // The clicked view's tag carries the MenuItemValue that setItemTitles
                            // attached to the item.
                            MenuItemValue choice = (MenuItemValue) view.getTag();
                            toLog(TAG_LOG, "makeCustomCall choice = " + choice);
                            // The trunk lookup leaves the click handler through the event pool.
                            // The menu is dismissed right away without waiting for it.
                            EventThreadPoolManager.getInstance().execute(() -> {
                                String trk = ClientSettings.getLocalString("keySaveTrunk" + choice.getValue());
                                if(trk != null && !trk.isEmpty()) {
                                    makeCall(choice.getValue(), trk);
                                } else {
                                    List<MenuItemValue> trunks = getTrunksForIT(contactInfo);
                                    makeCall(context, contactInfo, choice.getValue(), trunks, isLongClick);
                                }
                            });
                            adPhones.dismiss();
                        })
                        .build();
                adPhones.show();
            });
        }
    }

    /**
     * Runs on the event pool. With a single trunk, a long press on a gsm trunk dials natively,
     * unless the number equals the contact's id from getUserID. That case, like every short press,
     * goes through makeAudioCall with the trunk. Several trunks open the trunk menu titled with
     * the contact, and an empty list shows the trunk_unavailable alert.
     */
    private static void makeCall(Context context, ContactInfo contactInfo, String phoneNumber, List<MenuItemValue> trunks, boolean isLongClick) {
        EventThreadPoolManager.getInstance().execute(() -> {
            toLog(TAG_LOG, "makeCustomCall trunks = " + trunks);
            if(trunks.size() == 1) {
                if(isLongClick && trunks.get(0).getValue().toLowerCase().contains("gsm") && !phoneNumber.equals(ClientSingleton.getClassSingleton().getUserID(contactInfo))) {
                    makeGSMCall(new StringBuilder(phoneNumber));
                } else {
                    makeAudioCall(context, phoneNumber, trunks.get(0));
                }
            } else if (!trunks.isEmpty()) {
                showTrunkMenuForCall(context, trunks, phoneNumber, isLongClick, contactInfo.toString());
            } else {
                ClientSingleton.showAlert(context, context.getString(R.string.trunk_unavailable), "");
            }
        });
    }

    /**
     * Always ends in the trunk menu or the alert. isLongClick is only passed on, and
     * showTrunkMenuForCall uses it to decide whether a saved trunk may bypass the menu.
     */
    public static void makeCall(Context context, String phoneNumber, boolean isLongClick, String title) {
        outboundTrunk = null;
        EventThreadPoolManager.getInstance().execute(() -> {
            List<MenuItemValue> trunks = getTrunksForIT(null);
            toLog(TAG_LOG, "makeCustomCall phoneNumber=" + phoneNumber + " trunks = " + trunks);
            if (!trunks.isEmpty()) {
                showTrunkMenuForCall(context, trunks, phoneNumber, isLongClick, title);
            } else {
                ClientSingleton.showAlert(context, context.getString(R.string.trunk_unavailable), "");
            }
        });
    }

    /**
     * Prepends the connector's fallback-mode prefix into the caller's StringBuilder, changing that
     * builder in place. Example: prefix "9" and number "5551234" dial "95551234". A null map or a
     * missing key means no prefix. The number is registered with PhoneCallManager as the outgoing
     * GSM call before the dial intent starts.
     */
    public static void makeGSMCall(StringBuilder number) {
        Map<String, String> fallbackMode = ClientSingleton.getClassSingleton().getClientConnector().getFallbackMode();
        // Replacing a null map with an empty one lets the containsKey check below run without a
        // null guard.
        if (fallbackMode == null) { fallbackMode = new HashMap<>(); }
        String prefix = fallbackMode.containsKey("prefix")? fallbackMode.get("prefix") :"";
        if (!prefix.isEmpty()) {
            number.insert(0, prefix);
        }
        toLog(TAG_LOG,"makeGSMCall number.toString() = " + number.toString());

        PhoneCallManager mMobileCallManager = PhoneCallManager.getInstance();
        mMobileCallManager.setOutgoingGSMRCall(number.toString());

        Intent callIntent = new Intent(Intent.ACTION_CALL);
        // Uri.encode escapes characters such as '#' that a tel URI would otherwise read as URI
        // syntax.
        callIntent.setData(Uri.parse(String.format("tel:%s", Uri.encode(number.toString()))));
        // The intent starts from the application context, which is not an activity, so
        // FLAG_ACTIVITY_NEW_TASK is required; ACTION_CALL dials immediately and needs the
        // CALL_PHONE permission.
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ClientSingleton.getApplicationContext().startActivity(callIntent);
        ClientApplication.sendTrackerCustomEvent("it_messengerAction", "gsm_call");
    }

    /**
     * A null number or an empty trunk list sends nothing. With one trunk, the SMS is sent
     * synchronously on the calling thread. The returned session is stored with setObjectParsel,
     * and OPEN_SESSION_AFTER_SMS is broadcast so it can be opened. Several trunks open a menu
     * titled with text, or with send_sms_message when text is null or empty. The picked trunk is
     * then sent in the same way on ThreadPoolManager.
     */
    public static void sendSMS(Context context, String phoneNumber, String sms, String text){
        if (phoneNumber == null) {  return;  }
        List<MenuItemValue> trunks = getTrunksForIT(null);
        toLog(TAG_LOG, "sendSMS number " +  phoneNumber + " trunks " + trunks);
        if (trunks.isEmpty()) { return; }
        if(trunks.size() == 1) {
            toLog(TAG_LOG, "sendSMS phoneNumber=" + phoneNumber + " sms=" + sms + " trunks.get(0).toString()=" + trunks.get(0));
            SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getClientConnector().sendSMS(phoneNumber, sms, trunks.get(0).getValue());
            ClientSingleton.getClassSingleton().setObjectParsel(sessionInfo);
            ClientSingleton.getApplicationContext().sendBroadcast(new Intent(Constants.OPEN_SESSION_AFTER_SMS));
            ClientApplication.sendTrackerCustomEvent("it_trunkAction", "send_SMS");
        } else {
            // The menu must be built on the main looper, while the send itself goes back to a pool
            // thread after the click.
            Handler handler = new Handler(context.getMainLooper());
            handler.post(() -> {
                adPhones = MyMenu.getInstance(context)
                        .setMenuTitleLabel(new MenuItemValue(text == null || text.isEmpty() ? context.getString(R.string.send_sms_message) : text, phoneNumber))
                        .setItemTitles(trunks)
                        .setOnItemClickListener(view -> {
                            MenuItemValue choice = (MenuItemValue) view.getTag();
                            ThreadPoolManager.getInstance().execute(() -> {
                                toLog(TAG_LOG, "sendSMS phoneNumber=" + phoneNumber + " trunk=" + choice + " sms=" + sms);
                                SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getClientConnector().sendSMS(phoneNumber, sms, choice.getValue());
                                ClientSingleton.getClassSingleton().setObjectParsel(sessionInfo);
                                ClientSingleton.getApplicationContext().sendBroadcast(new Intent(Constants.OPEN_SESSION_AFTER_SMS));
                                ClientApplication.sendTrackerCustomEvent("it_trunkAction", "send_SMS");
                            });
                            adPhones.dismiss();
                        })
                        .build();
                adPhones.show();
            });
        }
    }

    /**
     * Only the first party is used, so the session needs at least one party. Candidates are the
     * given number, else the contact's menu numbers, else the session's own text, so the list is
     * never empty. One candidate goes to trunk selection; with no trunks, it goes to the system
     * SMS app through ACTION_SENDTO. Several candidates open a numbers menu first.
     */
    public static void sendSMS(Context context, SessionInfo sessionInfo, String phoneNumber, String sms){
        ContactInfo contactInfo = sessionInfo.getParties().get(0);
        List<MenuItemValue> numbers = new ArrayList<>();
        if (phoneNumber != null) {
            numbers.add(new MenuItemValue(phoneNumber, phoneNumber));
        } else {
            numbers.addAll(ClientSingleton.getClassSingleton().getPhonesListForMenu(contactInfo));
        }
        toLog(TAG_LOG, "sendSMS numbers = " + numbers);
        // The fallback uses the session text as both title and value, which keeps the
        // single-number branch reachable.
        if (numbers.isEmpty()) {
            numbers.add(new MenuItemValue(sessionInfo.toString(), sessionInfo.toString()));
        }
        toLog(TAG_LOG, "sendSMS numbers to send = " + numbers);
        if(numbers.size() == 1) {
            List<MenuItemValue> trunks = getTrunksForIT(contactInfo);
            if(!trunks.isEmpty()){
                showTrunkMenuForSms(context, sessionInfo, trunks, numbers.get(0).getValue(), sms);
            } else {
                Uri uri = Uri.parse("smsto:" + numbers.get(0));
                Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
                // sms_body is the extra that messaging apps read to prefill the message text.
                smsIntent.putExtra("sms_body", sms);
                context.startActivity(smsIntent);
            }
        } else {
            Handler handler = new Handler(context.getMainLooper());
            handler.post(() -> {
                adPhones = MyMenu.getInstance(context)
                        .setMenuTitleLabel(new MenuItemValue(sessionInfo.toString(), context.getString(R.string.send_sms_message)))
                        .setItemTitles(numbers)
                        .setItemType(MyMenuItem.MENU_ITEM_WITH_BLUE_BORDER)
                        .setOnItemClickListener(view -> {
                            // The picked number's trunk lookup runs on ThreadPoolManager, and it
                            // repeats the single-number branch for that choice.
                            MenuItemValue smsNumber = (MenuItemValue) view.getTag();
                            toLog(TAG_LOG, "makeCustomCall choice smsNumber = " + smsNumber);
                            ThreadPoolManager.getInstance().execute(() -> {
                                List<MenuItemValue> trunks = getTrunksForIT(contactInfo);
                                if(!trunks.isEmpty()){
                                    showTrunkMenuForSms(context, sessionInfo, trunks, smsNumber.getValue(), sms);
                                } else {
                                    Uri uri = Uri.parse("smsto:" + smsNumber.getValue());
                                    Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
                                    smsIntent.putExtra("sms_body", sms);
                                    context.startActivity(smsIntent);
                                }
                            });
                            adPhones.dismiss();
                        })
                        .build();
                adPhones.show();
            });
        }
    }

    /**
     * With a single trunk, the message is sent in the session with a null trunk argument. Several
     * trunks open a menu. Picking the entry whose title equals the app name sends an in-app
     * message to the session instead of an SMS.
     */
    private static void showTrunkMenuForSms(Context context, SessionInfo sessionInfo, List<MenuItemValue> trunks, String phoneNumber, String sms){
        if(trunks.size() == 1) {
            toLog(TAG_LOG, "sendSMS phoneNumber=" + phoneNumber + " sms=" + sms);
            sendSMS(sessionInfo, phoneNumber, sms, null);
        } else {
            Handler handler = new Handler(context.getMainLooper());
            handler.post(() -> {
                adPhones = MyMenu.getInstance(context)
                        .setMenuTitleLabel(new MenuItemValue(sessionInfo.toString(), phoneNumber))
                        .setItemTitles(trunks)
                        .setOnItemClickListener(view -> {
                            MenuItemValue trunk = (MenuItemValue) view.getTag();
                            ThreadPoolManager.getInstance().execute(() -> {
                                if (ClientSingleton.getApplicationContext().getString(R.string.app_name).equals(trunk.getTitle())) {
                                    ClientSingleton.getClassSingleton().getClientConnector().sendMessage(sms, sessionInfo);
                                } else {
                                    toLog(TAG_LOG, "sendSMS phoneNumber=" + phoneNumber + " trunk=" + trunk + " sms=" + sms);
                                    sendSMS(sessionInfo, phoneNumber, sms, trunk.getValue());
                                }
                            });
                            adPhones.dismiss();
                        })
                        .build();
                adPhones.show();
            });
        }
    }

    /**
     * Sends within the existing session, then broadcasts clearChatMEssagePane. A receiver must use
     * exactly this action string, including its casing.
     */
    private static void sendSMS(SessionInfo sessionInfo, String phoneNumber, String sms, String trunk){
        ClientSingleton.getClassSingleton().getClientConnector().sendSMS(sessionInfo, phoneNumber, sms, trunk);
        ClientSingleton.getApplicationContext().sendBroadcast(new Intent("clearChatMEssagePane"));
        ClientApplication.sendTrackerCustomEvent("it_trunkAction", "send_SMS");
    }

    /**
     * Session-less variant. The connector's returned session is discarded here, unlike in
     * sendShellSMS.
     */
    public static void sendSMS(String phoneNumber, String sms, String trunk){
        ClientSingleton.getClassSingleton().getClientConnector().sendSMS(phoneNumber, sms, trunk);
        ClientSingleton.getApplicationContext().sendBroadcast(new Intent("clearChatMEssagePane"));
        ClientApplication.sendTrackerCustomEvent("it_trunkAction", "send_SMS");
    }

    /**
     * Returns the connector's session, or null for a null number without contacting the connector.
     * The trunk argument is null.
     */
    public static SessionInfo sendShellSMS(String phoneNumber, String sms){
        if (phoneNumber == null) { return null; }
        return ClientSingleton.getClassSingleton().getClientConnector().sendSMS(phoneNumber, sms, null);
    }

    public static SessionInfo sendShellSMS(String phoneNumber, String sms, String trunk){
        if (phoneNumber == null) { return null; }
        return ClientSingleton.getClassSingleton().getClientConnector().sendSMS(phoneNumber, sms, trunk);
    }

    /**
     * A one-shot firstSmsNumber property wins and is removed so it applies only once. Otherwise,
     * unless getAllTrunk is set, the first party number is used, and the contact's menu numbers
     * fill in when that yields none; no numbers means nothing is sent. A String smsOrMms is sent
     * as SMS, and anything else is cast to File and sent as MMS. The app-name trunk switches to an
     * in-app message or a file upload with attachIcon.
     */
    public static void sendShellSmsMms(Context context, SessionInfo sessionInfo, Object smsOrMms, boolean getAllTrunk, int attachIcon) {
        ContactInfo contactInfo = sessionInfo.getParties().get(0);
        List<MenuItemValue> numbers = new ArrayList<>();
        toLog(TAG_LOG, "sendShellSmsMms withAllTrunkList = " + getAllTrunk);
        String firstSmsNumber = (String) sessionInfo.getProperty("firstSmsNumber");
        if (firstSmsNumber != null && !firstSmsNumber.isEmpty()) {
            toLog(TAG_LOG, "sendShellSmsMms firstSmsNumber = " + firstSmsNumber);
            numbers.add(new MenuItemValue(firstSmsNumber, firstSmsNumber));
            Map<String, Object> myProps = sessionInfo.getProperties();
            if (myProps != null) {
                myProps.remove("firstSmsNumber");
            }
        } else {
            if (!getAllTrunk) {
                List<String> nmrs = sessionInfo.getPartyNumbers();
                toLog(TAG_LOG, "sendShellSmsMms nmrs = " + nmrs);
                if (!nmrs.isEmpty()) {
                    numbers.add(new MenuItemValue(nmrs.get(0), nmrs.get(0)));
                }
            }
            if (numbers.isEmpty()) {
                numbers.addAll(ClientSingleton.getClassSingleton().getPhonesListForMenu(contactInfo));
            }
        }
        toLog(TAG_LOG, "sendShellSmsMms numbers = " + numbers);
        if (numbers.isEmpty()) {return;}
        // The action takes its arguments as (trunk, phoneNumber), which is the order
        // showTrunkMenuForSmsMms uses when it invokes it.
        MyActionWithParameters<String, String> action = smsOrMms instanceof String? (trunk, phoneNumber) -> {
            String sms = (String) smsOrMms;
            toLog(TAG_LOG, "sendShellSmsMms SMS phoneNumber=" + phoneNumber + " trunk=" + trunk);
            if (ClientSingleton.getApplicationContext().getString(R.string.app_name).equals(trunk)) {
                ClientSingleton.getClassSingleton().getClientConnector().sendMessage(sms, sessionInfo);
            } else {
                ClientSingleton.getClassSingleton().getClientConnector().sendSMS(sessionInfo, phoneNumber, sms, trunk);
            }
            ClientSingleton.getApplicationContext().sendBroadcast(new Intent("clearChatMEssagePane"));
            ClientApplication.sendTrackerCustomEvent("it_trunkAction", "send_SMS");
        }:(trunk, phoneNumber) -> {
            File file = (File) smsOrMms;
            toLog(TAG_LOG, "sendShellSmsMms MMS phoneNumber=" + phoneNumber + " trunk=" + trunk);
            if (ClientSingleton.getApplicationContext().getString(R.string.app_name).equals(trunk)) {
                ClientSingleton.getClassSingleton().getClientConnector().sendFile(file, sessionInfo, attachIcon);
            } else {
                ClientSingleton.getClassSingleton().getClientConnector().sendMMS(sessionInfo, phoneNumber, file, trunk);
            }
            ClientSingleton.getApplicationContext().sendBroadcast(new Intent("clearChatMEssagePane"));
            ClientApplication.sendTrackerCustomEvent("it_trunkAction", "send_MMS");
        };
        // getAllTrunk selects the global SMS or MMS trunk lists instead of those for this session.
        // The trunks are fetched once here and reused for whichever number is picked later.
        List<String> trunks = getAllTrunk? (smsOrMms instanceof String ? ClientSingleton.getClassSingleton().getClientConnector().getSIPTrunksForSMS() : ClientSingleton.getClassSingleton().getClientConnector().getSIPTrunksForMMS())
                :(smsOrMms instanceof String ? ClientSingleton.getClassSingleton().getClientConnector().getSIPTrunksForSMS(sessionInfo) : ClientSingleton.getClassSingleton().getClientConnector().getSIPTrunksForMMS(sessionInfo));
        // A null context forces the no-menu path even with several numbers, and the first number
        // is then used.
        if (numbers.size() > 1 && context != null) {
            Handler handler = new Handler(context.getMainLooper());
            handler.post(() -> {
                adPhones = MyMenu.getInstance(context)
                        .setMenuTitleLabel(new MenuItemValue(sessionInfo.toString(), context.getString(R.string.send_sms_message)))
                        .setItemTitles(numbers)
                        .setItemType(MyMenuItem.MENU_ITEM_WITH_BLUE_BORDER)
                        .setOnItemClickListener(view -> {
                            MenuItemValue smsNumber = (MenuItemValue) view.getTag();
                            toLog(TAG_LOG, "makeCustomCall choice smsNumber = " + smsNumber);
                            showTrunkMenuForSmsMms(context, new MenuItemValue(sessionInfo.toString(), smsNumber.getValue()), trunks.stream().map(MenuItemValue::new).collect(Collectors.toList()), action);
                            adPhones.dismiss();
                        })
                        .build();
                adPhones.show();
            });
        } else {
            // With one number or no context, trunk selection starts directly for the first number;
            // the title pairs the session text with that number.
            showTrunkMenuForSmsMms(context, new MenuItemValue(sessionInfo.toString(), numbers.get(0).getValue()), trunks.stream().map(MenuItemValue::new).collect(Collectors.toList()), action);
        }
    }

    /**
     * A null number sends nothing. A single SMS trunk sends at once on the calling thread, and any
     * other count defers to showTrunkMenuForSmsMms, which does nothing for an empty list.
     */
    public static void sendShellSMSWithTrunks(Context context, String phoneNumber, String sms){
        if (phoneNumber == null) { return; }
        List<String> trunks = ClientSingleton.getClassSingleton().getClientConnector().getSIPTrunksForSMS();
        if (trunks.size() == 1) {
            ClientSingleton.getClassSingleton().getClientConnector().sendSMS(phoneNumber, sms, trunks.get(0));
        } else {
            showTrunkMenuForSmsMms(context, new MenuItemValue(phoneNumber, phoneNumber),
                    trunks.stream().map(MenuItemValue::new).collect(Collectors.toList()), (trunk, phNumber) -> ClientSingleton.getClassSingleton().getClientConnector().sendSMS(phNumber, sms, trunk));
        }
    }

    /**
     * In the direct case, action runs on the calling thread. In the menu case, it runs inside the
     * click listener on the main thread, so action must work on both. A send_SMS tracker event is
     * recorded only in the direct case.
     */
    public static void showTrunkMenuForSmsMms(Context context, MenuItemValue number, List<MenuItemValue> trunks, MyActionWithParameters<String, String> action) {
        toLog(TAG_LOG, "showTrunkMenuForSmsMms trunks.size()=" + trunks.size());
        // A null context or a single trunk skips the menu and uses the first trunk. With an empty
        // list, nothing happens.
        if (!trunks.isEmpty() && (trunks.size() == 1 || context == null)) {
            action.execute(trunks.get(0).getValue(), number.getValue());
            ClientApplication.sendTrackerCustomEvent("it_trunkAction", "send_SMS");
        } else if (!trunks.isEmpty()){
            Handler handler = new Handler(context.getMainLooper());
            handler.post(() -> {
                adPhones = MyMenu.getInstance(context)
                        .setMenuTitleLabel(number)
                        .setItemTitles(trunks)
                        .setOnItemClickListener(view -> {
                            MenuItemValue trunk = (MenuItemValue) view.getTag();
                            action.execute(trunk.getValue(), number.getValue());
                            adPhones.dismiss();
                        })
                        .build();
                adPhones.show();
            });
        }
    }

    /**
     * Defaults isGSM to true, so the save-trunk checkbox row is shown.
     */
    public static void showTrunkMenuForCall(Context context, List<MenuItemValue> trunks, String phoneNumber, boolean isLongClick, String title) {
        showTrunkMenuForCall(context, trunks, phoneNumber, isLongClick, title, true);
    }
    /**
     * A single non-gsm trunk is dialed with no menu, ignoring isLongClick and any saved trunk.
     * Without a long press, a saved trunk is used when it contains "gsm", or when it is still in
     * trunks and is not the app name; any other saved value is deleted. finalTrunk holds whatever
     * trunk contains when the menu step is reached. With nothing saved, that is the first trunk.
     */
    public static void showTrunkMenuForCall(Context context, List<MenuItemValue> trunks, String phoneNumber, boolean isLongClick, String title, boolean isGSM) {
        if(trunks.size() == 1 && !trunks.get(0).getValue().toLowerCase().contains("gsm")) {
            makeCall(phoneNumber, trunks.get(0).getValue());
            return;
        }
        String trunk = ClientSettings.getLocalString("keySaveTrunk" + phoneNumber);
        toLog(TAG_LOG, "showTrunkMenuForCall makeCustomCall ClientSettings.keySaveTrunk = " + trunk);
        toLog(TAG_LOG, "showTrunkMenuForCall isLongClick = " + isLongClick + " trunks="+ trunks);
        if (!isLongClick) {
            if (trunk != null) {
                if (trunk.contains("gsm")) {
                    makeGSMCall(new StringBuilder(phoneNumber));
                    return;
                } else {
                    // An app-name entry saved by an earlier version is no trunk either.
                    boolean isTrunk = !ClientSingleton.getApplicationContext().getString(R.string.app_name).equals(trunk)
                            && trunks.stream().map(MenuItemValue::getValue).anyMatch(trunk::equals);
                    // Example: a saved "sip-2" with trunks [app name, sip-1, sip-2] calls sip-2
                    // directly. A saved "sip-9" that is not in the list is removed, and the menu
                    // is shown.
                    if (isTrunk) {
                        makeCall(phoneNumber, trunk);
                        return;
                    } else {
                        ClientSettings.removeParameter("keySaveTrunk" + phoneNumber);
                    }
                }
            } else if (!trunks.isEmpty()){
                trunk = trunks.get(0).getValue();
            }
        }
        String finalTrunk = trunk;
        // Everything from here runs on the main looper, so context must not be null.
        Handler handler = new Handler(context.getMainLooper());
        handler.post(() -> {
            LinearLayout ll = null;
            // isGSM only adds the remember-choice checkbox row; it does not filter the trunks
            // offered.
            if(isGSM) {
                ll = new LinearLayout(context);
                LinearLayout.LayoutParams ll_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                ll_params.leftMargin = ClientSingleton.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.start_button_hheight);
                ll_params.rightMargin = ClientSingleton.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.start_button_hheight);
                ll_params.bottomMargin = ClientSingleton.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.contat_empty);
                ll_params.topMargin = ClientSingleton.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.contat_empty);
                ll_params.gravity = Gravity.LEFT;
                ll.setLayoutParams(ll_params);
                ll.setFocusable(true);
                ll.setClickable(true);
                MyImageView check = new MyImageView(context);
                check.setScaleType(ImageView.ScaleType.CENTER);
                check.setLayoutParams(new LinearLayout.LayoutParams(ClientSingleton.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.image_width), ClientSingleton.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.image_width)));
                check.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.ic_check_off));
                ll.addView(check);
                ll.setOnClickListener(vw -> {
                    // The click flips the shared static flag and redraws the icon to match the new
                    // state.
                    isSaveTrunk = !isSaveTrunk;
                    check.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(isSaveTrunk ? R.raw.ic_check_on_v2 : R.raw.ic_check_off));
                });
                TextView description = new TextView(context);
                LinearLayout.LayoutParams paramsTxt = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                paramsTxt.gravity = Gravity.CENTER_VERTICAL;
                description.setGravity(Gravity.CENTER_VERTICAL);
                description.setLayoutParams(paramsTxt);
                description.setText(context.getString(R.string.trunk_checkbox));
                description.setTextColor(ContextCompat.getColor(ClientSingleton.getApplicationContext(), R.color.date_start_background));
                ll.addView(description);
            }
            adPhones = MyMenu.getInstance(context)
                    .setMenuTitleLabel(new MenuItemValue(title == null || title.isEmpty() ? context.getString(R.string.action_call_action) : title, phoneNumber))
                    .setItemTitles(trunks)
                    .setItemType(MyMenuItem.MENU_ITEM_WITHOUT_BORDER)
                    .setOnItemClickListener(view -> {
                        MenuItemValue selectedTrunk = (MenuItemValue) view.getTag();
                        toLog(TAG_LOG, "showTrunkMenuForCall makeCustomCall trunk = " + selectedTrunk + " phoneNumber=" + phoneNumber);
                        ThreadPoolManager.getInstance().execute(() -> {
                            // The gsm test uses the item's toString rather than its value and
                            // ignores case. The app-name entry then gets a trunkless member call,
                            // and anything else is called through its value.
                            if(selectedTrunk.toString().toLowerCase().contains("gsm")) {
                                makeGSMCall(new StringBuilder(phoneNumber));
                            } else if (ClientSingleton.getApplicationContext().getString(R.string.app_name).equals(selectedTrunk.getTitle())) {
                                makeCall(phoneNumber);
                            } else {
                                makeCall(phoneNumber, selectedTrunk.getValue());
                            }
                        });
                        // The choice is saved only while the checkbox flag is on, and never for
                        // the app-name entry. Later short presses on this exact number string then
                        // skip the menu.
                        if(isSaveTrunk && !ClientSingleton.getApplicationContext().getString(R.string.app_name).equals(selectedTrunk.getTitle())) {
                            ClientSettings.setLocalParameter("keySaveTrunk" + phoneNumber, selectedTrunk.getValue());
                        }
                        adPhones.dismiss();
                    });
            if (ll != null) {
                adPhones.addExtraLabel(ll);
            }
            adPhones.build(true);
            // If showing the menu throws, the call still goes out on the pool through finalTrunk.
            // With no fallback trunk, the attempt ends silently.
            try {
                adPhones.show();
            } catch (Exception e) {
                if (finalTrunk != null && !finalTrunk.isEmpty()) {
                    ThreadPoolManager.getInstance().execute(() -> makeCall(phoneNumber, finalTrunk));
                }
            }
        });
    }

    /**
     * Copies the connector's SIP trunks into a fresh list. Any exception yields an empty or partly
     * filled list instead of propagating.
     */
    public static List<String> getIVITrunks() {
        List<String> trunks = new ArrayList<>();
        try {
            trunks.addAll(ClientSingleton.getClassSingleton().getClientConnector().getSIPTrunks());
        } catch (Exception ignored) {
        }
        return trunks;
    }

    /**
     * Wraps one plan id as both the title and the value of a single-element list.
     */
    public static List<MenuItemValue> getPBXTrunks(String planId, boolean needGSM) {
        return getPBXTrunks(Collections.singletonList(new MenuItemValue(planId, planId)), needGSM);
    }

    /**
     * Collects trunks for each plan in order, turning every entry into a MenuItemValue through
     * toString. An exception stops the loop, but the trunks gathered so far are kept.
     */
    public static List<MenuItemValue> getPBXTrunks(List<MenuItemValue> planIds, boolean needGSM) {
        List<MenuItemValue> trunks = new ArrayList<>();
        try {
            for (MenuItemValue planId : planIds) {
                List<String> trunksForPlan = ClientSingleton.getClassSingleton().getClientConnector().getTrunks(planId.getValue());
                for (int j = 0; j < trunksForPlan.size(); j++) {
                    trunks.add(new MenuItemValue(trunksForPlan.get(j).toString()));
                }
            }
        } catch (Exception e) {
            toLog(TAG_LOG, "Error getPBXTrunks :" + errorToString(e));
        }
        // When needGSM holds and hasTrunkForGSM reports true, the localized call_fall_gsm entry is
        // appended last, after every plan's trunks.
        if (needGSM && ClientSingleton.getClassSingleton().hasTrunkForGSM()) {
            String gsmTunk = ClientSingleton.getApplicationContext().getString(R.string.call_fall_gsm);
            trunks.add(new MenuItemValue(gsmTunk));
        }
        return trunks;
    }

    /**
     * Same result as getPBXTrunks over all SIP trunks, always considering the GSM entry. It has no
     * try block, so a connector failure propagates to the caller.
     */
    public static List<MenuItemValue> getAllPBXTrunks() {
        List<MenuItemValue> trunks = new ArrayList<>();
        List<String> trunksForPlan = ClientSingleton.getClassSingleton().getClientConnector().getSIPTrunks();
        for (int j = 0; j < trunksForPlan.size(); j++) {
            trunks.add(new MenuItemValue(trunksForPlan.get(j).toString()));
        }
        if (ClientSingleton.getClassSingleton().hasTrunkForGSM()) {
            String gsmTunk = ClientSingleton.getApplicationContext().getString(R.string.call_fall_gsm);
            trunks.add(new MenuItemValue(gsmTunk));
        }
        return trunks;
    }

    /**
     * Reverses the connector's SIP trunk order, so the last trunk returned becomes index 0, which
     * several callers pick by default. Exceptions give an empty list. Example: the connector
     * returns [A, B] for a contact accepted by isMemberOfList, which gives [app name, B, A].
     */
    public static List<MenuItemValue> getTrunksForIT(ContactInfo contactInfo) {
        List<MenuItemValue> trunks = new ArrayList<>();
        try {
            List<String> trunksForIT = ClientSingleton.getClassSingleton().getClientConnector().getSIPTrunks();
            for (int i = trunksForIT.size() - 1; i >= 0; i--) {
                String trunk = trunksForIT.get(i).toString();
                trunks.add(new MenuItemValue(trunk));
            }
        } catch (Exception ignored) {
        }
        // The app-name entry is prepended only when at least one SIP trunk exists. With no trunks,
        // in-app calling is not offered through this list.
        if (!trunks.isEmpty() && ClientSingleton.getClassSingleton().isMemberOfList(contactInfo)) {
            trunks.add(0, new MenuItemValue(ClientSingleton.getApplicationContext().getString(R.string.app_name)));
        }
        return trunks;
    }

    /**
     * Looks first for a contact whose number equals the input exactly. Failing that, it looks for
     * one with any non-null custom detail value ending in the input, so "1234" matches a detail
     * "5551234". With several matches, findAny does not define which one is returned. number must
     * not be null, since equals and endsWith would throw.
     */
    public static ContactInfo getContactByNumber(String number) {
        Optional<ContactInfo> contactInfoOptional = ClientSingleton.getClassSingleton().getContactInfosStream().filter(c -> number.equals(c.getNumber())).findAny();
        if (!contactInfoOptional.isPresent()) {
            contactInfoOptional = ClientSingleton.getClassSingleton().getContactInfosStream().filter(c -> c.getCustomDetails().stream().anyMatch(d -> d != null && d.getValue() != null && d.getValue().toString().endsWith(number))).findAny();
        }
        return contactInfoOptional.orElse(null);
    }
}
