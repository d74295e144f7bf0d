/*
 * Call-ID header kept as plain text; getCallId returns the stored value unchanged.
 */
package com.smile.telephony.sip.header;

/**
 * The Call-ID header
 */
public class CallIdHeader extends Header {

    public CallIdHeader() {
        super("Call-ID");
    }

    public CallIdHeader(String callId) {
        super("Call-ID", callId);
    }

    public String getCallId() {
        return value;
    }
}
