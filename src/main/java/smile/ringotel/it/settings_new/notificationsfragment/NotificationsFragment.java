/*
 * Builds a notification-settings screen where each row shows a check-mark or no-access icon for
 * one system state: full-screen intents, drawing over other apps, the call and message channels,
 * the app-wide switch and Do Not Disturb policy access. A tap on a row passes that row's int
 * request code from SettingsActivityNew to the host through OnFragmentInteractionListener. Each
 * status icon is tagged with the same code, so setPermissionEnabled can later find and repaint it
 * by walking every child of the inflated view. onAttach must run before onCreateView, because
 * onCreateView reads the context it stores. Rows whose checks need a newer API level are hidden on
 * older devices.
 */
package smile.ringotel.it.settings_new.notificationsfragment;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.List;

import smile.android.api.audio.call.notification.CallNotification;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.notification.NotificationHelper;
import smile.android.api.notification.NotificationsUtils;
import smile.android.api.util.images.MyImageView;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.settings_new.SettingsActivityNew;

public class NotificationsFragment extends Fragment {

    /**
     * Set in onAttach only when the attached context implements the interface, and every row's
     * click handler calls it without a null check.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Captured in onAttach and used for the system-service and overlay queries in onCreateView.
     */
    private Context context;
    /**
     * Root of the inflated layout; it stays null until onCreateView, and setPermissionEnabled
     * returns early while it is null.
     */
    private View mView;

    /**
     * The int argument is one of SettingsActivityNew's request codes and names the row that was
     * tapped.
     */
    public interface OnFragmentInteractionListener {

        public void onNotificationsFragmentInteraction(int TYPE_OF_PERMISSION);
    }

    /**
     * The argument bundle is empty; the fragment reads all of its state from the system when its
     * view is created.
     */
    public static NotificationsFragment newInstance() {
        NotificationsFragment fragment = new NotificationsFragment();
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
        mView = inflater.inflate(R.layout.settings_notification_settings, container, false);

        // Both icons are fetched once and shared by every row, so the theme choice in getBitmap is
        // fixed for this view.
        Bitmap doneSVG = getBitmap();
        Bitmap notDoneSVG = getNoAccessBitmap();

        // NotificationManager.canUseFullScreenIntent exists only from API 34. On older versions
        // the row and its divider are hidden, and the icon never gets its tag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
            boolean canUseFullScreenIntent = notificationManager.canUseFullScreenIntent();
            Bitmap bitmap = (canUseFullScreenIntent ? doneSVG : notDoneSVG);
            MyImageView image = mView.findViewById(R.id.ivFullScreen);
            // setTag boxes the request code, and setPermissionEnabled matches only Integer tags,
            // so this tag is what lets the icon be repainted later.
            image.setTag(SettingsActivityNew.FULL_SCREEN_NOTIFICATION_REQUEST);
            image.setImageBitmap(bitmap);

            mView.findViewById(R.id.llFullScreen).setOnClickListener(v -> {
                mListener.onNotificationsFragmentInteraction(SettingsActivityNew.FULL_SCREEN_NOTIFICATION_REQUEST);
            });
        }
        else {
            mView.findViewById(R.id.llFullScreen).setVisibility(View.GONE);
            mView.findViewById(R.id.vFullScreen).setVisibility(View.GONE);
        }

        // Whether the app may draw over other apps decides the icon on the show-on-top row.
        boolean isEnabled = Settings.canDrawOverlays(this.context);
        Bitmap overlayBitmap = (isEnabled ? doneSVG : notDoneSVG);
        MyImageView ivOverlayNotifications = mView.findViewById(R.id.ivOverlayNotifications);
        ivOverlayNotifications.setImageBitmap(overlayBitmap);
        ivOverlayNotifications.setTag(SettingsActivityNew.SHOW_ON_TOP_NOTIFICATION_REQUEST);


        mView.findViewById(R.id.llOverlayNotifications).setOnClickListener(v -> {
            mListener.onNotificationsFragmentInteraction(SettingsActivityNew.SHOW_ON_TOP_NOTIFICATION_REQUEST);
        });

        // Per-channel checks need API 26 (notification channels). Below that, the call and message
        // rows and the call divider are hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Reads the state of the channel with id CALL_NOTIFICATION_HIGH_ID.
            boolean areNotificationsEnabledHigh = NotificationHelper.areNotificationsEnabled(CallNotification.CALL_NOTIFICATION_HIGH_ID);
            Bitmap bitmap = (areNotificationsEnabledHigh ? doneSVG : notDoneSVG);
            MyImageView image = (MyImageView) mView.findViewById(R.id.ivCalls);
            image.setImageBitmap(bitmap);
            image.setTag(SettingsActivityNew.CALLS_NOTIFICATION_REQUEST);

