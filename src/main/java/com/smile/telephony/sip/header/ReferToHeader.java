/*
 * Refer-To as an address header; all parsing and printing come from AddressHeader.
 */
package com.smile.telephony.sip.header;

/**
 * The Refer-To header
 */
public class ReferToHeader extends AddressHeader {

    public ReferToHeader() {
        super("Refer-To");
    }
}
