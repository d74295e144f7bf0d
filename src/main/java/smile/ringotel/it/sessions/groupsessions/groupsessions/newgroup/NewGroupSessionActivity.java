/*
 * Creates a group chat from the form built by NewSessionActivity, whose parties, admins,
 * isFavorite and avatar view it reads. After checking the name, a pool thread creates the session,
 * marks the current user as admin, and stores admins, name and the favourite flag. It then uploads
 * an existing avatar file, broadcasts OPEN_SESSION with the new session id and pushes the session
 * through SendRequest.updateSession. The screen closes 200 ms after the task ends, whether it
 * worked or failed.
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

public class NewGroupSessionActivity extends NewSessionActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView tvTitle = findViewById(R.id.tvTitle);
        // This replaces the title that the base onCreate set, so the order after super.onCreate
        // matters.
        tvTitle.setText(ClientSingleton.getClassSingleton().getStringResourceId("group_settings_"));
    }

    @Override
    public void createGroup(){
        final String groupName = ((EditText)findViewById(R.id.etGroupName)).getText().toString();

        // Only a zero-length name is refused here; a name of spaces passes this check.
        if (groupName.length() == 0) {
            ClientSingleton.showAlert(
                    NewGroupSessionActivity.this,
                    this.getString(ClientSingleton.getClassSingleton().
                            getStringResourceId("group_warning1")),
                    this.getString(ClientSingleton.getClassSingleton().
                            getStringResourceId("error_warning")));
            return;
        }

        ThreadPoolManager.getInstance().execute(() -> {
            try {
                SessionInfo sessionInfo = ClientSingleton.getClassSingleton().
                        getClientConnector().createSession(parties, groupName);

                // The current user's id is added only if it is absent, so admins never holds it
                // twice.
                if (!admins.contains(ClientSingleton.getClassSingleton().
                        getClientConnector().getUserId())) {
                    admins.add(ClientSingleton.getClassSingleton().
                            getClientConnector().getUserId());
                }

                sessionInfo.setAdmins(admins);
                sessionInfo.setName(groupName);
                sessionInfo.setProperty("isFavorite", isFavorite);

                File avatar = ivProfileAvatar.getAvatarFile();
                // The avatar is uploaded only when a picked file exists on disk.
                if (avatar != null && avatar.exists()){
                    ClientSingleton.getClassSingleton().
                            getClientConnector().setAvatar(sessionInfo, avatar);
                }

                // The broadcast carries only the session id, so receivers look up the session by
                // it.
                final Intent openSession = new Intent(Constants.OPEN_SESSION);
                openSession.putExtra("sessionId", sessionInfo.getSessionId());
                ClientSingleton.getApplicationContext().sendBroadcast(openSession);

                SendRequest.updateSession(this, sessionInfo,
                        -1,
                        new HashSet<>(),
                        avatar != null);

            } catch (Exception e) {
                // Any failure from the steps above shows the exception message in a long snackbar
                // and is logged, and the screen still closes below.
                Snackbar.make(this.findViewById(R.id.container_body),
                        e.getMessage(), Snackbar.LENGTH_LONG).setAction(this.
                        getString(ClientSingleton.getClassSingleton().
                                getStringResourceId("error_warning")), null).show();
                ClientSingleton.errorToLog(e);
            }
            // This is posted from inside the task, so the 200 ms delay starts after the creation
            // steps finish or fail, and finish runs on the main looper.
            new Handler(getMainLooper()).postDelayed(this::finish, 200);
        });
    }
}
