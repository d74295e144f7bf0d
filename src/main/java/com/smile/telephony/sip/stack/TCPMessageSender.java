/*
 * Writes one TCP channel's messages from a daemon thread started in the constructor, so add only
 * enqueues and returns, and messages go out in the order added. add and cancel wake the writer
 * through this object's monitor.
 */
package com.smile.telephony.sip.stack;

import com.smile.telephony.sip.message.Message;

import java.util.LinkedList;

/**
 * Writes the messages of a TCP channel in order, on its own thread, so that senders never block
 * on the socket. A write error closes the channel.
 */
public class TCPMessageSender implements Runnable {

    private final LinkedList queue = new LinkedList();
    private TCPMessageChannel channel;
    private boolean cancelled;

    public TCPMessageSender(TCPMessageChannel channel) {
        this.channel = channel;
        Thread t = new Thread(this, "TCPMessageSender");
        t.setDaemon(true);
        t.start();
    }

    public synchronized void add(Message message) {
        queue.addLast(message);
        notifyAll();
    }

    public synchronized void cancel() {
        cancelled = true;
        queue.clear();
        notifyAll();
    }

    public void run() {
        while (true) {
            Message message;
            synchronized (this) {
                while (queue.isEmpty() && !cancelled) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (cancelled) {
                    return;
                }
                message = (Message) queue.removeFirst();
            }
            // The write happens outside the lock so add never waits on the socket; a failed write
            // closes the channel and ends the thread, so anything still queued is never sent.
            try {
                channel.send(message);
            } catch (Exception ex) {
                channel.close();
                return;
            }
        }
    }
}
