/*
 * Makes TCP channels run over TLS: createSocket connects with the default SSL socket factory,
 * completes the handshake before returning, and checks the peer certificate against the host name.
 */
package com.smile.telephony.sip.stack;

import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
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
        SSLParameters params = socket.getSSLParameters();
        boolean identified = true;
        try {
            // Asking for HTTPS endpoint identification makes the handshake itself fail when the
            // certificate does not name the host.
            params.setEndpointIdentificationAlgorithm("HTTPS");
            socket.setSSLParameters(params);
        } catch (NoSuchMethodError e) {
            // Android before API 24 lacks it: the host name is checked after the handshake.
            identified = false;
        }
        socket.startHandshake();
        // Without that, the default HTTPS host name verifier checks the session after the
        // handshake, and a mismatch closes the socket.
        if (!identified && !HttpsURLConnection.getDefaultHostnameVerifier().verify(inetAddress.getHostName(), socket.getSession())) {
            socket.close();
            throw new SSLPeerUnverifiedException("Certificate does not match " + inetAddress.getHostName());
        }
        return socket;
    }
}
