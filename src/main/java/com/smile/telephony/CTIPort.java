package com.smile.telephony;

import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

/**
 * The driver of a port: runs the port's calls on its own thread and connects ports to each
 * other. When a call comes in on the port, or another port connects it, the listener's
 * processEvent runs on that thread; it uses connect, getDigits and disconnect, which block as a
 * telephony script would.
 */
public class CTIPort implements Runnable {

    private final Port port;
    private PortEventListener listener;
    private Thread thread;

    private CallInfo callInfo = new CallInfo();
    private String calledNumber = "";
    private String callingNumber = "";
    private String connectedNumber = "";
    private String connectedPartyNumber = "";
    private String forwardedNumber = "";
    private String originationNumber;
    private int cause;
    private long connectionTime;
    private boolean disconnected = true;
    private String portStatus = "";

    private CTIPort routedPort;
    private CTIPort connecting;
    private boolean reserved;
    private boolean busy;
    private boolean polling;
    private int pendingEvent;
    private boolean mixer;
    private Vector conferencePorts = new Vector();

    private final LinkedList events = new LinkedList();
    private String digitsBuffer = "";
    private String breakDigit = "";

    CTIPort(Port port) {
        this.port = port;
        port.driver = this;
    }

    public Port getPort() {
        return port;
    }

    public String getPortName() {
        return port.getName();
    }

    /**
     * Set the listener of the port's calls; the port starts taking calls
     */
    public synchronized void setPortEventListener(PortEventListener listener) {
        this.listener = listener;
        if (thread == null) {
            thread = new Thread(this, "CTIPort-" + port.getName());
            thread.setDaemon(true);
            thread.start();
        }
    }

    // The methods below run the port's thread.

    synchronized void wakeUp() {
        notifyAll();
    }

    /**
     * Reserve the idle port for an outgoing call made by another port
     */
    synchronized boolean reserve() {
        // A port that only looks for a call (acceptCall does not block) is free once it is done.
        while (polling) {
            try {
                wait();
            } catch (InterruptedException e) {
                return false;
            }
        }
        if (busy || reserved || !disconnected) {
            return false;
        }
        reserved = true;
        return true;
    }

    private synchronized void release() {
        reserved = false;
        notifyAll();
    }

    private int waitForEvent() throws InterruptedException {
        while (true) {
            synchronized (this) {
                if (pendingEvent != 0) {
                    int status = pendingEvent;
                    pendingEvent = 0;
                    busy = true;
                    return status;
                }
                if (reserved) {
                    wait(1000);
                    continue;
                }
                polling = true;
            }
            CallInfo info = null;
            try {
                info = port.acceptCall();
            } finally {
                synchronized (this) {
                    polling = false;
                    busy = info != null;
                    notifyAll();
                }
            }
            synchronized (this) {
                if (info != null) {
                    startCall(info);
                    callingNumber = info.getCallingNumber();
                    calledNumber = info.getCalledNumber();
                    connectedNumber = callingNumber;
                    connectedPartyNumber = callingNumber;
                    return 1;
                }
                if (pendingEvent == 0) {
                    wait(1000);
                }
            }
        }
    }

    private void startCall(CallInfo info) {
        callInfo = info;
        disconnected = false;
        cause = 0;
        connectionTime = 0;
        portStatus = "";
        forwardedNumber = "";
        originationNumber = null;
        digitsBuffer = "";
        breakDigit = "";
        events.clear();
    }

