/*
 * Reply-To as an address header; all parsing and printing come from AddressHeader.
 */
package com.smile.telephony.sip.header;

/**
 * The Reply-To header
 */
public class ReplyToHeader extends AddressHeader {

    public ReplyToHeader() {
        super("Reply-To");
    }
}
