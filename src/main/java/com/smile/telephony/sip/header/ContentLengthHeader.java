/*
 * Content-Length as a number header whose parsing and printing come from IntHeader; a new header
 * holds 0 unless it is given a length.
 */
package com.smile.telephony.sip.header;

/**
 * The Content-Length header
 */
public class ContentLengthHeader extends IntHeader {

    public ContentLengthHeader() {
        super("Content-Length", 0);
    }

    public ContentLengthHeader(int value) {
        super("Content-Length", value);
    }

    public int getContentLength() {
        return number;
    }

    public void setContentLength(int value) {
        number = value;
    }
}
