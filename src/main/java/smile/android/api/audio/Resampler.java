package smile.android.api.audio;

/**
 * Converts 16-bit little-endian mono PCM from one rate to another by linear interpolation. The
 * position between buffers is kept, so a stream cut into buffers of any size resamples as one
 * piece. The factor is output rate / input rate, e.g. 8000.0 / 44100 when going down to 8 kHz.
 */
public class Resampler {

    private final boolean highQuality;
    private final double minFactor;
    private final double maxFactor;

    private double factor;
    /**
     * Input position of the next output sample, relative to the start of the next buffer. It lies
     * in [-1, 0) when the sample falls between the previous buffer's last sample and the first one
     * of the next buffer.
     */
    private double position;
    private int lastSample;
    private boolean hasLast;
    /**
     * State of the low-pass filter used when highQuality is set and the rate goes down.
     */
    private double filtered;

    public Resampler(boolean highQuality, double minFactor, double maxFactor) {
        this.highQuality = highQuality;
        this.minFactor = Math.min(minFactor, maxFactor);
        this.maxFactor = Math.max(minFactor, maxFactor);
        this.factor = this.minFactor;
    }

    /**
     * The factor is kept inside the bounds given to the constructor.
     */
    public void setRate(double factor) {
        if (factor <= 0) {
            return;
        }
        this.factor = Math.max(minFactor, Math.min(maxFactor, factor));
    }

    public double getRate() {
        return factor;
    }

    /**
     * Resamples the first length bytes of data. Returns an empty array when the buffer holds no
     * whole sample.
     */
    public byte[] process16(byte[] data, int length) {
        int n = Math.min(length, data.length) / 2;
        if (n == 0 || factor <= 0) {
            return new byte[0];
        }
        int[] in = new int[n];
        for (int i = 0; i < n; i++) {
            int s = (short) ((data[2 * i] & 0xff) | (data[2 * i + 1] << 8));
            // Going down in rate, a one-pole low-pass keeps the folded-back highs quieter.
            if (highQuality && factor < 1.0) {
                filtered += factor * (s - filtered);
                s = (int) Math.round(filtered);
            }
            in[i] = s;
        }
        double step = 1.0 / factor;
        int capacity = (int) Math.ceil((n - position) * factor) + 2;
        byte[] out = new byte[capacity * 2];
        int count = 0;
        while (position < n - 1 && count < capacity) {
            int a;
            int b;
            double f;
            if (position < 0) {
                a = hasLast ? lastSample : in[0];
                b = in[0];
                f = position + 1;
            } else {
                int i = (int) position;
                a = in[i];
                b = in[i + 1];
                f = position - i;
            }
            int v = (int) Math.round(a + (b - a) * f);
            v = Math.max(-32768, Math.min(32767, v));
            out[2 * count] = (byte) v;
            out[2 * count + 1] = (byte) (v >> 8);
            count++;
            position += step;
        }
        position -= n;
        lastSample = in[n - 1];
        hasLast = true;
        if (count * 2 == out.length) {
            return out;
        }
        byte[] result = new byte[count * 2];
        System.arraycopy(out, 0, result, 0, result.length);
        return result;
    }

    /**
     * Forgets the stream so far; the next buffer starts a new stream.
     */
    public void reset() {
        position = 0;
        lastSample = 0;
        hasLast = false;
        filtered = 0;
    }
}
