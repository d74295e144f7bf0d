/*
 * Drives two SIP endpoints registered at a local StandInServer through calls from alice to bob.
 * Each test runs alice's placeCall on a separate thread and reads its result string ("VOICE",
 * "STOPPED", "BUSY") from the Future. Meanwhile the test thread plays bob through bobPort
 * (acceptCall, alert, answer) and checks the requests bob's port recorded. setUp registers both
 * endpoints before adding their ports. tearDown stops the executor first, then closes both
 * endpoints and the server. The last test parses an SDP body directly, without any call.
 */
package com.smile.telephony.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.smile.telephony.CallInfo;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;
import com.smile.telephony.sip.stack.ServerTransaction;

import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.server.StandInServer;

/**
 * alice calls bob through the stand-in: INVITE, 180, 200, ACK and BYE; and a call that alice
 * cancels while it rings.
 */
public class CallTest {

    /**
     * A SIP port that notes the requests of its call
     */
    static class Port extends SipPort {
        /**
         * Holds the method names of the requests this port handled, in arrival order, as Strings.
         * A name is added only after the response has been chosen, so a test polling this queue
         * sees a request once the port has dealt with it.
         */
        final LinkedBlockingQueue requests = new LinkedBlockingQueue();
        /** INVITEs in the call get a 401, as from a party whose password the caller lacks */
        volatile boolean challenge;

        Port(String name) {
            super(name);
        }

        public Response processRequest(Request request, ServerTransaction transaction) throws Exception {
            // With challenge set, an INVITE is answered with a 401 here and never reaches
            // SipPort's own handling. Every other method, and every INVITE when challenge is
            // false, goes to the superclass.
            Response response = challenge && request.getMethod().equals("INVITE") ? challenge(request)
                : super.processRequest(request, transaction);
            requests.add(request.getMethod());
            return response;
        }
    }

    /**
     * 401 Unauthorized with a digest challenge
     */
    static Response challenge(Request request) throws Exception {
        Response response = request.createResponse(401);
        // The nonce comes from System.nanoTime, so each challenge carries a different nonce.
        response.addHeader(SipEndpoint.sipHeaderFactory.createHeader("WWW-Authenticate",
            "Digest realm=\"bob\", nonce=\"" + System.nanoTime() + "\", algorithm=MD5"));
        return response;
    }

    private StandInServer server;
    private SipEndpoint alice;
    private SipEndpoint bob;
    private SipTestSupport.Listener bobListener = new SipTestSupport.Listener();
    private Port alicePort = new Port("a1");
    private Port bobPort = new Port("b1");
    /**
     * Uses a single thread because only one call is placed per test. shutdownNow in tearDown
     * interrupts a placeCall that is still running.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
        alice = SipTestSupport.register(server.getPort(), "alice", "alice-pass", new SipTestSupport.Listener());
        bob = SipTestSupport.register(server.getPort(), "bob", "bob-pass", bobListener);
        alice.addPort(alicePort);
        bob.addPort(bobPort);
    }

    @After
    public void tearDown() {
        executor.shutdownNow();
        SipTestSupport.close(alice);
        SipTestSupport.close(bob);
        server.stop();
    }

    private Future call() {
        return executor.submit(new Callable() {
            public Object call() {
                return alicePort.placeCall("bob", "alice", new CallInfo(), 20);
            }
        });
    }

    /**
     * bob takes the offered call and rings
     */
    private void ring() throws Exception {
        // Waits for the "present" entry the listener queues when the call is offered, so
        // acceptCall has a call to take.
        assertNotNull(bobListener.calls.poll(10, TimeUnit.SECONDS));
        CallInfo info = bobPort.acceptCall();
        assertNotNull(info);
        assertEquals("alice", info.getCallingNumber());
        bobPort.alert();
        // Alice's port reaching ALERTING confirms that bob's alert crossed back to the caller.
        waitForState(alicePort, SipPort.ALERTING);
    }

    private static void waitForState(SipPort port, int state) throws Exception {
        // Polls every 100 ms for at most 100 rounds, about 10 seconds, then asserts. A state that
        // is never reached fails and reports the last state seen.
        for (int i = 0; i < 100 && port.getState() != state; i++) {
            Thread.sleep(100);
        }
        assertEquals(state, port.getState());
    }

    @Test
    public void answerAndHangUp() throws Exception {
        Future result = call();
        ring();
        bobPort.answer();
        assertEquals("VOICE", result.get(10, TimeUnit.SECONDS));
        // After the answer, the head of bob's request queue must be the ACK for the 200.
        assertEquals("ACK", bobPort.requests.poll(10, TimeUnit.SECONDS));
        assertNotNull(alicePort.getCall().getRemoteSDPInfo());

        // Alice hangs up an answered call, which reaches bob as a BYE. Bob's port must then return
        // to IDLE.
        alicePort.drop(16);
        assertEquals("BYE", bobPort.requests.poll(10, TimeUnit.SECONDS));
        waitForState(bobPort, SipPort.IDLE);
    }

    @Test
    public void cancelBeforeAnswer() throws Exception {
        Future result = call();
        ring();
        // Alice drops while the call is still ringing, before any answer. This reaches bob as a
        // CANCEL, and placeCall ends with "STOPPED".
        alicePort.drop(16);
        assertEquals("STOPPED", result.get(10, TimeUnit.SECONDS));
        assertEquals("CANCEL", bobPort.requests.poll(10, TimeUnit.SECONDS));
        assertEquals(SipPort.IDLE, bobPort.getState());
        // Nothing more may reach bob's port within a second after the CANCEL.
        assertTrue(bobPort.requests.poll(1, TimeUnit.SECONDS) == null);
    }

    /** bob challenges every INVITE: alice retries once with credentials, then the call fails. */
    @Test
    public void challengeAnsweredOnce() throws Exception {
        // From here on, bob's port answers every INVITE it processes with a 401.
        bobPort.challenge = true;
        Future result = call();
        assertNotNull(bobListener.calls.poll(10, TimeUnit.SECONDS));
        assertNotNull(bobPort.acceptCall());
        SipCall c = bobPort.getCall();
        ((ServerTransaction) c.getTransaction()).sendResponse(challenge(c.getRequest()));
        // Waits up to about 10 seconds for placeCall to finish. The extra second after that gives
        // any further INVITE time to arrive and be counted.
        for (int i = 0; i < 100 && !result.isDone(); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(1000);
        // The first INVITE was offered to bob's port; only the authorised retry came after it.
        assertEquals(1, Collections.frequency(bobPort.requests, "INVITE"));
        // The authorised retry was challenged inside Port and was never offered to bob's listener
        // as a new call.
        assertTrue(bobListener.calls.isEmpty());
        // After the second 401, alice gives up and placeCall reports "BUSY".
        assertEquals("BUSY", result.get(1, TimeUnit.SECONDS));
    }

    /** A media line may give its port with a count ("49170/2"): the call still gets its port. */
    @Test
    public void answerWithPortCount() {
        SdpInfo sdp = SdpInfo.parse(("v=0\r\no=bob 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
                + "m=audio 49170/2 RTP/AVP 0\r\n").getBytes());
        // For "m=audio 49170/2", getPort returns the 49170 before the slash; the count after it
        // does not change the port.
        assertEquals(49170, sdp.getPort());
    }
}
