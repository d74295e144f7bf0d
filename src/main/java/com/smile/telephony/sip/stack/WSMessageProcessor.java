package com.smile.telephony.sip.stack;

/**
 * SIP over WS (RFC 7118) is not carried by this stack: a channel cannot be made.
 */
public class WSMessageProcessor implements MessageProcessor {

    public WSMessageProcessor(SipStack sipStack, int port) {
    }

    public MessageChannel getMessageChannel(Hop hop, boolean createNew, String userAgent) {
        throw new UnsupportedOperationException("SIP over WS is not supported");
    }

    public void dispose() {
    }
}
