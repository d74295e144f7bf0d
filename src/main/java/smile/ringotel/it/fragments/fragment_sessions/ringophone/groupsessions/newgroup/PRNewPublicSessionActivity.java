/*
 * Creates a public chat from the shared new-session screen. It hides the switch label, favourite
 * and search rows, and gives the description field a white cursor. createGroup checks that a name
 * was typed, then makes one connector call on a pool thread with the name, parties, description
 * and avatar file. It then sets parties and the favourite flag on the result, broadcasts an
 * open-session intent and pushes a session update. Unlike the group variant there is no in-flight
 * guard, and finish is scheduled 200 ms after the task is queued, not after it completes.
 */
package smile.ringotel.it.fragments.fragment_sessions.ringophone.groupsessions.newgroup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.HashSet;

import smile.android.api.client.Constants;
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

public class PRNewPublicSessionActivity extends PRNewSessionActivity {

      @Override
      public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            TextView tvTitle = findViewById(R.id.tvTitle);
            tvTitle.setText(ClientSingleton.getClassSingleton().getStringResourceId("new_public_chat"));
            findViewById(R.id.llSwLabel1).setVisibility(View.GONE);
            findViewById(R.id.llFavorite).setVisibility(View.GONE);
            findViewById(R.id.llSearch).setVisibility(View.GONE);
            // Matches the white cursor the base screen gives the name field.
            ClientSingleton.getClassSingleton().setCursorColor(((EditText) findViewById(R.id.etDescription)), ContextCompat.getColor(this, R.color.white));
      }

      @Override
      public void createGroup() {
            String name = ((EditText)findViewById(R.id.etGroupName)).getText().toString();
            // Only length is tested. An empty name shows an alert and nothing is queued or
            // finished, so the user stays on the screen.
            if(name.length() == 0){
                  ClientSingleton.showAlert(PRNewPublicSessionActivity.this, getString(ClientSingleton.getClassSingleton().getStringResourceId("group_warning1")), getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")));
                  return;
            }
            ThreadPoolManager.getInstance().execute(()->{
                  try{
                        // The description is read inside the background task, at the moment the
                        // task runs.
                        String description = ((EditText)findViewById(R.id.etDescription)).getText().toString();
                        File file = ivProfileAvatar.getAvatarFile();
                        // The avatar file goes straight into the create call, so there is no
                        // separate upload step. A null file is passed through as is.
                        SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getClientConnector().createPublic(name, parties, description, file);
                        if (!admins.contains(ClientSingleton.getClassSingleton().getClientConnector().getUserId()))
                              admins.add(ClientSingleton.getClassSingleton().getClientConnector().getUserId());
                        // Copies the locally chosen parties onto the returned session object.
                        sessionInfo.setParties(parties);
                        sessionInfo.setProperty("isFavorite", isFavorite);
                        Intent intent = new Intent(Constants.OPEN_SESSION);
                        intent.putExtra("sessionId", sessionInfo.getSessionId());
                        ClientSingleton.getApplicationContext().sendBroadcast(intent);
                        // The last argument is true whenever a File object was returned by the
                        // avatar view.
                        SendRequest.updateSession(this, sessionInfo, -1, new HashSet<String>(), file != null);
                  }
                  catch (Exception e){
                        Snackbar.make(findViewById(R.id.container_body), e.getMessage(), Snackbar.LENGTH_LONG).setAction(getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")), null).show();
                        MobileApplication.errorToLog(e);
                  }
            });
            // Posted from the calling thread right after the task is queued, so the screen can
            // close before the create call returns or before an error snackbar appears.
            new Handler(getMainLooper()).postDelayed(() -> finish(), 200);
      }
}
