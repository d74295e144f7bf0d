/*
 * Prepares the app to present an incoming call after a push arrives. If the UI is loaded and a
 * line is already active, it resets the stored Firebase message and fails. Otherwise it registers
 * Android Auto receivers and requires an active line whose last push action is not DROPPED_CALL.
 * It then stores that line when it is a PushLineInfo, sets up the connection service above O,
 * wakes or loads the app, connects Bluetooth listeners and creates a media session. Only after all
 * that does it call onIncomingCall on the connector. Each stage's duration is logged, and any
 * exception turns into Result.failure.
 */
package smile.android.api.push.firebase;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import smile.android.api.client.Foreground;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.LineInfo;

public class PushCallWorker_ extends Worker {
  public PushCallWorker_(@NonNull Context context, @NonNull WorkerParameters workerParams) {
    super(context, workerParams);
  }
  @NonNull
  @Override
  public Result doWork() {
    Log.e(this.getClass().getSimpleName(), "doWork Foreground.currentResumedActivity "+Foreground.currentResumedActivity);
    ClientSingleton clientSingleton = ClientSingleton.getClassSingleton();
    // This is set before any check, so it holds even when the work then fails.
    clientSingleton.setOldActivityStateInBackground(true);
    boolean isActivityLoaded = clientSingleton.isActivityLoaded();

    ClientSingleton.toLog(this.getClass().getSimpleName(),Thread.currentThread().getName()+" isActivityLoaded="+isActivityLoaded+ " getActiveLine() = "+clientSingleton.getActiveLine());
    // With the UI loaded and a line already active, the push is not processed further.
    if (isActivityLoaded && clientSingleton.getActiveLine() != null) {
      ClientApplication.resetFirebaseIncomingMessage();
      return Result.failure();
    } else {
      try {
        long stime = System.currentTimeMillis();
        clientSingleton.registerAndroidAutoReceivers(true);
        ClientSingleton.toLog(this.getClass().getSimpleName(), "AutoReceivers listeners created ="+(System.currentTimeMillis()-stime));

        LineInfo line = ClientSingleton.getClassSingleton().getActiveLine();
        // No active line, or a last push action of DROPPED_CALL, ends the work as failure before
        // any call setup.
        if (line == null || ClientSingleton.getClassSingleton().getLastPushLineAction() == PushLineInfo.LineAction.DROPPED_CALL) {
          ClientSingleton.toLog(this.getClass().getSimpleName(), "Push call was rejected");
          return Result.failure();
        }

        // Only PushLineInfo instances are stored as the push line; other LineInfo types carry on
        // without being stored.
        if (line instanceof PushLineInfo) {
          clientSingleton.setPushLineInfo(line);
        }

        try {
          // Pauses 150 ms before the connection service setup. An interruption is ignored and the
          // sequence continues.
          Thread.sleep(150);
        } catch (Exception e) {
        }

        // stime was not reset after the receivers step, so this figure includes the receiver
        // registration and the 150 ms pause. For example, 40 ms of registration logs about 190.
        ClientSingleton.toLog(this.getClass().getSimpleName(), "initConnectionServiceController ="+(System.currentTimeMillis()-stime));
        stime = System.currentTimeMillis();
        // Strictly greater than O, so API 26 itself skips the connection service controller and
        // only 27 and up use it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
          clientSingleton.initConnectionServiceController(line);
        }

        // The app is loaded or woken only when no activity is currently resumed.
        if (Foreground.currentResumedActivity == null) {
          ClientSingleton.getClassSingleton().loadAppOrWakeUp();
        }

        ClientSingleton.getClassSingleton().initReceiversComponents();
        stime = System.currentTimeMillis();
        clientSingleton.connectBluetoothListeners();
        ClientSingleton.toLog(this.getClass().getSimpleName(), "bluetooth listeners created ="+(System.currentTimeMillis()-stime));

        stime = System.currentTimeMillis();
        ClientSingleton.getClassSingleton().wakeupDeviceIfBackground();
        clientSingleton.createMediaSession();
        ClientSingleton.toLog(this.getClass().getSimpleName(), "MediaSession created ="+(System.currentTimeMillis()-stime));

        stime = System.currentTimeMillis();
        // onIncomingCall runs last, once receivers, Bluetooth listeners and the media session are
        // in place.
        ClientSingleton.getClassSingleton().getConnector().onIncomingCall(clientSingleton);
        ClientSingleton.toLog(this.getClass().getSimpleName(), "onIncomingCall initiated ="+(System.currentTimeMillis()-stime));
      } catch (Exception e) {
        e.printStackTrace();
        ClientSingleton.errorToLog(e);
        return Result.failure();
      }
    }
    return Result.success();
  }

  /**
   * Opens the app's launcher activity from the application context. NEW_TASK is required because
   * that context is not an Activity, and CLEAR_TOP removes activities above an existing instance.
   */
  private void startActivity() {
    Intent startAppIntent = ClientSingleton.getApplicationContext().getPackageManager().getLaunchIntentForPackage(ClientSingleton.getApplicationContext().getPackageName());
    ClientSingleton.toLog("PushCallWorker", "startAppIntent = "+startAppIntent);
    startAppIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startAppIntent.setAction(Intent.ACTION_MAIN);
    startAppIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    ClientSingleton.getApplicationContext().startActivity(startAppIntent);
  }
}
