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

/**
 * Settings screen with one check or no-access icon per notification-related permission. Each icon
 * is tagged with an Integer code. A row click sends that same code to the listener, and
 * setPermissionEnabled matches on it, so a tag and its click code must stay equal.
 */
public class NotificationsFragment extends Fragment {

    private OnFragmentInteractionListener mListener;
    private Context context;
    private View mView;

    public interface OnFragmentInteractionListener {

        public void onNotificationsFragmentInteraction(int TYPE_OF_PERMISSION);
    }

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

        Bitmap doneSVG = getBitmap();
        Bitmap notDoneSVG = getNoAccessBitmap();

        // NotificationManager.canUseFullScreenIntent exists only from API 34. On older versions
        // the row and its divider are hidden, and the icon never gets tag 219.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
            boolean hasNotificationPermission = notificationManager.canUseFullScreenIntent();
            Bitmap bitmap = (hasNotificationPermission ? doneSVG : notDoneSVG);
            MyImageView image = mView.findViewById(R.id.ivFullScreen);
            image.setTag(219);
            image.setImageBitmap(bitmap);

            mView.findViewById(R.id.llFullScreen).setOnClickListener(v -> {
                mListener.onNotificationsFragmentInteraction(219);
            });
        }
        else {
            mView.findViewById(R.id.llFullScreen).setVisibility(View.GONE);
            mView.findViewById(R.id.vFullScreen).setVisibility(View.GONE);
        }

        // The overlay row is shown on every version. Its icon reflects whether the app may draw
        // over other apps.
        boolean isEnabled = Settings.canDrawOverlays(this.context);
        Bitmap permissionPhoneBitmap = (isEnabled ? doneSVG : notDoneSVG);
        MyImageView ivOverlayNotifications = mView.findViewById(R.id.ivOverlayNotifications);
        ivOverlayNotifications.setImageBitmap(permissionPhoneBitmap);
        ivOverlayNotifications.setTag(220);


        mView.findViewById(R.id.llOverlayNotifications).setOnClickListener(v -> {
            mListener.onNotificationsFragmentInteraction(220);
        });

        // The per-channel checks are only shown from API 26, where notification channels exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The Calls icon follows the CallNotification.CALL_NOTIFICATION_HIGH_ID channel. The
            // Messages icon below follows NotificationsUtils.STR_ONGOING_NOTIFICATION_ID.
            boolean areNotificationsEnabledHigh = NotificationHelper.areNotificationsEnabled(CallNotification.CALL_NOTIFICATION_HIGH_ID);
            Bitmap bitmap = (areNotificationsEnabledHigh ? doneSVG : notDoneSVG);
            MyImageView image = (MyImageView) mView.findViewById(R.id.ivCalls);
            image.setImageBitmap(bitmap);
            image.setTag(221);

            mView.findViewById(R.id.llCalls).setOnClickListener(v -> {
                mListener.onNotificationsFragmentInteraction(221);
            });

            boolean areNotificationsDisabledLow = NotificationHelper.areNotificationsEnabled(NotificationsUtils.STR_ONGOING_NOTIFICATION_ID);
            bitmap = (areNotificationsDisabledLow ? doneSVG : notDoneSVG);
            image = (MyImageView) mView.findViewById(R.id.ivMessages);
            image.setTag(222);
            image.setImageBitmap(bitmap);

            mView.findViewById(R.id.llMessages).setOnClickListener(v -> {
                mListener.onNotificationsFragmentInteraction(222);
            });
        }
        else {
            mView.findViewById(R.id.llCalls).setVisibility(View.GONE);
            mView.findViewById(R.id.vCalls).setVisibility(View.GONE);
            mView.findViewById(R.id.llMessages).setVisibility(View.GONE);
        }

        // This is the app-wide notification switch, independent of any channel. It uses code 2281.
        boolean areNotificationsEnabled = NotificationHelper.areNotificationsEnabled();
        Bitmap areNotificationsEnabledBitmap = (areNotificationsEnabled ? doneSVG : notDoneSVG);
        MyImageView startAppOnBoot = mView.findViewById(R.id.ivNotifications);
        startAppOnBoot.setTag(2281);
        startAppOnBoot.setImageBitmap(areNotificationsEnabledBitmap);

        mView.findViewById(R.id.llNotifications).setOnClickListener(v -> {
            mListener.onNotificationsFragmentInteraction(2281);
        });

        NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Do Not Disturb policy access uses code 223.
        boolean hasDnDPermission = notificationManager.isNotificationPolicyAccessGranted();
        Bitmap b = (!hasDnDPermission ? notDoneSVG : doneSVG);
        MyImageView image = mView.findViewById(R.id.ivDnDSettings);
        image.setTag(223);
        image.setImageBitmap(b);

        mView.findViewById(R.id.llDnDSettings).setOnClickListener(v -> {
            mListener.onNotificationsFragmentInteraction(223);
        });

        // This row has no status icon. Nothing carries tag 224, so setPermissionEnabled(224, ...)
        // repaints nothing.
        mView.findViewById(R.id.llDnDNotificationSettings).setOnClickListener(v -> {
            mListener.onNotificationsFragmentInteraction(224);
        });


        return mView;
    }

    @Override
    public void onAttach(Context context) {
        // onCreateView reads this.context for system services, so it must be set here before the
        // view is built. mListener is set only when the host implements
        // OnFragmentInteractionListener.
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

    private Bitmap getBitmap() {
        // Picks the night variant of the check mark when the dark theme is active.
        int checkMarkDoneID = ClientSingleton.IS_DARK_THEME
                ? ClientSingleton.getClassSingleton().getRawResourceId("nav_done_night")
                : ClientSingleton.getClassSingleton().getRawResourceId("nav_done");

        return  MobileApplication.getImageCache().getSvgBitmap(checkMarkDoneID);
    }

    private Bitmap getNoAccessBitmap() {
        int doneID = ClientSingleton.getClassSingleton().getRawResourceId("noaccess");
        return  MobileApplication.getImageCache().getSvgBitmap(doneID);
    }

    /**
     * Repaints every MyImageView whose Integer tag equals the given code. Before onCreateView runs
     * there is no view, so the call is a no-op. Images with a String tag or no tag are ignored.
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

                    int permissionInt = Integer.parseInt(tag.toString());
                    if (permissionInt == permission) {
                        ((MyImageView) view).setImageBitmap(b ? getBitmap() : getNoAccessBitmap());
                    }
                }
            }
        }
    }
}
