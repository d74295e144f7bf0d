package com.smile.telephony.sip.stack;

import com.smile.telephony.sip.header.CSeqHeader;
import com.smile.telephony.sip.header.Header;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;

import java.util.ArrayList;
import java.util.ListIterator;

/**
 * The client side of a transaction: sends a request and takes its responses. A failed INVITE
 * (final answer of 300 and up) is acknowledged here; the ACK of a 2xx belongs to the dialog.
 */
public class ClientTransaction extends Transaction {

    private Response lastResponse;
    private boolean finalReceived;
    private int sendTicks;
    private int interval = 1;

    public ClientTransaction(SipStack stack, MessageChannel messageChannel, Request request) {
        super(stack, messageChannel, request);
        state = request.getMethod().equals("INVITE") ? CALLING : TRYING;
    }

    /**
     * Send the request; without a final answer in 32 seconds the transaction times out.
     */
    public void sendRequest() throws Exception {
        messageChannel.sendMessage(request);
        if (request.getMethod().equals("ACK")) {
            state = TERMINATED;
            stack.removeTransaction(this);
            return;
        }
        if (timeoutTicks == -1 && state != TERMINATED) {
            timeoutTicks = TIMEOUT_TICKS;
        }
        startTransactionTimer();
    }

    public Response getLastResponse() {
        return lastResponse;
    }

    /**
     * Take a response of this transaction and pass it on to the endpoint
     */
    public void processResponse(Response response, MessageChannel channel) {
        int status = response.getStatusCode();
        boolean invite = isInviteTransaction();
        synchronized (this) {
            if (finalReceived && status >= 200) {
                // A retransmitted final answer: a failed INVITE is acknowledged again.
                if (invite && status >= 300) {
                    sendAck(response);
                }
                // A repeated 2xx of an INVITE goes on to the dialog, which sends its ACK again.
                if (!invite || status >= 300) {
                    return;
                }
            }
            lastResponse = response;
            if (status < 200) {
                if (state != TERMINATED) {
                    state = PROCEEDING;
                }
                // A call may ring for long; the port keeps its own time limit.
                if (invite) {
                    timeoutTicks = -1;
                }
            } else {
                finalReceived = true;
                timeoutTicks = -1;
                if (invite && status >= 300) {
                    state = COMPLETED;
                    sendAck(response);
                    linger(LINGER_TICKS);
                } else if (invite) {
                    state = TERMINATED;
                    linger(LINGER_TICKS);
                } else {
                    state = COMPLETED;
                    linger(isReliable() ? 1 : LINGER_TICKS / 8);
                }
            }
        }
        if (dialog != null && invite && dialog.getFirstTransaction() == this) {
            dialog.processResponse(response);
        } else if (dialog != null && status >= 200 && request.getMethod().equals("BYE")) {
            dialog.setState(Dialog.TERMINATED);
        }
        stack.processResponse(this, response);
    }

    /**
     * ACK a failed INVITE: same Request-URI, Via branch, From, Call-ID and Route as the INVITE,
     * the To of the response
     */
    private void sendAck(Response response) {
        try {
            ArrayList via = new ArrayList();
            via.add(request.getTopmostVia().clone());
            CSeqHeader cseq = new CSeqHeader(request.getCSeq().getSequenceNumber(), "ACK");
            Request ack = new Request(request.getRequestURI(), "ACK",
                (com.smile.telephony.sip.header.CallIdHeader) request.getHeader("Call-ID"), cseq,
                request.getFrom(), response.getTo(), via,
                (com.smile.telephony.sip.header.MaxForwardsHeader) request.getHeader("Max-Forwards"));
            for (ListIterator it = request.getHeaders("Route"); it.hasNext();) {
                ack.addHeader((Header) it.next());
            }
            messageChannel.sendMessage(ack);
        } catch (Exception ex) {
            stack.log("ACK: " + ex);
        }
    }

    protected void onTimeout() {
        if (dialog != null && dialog.getState() == Dialog.EARLY) {
            dialog.setState(Dialog.TERMINATED);
        }
        stack.processTimeout(this);
    }

    /**
     * Over UDP the request is sent again after 1, 2, 4 ... ticks until an answer comes
     */
    protected void retransmit() throws Exception {
        if (isReliable() || (state != CALLING && state != TRYING)) {
            return;
        }
        if (++sendTicks >= interval) {
            sendTicks = 0;
            interval = Math.min(interval * 2, 8);
            messageChannel.sendMessage(request);
        }
    }
}
