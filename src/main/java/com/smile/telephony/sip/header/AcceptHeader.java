package com.smile.telephony.sip.header;

/**
 * The Accept header (its first media type)
 */
public class AcceptHeader extends ContentTypeHeader {

    public AcceptHeader() {
        super("Accept");
    }
}
