package com.smile.telephony;

/**
 * A line that carries one call at a time, such as a SIP channel or a local phone line. A port
 * is driven by its CTIPort (see ResourceManager.addPort), which calls the methods below and
 * takes the events the port reports.
 */
public abstract class Port {

    protected String name;
    protected int state;
    protected MediaEndpoint endpoint;
    CTIPort driver;

    public Port(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the state; the numbers are defined by each type of port
     */
    public int getState() {
        return state;
    }

    public MediaEndpoint getEndpoint() {
        return endpoint;
    }

    void setEndpoint(MediaEndpoint endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * @return the driver of this port, or null before ResourceManager.addPort
     */
    public CTIPort getDriver() {
        return driver;
    }

    /**
     * @return true for a port to the network (a trunk), which CTIPort.connect uses to dial a
     * number that is no port name
     */
    public boolean isExternal() {
        return false;
    }

    // The methods below are called by the driver.

    /**
     * Take an incoming call that waits for this port, without blocking.
     *
     * @return the call, or null when there is none
     */
    protected abstract CallInfo acceptCall();

    /**
     * Tell the caller of an accepted call that its call is being offered on (ringing)
     */
    protected void alert() {
    }

    /**
     * Answer the accepted call
     */
    protected abstract void answer();

    /**
     * Call a party and wait until it answers, refuses or timeout seconds pass.
     *
     * @param number the number called (for a local line being rung: the number the caller dialed)
     * @param calling the calling party
     * @param info the call's attributes
     * @param timeout seconds
     * @return "VOICE" answered, "BUSY" refused (the cause is set with setCause), "NOANSWER",
     * or "STOPPED" when drop() ended the attempt
     */
    protected abstract String placeCall(String number, String calling, CallInfo info, int timeout);

    /**
     * End the call, whatever its phase
     *
     * @param cause the Q.850 cause: 16 normal, 17 busy, 19 no answer, 21 rejected, 23 redirected
     * (to the driver's origination number)
     */
    protected abstract void drop(int cause);

    /**
     * Send DTMF digits to the remote party
     */
    protected void sendDigits(String digits) {
    }

    /**
     * Play a tone, such as "Reorder" or "SIT Tone", count times to the party of this port
     */
    protected void playTone(String tone, int count) {
    }

    // The methods below report events to the driver.

    /**
     * A DTMF digit (or a marker character) came from the party of this port
     */
    protected void digitReceived(char digit) {
        CTIPort d = driver;
        if (d != null) {
            d.postEvent("DTMF", digit);
        }
    }

    /**
     * The party of this port ended the call
     */
    protected void callEnded(int cause) {
        CTIPort d = driver;
        if (d != null) {
            d.remoteDisconnected(cause);
        }
    }

    /**
     * The call's status changed, such as "on hold" or "resumed"; the routed port sees a
     * TERMINATION with this status
     */
    protected void statusChanged(String status) {
        CTIPort d = driver;
        if (d != null) {
            d.statusChanged(status);
        }
    }

    /**
     * The party of the port's call changed to number (such as after a transfer); the driver
     * reports it as the '/' marker
     */
    protected void partyChanged(String number) {
        CTIPort d = driver;
        if (d != null) {
            d.partyChanged(number);
        }
    }

    /**
     * A call waits for the port: wake the drivers to take it
     */
    protected void incomingCall() {
        ResourceManager.wakeAll();
    }

    /**
     * Set the cause of a failed placeCall
     */
    protected void setCause(int cause) {
        CTIPort d = driver;
        if (d != null) {
            d.setCause(cause);
        }
    }

    /**
     * Set the number a refused placeCall was forwarded to
     */
    protected void setForwardedNumber(String number) {
        CTIPort d = driver;
        if (d != null) {
            d.setForwardedNumber(number);
        }
    }

    public String toString() {
        return getClass().getSimpleName() + "[" + name + " state=" + state + "]";
    }
}
