/*
 * Handles line-state events from the CTI client and drives the app's call handling. stateChanged
 * sorts each event by its numeric state and by whether that state repeats the last one recorded
 * for the line. It then starts, announces, holds or tears down calls through the ClientSingleton
 * services. A push record stored by setLastPush lets a line whose contact name and number match it
 * be dropped or answered automatically. putLine attaches media to a newly working line, and
 * disconnectLine releases shared resources once no line is working. The query methods scan the
 * connector's line list by state and return the first match or a count.
 */
package smile.android.api.audio;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telecom.CallAudioState;
import android.telecom.DisconnectCause;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.audio.call.connectionservice.MyConnection;
import smile.android.api.audio.call.phonecallnative.PhoneCallManager;
import smile.android.api.callmedia.mediasession.MediaSessionBaseHelper;
import smile.android.api.client.CallConstants;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.Constants;
import smile.android.api.client.Foreground;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.push.firebase.PushLineInfo;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.LineEventListener;
import smile.cti.client.LineInfo;

/**
 * Receives three callbacks: stateChanged, identityChanged and setRecording. Per-line history and
 * the last push record are kept in the fields below, so a single instance must see every event for
 * the comparisons to hold.
 */
public class DeviceLine implements LineEventListener {

    private final String TAG = getClass().getSimpleName();

    /**
     * Holds the push most recently passed to setLastPush. It is cleared by that method's timer, or
     * as soon as stateChanged consumes it for a drop or answer match. Readers copy it into a local
     * first, so the checks within one call all see the same object even if the timer nulls the
     * field meanwhile.
     */
    private PushLineInfo pushLineInfo;

    /**
     * Set whenever a line reaches state 1 or 2, and reset only by disconnectLine when no working
     * line is left. A later 3, 9 or 10 event that finds it still null takes the video-channel or
     * push-call branch instead of the regular connect notification.
     */
    private LineInfo lineInfoForM1 = null;

    /**
     * Maps each line's hashCode to the last state seen for it. Only isTheSameOldState writes it,
     * and entries are never removed here. A line whose hashCode recurs is therefore compared with
     * the state it had before.
     */
    private final Map<Integer, Integer> linesOldStates = new HashMap<>();

