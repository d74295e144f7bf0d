package com.smile.telephony.audio;

/**
 * Processing of 16 bit little endian mono audio frames: resampling, a DC filter, a noise gate,
 * echo suppression against the played signal, automatic gain control and voice activity
 * detection.
 */
public class SignalProcessor {

    private int frameSize;
    private int sampleRate;
    private int maxRate;

    private int inRate;
    private int outRate;
    private boolean filter;
    private int noiseLevel;
    private int echoDelay = -1;
    private int vad;
    private int agcMode;
    private int agcLevel = 3;
    private int agcGain = 9;

    private double dcIn;
    private double dcOut;
    private double gain = 1.0;
    private double farEnergy;
    private int captureLevel = 128;

    /**
     * @param frameSize samples in a frame at the processing rate
     * @param sampleRate the processing rate
     * @param maxRate the highest device rate
     */
    public static SignalProcessor getInstance(int frameSize, int sampleRate, int maxRate) {
        return new SignalProcessor(frameSize, sampleRate, maxRate);
    }

    private SignalProcessor(int frameSize, int sampleRate, int maxRate) {
        this.frameSize = frameSize;
        this.sampleRate = sampleRate;
        this.maxRate = maxRate;
        this.inRate = sampleRate;
        this.outRate = sampleRate;
    }

    public void setResampler(int inRate, int outRate) {
        this.inRate = inRate;
        this.outRate = outRate;
    }

    /**
     * Turn on the DC (high pass) filter
     */
    public void setFilter() {
        filter = true;
    }

    /**
     * @param level 0 off, 1 to 3 stronger noise gate
     */
    public void setNoiseSuppression(int level) {
        noiseLevel = level;
    }

    /**
     * @param delayMs the delay between playing and capturing, -1 to turn echo suppression off
     */
    public void setEchoCancellation(int delayMs) {
        echoDelay = delayMs;
    }

    /**
     * @param mode 0 off, else frames of silence make process return 0
     */
    public void setVAD(int mode) {
        vad = mode;
    }

    /**
     * @param mode 0 off, 1 adaptive capture level, 2 digital gain
     */
    public void setAGC(int mode) {
        agcMode = mode;
    }

    /**
     * @param level the target level in dB below full scale
     */
    public void setAGCLevel(int level) {
        agcLevel = level;
    }

    /**
     * @param gain the largest gain in dB
     */
    public void setAGCCompressionGain(int gain) {
        agcGain = gain;
    }

    public void reset() {
        dcIn = 0;
        dcOut = 0;
        gain = 1.0;
        farEnergy = 0;
    }

    private static int sample(byte[] b, int i) {
        return (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
    }

    private static void put(byte[] b, int i, double v) {
        int s = (int) Math.max(-32768, Math.min(32767, Math.round(v)));
        b[2 * i] = (byte) s;
        b[2 * i + 1] = (byte) (s >> 8);
    }

    /**
     * Convert in (at the input rate) to out (at the output rate) by linear interpolation
     *
     * @return the samples written to out
     */
    public int resample(byte[] in, byte[] out) {
        int n = in.length / 2;
        int m = Math.min(out.length / 2, (int) ((long) n * outRate / inRate));
        for (int j = 0; j < m; j++) {
            double pos = (double) j * inRate / outRate;
            int i = (int) pos;
            double f = pos - i;
            int a = sample(in, Math.min(i, n - 1));
            int b = sample(in, Math.min(i + 1, n - 1));
            put(out, j, a + (b - a) * f);
        }
        return m;
    }

    /**
     * Take a frame that is being played, for echo suppression
     */
    public void render(byte[] frame) {
        farEnergy = energy(frame);
    }

    private static double energy(byte[] frame) {
        int n = frame.length / 2;
        if (n == 0) {
            return 0;
        }
        double sum = 0;
        for (int i = 0; i < n; i++) {
            double s = sample(frame, i);
            sum += s * s;
        }
        return Math.sqrt(sum / n);
    }

    /**
     * Process a captured frame in place
     *
     * @return 1 for voice, 0 for silence (always 1 with VAD off)
     */
    public int process(byte[] frame) {
        int n = frame.length / 2;
        if (filter) {
            for (int i = 0; i < n; i++) {
                double x = sample(frame, i);
                double y = x - dcIn + 0.995 * dcOut;
                dcIn = x;
                dcOut = y;
                put(frame, i, y);
            }
        }
        double rms = energy(frame);
        // The gate closes below 100, 200 or 400 (of 32768) as the level rises.
        double gate = noiseLevel > 0 ? 50 << noiseLevel : 0;
        boolean voice = rms > Math.max(gate, 150);
        if (echoDelay >= 0 && farEnergy > rms * 2) {
            // The far end dominates: what is captured is mostly its echo.
            scale(frame, 0.1);
            voice = false;
        } else if (gate > 0 && rms < gate) {
            scale(frame, 0.0);
        } else if (agcMode != 0 && rms > 0) {
            double target = 32768 * Math.pow(10, -agcLevel / 20.0);
            double wanted = Math.min(target / rms, Math.pow(10, agcGain / 20.0));
            gain = 0.9 * gain + 0.1 * wanted;
            if (agcMode == 2) {
                scale(frame, gain);
            } else {
                captureLevel = (int) Math.max(1, Math.min(255, gain > 1.05 ? Math.ceil(captureLevel * 1.02) : gain < 0.95 ? Math.floor(captureLevel * 0.98) : captureLevel));
            }
        }
        return vad == 0 || voice ? 1 : 0;
    }

    private static void scale(byte[] frame, double g) {
        int n = frame.length / 2;
        for (int i = 0; i < n; i++) {
            put(frame, i, sample(frame, i) * g);
        }
    }

    /**
     * @return the capture level (0 to 255) that adaptive gain control asks for
     */
    public int getSoundCaptureLevel() {
        return captureLevel;
    }

    public void setSoundCaptureLevel(int level) {
        captureLevel = level;
    }
}
