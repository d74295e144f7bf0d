package smile.android.api.push.firebase;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import smile.android.api.client.Foreground;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;

/**
 * Turns a push that announces a call into a ringing PushLineInfo, shows it like an incoming call
 * and connects the client so that the real call can reach this device. The caller comes in the
 * input data under CALLER_NUMBER and CALLER_NAME (see ClientApplication.startPushCall).
 */
public class PushCallWorker extends Worker {

    public static final String CALLER_NUMBER = "callerNumber";
    public static final String CALLER_NAME = "callerName";

    private final String TAG = getClass().getSimpleName();

    public PushCallWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        String number = getInputData().getString(CALLER_NUMBER);
        String name = getInputData().getString(CALLER_NAME);
        ClientSingleton clientSingleton = ClientSingleton.getClassSingleton();
        ClientSingleton.toLog(TAG, "doWork number=" + number + " name=" + name
                + " Foreground.currentResumedActivity=" + Foreground.currentResumedActivity);
        if (number == null || number.isEmpty()) {
            ClientApplication.resetFirebaseIncomingMessage();
            return Result.failure();
        }
        clientSingleton.setOldActivityStateInBackground(true);
        // With the app loaded and a call already on a line, the real call is shown anyway.
        if (clientSingleton.isActivityLoaded() && clientSingleton.getActiveLine() != null) {
            ClientApplication.resetFirebaseIncomingMessage();
            return Result.failure();
        }
        try {
            PushLineInfo line = new PushLineInfo(number, name);
            clientSingleton.registerAndroidAutoReceivers(true);
            clientSingleton.getDeviceLine().ifPresent(deviceLine -> deviceLine.setLastPush(line));
            clientSingleton.setPushLineInfo(line);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                clientSingleton.initConnectionServiceController(line);
            }
            if (Foreground.currentResumedActivity == null) {
                clientSingleton.loadAppOrWakeUp();
            }
            clientSingleton.initReceiversComponents();
            clientSingleton.connectBluetoothListeners();
            clientSingleton.wakeupDeviceIfBackground();
            clientSingleton.createMediaSession();

            // The push is consumed: the next one may start a call again.
            ClientApplication.resetFirebaseIncomingMessage();
            clientSingleton.getConnector().onIncomingCall(clientSingleton);
        } catch (Exception e) {
            ClientSingleton.errorToLog(e);
            ClientApplication.resetFirebaseIncomingMessage();
            return Result.failure();
        }
        return Result.success();
    }
}
