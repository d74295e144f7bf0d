/*
 * Compose screen for a text message to one number. The number arrives in the contactId extra and
 * is shown in tvUserName. The send button passes that shown text and the typed message to
 * AudioCaller.sendSMS. While the screen is resumed, a receiver waits for OPEN_SESSION_AFTER_SMS,
 * then logs the singleton's parcel object, opens RingotelChatActivity and closes this screen.
 * Contact and session picks through OnSessionsListener behave as on the create-session screen, and
 * every exit goes through closeActivity.
 */
package smile.ringotel.it.fragments.fragment_sessions.createsession;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.List;
import java.util.stream.Collectors;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.audio.AudioCaller;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.menu.MenuItemValue;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_sessions.createsession.sessionholder.OnSessionsListener;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;
import smile.ringotel.it.sessions.groupsessions.groupsessions.editgroup.GroupSessionInfoActivity;

public class CreateSessionForSMS extends PermissionRequestActivity implements View.OnClickListener, OnSessionsListener {

    private SendBroadcastReceiver sendBroadcastReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_sms_dialog);
        // The status bar takes the chat accent colour, and setStatusBarColor is called again after
        // the images are set up.
        systemBarBackgroundsColor = ClientSingleton.getClassSingleton().getColorResourceId("chatColorAccent");
        super.setStatusBarColor(true);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Without the extra, the name view keeps its layout text, and a send uses that text as the
        // number.
        String phone = getIntent().getStringExtra("contactId");
        if (phone != null) {
            TextView tv = findViewById(R.id.tvUserName);
            tv.setText(phone);
        }
        EditText et = findViewById(R.id.etChatMessage);
        try {
            MobileApplication.getInstance().setCursorColor(et,
                    getResources().getColor(R.color.cursorColor));
        } catch (Exception e) {
            e.printStackTrace();
        }
        initSvnImages();
        setStatusBarColor(true);
        // Focusing the message field on start puts the cursor there first.
        et.setFocusableInTouchMode(true);
        et.requestFocus();
    }

    @Override
    public void onBackPressed() {
        Log.e(getClass().getSimpleName(), "onBackPressed");
        // Hides the keyboard and schedules a delayed finish before the default back handling runs.
        closeActivity();
        super.onBackPressed();
    }

    private void initSvnImages() {
        Log.e(getClass().getSimpleName(), "initSvnImages MobileApplication.hasMMSTrunks()=" +
                MobileApplication.hasMMSTrunks() + " MobileApplication.hasSMSTrunks()=" + MobileApplication.hasSMSTrunks());
        ImageCache imgCache = MobileApplication.getInstance().getImageCache();
        MyImageView ivSendSmsButton = findViewById(R.id.ivSendSmsButton);
        ivSendSmsButton.setOnClickListener(this);
        // With neither MMS nor SMS trunks the plain send icon is used; if either kind exists, the
        // SMS icon is used.
        ivSendSmsButton.setImageBitmap(imgCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId(
                !MobileApplication.hasMMSTrunks()
                        && !MobileApplication.hasSMSTrunks() ?
                        "chat_send_mess" : "chat_send_sms")));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if(menuItem.getItemId()== android.R.id.home) {
            closeActivity();
        }
        // Returns true for every item, so any menu selection counts as handled here.
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ivSendSmsButton) {
            EditText et = findViewById(R.id.etChatMessage);
            // An empty message does nothing, and the number is not checked here.
            if (!et.getText().toString().isEmpty()) {
                TextView tv = findViewById(R.id.tvUserName);
                String phone = tv.getText().toString();
                // Sends to the number shown in tvUserName rather than re-reading the intent extra.
                AudioCaller.sendSMS(this, phone, et.getText().toString(), null);
            }
        }
    }

    private void sendSms(List<String> sTrunks) {
        ClientSingleton.toLog(getClass().getSimpleName(), "sendSms sTrunks=" + sTrunks);
        EditText et = findViewById(R.id.etChatMessage);
        AudioCaller.showTrunkMenuForSmsMms(CreateSessionForSMS.this, new MenuItemValue(
                        getString(R.string.send_sms_message), et.getText().toString()),
                sTrunks.stream().map(trunkName -> new MenuItemValue(trunkName)).collect(Collectors.toList()), (trunk, phoneNumber) -> TimerExecutor.getInstance().start(() -> {
                    ClientSingleton.toLog(getClass().getSimpleName(), "sendSms trunk=" + trunk + " phoneNumber=" + phoneNumber);
                    SessionInfo sessionInfo = AudioCaller.sendShellSMS(((TextView) findViewById(R.id.tvUserName)).getText().toString(),
                            et.getText().toString(), trunk);
                    ClientSingleton.toLog(getClass().getSimpleName(), "sendSms sessionInfo=" + sessionInfo + " sessionId=" + sessionInfo.getSessionId());
                    ClientSingleton.getClassSingleton().setObjectParsel(sessionInfo);
                    TimerExecutor.getInstance().setMyAction(() -> {
                        startActivity(new Intent(this, RingotelChatActivity.class));
                        closeActivity();
                    }).startWithDelay(500L);
                }
        ));
    }

    private void initReceivers() {
        // Listens only for OPEN_SESSION_AFTER_SMS, and a new receiver is built on every resume.
        IntentFilter intentFilter = new IntentFilter(Constants.OPEN_SESSION_AFTER_SMS);
        sendBroadcastReceiver = new SendBroadcastReceiver();
        // From Android 13 the receiver is registered as not exported, so only this app's
        // broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(sendBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(sendBroadcastReceiver, intentFilter);
    }

    class SendBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Other actions are ignored. On a match, the chat screen is opened before this one
            // closes.
            if (Constants.OPEN_SESSION_AFTER_SMS.equals(action)) {
                ClientSingleton.toLog(getClass().getSimpleName(), "SendBroadcastReceiver=" + ClientSingleton.getClassSingleton().getObjectParsel());
                startActivity(new Intent(CreateSessionForSMS.this, RingotelChatActivity.class));
                closeActivity();
            }
        }
    }

    /**
     * Unlike the create-session screen, this broadcast carries no IS_CREATE_SESSION flag, only the
     * contact's user id.
     */
    @Override
    public void onCreateSessionItem(ContactInfo contactInfo) {
        try {
            Intent intent = new Intent(Constants.OPEN_SESSION);
            intent.putExtra("contactId", ClientSingleton.getClassSingleton().getUserID(contactInfo));
            sendBroadcast(intent);
            closeActivity();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateSessionItem(SessionInfo sessionInfo) {
        // Parks the SessionInfo in the singleton for GroupSessionInfoActivity, which gets only its
        // id in the intent.
        ClientSingleton.getClassSingleton().setObjectParsel(sessionInfo);
        Intent intent = new Intent(this, GroupSessionInfoActivity.class);
        intent.putExtra("sessionId", sessionInfo.getSessionId());
        startActivity(intent);
        closeActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        initReceivers();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The null check skips unregistering when onResume has not yet created a receiver.
        if (sendBroadcastReceiver != null)
            unregisterReceiver(sendBroadcastReceiver);
    }

    /**
     * Hides the keyboard for the focused view, then finishes 50 ms later with RESULT_CANCELED.
     */
    private void closeActivity() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // The handler is bound to the main looper, so the delayed finish runs on the UI thread
        // whichever thread calls closeActivity.
        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(() -> {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }, 50);
    }
}
