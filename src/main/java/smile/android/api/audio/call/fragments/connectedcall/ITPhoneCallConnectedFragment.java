/*
 * Shows one connected call. It inflates call_big_connected_layout, wires speaker, mute and
 * hang-up, and fills the action buttons iv02 and iv11–iv13 with icons and handlers that differ for
 * internal calls, external calls and conferences. Speaker, mute and hang-up clicks arrive in
 * onClick, while the other buttons use lambdas; most actions are forwarded to ClientSingleton
 * keyed by the line's hashCode, and add-to-conference opens AddToConferenceActivity. initCallView
 * must run first, because every other override looks up views in the inflated layout. onDisconnect
 * removes all listeners before the base class dismisses its menu.
 */
package smile.android.api.audio.call.fragments.connectedcall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import smile.android.api.R;
import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.audio.PlaybackDevice;
import smile.android.api.audio.call.addtoconference.AddToConferenceActivity;
import smile.android.api.audio.call.layouts.CallLayoutNew;
import smile.android.api.callmedia.mediasession.MediaSessionBaseHelper;
import smile.android.api.client.CallConstants;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;

public class ITPhoneCallConnectedFragment extends CallConnectedBaseFragment implements View.OnClickListener {

    public ITPhoneCallConnectedFragment(@NonNull Context context) {
        super(context);
    }

    public ITPhoneCallConnectedFragment(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ITPhoneCallConnectedFragment(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void initCallView() {

        // Uses the line's first contact; the line must have at least one contact, or next()
        // throws.
        ContactInfo contactInfo = getCurrentLineInfo().getContacts().iterator().next();

        LayoutInflater layoutInflater =
                (LayoutInflater) ClientSingleton.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.call_big_connected_layout, this);

        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView((MyImageView) findViewById(R.id.btRejectBig),R.raw.call_reject,-1);

        // mySpeakerView is assigned before setSpeakerImage, because the base draws the route icon
        // into it.
        mySpeakerView = findViewById(R.id.iv01);
        mySpeakerView.setOnClickListener(this);
        super.setSpeakerImage();

        findViewById(R.id.btRejectBig).setOnClickListener(this);

            List<String> phoneNumbers = contactInfo.getPhoneNumbers();
            // The call counts as internal only when the connected number is not among the
            // contact's numbers and the contact is a list member. For example, numbers [100, 200]
            // with connected number 300 and membership is internal, while connected number 200 is
            // external whatever the membership.
            boolean isTheSameNumber = !phoneNumbers.isEmpty() && phoneNumbers.contains(getCurrentLineInfo().getConnectedNumber());
            if (!isTheSameNumber && ClientSingleton.getClassSingleton().isMemberOfList(contactInfo)) {
                initITInternalCall();
            }else {
                initITExternalCall();
            }
    }

    @Override
    public void setMicrophoneMute(boolean ison) {
        // In this layout mute is shown on iv03 and hold on iv12.
        super.setMicrophoneMute(R.id.iv03,ison);
    }

    @Override
    public void onHold(LineInfo lineInfo) {
        super.onHold(R.id.iv12, lineInfo);
    }

    @Override
    public void setLineRecordingMode() {
        MyImageView myImageView = findViewById(R.id.iv02);
        setSvgToMyView(myImageView, getCurrentLineInfo().isRecording() ? R.raw.ic_record_on :  R.raw.ic_record_off);
    }

    @Override
    public void setConference(LineInfo addedLineInfo) {
        super.setSpeakerImage();
        setCurrentLineInfo(addedLineInfo);
        MyImageView myImageView = findViewById(R.id.iv02);
        setSvgToMyView(myImageView, R.raw.call_add_user_white);
        findViewById(R.id.iv02).setOnClickListener(v -> onAddToConference());

        setMicrophoneMute(ClientSingleton.getClassSingleton().isMicrophoneMute());
        findViewById(R.id.iv03).setOnClickListener(this);

        findViewById(R.id.iv11).setVisibility(View.INVISIBLE);
        findViewById(R.id.iv11).setOnClickListener(null);
        findViewById(R.id.iv12).setVisibility(View.INVISIBLE);
        findViewById(R.id.iv12).setOnClickListener(null);
        findViewById(R.id.iv13).setVisibility(View.INVISIBLE);
        findViewById(R.id.iv13).setOnClickListener(null);
    }

    /**
     * Internal layout: iv02 opens chat, iv11 starts video, iv12 adds to conference and iv13 opens
     * the numpad.
     */
    private void initITInternalCall(){
        MyImageView myImageView = findViewById(R.id.iv02);
        setSvgToMyView(myImageView, R.raw.call_chat);
        findViewById(R.id.iv02).setOnClickListener(v -> ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_CREATE_SESSION, getCurrentLineInfo()));

        setMicrophoneMute(ClientSingleton.getClassSingleton().isMicrophoneMute());
        findViewById(R.id.iv03).setOnClickListener(this);

        setSvgToMyView((MyImageView) findViewById(R.id.iv11),R.raw.call_vid_off);
        findViewById(R.id.iv11).setVisibility(View.VISIBLE);
        findViewById(R.id.iv11).setOnClickListener(view -> {

            // The activity must be a PermissionRequestActivity. Video starts, and GOT_VIDEO_CALL
            // is sent, only from inside the permission callback.
            PermissionRequestActivity permissionRequestActivity = (PermissionRequestActivity) ClientSingleton.getClassSingleton().getActivity();
            if (permissionRequestActivity != null) {
                ContactInfo contactInfo = getCurrentLineInfo().getContacts().iterator().next();
                if (contactInfo != null) {
                    permissionRequestActivity.showIncomingVideoCallPermission(() -> {
                        ClientSingleton.toLog(getClass().getSimpleName(), "startVideo()");
                        ClientSingleton.getClassSingleton().getClientConnector().startVideo();
                        ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_VIDEO_CALL, getCurrentLineInfo());
                    });
                }
            }
        });

