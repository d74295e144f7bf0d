/*
 * Captures microphone PCM into a file whose first 44 bytes are held back and filled in only once
 * capture ends. start() raises the recording flag and spawns a thread running run(). That thread
 * reads 20 ms frames, raises the peak level that getAmplitude() reads, and appends the bytes while
 * counting them in dataLength. stop() clears the flag, waits up to two seconds for the thread, and
 * then uses dataLength to decide whether the file is kept. The recording, paused and amplitude
 * fields are shared between the caller and the capture thread. writeHeader runs in run's finally
 * block, so the header describes the bytes actually written.
 */
package smile.android.api.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.files.FileLocation;

/**
 * Records a voice message from the microphone into a WAV file (8000 Hz, 16-bit, mono) in the audio
 * store directory. Recording runs on its own thread from start() until stop(); setPause(true)
 * keeps the file open but drops what the microphone hears.
 */
public class MessageRecorder implements Runnable {

    /**
     * Also names the capture thread created in start().
     */
    private final static String LOG_TAG = "MessageRecorder";
    private static final int SAMPLE_RATE = 8000;
    /**
     * Size of the canonical PCM WAV header that writeHeader fills in: 12 bytes of RIFF chunk, 24
     * of fmt chunk and 8 of data chunk header.
     */
    private static final int HEADER_SIZE = 44;

    private final File file;
    private Thread thread;
    private volatile boolean recording = false;
    private volatile boolean paused = false;
    private volatile int amplitude = 0;
    /**
     * Audio bytes written after the header; reset at the start of run and read by stop() after the
     * join to decide whether the file is kept.
     */
    private long dataLength = 0;

    /**
     * @param name the file name; ".wav" is added when missing
     */
    public MessageRecorder(String name) {
        // Falls back to the application cache directory when no audio store directory is
        // available.
        File dir = FileLocation.getAudioStoreDirectory();
        if (dir == null) {
            dir = ClientSingleton.getApplicationContext().getCacheDir();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        file = new File(dir, name.endsWith(".wav") ? name : name + ".wav");
    }

    public void start() {
        // A second start() while recording is ignored rather than starting another capture thread.
        if (recording) {
            return;
        }
        recording = true;
        paused = false;
        thread = new Thread(this, LOG_TAG);
        thread.start();
    }

    public void setPause(boolean pause) {
        paused = pause;
        if (pause) {
            // Zeroing on pause drops the level meter at once, since run() stops raising amplitude
            // while paused.
            amplitude = 0;
        }
    }

    /**
     * The largest absolute sample value (0 to 32767) heard since the previous call.
     */
    public int getAmplitude() {
        // Copy first, then clear, so the caller gets the peak that run() built up and the next
        // call starts from zero.
        int value = amplitude;
        amplitude = 0;
        return value;
    }

    /**
     * Stops recording and completes the WAV header.
     *
     * @return the file path, or "" when nothing was recorded
     */
    public String stop() {
        // Clearing the flag ends run's loop once the current read returns; the join lets its
        // finally block write the header before the path is handed out. After two seconds the
        // method goes on even if the thread has not finished.
        recording = false;
        Thread t = thread;
        thread = null;
        if (t != null) {
            try {
                t.join(2000);
            } catch (InterruptedException ignored) {
            }
        }
        // No audio bytes, e.g. stop right after start, a recorder that failed to initialize, or a
        // pause that lasted the whole time, deletes the file and returns the empty string.
        if (dataLength == 0 || !file.exists()) {
            file.delete();
            return "";
        }
        return file.getAbsolutePath();
    }

    @Override
    public void run() {
        AudioRecord audioRecord = null;
        RandomAccessFile out = null;
        // Reset for each run so a restarted recorder counts only this session; the file is
        // truncated below for the same reason.
        dataLength = 0;
        try {
            int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // Bytes in 20 ms: 8000 / 1000 = 8 samples per ms, times 2 bytes, times 20 ms = 320
            // bytes.
            int frameBytes = SAMPLE_RATE / 1000 * 2 * 20;
            // The buffer holds at least four 20 ms frames (1280 bytes), or the platform minimum if
            // that is larger.
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, frameBytes * 4));
            // Construction can succeed without a usable device; returning here leaves out null, so
            // no file is created.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                ClientSingleton.toLog(LOG_TAG, "recorder is not initialized");
                return;
            }
            out = new RandomAccessFile(file, "rw");
            out.setLength(0);
            // Zero bytes reserve the header, so audio starts at offset 44; writeHeader overwrites
            // them at the end.
            out.write(new byte[HEADER_SIZE]);
            byte[] buffer = new byte[frameBytes];
            audioRecord.startRecording();
            while (recording) {
                int n = audioRecord.read(buffer, 0, buffer.length);
                // AudioRecord returns zero or a negative error code when it has nothing; such
                // reads are skipped after a 20 ms wait instead of being written.
                if (n <= 0) {
                    Thread.sleep(20);
                    continue;
                }
                // While paused the frame is still read, which keeps the recorder's buffer drained,
                // but it is neither measured nor written.
                if (paused) {
                    continue;
                }
                int max = 0;
                for (int i = 0; i + 1 < n; i += 2) {
                    // Builds a signed little-endian 16-bit sample: the low byte is masked so its
                    // sign does not spread, while the high byte carries the sign.
                    int s = Math.abs((short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8)));
                    if (s > max) {
                        max = s;
                    }
                }
                // Keeps the highest peak across frames until getAmplitude() reads and clears it.
                if (max > amplitude) {
                    amplitude = max;
                }
                out.write(buffer, 0, n);
                dataLength += n;
            }
        } catch (Exception e) {
            ClientSingleton.toLog(LOG_TAG, "record error " + e);
        } finally {
            if (audioRecord != null) {
                try {
                    // stop() can throw when recording never started; the catch lets release() run
                    // anyway.
                    audioRecord.stop();
                } catch (Exception ignored) {
                }
                audioRecord.release();
            }
            if (out != null) {
                try {
                    // The header is written even after an exception, using the byte count reached
                    // so far, so a partial recording is still a readable WAV.
                    writeHeader(out, dataLength);
                    out.close();
                } catch (IOException e) {
                    ClientSingleton.toLog(LOG_TAG, "header error " + e);
                }
            }
        }
    }

    /**
     * RandomAccessFile writes big-endian, so each numeric field is byte-reversed into the
     * little-endian order WAV uses.
     */
    private static void writeHeader(RandomAccessFile out, long dataLength) throws IOException {
        // 8000 samples per second times 2 bytes = 16000 bytes per second.
        int byteRate = SAMPLE_RATE * 2;
        out.seek(0);
        out.writeBytes("RIFF");
        // The RIFF size counts everything after this field: 36 header bytes plus the data, e.g.
        // 16000 data bytes give 16036.
        out.writeInt(Integer.reverseBytes((int) (dataLength + 36)));
        out.writeBytes("WAVE");
        out.writeBytes("fmt ");
        // fmt chunk size 16, then format 1 (PCM) and 1 channel.
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(SAMPLE_RATE));
        out.writeInt(Integer.reverseBytes(byteRate));
        // Block align of 2 bytes (one 16-bit mono sample), then 16 bits per sample.
        out.writeShort(Short.reverseBytes((short) 2));
        out.writeShort(Short.reverseBytes((short) 16));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes((int) dataLength));
    }
}
