/*
 * Creates a public channel from the form built by NewSessionActivity. It checks that the name
 * isn't empty. A pool thread then reads the description and passes name, parties, description and
 * avatar file to createPublic in one call. Next it ensures the current user is in the admins list,
 * sets parties and the favourite flag, broadcasts OPEN_SESSION with the session id and sends
 * updateSession. Unlike the group version, the finish timer starts when the task is queued.
 */
package smile.ringotel.it.sessions.groupsessions.groupsessions.newgroup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.HashSet;

import smile.android.api.client.Constants;
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.R;

public class NewPublicSessionActivity extends NewSessionActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView tvTitle = findViewById(R.id.tvTitle);
        // This runs after super.onCreate, so it replaces the title the base class chose.
        tvTitle.setText(ClientSingleton.getClassSingleton()
                .getStringResourceId("new_public_chat"));
    }

    @Override
    public void createGroup() {
        final String groupName = ((EditText) findViewById(R.id.etGroupName)).getText().toString();

        if (groupName.length() == 0) {
            ClientSingleton.showAlert(
                    NewPublicSessionActivity.this,
                    this.getString(ClientSingleton.getClassSingleton().
                            getStringResourceId("group_warning1")),
                    this.getString(ClientSingleton.getClassSingleton().
                            getStringResourceId("error_warning")));
            return;
        }

        ThreadPoolManager.getInstance().execute(() -> {
            try {
                // The description field only matters here; the base layout shows it only when
                // isPublicChannel is true.
                String description = ((EditText)findViewById(R.id.etDescription)).getText().toString();

                File avatar = null;
                // The file may be null when no image was picked, and is then passed as null to
                // createPublic.
                avatar = ivProfileAvatar.getAvatarFile();
                SessionInfo sessionInfo = ClientSingleton.getClassSingleton().
                        getClientConnector().createPublic(groupName, parties, description, avatar);

                // The current user's id is added to the shared admins list only once.
                if (!admins.contains(ClientSingleton.getClassSingleton().getClientConnector().getUserId())) {
                    admins.add(ClientSingleton.getClassSingleton().getClientConnector().getUserId());
                }

                sessionInfo.setParties(parties);
                sessionInfo.setProperty("isFavorite", isFavorite);

                final Intent openSession = new Intent(Constants.OPEN_SESSION);
                openSession.putExtra("sessionId", sessionInfo.getSessionId());
                ClientSingleton.getApplicationContext().sendBroadcast(openSession);

                // The last argument is true only when an avatar file object was obtained, whether
                // or not it exists.
                SendRequest.updateSession(this, sessionInfo,
                        -1,
                        new HashSet<>(),
                        avatar != null);
            } catch (Exception e) {
                // On any exception the message appears in a long snackbar and is logged.
                Snackbar.make(this.findViewById(R.id.container_body),
                        e.getMessage(), Snackbar.LENGTH_LONG)
                        .setAction(this.getString(ClientSingleton.getClassSingleton()
                                .getStringResourceId("error_warning")), null).show();
                ClientSingleton.errorToLog(e);
            }
        });
        // This sits outside the task, so the activity finishes 200 ms after the tap, whether or
        // not channel creation has completed.
        new Handler(getMainLooper()).postDelayed(this::finish, 200);
    }
}
