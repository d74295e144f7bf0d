/*
 * Route as an address header; all parsing and printing come from AddressHeader.
 */
package com.smile.telephony.sip.header;

/**
 * The Route header
 */
public class RouteHeader extends AddressHeader {

    public RouteHeader() {
        super("Route");
    }
}
