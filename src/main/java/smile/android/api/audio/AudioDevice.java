package smile.android.api.audio;

import android.app.Activity;
import android.media.AudioManager;

import com.smile.telephony.audio.SignalProcessor;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.phone.DeviceListener;
import smile.cti.phone.audio.AudioSystem;

/**
 * The phone's audio lines, as the AudioSystem of the phone device: one capture line
 * (CaptureDevice, the microphone) and one playback line (PlaybackDevice, the earpiece, speaker or
 * headset). Both carry 8000 Hz 16-bit mono frames of getFrameTime() ms. Lines are opened on first
 * use and stay open until closeLine.
 */
public class AudioDevice implements AudioSystem {

    private final static String LOG_TAG = "AudioDevice";

    public static final int NO_ERROR = 0;

    /**
     * Rates the recorder sweep tries, in order: 8000 Hz needs no resampling, 44100 Hz (which every
     * device has) goes through CaptureDevice's own resampler.
     */
    public static int[] sampleRecorderRates = new int[]{8000, 44100, 16000, 11025, 22050, 48000};
    public static int currentRecorderSampleRate = 8000;
    public static int currentPlayerSampleRate = 8000;

    public static final String CAPTURE_LINE = "Microphone";
    public static final String PLAYBACK_LINE = "Speaker";

    private final int frameTime = 20;
    private final RecordProcessor spRecord;
    private CaptureDevice captureDevice;
    private PlaybackDevice playbackDevice;
    private PlaybackDevice.AUDIO_ROUTING currentAudioRouting = PlaybackDevice.AUDIO_ROUTING.NORMAL;
    private float playbackValue = 0.8f;
    private float captureLevel = 0.5f;
    private boolean mute = false;
    private boolean playbackAGC = false;
    private volatile boolean capturing = false;
    private DeviceListener deviceListener;

    public AudioDevice() {
        spRecord = new RecordProcessor(frameTime);
    }

    public int getFrameTime() {
        return frameTime;
    }

    public RecordProcessor getSpRecord() {
        return spRecord;
    }

    public Enumeration<String> getCaptureLines() {
        return Collections.enumeration(Arrays.asList(CAPTURE_LINE));
    }

    public Enumeration<String> getPlaybackLines() {
        return Collections.enumeration(Arrays.asList(PLAYBACK_LINE));
    }

    public synchronized void openCaptureLine(String name) {
        if (captureDevice == null) {
            captureDevice = new CaptureDevice(this);
        }
    }

    public synchronized void openPlaybackLine(String name) {
        if (playbackDevice == null) {
            playbackDevice = new PlaybackDevice(this);
            playbackDevice.setCurrentAudioRouting(currentAudioRouting);
            playbackDevice.setVolume(playbackValue);
        }
    }

    /**
     * Captured frames go to os until stopCapture.
     */
    public synchronized void startCapture(OutputStream os) {
        openCaptureLine(CAPTURE_LINE);
        spRecord.reset();
        captureDevice.startCapture(os);
        capturing = true;
    }

    /**
     * Frames read from is are played until stopPlayback.
     */
    public synchronized void startPlayback(InputStream is) {
        openPlaybackLine(PLAYBACK_LINE);
        playbackDevice.startPlayback(is);
    }

    public synchronized void stopCapture() {
        capturing = false;
        if (captureDevice != null) {
            captureDevice.stopCapture();
        }
    }

    public synchronized void stopPlayback() {
        if (playbackDevice != null) {
            playbackDevice.stopPlayback();
        }
    }

    public synchronized void closeCaptureLine() {
        capturing = false;
        if (captureDevice != null) {
            captureDevice.closeCaptureLine();
            captureDevice = null;
        }
    }

    public synchronized void closePlaybackLine() {
        if (playbackDevice != null) {
            playbackDevice.closePlaybackLine();
            playbackDevice = null;
        }
    }

    /**
     * Closes both lines at the end of a call.
     */
    public void closeLine() {
        ClientSingleton.toLog(LOG_TAG, "closeLine");
        closeCaptureLine();
        closePlaybackLine();
        spRecord.reset();
    }

    /**
     * Releases the microphone but keeps the capture thread, which re-creates the recorder when
     * capture resumes.
     */
    public synchronized void closeAudioRecorder() {
        if (captureDevice != null) {
            captureDevice.closeAudioRecorder();
        }
    }

    public boolean isCapturing() {
        return captureDevice != null && capturing;
    }

    public boolean isPlaying() {
        return playbackDevice != null && playbackDevice.isPlaying();
    }

    public synchronized void setCurrentAudioRouting(PlaybackDevice.AUDIO_ROUTING audioRouting) {
        ClientSingleton.toLog(LOG_TAG, "setCurrentAudioRouting " + audioRouting);
        currentAudioRouting = audioRouting;
        if (playbackDevice != null) {
            playbackDevice.setCurrentAudioRouting(audioRouting);
        }
    }

    public PlaybackDevice.AUDIO_ROUTING getCurrentAudioRouting() {
        return currentAudioRouting;
    }

    /**
     * Sets the playback volume, 0 to 1.
     */
    public synchronized void setValue(float value) {
        playbackValue = Math.max(0f, Math.min(1f, value));
        if (playbackDevice != null) {
            playbackDevice.setVolume(playbackValue);
        }
    }

    public float getValue() {
        return playbackValue;
    }

    @Override
    public void setDeviceListener(DeviceListener listener) {
        deviceListener = listener;
        if (listener != null) {
            listener.deviceAdded(CAPTURE_LINE);
            listener.deviceAdded(PLAYBACK_LINE);
        }
    }

