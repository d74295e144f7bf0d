package com.smile.telephony;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Call progress tones. A tone is written as segments "f1[+f2]/ms" separated by commas, where
 * frequency 0 is silence: "425/1000,0/4000" is a ring back tone. The server may give its own
 * table with setTones.
 */
public class ToneGenerator {

    private static final Map tones = new HashMap();

    static {
        tones.put("Dial", "425/1000");
        tones.put("Ringback", "425/1000,0/4000");
        tones.put("Busy", "425/500,0/500");
        tones.put("Reorder", "425/250,0/250");
        tones.put("SIT Tone", "950/330,1400/330,1800/330,0/1000");
        tones.put("Call Waiting", "425/200,0/200,425/200,0/4000");
    }

    /**
     * Set tones from a list of maps {"name": ..., "tone": "f/ms,..."} or of strings "name=f/ms,..."
     */
    public static void setTones(List list) {
        synchronized (tones) {
            for (int i = 0; i < list.size(); i++) {
                Object o = list.get(i);
                if (o instanceof Map) {
                    Object n = ((Map) o).get("name");
                    Object t = ((Map) o).get("tone");
                    if (n != null && t != null) {
                        tones.put(n.toString(), t.toString());
                    }
                } else if (o != null) {
                    String s = o.toString();
                    int eq = s.indexOf('=');
                    if (eq > 0) {
                        tones.put(s.substring(0, eq).trim(), s.substring(eq + 1).trim());
                    }
                }
            }
        }
    }

    public static String getTone(String name) {
        synchronized (tones) {
            return (String) tones.get(name);
        }
    }

    /**
     * Generate a tone as 16 bit little endian mono PCM
     *
     * @param name the tone name
     * @param sampleRate samples per second
     * @param count how many times the tone's cadence is played
     * @return the samples, or null for an unknown tone
     */
    public static byte[] generate(String name, int sampleRate, int count) {
        String spec = getTone(name);
        if (spec == null) {
            return null;
        }
        String[] segs = spec.split(",");
        int total = 0;
        int[][] parsed = new int[segs.length][];
        for (int i = 0; i < segs.length; i++) {
            String[] p = segs[i].trim().split("/");
            String[] fs = p[0].split("\\+");
            int[] seg = new int[fs.length + 1];
            seg[0] = Integer.parseInt(p[1].trim()) * sampleRate / 1000;
            for (int k = 0; k < fs.length; k++) {
                seg[k + 1] = Integer.parseInt(fs[k].trim());
            }
            parsed[i] = seg;
            total += seg[0];
        }
        byte[] out = new byte[total * 2 * Math.max(count, 1)];
        int pos = 0;
        for (int c = 0; c < Math.max(count, 1); c++) {
            for (int i = 0; i < parsed.length; i++) {
                int[] seg = parsed[i];
                for (int n = 0; n < seg[0]; n++) {
                    double v = 0;
                    for (int k = 1; k < seg.length; k++) {
                        if (seg[k] > 0) {
                            v += Math.sin(2 * Math.PI * seg[k] * n / sampleRate);
                        }
                    }
                    int s = (int) (v / Math.max(1, seg.length - 1) * 8000);
                    out[pos++] = (byte) s;
                    out[pos++] = (byte) (s >> 8);
                }
            }
        }
        return out;
    }
}
