/*
 * Builds and drives the incoming-call screen. One view is inflated when the object is created, and
 * an instance initializer loads the button icons and registers this object as the click listener
 * for every button. setLineInfo binds a call, sets the answered state and shows either the video
 * or the audio button row. A click then accepts as video, accepts as audio, or rejects, reporting
 * through ClientSingleton and stopping the ringtone. Video accept passes through two permission
 * prompts on the current activity before the audio route is set and video starts.
 */
package smile.android.api.audio.call.fragments;

import android.telecom.CallAudioState;
import android.view.LayoutInflater;
import android.view.View;

import smile.android.api.R;
import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.client.CallConstants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.push.firebase.PushLineInfo;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.LineInfo;

public class IncomingCallFragment implements View.OnClickListener {
    private LineInfo currentLineInfo;
    /**
     * Java runs field initializers and instance initializer blocks in textual order, so this view
     * already exists when the block below looks up its children. It is inflated with no parent,
     * and setLineInfo returns this same instance on every call.
     */
    private final View mView = LayoutInflater.from(ClientSingleton.getApplicationContext()).inflate(R.layout.call_big_incoming_layout, null, false);

        {
        // Instance initializer run at construction: every button gets its vector icon and this
        // object as listener, so onClick sees all four accept and reject ids.
        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView((MyImageView) mView.findViewById(R.id.btVideoReject), R.raw.call_reject);
        mView.findViewById(R.id.btVideoReject).setOnClickListener(this);

        // The video-accept button stays usable only when canVideo() is true. If that check or the
        // icon load throws, the error is logged and the button is hidden, so construction still
        // succeeds. INVISIBLE keeps the button's layout space, while GONE would remove it.
        try {
            if (ClientSingleton.getClassSingleton().canVideo()) {
                ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView((MyImageView) mView.findViewById(R.id.btVideoAccept), R.raw.call_hang_up_vid);
                mView.findViewById(R.id.btVideoAccept).setOnClickListener(this);
                if(mView.findViewById(R.id.btVideoAccept).getVisibility() != View.VISIBLE){
                    mView.findViewById(R.id.btVideoAccept).setVisibility(View.VISIBLE);
                }
            } else if (mView.findViewById(R.id.btVideoAccept).getVisibility() != View.INVISIBLE) {
                mView.findViewById(R.id.btVideoAccept).setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            ClientSingleton.toLog(getClass().getSimpleName(), "Error : IncomingCallFragment = " + e.getMessage());
            if (mView.findViewById(R.id.btVideoAccept).getVisibility() != View.INVISIBLE) {
                mView.findViewById(R.id.btVideoAccept).setVisibility(View.INVISIBLE);
            }
        }

        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView((MyImageView) mView.findViewById(R.id.btAudioAccept), R.raw.call_hang_up);
        mView.findViewById(R.id.btAudioAccept).setOnClickListener(this);

        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView((MyImageView) mView.findViewById(R.id.btReject), R.raw.call_reject);
        mView.findViewById(R.id.btReject).setOnClickListener(this);

        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView((MyImageView) mView.findViewById(R.id.btAccept), R.raw.call_hang_up);
        mView.findViewById(R.id.btAccept).setOnClickListener(this);
    }

    /**
     * Stores the line and sets the accept or connection-lost state from isWasAnswered, treating a
     * null line as not answered. It then shows exactly one button row: the video row when the line
     * has video enabled, otherwise the audio row. The returned view is the single instance built
     * at construction.
     */
    public View setLineInfo(LineInfo currentLineInfo) {
        this.currentLineInfo = currentLineInfo;
        if (this.currentLineInfo != null) {
            ClientSingleton.toLog(getClass().getSimpleName(), "setIncomingLineInfo currentLineInfo=" + this.currentLineInfo + " currentLineInfo.isVideoEnabled()=" + this.currentLineInfo.isVideoEnabled() + " currentLineInfo.isWasAnswered()=" + this.currentLineInfo.isWasAnswered() + " currentLineInfo.getClass() = " + this.currentLineInfo.getClass());
            waitForAnswer(this.currentLineInfo.isWasAnswered());
        } else {
            ClientSingleton.toLog(getClass().getSimpleName(), "setIncomingLineInfo currentLineInfo= NULL");
            waitForAnswer(false);
        }

        // Both rows are hidden first, so only the row chosen below is visible afterwards.
        mView.findViewById(R.id.llButtons).setVisibility(View.GONE);
        mView.findViewById(R.id.llVideoButtons).setVisibility(View.GONE);

        if(currentLineInfo != null && currentLineInfo.isVideoEnabled()){
            mView.findViewById(R.id.llVideoButtons).setVisibility(View.VISIBLE);
        }
        else{
            mView.findViewById(R.id.llButtons).setVisibility(View.VISIBLE);
        }

        ClientSingleton.toLog(getClass().getSimpleName(), "setIncomingLineInfo mView.findViewById(R.id.llButtons)=" + mView.findViewById(R.id.llButtons).getVisibility() + " mView.findViewById(R.id.llVideoButtons)=" + mView.findViewById(R.id.llVideoButtons).getVisibility());

        return mView;
    }

    @Override
    public void onClick(final View view) {
        // Until setLineInfo has bound a non-null line, every click only logs and the ringtone is
        // left playing.
        if (currentLineInfo != null) {
            ClientSingleton.toLog(getClass().getSimpleName(), "onClick LineInfo()=" + currentLineInfo + " currentLineInfo.getClass().getSimpleName() = " + currentLineInfo.getClass().getSimpleName());
            // The singleton's active line can be a different object from currentLineInfo. It
            // decides between the push path and the direct answer path, and a null active line
            // skips the audio-accept work.
            final LineInfo activeLine = ClientSingleton.getClassSingleton().getActiveLine();
            String clicked = "";
            if (view.getId() == R.id.btVideoAccept) {
                clicked = "btVideoAccept";
                // The flag is set before the permission prompt is shown, not inside its callback.
                currentLineInfo.setMyVideoEnabledFlag(true);

                ((PermissionRequestActivity) ClientSingleton.getClassSingleton().getActivity())
                        .showIncomingVideoCallPermission(() -> {
                            // Inside the permission callback: the video call is announced, the
                            // line is answered with video, and onVideoCall then shows the second
                            // permission message.
                            ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_VIDEO_CALL, currentLineInfo);
                            ClientSingleton.getClassSingleton().setOnAnswer(currentLineInfo, true);
                            onVideoCall();
                        });

            } else if (view.getId() == R.id.btAudioAccept || view.getId() == R.id.btAccept) {
                currentLineInfo.setMyVideoEnabledFlag(false);
                // Without an active line, audio accept only clears the video flag. For a push
                // line, the answer is recorded as an ANSWERED_CALL action through setLastPush
                // instead of setOnAnswer. Answering also hides the accept buttons through
                // waitForAnswer(true).
                if (activeLine != null){
                    waitForAnswer(true);
                    if (activeLine instanceof PushLineInfo) {
                        final PushLineInfo pushLineInfo = (PushLineInfo) activeLine;
                        pushLineInfo.setLineAction(PushLineInfo.LineAction.ANSWERED_CALL);
                        ClientSingleton.getClassSingleton().setLastPush(pushLineInfo);
                    } else {
                        ClientSingleton.getClassSingleton().setOnAnswer(currentLineInfo, false);
                    }
                    ClientSingleton.getClassSingleton().setDismissWearableWatch();
                }
                clicked = (view.getId() == R.id.btAccept) ? "btAccept" : "btVideoAccept";
            } else if (view.getId() == R.id.btReject || view.getId() == R.id.btVideoReject) {
                // Reject marks a push active line as DROPPED_CALL. In every case it then
                // disconnects currentLineInfo, not the active line.
                if (activeLine instanceof PushLineInfo) {
                    final PushLineInfo pushLineInfo = (PushLineInfo) activeLine;
                    pushLineInfo.setLineAction(PushLineInfo.LineAction.DROPPED_CALL);
                    ClientSingleton.getClassSingleton().setLastPush(pushLineInfo);
                }
                ClientSingleton.getClassSingleton().disconnectCall(currentLineInfo);
                clicked = (view.getId() == R.id.btReject) ? "btReject" : "btVideoReject";
            }

            // This runs after every branch, including a click whose id matches none of them.
            ClientSingleton.getClassSingleton().stopRingtone();
            ClientSingleton.toLog(getClass().getSimpleName(), "onClick clicked=" + clicked);
        } else {
            ClientSingleton.toLog(getClass().getSimpleName(), "onClick setIncomingLineInfo currentLineInfo= NULL");
        }
    }

