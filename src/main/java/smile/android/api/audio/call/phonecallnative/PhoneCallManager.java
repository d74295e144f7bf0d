package smile.android.api.audio.call.phonecallnative;

import android.telephony.TelephonyManager;

import smile.android.api.mainclasses.ClientSingleton;

/**
 * Keeps the state of the two kinds of lines the phone can have at once: the native (GSM) line of
 * the device's own phone app and the app's own (Ringotel) lines. The native state comes from the
 * phone-state broadcasts (PhoneCallReceiver), the app state from the line events (DeviceLine).
 * The side that went off hook last is remembered, so a call screen knows which call the user
 * talks on.
 */
public class PhoneCallManager {

    private static final String TAG = "PhoneCallManager";

    public enum LINE_STATE {
        IDLE,
        RINGING,
        DIALING,
        OFFHOOK
    }

    private enum OFF_HOOK_SIDE {
        NONE,
        GSM,
        RINGOTEL
    }

    private static final PhoneCallManager instance = new PhoneCallManager();

    private volatile LINE_STATE gsmLineState = LINE_STATE.IDLE;
    private volatile LINE_STATE ringotelLineState = LINE_STATE.IDLE;
    private volatile OFF_HOOK_SIDE lastOffHook = OFF_HOOK_SIDE.NONE;
    private volatile String outgoingGSMNumber;

    public static PhoneCallManager getInstance() {
        return instance;
    }

    private PhoneCallManager() {
    }

    /**
     * Takes the EXTRA_STATE of a phone-state broadcast.
     */
    public synchronized void onGSMStateChanged(String extraState) {
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(extraState)) {
            gsmLineState = LINE_STATE.RINGING;
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(extraState)) {
            setOffHookGLine();
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(extraState)) {
            gsmLineState = LINE_STATE.IDLE;
            outgoingGSMNumber = null;
            if (lastOffHook == OFF_HOOK_SIDE.GSM) {
                lastOffHook = ringotelLineState == LINE_STATE.OFFHOOK ? OFF_HOOK_SIDE.RINGOTEL : OFF_HOOK_SIDE.NONE;
            }
        }
        ClientSingleton.toLog(TAG, "onGSMStateChanged " + extraState + " " + this);
    }

    /**
     * A native call is ringing or in progress.
     */
    public boolean hasPhoneCall() {
        return gsmLineState != LINE_STATE.IDLE;
    }

    /**
     * A native call is in progress (off hook).
     */
    public boolean hasGSMCall() {
        return gsmLineState == LINE_STATE.OFFHOOK;
    }

    /**
     * A native call is ringing and not answered yet.
     */
    public boolean hasIncomingGSMCall() {
        return gsmLineState == LINE_STATE.RINGING;
    }

    public boolean hasRingotelCall() {
        return ringotelLineState != LINE_STATE.IDLE;
    }

    public boolean isLastOffHookStateIsRingotel() {
        return lastOffHook == OFF_HOOK_SIDE.RINGOTEL;
    }

    /**
     * The user now talks on the native line.
     */
    public synchronized void setOffHookGLine() {
        gsmLineState = LINE_STATE.OFFHOOK;
        lastOffHook = OFF_HOOK_SIDE.GSM;
    }

    /**
     * The user now talks on an app line.
     */
    public synchronized void setOffHookRLine() {
        ringotelLineState = LINE_STATE.OFFHOOK;
        lastOffHook = OFF_HOOK_SIDE.RINGOTEL;
    }

    public synchronized void setDialingRState() {
        ringotelLineState = LINE_STATE.DIALING;
    }

    /**
     * The app has no line left.
     */
    public synchronized void resetRLineState() {
        ringotelLineState = LINE_STATE.IDLE;
        if (lastOffHook == OFF_HOOK_SIDE.RINGOTEL) {
            lastOffHook = gsmLineState == LINE_STATE.OFFHOOK ? OFF_HOOK_SIDE.GSM : OFF_HOOK_SIDE.NONE;
        }
    }

    /**
     * Marks the number the app is about to dial through the device's phone app, so the call that
     * goes off hook next is known as the app's own outgoing native call.
     */
    public void setOutgoingGSMRCall(String number) {
        outgoingGSMNumber = number;
        smile.android.api.audio.call.connectionservice.PhoneCallReceiver.setOutboundCall(number);
        ClientSingleton.toLog(TAG, "setOutgoingGSMRCall " + number);
    }

    public String getOutgoingGSMNumber() {
        return outgoingGSMNumber;
    }

    public LINE_STATE getGSMLineState() {
        return gsmLineState;
    }

    public LINE_STATE getRingotelLineState() {
        return ringotelLineState;
    }

    @Override
    public String toString() {
        return "gsm=" + gsmLineState + " ringotel=" + ringotelLineState + " lastOffHook=" + lastOffHook;
    }
}
