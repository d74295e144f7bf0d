/*
 * Checks the SIP MESSAGE path against a local StandInServer. An endpoint registered as alice sends
 * a JSON command to "cmd" and finds the 200 for its Call-ID in the listener's responses queue. It
 * then receives the server's reply as a MimeMessage from "cmd" in the messages queue. A second
 * test parses a raw request that has no Content-Length header.
 */
package com.smile.telephony.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.smile.telephony.sip.message.Message;

import smile.util.MimeMessage;
import stubs.server.StandInServer;

/**
 * A MESSAGE with a command goes to the server; its reply comes back as a MESSAGE on the same
 * connection.
 */
public class MessageTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void sendCommandAndReceiveReply() throws Exception {
        SipTestSupport.Listener listener = new SipTestSupport.Listener();
        SipEndpoint ep = SipTestSupport.register(server.getPort(), "alice", "alice-pass", listener);

        String body = "{\"command\":\"getProfile\",\"id\":\"7\",\"params\":{}}";
        // body.length() counts chars, which matches the byte count here only because the JSON is
        // plain ASCII.
        String callId = ep.sendMessage(null, "cmd", "alice", body, body.length(), "application", "json");
        assertNotNull(callId);
        // The listener records responses as "<callId> <code>", so this ties the 200 to the Call-ID
        // this send returned.
        assertEquals(callId + " 200", listener.responses.poll(10, TimeUnit.SECONDS));

        MimeMessage reply = (MimeMessage) listener.messages.poll(10, TimeUnit.SECONDS);
        assertNotNull(reply);
        assertEquals("cmd", reply.getSender());
        assertEquals("application/json", reply.getContentType());
        // The endpoint is closed only when every assertion passes; a failure leaves it open.
        SipTestSupport.close(ep);
    }

    /** A datagram may leave out Content-Length: the body is all that follows the blank line. */
    @Test
    public void datagramBodyWithoutContentLength() throws Exception {
        Message message = Message.parseMessage("MESSAGE sip:alice@127.0.0.1 SIP/2.0\r\nCall-ID: 1\r\nCSeq: 1 MESSAGE\r\n"
                + "From: <sip:cmd@127.0.0.1>;tag=1\r\nTo: <sip:alice@127.0.0.1>\r\nVia: SIP/2.0/UDP 127.0.0.1;branch=z9hG4bK1\r\n"
                + "Content-Type: text/plain\r\n\r\nhello");
        // With no Content-Length, the body is the five bytes after "\r\n\r\n", read back as
        // "hello".
        assertEquals("hello", new String(message.getContentBytes(), "UTF-8"));
    }
}