            mView.findViewById(R.id.llCalls).setOnClickListener(v -> {
                mListener.onNotificationsFragmentInteraction(SettingsActivityNew.CALLS_NOTIFICATION_REQUEST);
            });

            // The messages row reports the channel with id STR_ONGOING_NOTIFICATION_ID.
            boolean areMessageNotificationsEnabled = NotificationHelper.areNotificationsEnabled(NotificationsUtils.STR_ONGOING_NOTIFICATION_ID);
            bitmap = (areMessageNotificationsEnabled ? doneSVG : notDoneSVG);
            image = (MyImageView) mView.findViewById(R.id.ivMessages);
            image.setTag(SettingsActivityNew.MESSAGES_NOTIFICATION_REQUEST);
            image.setImageBitmap(bitmap);

            mView.findViewById(R.id.llMessages).setOnClickListener(v -> {
                mListener.onNotificationsFragmentInteraction(SettingsActivityNew.MESSAGES_NOTIFICATION_REQUEST);
            });
        }
        else {
            mView.findViewById(R.id.llCalls).setVisibility(View.GONE);
            mView.findViewById(R.id.vCalls).setVisibility(View.GONE);
            mView.findViewById(R.id.llMessages).setVisibility(View.GONE);
        }

        // This is the app-wide notification switch, independent of any channel.
        boolean areNotificationsEnabled = NotificationHelper.areNotificationsEnabled();
        Bitmap areNotificationsEnabledBitmap = (areNotificationsEnabled ? doneSVG : notDoneSVG);
        MyImageView ivNotifications = mView.findViewById(R.id.ivNotifications);
        ivNotifications.setTag(SettingsActivityNew.APP_NOTIFICATION_REQUEST);
        ivNotifications.setImageBitmap(areNotificationsEnabledBitmap);

        mView.findViewById(R.id.llNotifications).setOnClickListener(v -> {
            mListener.onNotificationsFragmentInteraction(SettingsActivityNew.APP_NOTIFICATION_REQUEST);
        });

        // This lookup sits outside the version check, so the Do Not Disturb row is shown on every
        // API level.
        NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean hasDnDPermission = notificationManager.isNotificationPolicyAccessGranted();
        // The condition is negated, but the mapping matches the other rows: granted gives the
        // check mark.
        Bitmap b = (!hasDnDPermission ? notDoneSVG : doneSVG);
        MyImageView image = mView.findViewById(R.id.ivDnDSettings);
        image.setTag(SettingsActivityNew.IGNORE_DND_REQUEST);
        image.setImageBitmap(b);

        mView.findViewById(R.id.llDnDSettings).setOnClickListener(v -> {
            mListener.onNotificationsFragmentInteraction(SettingsActivityNew.IGNORE_DND_REQUEST);
        });

        // This row has no status icon. Nothing carries tag DND_NOTIFICATION_REQUEST, so
        // setPermissionEnabled(DND_NOTIFICATION_REQUEST, ...) repaints nothing.
        mView.findViewById(R.id.llDnDNotificationSettings).setOnClickListener(v -> {
            mListener.onNotificationsFragmentInteraction(SettingsActivityNew.DND_NOTIFICATION_REQUEST);
        });


        return mView;
    }

    @Override
    public void onAttach(Context context) {
        // The context is stored before the superclass call and before any listener check, so it is
        // set even when the host does not implement the interface.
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
     * Picks the dark or light check mark from IS_DARK_THEME at the time of the call, then loads it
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
     * Repaints every MyImageView whose Integer tag equals permission, showing the check mark when
     * b is true and the no-access icon otherwise. For example,
     * setPermissionEnabled(APP_NOTIFICATION_REQUEST, true) finds ivNotifications through its tag
     * and gives it the check mark. The bitmaps are fetched again for each match, so a theme change
     * since onCreateView is picked up.
     */
    public void setPermissionEnabled(int permission, boolean b) {
        if(mView == null) {
            return;
        }

        List<View> list = ClientSingleton.getClassSingleton().getAllChildren(mView);

        for (View view : list) {
            if (view instanceof MyImageView) {

                Object tag = view.getTag();
                if (tag instanceof Integer) {

                    // Converting to a String and parsing it back returns the same int value as the
                    // Integer tag.
                    int permissionInt = Integer.parseInt(tag.toString());
                    if (permissionInt == permission) {
                        ((MyImageView) view).setImageBitmap(b ? getBitmap() : getNoAccessBitmap());
                    }
                }
            }
        }
    }
}