        findViewById(R.id.iv12).setVisibility(View.VISIBLE);
        setSvgToMyView((MyImageView) findViewById(R.id.iv12),R.raw.call_add_user_white);
        findViewById(R.id.iv12).setOnClickListener(v -> onAddToConference());

        findViewById(R.id.iv13).setVisibility(View.VISIBLE);
        setSvgToMyView((MyImageView) findViewById(R.id.iv13),R.raw.call_numpad);
        findViewById(R.id.iv13).setOnClickListener(v -> {
            // When the line state is 5, the numpad button sends GOT_HIDE_SCREEN instead of showing
            // the numpad.
            if (getCurrentLineInfo().getState() == 5) {
                ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_HIDE_SCREEN, getCurrentLineInfo());
            }else {
                // getActiveLineBase returns whatever setActiveLineBase stored, so it must be set
                // before this button is clicked.
                getActiveLineBase().showNumpad();
            }
        });
    }

    /**
     * External layout: iv02 adds to conference, iv12 opens the numpad, and iv11 and iv13 are
     * hidden.
     */
    private void initITExternalCall(){
        MyImageView myImageView = findViewById(R.id.iv02);
        setSvgToMyView(myImageView, R.raw.call_add_user_white);
        findViewById(R.id.iv02).setOnClickListener(v -> onAddToConference());

        setMicrophoneMute(ClientSingleton.getClassSingleton().isMicrophoneMute());
        findViewById(R.id.iv03).setOnClickListener(this);

        findViewById(R.id.iv11).setVisibility(View.INVISIBLE);

        findViewById(R.id.iv12).setVisibility(View.VISIBLE);
        setSvgToMyView((MyImageView) findViewById(R.id.iv12),R.raw.call_numpad);
        findViewById(R.id.iv12).setOnClickListener(v -> getActiveLineBase().showNumpad());

        findViewById(R.id.iv13).setVisibility(View.INVISIBLE);
    }

    /**
     * Passes the line's hashCode and conference flags to AddToConferenceActivity, and the result
     * returns under ADD_CONTACT_TO_CALL. Any exception, including a failed activity cast, is
     * swallowed, so the click then does nothing.
     */
    private void onAddToConference() {
        try{
            PermissionRequestActivity permissionRequestActivity = (PermissionRequestActivity) ClientSingleton.getClassSingleton().getActivity();
            if (permissionRequestActivity != null){
                Intent intent = new Intent(ClientSingleton.getApplicationContext(), AddToConferenceActivity.class);
                intent.putExtra(Constants.LINE_INFO_HASH, getCurrentLineInfo().hashCode());
                intent.putExtra(Constants.IS_CONFERENCE_MODE, true);
                intent.putExtra(Constants.IS_WITH_PARK_SLOTS_MODE,false);
                permissionRequestActivity.startActivityForResult(intent, CallLayoutNew.ADD_CONTACT_TO_CALL);
            }
        }catch (Exception ignored){ }
    }

    @Override
    public void onClick(View v) {
        String click = null;
        if (v.getId() == R.id.btRejectBig) {
            try {
                int lineState = getCurrentLineInfo().getState();
                click = " btRejectBig, line state is " + lineState;
                // For state 4, the line is first made active, and the drop runs 500 ms later on a
                // Timer thread. The task cancels itself and purges the timer after dropping. Any
                // other state drops the line at once.
                if (lineState == 4) {
                    ClientSingleton.getClassSingleton().setActiveLine(getCurrentLineInfo());
                    Timer timer = new Timer();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            ClientSingleton.getClassSingleton().dropCall(getCurrentLineInfo());
                            cancel();
                            timer.purge();
                        }
                    };
                    timer.schedule(task, 500);
                }else{
                    ClientSingleton.getClassSingleton().dropCall(getCurrentLineInfo());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ( v.getId() == R.id.iv01) {
            // With bluetooth connected, the speaker button opens the route menu; otherwise it
            // sends a GOT_SPEAKER_CALL action for this line.
            if (ClientSingleton.getClassSingleton().isBluetoothDeviceConnected()){
                showConnectedMediaDevicesMenu();
            }else {
                ClientSingleton.getClassSingleton().sendCallNotificationAction(CallConstants.GOT_SPEAKER_CALL, getCurrentLineInfo().hashCode());
            }
            click = " switch speaker ";
        } else if (v.getId() == R.id.iv03) {
            ClientSingleton.getClassSingleton().sendCallNotificationAction(CallConstants.GOT_MUTING_CALL, getCurrentLineInfo().hashCode());
            click = " mute ";
        }
        // click stays null for any view id other than the three handled.
        ClientSingleton.toLog(getClass().getSimpleName(),"onClick : click=" + click);
    }


    /**
     * The warning dialog is built on the singleton's current activity. Yes sets audio routing to
     * NORMAL, and No only closes the dialog.
     */
    public static void showAlert() {
        Activity context = ClientSingleton.getClassSingleton().getActivity();
        AlertDialog dialog = new AlertDialog.Builder(context, ClientApplication.getResourceIdByName("style", "AppCompatAlertDialogStyle"))
                .setTitle(context.getString(R.string.warning_warning))
                .setMessage(context.getString(R.string.warning_warning1))
                .setNegativeButton(context.getString(R.string.no), (dialogInterface, i) -> {})
                .setPositiveButton(context.getString(R.string.yes), (dialogInterface, i) -> {
                    MediaSessionBaseHelper.getAudioDevice().setCurrentAudioRouting(PlaybackDevice.AUDIO_ROUTING.NORMAL);
                }).create();
        // The negative button's margins and colour are set in the show listener, because
        // AlertDialog creates its buttons only when it is shown.
        dialog.setOnShowListener(dialogInterface -> {
            Button cancelButton = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_NEGATIVE);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int margin = context.getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
            params.setMargins(margin, 0,margin, 0);
            cancelButton.setLayoutParams(params);
            cancelButton.setTextColor(ContextCompat.getColor(context, R.color.item_title));
        });
        // Any exception from show is ignored, so the dialog may silently not appear.
        try {
            dialog.show();
        }catch (Exception ignored) {
        }

    }



    @Override
    public void onDisconnect() throws Exception {
        // Listeners are cleared before super.onDisconnect dismisses the route menu, so no click
        // can act on the line once it is disconnected.
        findViewById(R.id.iv01).setOnClickListener(null);
        findViewById(R.id.iv02).setOnClickListener(null);
        findViewById(R.id.iv03).setOnClickListener(null);
        findViewById(R.id.iv11).setOnClickListener(null);
        findViewById(R.id.iv12).setOnClickListener(null);
        findViewById(R.id.iv13).setOnClickListener(null);
        findViewById(R.id.btRejectBig).setOnClickListener(null);
        super.onDisconnect();
    }

}
