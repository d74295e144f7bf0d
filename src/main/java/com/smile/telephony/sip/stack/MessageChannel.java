package com.smile.telephony.sip.stack;

import com.smile.telephony.sip.message.Message;

import java.io.IOException;
import java.net.InetAddress;

/**
 * A connection to one peer that messages are sent on.
 */
public interface MessageChannel {

    /**
     * Queue a message for sending
     */
    void sendMessage(Message message) throws IOException;

    InetAddress getPeerAddress();

    int getPeerPort();

    void close();
}
