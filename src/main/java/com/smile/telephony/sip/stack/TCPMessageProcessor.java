package com.smile.telephony.sip.stack;

import java.net.InetAddress;
import java.net.Socket;
import java.util.Hashtable;

/**
 * TCP message processor
 *
 */
public class TCPMessageProcessor implements MessageProcessor {

    /**
     * Sip stack reference.
     */
    protected SipStack sipStack;

    /**
     * Message channels by host:port key.
     */
    private Hashtable channels;

    /**
     * Constructor
     *
     * @param sipStack the stack
     */
    public TCPMessageProcessor(SipStack sipStack, int port) throws Exception {
        this.sipStack = sipStack;
        channels = new Hashtable();
    }

    /**
     * Dispose processor
     */
    public void dispose() {
        channels.clear();
    }

    /**
     * Create a socket.
     */
    protected Socket createSocket(InetAddress inetAddress, int port) throws Exception {
        return new Socket(inetAddress, port);
    }

    /**
     * Get the message channel to the hop, creating it if requested
     */
    public MessageChannel getMessageChannel(Hop hop, boolean createNew, String userAgent) throws Exception {
        String key = hop.getHost() + ":" + hop.getPort();
        MessageChannel messageChannel = (MessageChannel) channels.get(key);
        if (messageChannel == null && createNew) {
            InetAddress inetAddress = InetAddress.getByName(hop.getHost());
            // Create an channel
            messageChannel = new TCPMessageChannel(createSocket(inetAddress, hop.getPort()), this, sipStack);
            // Put to channel table
            channels.put(key, messageChannel);
            // Check for IP address key and put to channel table too if differs
            String ipaddrKey = inetAddress.getHostAddress() + ":" + hop.getPort();
            if (!key.equals(ipaddrKey)) {
                channels.put(ipaddrKey, messageChannel);
            }
        }
        return messageChannel;
    }

    /**
     * Removes a TCP channel from the message processor
     */
    protected void removeMessageChannel(TCPMessageChannel messageChannel) {
        // Only this channel's entries go: a newer channel to the same peer (a new sign-in) stays.
        channels.values().removeIf(c -> c == messageChannel);
    }

    /**
     * Removes a TCP host from the message processor
     */
    private void removeMessageChannel(InetAddress inetAddress,
                                      int port) {
        String key = inetAddress.getHostAddress() + ":" + port;
        channels.remove(key);
        String hostKey = inetAddress.getHostName() + ":" + port;
        if (!key.equals(hostKey)) {
            channels.remove(hostKey);
        }
    }
}
