/*
 * Record-Route as an address header; all parsing and printing come from AddressHeader.
 */
package com.smile.telephony.sip.header;

/**
 * The Record-Route header
 */
public class RecordRouteHeader extends AddressHeader {

    public RecordRouteHeader() {
        super("Record-Route");
    }
}