    public void run() {
        while (true) {
            int status;
            try {
                status = waitForEvent();
            } catch (InterruptedException e) {
                return;
            }
            try {
                PortEventListener l = listener;
                if (l != null) {
                    l.processEvent(status);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            boolean open;
            synchronized (this) {
                open = !disconnected || routedPort != null || connecting != null;
            }
            if (open) {
                disconnect();
            }
            synchronized (this) {
                busy = false;
                reserved = false;
                routedPort = null;
                conferencePorts.clear();
                mixer = false;
                calledNumber = "";
                callingNumber = "";
                connectedNumber = "";
                connectedPartyNumber = "";
            }
        }
    }

    // The methods below deal with events.

    synchronized void postEvent(String type, char digit) {
        events.addLast(new Object[] {type, Character.valueOf(digit)});
        notifyAll();
    }

    void remoteDisconnected(int cause) {
        CTIPort other;
        synchronized (this) {
            if (this.cause == 0) {
                this.cause = cause == 0 ? 16 : cause;
            }
            disconnected = true;
            other = connecting;
            postEvent("DISCONNECT", ' ');
        }
        if (other != null) {
            other.port.drop(16);
        }
    }

    void statusChanged(String status) {
        CTIPort peer;
        synchronized (this) {
            portStatus = status;
            peer = routedPort;
        }
        if (peer != null) {
            synchronized (peer) {
                peer.portStatus = status;
                peer.postEvent("TERMINATION", ' ');
            }
        }
    }

    synchronized void partyChanged(String number) {
        connectedNumber = number == null ? "" : number;
        connectedPartyNumber = connectedNumber;
        postEvent("DTMF", '/');
    }

    synchronized void setForwardedNumber(String number) {
        forwardedNumber = number == null ? "" : number;
    }

    // The methods below deal with call control.

    /**
     * Answer the call of the port; the connection time starts only when a party answers (route)
     */
    public void answerCall() {
        port.answer();
        synchronized (this) {
            disconnected = false;
        }
    }

    public String connect(String destination, int timeout, String type, String mask) {
        return connect(destination, timeout, type, mask, null, null);
    }

    public String connect(String destination, int timeout, String type, String mask, String calling) {
        return connect(destination, timeout, type, mask, calling, null);
    }

    /**
     * Connect the port's call: to the port of that name (which rings until its party answers),
     * else, while routed, send the destination as DTMF digits, else dial the destination on a
     * free network port.
     *
     * @param destination a port name or a number
     * @param timeout seconds to wait for the answer
     * @param type "INTERNAL" or "EXTERNAL", or null
     * @param mask break digits, or null
     * @param calling the calling number, null for this port's calling number
     * @param target a routing target, or null
     * @return "VOICE" connected, "BUSY" (see getCause), "NOANSWER", "STOPPED" or "DISCONNECT"
     */
    public String connect(String destination, int timeout, String type, String mask, String calling,
        String target) {
        if (calling == null) {
            calling = callingNumber;
        }
        CTIPort other = ResourceManager.findPort(destination);
        if (other != null && other != this) {
            if (mixer && other.routedPort != null) {
                // In a local conference the party of this port joins the call of the other port,
                // which ends the party's call when it ends; this port is free of it.
                CTIPort party;
                synchronized (this) {
                    party = routedPort;
                    routedPort = null;
                }
                if (party != null) {
                    synchronized (party) {
                        party.routedPort = other;
                    }
                    synchronized (other) {
                        other.conferencePorts.addElement(party);
                    }
                }
                return "VOICE";
            }
            if (!other.reserve()) {
                cause = 17;
                return "BUSY";
            }
            return route(other, calledNumber, calling, timeout, true);
        }
        CTIPort peer = getRoutedPort();
        if (peer != null) {
            peer.port.sendDigits(destination);
            return "VOICE";
        }
        if (isDisconnected()) {
            return "DISCONNECT";
        }
        other = ResourceManager.reserveExternalPort(this);
        if (other == null) {
            cause = 34;
            return "BUSY";
        }
        return route(other, destination, calling, timeout, false);
    }

    /**
     * Place the call on the reserved port and route both ports together when it is answered
     */
    private String route(CTIPort other, String number, String calling, int timeout, boolean local) {
        CallInfo info = new CallInfo(calling, number);
        info.getAttributes().putAll(callInfo.getAttributes());
        info.setAttribute("cti.OffHook", Boolean.valueOf(!local));
        synchronized (this) {
            connecting = disconnected ? null : other;
        }
        if (connecting == null) {
            other.release();
            return "DISCONNECT";
        }
        synchronized (other) {
            other.startCall(info);
            other.callingNumber = calling;
            other.calledNumber = number;
        }
        if (local) {
            port.alert();
        }
        String result;
        try {
            result = other.port.placeCall(number, calling, info, timeout);
        } catch (Throwable t) {
            t.printStackTrace();
            result = "BUSY";
        }
        boolean failed = !"VOICE".equals(result);
        boolean gone;
        synchronized (this) {
            connecting = null;
            gone = disconnected;
            if (failed) {
                cause = other.cause != 0 ? other.cause : "NOANSWER".equals(result) ? 19 : 16;
                forwardedNumber = other.forwardedNumber;
            }
        }
        if (failed || gone) {
            if (!failed) {
                other.port.drop(16);
            }
            synchronized (other) {
                other.disconnected = true;
            }
            other.release();
            return failed ? result : "DISCONNECT";
        }
        if (local) {
            // The call offered on this port is answered now that its party answered.
            port.answer();
        }
        long now = System.currentTimeMillis();
        synchronized (this) {
            disconnected = false;
            routedPort = other;
            connectedNumber = local ? callingNumber : number;
            connectedPartyNumber = connectedNumber;
            if (connectionTime == 0) {
                connectionTime = now;
            }
        }
        synchronized (other) {
            other.routedPort = this;
            other.disconnected = false;
            other.connectedNumber = local ? calling : number;
            other.connectedPartyNumber = other.connectedNumber;
            other.connectionTime = now;
            other.reserved = false;
            other.pendingEvent = 2;
            other.notifyAll();
        }
        return "VOICE";
    }

    /**
     * Send DTMF digits on the port's call
     */
    public void dial(String digits) {
        port.sendDigits(digits);
    }

    /**
     * Wait for digits or call events.
     *
     * @param max digits to collect
     * @param timeout seconds
     * @param mask break digits: one of them ends the collection at once
     * @return "DTMF" (see getDigitsBuffer, getBreakDigit), "DISCONNECT" (the party of this port
     * hung up), "TERMINATION" (the routed port hung up or changed status) or "TIMEOUT"
     */
    public String getDigits(int max, int timeout, String mask) {
        long end = System.currentTimeMillis() + Math.max(timeout, 1) * 1000L;
        synchronized (this) {
            digitsBuffer = "";
            breakDigit = "";
            while (true) {
                if (!events.isEmpty()) {
                    Object[] ev = (Object[]) events.removeFirst();
                    String type = (String) ev[0];
                    if (!type.equals("DTMF")) {
                        return type;
                    }
                    char c = ((Character) ev[1]).charValue();
                    if (mask != null && mask.indexOf(c) != -1 && c != ',') {
                        breakDigit = String.valueOf(c);
                        return "DTMF";
                    }
                    digitsBuffer += c;
                    if (digitsBuffer.length() >= max) {
                        return "DTMF";
                    }
                    continue;
                }
                if (disconnected) {
                    return "DISCONNECT";
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return digitsBuffer.length() > 0 ? "DTMF" : "TIMEOUT";
                }
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    return "TIMEOUT";
                }
            }
        }
    }

    public String getDigitsBuffer() {
        return digitsBuffer;
    }

    public String getBreakDigit() {
        return breakDigit;
    }

    public void disconnect() {
        disconnect(16);
    }

    /**
     * End the port's call; the routed port sees a TERMINATION
     *
     * @param cause the Q.850 cause the party of the port is given (see Port.drop)
     */
    public void disconnect(int cause) {
        CTIPort peer;
        CTIPort other;
        Object[] parties;
        synchronized (this) {
            if (this.cause == 0 || cause != 16) {
                this.cause = cause;
            }
            // The party is given the cause the call failed with, such as 21 for a refused call.
            cause = this.cause;
            peer = routedPort;
            routedPort = null;
            other = connecting;
            disconnected = true;
            parties = conferencePorts.toArray();
            conferencePorts.clear();
            notifyAll();
        }
        if (other != null) {
            other.port.drop(16);
        }
        port.drop(cause);
        if (peer != null) {
            synchronized (peer) {
                if (peer.routedPort == this) {
                    peer.routedPort = null;
                }
                peer.conferencePorts.removeElement(this);
                // A status such as "on hold" belongs to an earlier TERMINATION, not to this one.
                peer.portStatus = "";
                peer.postEvent("TERMINATION", ' ');
            }
        }
        // The parties that joined this port's call leave with it.
        for (int i = 0; i < parties.length; i++) {
            CTIPort party = (CTIPort) parties[i];
            synchronized (party) {
                if (party.routedPort == this) {
                    party.routedPort = null;
                }
                party.portStatus = "";
                party.postEvent("TERMINATION", ' ');
            }
        }
    }

    /**
     * The party of this port's call and the one party that joined it are routed to each other,
     * so that they stay connected when this port leaves the call
     */
    public void bridgeParties() {
        CTIPort peer;
        CTIPort party;
        synchronized (this) {
            if (routedPort == null || conferencePorts.size() != 1) {
                return;
            }
            peer = routedPort;
            party = (CTIPort) conferencePorts.firstElement();
            routedPort = null;
            conferencePorts.clear();
        }
        synchronized (peer) {
            peer.routedPort = party;
        }
        synchronized (party) {
            party.routedPort = peer;
        }
    }

    public synchronized boolean isDisconnected() {
        return disconnected;
    }

    public synchronized boolean isRouted() {
        return routedPort != null;
    }

    public synchronized CTIPort getRoutedPort() {
        return routedPort;
    }

    public synchronized String getRoutedPortName() {
        return routedPort != null ? routedPort.getPortName() : "";
    }

    /**
     * Mix this port's call into a local conference: a following connect to a busy port joins its
     * party instead of ringing it
     *
     * @param mixerName the conference, or null for the port's own
     * @param mode the mixing mode
     */
    public synchronized void routeToMixer(String mixerName, int mode) {
        mixer = true;
    }

    public synchronized Vector getConferencePorts() {
        return new Vector(conferencePorts);
    }

    public synchronized boolean inConference() {
        return !conferencePorts.isEmpty();
    }

    public void playTone(String tone, int count) {
        port.playTone(tone, count);
    }

    public CallInfo getCallInfo() {
        return callInfo;
    }

    /**
     * @return the call's attributes ("cti.CallID", "cti.CallingName", ...)
     */
    public Map getCallProperties() {
        return callInfo.getAttributes();
    }

    public String getCalledNumber() {
        return calledNumber;
    }

    public void setCalledNumber(String number) {
        calledNumber = number == null ? "" : number;
    }

    public String getCallingNumber() {
        return callingNumber;
    }

    public String getConnectedNumber() {
        return connectedNumber;
    }

    public String getConnectedPartyNumber() {
        return connectedPartyNumber;
    }

    public String getForwardedNumber() {
        return forwardedNumber;
    }

    public synchronized void setOriginationNumber(String number) {
        originationNumber = number;
    }

    public synchronized String getOriginationNumber() {
        return originationNumber;
    }

    public synchronized int getCause() {
        return cause;
    }

    /**
     * The cause of a connect result: 0 for VOICE, 19 for NOANSWER, else the port's cause
     */
    public synchronized int getCause(String result) {
        if ("VOICE".equals(result)) {
            return 0;
        }
        if ("NOANSWER".equals(result)) {
            return 19;
        }
        return cause;
    }

    public synchronized void setCause(int cause) {
        this.cause = cause;
    }

    /**
     * @return the time the call was connected in milliseconds, 0 when it never was
     */
    public synchronized long getConnectionTime() {
        return connectionTime;
    }

    /**
     * @return "" or the status the call changed to, such as "on hold" or "resumed"
     */
    public synchronized String getPortStatus() {
        return portStatus;
    }

    public String toString() {
        return "CTIPort[" + port.getName() + "]";
    }
}
