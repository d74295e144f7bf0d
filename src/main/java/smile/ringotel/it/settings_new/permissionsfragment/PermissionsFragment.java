/*
 * Builds a permissions screen where each row shows whether a runtime permission, or the
 * battery-optimization exemption, is currently granted, and on tap asks the host to request it
 * through OnFragmentInteractionListener. Each status icon is tagged with a permission string, or
 * with the battery-settings action for that row. setPermissionEnabled, setPhonePermissionEnabled
 * and setPermissionsEnabled use these tags to find and repaint icons after a result arrives. The
 * phone and storage rows each stand for several permissions: the icon shows the check mark only
 * when the matching getMissing list is empty, and the tag holds one permission from the group.
 * Rows for permissions that do not apply to the running API level are hidden.
 */
package smile.ringotel.it.settings_new.permissionsfragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.notification.NotificationHelper;
import smile.android.api.util.images.MyImageView;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

public class PermissionsFragment extends Fragment {

    /**
     * Set in onAttach only when the host implements the interface; every click handler calls it
     * without a null check.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Stored in onAttach; checkPermission depends on it, so permission checks work only after the
     * fragment is attached.
     */
    private Context context;
    /**
     * Null until onCreateView; each repaint method returns early while it is null.
     */
    private View mView;

    /**
     * Most rows pass allowRequests as true when the permission is not granted at click time. The
     * battery row instead passes whether the app is currently white-listed.
     */
    public interface OnFragmentInteractionListener {

        public void requestPermissions(String permissionString, boolean allowRequests);
    }

    public static PermissionsFragment newInstance() {
        PermissionsFragment fragment = new PermissionsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.settings_permissions_settings, container, false);

        Bitmap doneSVG = getBitmap();
        Bitmap notDoneSVG = getNoAccessBitmap();

        MyImageView ivMicrophone = (MyImageView) mView.findViewById(R.id.ivMicrophone);
        // The icon reflects the state when the view is built. The click handler checks again at
        // tap time, so a grant made since then changes the flag it sends.
        boolean enabledMic = checkPermission(Manifest.permission.RECORD_AUDIO);
        ivMicrophone.setTag(Manifest.permission.RECORD_AUDIO);
        ivMicrophone.setImageBitmap((enabledMic ? doneSVG : notDoneSVG));

        mView.findViewById(R.id.llMicrophone).setOnClickListener(v -> {
            mListener.requestPermissions(Manifest.permission.RECORD_AUDIO, !checkPermission(Manifest.permission.RECORD_AUDIO));
        });

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so below that the row and
        // its divider are hidden.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            MyImageView ivOverlayNotifications = (MyImageView) mView.findViewById(R.id.ivOverlayNotifications);
            boolean hasNotifications = checkPermission(Manifest.permission.POST_NOTIFICATIONS);
            ivOverlayNotifications.setTag(Manifest.permission.POST_NOTIFICATIONS);
            ivOverlayNotifications.setImageBitmap((hasNotifications ? doneSVG : notDoneSVG));

