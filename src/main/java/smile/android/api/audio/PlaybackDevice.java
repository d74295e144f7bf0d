/*
 * Runs one long-lived audio thread that waits for a stream, builds an AudioTrack on demand and
 * pushes one frame at a time into it. Callers steer that thread through volatile fields:
 * startPlayback and stopPlayback swap inputStream and isPlayed, setCurrentAudioRouting raises
 * routingChanged, and closePlaybackLine clears running. Each frame read is first handed to the
 * capture side's render call, then resampled from 8000 Hz to AudioDevice.currentPlayerSampleRate
 * when needed, then written. createTrack stores the rate that worked in that shared static field
 * and drops resamplerPlayback when the rate changes.
 */
package smile.android.api.audio;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Process;

import java.io.IOException;
import java.io.InputStream;

import smile.android.api.mainclasses.ClientSingleton;

/**
 * A Runnable whose thread starts in the constructor. It reads 8000 Hz 16-bit mono frames from the
 * stream given to startPlayback and plays them on an AudioTrack, resampled to the player rate when
 * that is not 8000 Hz. The track is rebuilt when the routing changes.
 */
public class PlaybackDevice implements Runnable {

    public enum AUDIO_ROUTING {
        NORMAL,
        BLUETOOTH
    }

    private final static String LOG_TAG = "PlaybackDevice";
    /**
     * Tried in this order by createTrack; the first rate that yields an initialized track wins, so
     * 8000 Hz, which needs no resampling, is preferred when supported.
     */
    private static final int[] samplePlayerRates = new int[]{8000, 16000, 44100, 48000};

    private final AudioDevice audioDevice;
    private Thread thread;
    private volatile boolean running = true;
    private volatile boolean isPlayed = false;
    private volatile InputStream inputStream = null;
    private volatile AUDIO_ROUTING currentAudioRouting = AUDIO_ROUTING.NORMAL;
    /**
     * Raised by setCurrentAudioRouting and consumed by run(), which rebuilds the track with the
     * attributes for the new routing before its next frame.
     */
    private volatile boolean routingChanged = false;
    /**
     * Kept so that a track built later starts at the last volume; 0.8 until setVolume is called.
     */
    private volatile float volume = 0.8f;
    /**
     * Created, used and released on the playback thread; setVolume reaches it from other threads
     * through a local copy.
     */
    private AudioTrack audioTrack = null;
    /**
     * Built lazily in run() for the current player rate and dropped by createTrack when that rate
     * changes.
     */
    private Resampler resamplerPlayback = null;

    public PlaybackDevice(AudioDevice audioDevice) {
        this.audioDevice = audioDevice;
        thread = new Thread(this, LOG_TAG);
        // The thread runs at once and idles, sleeping one frame time per pass, until startPlayback
        // supplies a stream.
        thread.start();
    }

    public void startPlayback(InputStream is) {
        // The thread picks up this stream on its next pass; a stream given during playback
        // replaces the old one from the next frame on.
        inputStream = is;
        isPlayed = true;
    }

    /**
     * Pauses only: the thread keeps polling until startPlayback gives it a stream again.
     */
    public void stopPlayback() {
        isPlayed = false;
        inputStream = null;
    }

    /**
     * Ends the playback thread and releases the track.
     */
    public boolean closePlaybackLine() {
        running = false;
        // Clearing the stream as well makes the loop idle at once; interrupt cuts a sleepFrame
        // short so the loop sees running is false, and run() releases the track itself.
        stopPlayback();
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        return true;
    }

    public boolean isPlaying() {
        // Becomes false when a stream ends, since run() calls stopPlayback then.
        return isPlayed && inputStream != null;
    }

    public void setCurrentAudioRouting(AUDIO_ROUTING audioRouting) {
        // A null or unchanged routing leaves the current track in place.
        if (audioRouting != null && audioRouting != currentAudioRouting) {
            currentAudioRouting = audioRouting;
            routingChanged = true;
        }
    }

    public AUDIO_ROUTING getCurrentAudioRouting() {
        return currentAudioRouting;
    }

    /**
     * @param value the track volume, 0 to 1
     */
    public void setVolume(float value) {
        // Clamped into 0 to 1, e.g. 1.5 becomes 1 and -0.2 becomes 0.
        volume = Math.max(0f, Math.min(1f, value));
        AudioTrack track = audioTrack;
        if (track != null) {
            // The track may be released by the playback thread meanwhile; an error is ignored, and
            // the stored volume still applies to the next track.
            try {
                track.setVolume(volume);
            } catch (Exception ignored) {
            }
        }
    }

    public float getVolume() {
        return volume;
    }

