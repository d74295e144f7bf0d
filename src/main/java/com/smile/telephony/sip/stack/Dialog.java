package com.smile.telephony.sip.stack;

import com.smile.telephony.sip.address.Address;
import com.smile.telephony.sip.address.SipURI;
import com.smile.telephony.sip.header.Header;
import com.smile.telephony.sip.header.RouteHeader;
import com.smile.telephony.sip.message.Message;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * A SIP dialog: the call leg between two user agents, named by Call-ID, local tag and remote
 * tag. The state numbers are 0 early, 1 confirmed, 2 completed, 3 terminated.
 */
public class Dialog {

    public static final int EARLY = 0;
    public static final int CONFIRMED = 1;
    public static final int COMPLETED = 2;
    public static final int TERMINATED = 3;

    private Transaction firstTransaction;
    private Transaction lastTransaction;
    private SipStack stack;
    private String callId;
    private String localTag;
    private String remoteTag;
    private int remoteSeq;
    private int state = EARLY;
    private boolean server;
    private List routeSet = new ArrayList();
    private boolean routeSetKnown;

    /**
     * Create the dialog of a dialog creating transaction (an INVITE sent or received)
     */
    public Dialog(Transaction transaction) {
        firstTransaction = transaction;
        lastTransaction = transaction;
        transaction.dialog = this;
        server = transaction instanceof ServerTransaction;
        Request request = transaction.getRequest();
        callId = request.getCallId();
        if (server) {
            remoteTag = request.getFrom().getTag();
            remoteSeq = request.getCSeq().getSequenceNumber();
            // The callee keeps the Record-Route set in the order it came.
            setRouteSet(request, false);
        } else {
            localTag = request.getFrom().getTag();
        }
    }

    private void setRouteSet(Message message, boolean reverse) {
        List list = new ArrayList();
        for (ListIterator it = message.getHeaders("Record-Route"); it.hasNext();) {
            Header rr = (Header) it.next();
            RouteHeader route = new RouteHeader();
            route.setAddress((Address) ((com.smile.telephony.sip.header.AddressHeader) rr).getAddress().clone());
            list.add(route);
        }
        if (reverse) {
            Collections.reverse(list);
        }
        routeSet = list;
        routeSetKnown = true;
    }

    public String getDialogId() {
        return callId + ":" + localTag + ":" + remoteTag;
    }

    public String getCallId() {
        return callId;
    }

    public String getLocalTag() {
        return localTag;
    }

    public String getRemoteTag() {
        return remoteTag;
    }

    /**
     * A response of the INVITE that made this (client) dialog: the To tag names the remote
     * side, the first such response gives the route set
     */
    void processResponse(Response response) {
        int status = response.getStatusCode();
        if (status >= 300) {
            if (state == EARLY) {
                setState(TERMINATED);
            }
            return;
        }
        String tag = response.getTo().getTag();
        if (status <= 100 || tag == null) {
            return;
        }
        boolean rekey = remoteTag == null || !tag.equals(remoteTag);
        if (rekey && stack != null) {
            stack.removeDialog(this);
            stack = null;
        }
        remoteTag = tag;
        if (!routeSetKnown || status < 300 && status >= 200 && routeSet.isEmpty()) {
            setRouteSet(response, true);
        }
        if (status >= 200 && state == EARLY) {
            state = CONFIRMED;
        }
        firstTransaction.getStack().putDialog(this);
    }

    /**
     * A response sent by the transaction of this (server) dialog: its To tag is the local tag
     */
    void responseSent(Response response) {
        int status = response.getStatusCode();
        if (status >= 300) {
            setState(TERMINATED);
            return;
        }
        String tag = response.getTo().getTag();
        if (tag != null && localTag == null) {
            localTag = tag;
            firstTransaction.getStack().putDialog(this);
        }
        if (status >= 200 && state == EARLY) {
            state = CONFIRMED;
        }
    }

    public Transaction getFirstTransaction() {
        return firstTransaction;
    }

    public Transaction getLastTransaction() {
        return lastTransaction;
    }

    void setLastTransaction(Transaction transaction) {
        lastTransaction = transaction;
    }

    public int getRemoteSequenceNumber() {
        return remoteSeq;
    }

    public void setRemoteSequenceNumber(int seq) {
        remoteSeq = seq;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        if (state == TERMINATED) {
            firstTransaction.getStack().removeDialog(this);
        }
    }

    public void setStack(SipStack stack) {
        this.stack = stack;
    }

    /**
     * The hop the dialog's first request went to or came from: the peer of its channel
     */
    public Hop getNextHop() {
        MessageChannel channel = firstTransaction.getMessageChannel();
        if (channel == null || channel.getPeerAddress() == null) {
            return null;
        }
        return new Hop(channel.getPeerAddress().getHostAddress(), channel.getPeerPort(),
            firstTransaction.getStack().getTransport());
    }

    /**
     * The route set of in-dialog requests, as copies that may be changed. Without Record-Route
     * in the dialog's messages the dialog stays on the connection it started on: the route
     * is then a loose route to that peer.
     */
    public Iterator getRouteSet() {
        List list = new ArrayList();
        for (int i = 0; i < routeSet.size(); i++) {
            list.add(((RouteHeader) routeSet.get(i)).clone());
        }
        if (list.isEmpty()) {
            Hop hop = getNextHop();
            if (hop != null) {
                SipURI uri = new SipURI();
                uri.setHost(hop.getHost());
                uri.setPort(hop.getPort());
                uri.setTransportParam(hop.getTransport());
                uri.setLrParam();
                Address address = new Address();
                address.setURI(uri);
                RouteHeader route = new RouteHeader();
                route.setAddress(address);
                list.add(route);
            }
        }
        return list.iterator();
    }

    /**
     * Send the ACK of a 2xx answer: it has no transaction of its own
     */
    public void sendAck(Request ack) throws Exception {
        SipStack s = firstTransaction.getStack();
        Hop hop = s.getNextHop(ack);
        if (hop == null) {
            hop = getNextHop();
        }
        MessageChannel channel = s.getMessageChannel(hop);
        channel.sendMessage(ack);
    }

    public String toString() {
        return "Dialog[" + getDialogId() + " state=" + state + "]";
    }
}
