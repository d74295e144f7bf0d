/*
 * Captures microphone audio on a dedicated thread and writes it as 16-bit PCM at 8000 Hz to an
 * OutputStream supplied by startCapture. The constructor starts the thread. Its loop opens the
 * shared static AudioRecord through initAudioRecorder and reads one frame per pass. It widens
 * 8-bit samples, resamples other rates to 8000 Hz and runs each frame through the AudioDevice
 * processor, whose result decides whether VAD may drop it. The flags recording and isCaptured, set
 * from other threads by closeCaptureLine, stopCapture and startCapture, steer the loop: recording
 * false ends it and isCaptured false idles it. Recorder faults go to reInitRecorder, which closes
 * and reopens the recorder on a timer while the loop sleeps. The recorder, its echo, noise and
 * gain effects, and the encoding are static, so every instance shares them.
 */
package smile.android.api.audio;

import android.Manifest;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder.AudioSource;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Process;

import androidx.core.content.ContextCompat;

import com.smile.telephony.PipeOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.util.Utils;

/**
 * run() only calls capture(), so each thread created by the constructor or by restart executes one
 * capture loop until recording becomes false or an exception escapes the loop.
 */
public class CaptureDevice implements Runnable {

    private final static String LOG_TAG = "CaptureDevice";
    private final AudioDevice audioDevice;
    /**
     * The thread running the capture loop; restart() replaces it with a new one.
     */
    private Thread thread;

    /**
     * Shared by all instances and by the static initAudioRecorder. capture switches it to 8-bit
     * after repeated empty reads and resets it to 16-bit when its loop ends, so the next recorder
     * opened after that starts in 16-bit again.
     */
    private  static int currentEncodingType = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * The one recorder for the process. initAudioRecorder reuses it while it is initialized, and
     * closeAudioRecorder releases it and sets it to null, which the loop's per-pass catch block
     * reads as the signal to stop.
     */
    private static AudioRecord audioRecorder = null;

    private OutputStream outputStream = null;

    /**
     * Starts true and capture sets it true again. Once it is false, the loop detaches its
     * listeners and exits, and a new thread is needed to capture again.
     */
    private boolean recording = true;

    /**
     * Gate for reading: when false, the loop sleeps one frame per pass without reading.
     * startCapture(OutputStream) and initRecorderListeners set it; stopCapture, closeCaptureLine
     * and closeAudioRecorder clear it.
     */
    private boolean isCaptured = false;
    private static AcousticEchoCanceler echoCanceler = null;

    private static NoiseSuppressor noiseSuppressor = null;

    /**
     * Created by capture when the recorder rate is not 8000 Hz, or by writeSamples from the player
     * rate; both paths share this one field.
     */
    private Resampler resamplerRecord = null;

    private static AutomaticGainControl automaticGainControl;

    /**
     * Registered only on Android Q and later, and kept here so closeAudioRecorder and the loop's
     * exit path can unregister it.
     */
    AudioManager.AudioRecordingCallback audioRecordingCallback = null;


    /**
     * Until startCapture(OutputStream) supplies a stream, the loop stops the recorder on each
     * pass, and it closes the whole line if ClientSingleton reports no active line.
     */
    public CaptureDevice(AudioDevice audioDevice) {
        this.audioDevice = audioDevice;
        thread = new Thread(this);
        thread.start();
    }



    /**
     * Permanent shutdown. Clearing recording makes the loop exit on its next pass, and the shared
     * recorder and effects are released. The stream is flushed and dropped but not closed, so its
     * owner still has to close it. Always returns true.
     */
    public boolean closeCaptureLine() {
        ClientSingleton.toLog(LOG_TAG, "closeCaptureLine ");
        recording = false;
        isCaptured = false;
        closeAudioRecorder();
        if (outputStream != null) {
            try {
                outputStream.flush();
            } catch (IOException e) {
                ClientApplication.errorToLog(e);
            }
            outputStream = null;
        }
        return true;
    }

    /**
     * Pause without releasing anything: the loop sees isCaptured false and sleeps frame by frame
     * while the recorder stays open, until startCapture(OutputStream) resumes it with a new
     * stream.
     */
    public void stopCapture() {
        ClientSingleton.toLog(LOG_TAG, "stopCapture ");
        isCaptured = false;

        if (outputStream != null) {
            try {
                outputStream.flush();
            } catch (IOException e) {
                ClientApplication.errorToLog(e);
            }
            outputStream = null;
        }
    }

