package com.smile.telephony.sip.stack;

import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;

/**
 * The server side of a transaction: takes a request, passes it to the endpoint once and sends
 * its responses back on the channel it came on.
 */
public class ServerTransaction extends Transaction {

    /**
     * The transaction is in the stack's table
     */
    public boolean isMapped;

    /**
     * The request was passed to the endpoint
     */
    public boolean toListener;

    private Response lastResponse;

    /**
     * processRequest has taken the request of this transaction
     */
    private boolean processed;

    public ServerTransaction(SipStack stack, MessageChannel messageChannel, Request request) {
        super(stack, messageChannel, request);
        state = request.getMethod().equals("INVITE") ? PROCEEDING : TRYING;
    }

    /**
     * Mark the transaction as kept in the stack's table
     */
    public void map() {
        isMapped = true;
    }

    public Response getLastResponse() {
        return lastResponse;
    }

    /**
     * Process a request that matched this transaction, or that starts it
     *
     * @param request the request
     * @param dialog the dialog of the request or null
     */
    public void processRequest(Request request, Dialog dialog) {
        String method = request.getMethod();
        String myMethod = this.request.getMethod();

        if (request != this.request && myMethod.equals("INVITE") && method.equals("CANCEL")) {
            // A CANCEL of this INVITE gets a transaction of its own.
            ServerTransaction tx = stack.createServerTransaction(messageChannel, request);
            tx.processRequest(request, null);
            return;
        }

        if (request != this.request && myMethod.equals("INVITE") && method.equals("ACK")) {
            // The ACK of a failed answer ends the INVITE transaction; the ACK of a 2xx goes on.
            synchronized (this) {
                if (lastResponse != null && lastResponse.getStatusCode() >= 300) {
                    state = CONFIRMED;
                    linger(isReliable() ? 1 : LINGER_TICKS / 8);
                    return;
                }
            }
            ServerTransaction tx = stack.createServerTransaction(messageChannel, request);
            tx.processRequest(request, dialog != null ? dialog : this.dialog);
            return;
        }

        if (processed && method.equals(myMethod)) {
            // A retransmission: the last answer is sent again.
            Response last = lastResponse;
            if (last != null) {
                try {
                    messageChannel.sendMessage(last);
                } catch (Exception ex) {
                    stack.log("retransmit: " + ex);
                }
            }
            return;
        }

        if (!isMapped) {
            stack.addTransaction(this);
        }
        if (dialog != null) {
            setDialog(dialog);
            if (!method.equals("ACK") && request.getCSeq().getSequenceNumber() > dialog.getRemoteSequenceNumber()) {
                dialog.setRemoteSequenceNumber(request.getCSeq().getSequenceNumber());
            }
        } else if (method.equals("INVITE") && request.getTo().getTag() == null) {
            // A new call: its dialog gets its id when a response gives the To tag.
            stack.createDialog(this);
        }
        toListener = true;
        processed = true;

        if (method.equals("ACK")) {
            state = TERMINATED;
            linger(1);
        }
        stack.processRequest(this, request);
    }

    /**
     * Send a response of this transaction
     */
    public void sendResponse(Response response) throws Exception {
        int status = response.getStatusCode();
        synchronized (this) {
            lastResponse = response;
            if (dialog != null && status > 100) {
                if (dialog.getFirstTransaction() == this) {
                    dialog.responseSent(response);
                } else if (status >= 200 && request.getMethod().equals("BYE")) {
                    dialog.setState(Dialog.TERMINATED);
                }
            }
            if (status < 200) {
                state = PROCEEDING;
            } else if (isInviteTransaction()) {
                // The transaction is kept to match the ACK (and a late CANCEL).
                state = status < 300 ? TERMINATED : COMPLETED;
                linger(LINGER_TICKS);
            } else {
                state = COMPLETED;
                linger(isReliable() ? 1 : LINGER_TICKS / 8);
            }
        }
        messageChannel.sendMessage(response);
        startTransactionTimer();
    }
}
