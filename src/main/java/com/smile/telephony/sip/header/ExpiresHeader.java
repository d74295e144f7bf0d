/*
 * Expires as a number header whose parsing and printing come from IntHeader; a new header holds 0
 * unless it is given a value.
 */
package com.smile.telephony.sip.header;

/**
 * The Expires header
 */
public class ExpiresHeader extends IntHeader {

    public ExpiresHeader() {
        super("Expires", 0);
    }

    public ExpiresHeader(int value) {
        super("Expires", value);
    }

    public int getExpires() {
        return number;
    }

    public void setExpires(int value) {
        number = value;
    }
}