    private void waitForAnswer(boolean wasAnswered) {
        // For example, wasAnswered=true gives visible=GONE. The accept buttons become GONE, and
        // the label, if it is GONE too, becomes VISIBLE. Passing false reverses both. Views are
        // written only when their visibility actually changes.
        int visible = wasAnswered ? View.GONE : View.VISIBLE;
        if (mView.findViewById(R.id.btllAccept).getVisibility() != visible) {
            mView.findViewById(R.id.btllAccept).setVisibility(visible);
        }
        // The connection-lost label takes the opposite visibility of the accept buttons
        if (mView.findViewById(R.id.tvConnectionLost).getVisibility() == visible) {
            mView.findViewById(R.id.tvConnectionLost).setVisibility(visible == View.GONE ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Does nothing when the current activity or the bound line is null. The activity is cast to
     * PermissionRequestActivity, so the result of getActivity() must be of that type.
     */
    private void onVideoCall() {
        PermissionRequestActivity permissionRequestActivity = (PermissionRequestActivity) ClientSingleton.getClassSingleton().getActivity();
        ClientSingleton.toLog(getClass().getSimpleName(), "startVideo() permissionRequestActivity=" + permissionRequestActivity);
        if (permissionRequestActivity != null && this.currentLineInfo != null) {
            permissionRequestActivity.showVideoPermissionMessage(2,
                    () -> {
                        try {
                            ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_VIDEO_CALL, currentLineInfo);
                            int route;
                            // Audio goes to Bluetooth first, then a wired headset, and falls back
                            // to the speaker when neither is connected.
                            if (ClientSingleton.getClassSingleton().isBluetoothDeviceConnected())
                                route = CallAudioState.ROUTE_BLUETOOTH;
                            else if (ClientSingleton.getClassSingleton().isHeadsetConnected())
                                route = CallAudioState.ROUTE_WIRED_HEADSET;
                            else
                                route = CallAudioState.ROUTE_SPEAKER;
                            ClientSingleton.getClassSingleton().setAudioRoute(route);
                            // startVideo is scheduled on TimerExecutor to run 1000 ms later, after
                            // the audio route has been set.
                            TimerExecutor.getInstance().setMyAction(() -> {
                                ClientSingleton.toLog(getClass().getSimpleName(), "startVideo()");
                                ClientSingleton.getClassSingleton().getClientConnector().startVideo();
                            }).startWithDelay(1000L);
                        } catch (Exception e) {
                            // Any failure in the callback is printed and dropped, so no video
                            // start is scheduled if it occurs before that point.
                            e.printStackTrace();
                        }
                    });
        }
    }
}
