package com.smile.telephony.sip.stack;

import com.smile.telephony.sip.message.Response;

import java.util.EventObject;

/**
 * A response that arrived, with the client transaction it belongs to (or null).
 */
public class ResponseEvent extends EventObject {

    private ClientTransaction clientTransaction;
    private Response response;

    public ResponseEvent(Object source, ClientTransaction clientTransaction, Response response) {
        super(source);
        this.clientTransaction = clientTransaction;
        this.response = response;
    }

    public Response getResponse() {
        return response;
    }

    public ClientTransaction getClientTransaction() {
        return clientTransaction;
    }
}
