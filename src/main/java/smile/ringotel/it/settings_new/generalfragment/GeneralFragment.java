/*
 * A fragment for the general settings screen. It binds two switches to stored settings: media
 * autoload goes through the client connector, and the dark theme goes to a local parameter plus
 * the static ClientSingleton flag. Ringtone choice, phone account toggling and theme switching are
 * passed to the host through OnFragmentInteractionListener, which onAttach takes from the host
 * context. The clear-data button opens a confirmation dialog that wipes stored files, sends a user
 * deletion request and exits the client two seconds later. setAndroidAutoImage shows the current
 * phone account state and is public so it can be called again after the state changes.
 */
package smile.ringotel.it.settings_new.generalfragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.telecom.PhoneAccount;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.concurrent.atomic.AtomicBoolean;

import smile.android.api.client.ClientSettings;
import smile.android.api.client.Constants;
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

public class GeneralFragment extends Fragment {

    /**
     * Assigned in onAttach only when the host implements the interface; the theme, ringtone and
     * phone account handlers call it.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Host context saved in onAttach and used to build the confirmation dialog and read its
     * resources.
     */
    private Context context;
    /**
     * Kept as a field so setAndroidAutoImage can refresh the icon after onCreateView has returned.
     */
    private MyImageView ivAndroidAuto;

    public GeneralFragment() {

    }

    /**
     * Returns a fragment with an empty argument bundle; no arguments are read.
     */
    public static GeneralFragment newInstance() {
        GeneralFragment fragment = new GeneralFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_general_settings, container, false);
        // The switch gets its initial state before the listener is attached, so setChecked does
        // not write the value back.
        boolean isAutoloadMedia = ClientSingleton.getClassSingleton().getBooleanProperty("autoloadmedia");
        ((SwitchCompat) view.findViewById(R.id.swLoadMedia)).setChecked(isAutoloadMedia);
        ((SwitchCompat) view.findViewById(R.id.swLoadMedia)).setOnCheckedChangeListener((buttonView, isChecked) -> {
            try {
                // The new value is saved through the client connector. On failure the stack trace
                // is printed and the switch stays in its new position.
                ClientSingleton.getClassSingleton().getClientConnector().setProperty("autoloadmedia", isChecked);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        ((SwitchCompat) view.findViewById(R.id.swChangeTheme)).setChecked(ClientSingleton.IS_DARK_THEME);
        ((SwitchCompat) view.findViewById(R.id.swChangeTheme)).setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Order matters: the choice is saved locally, then the static flag that icon selection
            // reads is updated, and only then is the host asked to switch, so code run during the
            // switch sees the new theme.
            ClientSettings.setLocalParameter(Constants.IS_DARK_THEME, isChecked);
            ClientSingleton.IS_DARK_THEME = isChecked;
           mListener.switchTheme();
         });

        // Both the open-url divider and its row are hidden unconditionally.
        view.findViewById(R.id.vOpenUrlSettings).setVisibility(View.GONE);
        view.findViewById(R.id.llOpenUrlSettings).setVisibility(View.GONE);

        view.findViewById(R.id.btClearData).setOnClickListener(v -> {
            // When getUserState returns 0 the button does nothing and no dialog appears.
            if (MobileApplication.getUserState() == 0){
                return;
            }

            deleteAccount();
        });

        view.findViewById(R.id.llRingtone).setOnClickListener(v -> {
            try {
                // Any exception from the host's ringtone handling is logged with errorToLog
                // instead of propagating.
                mListener.setRingTone();
            } catch (Exception e) {
                ClientSingleton.errorToLog(e);
            }
        });

        ivAndroidAuto = (MyImageView) view.findViewById(R.id.ivAndroidAuto);
        // Sets the icon right away from the current phone account state.
        setAndroidAutoImage();

        view.findViewById(R.id.llAndroidAuto).setOnClickListener(v -> {
            // Asks the host for the opposite of the current state; the icon is not refreshed here.
            boolean enabled = isPhoneAccountEnabled();
            mListener.setPhoneAccountEnabled(!enabled);
        });

        return view;
    }

    private static void saveOpenUrlInExternalBrowser(CompoundButton buttonView, boolean isChecked){
        ClientSettings.setLocalParameter("keyOpenUrlInExternalBrowser", isChecked);
    }