            mView.findViewById(R.id.llOverlayNotifications).setOnClickListener(v -> {
                mListener.requestPermissions(Manifest.permission.POST_NOTIFICATIONS, !checkPermission(Manifest.permission.POST_NOTIFICATIONS));
            });
        }
        else {
            mView.findViewById(R.id.llOverlayNotifications).setVisibility(View.GONE);
            mView.findViewById(R.id.vNotifications).setVisibility(View.GONE);
        }


        MyImageView ivContacts = (MyImageView) mView.findViewById(R.id.ivContacts);
        boolean enabledContacts = checkPermission(Manifest.permission.READ_CONTACTS);
        ivContacts.setTag(Manifest.permission.READ_CONTACTS);
        ivContacts.setImageBitmap((enabledContacts ? doneSVG : notDoneSVG));

        mView.findViewById(R.id.llContacts).setOnClickListener(v -> {
            mListener.requestPermissions(Manifest.permission.READ_CONTACTS, !checkPermission(Manifest.permission.READ_CONTACTS));
        });


        // From API 32 (S_V2) the storage row and its divider are hidden.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2){
            mView.findViewById(R.id.llGalleryAndFiles).setVisibility(View.GONE);
            mView.findViewById(R.id.vGalleryAndFiles).setVisibility(View.GONE);
        }else{
            MyImageView ivStorage = (MyImageView) mView.findViewById(R.id.ivStorage);
            // The list is computed once and captured by the click handler, so the flag it sends
            // stays as it was at view creation. For example, if both permissions were missing and
            // the user then grants them, a tap still sends true until the view is rebuilt.
            List<String> missingStorePermissions = getMissingStorePermissions();
            // Only READ_EXTERNAL_STORAGE is used as the tag. Repainting by WRITE_EXTERNAL_STORAGE
            // therefore finds no icon, and repainting by READ reflects READ alone, not the whole
            // group.
            ivStorage.setTag(Manifest.permission.READ_EXTERNAL_STORAGE);
            boolean isEmpty = missingStorePermissions.isEmpty();
            ivStorage.setImageBitmap((isEmpty ? doneSVG : notDoneSVG));

            mView.findViewById(R.id.llGalleryAndFiles).setOnClickListener(v -> {
                Log.e(this.getClass().getSimpleName(), "Click");
                mListener.requestPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, !missingStorePermissions.isEmpty());
            });
        }

        MyImageView ivBatteryOptimization = (MyImageView) mView.findViewById(R.id.ivBatteryOptimization);
        boolean ivBatteryOptimizationValue = NotificationHelper.getIfAppIsWhiteListedFromBatteryOptimizations() ==NotificationHelper.WhiteListedInBatteryOptimizations.WHITE_LISTED;
        // The tag is the settings action string rather than a permission, and
        // setPermissionsEnabled does not include it, so this icon changes only through
        // setPermissionEnabled with an explicit value.
        ivBatteryOptimization.setTag(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        ivBatteryOptimization.setImageBitmap((ivBatteryOptimizationValue ? doneSVG : notDoneSVG));

        mView.findViewById(R.id.llBatteryOptimization).setOnClickListener(v -> {
            mListener.requestPermissions(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, NotificationHelper.getIfAppIsWhiteListedFromBatteryOptimizations() == NotificationHelper.WhiteListedInBatteryOptimizations.WHITE_LISTED);
        });


        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MyImageView ivBluetooth = (MyImageView) mView.findViewById(R.id.ivBluetooth);
            boolean enabledBluetooth = checkPermission(Manifest.permission.BLUETOOTH_CONNECT);
            ivBluetooth.setTag(Manifest.permission.BLUETOOTH_CONNECT);
            ivBluetooth.setImageBitmap((enabledBluetooth ? doneSVG : notDoneSVG));

            mView.findViewById(R.id.llBluetooth).setOnClickListener(v -> {
                mListener.requestPermissions(Manifest.permission.BLUETOOTH_CONNECT, !checkPermission(Manifest.permission.BLUETOOTH_CONNECT));
            });
        } else {
            mView.findViewById(R.id.llBluetooth).setVisibility(View.GONE);
            mView.findViewById(R.id.vBluetooth).setVisibility(View.GONE);
        }


        MyImageView ivLocation = (MyImageView) mView.findViewById(R.id.ivLocation);
        boolean enabledLocation = checkPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        ivLocation.setTag(Manifest.permission.ACCESS_FINE_LOCATION);
        ivLocation.setImageBitmap((enabledLocation ? doneSVG : notDoneSVG));

        mView.findViewById(R.id.llLocation).setOnClickListener(v -> {
            mListener.requestPermissions(Manifest.permission.ACCESS_FINE_LOCATION, !checkPermission(Manifest.permission.ACCESS_FINE_LOCATION));
        });

        // Like the storage list, this list is captured once, so the click flag reflects the state
        // at view creation.
        List<String> listPhonePermissions = getMissingPhonePermissions();
        MyImageView ivPhone = (MyImageView) mView.findViewById(R.id.ivPhone);
        boolean isEmpty = listPhonePermissions.isEmpty();
        // READ_PHONE_STATE stands for the whole phone group; setPhonePermissionEnabled repaints
        // this icon from the full missing list.
        ivPhone.setTag(Manifest.permission.READ_PHONE_STATE);
        ivPhone.setImageBitmap((isEmpty ? doneSVG : notDoneSVG));

        mView.findViewById(R.id.llPhone).setOnClickListener(v -> {
            mListener.requestPermissions(Manifest.permission.READ_PHONE_STATE, !listPhonePermissions.isEmpty());
        });

        MyImageView ivCamera = (MyImageView) mView.findViewById(R.id.ivCamera);
        boolean enabledCamera = checkPermission(Manifest.permission.CAMERA);
        ivCamera.setTag(Manifest.permission.CAMERA);
        ivCamera.setImageBitmap((enabledCamera ? doneSVG : notDoneSVG));

        mView.findViewById(R.id.llCamera).setOnClickListener(v -> {
            mListener.requestPermissions(Manifest.permission.CAMERA, !checkPermission(Manifest.permission.CAMERA));
        });

        return mView;
    }

    /**
     * Returns the phone permissions that are missing. READ_PHONE_STATE is listed whenever it is not
     * granted.
     */
    private List<String> getMissingPhonePermissions() {
        // READ_PHONE_NUMBERS is checked only from API 31 and ANSWER_PHONE_CALLS only from API 26.
        // For example, on API 30 with only CALL_PHONE denied, the result is [CALL_PHONE]. An empty
        // list means every phone permission that applies is granted.
        List<String> listPhonePermissions = new ArrayList<>();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !checkPermission(Manifest.permission.READ_PHONE_NUMBERS)) {
            listPhonePermissions.add(Manifest.permission.READ_PHONE_NUMBERS);
        }
        if(!checkPermission(Manifest.permission.READ_PHONE_STATE)) {
            listPhonePermissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        if(!checkPermission(Manifest.permission.CALL_PHONE)) {
            listPhonePermissions.add(Manifest.permission.CALL_PHONE);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !checkPermission(Manifest.permission.ANSWER_PHONE_CALLS)) {
            listPhonePermissions.add(Manifest.permission.ANSWER_PHONE_CALLS);
        }

        return listPhonePermissions;
    }

    /**
     * Lists WRITE_EXTERNAL_STORAGE and then READ_EXTERNAL_STORAGE when they are not granted; an
     * empty list means both are granted. No API level is checked here.
     */
    public List<String> getMissingStorePermissions() {
        List<String> permissions = new ArrayList<>();

        if(!checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if(!checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        return permissions;
    }

    /**
     * Chooses the night or day check mark from IS_DARK_THEME each time it is called, then loads it
     * as an SVG bitmap from the shared image cache.
     */
    private Bitmap getBitmap() {
        int checkMarkDoneID = ClientSingleton.IS_DARK_THEME
                ? ClientSingleton.getClassSingleton().getRawResourceId("nav_done_night")
                : ClientSingleton.getClassSingleton().getRawResourceId("nav_done");

        return  MobileApplication.getImageCache().getSvgBitmap(checkMarkDoneID);
    }

    private Bitmap getNoAccessBitmap() {
        int noAccessID = ClientSingleton.getClassSingleton().getRawResourceId("noaccess");
        return  MobileApplication.getImageCache().getSvgBitmap(noAccessID);
    }

    /**
     * True only when the result equals PERMISSION_GRANTED; uses the context captured in onAttach.
     */
    public boolean checkPermission(String permission) {
        return ContextCompat.checkSelfPermission(this.context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onAttach(Context context) {
        this.context = context;
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Repaints the phone icon from the whole group, so the check mark appears only when every
     * applicable phone permission is granted.
     */
    public void setPhonePermissionEnabled() {
        if(mView == null) {
            return;
        }

        setPermissionEnabled(Manifest.permission.READ_PHONE_STATE, getMissingPhonePermissions().isEmpty());
    }

    /**
     * Repaints every MyImageView whose String tag equals permission, using b rather than a fresh
     * check. This covers the battery row, which the other repaint methods skip.
     */
    public void setPermissionEnabled(String permission, boolean b) {
        if(mView == null) {
            return;
        }

        List<View> list = ClientSingleton.getClassSingleton().getAllChildren(mView);

        for (View view : list) {
            if (view instanceof MyImageView) {

                Object tag = view.getTag();
                if (tag instanceof String) {

                    String permissionString = tag.toString();
                    if (permissionString.equals(permission)) {
                        ((MyImageView) view).setImageBitmap(b ? getBitmap() : getNoAccessBitmap());
                    }
                }
            }
        }
    }

    /**
     * Checks each single-permission row again and repaints it, using the same API-level conditions
     * as onCreateView. The phone and battery rows are not included.
     */
    public void setPermissionsEnabled() {
        if(mView == null) {
            return;
        }

        // The list of children is collected once and reused by every setEnabled call below.
        List<View> list = ClientSingleton.getClassSingleton().getAllChildren(mView);
        setEnabled(list, Manifest.permission.RECORD_AUDIO);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            setEnabled(list, Manifest.permission.POST_NOTIFICATIONS);
        }
        setEnabled(list, Manifest.permission.READ_CONTACTS);

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S_V2){
            setEnabled(list, Manifest.permission.READ_EXTERNAL_STORAGE);
            setEnabled(list, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            setEnabled(list, Manifest.permission.BLUETOOTH_CONNECT);
        }
        setEnabled(list, Manifest.permission.ACCESS_FINE_LOCATION);
        setEnabled(list, Manifest.permission.CAMERA);
    }

    /**
     * Unlike setPermissionEnabled, this checks the permission again when it finds a match, so the
     * icon reflects the current grant state.
     */
    private void setEnabled(List<View> list, String permissionString) {
        for (View view : list) {
            if (view instanceof MyImageView) {

                Object tag = view.getTag();
                if (tag instanceof String) {
                    String myTag = tag.toString();
                    if (myTag.equals(permissionString)) {
                        ((MyImageView) view).setImageBitmap(
                                (checkPermission(permissionString) ? getBitmap() : getNoAccessBitmap()));
                    }
                }
            }
        }
    }
}
