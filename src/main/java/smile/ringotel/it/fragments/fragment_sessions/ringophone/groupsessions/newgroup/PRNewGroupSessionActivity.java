/*
 * Creates a group chat from the shared new-session screen, after hiding the search row and
 * retitling the screen. createGroup checks that a name was typed, then runs on a pool thread.
 * There it asks the client connector to create the session with the chosen parties, sets admins
 * (with the current user added), name, favourite flag and an optional avatar, broadcasts an
 * open-session intent and pushes a session update. A flag blocks a second request while one is
 * running, and the screen closes 200 ms after the background work ends, whether it succeeded or
 * threw.
 */
package smile.ringotel.it.fragments.fragment_sessions.ringophone.groupsessions.newgroup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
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
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

public class PRNewGroupSessionActivity extends PRNewSessionActivity {

      /**
       * Set before the background task is queued and cleared after its try/catch, so repeated taps
       * during one creation return early instead of creating duplicate sessions.
       */
      boolean isSendRequest = false;


      @Override
      public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            findViewById(R.id.llSearch).setVisibility(View.GONE);
            TextView tvTitle = findViewById(R.id.tvTitle);
            // getStringResourceId yields a resource id, so this uses the setText(int) overload.
            tvTitle.setText(ClientSingleton.getClassSingleton().getStringResourceId("group_settings_"));
      }

      @Override
      public void createGroup() {
            String name = ((EditText)findViewById(R.id.etGroupName)).getText().toString();
            // Only length is tested, so a name of spaces passes. An empty name returns before the
            // flag is set, so the user can type a name and tap again.
            if(name.length() == 0){
                  ClientSingleton.showAlert(PRNewGroupSessionActivity.this, getString(ClientSingleton.getClassSingleton().getStringResourceId("group_warning1")), getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")));
                  return;
            }
            ClientSingleton.toLog(getClass().getSimpleName(),"Create group name="+name+" parties="+parties+" isSendRequest="+isSendRequest);
            if(isSendRequest){
                  return;
            }
            isSendRequest = true;
            ThreadPoolManager.getInstance().execute(() -> {
                  try {
                        // Runs off the main thread. If it throws, control jumps to the catch,
                        // skipping the admin, avatar, broadcast and update steps.
                        SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getClientConnector().createSession(parties, name, 3);
                        // The contains check keeps the creator in the admin list without adding a
                        // duplicate when the admin picker already returned them.
                        if (!admins.contains(ClientSingleton.getClassSingleton().getClientConnector().getUserId()))
                              admins.add(ClientSingleton.getClassSingleton().getClientConnector().getUserId());
                        sessionInfo.setAdmins(admins);
                        sessionInfo.setName(name);
                        sessionInfo.setProperty("isFavorite", isFavorite);
                        File file = ivProfileAvatar.getAvatarFile();
                        // The avatar is uploaded only when a picked file exists on disk. A null
                        // file or a missing path skips the upload.
                        if(file != null && file.exists()) {
                              MobileApplication.toLog(toString(), "file=" + file);
                              ClientSingleton.getClassSingleton().getClientConnector().setAvatar(sessionInfo, file);
                        }
                        // Listeners receive the new session id under "sessionId" and can open that
                        // session.
                        Intent intent = new Intent(Constants.OPEN_SESSION);
                        intent.putExtra("sessionId", sessionInfo.getSessionId());
                        ClientSingleton.getApplicationContext().sendBroadcast(intent);
                        // The last argument is true whenever a File object was returned, even if
                        // that file did not exist and so was not uploaded above.
                        SendRequest.updateSession(this, sessionInfo, -1, new HashSet<String>(), file != null);
                  } catch (Exception e) {
                        Snackbar.make(findViewById(R.id.container_body), e.getMessage(), Snackbar.LENGTH_LONG).setAction(getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")), null).show();
                        MobileApplication.errorToLog(e);
                  }
                  // Reset on both the success and the failure path, after the try/catch.
                  isSendRequest = false;
                  // This code runs on a pool thread, so finish is posted to the main looper, with
                  // a 200 ms delay.
                  new Handler(getMainLooper()).postDelayed(() -> finish(), 200);
            });
      }
}
