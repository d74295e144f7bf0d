/*
 * Tracks cellular call state from phone-state broadcasts and reconciles it with the app's own SIP
 * lines. onReceive maps EXTRA_STATE to TELE_PHONE_STATE_ and detects outgoing cellular calls
 * announced through setOutboundCall. When such a call ends, it logs the call's duration through
 * the client connector on a pool thread. It then calls actionOn on releases before O, or
 * actionOn26 directly on later ones. Those methods set CALL_TYPE, which marks whether a cellular
 * call coexists with SIP calls, and hold, answer or reconnect SIP lines. dropGSMCall ends the
 * cellular call through TelecomManager on P and later, or reflectively below P. All state is
 * static, so it persists across receiver instances and broadcasts.
 */
package smile.android.api.audio.call.connectionservice;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.telecom.Connection;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

import smile.android.api.callmedia.bluetooth.BluetoothConnection;
import smile.android.api.client.Constants.GSM_PHONE_STATE;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.android.api.util.threadpool.eventexecutor.EventThreadPoolManager;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;

import static smile.android.api.client.Constants.GSM_PHONE_STATE.HAS_EXTERNAL_CALL;
import static smile.android.api.client.Constants.GSM_PHONE_STATE.HAS_NOT_EXTERNAL_CALL;

public class PhoneCallReceiver extends BroadcastReceiver {
    private final static String TAG = "Phone call";
    /**
     * Latest cellular state from onReceive: RINGING, OFFHOOK, or IDLE for any other EXTRA_STATE
     * value.
     */
    public static GSM_PHONE_STATE TELE_PHONE_STATE_ = GSM_PHONE_STATE.IDLE;

    /**
     * HAS_EXTERNAL_CALL when a cellular call is considered present. dropGSMCall acts only in that
     * case.
     */
    public static GSM_PHONE_STATE CALL_TYPE = GSM_PHONE_STATE.HAS_NOT_EXTERNAL_CALL;

    private Context mContext = null;

    private static final int hookCount = 0;

    /**
     * Set when an outgoing call goes off-hook and reset to 0 once its duration has been logged.
     */
    private static long callStartTime;
    /**
     * Set to true on RINGING. Set to false only when an OFFHOOK is recognised as an outgoing call.
     */
    private static boolean isIncoming;
    private static String outboundNumber;

    /**
     * Must be called before the cellular call goes off-hook. Otherwise OFFHOOK is not treated as
     * outgoing and no duration is logged when the call ends.
     */
    public static void setOutboundCall(String outboundNumber) {
        PhoneCallReceiver.outboundNumber = outboundNumber;
    }

