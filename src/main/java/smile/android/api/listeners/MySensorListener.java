/*
 * Drives the screen during an active call that is not a video call. Proximity events swap between
 * a bright wake lock that wakes the device and a proximity screen-off wake lock. While the screen
 * is off and the line is in state 2, accelerometer and magnetometer events yield a pitch that can
 * set the client's short-distance flag. isScreenON is shared by onSensorChanged, the screen
 * broadcast receiver and the timer runnable, and each lock change first releases the lock held in
 * mWakeLock. The constructor registers the receiver and, on API level N only, starts the timer;
 * releaseAll unregisters and cancels them.
 */
package smile.android.api.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;

import java.util.Timer;
import java.util.TimerTask;

import smile.android.api.client.Foreground;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.LineInfo;

public class MySensorListener implements SensorEventListener {


    /**
     * Holds the lock acquired last, bright or proximity; release() drops it and sets it back to
     * null.
     */
    private PowerManager.WakeLock mWakeLock;
    private PowerManager.WakeLock mWakeUpLock;
    private final PowerManager mPowerManager;

    private final String TAG = "MySensorListener";
    /**
     * Length of the pitch and roll buffers; with 1, addValue returns just the latest rounded
     * angle.
     */
    private final int smoothness = 1;
    private float averagePitch = 0;
    private float averageRoll = 0;
    private float[] pitches = new float[smoothness];
    private float[] rolls = new float[smoothness];
    private final IntentFilter filter;
    /**
     * Latest accelerometer and magnetometer arrays, assigned by reference from the events; both
     * must be non-null before an orientation is computed.
     */
    private float[] mGravity;
    private float[] mGeomagnetic;
    /**
     * Intent of the call activity, captured when the screen is first turned off and used to
     * relaunch that activity when the phone leaves the ear and no activity is resumed.
     */
    private Intent intent;
    private boolean isScreenON = true;
    /**
     * Written by releaseAll and read on the main looper by the timer's posted runnable, so a tick
     * that is already queued does nothing after release.
     */
    private volatile boolean released = false;
    private final ScreenOffOnReceiver screenOffOnReceiver = new ScreenOffOnReceiver();
    private final Timer switchOnTimer;
    private final TimerTask switchTimerTask;

