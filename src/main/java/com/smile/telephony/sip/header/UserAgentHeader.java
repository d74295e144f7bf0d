/*
 * Holds the User-Agent header, empty or carrying a product string given at construction.
 */
package com.smile.telephony.sip.header;

/**
 * The User-Agent header
 */
public class UserAgentHeader extends Header {

    public UserAgentHeader() {
        super("User-Agent");
    }

    public UserAgentHeader(String product) {
        super("User-Agent", product);
    }
}
