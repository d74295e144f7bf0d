/*
 * Runs the stack's processing of one received message with its channel; UDPMessageProcessor starts
 * one of these on a new thread per datagram.
 */
package com.smile.telephony.sip.stack;

import com.smile.telephony.sip.message.Message;

/**
 * Hands one received message to the stack, on its own thread.
 */
public class SipMessageHandler implements Runnable {

    private Message message;
    private MessageChannel channel;
    private SipStack stack;

    public SipMessageHandler(Message message, MessageChannel channel, SipStack stack) {
        this.message = message;
        this.channel = channel;
        this.stack = stack;
    }

    public void run() {
        // Failures are logged and printed, not rethrown, so one bad message ends only its own
        // thread.
        try {
            stack.processMessage(message, channel);
        } catch (Exception ex) {
            stack.log("processMessage: " + ex);
            ex.printStackTrace();
        }
    }
}