    /**
     * Shows the noaccess icon when the default phone account is missing or disabled. Otherwise it
     * shows nav_done, or nav_done_night in the dark theme.
     */
    public void setAndroidAutoImage(){
        boolean enabled = isPhoneAccountEnabled();
        ImageCache imageCache = MobileApplication.getImageCache();
        Bitmap bitmap;
        if (!enabled){
            bitmap = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("noaccess"));
            ivAndroidAuto.setImageBitmap(bitmap);
        }else{
            bitmap = imageCache.getSvgBitmap(!ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("nav_done") : ClientSingleton.getClassSingleton().getRawResourceId("nav_done_night"));
            ivAndroidAuto.setImageBitmap(bitmap);
        }
    }

    /**
     * Returns false when there is no default phone account. A failed lookup is rethrown unchecked,
     * so it reaches onCreateView or the click handler that called this method.
     */
    private boolean isPhoneAccountEnabled(){
        PhoneAccount phoneAccount;
        try {
            phoneAccount = ClientSingleton.getClassSingleton().getDefaultPhoneAccount();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        ClientSingleton.toLog(getClass().getSimpleName(), "phoneAccount=" + phoneAccount);
        AtomicBoolean enabled = new AtomicBoolean(false);
        if (phoneAccount!=null) {
            enabled.set(phoneAccount.isEnabled());
        }
        return enabled.get();
    }

    @Override
    public void onAttach(Context context) {
        // The context is stored before super.onAttach, so it is already set for anything that runs
        // during attachment.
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
     * Builds the warning text as HTML from five string resources. The first line uses the warning
     * colour, red in light theme or #E65D5D in dark. The other four lines use black in light theme
     * or #A5A8B8 in dark.
     */
    private void deleteAccount() {
        String message;
        if (!ClientSingleton.IS_DARK_THEME) {
            message = "<font color=\"red\">" +
                    getString(ClientSingleton.getClassSingleton().getStringResourceId("clear_data1_")) +
                    "<br/><br/></font><font color=\"black\">" +
                    getString(ClientSingleton.getClassSingleton().getStringResourceId("clear_data2_")) +
                    "<br/><br/>" +
                    getString(ClientSingleton.getClassSingleton().getStringResourceId("clear_data3_")) +
                    "<br/>" +
                    getString(ClientSingleton.getClassSingleton().getStringResourceId("clear_data4_")) +
                    "<br/>" +
                    getString(ClientSingleton.getClassSingleton().getStringResourceId("clear_data5_")) +
                    "</font>";
        }else{
            message = "<font color=\"#E65D5D\">" +
                    getString(ClientSingleton.getClassSingleton().getStringResourceId("clear_data1_")) +
                    "<br/><br/></font><font color=\"#A5A8B8\">" +
                    getString(ClientSingleton.getClassSingleton().getStringResourceId("clear_data2_")) +
                    "<br/><br/>" +
                    getString(ClientSingleton.getClassSingleton().getStringResourceId("clear_data3_")) +
                    "<br/>" +
                    getString(ClientSingleton.getClassSingleton().getStringResourceId("clear_data4_")) +
                    "<br/>" +
                    getString(ClientSingleton.getClassSingleton().getStringResourceId("clear_data5_")) +
                    "</font>";
        }

        // The negative button has an empty handler, so it only closes the dialog. The positive
        // button clears the store directories first, then sends the delete request. Each step
        // catches its own exception, so a failed wipe still lets the request be sent.
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle).setTitle(
                getString(ClientSingleton.getClassSingleton().getStringResourceId("warning_warning")))
                .setMessage(Html.fromHtml(message))
                .setNegativeButton(ClientSingleton.getClassSingleton().getStringResourceId("start_help_button"),
                        (dialog1, which) -> {
                        })
                .setPositiveButton(ClientSingleton.getClassSingleton().getStringResourceId("email_delete"),
                        (dialog1, which) -> {
                            try {
                                FileUtils.clearStoreDirectories();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                SendRequest.deleteUser(this.context);

                                // onExit runs on the main looper 2000 ms after deleteUser returns,
                                // not right away.
                                new Handler(getContext().getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        ClientSingleton.getClassSingleton().onExit();
                                    }
                                }, 2000);

                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        })
                .create();

        // The button is styled in the show listener because getButton returns the button views
        // only once the dialog has been shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button negativeBtn = ((AlertDialog)dialogInterface).getButton(AlertDialog.BUTTON_NEGATIVE);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // The alertdialog_margin dimension sets equal left and right margins; the top and
                // bottom margins are 0.
                int margins = context.getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                layoutParams.setMargins(margins, 0, margins, 0);
                negativeBtn.setLayoutParams(layoutParams);
                negativeBtn.setTextColor(ContextCompat.getColor(context, R.color.item_title));
            }
        });

        // An exception from show is caught and ignored; in that case no dialog appears and nothing
        // is deleted.
        try {
            dialog.show();
        } catch (Exception e){

        }
    }


    /**
     * Implemented by the host activity and picked up in onAttach. The fragment changes no state
     * for these three actions itself; it only forwards them.
     */
    public interface OnFragmentInteractionListener {
        void setRingTone();

        void setPhoneAccountEnabled(boolean enabled);

        void switchTheme();
    }
}
