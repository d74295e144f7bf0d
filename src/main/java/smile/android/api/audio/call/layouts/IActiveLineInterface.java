/*
 * Abstract LinearLayout contract for the active-call view that CallLayoutNew and
 * PushLineInfoHandler drive. Through it they push line updates via onCall, disconnects, audio
 * route and device display, mute, speaker, recording, titles, ring stop and orientation changes.
 * initSecondLineOnHold and resetTimers have empty defaults, so a subclass overrides them only when
 * it needs them.
 */
package smile.android.api.audio.call.layouts;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import smile.android.api.util.function.Consumer;
import smile.cti.client.LineInfo;

public abstract class IActiveLineInterface  extends LinearLayout {

    protected abstract LineInfo getFirstLineInfo();

    protected abstract void setSpeakerphoneOn(boolean on);

    protected abstract void setLineRecordingMode();

    public abstract void setMicrophoneMute(boolean mute);

    protected abstract void gotDisconnect();

    protected abstract void onCall(LineInfo newValue);

    protected abstract void setMainScreenTimerViewAction(Consumer<String> setMainScreenTimerViewAction);

    public abstract void setCurrentCommunicatedDeviceLabel(String label);

    protected abstract void setCurrentCommunicatedDeviceImage(int audioRoute);

    protected abstract void setCurrentCommunicatedDeviceImage(int audioRoute, boolean isBluetoothConnected);

    public abstract void setCallAudioRoute(int newRoute);

    public abstract void setCallAudioImage();

    protected abstract void setCallInfo(int lineHash);

    public abstract void showNumpad();

    protected abstract void stopPlayRing();

    /**
     * CallLayoutNew passes the hold strip found in each new video pane; the default ignores it.
     */
    public void initSecondLineOnHold(View secondLineOnHold){
    }
    public abstract void setTitles();

    public void resetTimers(LineInfo lineInfo){ }

    public abstract void onChangedOrientation();
    /**
     * The Context becomes the View's context, as for any LinearLayout.
     */
    public IActiveLineInterface(Context context) {
        super(context);
    }
}
