/*
 * Runs a two-step flow for registering an existing phone number with a provider: a number-entry
 * screen, then a code screen, both swapped into one container. A number that passes the length
 * check is stored, phone permissions are checked or requested, and then the code fragment is shown
 * while asNumberConnect calls connectPhoneNumber off the main thread. The code can be typed,
 * delivered by a local broadcast, or picked up from a stored setting in onResume, and is sent in a
 * second connect call. A response code of "0" finishes the activity; any other code shows an
 * alert. phoneRequested, registerNumberFragment and currentFragment are the state shared across
 * these callbacks.
 */
package smile.ringotel.it.settings.sipaccounts.registration_it_old_number;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import smile.MainActivity;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.settings.sipaccounts.fragments.classes.ProviderHeader;
import smile.ringotel.it.settings.sipaccounts.registration_it_old_number.fragments.EnterOldNumberFragment;
import smile.ringotel.it.settings.sipaccounts.registration_it_old_number.fragments.RegisterOldNumberFragment;

public class RegistrationOldNumberActivity extends AppCompatActivity implements EnterOldNumberFragment.OnFragmentInteractionListener, RegisterOldNumberFragment.OnRegistration1Listener {
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    public static final int PERMISSIONS_REQUEST_CALL_STATE = 1151;
    final private int        ENTER_NUMBER_FRAGMENT = 0;
    final private int        REGISTRATION_NUMBER_FRAGMENT = 1;
    /**
     * Holds which step is shown (ENTER_NUMBER_FRAGMENT or REGISTRATION_NUMBER_FRAGMENT);
     * onBackPressed reads it to decide between stepping back and leaving.
     */
    private int              currentFragment;
    private EnterOldNumberFragment enterNumberFragment;
    private RegisterOldNumberFragment  registerNumberFragment;
    /**
     * Created during field initialisation, so it is bound to the thread that builds the activity;
     * it delays showing the progress bar.
     */
    private final Handler    mHandler = new Handler();
    private ProviderHeader   providerHeader;
    private CodeBroadcastReceiver codeBroadcastReceiver;
    /**
     * Number kept while a permission request is pending and sent as the second key in every
     * connect call, including the later one that carries the code.
     */
    private String phoneRequested = null;
    private final String TAG = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_number_start_blank);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ClientSingleton.getClassSingleton().setStatusBarColor(this, MainActivity.statusBarColor, ClientSingleton.IS_DARK_THEME);
        // The provider header must come in the intent extras; its text titles the screen and its
        // id is the first key of each connect call.
        providerHeader = (ProviderHeader)getIntent().getSerializableExtra("providerHeader");
        ((TextView)findViewById(R.id.tvUserName)).setText(providerHeader.toString());
        setFragment(ENTER_NUMBER_FRAGMENT);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Logs the key code of every key event, then hands the event on unchanged.
        Log.i ("key pressed", String.valueOf(event.getKeyCode()));
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();
        ClientSingleton.toLog(TAG, "onOptionsItemSelected id=" + id + " currentFragment=" + currentFragment);
        // Only the toolbar home arrow closes the activity; every item is reported as handled by
        // returning true.
        if (id == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Phones are locked to portrait, while tablets keep free rotation.
        if(!ClientSingleton.getClassSingleton().getImageCache().isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // A code saved in settings means it arrived while this screen was not listening. The code
        // is removed so it is used once, then placed in the code fragment and submitted at once.
        // If no code fragment exists yet, one is built pre-filled with the code.
        String code = ClientSettings.getLocalString(ClientSingleton.ACTIVATION_CODE, "");
        if(code.isEmpty()) {
            // With no stored code, the broadcast receiver is registered here and unregistered in
            // onPause, so codes are only taken live while the screen is in front.
            initReceiver();
        } else {
            ClientSettings.removeParameter(ClientSingleton.ACTIVATION_CODE);
            if(registerNumberFragment != null) {
                registerNumberFragment.setCode(code);
                onReg1NextPressed(registerNumberFragment.getCode());
            } else {
                setFragment(REGISTRATION_NUMBER_FRAGMENT, "", 0, code);
            }
        }
    }

    public boolean checkPhoneCallPermission()
    {

        // Before Android M, permissions are granted at install time, so nothing is asked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            int phonePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
            int statusPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
            List<String> listPermissionsNeeded = new ArrayList<>();
            if (phonePermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.CALL_PHONE);
            }
            if (statusPermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
            }
            // READ_CALL_LOG is only added from Android P onward.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(Manifest.permission.READ_CALL_LOG);
                }
            }
            ClientSingleton.toLog("checkPhoneCallPermission", "PhoneCallReceiver.... listPermissionsNeeded=" + listPermissionsNeeded);
            // Returns false while a request is in flight; the flow then resumes in
            // onRequestPermissionsResult, not in the caller.
            if (!listPermissionsNeeded.isEmpty()) {
                ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), PERMISSIONS_REQUEST_CALL_STATE);
                return false;
            }
            return true;
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both phone permissions start as granted and are then overwritten by the actual results.
        // A permission that was not part of this request therefore counts as granted.
        Map<String, Integer> perms = new HashMap<>();
        perms.put(Manifest.permission.CALL_PHONE, PackageManager.PERMISSION_GRANTED);
        perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
        // Fill with results
        for (int i = 0; i < permissions.length; i++) {
            perms.put(permissions[i], grantResults[i]);
        }
        Log.e("Permissions : ", "perms=" + perms);
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CALL_STATE:
                // The flag is 1 if CALL_PHONE or READ_PHONE_STATE was denied, otherwise 0.
                // READ_CALL_LOG does not affect it. For example, CALL_PHONE granted and
                // READ_PHONE_STATE denied gives 1, which is passed to the code fragment.
                int currentPermissionDenied = (perms.get(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED
                                               || perms.get(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) ? 1 : 0;
                // The registration goes ahead whether the permissions were granted or denied. Only
                // the flag passed to the fragment differs.
                if(phoneRequested != null) {
                    setFragment(REGISTRATION_NUMBER_FRAGMENT, phoneRequested, currentPermissionDenied, null);
                    onPhoneRegistration(phoneRequested);
                }
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // unregisterReceiver throws if the receiver is not registered, for example when onResume
        // took the stored-code path, so the exception is swallowed.
        try {unregisterReceiver(codeBroadcastReceiver);}catch (Exception exception){}
    }

    /**
     * Shortcut for screens that need no number, permission flag or code.
     */
    private void setFragment(int _wichFragment) {
        setFragment(_wichFragment, "", 0, null);
    }

    private void setFragment(final int _wichFragment, final String phoneNumber, final int currentPermissionDenied, final String code) {
        // Recorded before the transaction so onBackPressed sees the new step even though the
        // commit runs later.
        currentFragment = _wichFragment;
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Hiding the keyboard fails when no view has focus (getCurrentFocus returns null), so
        // errors are ignored.
        try {sftKeyDwon();}catch (Exception error) {}
        switch (_wichFragment) {
            case ENTER_NUMBER_FRAGMENT:
                // The number-entry fragment is created once and reused, so returning to it keeps
                // the same instance.
                if(enterNumberFragment == null)
                    enterNumberFragment = EnterOldNumberFragment.newInstance(providerHeader);
                fragmentTransaction.replace(R.id.content_body, enterNumberFragment);
                break;

            case REGISTRATION_NUMBER_FRAGMENT:
                // The code fragment is rebuilt on every call so it gets the current number,
                // permission flag and code as arguments. Older instances are dropped.
                registerNumberFragment  = RegisterOldNumberFragment.newInstance(currentPermissionDenied, phoneNumber, code);
                fragmentTransaction.replace(R.id.content_body, registerNumberFragment);
                break;
        }
        // commitAllowingStateLoss does not throw when state has already been saved. This matters
        // for calls that come from permission results or onResume.
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters again in case onPause did not; the exception from an unregistered receiver
        // is ignored.
        try {unregisterReceiver(codeBroadcastReceiver);}catch (Exception exception){}
    }

    @Override
    public void onBackPressed() {
        // Back on the code screen returns to number entry instead of closing the activity.
        if(currentFragment == REGISTRATION_NUMBER_FRAGMENT)
            setFragment(ENTER_NUMBER_FRAGMENT);
        else
            super.onBackPressed();
    }

    private void onPhoneRegistration(final String _number) {
        // Showing the progress bar is delayed by 50 ms. This gives the code fragment, committed
        // just before, time to attach before its progress bar is used.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                registerNumberFragment.progressBarVisibility(View.VISIBLE);
            }
        }, 50L);
        // The key array is provider id, number, an unused slot and a code; this first call carries
        // no code.
        new asNumberConnect().execute(new String[][]{{providerHeader.id, phoneRequested, null, null}});
    }

    private void registrationDialog(String regNumber) {
        // If permissions are still missing, the number is kept and onRequestPermissionsResult
        // continues the flow. Otherwise the code screen opens at once with permission flag 0.
        if(!checkPhoneCallPermission()) {
            phoneRequested = regNumber;
        } else {
            setFragment(REGISTRATION_NUMBER_FRAGMENT, regNumber, 0, null);
            onPhoneRegistration(regNumber);
        }
    }

    @Override
    public void onRequestPressed(String _phoneNumber){
        MobileApplication.toLog(this.getClass().getSimpleName(), "onRegistrationPressed number=" + _phoneNumber);
        // Numbers shorter than 12 characters are rejected with an alert and nothing is stored. For
        // example, an 11-character string never reaches the connect call.
        if(_phoneNumber.length() < 12) {
            ClientSingleton.showAlert(this, getString(ClientSingleton.getClassSingleton().
                    getStringResourceId("numpad_field")), getString(ClientSingleton.getClassSingleton().
                    getStringResourceId("error_warning")));
        } else {
            phoneRequested = _phoneNumber;
            registrationDialog(_phoneNumber);
        }
    }

    @Override
    public void onReg1NextPressed(String _code) {
        // Same connect call as the first step, now with the code in the fourth slot and
        // phoneRequested as the number.
        new asNumberConnect().execute(new String[][]{{providerHeader.id, phoneRequested, null, _code}});
    }

    private void initReceiver() {
        IntentFilter filter = new IntentFilter(Constants.SEND_REGISTRATION_CODE);
        codeBroadcastReceiver = new CodeBroadcastReceiver();
        // Registered as not exported, so only broadcasts from this app can deliver the code.
        ContextCompat.registerReceiver(this, codeBroadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        MobileApplication.setPhoneCallReceiverEnable(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Delete key-down events are forwarded to the code fragment when one exists; the event
        // still reaches the default handling afterward.
        if(event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DEL:
                    if(registerNumberFragment != null) registerNumberFragment.keyDelPressed();
                    break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * отключим показ клавы
     * @throws Exception
     */
    private void sftKeyDwon() throws Exception {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getRootView().getWindowToken(), 0);
    }

    class CodeBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Constants.SEND_REGISTRATION_CODE.equals(action)) {
                // The code arrives in the "number" extra and is written into the current code
                // fragment.
                String code = intent.getStringExtra("number");
                if(code != null) registerNumberFragment.setCode(code);
            }
        }
    }

    class asNumberConnect extends AsyncTask<String[], Void, Map> {
        @Override
        protected void onPreExecute(){
        }

        @Override
        protected Map doInBackground(String[]... keys) {
            // On failure a map with code "-1" and the error text is returned, so onPostExecute
            // shows it as an alert and hides the progress bar.
            Map response = new HashMap();
            try {
                // Only the first array is used; its four entries map directly onto the four
                // parameters of connectPhoneNumber.
                String[] key = keys[0];
                response = ClientSingleton.getClassSingleton().getClientConnector().connectPhoneNumber(key[0], key[1], key[2], key[3]);
                MobileApplication.toLog(TAG, "asNumberConnect connect=" + response);
            } catch (Exception error) {
                error.printStackTrace();
                response.put("code", "-1");
                response.put("text", String.valueOf(error.getMessage()));
            }
            return  response;
        }

        @Override
        protected void onPostExecute(Map response) {
            MobileApplication.toLog(TAG, "asNumberConnect code=" + response.get("code"));
            if(response.get("code") != null) {
                // The code is a numeric string. "0" means success and closes the activity. Any
                // other value, such as the "-1" set when an exception is caught, shows an alert
                // with the error text. The text "InvalidCode" is replaced by a localized warning.
                if (Integer.parseInt((String) response.get("code")) != 0) {
                    String error = ((String) response.get("text"));
                    if ("InvalidCode".equals(error))
                        ClientSingleton.showAlert(RegistrationOldNumberActivity.this, getString(ClientSingleton.getClassSingleton().
                                getStringResourceId("reg5_warning3")), getString(ClientSingleton.getClassSingleton().
                                getStringResourceId("error_warning")));
                    else
                        ClientSingleton.showAlert(RegistrationOldNumberActivity.this, error, getString(ClientSingleton.getClassSingleton().
                                getStringResourceId("error_warning")));
                } else {
                    finish();
                }
            }

            // The progress bar is hidden whatever the outcome, including when the response has no
            // code at all.
            registerNumberFragment.progressBarVisibility(View.GONE);
        }
    }

    private void showAlert(final String message) {
        // Posted to the main looper so the dialog is built on the UI thread even if this is called
        // from elsewhere. Its positive button closes the activity.
        new Handler(getMainLooper()).post(() -> {
            AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                    .setTitle(getString(ClientSingleton.getClassSingleton().getStringResourceId("warning_warning")))
                    .setMessage(message)
                    .setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("yes")), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).create();

            alertDialog.setCanceledOnTouchOutside(true);
            // Button margins and colour are applied in the show listener, because the dialog's
            // buttons only exist once the dialog is shown.
            alertDialog.setOnShowListener( dialog -> {
                Button buttonPositive = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                int dpValue = getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                layoutParams.setMargins(dpValue, 0, dpValue, 0);
                buttonPositive.setLayoutParams(layoutParams);
                buttonPositive.setTextColor(ContextCompat.getColor(this, R.color.item_title));
            });
            try {
                // Errors from show, such as showing after the window is gone, are ignored.
                alertDialog.show();
            } catch (Exception e){}
        });
    }

    public void preventClicks(View v) {};
}