    public MySensorListener(){
        mPowerManager = (PowerManager) ClientSingleton.getClassSingleton().getSystemService(Context.POWER_SERVICE);
        switchOnTimer = new Timer();
        // Every 20 s, while the screen is off and the listener is not released, re-takes the
        // proximity lock by briefly taking a bright lock first.
        switchTimerTask = new TimerTask() {
            @Override
            public void run() {
                ClientSingleton.toLog(TAG, "switchTimerTask isScreenON="+isScreenON);
                if (ClientSingleton.getClassSingleton() != null) {
                    // turnOnScreen and turnOffScreen both run on the main looper, so the
                    // off-lock replaces the bright lock afterwards.
                    new Handler(ClientSingleton.getClassSingleton().getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (isScreenON || released) return;
                            turnOnScreen();
                            turnOffScreen();
                        }
                    });
                }
            }
        };
        if (Build.VERSION.SDK_INT==Build.VERSION_CODES.N) {
            switchOnTimer.schedule(switchTimerTask, 20000, 20000);
        }
        // The same filter object is passed to unregisterMyReceiver in releaseAll.
        filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        ClientSingleton.getClassSingleton().registerAppReceiver(screenOffOnReceiver, filter);
    }

    public class ScreenOffOnReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ClientSingleton.toLog(TAG,"onSensorChanged eintent.getAction()="+intent.getAction());
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){

            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
                // When the screen comes on while isScreenON is still true, the proximity
                // screen-off lock is taken again.
                if (isScreenON) turnOffScreen();
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Sensor events are ignored without a client singleton, without an active line, or during
        // a video call.
        if (ClientSingleton.getClassSingleton()==null) return;
        LineInfo lineInfo = ClientSingleton.getClassSingleton().getActiveLine();
        if (lineInfo==null) return;
        if (ClientSingleton.getClassSingleton().isVideoCall(lineInfo)) return;

        if(event.sensor.getType() == Sensor.TYPE_PROXIMITY){
            try {
                if (event.values[0] != 0) { // включаем экран, когда телефон убрали от уха
                    // Returning early while already on keeps repeated far readings from recreating
                    // the lock on every event.
                    if (isScreenON){
                        return;
                    }
                    turnOnScreen();
                    if (intent != null && Foreground.currentResumedActivity == null)
                        ClientSingleton.getClassSingleton().getApplicationContext().startActivity(intent);
                    isScreenON = true;
                } else {
                    // отключаем экран, когда телефон поднесли к уху
                    if (!isScreenON) return;

                    // The intent is captured only once, and only when the resumed activity's
                    // simple class name matches the call activity.
                    if (intent == null && Foreground.currentResumedActivity!=null && Foreground.currentResumedActivity.getClass().getSimpleName().equals("RingotelCallActivity")) {
                        intent = Foreground.currentResumedActivity.getIntent();
                    }
                    turnOffScreen();
                    isScreenON = false;
                }
            } catch (Exception e){ // IllegalArgumentException
                ClientApplication.errorToLog(e);

            }
        }
        // Orientation is tracked only while the active line's state is 2; in other states mGravity
        // and mGeomagnetic keep their last values.
        if (lineInfo.getState()==2){
            if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
                mGravity = event.values;
            if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
                mGeomagnetic = event.values;

            if (mGravity != null && mGeomagnetic != null && !ClientSingleton.getClassSingleton().isHaveFirstLineCall() && !isScreenON) {
                float R[] = new float[9];
                float I[] = new float[9];
                // getRotationMatrix returns false when the readings cannot give a rotation, and
                // then nothing is updated.
                boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
                if (success) {
                    float orientation[] = new float[3];
                    SensorManager.getOrientation(R, orientation);

                    // orientation[1] is pitch and orientation[2] roll, both in radians. Example:
                    // pitch -0.4 rad is -22.9°, which rounds to -23; with one slot the average is
                    // -23, below -20, so the flag is set once.
                    averagePitch = addValue(orientation[1], pitches);
                    averageRoll = addValue(orientation[2], rolls);
                    if (averagePitch < -20 && !ClientSingleton.getClassSingleton().isShortDistance()) {
                        ClientSingleton.getClassSingleton().setShortDistance(true);
                        ClientSingleton.toLog(TAG,"SensorEvent averagePitch="+averagePitch+" ClientSingleton.getClassSingleton().isShortDistance()="+ClientSingleton.getClassSingleton().isShortDistance());
                    }
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Replaces any held lock with a bright lock that also turns the screen on.
     */
    private void turnOnScreen(){
        ClientSingleton.toLog(TAG,"turnOnScreen");
        release();
        mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,TAG);
        mWakeLock.acquire();
    }
    /**
     * Replaces any held lock with a proximity lock, so the system blanks the screen while the
     * sensor is covered.
     */
    private void turnOffScreen(){
        ClientSingleton.toLog(TAG,"turnOffScreen");
        release();
        mWakeLock = mPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,TAG);
        mWakeLock.acquire();
    }

    private float addValue(float value, float[] values) {
        // Writes the rounded degrees into slot 0 and returns the mean of all slots.
        values[0] = (float) Math.round(Math.toDegrees(value));
        float average = 0;
        for (float currentValue : values) {
            average += currentValue;
        }

        average /= values.length;
        return average;
    }

    /**
     * After cancel the Timer accepts no new tasks, so this listener cannot restart its timer.
     */
    public void releaseAll(){
        ClientSingleton.getClassSingleton().unregisterMyReceiver(filter);
        released = true;
        release();
        if (switchOnTimer != null) {
            switchOnTimer.cancel();
            switchOnTimer.purge();
            ClientSingleton.toLog(TAG, "switchOnTimer cancel purge");
        }

    }

    public void release(){
        if (mWakeLock != null) {
            try {
                // Exceptions from release are swallowed so the field is still cleared.
                mWakeLock.release();
            } catch (Exception e) {}
            mWakeLock = null;
        }
    }

    public boolean isScreenIsOn(){
        return isScreenON;
    }

}
