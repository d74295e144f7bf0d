/*
 * Builds the in-call screen and switches it between an audio line view and a video pane. It also
 * forwards audio route, device, mute, speaker, recording and title updates to an
 * IActiveLineInterface. The constructor inflates the call layout and creates the line view, and
 * showActiveLine places that view in the content body and registers this object as an audio
 * listener. makeVideoCall replaces the line view with a VideoCallScreen and starts a background
 * handler thread. Camera codes then arrive through the static sendMessage, are handled on that
 * thread, and the last handled code decides what a later stop means. Disconnect, rotation and
 * camera-stop paths take the video pane down again.
 */
package smile.android.api.audio.call.layouts;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.telecom.CallAudioState;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.lti.civil.CaptureException;

import smile.android.api.R;
import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.audio.interfaces.AudioLineListener;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.push.firebase.PushLineInfo;
import smile.android.api.util.function.Consumer;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.android.api.video.AVCaptureSystem;
import smile.android.api.video.videoscreen.VideoCallScreen;
import smile.cti.client.ClientConnector;
import smile.cti.client.LineInfo;

public class CallLayoutNew
        implements AudioLineListener {

    public static final int ACTION_MAKE_CALL = 1001;

    public static final int ACTION_JOIN_CALL = 1002;

    public static final int ACTION_JOIN_GR_CALL = 1003;

    public static final int ACTION_MAKE_EXTERNAL = 1004;

    public static final int ACTION_TRANSFER_CALL = 1005;

    /**
     * Camera codes travel as msg.arg1 through sendMessage and are handled by VideoPlayerHandler;
     * the code 0 is also sent, by initVideo, with no named constant.
     */
    public static final int CAMERA_STATE_KEY_STOP     = 3;

    public static final int CAMERA_STATE_STOPPED      = 2;

    public static final int CAMERA_STATE_KEY_START    = 4;

    public static final int CAMERA_STATE_HIDE         = 5;

    public static final int CAMERA_STATE_STARTED      = 6;

    /**
     * Marks a stop caused by rotation, so the STOPPED code that follows rebuilds the video pane
     * instead of restarting the capture stream.
     */
    public static final int CAMERA_STATE_STOP_ON_ROTATE = 1;

    public static final int CAMERA_SWITCH               = 8;

    public static final int CAMERA_STATE_ON_RESIZE      = 9;

    /**
     * Handled by PushLineInfoHandler; VideoPlayerHandler only records it through its default case.
     */
    public static final int SET_LINE_INFO      = 10;

    public static final int SET_TITLES         = 11;

    public static final int ADD_CONTACT_TO_CALL = 10198;

    /**
     * Line view created in init and only assigned there; the null checks in the forwarding methods
     * guard against its absence.
     */
    private IActiveLineInterface activeLineBase = null;

    private LinearLayout   content_body;

    /**
     * Line being shown or video-called; removeVieo reads its hashCode, so the disconnect path
     * clears it only after the video pane is removed.
     */
    private LineInfo       currentLineInfo;

    /**
     * Non-null while a video pane exists; isVideoScreenAvailable and makeVideoCall use it to avoid
     * building a second pane.
     */
    private VideoCallScreen videoCallScreen;

    private View            videopane_call;

    private final String TAG = "CallActivity_smile";

    /**
     * Set to true by gotConnected and initVideo; nothing in this class sets it back to false.
     */
    private boolean        isConnected = false;

    private final int VIDEO_STATE_INITIATED = 0;

    /**
     * Landscape background fetched from the image cache once and reused on later orientation
     * changes.
     */
    private ImageView       callLandscapeBackgroundImage;

    /**
     * Last msg.arg1 handled by VideoPlayerHandler, where -1 means no code has been handled yet;
     * cases read it before it is overwritten.
     */
    private int currentCameraState = -1;

    /**
     * Static, so a single handler is shared by all instances and the static sendMessage can reach
     * it; it is null whenever no video handler thread is running.
     */
    private static             VideoPlayerHandler mServiceHandler;

    protected WindowManager.LayoutParams params;

    private View                    mView;

    private PermissionRequestActivity permissionRequestActivity;

    public CallLayoutNew() {
        init();
    }

    /**
     * Each of these forwarding methods does nothing if the line view does not exist.
     */
    public void setCallAudioRoute(int newRoute) {
        if (activeLineBase != null) {
            activeLineBase.setCallAudioRoute(newRoute);
        }
    }

    public void setCallAudioImage() {
        if (activeLineBase != null) {
            activeLineBase.setCallAudioImage();
        }
    }

    public void onCall(LineInfo lineInfo) {
        if (activeLineBase != null) {
            activeLineBase.onCall(lineInfo);
        }
    }

    public void setCurrentCommunicatedDeviceImage(int audioRoute) {
        if (activeLineBase != null) {
            activeLineBase.setCurrentCommunicatedDeviceImage(audioRoute);
        }
    }

    public void setCurrentCommunicatedDeviceImage(int audioRoute,
            boolean isBluetoothConnected) {
        ClientSingleton.toLog(getClass().getSimpleName(),
                "setCurrentCommunicatedDeviceImage "
                        + " newState=" + audioRoute + " isBluetoothConnected = "
                        + isBluetoothConnected + " activeLineBase = " + activeLineBase);
        if (activeLineBase != null) {
            activeLineBase.setCurrentCommunicatedDeviceImage(audioRoute,
                    isBluetoothConnected);
        }
    }

    public void setCurrentCommunicatedDeviceLabel(String label) {
        if (activeLineBase != null) {
            activeLineBase.setCurrentCommunicatedDeviceLabel(label);
        }
    }

    private void setCapturing(boolean state) {
        ClientConnector clientConnector = ClientSingleton.getClassSingleton()
                .getClientConnector();
        ClientSingleton.toLog(TAG,
                " setCapturing mode = " + state + " clientConnector.isCapturing()=" + clientConnector.isCapturing());
        // Touches the connector only when the requested state differs, e.g. state=true while
        // already capturing does nothing.
        if ((!state && clientConnector.isCapturing())
                || state && !clientConnector.isCapturing()) {
            clientConnector.setCapturing(state);
        }
    }

    /**
     * Keeps the activity, then builds the views the same way as the no-argument constructor.
     */
    public CallLayoutNew(PermissionRequestActivity activity) {
        this.permissionRequestActivity = activity;
        init();
    }

    public void setPermissionRequestActivity(PermissionRequestActivity activity) {
        this.permissionRequestActivity=activity;
    }

    /**
     * Inflating with a null root means the layout params of the XML root are not applied, so the
     * screen and the line view are given their full size here: the call screen fills the screen.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) ClientSingleton.getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mView =  inflater.inflate(R.layout.call_phone_layout, null, false);
        mView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        System.currentTimeMillis();

        // The line view wraps the RelativeLayout found in the inflated layout; it is not added to
        // content_body until showActiveLine.
        activeLineBase = new ActiveLineBase((RelativeLayout)mView.findViewById(R.id.llSmallSecondLine));
        activeLineBase.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // Container whose single child is swapped between the line view and the video pane.
        content_body = (LinearLayout) mView.findViewById(R.id.content_body);
    }

    /**
     * In portrait the content body gets a drawable background; otherwise the background is cleared
     * and the cached landscape image is inserted at index 0 of mainScreen, so it is drawn behind
     * the other children.
     */
    public void onChangeDisplayOrientation() {
        if (ClientSingleton.getClassSingleton().getDisplayOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            content_body.setBackground(ContextCompat.getDrawable(ClientSingleton.getApplicationContext(),
                    ClientSingleton.getClassSingleton()
                            .getDrawableResourceId(
                                    "call_screen_background")));
        } else {
            content_body.setBackground(null);
            if (callLandscapeBackgroundImage == null) {
                callLandscapeBackgroundImage = ClientSingleton.getClassSingleton()
                        .getImageCache().getBackgroundImageView(
                        "android_call_background_h");
            }
            RelativeLayout mainScreen = (RelativeLayout) mView.findViewById(R.id.mainScreen);
            // Removing first keeps repeated calls from adding the image twice; addView throws if
            // the child already has a parent.
            mainScreen.removeView(callLandscapeBackgroundImage);
            if (ClientSingleton.getClassSingleton().getDisplayOrientation() != Configuration.ORIENTATION_PORTRAIT) {
                mainScreen.addView(callLandscapeBackgroundImage, 0);
            }
        }
    }

    public void setMainScreenTimerViewAction(
            Consumer<String> setMainScreenTimerViewAction) {
        if (activeLineBase != null) {
            activeLineBase.setMainScreenTimerViewAction(setMainScreenTimerViewAction);
        }
    }

    /**
     * Returns the root of the inflated layout; the caller is the one that attaches it to a window
     * or parent.
     */
    public View getActiveLineView() {
        return mView;
    }


    /**
     * The line view is added only when the container is empty, so a repeated call does not add it
     * twice; the listener is registered on every call.
     */
    public void showActiveLine(LineInfo li) throws Exception {
        if (content_body.getChildCount() == 0) {
            content_body.addView(activeLineBase);
        }
        onChangeDisplayOrientation();
        currentLineInfo = li;
        ClientSingleton.toLog(getClass().getSimpleName(), "showBigActiveLine=" + currentLineInfo);
        activeLineBase.onCall(li);
        ClientSingleton.getClassSingleton().addAudioListener(this);
    }

    public void setCallInfo(int lineHash) {
        if (activeLineBase != null) {
            activeLineBase.setCallInfo(lineHash);
        }
    }

    /**
     * Marks the call connected and refreshes the line view; exceptions from onCall are printed and
     * not rethrown.
     */
    public synchronized void gotConnected(LineInfo li) {
        isConnected = true;
        ClientSingleton.toLog(getClass().getSimpleName(),
                "gotConnected bigActiveline.connect( lineInfo) " + " lineInfo=" + currentLineInfo.toString());
        try {
            activeLineBase.onCall(li);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopPlayRing() {
        if (activeLineBase != null) {
            activeLineBase.stopPlayRing();
        }
    }

    public boolean isConnected() {
        return isConnected;
    }

    public boolean isVideoScreenAvailable() {
        return videoCallScreen != null;
    }

    /**
     * If no handler thread is running, for example before initVideo or after quitHandler, the code
     * is logged and dropped.
     */
    public static void sendMessage(int state) {
        ClientSingleton.toLog("CallLayoutNew",
                "sendMessage id=" + state + " mServiceHandler=" + mServiceHandler);

        if (mServiceHandler == null) {
            return;
        }
        Message m = mServiceHandler.obtainMessage();
        m.arg1 = state;
        mServiceHandler.sendMessage(m);
    }

    /**
     * Runs on the UI thread and refreshes the line view only when the current active line has
     * state 2.
     */
    public void changeLineInfo() {
        ClientSingleton.toLog("CallLayoutNew",
                "SET_LINE_INFO changePushLineInfo " + activeLineBase);
        TimerExecutor.getInstance().runOnUiThread(() -> {
            if (activeLineBase != null) {
                LineInfo li = ClientSingleton.getClassSingleton().getActiveLine();
                ClientSingleton.toLog("CallLayoutNew",
                        "SET_LINE_INFO ClientSingleton.getClassSingleton().getActiveLine()=" + li);
                if (li != null) {
                    ClientSingleton.toLog("CallLayoutNew",
                            "SET_LINE_INFO ClientSingleton.getClassSingleton().getActiveLine().getState()=" + li);
                    if (li.getState() == 2) {
                        activeLineBase.onCall(li);
                    }
                }
            }
        });
    }

    public void 
    screenOrientationChanged() {
        ClientConnector clientConnector = ClientSingleton.getClassSingleton()
                .getClientConnector();

        ClientSingleton.toLog(getClass().getSimpleName(), "screenOrientationChanged clientConnector.isCapturing() = "
                        + clientConnector.isCapturing());

        activeLineBase.onChangedOrientation();
        if (clientConnector.isCapturing()) {
            // The handler turns capturing off and records code 1, so the STOPPED code that follows
            // calls initVideo(true) to rebuild the pane.
            sendMessage(CAMERA_STATE_STOP_ON_ROTATE);
            if (videoCallScreen != null) {
                videoCallScreen.closeViewers();
            }
            AVCaptureSystem.getCaptureStream().reInitCamera();
            // Emptying the container drops both the video pane and the line view until something
            // adds a view again.
            content_body.removeAllViews();
            ClientSingleton.getClassSingleton().removeAudioListener(this);
        }
    }


    /**
     * For lines other than PushLineInfo, the view work is posted to the UI thread. A null or push
     * line goes straight to gotDisconnect. Quitting the handler and removing the listener happen
     * at once, before the posted work runs.
     */
    public void gotDisconnectedVideo(final LineInfo li) {
        ClientSingleton.toLog(toString(),
                "gotDisconnectedVideo currentLineInfo " + currentLineInfo + " videoCallScreen=" + videoCallScreen);
        if (li != null && !(li instanceof PushLineInfo)) {
            if(videoCallScreen != null){
                TimerExecutor.getInstance().runOnUiThread(() -> {
                    // Runs before currentLineInfo is cleared, because removeVieo uses that line's
                    // hashCode.
                    removeVieo();
                    AVCaptureSystem.getCaptureStream().closeCamera();
                    activeLineBase.onCall(li);
                    currentLineInfo = null;
                });
            } else if (activeLineBase != null) {
                TimerExecutor.getInstance().runOnUiThread(() -> {
                    try {
                        activeLineBase.onCall(li);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    currentLineInfo = null;
                });
            }
        } else {
            activeLineBase.gotDisconnect();
        }
        quitHandler();
        ClientSingleton.getClassSingleton().removeAudioListener(this);
    }


    /**
     * Runs on the HandlerThread looper created in initVideo; as an inner class it acts on the
     * fields of the instance that created it.
     */
    private final class VideoPlayerHandler extends Handler {

        public VideoPlayerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.arg1)
            {
                // Code 0 comes from initVideo. Right after the first handler start the state is
                // -1, so the view timer starts. After initVideo(true) from a STOPPED code, the
                // recorded state is 2, so the buttons are hidden instead.
                case 0:
                    if (currentCameraState == -1) {
                        videoCallScreen.initViewTimer();
                    } else {
                        videoCallScreen.hideButtons();
                    }
                    break;
                case CAMERA_STATE_KEY_START:
                    setCapturing(true);
                    break;
                case CAMERA_STATE_HIDE:
                    if(videoCallScreen != null)
                        videoCallScreen.hideCameraLayout();
                    break;
                case CAMERA_STATE_KEY_STOP:
                    setCapturing(false);
                    // removeVideoScreen changes views, so it is posted to run on content_body's UI
                    // thread instead of the handler thread.
                    content_body.post(() -> removeVideoScreen());
                    break;
                case CAMERA_STATE_STARTED:
                case CAMERA_STATE_ON_RESIZE:
                    setCapturing(true);
                    break;
                // After a rotation stop the pane is rebuilt in the background. After a camera
                // switch, or when no code was handled before, the capture stream is restarted.
                // After any other code nothing happens.
                case CAMERA_STATE_STOPPED:
                    if (currentCameraState == CAMERA_STATE_STOP_ON_ROTATE) {
                        initVideo(true);
                    } else if (currentCameraState == CAMERA_SWITCH || currentCameraState == -1) {
                        try {
                            AVCaptureSystem.getCaptureStream().start();
                        } catch (CaptureException e) {
                            e.printStackTrace();
                        }
                    }

                    break;
                case CAMERA_STATE_STOP_ON_ROTATE:
                    setCapturing(false);
                    break;
                // Only stops the stream; the restart happens when the STOPPED code follows,
                // because the recorded state is then 8.
                case CAMERA_SWITCH:
                    if(videoCallScreen != null) {
                        try {
                            AVCaptureSystem.getCaptureStream().stop();
                        } catch (CaptureException e) {
                            e.printStackTrace();
                        }
                    }

                    break;
                case SET_TITLES:
                    if (activeLineBase != null) {
                        activeLineBase.setTitles();
                    }
                    break;
                default:
                    break;
            }

            // Recorded after the switch, so each case compares against the previous code; codes
            // with no case, such as 10, are recorded too.
            currentCameraState=msg.arg1;

        }
    }

    /**
     * Stops the handler thread, takes the video pane down, then puts the line view back and
     * refreshes it with the current line.
     */
    private void removeVideoScreen() {
        quitHandler();
        removeVieo();
        content_body.addView(activeLineBase);
        activeLineBase.onCall(currentLineInfo);
        // With speakerphone on, the route moves to ROUTE_BLUETOOTH if Bluetooth is connected,
        // else ROUTE_WIRED_HEADSET if a headset is, otherwise ROUTE_EARPIECE.
        if(ClientSingleton.getClassSingleton().isSpeakerphoneOn()){
            ClientSingleton.getClassSingleton().setAudioRoute(ClientSingleton.getClassSingleton().isBluetoothDeviceConnected() ? CallAudioState.ROUTE_BLUETOOTH  :
                    ClientSingleton.getClassSingleton().isHeadsetConnected() ? CallAudioState.ROUTE_WIRED_HEADSET : CallAudioState.ROUTE_EARPIECE);
        }
    }

    public void resetOnTouchListener(){
        if(videoCallScreen != null){
            videoCallScreen.resetOntouchListener();
        }
    }
    /**
     * Closes and forgets the video screen, removes the video layout registered under the current
     * line's hashCode, and restores the system bars; the container is emptied even when no video
     * screen exists.
     */
    private void removeVieo() {
        if (videoCallScreen != null) {
            videoCallScreen.closeLayout(false);
            videoCallScreen = null;
            ClientSingleton.getClassSingleton().removeVideoCallLayout(currentLineInfo.hashCode());
            showSystemUI();
        }
        content_body.removeAllViews();
    }

    /**
     * Quitting the looper ends the thread; clearing the field lets the next initVideo create a new
     * one and makes sendMessage drop codes in between.
     */
    private void quitHandler() {
        if (mServiceHandler != null) {
            mServiceHandler.getLooper().quit();
            mServiceHandler = null;
        }
    }

    public LineInfo getFirstLineInfo() {
       return activeLineBase.getFirstLineInfo();
    }

    @Override
    public void setSpeakerphoneOn(boolean isOn) {
       activeLineBase.setSpeakerphoneOn(isOn);
    }

    @Override
    public void setLineRecordingMode() {
        activeLineBase.setLineRecordingMode();
    }

    /**
     * Mute state is applied to both the video screen, when present, and the line view.
     */
    @Override
    public void setMicrophoneMute(boolean isMicrophoneMute) {
        if(videoCallScreen != null){
            videoCallScreen.setMicrophoneMute(isMicrophoneMute);
        }
        activeLineBase.setMicrophoneMute(isMicrophoneMute);
    }

    /**
     * Starts the handler thread only if none is running, inflates a new video pane on every call,
     * and gives the line view the hold strip from that pane; true skips making the video layouts
     * visible.
     */
    private void initVideo(boolean initFromBackground) {

        if (mServiceHandler == null) {
            HandlerThread mThread = new HandlerThread("CallLayoutBackgroundHandler");
            mThread.start();
            Looper mServiceLooper = mThread.getLooper();
            mServiceHandler = new VideoPlayerHandler(mServiceLooper);
            ClientSingleton.toLog(TAG, "onCreated mServiceHandler=" + mServiceHandler);
        }
        ClientSingleton.toLog(getClass().getSimpleName(), "initVideo isVideoStarted=" + initFromBackground);
        isConnected = true;
        LayoutInflater inflater = (LayoutInflater) ClientSingleton
                .getApplicationContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
        videopane_call = inflater.inflate(R.layout.videopane_call, null, false);
        videopane_call.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        videoCallScreen = new VideoCallScreen(videopane_call, currentLineInfo);
        activeLineBase.initSecondLineOnHold(videopane_call.findViewById(R.id.llVideoSecondLineOnHold));
        if(!initFromBackground) {
            videoCallScreen.setLayoutsVisible();
        }
        // The swap is posted because initVideo can also run on the handler thread, via the STOPPED
        // case, where views must not be changed directly.
        content_body.post(() -> {
            content_body.removeAllViews();
            content_body.addView(videopane_call);
        });
        // Queues code 0 so the video screen's timer or button state is set on the handler thread.
        sendMessage(0);
    }

    /**
     * Nothing is built when the line state is 2. The listener is registered on every call.
     * Exceptions while building are logged and not rethrown.
     */
    public void makeVideoCall(LineInfo li) {
        currentLineInfo = li;
        if(li.getState() != 2) {
            try {
                LineInfo secondLineOnHold = ClientSingleton.getClassSingleton().getAnotherLine(currentLineInfo);
                // An existing video screen is reused and only receives the current mute state
                // below.
                if (!isVideoScreenAvailable()) {
                    content_body.removeAllViews();
                    ClientSingleton.getClassSingleton().addVideoCallLayout(false);
                    initVideo(false);
                    // The hold strip in the video pane is shown only when the client reports
                    // another line besides this one.
                    if (secondLineOnHold != null) {
                        if(videopane_call.findViewById(R.id.llVideoSecondLineOnHold).getVisibility() != View.VISIBLE){
                            videopane_call.findViewById(R.id.llVideoSecondLineOnHold).setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(videopane_call.findViewById(R.id.llVideoSecondLineOnHold).getVisibility() != View.GONE){
                            videopane_call.findViewById(R.id.llVideoSecondLineOnHold).setVisibility(View.GONE);
                        }
                    }
                }
                videoCallScreen.setMicrophoneMute(ClientSingleton.getClassSingleton().isMicrophoneMute());
                // System bars are hidden only when no other line exists; showSystemUI, called from
                // removeVieo, restores them.
                if(secondLineOnHold == null) {
                    hideSystemUI();
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        ClientSingleton.getClassSingleton().addAudioListener(this);
    }

    private void hideSystemUI() {
        if(ClientSingleton.getClassSingleton().getActivity() == null) return;
        // Set the IMMERSIVE flag.
        // Set the content to appear under the system bars so that the content
        // doesn't resize when the system bars hide and show.
        ClientSingleton.getClassSingleton().getActivity().getWindow().getDecorView()
                .setSystemUiVisibility( View.SYSTEM_UI_FLAG_IMMERSIVE
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                                | View.SYSTEM_UI_FLAG_FULLSCREEN); // hide status bar

        // Lets the window extend past the screen decor; showSystemUI clears this flag.
        ClientSingleton.getClassSingleton().getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    /**
     * Does nothing without an activity; otherwise it undoes both changes made by hideSystemUI.
     */
    private void showSystemUI() {
        if(ClientSingleton.getClassSingleton().getActivity() == null) return;
        ClientSingleton.getClassSingleton().getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        ClientSingleton.getClassSingleton().getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }
}
