/*
 * Represents one UDP peer; it holds no socket of its own, so each message is encoded and sent as
 * one datagram on the processor's shared socket, and close only drops the channel from the
 * processor's table.
 */
package com.smile.telephony.sip.stack;

import com.smile.telephony.sip.message.Message;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * The UDP peer at one address and port
 */
public class UDPMessageChannel implements MessageChannel {

    private UDPMessageProcessor processor;
    private InetAddress peerAddress;
    private int peerPort;

    UDPMessageChannel(UDPMessageProcessor processor, InetAddress peerAddress, int peerPort) {
        this.processor = processor;
        this.peerAddress = peerAddress;
        this.peerPort = peerPort;
    }

    public void sendMessage(Message message) throws IOException {
        byte[] bytes = message.encodeAsBytes();
        // There is no queue or retry here: a send failure reaches the caller as an IOException.
        processor.getSocket().send(new DatagramPacket(bytes, bytes.length, peerAddress, peerPort));
    }

    public InetAddress getPeerAddress() {
        return peerAddress;
    }

    public int getPeerPort() {
        return peerPort;
    }

    public void close() {
        processor.removeMessageChannel(this);
    }
}
