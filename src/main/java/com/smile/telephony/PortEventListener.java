package com.smile.telephony;

/**
 * Handles the calls of a port. processEvent runs on the port's own thread, for as long as the
 * call lasts; when it returns the port is disconnected and waits for the next call.
 */
public interface PortEventListener {

    /**
     * @param status 1: a call came in on the port (or its user dialed); 2: another port connected
     * this one (an outgoing call was answered, or a routed call was taken)
     */
    void processEvent(int status);
}