    /**
     * The interrupt only cuts short a sleep in the old thread, whose loop ignores that exception.
     * The new thread runs capture(), which opens or reuses the shared recorder and sets recording
     * back to true.
     */
    public void restart() {
        if (thread != null && thread.isAlive()) {
            thread.interrupt();
            thread = null;
        }
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Effects created on the recorder's session id are released first, then the recorder. Errors
     * from release and unregistering are caught and ignored, and the field is set to null in every
     * case, so a later initAudioRecorder builds a new recorder.
     */
    public void closeAudioRecorder() {
        isCaptured = false;
        if (echoCanceler != null) {
            echoCanceler.release();
            echoCanceler = null;
        }
        if (automaticGainControl != null) {
            automaticGainControl.release();
            automaticGainControl = null;
        }
        if (noiseSuppressor != null) {
            noiseSuppressor.release();
            noiseSuppressor = null;
        }
        if (audioRecorder != null) {
            try {

                audioRecorder.release();
                toLog("CaptureDevice close audioRecorder = " + audioRecorder);
                toLog("CaptureDevice close audioRecorder.getState()== AudioRecord.STATE_UNINITIALIZED : " + (audioRecorder.getState()== AudioRecord.STATE_UNINITIALIZED));


                // The callback and the position listener are detached after release(); any
                // exception there is swallowed, so audioRecorder is still cleared below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (audioRecordingCallback != null) {
                        audioRecorder.unregisterAudioRecordingCallback(audioRecordingCallback);
                        audioRecordingCallback = null;
                    }
                }
                audioRecorder.setRecordPositionUpdateListener(null);
            } catch (Exception e) {
            }
            audioRecorder = null;
        }
        toLog("CaptureDevice close audioRecorder 1=" + audioRecorder);

    }


    /**
     * Resumes writing: the next pass that reads a frame writes it to this stream. This class
     * flushes a stream only in stopCapture and closeCaptureLine and never closes it.
     */
    public void startCapture(OutputStream os) {
        outputStream = os;
        isCaptured = true;
    }

    /**
     * This overload sets neither a stream nor the flag directly. It schedules reInitRecorder,
     * whose timer task reopens the recorder and, through initRecorderListeners, sets isCaptured
     * true about 1.5 s later.
     */
    public void startCapture() {
        ClientSingleton.toLog(LOG_TAG, "resetCapture 1 isCaptured " + isCaptured + " +recording=" + recording);
        reInitRecorder();

        ClientSingleton.toLog(LOG_TAG, "resetCapture 2 isCaptured " + isCaptured + " +recording=" + recording);
    }


    /**
     * Counters for the report logged when the loop ends. initRecorderListeners resets
     * recordUpdatedCount, zeroLengthBuffers and totalReadingBuffers, but not the sent and all-zero
     * totals.
     */
    private double recordUpdatedCount;

    private double totalReadingBuffers;
    private double zeroLengthBuffers;
    private double totalSendedBuffers;
    private double totalZeroDataBuffers;

    boolean hasNoSuppresion = false;

    /**
     * The capture loop. Each pass checks, in order: recording (exit), isCaptured (idle), a stream
     * (stop the recorder and wait), an initialized recorder (schedule a re-init) and an active
     * recording (restart it). Only then does it read a frame, convert, resample, process and write
     * it. Waits sleep one frame time or half of it.
     */
    private void
    capture() {

        try {

            // Opens or reuses the shared recorder. Its return value is not used because the static
            // field is read directly. If no setting works, audioRecorder stays null and the method
            // returns at the null check below without resetting currentEncodingType.
            initAudioRecorder();

            boolean isVad = false;
            recording = true;
            hasNoSuppresion = false;
            int data_len = 0;

            // Raise the thread priority for audio capture
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

            // Bytes per frame for the current encoding and rate (see getRecorderSize). The read
            // buffer has this size and is reallocated only when the encoding switches to 8-bit.
            data_len = getRecorderSize();

            byte[] data = new byte[data_len];

            // VAD is read once per capture run from the connector property, and a null property
            // leaves it off, so a later change takes effect only on the next run.
            if (ClientSingleton.getClassSingleton().getClientConnector().getProperty("VAD") != null) {
                isVad = (boolean) ClientSingleton.getClassSingleton().getClientConnector().getProperty("VAD");
            }

            toLog("Recorder init capture=" + audioRecorder);
            if (audioRecorder == null) {
                return;
            }

            toLog("Recorder run audioRecorder.getState()=" + audioRecorder.getState() + " frameTime=" + audioDevice.getFrameTime() + " data=" + data_len
                    + " isVad=" + isVad
                    + "\noutputStream=" + outputStream + "\nrecording=" + recording + " isCaptured=" + isCaptured
                    + " permission=" + ContextCompat.checkSelfPermission(ClientSingleton.getApplicationContext(), Manifest.permission.RECORD_AUDIO)
            );


            int numBytesRead = 0;

            long timeLatency = 0;
            // If listener setup or starting fails, the recorder is stopped and a re-init is
            // scheduled. The loop below still runs and waits for the new recorder through its
            // state checks.
            try {
                initRecorderListeners();
                audioRecorder.startRecording();
            } catch (Exception e) {
                try {
                    audioRecorder.stop();
                } catch (Exception e1) {
                }
                toLog("reInit recorder :  " + e);
                reInitRecorder();
            }

            // At any rate other than 8000 Hz the input is resampled to 8000 Hz. For example, at
            // 44100 Hz the factor is 8000/44100 ≈ 0.181.
            if (AudioDevice.currentRecorderSampleRate != 8000) {
                double factor = 8000.0 / AudioDevice.currentRecorderSampleRate;
                resamplerRecord = new Resampler(true, factor, factor);
                resamplerRecord.setRate(factor);
            }
            // emptyBufferCounter counts consecutive zero-length reads. isSound, soundCounter and
            // vadCounter carry the VAD state between passes, and writeBuffer keeps the last output
            // frame.
            int emptyBufferCounter = 0;
            boolean isSound = false;

            byte[] writeBuffer = null;

            int vadCounter = 0;
            int soundCounter = 0;
            boolean isFirst = true;


            while (true) {
                if (!recording) {

                    // Exit path: the resampler is reset and dropped and the listeners are
                    // detached. Releasing the recorder itself is left to closeAudioRecorder.
                    if (resamplerRecord != null) {
                        resamplerRecord.reset();
                        resamplerRecord = null;
                    }

                    if (audioRecorder != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            if (audioRecordingCallback != null) {
                                audioRecorder.unregisterAudioRecordingCallback(audioRecordingCallback);
                                audioRecordingCallback = null;
                            }
                        }
                        audioRecorder.setRecordPositionUpdateListener(null);
                    }

                    break;
                }
                if (!isCaptured) {
                    try {
                        Thread.sleep(audioDevice.getFrameTime());
                    } catch (Exception e) {
                    }
                    continue;
                }
                // With no stream, the recorder is stopped while there is nowhere to write. When
                // ClientSingleton has no active line, the whole line is closed, which clears
                // recording and ends the loop on its next pass.
                if (outputStream == null) {
                    if (audioRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        audioRecorder.stop();
                    }
                    toLog("Recorder outputStream is null");
                    if (ClientSingleton.getClassSingleton().getActiveLine() == null)
                        closeCaptureLine();
                    try {
                        Thread.sleep(audioDevice.getFrameTime());
                    } catch (Exception e) {
                    }
                    continue;
                } else if (audioRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
                    toLog("Recorder run (audioRecorder.getRecordingState() != AudioRecord.STATE_INITIALIZED)");
                    reInitRecorder();
                    try {
                        Thread.sleep(audioDevice.getFrameTime());
                    } catch (Exception e) {
                    }
                    continue;
                }

                // Restarts a recorder that is initialized but stopped, for example after the
                // no-stream branch stopped it and startCapture supplied a stream again.
                if (audioRecorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    try {
                        toLog("Recorder run audioRecorder.getRecordingState()=" + audioRecorder.getRecordingState());
                        audioRecorder.startRecording();
                    } catch (Exception e) {
                        toLog("Error :  " + e);
                        toLog("Recorder run (audioRecorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)");
                        reInitRecorder();

                        try {
                            Thread.sleep(audioDevice.getFrameTime());
                        } catch (Exception ignored) {
                        }

                        continue;
                    }
                }

                try {

                    // Checked again because closeCaptureLine may run on another thread between the
                    // top check and here; continue returns to the top, where the exit path runs.
                    if (!recording) {
                        continue;
                    }

                    timeLatency = System.currentTimeMillis();

                    // Blocking reads are used on ChromeOS and in 8-bit mode. Otherwise
                    // READ_NON_BLOCKING returns at once, possibly with 0 bytes, which is what the
                    // empty-read counter below measures.
                    if (ClientSingleton.getClassSingleton().isChromeOS() || currentEncodingType == AudioFormat.ENCODING_PCM_8BIT) {
                        numBytesRead = audioRecorder.read(data, 0, data.length);
                    } else {
                        numBytesRead = audioRecorder.read(data, 0, data.length, AudioRecord.READ_NON_BLOCKING);
                    }

                    totalReadingBuffers += 1;
                    if (numBytesRead == 0) {
                        zeroLengthBuffers += 1;

                        // Too many empty reads in 16 bit mode: switch the recorder to 8 bit
                        if (currentEncodingType != AudioFormat.ENCODING_PCM_8BIT) {
                            // The switch happens on the 111th consecutive empty read: the counter
                            // climbs from 0 to 110 over the first 110, and the next one takes the
                            // else branch. After the switch the encoding is 8-bit, so this block
                            // is skipped and the counter is no longer used.
                            if (emptyBufferCounter < 110) {
                                emptyBufferCounter++;
                                if (emptyBufferCounter > 5) {
                                    toLog("emptyBufferCounter = " + emptyBufferCounter+" currentEncodingType = "+ currentEncodingType);
                                }
                            } else {
                                currentEncodingType = AudioFormat.ENCODING_PCM_8BIT;
                                reInitRecorder();
                                // The buffer is resized right away for the new encoding. At 8 bits
                                // it is half the 16-bit size, for example 160 instead of 320 bytes
                                // at 8000 Hz with a 20 ms frame.
                                data_len = getRecorderSize();
                                data = new byte[data_len];
                                toLog("switch read mode. emptyBufferCounter = " + emptyBufferCounter+" currentEncodingType = "+ currentEncodingType+" data.length="+data.length);

                                try {
                                    Thread.sleep(audioDevice.getFrameTime());
                                } catch (Exception e) {
                                }
                                continue;
                            }
                        }

                    } else {
                        emptyBufferCounter = 0;
                    }
                    if (numBytesRead > 0) {
                        if (recording) {
                            // A short read is copied to its exact length, so the converter,
                            // resampler and writer never see stale bytes left from an earlier
                            // frame.
                            byte[] readBuffer = numBytesRead < data.length ? Arrays.copyOf(data, numBytesRead) : data;
                            // 8-bit samples are widened to 16-bit, which doubles the byte count,
                            // so everything downstream handles 16-bit PCM only.
                            if (currentEncodingType == AudioFormat.ENCODING_PCM_8BIT) {
                                readBuffer = convert8bitTo16bit(readBuffer);
                            }
                            // The Resampler path is taken whenever capture created one (the rate
                            // is not 8000 Hz) or the rate is 44100 Hz. A null or empty result from
                            // process16 skips the frame after a one-frame sleep.
                            if (AudioDevice.currentRecorderSampleRate == 44100
                                    || resamplerRecord != null)
                            {
                                writeBuffer = resamplerRecord.process16(readBuffer, readBuffer.length);
                                if (writeBuffer == null || writeBuffer.length == 0) {
                                    try {
                                        Thread.sleep(audioDevice.getFrameTime());
                                    } catch (Exception e) {
                                    }
                                    continue;
                                }
                            } else if (AudioDevice.currentRecorderSampleRate != 8000) {
                                audioDevice.getSpRecord().myRecorderResample(readBuffer, writeBuffer);
                                if (writeBuffer == null || writeBuffer.length == 0) {
                                    toLog("writeBuffer == null || writeBuffer.length == 0 :"+writeBuffer);
                                    try {
                                        Thread.sleep(audioDevice.getFrameTime());
                                    } catch (Exception e) {
                                    }
                                    continue;
                                }
                            } else {
                                writeBuffer = readBuffer;
                            }
                        }

                        // Muting in ClientSingleton drops the frame after it has been read, so the
                        // recorder keeps running while muted. The stream is checked again because
                        // stopCapture may have cleared it from another thread.
                        if (outputStream == null || ClientSingleton.getClassSingleton().isMicrophoneMute() || writeBuffer == null) {
                            try {
                                Thread.sleep(audioDevice.getFrameTime());
                            } catch (Exception e) {
                            }
                            continue;
                        }

                        int ecError = AudioDevice.NO_ERROR;

                        if (recording) {


                            // Counted only for the final report; an all-zero frame is still
                            // processed and may be sent.
                            if (isZeroBytesPacket(writeBuffer)) {
                                totalZeroDataBuffers += 1;
                            }
                            // The result of myProcess serves as the voice flag: 0 counts as
                            // silence and any other value as sound.
                            ecError = audioDevice.getSpRecord().myProcess(writeBuffer);

                            if (ecError == 0 && isSound) {
                                // silence started: wait a random number of buffers before dropping them
                                isSound = false;
                                soundCounter = Utils.intRandom(50, 100);
                            } else if (ecError != 0 && !isSound) {
                                // Sound clears the hang-over counter, so the next silence starts a
                                // fresh random hang-over.
                                isSound = true;
                                soundCounter = 0;
                            }

                            // With VAD, silent buffers are dropped once the counter runs out
                            boolean isSkipped = false;
                            // Only a PipeOutputStream is ever skipped. Example: silence after
                            // sound sets soundCounter to, say, 70, so the first 70 silent frames
                            // still go out, and each write resets vadCounter. After that, frames
                            // are dropped. vadCounter counts the drops, and at 301 the frame is
                            // written anyway and the count restarts, so one frame in every 301
                            // silent ones is sent. Silence from the very start is dropped at once,
                            // since soundCounter begins at 0.
                            if (isVad && outputStream instanceof PipeOutputStream && ecError == 0 && ++vadCounter <= 300 ) {
                                if (soundCounter--<=0) {
                                    isSkipped = true;
                                }
                            }

                            if (!isSkipped) {
                                vadCounter = 0;
                                if (isFirst) {
                                    isFirst = false;
                                    toLog("CaptureDevice write first buffer");
                                }
                                outputStream.write(writeBuffer, 0, writeBuffer.length);
                                totalSendedBuffers += 1;
                            }
                        }

                        // If reading, processing and writing took less than one frame time, the
                        // loop sleeps half a frame before the next read. For example, with a 20 ms
                        // frame and 3 ms of work, it sleeps 10 ms.
                        timeLatency = System.currentTimeMillis() - timeLatency;

                        if (timeLatency < audioDevice.getFrameTime()) {
                            try {
                                Thread.sleep(audioDevice.getFrameTime() / 2);
                            } catch (Exception ex) {
                            }
                        }
                        continue;
                    }

                    if (numBytesRead == AudioRecord.ERROR_DEAD_OBJECT || numBytesRead == AudioRecord.ERROR_INVALID_OPERATION) {
                        toLog("Error : numBytesRead == " + numBytesRead);
                        reInitRecorder();
                        // The re-init closes the recorder about 1 s later; reads before that would
                        // each schedule another re-init.
                        try {
                            Thread.sleep(1500);
                        } catch (Exception ex) {
                        }
                    } else {
                        // Zero-byte reads land here without logging, and other negative codes are
                        // logged. Either way the loop waits half a frame, so a non-blocking
                        // recorder with no data is polled at that pace.
                        if (numBytesRead != 0) {
                            toLog("Error : numBytesRead == " + numBytesRead);
                        }
                        try {
                            Thread.sleep(audioDevice.getFrameTime() / 2);
                        } catch (Exception ex) {
                        }
                    }
                } catch (Exception e) {
                    // A failed write (the pipe was closed) drops the stream, so the loop stops the
                    // recorder until startCapture gives a new one, and closes the line when no
                    // call is active. An exception thrown after the recorder was released ends the
                    // capture loop.
                    if (e instanceof IOException) {
                        outputStream = null;
                    }
                    if (audioRecorder == null) {
                        recording = false;
                    }
                }
            }

        } catch (Exception e) {
            // Exceptions raised outside the per-pass try, including those in the state checks at
            // the top of the loop, end the thread here after logging.
            e.printStackTrace();
            toLog("Capture Thread stop with ex audioRecorder=" + audioRecorder);
        }
        currentEncodingType = AudioFormat.ENCODING_PCM_16BIT;

        toLog("Capture Thread stop audioRecorder=" + audioRecorder);
        toLog("Capture Thread Report recordPositionUpdatedCount =" + recordUpdatedCount
        +"\n\ttotalReadingBuffers="+totalReadingBuffers+"\n\tzeroLengthBuffers="+zeroLengthBuffers+""
        +"\n\ttotalSendedBuffers="+totalSendedBuffers+"\n\ttotalZeroDataBuffers = "+totalZeroDataBuffers);

    }

    /**
     * Every re-init from the capture loop and from startCapture uses VOICE_COMMUNICATION.
     */
    private void reInitRecorder() {
        reInitRecorder(AudioSource.VOICE_COMMUNICATION);
    }

    /**
     * Runs on the TimerExecutor instance after 1000 ms, then sleeps 500 ms between closing and
     * reopening, so a new recorder appears about 1.5 s after the call. Because
     * initRecorderListeners sets isCaptured true, a re-init resumes capture even after stopCapture
     * paused it. Failures are printed and not retried.
     */
    private void reInitRecorder(int audioSource) {
        TimerExecutor.getInstance().setMyAction(() -> {
            closeAudioRecorder();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            try {
                initAudioRecorder(audioSource);
                initRecorderListeners();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).startWithDelay(1000L);
    }

    /**
     * Bytes in one frame: bits per sample times samples per millisecond times the frame time in
     * ms, divided by 8; there is no channel term, so one channel is counted. Example: 16-bit at
     * 44100 Hz with a 20 ms frame gives (int) 44.1 = 44, and 16 × 44 × 20 / 8 = 1760 bytes. The
     * cast drops any fraction of the kHz rate.
     */
    private int getRecorderSize() {
        return getBits() * (int) (AudioDevice.currentRecorderSampleRate / 1000f) * audioDevice.getFrameTime() / 8;
    }

    /**
     * Needs a non-null audioRecorder. Resets the per-recorder counters, sets the notification
     * period to getRecorderSize() and logs when notifications arrive more than a second apart.
     * Setting isCaptured at the end lets the loop read without a startCapture call.
     */
    private void initRecorderListeners() {
        toLog("initRecorderListeners");
        recordUpdatedCount = 0;
        zeroLengthBuffers = 0;
        totalReadingBuffers = 0;
        audioRecorder.setPositionNotificationPeriod(getRecorderSize());
        audioRecorder.setRecordPositionUpdateListener(new AudioRecord.OnRecordPositionUpdateListener() {
            // st holds the time of the previous notification; the gap is logged before st is
            // updated.
            long st = System.currentTimeMillis();
            @Override
            public void onPeriodicNotification(AudioRecord recorder) {
                recordUpdatedCount++;
                if( System.currentTimeMillis()-st>1000) {
                    toLog("Last notification was: "+(System.currentTimeMillis()-st)+" recordUpdatedCount="+recordUpdatedCount);
                }
                st = System.currentTimeMillis();
            }

            @Override
            public void onMarkerReached(AudioRecord recorder) {
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            // On Q and later, changes in the recording configuration (device, source, format,
            // silencing) are logged on the main executor; the callback changes no state.
            audioRecordingCallback = new AudioManager.AudioRecordingCallback() {
                @Override
                public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configs) {
                    toLog("AudioRecorder: onRecordingConfigChanged AudioManager.getMode() = " + ((AudioManager) ClientSingleton.getClassSingleton().getSystemService(Context.AUDIO_SERVICE)).getMode());

                    configs.forEach(audioRecordingConfiguration -> {
                        toLog("audioRecordingConfiguration getAudioDevice="
                                + audioRecordingConfiguration.getAudioDevice()
                                + "\ngetClientAudioSource=" + audioRecordingConfiguration.getClientAudioSource()
                                + "\ngetAudioSource=" + audioRecordingConfiguration.getAudioSource()
                                + "\ngetFormat=" + audioRecordingConfiguration.getFormat()
                                + "\ngetClientFormat=" + audioRecordingConfiguration.getClientFormat()
                                + "\nisClientSilenced=" + audioRecordingConfiguration.isClientSilenced()
                        );

                        if(audioRecorder != null) {
                            toLog("audioRecorder.getState()=" +audioRecorder.getState());
                        }
                    });
                    super.onRecordingConfigChanged(configs);
                }
            };
            audioRecorder.registerAudioRecordingCallback(ClientSingleton.getApplicationContext().getMainExecutor(), audioRecordingCallback);
        }
        isCaptured = true;
    }

    /**
     * Resamples 16-bit samples by the factor playerRate / 8000, for example 6.0 for a 48000 Hz
     * player, and creates the resampler on first use. It reuses resamplerRecord, so if capture has
     * already created one for the recorder, that instance and its factor apply instead.
     */
    public byte[] writeSamples(byte[] arrBuf, int lengthBuffer) {

        if (resamplerRecord == null) {
            double factor = AudioDevice.currentPlayerSampleRate / 8000.0;
            resamplerRecord = new Resampler(true, factor, factor);
            resamplerRecord.setRate(factor);
        }
        return resamplerRecord.process16(arrBuf, lengthBuffer);

    }


    /**
     * Used by capture; the re-init path passes its source through the overload below.
     */
    public static AudioRecord initAudioRecorder() throws Exception {
        return initAudioRecorder(AudioSource.VOICE_COMMUNICATION);
    }

    /**
     * Returns the existing recorder while it is initialized. Otherwise it sets
     * MODE_IN_COMMUNICATION and tries each rate in sampleRecorderRates with mono, default and
     * stereo channels, in that order. It returns the first recorder that reaches
     * STATE_INITIALIZED, with effects attached where possible, or null when none does.
     * currentEncodingType sets the sample format for every attempt.
     */
    public static AudioRecord initAudioRecorder(int audioSource) throws Exception {
        int tmpBufferSize;
        if (audioRecorder != null) {
            toLog("CaptureDevice initAudioRecorder audioRecorder=" + audioRecorder + "  audioRecorder.getState()  : " + audioRecorder.getState());
            if (audioRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
                return audioRecorder;
            } else {
                ClientSingleton.getClassSingleton().closeAudioRecorder();
            }
        }
        AudioManager audioManager = ((AudioManager) ClientSingleton.getClassSingleton().getSystemService(Context.AUDIO_SERVICE));
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        int[] channelConfigurationArr =
                new int[]{
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.CHANNEL_IN_DEFAULT,
                        AudioFormat.CHANNEL_IN_STEREO,
                };

        // Sweep sample rates and channel configurations until the device accepts one
        for (int sr = 0; sr < AudioDevice.sampleRecorderRates.length; sr++) {
            for (int cc = 0; cc < channelConfigurationArr.length; cc++) {
                try {
                    toLog("AudioRecorder: test sampleRecorderRate=" + AudioDevice.sampleRecorderRates[sr]
                            + "/t channel=" + channelConfigurationArr[cc]);
                    tmpBufferSize = AudioRecord.getMinBufferSize(AudioDevice.sampleRecorderRates[sr], channelConfigurationArr[cc], currentEncodingType);
                    toLog("AudioRecorder: tmpBufferSize " + tmpBufferSize);

                    // Minimum buffer sizes are raised to a floor of 2080 bytes for
                    // VOICE_COMMUNICATION and 2560 (512 × 5) for other sources. For example, a
                    // reported 1280 becomes 2080 for VOICE_COMMUNICATION, while larger values are
                    // kept.
                    if (tmpBufferSize != AudioRecord.ERROR_BAD_VALUE) {
                        if (AudioSource.VOICE_COMMUNICATION == audioSource) {
                            if (tmpBufferSize < 2080) {
                                tmpBufferSize = 2080;
                            }
                        } else {
                            if (tmpBufferSize < 512 * 5) {
                                tmpBufferSize = 512 * 5;
                            }
                        }

                        // Set before the recorder is built and kept even if this attempt fails, so
                        // after a full failure it holds the last rate whose buffer size was
                        // accepted. getRecorderSize and capture's resampler setup read this shared
                        // field.
                        AudioDevice.currentRecorderSampleRate = AudioDevice.sampleRecorderRates[sr];

                        String output_sample_rate = ((AudioManager) ClientSingleton.getClassSingleton().getSystemService(Context.AUDIO_SERVICE)).getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);

                        toLog("AudioRecorder: PROPERTY_OUTPUT_SAMPLE_RATE " + output_sample_rate + " Hz");
                        toLog("AudioRecorder:AudioManager.getMode() = " + audioManager.getMode());

                        // On Android R and later the builder is used with the caller's source and
                        // privacy-sensitive capture, and on S and later it also gets the
                        // application context. If build() throws, the plain constructor with
                        // VOICE_COMMUNICATION is used instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            AudioFormat format = new AudioFormat.Builder()
                                    .setEncoding(currentEncodingType)
                                    .setSampleRate(AudioDevice.sampleRecorderRates[sr])
                                    .setChannelMask(channelConfigurationArr[cc])
                                    .build();
                            AudioRecord.Builder builder = new AudioRecord.Builder()
                                    .setAudioSource(audioSource)
                                    .setAudioFormat(format)
                                    .setBufferSizeInBytes(tmpBufferSize)
                                    .setPrivacySensitive(true);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                builder.setContext(ClientSingleton.getApplicationContext());
                            }
                            try {
                                audioRecorder = builder
                                        .build();
                            } catch (Exception e) {
                                audioRecorder = new AudioRecord(AudioSource.VOICE_COMMUNICATION,
                                        AudioDevice.sampleRecorderRates[sr],
                                        channelConfigurationArr[cc],
                                        currentEncodingType,
                                        tmpBufferSize
                                );
                                toLog("Error initAudioRecorder : "+ ClientApplication.errorToString(e));
                            }
                        } else {
                            // Before R the constructor uses VOICE_COMMUNICATION and falls back to
                            // VOICE_CALL if that throws IllegalArgumentException; a second failure
                            // is only logged.
                            try {
                                audioRecorder = new AudioRecord(
                                        AudioSource.VOICE_COMMUNICATION,
                                        AudioDevice.sampleRecorderRates[sr],
                                        channelConfigurationArr[cc],
                                        currentEncodingType,
                                        tmpBufferSize
                                );
                            } catch (IllegalArgumentException e) {
                                ClientSingleton.errorToLog(e);
                                try {
                                    audioRecorder = new AudioRecord(
                                            AudioSource.VOICE_CALL,
                                            AudioDevice.sampleRecorderRates[sr],
                                            channelConfigurationArr[cc],
                                            currentEncodingType,
                                            tmpBufferSize
                                    );
                                } catch (Exception ex) {
                                    ClientSingleton.errorToLog(ex);
                                }
                            }
                        }
                        toLog("AudioRecorder: try to open .... done " + audioRecorder);
                        // A recorder that was built but did not initialize is handed to
                        // ClientSingleton to close, and the sweep moves on to the next channel or
                        // rate.
                        if (audioRecorder != null) {

                            toLog("AudioRecorder: audioRecorder.getState() == AudioRecord.STATE_INITIALIZED : " + (audioRecorder.getState() == AudioRecord.STATE_INITIALIZED));

                            if (audioRecorder.getState() == AudioRecord.STATE_INITIALIZED) {

                                toLog("AudioRecorder: has found recorder settings supported by the device:\nSource   = " + audioRecorder.getAudioSource()
                                        + "\nsRate    = " + audioRecorder.getSampleRate()
                                        + "Hz" + "\nChannel  = " + audioRecorder.getChannelConfiguration() + "\nFormat = " + audioRecorder.getFormat()
                                        + "\ntmpBufferSize = " + audioRecorder.getBufferSizeInFrames()
                                + "\ncurrentRecorderSampleRate = "+AudioDevice.currentRecorderSampleRate
                                );

                                // Each effect is kept only if create() returns non-null and
                                // setEnabled(true) returns AudioEffect.SUCCESS. Exceptions here are ignored and the
                                // recorder is still returned.
                                try {
                                    toLog("AudioRecorder:  AcousticEchoCanceler.isAvailable(): " + AcousticEchoCanceler.isAvailable()
                                     + " audioRecorder.getAudioSessionId()="+audioRecorder.getAudioSessionId()
                                    );
                                    if (AcousticEchoCanceler.isAvailable()) {
                                        echoCanceler = AcousticEchoCanceler.create(audioRecorder.getAudioSessionId());
                                        toLog("AudioRecorder:  echoCanceler echoCanceler=" + echoCanceler);
                                        if (echoCanceler != null) {
                                            int echoCancelerError = echoCanceler.setEnabled(true);
                                            if (echoCancelerError != AudioEffect.SUCCESS) {
                                                toLog("AudioRecorder:  echoCanceler disabled");
                                                echoCanceler.release();
                                                echoCanceler = null;
                                            } else {
                                                toLog("AudioRecorder:  echoCanceler echoCanceler.hasControl()=" + echoCanceler.hasControl());
                                            }
                                        }
                                    }

                                    if (NoiseSuppressor.isAvailable() ) {
                                        noiseSuppressor = NoiseSuppressor.create(audioRecorder
                                                .getAudioSessionId());
                                        toLog("AudioRecorder:  noiseSuppressor =" + noiseSuppressor);
                                        if (noiseSuppressor != null) {
                                            int noiseControlError = noiseSuppressor.setEnabled(true);
                                            if (noiseControlError != AudioEffect.SUCCESS) {
                                                toLog("AudioRecorder:  noiseSuppressor disabled");
                                                noiseSuppressor.release();
                                                noiseSuppressor = null;
                                            }
                                        }
                                    }

                                    if (AutomaticGainControl.isAvailable()) {
                                        automaticGainControl = AutomaticGainControl
                                                .create(audioRecorder.getAudioSessionId());
                                        toLog("AudioRecorder:  automaticGainControl automaticGainControl" );

                                        if (automaticGainControl != null) {
                                            int agcError = automaticGainControl.setEnabled(true);
                                            if (agcError != AudioEffect.SUCCESS) {
                                                toLog("AudioRecorder:  automaticGainControl disabled");
                                                automaticGainControl.release();
                                                automaticGainControl = null;
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                }
                                return audioRecorder;
                            }
                            toLog("AudioRecorder: ERROR : " + audioRecorder.getState());
                            ClientSingleton.getClassSingleton().closeAudioRecorder();
                        }
                    } else {
                        toLog("Incorrect buffer size. Continue sweeping Sampling Rate...");
                    }


                } catch (Exception e) {
                    // An exception for one rate and channel is logged, and the sweep continues
                    // with the next combination.
                    toLog("The " + AudioDevice.sampleRecorderRates[sr] + "Hz Sampling Rate is not supported on this device");
                    ClientApplication.errorToLog(e);
                }
            }
        }
        return null;
    }

    /**
     * Prefixes each message with the current thread name, which separates the capture thread, the
     * timer thread and other callers in the log.
     */
    private static void toLog(String s) {
        ClientSingleton.toLog(LOG_TAG, Thread.currentThread().getName()+" : "+s);
    }

    @Override
    public void run() {
        capture();
    }

    /**
     * Any encoding other than PCM_16BIT counts as 8 bits, which covers the 8-bit mode the loop
     * switches to.
     */
    private int getBits() {
        return currentEncodingType == AudioFormat.ENCODING_PCM_16BIT ? 16 : 8;
    }

    /**
     * Maps unsigned 8-bit PCM, where silence is 128, to signed 16-bit little-endian PCM by
     * subtracting 128 and multiplying by 256. Examples: 0xFF gives 127 × 256 = 32512, written as
     * bytes 0x00, 0x7F; 0x00 gives -32768, bytes 0x00, 0x80; 0x80 gives 0. The output is twice the
     * input length.
     */
    public static byte[] convert8bitTo16bit(byte[] eightBitBytes) {
        byte[] sixteenBiteBytes = new byte[eightBitBytes.length * 2];
        int j = 0;
        for (int i = 0; i < eightBitBytes.length; i++) {
            int sixteenebitsign = ((eightBitBytes[i] & 0xFF) - 128) * 256;
            sixteenBiteBytes[j] = (byte) (sixteenebitsign & 0xFF);
            sixteenBiteBytes[j + 1] = (byte) ((sixteenebitsign >> 8) & 0xFF);
            j = j + 2;
        }
        return sixteenBiteBytes;
    }

    /**
     * True only when every byte is zero, since a sum of absolute values is zero only then. Each
     * term is at most 128, so the int sum cannot overflow for frames under about 16 million bytes.
     * An empty array gives 0.0 / 0 = NaN, which is not equal to 0.0, so it returns false.
     */
    private boolean isZeroBytesPacket(byte[] writeBuffer) {

        int silenceSummDB = 0;
        for (int i = 0; i < writeBuffer.length; i++) {
            silenceSummDB += Math.abs(writeBuffer[i]);
        }

        return (double) silenceSummDB / writeBuffer.length == 0.0;

    }
}