    @Override
    public void run() {
        // Urgent-audio priority lowers the chance that the write loop is starved and the track
        // runs dry. The frame below takes 16 bytes per millisecond of frame time (8 samples of 2
        // bytes), e.g. 320 bytes for 20 ms.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        // The frame holds 8000 Hz 16-bit mono samples.
        byte[] frame = new byte[16 * audioDevice.getFrameTime()];
        try {
            while (running) {
                // Copied once, so a concurrent stopPlayback cannot null the stream halfway through
                // this pass.
                InputStream is = inputStream;
                if (!isPlayed || is == null) {
                    // With nothing to play, the track is paused and flushed so stale audio is not
                    // heard when playback resumes.
                    pauseTrack();
                    sleepFrame();
                    continue;
                }
                // The track is built lazily on the first frame to play and rebuilt after a routing
                // change; the flag is cleared first, so a change that arrives during the rebuild
                // causes another one.
                if (audioTrack == null || routingChanged) {
                    routingChanged = false;
                    releaseTrack();
                    audioTrack = createTrack();
                    // No rate worked: the loop retries every frame time for as long as playback
                    // stays requested.
                    if (audioTrack == null) {
                        sleepFrame();
                        continue;
                    }
                }
                int read;
                try {
                    read = readFrame(is, frame);
                } catch (IOException e) {
                    read = -1;
                }
                // An IOException is handled the same way as the end of the stream.
                if (read < 0) {
                    // The pipe was closed: wait for the next stream.
                    toLog("playback stream ended");
                    // Only clears the stream if no new one was set meanwhile, so a startPlayback
                    // that races with the end is kept.
                    if (inputStream == is) {
                        stopPlayback();
                    }
                    continue;
                }
                // Zero bytes, e.g. a single byte rounded down, skip this pass without touching the
                // track.
                if (read == 0) {
                    continue;
                }
                byte[] buffer = frame;
                int length = read;
                // The played signal is the echo reference of the capture processing.
                audioDevice.getSpRecord().render(frame, read);
                // E.g. at 48000 Hz the factor is 6.0, so a 320-byte frame of 160 samples becomes
                // about 960 samples, or 1920 bytes.
                if (AudioDevice.currentPlayerSampleRate != 8000) {
                    if (resamplerPlayback == null) {
                        double factor = AudioDevice.currentPlayerSampleRate / 8000.0;
                        // The minimum and maximum factors are equal, which fixes the rate at this
                        // factor; setRate only restates it.
                        resamplerPlayback = new Resampler(true, factor, factor);
                        resamplerPlayback.setRate(factor);
                    }
                    buffer = resamplerPlayback.process16(frame, read);
                    length = buffer.length;
                }
                // Play starts once data is ready, including after pauseTrack has paused the track.
                if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                    audioTrack.play();
                }
                if (length > 0) {
                    audioTrack.write(buffer, 0, length);
                }
            }
        } catch (Exception e) {
            toLog("Playback thread stopped with " + e);
        }
        // Reached when running is cleared or an exception escapes the loop; releasing here keeps
        // every track operation on this thread.
        releaseTrack();
        toLog("Playback thread stop");
    }

    /**
     * Reads up to one frame, blocking until at least some data is there.
     *
     * @return the bytes read, or -1 when the stream has ended
     */
    private int readFrame(InputStream is, byte[] frame) throws IOException {
        // Collects reads until the frame is full, the stream has nothing more buffered at an even
        // count, or the stream ends. A count it returns is rounded down to whole 16-bit samples,
        // e.g. 321 bytes give 320 and the odd byte is dropped.
        int total = 0;
        while (total < frame.length) {
            int n = is.read(frame, total, frame.length - total);
            if (n < 0) {
                // An end of stream after some bytes returns those bytes first; a later call then
                // sees the end and returns -1.
                return total > 0 ? total - (total % 2) : -1;
            }
            total += n;
            // Stops early instead of waiting for a full frame when nothing more is buffered, which
            // keeps latency low; an odd total keeps reading so the last sample is completed.
            if (n == 0 || is.available() == 0 && total % 2 == 0) {
                break;
            }
        }
        return total - (total % 2);
    }

    private AudioTrack createTrack() {
        // Bluetooth routing uses media usage; the other routing uses voice-communication usage.
        boolean bluetooth = currentAudioRouting == AUDIO_ROUTING.BLUETOOTH;
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(bluetooth ? AudioAttributes.USAGE_MEDIA : AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        for (int rate : samplePlayerRates) {
            try {
                int minBuffer = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                if (minBuffer <= 0) {
                    continue;
                }
                // Bytes per frame at this rate, e.g. 48000 Hz and 20 ms: 2 × 48 × 20 = 1920; the
                // buffer holds at least four such frames.
                int frameBytes = 2 * rate / 1000 * audioDevice.getFrameTime();
                AudioTrack track = new AudioTrack.Builder()
                        .setAudioAttributes(attributes)
                        .setAudioFormat(new AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(rate)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                .build())
                        .setBufferSizeInBytes(Math.max(minBuffer, frameBytes * 4))
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .build();
                if (track.getState() == AudioTrack.STATE_INITIALIZED) {
                    // A different rate from last time invalidates the resampler built for the old
                    // factor.
                    if (AudioDevice.currentPlayerSampleRate != rate) {
                        resamplerPlayback = null;
                    }
                    AudioDevice.currentPlayerSampleRate = rate;
                    track.setVolume(volume);
                    toLog("AudioTrack rate=" + rate + " routing=" + currentAudioRouting);
                    return track;
                }
                // A track that failed to initialize is released before the next rate is tried.
                track.release();
            } catch (Exception e) {
                toLog("The " + rate + "Hz playback rate is not supported: " + e);
            }
        }
        return null;
    }

    private void pauseTrack() {
        AudioTrack track = audioTrack;
        if (track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            try {
                track.pause();
                // flush drops the queued data so that a later play does not replay old audio.
                track.flush();
            } catch (Exception ignored) {
            }
        }
    }

    private void releaseTrack() {
        AudioTrack track = audioTrack;
        // The field is cleared before teardown, so other threads reading it no longer see a track
        // being stopped.
        audioTrack = null;
        if (track != null) {
            try {
                track.stop();
            } catch (Exception ignored) {
            }
            track.release();
        }
    }

    private void sleepFrame() {
        try {
            // Idle wait of one frame time; an interrupt from closePlaybackLine just ends it early.
            Thread.sleep(audioDevice.getFrameTime());
        } catch (InterruptedException ignored) {
        }
    }

    private static void toLog(String s) {
        ClientSingleton.toLog(LOG_TAG, s);
    }
}
