package smile.util;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Application wide log store. Every line goes through MyLogger, which prints it and, once
 * started, appends it to LOG_FILE.
 */
public class ResourceStore {

    /**
     * The log file. The application points it into its own files directory at start; until then
     * it lies in the temporary directory. Callers also use it as a lock.
     */
    public static File LOG_FILE = new File(System.getProperty("java.io.tmpdir"), "smile-log.txt");

    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");

    private static String stamp() {
        synchronized (TIME_FORMAT) {
            return TIME_FORMAT.format(new Date());
        }
    }

    /**
     * Log a line of text
     *
     * @param text the text
     */
    public static void toLog(String text) {
        MyLogger.getInstance().log(stamp() + " " + text);
    }

    /**
     * Log a line of text of a named log, such as a SIP stack log
     *
     * @param logname the log name
     * @param text the text
     */
    public static void toLog(String logname, String text) {
        MyLogger.getInstance().log(stamp() + " [" + logname + "] " + text);
    }

    /**
     * Log a system event, such as a registration step
     *
     * @param text the text
     */
    public static void syslog(String text) {
        MyLogger.getInstance().log(stamp() + " SYS " + text);
    }

    /**
     * Log an error
     *
     * @param text the error text
     */
    public static void error(String text) {
        MyLogger.getInstance().error(stamp() + " ERROR " + text);
    }

    /**
     * Log an error with its stack trace
     *
     * @param text the error text
     * @param t the cause
     */
    public static void error(String text, Throwable t) {
        StringWriter sw = new StringWriter();
        if (t != null) {
            t.printStackTrace(new PrintWriter(sw));
        }
        MyLogger.getInstance().error(stamp() + " ERROR " + text + ": " + sw);
    }

    /**
     * Take the log written so far for sending. The log file is moved aside and the returned file
     * belongs to the caller, who deletes it once sent; logging goes on in a new LOG_FILE.
     *
     * @return the log file or null when nothing is logged
     */
    public static File getLog() {
        File log = LOG_FILE;
        synchronized (log) {
            MyLogger.getInstance().flush();
            if (!log.exists() || log.length() == 0) {
                return null;
            }
            File f = new File(log.getPath() + "." + System.currentTimeMillis());
            if (!log.renameTo(f)) {
                return null;
            }
            return f;
        }
    }
}
