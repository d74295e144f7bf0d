/*
 * Hosts the numpad fragment under a header with a back arrow and a title. It asks for storage,
 * contacts, microphone and call-privilege permissions and turns the answers into client connector
 * properties. onRequestPermissionsResult matches each answer by request code: the storage answer
 * sets nolocalcopy and creates the file directories, and a 1101 answer that includes READ_CONTACTS
 * sets keyReadContacts. A state receiver is registered in onResume and unregistered in onPause, so
 * the connection-lost banner only updates while the screen is in the foreground.
 */
package smile.ringotel.it.fragments.fragment_calls.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import smile.MainActivity;
import smile.android.api.activity.PermissionExtRequestCallback;
import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.client.IntentConstants;
import smile.android.api.contactbook.ContactBookPhones;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.files.FileLocation;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

/**
 * Settings-style screen that hosts the numpad fragment. It handles permission results for request
 * codes REQUEST_WRITE_EXTERNAL_STORAGE (storage) and 1101 (contacts and call privileges). While
 * resumed, it shows or hides the connection-lost banner.
 */
public class CallsActivity extends PermissionRequestActivity implements PermissionExtRequestCallback {



    /**
     * Storage rationale dialog. It is kept in a field so its positive button can dismiss it after
     * sending the request.
     */
    private AlertDialog permissionAlert;

