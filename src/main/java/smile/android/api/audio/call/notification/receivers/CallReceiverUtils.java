/*
 * Finds the line a call-notification intent refers to, falling back from the exact hash to the
 * push line and then to the active line.
 */
package smile.android.api.audio.call.notification.receivers;

import android.content.Intent;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.push.firebase.PushLineInfo;
import smile.cti.client.LineInfo;

/**
 * The line a call-notification action is for: its hash comes in the extra "lineName" (see
 * CallNotification.getCallIntent).
 */
final class CallReceiverUtils {

    private CallReceiverUtils() {
    }

    static LineInfo getLineInfo(Intent intent) {
        // A missing extra reads as 0.
        int lineHash = intent.getIntExtra("lineName", 0);
        LineInfo lineInfo = ClientSingleton.getClassSingleton().getLineInfo(lineHash);
        if (lineInfo == null && lineHash == PushLineInfo.PUSH_LINE_INFO_HASHCODE) {
            lineInfo = ClientSingleton.getClassSingleton().getPushLineInfo();
        }
        // The active line is taken only when no hash was sent or the push hash found nothing; any
        // other unknown hash yields null.
        if (lineInfo == null && (lineHash == 0 || lineHash == PushLineInfo.PUSH_LINE_INFO_HASHCODE)) {
            lineInfo = ClientSingleton.getClassSingleton().getActiveLine();
        }
        return lineInfo;
    }
}
