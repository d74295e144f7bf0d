package com.smile.telephony.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.server.StandInServer;

/**
 * REGISTER with a digest answer to the stand-in's 401: the right password is taken, a wrong one
 * is refused with 403.
 */
public class RegistrationTest {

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
    public void registerWithPasswordAndRefuseWrongPassword() throws Exception {
        SipEndpoint ep = SipTestSupport.register(server.getPort(), "alice", "alice-pass", new SipTestSupport.Listener());
        assertEquals("alice", ep.getRegisteredUsername());
        assertEquals("alice@127.0.0.1:" + server.getPort(), ep.getRegistrationId());
        SipTestSupport.close(ep);

        try {
            SipTestSupport.register(server.getPort(), "bob", "wrong", new SipTestSupport.Listener());
            fail("a wrong password was taken");
        } catch (Exception e) {
            assertEquals("Forbidden", e.getMessage());
        }
    }

    /** A hop without a port is reached on SIP's own port for its transport: 5060 over TCP. */
    @Test
    public void defaultPortOfEachTransport() {
        assertEquals(5060, SipEndpoint.getDefaultPort("TCP"));
        assertEquals(5061, SipEndpoint.getDefaultPort("TLS"));
    }
}
