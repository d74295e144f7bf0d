package smile.android.api.audio.call.layouts.callutils;

import smile.android.api.audio.call.phonecallnative.PhoneCallManager;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.LineInfo;

/**
 * The actions of the connected-call buttons on two or more lines: hold or resume, swap, transfer
 * and conference. Each runs off the calling thread.
 */
public class CallUtils {

    private static final String TAG = "CallUtils";

    private CallUtils() {
    }

    /**
     * A held line (state 4) is resumed, any other is put on hold. While a native call runs, a
     * held line cannot be resumed and a warning is shown instead.
     */
    public static void onHold(LineInfo lineInfo) {
        if (lineInfo == null) {
            return;
        }
        ClientSingleton.toLog(TAG, "onHold " + lineInfo + " state=" + lineInfo.getState());
        if (lineInfo.getState() == 4) {
            resume(lineInfo);
        } else {
            ClientSingleton.getClassSingleton().setOnHold(lineInfo);
        }
    }

    /**
     * Makes the held line the active one; the line talked on so far goes on hold.
     */
    public static void swapCall(LineInfo holdLine) {
        if (holdLine == null) {
            return;
        }
        ClientSingleton.toLog(TAG, "swapCall " + holdLine + " state=" + holdLine.getState());
        if (!(holdLine.getState() == 4 && PhoneCallManager.getInstance().hasGSMCall())) {
            ClientSingleton.getClassSingleton().switchVideoCall();
        }
        resume(holdLine);
    }

    private static void resume(LineInfo lineInfo) {
        if (lineInfo.getState() == 4 && PhoneCallManager.getInstance().hasGSMCall()) {
            ClientSingleton.getClassSingleton().showToast(
                    ClientSingleton.getClassSingleton().getStringResourceId("resume_gsm_call_warning"));
            return;
        }
        TimerExecutor.getInstance().start(() ->
                ClientSingleton.getClassSingleton().setActiveLineAndResetIncomingConnectionWhenHasGSMCall(lineInfo));
    }

    /**
     * Connects the party of lineInfo with the party of targetLine and leaves both calls.
     */
    public static void transferCallTo(LineInfo lineInfo, LineInfo targetLine) {
        if (lineInfo == null || targetLine == null || lineInfo.hashCode() == targetLine.hashCode()) {
            return;
        }
        ClientSingleton.toLog(TAG, "transferCallTo " + lineInfo + " -> " + targetLine);
        TimerExecutor.getInstance().start(() ->
                ClientSingleton.getClassSingleton().getClientConnector().transferCall(lineInfo, targetLine));
    }

    /**
     * Joins the line into a conference with the active line.
     */
    public static void joinToConference(LineInfo lineInfo) {
        if (lineInfo == null) {
            return;
        }
        ClientSingleton.toLog(TAG, "joinToConference " + lineInfo);
        TimerExecutor.getInstance().start(() ->
                ClientSingleton.getClassSingleton().getClientConnector().joinToConference(lineInfo));
    }
}
