/*
 * Lets the user enter an old password, a new one and a confirmation, and sends them to the client
 * connector. onCreate draws the themed back and done icons, sets white cursors, moves focus from
 * field to field on the GO action, and attaches a watcher that turns the confirmation red once it
 * stops being a prefix of the new password. A connection-lost banner is shown when there is no
 * connector, no user info or user state 0. A receiver registered in onResume and removed in
 * onPause keeps the banner current and opens the battery-optimisation intent when device idle mode
 * changes. Done runs changePassword, which ends in a success dialog that closes the screen or in
 * an error alert.
 */
package smile.ringotel.it.fragments.fragment_menu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.client.IntentConstants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.notification.NotificationHelper;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

/**
 * Активность для смены пароля пользователя
 */
public class ChangePasswordActivity extends PermissionRequestActivity implements View.OnClickListener {

    private TextView tvConnectionLost;
    private EditText etOldPassword;
    private EditText etNewPassword;
    private EditText etConfPassword;
    private MyImageView ivDone;
    /**
     * Replaced by a new instance on every onResume; onPause unregisters the instance registered in
     * the matching onResume.
     */
    private StateBroadcastReceiver stateBroadcastReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password);

        ImageCache imageCache = MobileApplication.getImageCache();
        MyImageView ivProfileHome = findViewById(R.id.ivProfileHome);
        // IS_DARK_THEME picks the night variant of each toolbar icon.
        ivProfileHome.setImageBitmap(imageCache.getSvgBitmap(!ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("nav_back") : ClientSingleton.getClassSingleton().getRawResourceId("nav_back_night")));
        ivProfileHome.setOnClickListener(this);
        ivDone = findViewById(R.id.ivProfileDone);
        Bitmap bm = imageCache.getSvgBitmap(!ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("nav_done") : ClientSingleton.getClassSingleton().getRawResourceId("nav_done_night"));
        ivDone.setImageBitmap(bm);
        ivDone.setOnClickListener(this);

        etOldPassword = findViewById(R.id.etOldPassword);
        etNewPassword = findViewById(R.id.etNewPassword);
        etConfPassword = findViewById(R.id.etConfPassword);
        tvConnectionLost = findViewById(R.id.tvConnectionLost);

        ClientSingleton.getClassSingleton().setCursorColor(etOldPassword, ContextCompat.getColor(this, R.color.white));
        ClientSingleton.getClassSingleton().setCursorColor(etNewPassword, ContextCompat.getColor(this, R.color.white));
        ClientSingleton.getClassSingleton().setCursorColor(etConfPassword, ContextCompat.getColor(this, R.color.white));

        // The banner rule here is the same one the receiver applies later on each client-state
        // broadcast.
        ClientConnector clientConnector = ClientSingleton.getClassSingleton().getClientConnector();
        if (clientConnector == null) {
            tvConnectionLost.setVisibility(View.VISIBLE);
        } else {
            ContactInfo userInfo = clientConnector.getUserInfo(false);
            tvConnectionLost.setVisibility((userInfo == null || MobileApplication.getUserState() == 0) ? View.VISIBLE : View.GONE);
        }

        // Only the GO action is consumed; any other action returns false, so the default handling
        // still runs.
        etOldPassword.setOnEditorActionListener((textView, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO) {
                etNewPassword.requestFocus();
                return true;
            }
            return false;
        });

        etNewPassword.setOnEditorActionListener((textView, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO) {
                etConfPassword.requestFocus();
                return true;
            }
            return false;
        });

        etConfPassword.addTextChangedListener(new ChangePasswordActivity.ConfirmPasswordWatcher());

        setStatusBarColor(true);
        // The keyboard is forced visible and focus starts on the old-password field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        etOldPassword.requestFocus();
    }

    @Override
    public void onResume() {
        // The receiver is active only between onResume and onPause. State changes while paused are
        // seen only through the next broadcast after resuming.
        initReceiver();
        super.onResume();
    }

    @Override
    public void onPause() {
        if (stateBroadcastReceiver != null) {
            unregisterReceiver(stateBroadcastReceiver);
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.ivProfileHome) {
            finish();
        } else if (id == R.id.ivProfileDone) {
            changePassword();
        }
    }

    /**
     * Gives live feedback only; the exact match is checked again in changePassword. Example with
     * new password "secret": "sec" stays in the title colour, "sex" or "secret1" turns red.
     */
    private class ConfirmPasswordWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String conf = s.toString();
            String password = etNewPassword.getText().toString();
            // When the field is empty and already in the title colour, this falls through. Every
            // string starts with "", so the last branch is reached and nothing changes.
            if (conf.isEmpty() && etConfPassword.getCurrentTextColor() != ContextCompat.getColor(ChangePasswordActivity.this, R.color.item_title)) {
                etConfPassword.setTextColor(ContextCompat.getColor(ChangePasswordActivity.this, R.color.item_title));
            } else if (!password.startsWith(conf)) {
                if (etConfPassword.getCurrentTextColor() != ContextCompat.getColor(ChangePasswordActivity.this, R.color.item_red_field)) {
                    etConfPassword.setTextColor(ContextCompat.getColor(ChangePasswordActivity.this, R.color.item_red_field));
                }
            } else if (etConfPassword.getCurrentTextColor() != ContextCompat.getColor(ChangePasswordActivity.this, R.color.item_title)) {
                etConfPassword.setTextColor(ContextCompat.getColor(ChangePasswordActivity.this, R.color.item_title));
            }
        }
    }

    /**
     * Returns silently if the new password equals the old one, differs from the confirmation,
     * or either is blank after trim. Non-blank values are sent untrimmed.
     */
    private void changePassword() {
        String newPassword = etNewPassword.getText().toString();
        String oldPassword = etOldPassword.getText().toString();
        Log.e(getClass().getSimpleName(), "changePassword");
        if (newPassword.equals(oldPassword)) {
            return;
        }
        if (!newPassword.equals(etConfPassword.getText().toString())) {
            return;
        }
        if (newPassword.trim().isEmpty() || oldPassword.trim().isEmpty()) {
            return;
        }
        try {
            // A null connector, which onCreate allows, throws a NullPointerException here; it is
            // caught below and shows the same error alert as a failed change.
            ClientSingleton.getClassSingleton().getClientConnector().changePassword(oldPassword, newPassword);
            // Built only after the connector call returns without throwing; the positive button
            // closes the activity.
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            AlertDialog alertDialog = builder.setTitle(ClientSingleton.APPLICATION_NAME)
                    .setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId("change_password")))
                    .setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("yes")), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .create();
            alertDialog.show();
        } catch (Exception e) {
            ClientSingleton.showAlert(this, getString(ClientSingleton.getClassSingleton().getStringResourceId("change_no_password")), getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")));
            e.printStackTrace();
        }
    }

    /**
     * Listens for client-state changes and device idle mode changes.
     */
    private void initReceiver() {
        IntentFilter intentFilter = new IntentFilter(IntentConstants.CLIENT_STATE_CHANGED);
        intentFilter.addAction("android.os.action.DEVICE_IDLE_MODE_CHANGED");
        stateBroadcastReceiver = new StateBroadcastReceiver();
        // From API 33 the export flag is passed explicitly. RECEIVER_EXPORTED lets broadcasts from
        // other apps reach this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(stateBroadcastReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(stateBroadcastReceiver, intentFilter);
        }
    }

    /**
     * An inner class, so it can update the activity's views. A receiver registered without a
     * handler runs onReceive on the main thread, so the views are touched directly.
     */
    class StateBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e(getClass().getSimpleName(), "onReceive action=" + action);
            if (IntentConstants.CLIENT_STATE_CHANGED.equals(action)) {
                ClientSingleton clientSingleton = ClientSingleton.getClassSingleton();
                ClientConnector clientConnector = clientSingleton.getClientConnector();
                ContactInfo userInfo = clientConnector != null ? clientConnector.getUserInfo(false) : null;
                // With no user info the banner is shown, as in onCreate.
                tvConnectionLost.setVisibility((userInfo == null || MobileApplication.getUserState() == 0) ? View.VISIBLE : View.GONE);
            } else if ("android.os.action.DEVICE_IDLE_MODE_CHANGED".equals(action)) {
                // The helper may return null; only a non-null intent is started.
                Intent batteryOptimizationIntent = NotificationHelper.prepareIntentForWhiteListingOfBatteryOptimization();
                if (batteryOptimizationIntent != null) {
                    startActivity(batteryOptimizationIntent);
                }
            }
        }
    }

}
