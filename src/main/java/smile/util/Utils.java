package smile.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Timer;

/**
 * Small shared helpers: timer, random numbers and ids, phone number normalization.
 */
public class Utils {

    private static final SecureRandom random = new SecureRandom();
    private static Timer timer;
    private static String terminalId;

    /**
     * The shared timer of the application; its thread is a daemon.
     */
    public static synchronized Timer getTimer() {
        if (timer == null) {
            timer = new Timer("Utils-Timer", true);
        }
        return timer;
    }

    public static int intRandom() {
        return random.nextInt();
    }

    /**
     * Random number from min to max, both included.
     */
    public static int intRandom(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    public static long longRandom() {
        return random.nextLong();
    }

    /**
     * A globally unique id that starts with the given time, as 16 + 16 hex digits.
     */
    public static String generateGUID(long time) {
        return String.format("%016x%016x", time, random.nextLong());
    }

    /**
     * A new random call id.
     */
    public static String createCallId() {
        return Long.toHexString(System.currentTimeMillis()) + Long.toHexString(random.nextLong());
    }

    public static String encodeBase64String(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Random key of the given size in bits.
     */
    public static byte[] generateCryptoKey(int bits) {
        byte[] key = new byte[bits / 8];
        random.nextBytes(key);
        return key;
    }

    /**
     * The id of this terminal. It is made once and kept in the file .terminal_id of the user's
     * home directory, so it stays the same across runs.
     */
    public static synchronized String getTerminalId() {
        if (terminalId != null) {
            return terminalId;
        }
        File f = new File(System.getProperty("user.home"), ".terminal_id");
        try {
            if (f.exists()) {
                InputStream is = new FileInputStream(f);
                try {
                    byte[] buf = new byte[(int) f.length()];
                    int n = 0;
                    while (n < buf.length) {
                        int r = is.read(buf, n, buf.length - n);
                        if (r == -1) {
                            break;
                        }
                        n += r;
                    }
                    String id = new String(buf, 0, n, "UTF-8").trim();
                    if (id.length() > 0) {
                        terminalId = id;
                        return terminalId;
                    }
                } finally {
                    is.close();
                }
            }
        } catch (Exception e) {
            ResourceStore.toLog("getTerminalId: " + e);
        }
        terminalId = generateGUID(System.currentTimeMillis());
        try {
            OutputStream os = new FileOutputStream(f);
            try {
                os.write(terminalId.getBytes("UTF-8"));
            } finally {
                os.close();
            }
        } catch (Exception e) {
            ResourceStore.toLog("getTerminalId: " + e);
        }
        return terminalId;
    }

    /**
     * Copy a file
     *
     * @return true when the whole file was copied
     */
    public static boolean copyFile(File from, File to) {
        try {
            InputStream is = new FileInputStream(from);
            try {
                OutputStream os = new FileOutputStream(to);
                try {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = is.read(buf)) != -1) {
                        os.write(buf, 0, n);
                    }
                } finally {
                    os.close();
                }
            } finally {
                is.close();
            }
            return true;
        } catch (Exception e) {
            ResourceStore.toLog("copyFile " + from + " -> " + to + ": " + e);
            return false;
        }
    }

    /**
     * Strip a phone number of everything but digits, '*' and '#', keeping a leading '+'.
     * A null number gives an empty string. Example: "+1 (212) 555-12-34" gives "+12125551234".
     */
    public static String normalizePhoneNumber(String number) {
        if (number == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        String s = number.trim();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isDigit(c) || c == '*' || c == '#' || c == '+' && sb.length() == 0) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Normalize a phone number into international form for the given country (ISO code such as
     * "US", or a calling code such as "1"). Short numbers (extensions, up to 6 digits) and
     * numbers with '*' or '#' stay as they are. Example: "044 123 45 67" with "UA" gives
     * "+380441234567"; "00441234567890" gives "+441234567890". A name with letters (a line name
     * such as "line2", a user name) is no number and stays as it is.
     */
    public static String normalizePhoneNumber(String number, String countryCode) {
        if (number != null && number.chars().anyMatch(Character::isLetter)) {
            return number;
        }
        String n = normalizePhoneNumber(number);
        if (n.startsWith("+") || n.indexOf('*') != -1 || n.indexOf('#') != -1 || n.length() <= 6) {
            return n;
        }
        if (n.startsWith("00")) {
            return "+" + n.substring(2);
        }
        String prefix = CountryCodes.getCallingCode(countryCode);
        if (prefix == null) {
            return n;
        }
        if (n.startsWith("0")) {
            return "+" + prefix + n.substring(1);
        }
        if (n.startsWith(prefix) && n.length() > 10) {
            return "+" + n;
        }
        return "+" + prefix + n;
    }
}
