/*
 * Owns one datagram socket on the given port and a daemon thread that reads from it; each
 * non-blank datagram is parsed as one message and handed to a new SipMessageHandler thread with
 * the channel of its sender. Channels are cached in a table keyed by address and port, shared by
 * the receive loop and outgoing lookups, so a reply to a peer reuses the channel its request
 * arrived on. dispose stops the loop by closing the socket.
 */
package com.smile.telephony.sip.stack;

import com.smile.telephony.sip.message.Message;
import com.smile.telephony.sip.message.Request;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Hashtable;

/**
 * UDP message processor: one datagram socket on the stack's port sends and receives all
 * messages; a datagram holds one message.
 */
public class UDPMessageProcessor implements MessageProcessor, Runnable {

    private SipStack sipStack;
    private DatagramSocket socket;
    private Hashtable channels = new Hashtable();
    private boolean running = true;

    public UDPMessageProcessor(SipStack sipStack, int port) throws Exception {
        this.sipStack = sipStack;
        socket = new DatagramSocket(port);
        Thread t = new Thread(this, "UDPMessageProcessor-" + port);
        t.setDaemon(true);
        t.start();
    }

    DatagramSocket getSocket() {
        return socket;
    }

    public MessageChannel getMessageChannel(Hop hop, boolean createNew, String userAgent) throws Exception {
        // The host name is resolved on every call, so a name and its numeric address give the same
        // key.
        return getMessageChannel(InetAddress.getByName(hop.getHost()), hop.getPort(), createNew);
    }

    private MessageChannel getMessageChannel(InetAddress address, int port, boolean createNew) {
        String key = address.getHostAddress() + ":" + port;
        MessageChannel channel = (MessageChannel) channels.get(key);
        if (channel == null && createNew) {
            channel = new UDPMessageChannel(this, address, port);
            channels.put(key, channel);
        }
        return channel;
    }

    void removeMessageChannel(UDPMessageChannel channel) {
        channels.remove(channel.getPeerAddress().getHostAddress() + ":" + channel.getPeerPort());
    }

    public void dispose() {
        // Clearing running first lets the receive loop treat the exception from the closed socket
        // as shutdown and skip logging it.
        running = false;
        channels.clear();
        socket.close();
    }

    public void run() {
        // Each datagram is decoded into a new string before the next receive, so reusing one 64
        // KiB buffer loses nothing.
        byte[] buf = new byte[65536];
        while (running) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
                if (text.trim().length() == 0) {
                    // An empty datagram is a keep-alive.
                    continue;
                }
                Message message = Message.parseMessage(text);
                if (message instanceof Request) {
                    ((Request) message).setReceived(packet.getAddress().getHostAddress(), packet.getPort());
                }
                MessageChannel channel = getMessageChannel(packet.getAddress(), packet.getPort(), true);
                new Thread(new SipMessageHandler(message, channel, sipStack)).start();
            } catch (Exception ex) {
                if (running) {
                    sipStack.log("UDP receive: " + ex);
                }
            }
        }
    }
}
