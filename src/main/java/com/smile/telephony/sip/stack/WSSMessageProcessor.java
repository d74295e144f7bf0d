package com.smile.telephony.sip.stack;

/**
 * SIP over WSS (RFC 7118) is not carried by this stack: a channel cannot be made.
 */
public class WSSMessageProcessor implements MessageProcessor {

    public WSSMessageProcessor(SipStack sipStack, int port) {
    }

    public MessageChannel getMessageChannel(Hop hop, boolean createNew, String userAgent) {
        throw new UnsupportedOperationException("SIP over WSS is not supported");
    }

    public void dispose() {
    }
}
