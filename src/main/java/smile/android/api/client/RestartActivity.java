package smile.android.api.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import smile.android.api.mainclasses.ClientSingleton;

/**
 * Opened from the app's ongoing notification: brings the app's task to the front (or starts the
 * app) and goes away.
 */
public class RestartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        ClientSingleton.toLog(getClass().getSimpleName(), "onCreate launchIntent=" + launchIntent);
        if (launchIntent != null) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(launchIntent);
        }
        finish();
    }
}
