package smile.android.api.callmedia.bluetooth.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import smile.android.api.callmedia.mediasession.MediaSessionService;
import smile.android.api.mainclasses.ClientSingleton;

/**
 * Receives the media buttons of headsets and car kits (the media session's button receiver) and
 * passes each key press to MediaSessionService, which acts on the call.
 */
public class RemoteMediaButtonReceiver extends BroadcastReceiver {

    private static final String TAG = "RemoteMediaButtonReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        ClientSingleton.toLog(TAG, "onReceive keyEvent=" + keyEvent);
        // The session acts on the press, not on the release.
        if (keyEvent == null || keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        Intent serviceIntent = new Intent(context, MediaSessionService.class);
        serviceIntent.setAction(Intent.ACTION_MEDIA_BUTTON);
        serviceIntent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
        try {
            context.startService(serviceIntent);
        } catch (Exception e) {
            ClientSingleton.toLog(TAG, "startService error: " + e);
        }
    }
}