    /**
     * A new instance is created on each onResume, and onPause unregisters that same instance, so
     * registrations and unregistrations stay paired.
     */
    private StateBroadcastReceiver stateBroadcastReceiver;
    /**
     * Visible only while the user's state is 0, hidden for any other state.
     */
    private TextView tvConnectionLost;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity);

        ImageCache imageCache = MobileApplication.getImageCache();
        MyImageView ivHome = (MyImageView) findViewById(R.id.ivProfileHome);
        // The night variant of the raw back-arrow SVG is chosen when the dark theme flag is set.
        ivHome.setImageBitmap(imageCache.getSvgBitmap(!ClientSingleton.IS_DARK_THEME? ClientSingleton.getClassSingleton().getRawResourceId("nav_back") : ClientSingleton.getClassSingleton().getRawResourceId("nav_back_night")));
        ivHome.setOnClickListener(view -> finish());

        MyImageView ivDone = (MyImageView)findViewById(R.id.ivProfileDone);
        ivDone.setVisibility(View.GONE);

        tvConnectionLost = (TextView) findViewById(R.id.tvConnectionLost);

        // Each onCreate, including one after recreation, replaces content_body with a fresh numpad
        // fragment. commitAllowingStateLoss lets the replace go through even after state has been
        // saved.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_body, NumpadActivityFragment.newInstance());
        transaction.commitAllowingStateLoss();

        TextView title = (TextView) findViewById(R.id.tvTitle);
        title.setText(getString(ClientSingleton.getClassSingleton().getStringResourceId("tab_calls")));

        // Window.setStatusBarColor exists only from API 21 on. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
        // is required for that colour to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(MainActivity.statusBarColor));
        }
    }

    @Override
    public void onResume() {
        // The receiver does not query the state when it is registered, so the banner keeps its
        // last visibility until the next CLIENT_STATE_CHANGED broadcast arrives.
        initReceiver();
        super.onResume();
    }


    @Override
    public void onPause() {
        if (stateBroadcastReceiver != null)
            this.unregisterReceiver(stateBroadcastReceiver);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Listed permissions default to PackageManager.PERMISSION_GRANTED. Entries
        // from the result overwrite them, so a listed permission absent from this result reads as
        // granted in the checks below.
        Map<String, Integer> perms = new HashMap<>();
        perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
        perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
        perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
        perms.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
        perms.put(Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
        perms.put(Manifest.permission.BLUETOOTH, PackageManager.PERMISSION_GRANTED);
        perms.put(Manifest.permission.BLUETOOTH_ADMIN, PackageManager.PERMISSION_GRANTED);
        // grantResults is indexed in step with permissions, as the platform delivers them.
        // Example: a denied 1101 request for READ_CONTACTS and WRITE_CONTACTS sets READ_CONTACTS
        // to -1 (PERMISSION_DENIED) and adds WRITE_CONTACTS as -1, while the other defaults stay
        // 0.
        for (int i = 0; i < permissions.length; i++)
            perms.put(permissions[i], grantResults[i]);
        Log.e("Permissions : ", "perms="+perms);



        // Fetched once before the switch; both cases store their outcome through it.
        ClientConnector clientConnector = ClientSingleton.getClassSingleton().getClientConnector();
        switch (requestCode) {
            // Granted: nolocalcopy becomes false and FileLocation.createDirs runs. Denied:
            // nolocalcopy becomes true. An exception from setProperty is printed and does not stop
            // createDirs.
            case REQUEST_WRITE_EXTERNAL_STORAGE:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != null) {
                    if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        try {
                            clientConnector.setProperty("nolocalcopy", false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        FileLocation.createDirs();
                    } else {
                        try {
                            clientConnector.setProperty("nolocalcopy", true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            // Code 1101 is shared by checkPhonePrivilegesPermission and
            // checkLoadContactBookPermission. The contains check skips a CALL_PRIVILEGED-only
            // answer, whose perms entry for READ_CONTACTS would still hold the granted default, so
            // only a contacts request changes keyReadContacts.
            case 1101:
                if ((grantResults.length > 0) && Arrays.asList(permissions).contains(Manifest.permission.READ_CONTACTS)
                        && perms.get(Manifest.permission.READ_CONTACTS) != null) {
                    if (perms.get(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                        try {
                            clientConnector.setProperty("keyReadContacts", true);
                        } catch (Exception ignore) {
                        }
                        // Logs only the first entry of the result arrays.
                        Log.v("Permissions : ", "Permission: " + permissions[0] + "was " + grantResults[0]);
                    } else {
                        // Exceptions from setProperty are ignored, so on failure the property
                        // keeps its earlier value.
                        try {
                            clientConnector.setProperty("keyReadContacts", false);
                        } catch (Exception ignore) {
                        }
                    }
                }
                break;
        }
    }

    /**
     * Below API 23 it always returns true. From API 23 on it returns true only if CALL_PRIVILEGED
     * is held; otherwise it requests that permission under 1101 and returns false, and the answer
     * arrives later in onRequestPermissionsResult.
     */
    public boolean checkPhonePrivilegesPermission() {
        if (!(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PRIVILEGED) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.CALL_PRIVILEGED},
                        1101);
                return false;
            } else return true;
        } else {
            return true;
        }
    }

    /**
     * True when the contacts may be read and written.
     */
    public boolean checkContactBookPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when the contacts may be used; otherwise asks for them under 1101 and returns false.
     */
    public boolean checkLoadContactBookPermission() {
        if (checkContactBookPermission()) {
            return true;
        }
        // The answer comes back under 1101 and only updates keyReadContacts. The contact book is
        // not loaded from this path, so the caller has to ask again after a grant.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, 1101);
        return false;
    }

    /**
     * True when the microphone may be used; otherwise, with request, asks for it and returns false.
     */
    public boolean checkAudioRecordPermission(boolean request) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (request) {
            // REQUEST_RECORD_PERMISSION has no case in onRequestPermissionsResult here, so that
            // answer is handled only by the super call.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_PERMISSION);
        }
        return false;
    }

    /**
     * If either contacts permission is missing, it shows the explanation dialog and returns false.
     * Once contactBookDialog has been set, later calls return false without showing anything.
     */
    public boolean checkCBPermission() {
        if (!checkContactBookPermission()) {
            loadContactBookDialog();
            return false;
        } else
            return true;
    }

    /**
     * Does nothing when storage access is already granted. Otherwise it shows a cancellable
     * rationale dialog, and only its positive button sends the request; cancelling sends nothing.
     */
    public void checkWriteExternalPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setCancelable(true);
            alert.setTitle("Permission necessary");
            alert.setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId("external_storage_permission")));
            alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // REQUEST_WRITE_EXTERNAL_STORAGE routes the answer to the storage case in
                    // onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(CallsActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_WRITE_EXTERNAL_STORAGE);
                    permissionAlert.dismiss();
                }
            });
            permissionAlert = alert.create();
            permissionAlert.show();
        }
    }

    @Override
    public void makeExternalCall() {

    }

    @Override
    public void addExternalContact() {

    }

    @Override
    public void loadContactBook() {
        // Uploads the device phone book with the flag set to false, then starts the contact
        // observer. One catch covers both calls, so a failing upload also skips the observer.
        try {
            ContactBookPhones.uploadContactPhonesBook(this, false);
            ClientSingleton.getClassSingleton().initContactObserver();
        } catch (Exception ignore) {
        }
    }

    /**
     * Assigned when the dialog is first built and never reset, so loadContactBookDialog shows the
     * dialog at most once per activity instance.
     */
    private AlertDialog contactBookDialog;

    private void loadContactBookDialog() {
        if (contactBookDialog != null)
            return;

        // The dialog is not cancellable, so the user must choose a button. Yes loads contacts at
        // once if access is already granted, and otherwise requests it. No only closes the dialog.
        contactBookDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(R.string.app_name))
                .setMessage(ClientSingleton.getClassSingleton().getStringResourceId("read_contacts_permission"))
                .setCancelable(false)
                .setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("read_contacts_yes")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dlg, int arg1) {
                        if (checkLoadContactBookPermission()) {
                            loadContactBook();
                        }
                    }
                })
                .setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("read_contacts_no")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dlg, int arg1) {
                    }
                }).create();
        // The buttons are styled in onShow because they exist only once the dialog is shown. The
        // negative button gets side margins from the alertdialog_margin dimension and the
        // item_title colour.
        contactBookDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button negativeButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int marginResId = ClientApplication.getResourceIdByName("dimen", "alertdialog_margin");
                int margin = ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(marginResId);
                layoutParams.setMargins(margin, 0, margin, 0);
                negativeButton.setLayoutParams(layoutParams);
                negativeButton.setTextColor(ContextCompat.getColor(CallsActivity.this, R.color.item_title));
            }
        });
        contactBookDialog.show();
    }

    private void initReceiver() {
        IntentFilter intentFilter = new IntentFilter(IntentConstants.CLIENT_STATE_CHANGED);
        stateBroadcastReceiver = new StateBroadcastReceiver();
        this.registerReceiver(stateBroadcastReceiver, intentFilter);
    }

    /**
     * Being an inner class gives it access to tvConnectionLost. A receiver registered without a
     * handler runs on the main thread, which allows the direct view update.
     */
    class StateBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (IntentConstants.CLIENT_STATE_CHANGED.equals(action)) {
                ClientConnector clientConnector = ClientSingleton.getClassSingleton().getClientConnector();
                // A null user info leaves the banner unchanged.
                ContactInfo userInfo = clientConnector.getUserInfo(false);
                // state 0 means the connection is lost
                if (userInfo != null)
                    tvConnectionLost.setVisibility(userInfo.getState() != 0 ? View.GONE : View.VISIBLE);

            }


        }
    }
}
