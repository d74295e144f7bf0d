package com.smile.telephony;

import smile.util.MimeMessage;

/**
 * Receives what a telephony device reports: instant messages and their answers, registration
 * changes and incoming calls.
 */
public interface DeviceListener {

    /**
     * An instant message arrived
     *
     * @return the SIP status to answer with: 200 taken, 100 answered later, 0 not taken
     */
    int processMessage(MimeMessage message);

    /**
     * A message sent with the given call id was answered with code
     */
    boolean processResponse(String callid, int code);

    /**
     * A message sent with the given call id got no answer
     */
    boolean processTimeout(String callid);

    /**
     * A registration is up; id is "key/number" where key is the registration key
     */
    void onRegistrationFound(String id);

    /**
     * A registration is lost; id as for onRegistrationFound, null when the device exited
     */
    boolean onRegistrationLost(String id);

    /**
     * An incoming call waits for a port
     */
    void incomingCallPresent();

    /**
     * An incoming call ended before a port took it
     */
    void incomingCallLost(CallInfo info);

    /**
     * An outgoing call was answered by the remote side
     */
    void incomingCallRemoteAnswer();
}
