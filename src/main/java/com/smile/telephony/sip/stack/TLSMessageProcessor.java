package com.smile.telephony.sip.stack;

import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * TLS message processor: TCP channels over TLS sockets
 */
public class TLSMessageProcessor extends TCPMessageProcessor {

    public TLSMessageProcessor(SipStack sipStack, int port) throws Exception {
        super(sipStack, port);
    }

    protected Socket createSocket(InetAddress inetAddress, int port) throws Exception {
        SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(inetAddress, port);
        socket.startHandshake();
        return socket;
    }
}