    /**
     * The CALL_STATE value from the previous broadcast. It tells whether OFFHOOK followed RINGING
     * and whether the ending call had actually been off-hook.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();

        String action = intent.getAction();
        ClientSingleton.toLog(TAG, hashCode() + " onReceive - PhoneCallReceiver action=" + action + " TELE_PHONE_STATE=" + TELE_PHONE_STATE_ + " outboundNumber=" + outboundNumber);

        // Broadcasts without extras are only logged, and they leave all state unchanged.
        if (extras == null) {
            return;
        }
        for (String key : extras.keySet()) {
            Log.e(TAG, "onReceive - PhoneCallReceiver key=" + key + " : " + (extras.get(key) != null ? extras.get(key) : "NULL"));
        }

        if (!intent.hasExtra(TelephonyManager.EXTRA_STATE)) return;

        String currentGsmPhoneState = extras.getString(TelephonyManager.EXTRA_STATE);

        int state;

        switch (currentGsmPhoneState) {
            case "RINGING": // This is TelephonyManager.EXTRA_STATE_RINGING, not a constant in the runtime jar.
                TELE_PHONE_STATE_ = GSM_PHONE_STATE.RINGING;
                isIncoming = true;
                state = TelephonyManager.CALL_STATE_RINGING;
                break;
            case "OFFHOOK": // This is TelephonyManager.EXTRA_STATE_OFFHOOK.
                TELE_PHONE_STATE_ = GSM_PHONE_STATE.OFFHOOK;
                // OFFHOOK right after RINGING is an answered incoming call. Otherwise, with an
                // outboundNumber pending, it is an outgoing call and timing starts.
                if ((lastState != TelephonyManager.CALL_STATE_RINGING) && (outboundNumber != null)) {
                    //Outgoing call
                    isIncoming = false;
                    callStartTime = System.currentTimeMillis();
                }
                state = TelephonyManager.CALL_STATE_OFFHOOK;
                break;
            // Every value other than RINGING or OFFHOOK is treated as idle. A pending outgoing
            // call is logged and forgotten here.
            default:
                ClientSingleton.toLog(TAG, "onReceive - PhoneCallReceiver isIncoming=" + isIncoming + " lastState=" + lastState);
                if (!isIncoming && (outboundNumber != null)) {
                    //Outgoing call ended
                    final int duration = (lastState != TelephonyManager.CALL_STATE_OFFHOOK) ? 0 : (int) ((System.currentTimeMillis() - callStartTime) / 1000);
                    // The number is copied into a local first because the field is cleared below,
                    // before the pool thread runs the logging lambda.
                    final String outNum = outboundNumber;
                    ClientSingleton.toLog(TAG, "onReceive - PhoneCallReceiver duration=" + duration);
                    EventThreadPoolManager.getInstance().execute(() -> {

                        ClientSingleton.getClassSingleton().getClientConnector().logGSMCall(outNum, duration);
                    });
                    // Clearing the number and start time keeps a second idle broadcast from
                    // logging the same call again.
                    outboundNumber = null;
                    callStartTime = 0;
                }
                TELE_PHONE_STATE_ = GSM_PHONE_STATE.IDLE;
                state = TelephonyManager.CALL_STATE_IDLE;
                break;
        }
        lastState = state;
        ClientSingleton.toLog(TAG, "onReceive - PhoneCallReceiver currentGsmPhoneState=" + currentGsmPhoneState + " lastState=" + lastState);
        // Only the pre-O path reads the incoming number from the extras. On O and later the state
        // alone drives actionOn26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            actionOn(extras);
        } else {
            actionOn26();
        }
    }

    /**
     * Marks an external call when a ringing broadcast carries a non-empty number. If the number
     * matches no contact, the general actionOn26 handling runs. If it matches one, an off-hook
     * with an external call calls dropGSMCall, and idle clears the flag. Exceptions are printed
     * and otherwise ignored.
     */
    private void actionOn(@NonNull Bundle bundle) {
        String incomingNumber = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
        try {
            ContactInfo contactInfo = ClientSingleton.getClassSingleton().getContactByString(incomingNumber);
            ClientSingleton.toLog(TAG, "onReceive - PhoneCallReceiver incomingCall=" + incomingNumber + " contactInfo=" + contactInfo + " ");

            if ((TELE_PHONE_STATE_ == GSM_PHONE_STATE.RINGING)
                    && (incomingNumber != null)
                    && !incomingNumber.isEmpty()) {
                setCallType(HAS_EXTERNAL_CALL);
            }

            if (contactInfo == null) {
                actionOn26();
            } else {
                if ((TELE_PHONE_STATE_ == GSM_PHONE_STATE.OFFHOOK) && (CALL_TYPE == HAS_EXTERNAL_CALL)) {
                    dropGSMCall();
                } else if (TELE_PHONE_STATE_ == GSM_PHONE_STATE.IDLE) {
                    setCallType(GSM_PHONE_STATE.HAS_NOT_EXTERNAL_CALL);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reacts to TELE_PHONE_STATE_ against the active SIP line, if any. It does nothing when the
     * client singleton is absent, and it catches every exception.
     */
    private void actionOn26() {
        try {
            if (ClientSingleton.getClassSingleton() != null) {
                ClientSingleton.toLog(TAG, "onReceive - PhoneCallReceiver actionOn26 TELE_PHONE_STATE_=" + TELE_PHONE_STATE_
                        + " lineInfo=" + ClientSingleton.getClassSingleton().getActiveLine()
                        + "\nhasConnectionServices=" + ClientSingleton.getClassSingleton().hasConnectionServices() + " CALL_TYPE = " + CALL_TYPE);

                switch (TELE_PHONE_STATE_) {
                    case IDLE:
                        // When the cellular call ends, the active SIP line is recorded with
                        // setActiveLineWhenHold. With connection services the external flag is
                        // cleared at once.
                        LineInfo lineInfo = ClientSingleton.getClassSingleton().getActiveLine();

                        if (lineInfo != null) {
                            ClientSingleton.getClassSingleton().setActiveLineWhenHold(lineInfo);
                        }
                        if (ClientSingleton.getClassSingleton().hasConnectionServices()) {
                            setCallType(GSM_PHONE_STATE.HAS_NOT_EXTERNAL_CALL);
                        } else if (ClientSingleton.getClassSingleton().isBluetoothDeviceConnected()) {
                            // goAsync keeps the broadcast pending so the delayed action below can
                            // finish it. The external flag is cleared only when that 3000 ms timer
                            // fires, and result.finish then releases the broadcast.
                            final PendingResult result = goAsync();
                            ClientSingleton.toLog(TAG, "onReceive - PhoneCallReceiver isBluetoothDeviceConnected lineInfo ="
                                    + lineInfo);
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                // Below O, an active line whose getState() is 2 is answered and
                                // the Bluetooth button state is set to CAN_DISCONNECT. The SCO
                                // link is reconnected in either case.
                                if ((lineInfo != null) && (lineInfo.getState() == 2)) {
                                    ClientSingleton.toLog(TAG, "onReceive - PhoneCallReceiver isBluetoothDeviceConnected lineInfo.getState() ="
                                            + lineInfo.getState());
                                    ClientSingleton.getClassSingleton().getClientConnector().answerCall(lineInfo, false);
                                    ClientSingleton.getClassSingleton().setCurBluetoothButtonState(BluetoothConnection.BLUETOOTH_BUTTON_STATE.CAN_DISCONNECT);
                                }
                                ClientSingleton.getClassSingleton().reconnectSCO();
                            }
                            TimerExecutor.getInstance().setMyAction(() -> {
                                setCallType(GSM_PHONE_STATE.HAS_NOT_EXTERNAL_CALL);
                                if (isOrderedBroadcast())
                                    result.setResultCode(Activity.RESULT_OK);

                                result.finish();
                            }).startWithDelay(3000);
                        } else {
                            setCallType(GSM_PHONE_STATE.HAS_NOT_EXTERNAL_CALL);
                        }
                        break;
                    case RINGING: {
                        LineInfo sipLineInfo = ClientSingleton.getClassSingleton().getActiveLine();
                        if (sipLineInfo != null) {
                            // A line in neither state 1 nor state 2, with no external call
                            // recorded, is marked external only if it is the single working line
                            // and no SIP line is ringing. The early return skips the final log.
                            if (((sipLineInfo.getState() != 2) && (sipLineInfo.getState() != 1))
                                    && (CALL_TYPE == HAS_NOT_EXTERNAL_CALL)) {

                                ClientSingleton.toLog(TAG, "onReceive - PhoneCallReceiver lineInfo.getState() =" + sipLineInfo.getState());
                                if (ClientSingleton.getClassSingleton().getWorkingLines() == 1
                                        && ClientSingleton.getClassSingleton().getRingingLine() == null) {
                                    setCallType(GSM_PHONE_STATE.HAS_EXTERNAL_CALL);
                                }
                                return;
                            } else {
                                // The connection is looked up using the line's hashCode as its id.
                                final MyConnection connection = ClientSingleton.getClassSingleton().getConnectionServiceById(sipLineInfo.hashCode());
                                ClientSingleton.toLog(TAG, "onReceive - PhoneCallReceiver connection =" + connection);
                                if (connection != null) {
                                    // lines stays 1 when no client connector is present. With two
                                    // working lines, a STATE_NEW connection is not marked
                                    // external. STATE_ACTIVE or STATE_HOLDING is marked external
                                    // at any line count.
                                    AtomicInteger lines = new AtomicInteger(1);
                                    ClientSingleton.getClassSingleton().getOptionalClientConnector()
                                            .ifPresent(cc -> lines.set(ClientSingleton.getClassSingleton().getWorkingLines()));
                                    ClientSingleton.toLog(TAG, "onReceive - PhoneCallReceiver connection.getState()=" + connection.getState() + " lines=" + lines.get());
                                    if (((lines.get() == 1)
                                            && (connection.getState() == Connection.STATE_NEW))
                                            || (connection.getState() == Connection.STATE_ACTIVE)
                                            || (connection.getState() == Connection.STATE_HOLDING)) {
                                        setCallType(GSM_PHONE_STATE.HAS_EXTERNAL_CALL);
                                    }
                                } else {
                                    // With no matching connection, or no active SIP line at all,
                                    // the ringing cellular call is always marked external.
                                    setCallType(GSM_PHONE_STATE.HAS_EXTERNAL_CALL);
                                }
                            }
                        } else {
                            setCallType(GSM_PHONE_STATE.HAS_EXTERNAL_CALL);
                        }
                        Log.e(TAG, "onReceive - PhoneCallReceiver RINGING done");
                    }
                    break;
                    case OFFHOOK:
                        LineInfo sipLineInfo = ClientSingleton.getClassSingleton().getActiveLine();
                        if (sipLineInfo != null) {
                            // Without connection services, and unless the line's state is 4, the
                            // active SIP line is simply put on hold. Otherwise it is acted on only
                            // when a Bluetooth device is connected and its connection is
                            // STATE_ACTIVE.
                            if (ClientSingleton.getClassSingleton().hasConnectionServices() || (sipLineInfo.getState() == 4)) {
                                if (ClientSingleton.getClassSingleton().isBluetoothDeviceConnected() &&
                                        (ClientSingleton.getClassSingleton().getConnectionState(sipLineInfo) == Connection.STATE_ACTIVE)) {
                                    // Below O the line is held only if an external call was
                                    // recorded. On O and later the flag is cleared instead.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                        if (CALL_TYPE == HAS_EXTERNAL_CALL) {
                                            ClientSingleton.getClassSingleton().setOnHold(sipLineInfo);
                                        }
                                    } else {
                                        setCallType(GSM_PHONE_STATE.HAS_NOT_EXTERNAL_CALL);
                                    }
                                }
                            } else {
                                ClientSingleton.getClassSingleton().setOnHold(sipLineInfo);
                            }
                        }
                        break;
                }
                ClientSingleton.toLog(TAG, "onReceive - PhoneCallReceiver CALL_TYPE=" + CALL_TYPE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setCallType(GSM_PHONE_STATE callType) {
        CALL_TYPE = callType;
    }

    /**
     * Returns false when no external call is recorded, or on P and later without
     * ANSWER_PHONE_CALLS permission. Otherwise it returns true, even if TelecomManager is
     * unavailable or endCall reports failure. The ringtone is stopped before anything else.
     */
    public static boolean dropGSMCall() {
        ClientSingleton.toLog(TAG, "dropGSMCall CALL_TYPE=" + CALL_TYPE);
        if (CALL_TYPE == HAS_NOT_EXTERNAL_CALL) {
            return false;
        }

        ClientSingleton.getClassSingleton().stopRingtone();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            int response = ContextCompat.checkSelfPermission(ClientSingleton.getApplicationContext(), Manifest.permission.ANSWER_PHONE_CALLS);
            ClientSingleton.toLog(TAG, "dropGSMCall Manifest.permission.ANSWER_PHONE_CALLS " + response);
            if (response != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            TelecomManager telecomManager = (TelecomManager) ClientSingleton.getClassSingleton().getSystemService(Context.TELECOM_SERVICE);
            if (null != telecomManager) {
                boolean endCall = telecomManager.endCall();
                ClientSingleton.toLog(TAG, "endCall success=" + endCall);
                ClientSingleton.getClassSingleton().setCurBluetoothButtonState(BluetoothConnection.BLUETOOTH_BUTTON_STATE.CAN_DISCONNECT);
                // If TelecomManager fails to end the call, the active SIP line is disconnected
                // instead.
                if (!endCall) {
                    LineInfo lineInfo = ClientSingleton.getClassSingleton().getActiveLine();
                    if (lineInfo != null)
                        ClientSingleton.getClassSingleton().disconnectCall(lineInfo);
                } else {
                    ClientSingleton.getClassSingleton().stopRingtone();
                }
            }
        } else {
            declinePhone();
        }

        return true;
    }

    /**
     * Ends the cellular call through the hidden telephony interface using reflection. Any failure,
     * such as a missing class or method or denied access, is caught and logged. In that case the
     * ringtone stop and the Bluetooth state update after the call do not run.
     */
    private static void declinePhone() {
        try {

            ClientSingleton.toLog(TAG, "dropGSMCall declinePhone");

            String serviceManagerName = "android.os.ServiceManager";
            String serviceManagerNativeName = "android.os.ServiceManagerNative";
            String telephonyName = "com.android.internal.telephony.ITelephony";
            Class<?> telephonyClass;
            Class<?> telephonyStubClass;
            Class<?> serviceManagerClass;
            Class<?> serviceManagerNativeClass;
            Method telephonyEndCall;
            Object telephonyObject;
            Object serviceManagerObject;
            telephonyClass = Class.forName(telephonyName);
            // The first member class of the telephony interface is used as the stub that supplies
            // asInterface. If it lacks that method, getMethod throws and the catch abandons the
            // attempt.
            telephonyStubClass = telephonyClass.getClasses()[0];
            serviceManagerClass = Class.forName(serviceManagerName);
            serviceManagerNativeClass = Class.forName(serviceManagerNativeName);
            Method getService =
                    serviceManagerClass.getMethod("getService", String.class);
            Method tempInterfaceMethod = serviceManagerNativeClass.getMethod("asInterface",
                    IBinder.class);
            tempInterfaceMethod.setAccessible(true);
            Binder tmpBinder = new Binder();
            tmpBinder.attachInterface(null, "fake");
            // The returned object serves only as the receiver for getService. The binder it
            // returns for the "phone" service is wrapped by the stub's asInterface before endCall
            // is invoked.
            serviceManagerObject = tempInterfaceMethod.invoke(null, tmpBinder);
            IBinder retbinder = (IBinder) getService.invoke(serviceManagerObject,
                    "phone");
            Method serviceMethod = telephonyStubClass.getMethod("asInterface",
                    IBinder.class);
            serviceMethod.setAccessible(true);
            telephonyObject = serviceMethod.invoke(null, retbinder);
            telephonyEndCall = telephonyClass.getMethod("endCall");
            telephonyEndCall.invoke(telephonyObject);

            ClientSingleton.getClassSingleton().stopRingtone();

            ClientSingleton.toLog(TAG, "endCall");
            ClientSingleton.getClassSingleton().setCurBluetoothButtonState(BluetoothConnection.BLUETOOTH_BUTTON_STATE.CAN_DISCONNECT);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("unable", "msg cant dissconect call....");
        }
    }

}