    public DeviceListener getDeviceListener() {
        return deviceListener;
    }

    /**
     * The playback line (a source of sound in the host's terms).
     */
    @Override
    public String getSourceLineName() {
        return PLAYBACK_LINE;
    }

    /**
     * The capture line.
     */
    @Override
    public String getTargetLineName() {
        return CAPTURE_LINE;
    }

    /**
     * The phone rings on its playback line.
     */
    @Override
    public String getPagingLineName() {
        return PLAYBACK_LINE;
    }

    @Override
    public void setPagingLine(String name) {
    }

    /**
     * While muted the captured frames are sent as silence.
     */
    @Override
    public void setMute(boolean mute) {
        this.mute = mute;
        spRecord.setMute(mute);
    }

    @Override
    public boolean getMute() {
        return mute || ClientSingleton.getClassSingleton().isMicrophoneMute();
    }

    @Override
    public void setVAD(boolean vad) {
        spRecord.setVAD(vad);
    }

    @Override
    public void setAEC(int delay) {
        spRecord.setAEC(delay);
    }

    @Override
    public void setCaptureAGC(boolean agc) {
        spRecord.setAGC(agc);
    }

    @Override
    public void setPlaybackAGC(boolean agc) {
        playbackAGC = agc;
    }

    /**
     * @param level 0 to 1; 0.5 leaves the microphone signal as it is
     */
    @Override
    public void setCaptureLevel(float level) {
        captureLevel = Math.max(0f, Math.min(1f, level));
        spRecord.setGain(captureLevel * 2f);
    }

    @Override
    public void setPlaybackLevel(float level) {
        setValue(level);
    }

    @Override
    public float getCaptureLevel() {
        return captureLevel;
    }

    @Override
    public float getPlaybackLevel() {
        return playbackValue;
    }

    /**
     * Makes the hardware volume keys of the current screen change the call volume (or the music
     * volume while the audio goes to a Bluetooth A2DP device).
     */
    public void setStreamVolumeControl() {
        final Activity activity = ClientSingleton.getClassSingleton().getActivity();
        if (activity == null) {
            return;
        }
        final int stream = currentAudioRouting == PlaybackDevice.AUDIO_ROUTING.BLUETOOTH
                ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL;
        activity.runOnUiThread(() -> activity.setVolumeControlStream(stream));
    }

    /**
     * Processing of the captured signal at 8000 Hz: resampling from the recorder rate, DC filter,
     * noise gate, echo suppression against the played signal and voice activity detection.
     */
    public static class RecordProcessor {
        private final SignalProcessor processor;
        private final SignalProcessor resampler;
        private int resamplerInRate = 8000;
        private boolean mute = false;
        private boolean vad = true;
        private float gain = 1f;

        RecordProcessor(int frameTime) {
            processor = SignalProcessor.getInstance(frameTime * 8, 8000, 48000);
            processor.setFilter();
            processor.setNoiseSuppression(1);
            processor.setEchoCancellation(0);
            processor.setVAD(1);
            resampler = SignalProcessor.getInstance(frameTime * 8, 8000, 48000);
        }

        /**
         * Processes a captured 8000 Hz frame in place.
         *
         * @return NO_ERROR (0) for silence, non-zero for voice
         */
        public synchronized int myProcess(byte[] frame) {
            if (mute) {
                Arrays.fill(frame, (byte) 0);
                return vad ? NO_ERROR : 1;
            }
            if (gain != 1f) {
                for (int i = 0; i + 1 < frame.length; i += 2) {
                    int sample = Math.round((short) ((frame[i] & 0xff) | (frame[i + 1] << 8)) * gain);
                    sample = Math.max(-32768, Math.min(32767, sample));
                    frame[i] = (byte) sample;
                    frame[i + 1] = (byte) (sample >> 8);
                }
            }
            return processor.process(frame);
        }

        synchronized void setMute(boolean mute) {
            this.mute = mute;
        }

        synchronized void setVAD(boolean vad) {
            this.vad = vad;
            processor.setVAD(vad ? 1 : 0);
        }

        /**
         * @param delay echo tail in ms, 0 for the current one, -1 for off
         */
        synchronized void setAEC(int delay) {
            if (delay != 0) {
                processor.setEchoCancellation(delay);
            }
        }

        synchronized void setAGC(boolean agc) {
            processor.setAGC(agc ? 2 : 0);
        }

        synchronized void setGain(float gain) {
            this.gain = gain;
        }

        /**
         * Resamples a frame read at currentRecorderSampleRate to 8000 Hz into out.
         *
         * @return the bytes written to out; 0 when out is null
         */
        public synchronized int myRecorderResample(byte[] in, byte[] out) {
            if (out == null) {
                return 0;
            }
            if (resamplerInRate != currentRecorderSampleRate) {
                resamplerInRate = currentRecorderSampleRate;
                resampler.setResampler(resamplerInRate, 8000);
                resampler.reset();
            }
            return resampler.resample(in, out) * 2;
        }

        /**
         * Takes a frame that is being played, as the echo reference.
         */
        public synchronized void render(byte[] frame, int length) {
            if (length <= 0) {
                return;
            }
            if (length == frame.length) {
                processor.render(frame);
            } else {
                processor.render(Arrays.copyOf(frame, length));
            }
        }

        public synchronized void reset() {
            processor.reset();
            resampler.reset();
        }
    }
}
