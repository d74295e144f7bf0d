/*
 * Registers SipEndpoints over TCP at a local server and frees them. It also provides a
 * DeviceListener that turns each callback into an entry in a queue, so tests can poll for it with
 * a timeout. register hands the server address and credentials to the endpoint through property
 * keys named h323.*. A refused password surfaces as an exception from register.
 */
package com.smile.telephony.sip;

import com.smile.telephony.CallInfo;
import com.smile.telephony.DeviceListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import smile.util.MimeMessage;

/**
 * Endpoints registered at the server stand-in, and a listener that queues what it is told.
 */
class SipTestSupport {

    static SipEndpoint register(int serverPort, String user, String password, DeviceListener listener)
        throws Exception {
        SipEndpoint ep = new SipEndpoint("TCP");
        ep.setListener(listener);
        Map props = new HashMap();
        props.put("sip.protocol", "TCP");
        props.put("h323.gatekeeper", "127.0.0.1:" + serverPort);
        props.put("h323.gk_login", user);
        props.put("h323.gk_password", password);
        // Registration happens inside setProperties, which throws when the server refuses. The
        // listener is therefore set before this call.
        ep.setProperties(props);
        return ep;
    }

    /**
     * Drop the registration without unregistering and free the endpoint
     */
    static void close(SipEndpoint ep) {
        // Accepts null, so tearDown still works when setUp failed before an endpoint was assigned.
        if (ep != null) {
            // Passing false drops the registration without sending an unregister; dispose then
            // frees the endpoint.
            ep.cancelRegistration(false);
            ep.dispose();
        }
    }

    /**
     * Queues messages, responses and incoming calls; answers messages with 200
     */
    static class Listener implements DeviceListener {
        /**
         * Incoming MimeMessages, in arrival order.
         */
        final LinkedBlockingQueue messages = new LinkedBlockingQueue();
        /**
         * Response codes and timeouts as text, one entry per callback.
         */
        final LinkedBlockingQueue responses = new LinkedBlockingQueue();
        /**
         * Gets one "present" entry per offered call. The call's details are fetched through the
         * port, not from this queue.
         */
        final LinkedBlockingQueue calls = new LinkedBlockingQueue();

        public int processMessage(MimeMessage message) {
            messages.add(message);
            // Returns 200 for every incoming message.
            return 200;
        }

        public boolean processResponse(String callid, int code) {
            // Records a response as "<callId> <code>", for example "abc 200".
            responses.add(callid + " " + code);
            return true;
        }

        public boolean processTimeout(String callid) {
            // Uses the same queue with "timeout" in place of a code, so a test waiting for a
            // response sees the timeout instead of waiting out its poll.
            responses.add(callid + " timeout");
            return true;
        }

        public void onRegistrationFound(String id) {
        }

        public boolean onRegistrationLost(String id) {
            return true;
        }

        public void incomingCallPresent() {
            calls.add("present");
        }

        public void incomingCallLost(CallInfo info) {
        }

        public void incomingCallRemoteAnswer() {
        }
    }
}
