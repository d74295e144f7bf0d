/*
 * Carries one received request to its listener together with the server transaction that must send
 * its responses; both are set in the constructor and only read afterwards.
 */
package com.smile.telephony.sip.stack;

import com.smile.telephony.sip.message.Request;

import java.util.EventObject;

/**
 * A request that arrived, with the server transaction that answers it.
 */
public class RequestEvent extends EventObject {

    private ServerTransaction serverTransaction;
    private Request request;

    public RequestEvent(Object source, ServerTransaction serverTransaction, Request request) {
        super(source);
        this.serverTransaction = serverTransaction;
        this.request = request;
    }

    public Request getRequest() {
        return request;
    }

    public ServerTransaction getServerTransaction() {
        return serverTransaction;
    }
}