    @Override
    public void stateChanged(LineInfo lineInfo) {
        if (lineInfo == null){
            return;
        }

        Context context = ClientSingleton.getApplicationContext();

        // Events arriving while this ClientApplication flag is off return before isTheSameOldState
        // runs, so their states are never recorded in linesOldStates.
        if (!ClientApplication.IS_RINGOTEL_CALL_ACTIVITY) {
            return;
        }
        lineInfo.setWasAnswered(false);
        print(lineInfo);

        // The local copy is used for the whole event, including the answered-call check in the
        // switch below, even after the field itself has been set to null.
        PushLineInfo push = pushLineInfo;
        if (push != null) {
            ClientSingleton.toLog(TAG, "LINE STATE CHANGED pushLineInfo " + push
                    + "\npushLineInfo.getPartyNumber()=" + push.getPartyNumber()
                    + "\npushLineInfo.getPartyName()=" + push.getPartyName()
                    + "\npushLineInfo line.getName()=" + push.getName()
                    + "\npushLineInfo line.getContactName()=" + push.getContactName()
                    + "\npushLineInfo line.getNumber()=" + push.getNumber()
                    + "\npushLineInfo line.getLineAction()=" + push.getLineAction()
                    + "\nisTheSameWithPushLine(lineInfo)=" + isTheSameWithPushLine(lineInfo)
                    + "\nwaitAfterPush=" + waitAfterPush
                    + "\npushLineInfo.getTimestamp()=" + push.getTimestamp()
                    + "\nSystem.currentTimeMillis()=" + System.currentTimeMillis()
                    + "\ntime=" + (System.currentTimeMillis() - push.getTimestamp()) + " ms");

            // A DROPPED_CALL push is used for exactly one event. On a match the drop is scheduled
            // 100 ms later and the event ends. On a mismatch the push is discarded and handling
            // continues normally.
            if (push.getLineAction() == PushLineInfo.LineAction.DROPPED_CALL) {
                if (isTheSameWithPushLine(lineInfo)) {
                    TimerExecutor.getInstance().setMyAction(() -> {
                        ClientSingleton.getClassSingleton().getClientConnector().dropCall(lineInfo);
                        ClientSingleton.toLog(TAG, "pushLineInfo: call dropped");
                    }).startWithDelay(100);
                    pushLineInfo = null;
                    return;
                } else {
                    pushLineInfo = null;
                }
            }
        }

        // Called exactly once per event, because it also stores the new state. A second call for
        // the same event would compare the state with itself and always report true.
        boolean isTheSameOldState = isTheSameOldState(lineInfo);

        ClientSingleton.toLog(TAG, " isTheSameOldState(LineInfo lineInfo)=" + isTheSameOldState
                + " linesOldStates=" + linesOldStates
                + " Foreground.currentResumedActivity=" + Foreground.currentResumedActivity);
        // Any non-zero state closes a resumed activity whose class simple name is
        // "CallFallActivity".
        if (lineInfo.getState() != 0) {
            if (Foreground.currentResumedActivity != null
                    && Foreground.currentResumedActivity.getClass().getSimpleName().equals("CallFallActivity"))
                Foreground.currentResumedActivity.finish();
        }

        // State 0 tears down only when the state repeats or ClientSingleton holds a push record. A
        // line first seen in state 0 also counts as a repeat, because isTheSameOldState returns
        // true for it. The teardown targets ClientSingleton's active line, not this event's line,
        // and state 0 never reaches the switch.
        if (lineInfo.getState() == 0) {
            if (isTheSameOldState || ClientSingleton.getClassSingleton().hasPushLineInfo()) {
                ClientSingleton.toLog(getClass().getSimpleName(), "PushLineInfo disconnectLine 90");
                disconnectLine(ClientSingleton.getClassSingleton().getActiveLine());
                ClientSingleton.getClassSingleton().setPushLineInfo(null);
            }
            return;
        }

        // A repeated state 2 only rebroadcasts ON_SET_CALL_INFO, with the line's hashCode in the
        // "lineName" extra. This skips lockCPUAwake and putLine, which already ran on the first
        // state-2 event.
        if (isTheSameOldState && lineInfo.getState() == 2) {
            Intent onSetCallInfoAction = new Intent(Constants.ON_SET_CALL_INFO);
            onSetCallInfoAction.putExtra("lineName", lineInfo.hashCode());
            ClientSingleton.getApplicationContext().sendBroadcast(onSetCallInfoAction);
            return;
        }

        // dialing or ringing line: remember it and keep the CPU awake
        if (lineInfo.getState() == 2 || lineInfo.getState() == 1) {
            lineInfoForM1 = lineInfo;
            try {
                // Passes true for state 2 and false for state 1. Any exception is printed and
                // swallowed so the switch below still runs.
                ClientSingleton.getClassSingleton().lockCPUAwake(lineInfo.getState() == 2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        switch (lineInfo.getState()) {
            case 3:
            case 9:
            case 10:
                ClientSingleton.getClassSingleton().setConferenceOwner(false);
                // setOffHookRLine runs only on the first event of a connected state, not on
                // repeats such as 3 followed by 3.
                if (!isTheSameOldState) {
                    PhoneCallManager.getInstance().setOffHookRLine();
                }

                // A connected line that never passed through state 1 or 2 goes here. Its video
                // flag chooses between starting the video channel transmit and entering push-call
                // mode. Either way the ringtone is then stopped.
                if (lineInfoForM1 == null) {
                    if (isVideoCall(lineInfo)) {
                        ClientSingleton.IS_VIDEO_CHANNEL_SHOW = true;
                        ClientSingleton.getClassSingleton().startVideoChannelTransmit();

                    } else {
                        ClientSingleton.IS_PUSH_CALL = true;
                        putLine(lineInfo);
                    }

                    ClientSingleton.getClassSingleton().stopRingtone();
                } else {
                    // The mode flags are tested in order: IS_PUSH_CALL first, then
                    // IS_VIDEO_CHANNEL_VIEW. Only when neither is set does the regular connect
                    // notification run.
                    if (ClientSingleton.IS_PUSH_CALL) {
                        context.sendBroadcast(new Intent(Constants.PUSH_CALL_CONNECTED));
                    } else if (ClientSingleton.IS_VIDEO_CHANNEL_VIEW) {
                        context.sendBroadcast(new Intent(Constants.LIVE_TV_CONNECTED));
                    } else {
                        // -1 means no route was chosen. A route is set only for a video call
                        // without camera permission. For example, with the camera denied and both
                        // Bluetooth and a wired headset connected, ROUTE_BLUETOOTH wins because it
                        // is checked first.
                        int audioRoute = -1;
                        if (isVideoCall(lineInfo)) {
                            if (ContextCompat.checkSelfPermission(ClientSingleton.getApplicationContext(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                                ClientSingleton.getClassSingleton().sendCallNotificationAction(CallConstants.GOT_VIDEO_CALL, lineInfo.hashCode());
                            } else {
                                if (ClientSingleton.getClassSingleton().isBluetoothDeviceConnected()) {
                                    audioRoute = CallAudioState.ROUTE_BLUETOOTH;
                                } else if (ClientSingleton.getClassSingleton().isHeadsetConnected()) {
                                    audioRoute = CallAudioState.ROUTE_WIRED_HEADSET;
                                }

                                if (audioRoute != -1) {
                                    ClientSingleton.getClassSingleton().setAudioRoute(audioRoute);
                                }
                            }

                        }
                        ClientSingleton.getClassSingleton().notificationOnConnectLine(lineInfo.hashCode());
                    }
                }

                ClientSingleton.getClassSingleton().setCurrentDisplayName(lineInfo);
                // Of the connected states, only 3 schedules this check. It runs 100 ms later on
                // the MyConnection registered under this line's hashCode, and does nothing if none
                // is registered by then.
                if (lineInfo.getState() == 3) {
                    TimerExecutor.getInstance().setMyAction(() -> {
                        MyConnection myConnection = ClientSingleton.getClassSingleton().getConnectionServiceById(lineInfo.hashCode());
                        if (myConnection != null) {
                            myConnection.checkForConnectionActive();
                        }
                    }).startWithDelay(100);
                }

                break;
            case 5:
                // For state 5, the line's video flag decides whether GOT_VIDEO_CALL or
                // GOT_ON_CONFERENCE is sent for the line's hashCode.
                if (isVideoCall(lineInfo)) {
                    ClientSingleton.getClassSingleton().sendCallNotificationAction(CallConstants.GOT_VIDEO_CALL, lineInfo.hashCode());
                } else {
                    ClientSingleton.getClassSingleton().sendCallNotificationAction(CallConstants.GOT_ON_CONFERENCE, lineInfo.hashCode());
                }
                ClientSingleton.getClassSingleton().setCurrentDisplayName(lineInfo);
                break;
            case 1:
            case 2:
            case 15:
                // a ringing line that was already answered from the push gets answered here
                if (lineInfo.getState() == 2
                        && push != null
                        && push.getLineAction() == PushLineInfo.LineAction.ANSWERED_CALL) {
                    // A matching ANSWERED_CALL push is consumed. The line goes through putLine, is
                    // answered using its isVideoEnabled value, and the event ends. A mismatch
                    // discards the push and falls through to the normal handling for state 2.
                    if (isTheSameWithPushLine(lineInfo)) {
                        putLine(lineInfo);
                        ClientSingleton.getClassSingleton().getClientConnector().answerCall(lineInfo, lineInfo.isVideoEnabled());
                        pushLineInfo = null;
                        return;
                    } else {
                        pushLineInfo = null;
                    }
                }

                // setDialingRState runs only for the first state-1 event of a line.
                if (!isTheSameOldState && lineInfo.getState() == 1) {
                    PhoneCallManager.getInstance().setDialingRState();
                }
                putLine(lineInfo);

                break;
            case 4:
            case 16:
                ClientSingleton.getClassSingleton().notificationOnHold(lineInfo.hashCode());
                break;
            case 8:
            case 18:
                // States 8 and 18 tear the line down. The push record is cleared and the
                // short-distance and first-line flags are reset. The video flag is cleared before
                // disconnectLine, so isVideoCall reports false for this line from then on.
                ClientSingleton.getClassSingleton().setEnableWearableWatch();
                if (ClientSingleton.getClassSingleton().hasPushLineInfo()) {
                    ClientSingleton.getClassSingleton().setPushLineInfo(null);
                }

                ClientSingleton.getClassSingleton().setShortDistance(false);
                ClientSingleton.getClassSingleton().setHaveFirstLineCall(false);

                lineInfo.setMyVideoEnabledFlag(false);
                disconnectLine(lineInfo);
                break;
            default:
                break;
        }
    }

    @Override
    public void identityChanged(LineInfo lineInfo) {
        ClientSingleton.toLog("CallLayoutNew", "identityChanged lineInfo=" + lineInfo);
        ClientSingleton.getClassSingleton().getCallLayout().changeLineInfo();
    }

    @Override
    public void setRecording(LineInfo lineInfo, boolean b) {
        ClientSingleton.toLog(getClass().getSimpleName(), "setRecording lineInfo=" + lineInfo + " b=" + b);
        ClientSingleton.getClassSingleton().setLineRecordingMode();
    }

    /**
     * Returns false when there is no push or the line lacks a party name or number. Both values
     * are trimmed before the name-and-number comparison.
     */
    private boolean isTheSameWithPushLine(LineInfo lineInfo) {
        boolean result = false;
        if (pushLineInfo == null
                || lineInfo == null
                || lineInfo.getPartyName() == null
                || lineInfo.getPartyNumber() == null) {
            return result;
        } else {
            result = isTheSameWithPushLine(lineInfo.getPartyName().trim(), lineInfo.getPartyNumber().trim());

        }
        return result;
    }

    /**
     * Ten seconds in milliseconds. It serves both as the match window in isTheSameWithPushLine and
     * as the delay after which setLastPush forgets a push.
     */
    private final long waitAfterPush = 10 * 1000;

    /**
     * Matches only when the push is younger than waitAfterPush and both its number and contact
     * name are exactly equal. For example, a push stored 9 000 ms ago is compared, while one
     * stored 10 000 ms ago never matches. Callers from outside get no trimming.
     */
    public boolean isTheSameWithPushLine(String partyName, String partyNumber) {
        boolean isTheSame = false;

        PushLineInfo push = pushLineInfo;
        if (push == null) {
            return isTheSame;
        }

        if (System.currentTimeMillis() - push.getTimestamp() < waitAfterPush) {
            isTheSame = push.getNumber().equals(partyNumber)
                    && push.getContactName().equals(partyName);
        }

        return isTheSame;
    }

    /**
     * Returns EMPTY_ACTION when no push is stored, so callers never receive null.
     */
    public PushLineInfo.LineAction getLastPushLineAction() {
        PushLineInfo push = pushLineInfo;
        if (push != null) {
            return push.getLineAction();
        }
        return PushLineInfo.LineAction.EMPTY_ACTION;
    }

    public boolean isActiveLine(LineInfo lineInfo) {
        // A line counts as active in every state except 0, 8 and 18. getWorkingLines,
        // getActiveLine and getAnotherLine use the same test.
        return lineInfo.getState() != 0
                && lineInfo.getState() != 18
                && lineInfo.getState() != 8;
    }

    /**
     * Prefers the first line in state 3, 9 or 5. Failing that, it takes the first line in
     * connector order whose state is not 0, 8 or 18. Returns null when there is no connector or no
     * line qualifies.
     */
    public LineInfo getActiveLine() {
        if (ClientSingleton.getClassSingleton().getClientConnector() == null) {
            return null;
        }
        LineInfo activeLineInfo = getConnectedLine();
        if (activeLineInfo == null) {
            for (LineInfo lineInfo : ClientSingleton.getClassSingleton().getClientConnector().getLines()) {
                if (lineInfo.getState() != 0
                        && lineInfo.getState() != 18
                        && lineInfo.getState() != 8) {
                    activeLineInfo = lineInfo;
                    break;
                }
            }
        }
        return activeLineInfo;
    }

    /**
     * Returns the first line in state 2 in connector order, or null.
     */
    public LineInfo getRingingLine() {
        if (ClientSingleton.getClassSingleton().getClientConnector() == null) {
            return null;
        }
        LineInfo activeLineInfo = null;
        for (LineInfo lineInfo : ClientSingleton.getClassSingleton().getClientConnector().getLines()) {
            if (lineInfo.getState() == 2) {
                activeLineInfo = lineInfo;
                break;
            }
        }
        return activeLineInfo;
    }

    /**
     * Returns the first line in state 4 in connector order, or null.
     */
    public LineInfo getOnHoldLine() {
        if (ClientSingleton.getClassSingleton().getClientConnector() == null) {
            return null;
        }
        LineInfo activeLineInfo = null;
        for (LineInfo lineInfo : ClientSingleton.getClassSingleton().getClientConnector().getLines()) {
            if (lineInfo.getState() == 4) {
                activeLineInfo = lineInfo;
                break;
            }
        }
        return activeLineInfo;
    }

    /**
     * Prefers a line in state 3, 9 or 5 over one in state 1. getDialingOrConnectedLine below
     * reverses this order.
     */
    public LineInfo getConnectedOrDialingLine() {
        LineInfo activeLineInfo = getConnectedLine();
        if (activeLineInfo == null) {
            activeLineInfo = getDialingLine();
        }

        return activeLineInfo;
    }

    /**
     * Prefers a line in state 1, falling back to one in state 3, 9 or 5.
     */
    public LineInfo getDialingOrConnectedLine() {
        LineInfo activeLineInfo = getDialingLine();
        if (activeLineInfo == null) {
            activeLineInfo = getConnectedLine();
        }

        return activeLineInfo;
    }


    /**
     * Matches only states 9, 3 and 5. State 10, which stateChanged handles together with 3 and 9,
     * is not included.
     */
    public LineInfo getConnectedLine() {
        if (ClientSingleton.getClassSingleton().getClientConnector() == null) {
            return null;
        }
        LineInfo activeLineInfo = null;
        for (LineInfo lineInfo : ClientSingleton.getClassSingleton().getClientConnector().getLines()) {
            if (lineInfo.getState() == 9 || lineInfo.getState() == 3 || lineInfo.getState() == 5) {
                activeLineInfo = lineInfo;
                break;
            }
        }
        return activeLineInfo;
    }

    /**
     * Counts lines in states 9, 3, 5 and 4; returns 0 without a connector.
     */
    public int getConnectedOrHoldCountLine() {
        if (ClientSingleton.getClassSingleton().getClientConnector() == null) {
            return 0;
        }
        int count = 0;
        for (LineInfo lineInfo : ClientSingleton.getClassSingleton().getClientConnector().getLines()) {
            if (lineInfo.getState() == 9
                    || lineInfo.getState() == 3
                    || lineInfo.getState() == 5
                    || lineInfo.getState() == 4) {
                count ++;
            }
        }
        return count;
    }

    public LineInfo getDialingLine() {
        if (ClientSingleton.getClassSingleton().getClientConnector() == null) {
            return null;
        }
        LineInfo activeLineInfo = null;
        for (LineInfo lineInfo : ClientSingleton.getClassSingleton().getClientConnector().getLines()) {
            if (lineInfo.getState() == 1) {
                activeLineInfo = lineInfo;
                break;
            }
        }
        return activeLineInfo;
    }

    /**
     * Counts lines whose state is not 0, 8 or 18. putLine and disconnectLine branch on this count,
     * so a line's own state at call time decides whether it is counted.
     */
    public int getWorkingLines() {
        if (ClientSingleton.getClassSingleton().getClientConnector() == null) {
            return 0;
        }
        int count = 0;
        for (LineInfo lineInfo : ClientSingleton.getClassSingleton().getClientConnector().getLines()) {
            if (lineInfo.getState() != 0
                    && lineInfo.getState() != 18
                    && lineInfo.getState() != 8) {
                count++;
            }
        }
        return count;
    }

    /**
     * Compares lines by hashCode. It returns the first other line whose state is not 0, 8 or 18.
     * It needs a non-null connector and a non-null lineInfo, because neither is checked here.
     */
    public LineInfo getAnotherLine(LineInfo lineInfo) {
        LineInfo anotherLine = null;
        for (LineInfo otherLine : ClientSingleton.getClassSingleton().getClientConnector().getLines()) {
            if (otherLine.hashCode() != lineInfo.hashCode()
                    && otherLine.getState() != 0
                    && otherLine.getState() != 18
                    && otherLine.getState() != 8) {
                anotherLine = otherLine;
                break;
            }
        }
        return anotherLine;
    }

    /**
     * Calls disconnectCall on every line in the list, whatever its state. The returned number is
     * the size of the line list, not the count of calls that were active.
     */
    public int dropVideoCall(){
        int callDragged = 0;
        if(ClientSingleton.getClassSingleton().getClientConnector() == null)
            return callDragged;

        for (LineInfo lineInfo : ClientSingleton.getClassSingleton().getClientConnector().getLines()) {
            ClientSingleton.getClassSingleton().disconnectCall(lineInfo);
            callDragged++;
        }
        return callDragged;
    }

    public void dropCall(LineInfo lineInfo) {
        ClientSingleton.getClassSingleton().getClientConnector().dropCall(lineInfo);
    }

    /**
     * Finds a line by hashCode, the same key used for connection services and call notifications.
     * Returns null when there is no connector or no line matches.
     */
    public LineInfo getLineInfo(int lineInfoHash) {
        if (ClientSingleton.getClassSingleton().getClientConnector() == null) {
            return null;
        }
        LineInfo hashLine = null;
        for (LineInfo lineInfo : ClientSingleton.getClassSingleton().getClientConnector().getLines()) {
            if (lineInfo.hashCode() == lineInfoHash) {
                hashLine = lineInfo;
                break;
            }
        }
        return hashLine;
    }

    public void putLine(LineInfo lineInfo) {
        ClientSingleton.toLog(TAG, "putLine lineInfo.hash =" + lineInfo.getName()
                + " " + lineInfo
                + " getWorkingLines()="
                + getWorkingLines() + " pushLineInfo=" + ClientSingleton.getClassSingleton().getPushLineInfo()
                + " ClientSingleton.IS_PUSH_CALL=" + ClientSingleton.IS_PUSH_CALL
                + " ClientSingleton.IS_VIDEO_CHANNEL_VIEW=" + ClientSingleton.IS_VIDEO_CHANNEL_VIEW);

        // In push-call or video-channel-view mode nothing is attached to the line; the call only
        // logs.
        if(ClientSingleton.IS_PUSH_CALL || ClientSingleton.IS_VIDEO_CHANNEL_VIEW){
            return;
        }

        // With exactly one working line, an existing push record or push-keyed connection is
        // reused. The connection is moved from PUSH_LINE_INFO_HASHCODE to this line's hashCode
        // only when both exist. On API 26 and above the route is set to Bluetooth in preference to
        // a wired headset. With neither a record nor a connection, initMediaConnect runs instead.
        if (getWorkingLines() == 1) {
            MyConnection myConnection = ClientSingleton.getClassSingleton().getConnectionServiceById(PushLineInfo.PUSH_LINE_INFO_HASHCODE);
            boolean isHavePushLineInfo = ClientSingleton.getClassSingleton().hasPushLineInfo();
            if (isHavePushLineInfo || myConnection != null) {
                ClientSingleton.toLog(TAG, "putLine myConnection=" + myConnection
                        + " ClientSingleton.getClassSingleton().isBluetoothDeviceConnected()"
                        + ClientSingleton.getClassSingleton().isBluetoothDeviceConnected());
                ClientSingleton.getClassSingleton().setPushLineInfo(null);

                if (myConnection != null) {
                    if (isHavePushLineInfo) {
                        ClientSingleton.getClassSingleton().removeConnectionService(PushLineInfo.PUSH_LINE_INFO_HASHCODE);
                        ClientSingleton.getClassSingleton().addConnectionService(lineInfo.hashCode(), myConnection);
                        ClientSingleton.getClassSingleton().setCallPlaced(true);
                    }

                    ClientSingleton.getClassSingleton().getCallLayout().changeLineInfo();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (ClientSingleton.getClassSingleton().isBluetoothDeviceConnected()) {
                            myConnection.setRouteForAudio(CallAudioState.ROUTE_BLUETOOTH);
                        } else if (ClientSingleton.getClassSingleton().isHeadsetConnected()) {
                            myConnection.setRouteForAudio(CallAudioState.ROUTE_WIRED_HEADSET);
                        }
                    }
                } else {
                    // A push record without a push-keyed connection: the parcel object is cleared
                    // and the layout refreshed, and no media is connected here.
                    ClientSingleton.getClassSingleton().setObjectParsel(null);
                    ClientSingleton.getClassSingleton().getCallLayout().changeLineInfo();
                }
            } else {
                ClientSingleton.toLog(TAG, "putLine initMediaConnect lineInfo=" + lineInfo);
                ClientSingleton.getClassSingleton().initMediaConnect(lineInfo);
            }
        } else {
            // With other working lines, three cases apply. Below API 26, initMediaConnect runs
            // only when the keyUseCallBluetoothInterface setting is true and connection services
            // exist, and the first-line flag is left untouched. On API 26 and above with
            // connection services, the media connect is added to the first-line setup. Otherwise
            // only the first-line flag and media content are set.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                    && Boolean.TRUE.equals(ClientSettings.getLocalBoolean("keyUseCallBluetoothInterface", false))
                    && ClientSingleton.getClassSingleton().hasConnectionServices()) {
                ClientSingleton.getClassSingleton().initMediaConnect(lineInfo);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && ClientSingleton.getClassSingleton().hasConnectionServices()) {
                ClientSingleton.getClassSingleton().initMediaConnect(lineInfo);

                ClientSingleton.getClassSingleton().setHaveFirstLineCall(true);
                ClientSingleton.getClassSingleton().initMediaContentOnPutLine(lineInfo);

            } else {
                ClientSingleton.getClassSingleton().setHaveFirstLineCall(true);
                ClientSingleton.getClassSingleton().initMediaContentOnPutLine(lineInfo);
            }
        }
    }

    public void disconnectLine(LineInfo lineInfo) {
        // The count is read once and selects the cleanup. At 0 everything is torn down. At 1 the
        // ringtone is restarted or a held line resumed. Above 1 only the closing notification is
        // sent. From the state 8/18 case the ending line is no longer counted.
        int count = getWorkingLines();

        ClientSingleton.toLog(getClass().getSimpleName(), "disconnectLine"
                + " count= " + count
                + " lineInfo=" + lineInfo);

        if (count == 0) {
            ClientSingleton.getClassSingleton().setConferenceOwner(false);
            Intent intentCallFallActivity = new Intent(CallConstants.GOT_SHOW_END_CALL);
            intentCallFallActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ClientSingleton.getApplicationContext().sendBroadcast(intentCallFallActivity);

            // Exactly one of these three branches runs and resets its own flag. The last one runs
            // whenever neither video flag is set, so PUSH_CALL_DISCONNECTED is broadcast even if
            // IS_PUSH_CALL was already false.
            if (ClientSingleton.IS_VIDEO_CHANNEL_VIEW) {
                ClientSingleton.IS_VIDEO_CHANNEL_VIEW = false;
                ClientSingleton.getApplicationContext().sendBroadcast(new Intent(Constants.LIVE_TV_DISCONNECTED));

            } else if (ClientSingleton.IS_VIDEO_CHANNEL_SHOW) {
                ClientSingleton.getClassSingleton().stopVideoChannelTransmit();
                ClientSingleton.IS_VIDEO_CHANNEL_SHOW = false;
            } else {
                ClientSingleton.getApplicationContext().sendBroadcast(new Intent(Constants.PUSH_CALL_DISCONNECTED));
                ClientSingleton.IS_PUSH_CALL = false;
            }
            ClientSingleton.getClassSingleton().setMicrophoneMute(false);

            // With a line, its connection is disconnected with CANCELED, or the audio call
            // interface is notified when no connection exists. Its entry is then removed. With no
            // line on API 26 and above, the whole connector service is released instead.
            if (lineInfo != null) {
                MyConnection myConnection = ClientSingleton.getClassSingleton().getConnectionServiceById(lineInfo.hashCode());
                ClientSingleton.toLog(getClass().getSimpleName(), "disconnectLine myConnection= " + myConnection);
                if(myConnection != null) {
                    myConnection.onDisconnectCall(DisconnectCause.CANCELED);
                } else {
                    ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_DISCONNECT_CALL, lineInfo);
                }
                ClientSingleton.getClassSingleton().removeConnectionService(lineInfo.hashCode());

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ClientSingleton.getClassSingleton().releaseConnectorService();
            }

            ClientSingleton.getClassSingleton().setPushLineInfo(null);

            ClientSingleton.getClassSingleton().releaseMediaSession();
            ClientSingleton.getClassSingleton().stopRingtone();
            if(ClientSingleton.getClassSingleton().getCallLayout() != null){
                ClientSingleton.getClassSingleton().getCallLayout().gotDisconnectedVideo(lineInfo);
            }

            PhoneCallManager.getInstance().resetRLineState();
            // Reset here so the next connected state that did not pass through state 1 or 2 takes
            // the null branch in stateChanged again.
            lineInfoForM1 = null;

            MediaSessionBaseHelper.getAudioDevice().closeLine();

            ClientSingleton.getClassSingleton().makeWifiOff();

            ClientSingleton.getClassSingleton().unlockCPU();
            // An exception from releaseWakelocks is printed and swallowed, so the status-bar step
            // below still runs.
            try {
                ClientSingleton.getClassSingleton().releaseWakelocks();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (Foreground.currentResumedActivity instanceof PermissionRequestActivity) {
                PermissionRequestActivity activity = ((PermissionRequestActivity) Foreground.currentResumedActivity);
                // The condition is tested again inside the runnable because the resumed activity
                // may change before the UI thread runs it. The status bar is updated only when the
                // connector reports no connected device info.
                activity.runOnUiThread(() -> {
                    if (Foreground.currentResumedActivity instanceof PermissionRequestActivity
                            && ClientSingleton.getClassSingleton().getClientConnector().getConnectedDeviceInfo() == null) {
                        ((PermissionRequestActivity) Foreground.currentResumedActivity).setStatusBarColor(activity);
                    }
                });
            }
        } else if (count == 1) {
            // For example, two calls are up and one ends with state 8, which leaves count 1. If
            // the remaining line is in state 2 the ringtone starts. Otherwise a line in state 4,
            // if any, is made active and the ringtone stops.
            LineInfo anotherLine = ClientSingleton.getClassSingleton().getAnotherLine(lineInfo);
            ClientSingleton.toLog(getClass().getSimpleName(), "disconnectLine getAnotherLine= " + anotherLine);
            if (anotherLine != null && anotherLine.getState() == 2) {
                ClientSingleton.getClassSingleton().startRingtone();
            } else {
                LineInfo onHoldLine = ClientSingleton.getClassSingleton().getOnHoldLine();
                ClientSingleton.toLog(getClass().getSimpleName(), "disconnectLine getOnHoldLine= " + onHoldLine);

                if (onHoldLine != null) {
                    ClientSingleton.getClassSingleton().setActiveLineAndResetIncomingConnectionWhenHasGSMCall(onHoldLine);
                }

                ClientSingleton.getClassSingleton().stopRingtone();
            }
        }

        // Sent for every count. A null lineInfo falls back to ClientSingleton's active line, and
        // nothing is sent when that is null too.
        if (lineInfo != null) {
            ClientSingleton.getClassSingleton().sendCallNotificationAction(CallConstants.GOT_DISCONNECT_CALL, lineInfo.hashCode());
        } else {
            LineInfo activeLine = ClientSingleton.getClassSingleton().getActiveLine();
            if (activeLine != null) {
                ClientSingleton.getClassSingleton().sendCallNotificationAction(CallConstants.GOT_DISCONNECT_CALL, activeLine.hashCode());
            }
        }

        printStates();
    }

    private void printStates() {
        ClientSingleton.toLog(TAG,
                "disconnectLine getWorkingLines()=" + getWorkingLines()
                        + "\nClientSingleton.getClassSingleton().isHaveFirstLineCall()=" + ClientSingleton.getClassSingleton().isHaveFirstLineCall()
                        + "\nClientSingleton.getClassSingleton().isShortDistance() =" + ClientSingleton.getClassSingleton().isShortDistance());
    }

    /**
     * On a line's first event it stores the state and returns true only for state 0. Later events
     * compare with the stored state and then overwrite it. For example, the sequence 2, 2, 3
     * yields false, true, false.
     */
    private boolean isTheSameOldState(LineInfo lineInfo) {
        boolean result;
        Object obj = linesOldStates.get(lineInfo.hashCode());
        if (obj == null) {
            linesOldStates.put(lineInfo.hashCode(), lineInfo.getState());
            result = (lineInfo.getState() == 0);
        } else {
            result = (lineInfo.getState() == linesOldStates.get(lineInfo.hashCode()));
            linesOldStates.put(lineInfo.hashCode(), lineInfo.getState());
        }

        return result;
    }

    public void setLastPush(PushLineInfo pushLineInfo) {
        // Replaces any earlier push at once; passing null clears the record immediately.
        this.pushLineInfo = pushLineInfo;
        // The delayed task nulls the field after waitAfterPush unless a newer push replaced it. A
        // push is therefore forgotten about 10 s after it is stored, matching the window in
        // isTheSameWithPushLine.
        TimerExecutor.getInstance().setMyAction(() -> {
            if (this.pushLineInfo == pushLineInfo) {
                this.pushLineInfo = null;
            }
        }).startWithDelay(waitAfterPush);
    }

    /**
     * Logs only. printLinesState reads the connector's lines, so a connector must exist when this
     * runs.
     */
    private void print(LineInfo lineInfo){
        ClientSingleton.toLog(TAG, "LINE STATE CHANGED " + lineInfo
                + " state=" + lineInfo.getState()
                + "\nlineInfo.getSessionInfo()=" + (lineInfo.getSessionInfo() != null ? lineInfo.getSessionInfo().getSessionId() : null)
                + "\nlineInfo.getPartyNumber()=" + lineInfo.getPartyNumber()
                + "\nlineInfo.getPartyName()=" + lineInfo.getPartyName()
                + "\nlineInfo.getCalledName()=" + lineInfo.getCalledName()
                + "\nlineInfo.getCallerName()=" + lineInfo.getCallerName()
                + "\nstateChanged line=" + lineInfo.getName()
                + " isAutoanswer=" + lineInfo.isAutoanswer()
                + " video1=" + lineInfo.isVideoEnabled()
                + " video2=" + lineInfo.isMyVideoEnabledFlag()
                + " isWasAnswered=" + lineInfo.isWasAnswered()
                + "\nparties=" + lineInfo.getContacts()
                + "\nlineInfo.getDescription()=" + lineInfo.getDescription()
                + "\nlinesCount=" + getWorkingLines()
                + "\nlastPushLineInfo=" + pushLineInfo
                + "\nlinesOldStates=" + linesOldStates);
        printLinesState();
        ClientSingleton.toLog(TAG, "LINE STATE CHANGED 1 Line.CONNECTED lineInfoForM1=" + lineInfoForM1
                + "\nClientSingleton.IS_PUSH_CALL=" + ClientSingleton.IS_PUSH_CALL
                + " ClientSingleton.IS_VIDEO_CHANNEL_SHOW =" + ClientSingleton.IS_VIDEO_CHANNEL_SHOW);
    }

    private void printLinesState() {
        // Logs each line's hashCode and state, the key and value that linesOldStates stores.
        for (LineInfo lineInfo : ClientSingleton.getClassSingleton().getClientConnector().getLines()) {
            ClientSingleton.toLog(TAG, lineInfo.hashCode() + ": lineInfo=" + lineInfo
                    + " state=" + lineInfo.getState());
        }
    }

    public boolean isVideoCall(LineInfo lineInfo) {
        // A line counts as a video call by its own myVideoEnabled flag, not by isVideoEnabled. The
        // state 8/18 case clears that flag before disconnectLine runs.
        return lineInfo.isMyVideoEnabledFlag();
    }

    public boolean needCallToDrop(){
        // Returns true on API 27 or 28 on any device. On other API levels it checks the
        // manufacturer-prefixed model for a fixed lowercase substring. For example, manufacturer
        // "Abc" and model "X1" become "Abc X1", while a model already starting with the
        // manufacturer is kept as is. The startsWith test is case-sensitive.
        String model = Build.MODEL;
        String manufacturer = Build.MANUFACTURER;
        if(!model.startsWith(manufacturer)) {
            model = manufacturer + " " + model;
        }
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1 || // API 27
                Build.VERSION.SDK_INT == Build.VERSION_CODES.P ||// API 28
                model.toLowerCase().contains("oppo");
    }

}
