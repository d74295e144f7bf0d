/*
 * Shows the top settings screen, whose rows report SettingsActivityNew fragment ids to the host
 * activity through OnFragmentInteractionListener. onAttach stores the context and takes the
 * listener from it, so it must run before any row is tapped or before onCreateView reads resources
 * through the context. The send-log row opens a dialog built by sendLog, where the user can type a
 * note that is handed to ClientSingleton.sendLogFile when the positive button is pressed.
 * onCreateView also writes the app version into tvVersion and hides the PBX row.
 */
package smile.ringotel.it.settings_new.topfragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import smile.android.api.mainclasses.ClientSingleton;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.settings_new.SettingsActivityNew;

public class TopFragment extends Fragment {
    private OnFragmentInteractionListener mListener;
    private Context context;

    /**
     * An empty arguments Bundle is attached, so no state is passed in and every instance starts
     * the same.
     */
    public static TopFragment newInstance() {

        TopFragment fragment = new TopFragment();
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
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself. The rows send SettingsActivityNew fragment ids, which the host passes to
        // setFragment.
        View v = inflater.inflate(R.layout.settings_top_screen, container, false);

        v.findViewById(R.id.llGeneralSettings).setOnClickListener(view -> mListener.onTopFragmentInteraction(SettingsActivityNew.GENERAL_SETTINGS_FRAGMENT));
        v.findViewById(R.id.llPermission).setOnClickListener(view -> mListener.onTopFragmentInteraction(SettingsActivityNew.PERMISSIONS_FRAGMENT));
        v.findViewById(R.id.llNotificationSettings).setOnClickListener(view -> mListener.onTopFragmentInteraction(SettingsActivityNew.NOTIFICATION_SETTINGS_FRAGMENT));
        v.findViewById(R.id.llPBXSettings).setOnClickListener(view -> mListener.onTopFragmentInteraction(SettingsActivityNew.PBX_CALL_SETTINGS_FRAGMENT));
        v.findViewById(R.id.llSendLog).setOnClickListener(view -> {
            // The log dialog opens only when a client connector exists, it returns user info and
            // MobileApplication.getUserState() is not 0; in any other case the tap does nothing.
            if(ClientSingleton.getClassSingleton().getClientConnector() == null) return;
            if(ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false) == null || MobileApplication.getUserState() == 0) return;
            sendLog();
        });

        try {
            // The version line is the string found under the resource name "settings_log_l0", a
            // space, then versionName; if any step throws, the error is logged and tvVersion keeps
            // its layout text.
            PackageInfo pInfo = ClientSingleton.getClassSingleton().getPackageManager().getPackageInfo(ClientSingleton.getApplicationContext().getPackageName(), 0);
            String versionStr = context.getString(ClientSingleton.getClassSingleton().getStringResourceId("settings_log_l0")) + " " + pInfo.versionName;
            ((TextView) v.findViewById(R.id.tvVersion)).setText(versionStr);
        } catch (Exception e) {
            smile.android.api.mainclasses.ClientSingleton.toLog(this.getClass().getSimpleName(), "Error : "+e.getMessage());
        }
        // The PBX row and its divider are always hidden here, so PBX_CALL_SETTINGS_FRAGMENT cannot
        // be sent from this screen.
        v.findViewById(R.id.llPBXSettings).setVisibility(View.GONE);
        v.findViewById(R.id.vPBXSettings).setVisibility(View.GONE);

        return v;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // The context is kept for later resource lookups in onCreateView and sendLog.
        this.context = context;
        super.onAttach(context);
        // mListener is assigned only when the host context implements
        // OnFragmentInteractionListener.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public interface OnFragmentInteractionListener {
        /**
         * id identifies the tapped row: GENERAL_SETTINGS_FRAGMENT, PERMISSIONS_FRAGMENT,
         * NOTIFICATION_SETTINGS_FRAGMENT or PBX_CALL_SETTINGS_FRAGMENT of SettingsActivityNew.
         */
        void onTopFragmentInteraction(int id);
    }


    /**
     * Builds the dialog content in code as a vertical LinearLayout that is send_log_height pixels
     * tall: a 1-pixel strip, the note EditText, then another 1-pixel strip.
     */
    private void sendLog() {
        int dim = MobileApplication.getApplicationResources().getDimensionPixelSize(R.dimen.send_log_height);
        LinearLayout layout = new LinearLayout(getContext());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dim);
        layout.setLayoutParams(params);
        layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout bounds = new LinearLayout(getContext());
        params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        bounds.setLayoutParams(params);
        layout.addView(bounds);

        EditText editText = new EditText(getActivity());
        // IME_FLAG_NO_EXTRACT_UI keeps the keyboard from switching to full-screen edit mode in
        // landscape, so the dialog stays visible while typing.
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        try {
            // If the cursor color cannot be applied, the stack trace is printed and the dialog is
            // still built.
            MobileApplication.getInstance().setCursorColor(editText, getResources().getColor(R.color.cursorColor));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With weight 1.0 in the vertical layout, the EditText takes the height left over after
        // the two 1-pixel strips.
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        editText.setLayoutParams(params);
        // TOP and LEFT are separate gravity bits, so adding them gives the same value as OR-ing
        // them.
        editText.setGravity(Gravity.TOP + Gravity.LEFT);
        editText.setPadding(30, 10, 30, 10);
        editText.setMaxLines(10);
        int sizeOfvarLine = ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.button_ava_size);
        editText.setMaxLines(10);
        editText.setMinHeight(sizeOfvarLine);
        editText.setTextColor(context.getResources().getColor(R.color.textColor));
        editText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        // The is_rtl resource decides whether the note field, and after showing, the dialog
        // message, are forced to right-to-left text direction.
        boolean isRtl = getResources().getBoolean(R.bool.is_rtl);
        if(isRtl) editText.setTextDirection(View.TEXT_DIRECTION_RTL);
        layout.addView(editText);

        bounds = new LinearLayout(getContext());
        params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        bounds.setLayoutParams(params);
        layout.addView(bounds);

        // The title, message and both button labels are looked up by resource name through
        // getStringResourceId.
        AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(ClientSingleton.getClassSingleton().getStringResourceId("settings_log_l1")))
                .setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId("settings_log_l2")))
                .setView(layout)
                .setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("settings_log_l3")),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                try {
                                    // The note text is sent with false as the first argument; any
                                    // exception from the send is passed to
                                    // MobileApplication.errorToLog, and the dialog still closes.
                                    ClientSingleton.sendLogFile(false, editText.getText().toString());
                                }catch (Exception e){
                                    MobileApplication.errorToLog(e);
                                }
                            }
                        })
                .setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("settings_log_l4")), null)
                .create();
        // The negative button is restyled in onShow because AlertDialog creates its buttons only
        // when the dialog is shown; it gets alertdialog_margin pixels on both sides and the
        // item_title color.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button negButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                int margin = MobileApplication.getApplicationResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                params.setMargins(margin, 0, margin, 0);
                negButton.setLayoutParams(params);
                negButton.setTextColor(ContextCompat.getColor(context, R.color.item_title));
            }
        });
        dialog.show();
        // The message view can be looked up only after show() has built the dialog's layout, and
        // the null check covers a dialog that has no message view.
        if(isRtl){
            TextView tvMessage =  dialog.findViewById(android.R.id.message);
            if (null != tvMessage) {
                tvMessage.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                tvMessage.setTextDirection(View.TEXT_DIRECTION_RTL);
            }
        }
    }

}
