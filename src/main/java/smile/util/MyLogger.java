/*
 * Keeps one lazily made instance. log prints each line and, after startLogger, queues it under the
 * instance lock and wakes the daemon thread. run waits while the queue is empty, then calls flush,
 * which takes a snapshot of the queue and clears it under the lock. It then appends the lines to
 * ResourceStore.LOG_FILE outside that lock, so loggers never wait on disk writes. error also asks
 * the linked ServiceManager to send the log.
 */
package smile.util;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import smile.cti.client.ServiceManager;

/**
 * The log writer. Lines are printed at once; after startLogger() they are also appended to
 * ResourceStore.LOG_FILE by a background thread. An error asks the linked ServiceManager to send
 * the log.
 */
public class MyLogger implements Runnable {

    private static MyLogger instance;

    private final List queue = new ArrayList();
    private Thread thread;
    private ServiceManager serviceManager;

    public static synchronized MyLogger getInstance() {
        if (instance == null) {
            instance = new MyLogger();
        }
        return instance;
    }

    private MyLogger() {
    }

    /**
     * Start writing the log file
     */
    public synchronized void startLogger() {
        // A second call does nothing, so there is at most one writer thread.
        if (thread != null) {
            return;
        }
        thread = new Thread(this, "MyLogger");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Link the service manager that sends the log file
     */
    public void setServiceManager(ServiceManager serviceManager) {
        this.serviceManager = serviceManager;
    }

    public void log(String line) {
        System.out.println(line);
        synchronized (this) {
            // Before startLogger the line is only printed and not queued, so nothing builds up
            // without a consumer.
            if (thread != null) {
                queue.add(line);
                notifyAll();
            }
        }
    }

    public void error(String line) {
        log(line);
        // Read once into a local, so a concurrent setServiceManager(null) cannot land between the
        // check and the call.
        ServiceManager sm = serviceManager;
        if (sm != null) {
            try {
                sm.sendLogFile();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Write out the lines queued so far
     */
    public void flush() {
        List lines;
        synchronized (this) {
            if (queue.isEmpty()) {
                return;
            }
            // The copy and clear happen under the lock; the write below runs after it is released.
            lines = new ArrayList(queue);
            queue.clear();
        }
        write(lines);
    }

    private void write(List lines) {
        // Locks the same File object that ResourceStore.getLog holds while it flushes and renames,
        // so a rename cannot fall inside an append.
        synchronized (ResourceStore.LOG_FILE) {
            try {
                // Opened in append mode for each batch; after getLog moves the file away, the next
                // write creates a new one.
                OutputStream os = new FileOutputStream(ResourceStore.LOG_FILE, true);
                try {
                    for (int i = 0; i < lines.size(); i++) {
                        os.write((lines.get(i) + "\n").getBytes("UTF-8"));
                    }
                } finally {
                    os.close();
                }
            } catch (Exception e) {
                // Goes to stderr rather than log(), which would queue another line for this same
                // writer.
                System.err.println("MyLogger: " + e);
            }
        }
    }

    public void run() {
        while (true) {
            synchronized (this) {
                while (queue.isEmpty()) {
                    try {
                        // An interrupt ends the writer thread.
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            flush();
        }
    }
}
