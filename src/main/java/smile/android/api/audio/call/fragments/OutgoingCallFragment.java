/*
 * Builds the outgoing-call screen. The constructor inflates the view, sets the reject and speaker
 * icons, and hides the keypad area. setLineInfo binds the call, turns on the local video flag with
 * a preferred audio route when video is allowed, and syncs the speaker icon. Clicks either ask the
 * singleton to toggle the speaker or disconnect the call, then stop the ringtone.
 */
package smile.android.api.audio.call.fragments;

import android.telecom.CallAudioState;
import android.view.LayoutInflater;
import android.view.View;

import smile.android.api.R;
import smile.android.api.audio.call.layouts.numpadinterfaces.ICallControllerInterface;
import smile.android.api.client.CallConstants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.LineInfo;

public class OutgoingCallFragment implements View.OnClickListener {
    private LineInfo currentLineInfo;
    private View mView = null;

    public OutgoingCallFragment(final ICallControllerInterface iCallControllerInterface) {
        mView = LayoutInflater.from(ClientSingleton.getApplicationContext()).inflate(R.layout.call_big_outgoing_layout, null, false);

        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView((MyImageView) mView.findViewById(R.id.btOutReject), R.raw.call_reject);
        mView.findViewById(R.id.btOutReject).setOnClickListener(this);
        mView.findViewById(R.id.btOutReject).setVisibility(View.VISIBLE);

        // On ChromeOS the speaker control is hidden and gets no listener, although
        // setSpeakerphoneOn still looks up btOutSpeaker.
        if (ClientSingleton.getClassSingleton().isChromeOS()) {
            mView.findViewById(R.id.llOutSpeaker).setVisibility(View.GONE);
        } else {
            ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView((MyImageView) mView.findViewById(R.id.btOutSpeaker),
                    ClientSingleton.getClassSingleton().isSpeakerphoneOn() ? R.raw.call_speaker_on : R.raw.call_speaker_off);
            mView.findViewById(R.id.btOutSpeaker).setOnClickListener(this);
        }

        mView.findViewById(R.id.llDTMFKeyPad).setVisibility(View.GONE);
        ClientSingleton.toLog("BigActiveLine", "onCall mView=" + mView);
    }

    private static void showNumpadOnClick(final ICallControllerInterface iCallControllerInterface, View view ) {iCallControllerInterface.showNumpad();
    }

    /**
     * iLineInfo must not be null, because getState() is called on it at once. Video turns on only
     * when the state is not 15, canVideo() is true and the line has video enabled. The route then
     * prefers Bluetooth, then a wired headset, then the speaker.
     */
    public View setLineInfo(LineInfo iLineInfo) {
        this.currentLineInfo = iLineInfo;
        ClientSingleton.toLog(getClass().getSimpleName(), "setLineInfo currentLineInfo=" + currentLineInfo);
        if (this.currentLineInfo.getState() != 15 && ClientSingleton.getClassSingleton().canVideo() && currentLineInfo.isVideoEnabled()) {
            currentLineInfo.setMyVideoEnabledFlag(true);
            ClientSingleton.getClassSingleton().setAudioRoute(ClientSingleton.getClassSingleton().isBluetoothDeviceConnected() ? CallAudioState.ROUTE_BLUETOOTH : ClientSingleton.getClassSingleton().isHeadsetConnected() ? CallAudioState.ROUTE_WIRED_HEADSET : CallAudioState.ROUTE_SPEAKER);
        }

        // The speaker icon is re-synced from the current speakerphone state on every bind.
        setSpeakerphoneOn(ClientSingleton.getClassSingleton().isSpeakerphoneOn());
        ClientSingleton.getClassSingleton().setDismissWearableWatch();

        return mView;
    }

    public void setSpeakerphoneOn(boolean on_off){
        ClientSingleton.getClassSingleton().getImageCache().setSpeakerphoneOn((MyImageView) mView.findViewById(R.id.btOutSpeaker), on_off, false);
    }

    @Override
    public void onClick(final View view) {
        ClientSingleton.toLog(getClass().getSimpleName(), "onClick LineInfo()=" + currentLineInfo);
        String clicked = "";

        if (view.getId() == R.id.btOutSpeaker) {
            clicked = "btSpeaker";
            // The speaker toggle is sent as a notification action keyed by the line's hashCode.
            // This method does not change the icon; setSpeakerphoneOn does.
            ClientSingleton.getClassSingleton().sendCallNotificationAction(CallConstants.GOT_SPEAKER_CALL, currentLineInfo.hashCode());
        } else if (view.getId() == R.id.btOutReject) {
            clicked = "btReject";
            // A failed disconnect is printed and swallowed, so the ringtone is still stopped
            // below.
            try {
                ClientSingleton.getClassSingleton().onDisconnectCallByButtonClick(currentLineInfo, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ClientSingleton.getClassSingleton().stopRingtone();
        ClientSingleton.toLog(getClass().getSimpleName(), "onClick clicked=" + clicked);
    }
}
