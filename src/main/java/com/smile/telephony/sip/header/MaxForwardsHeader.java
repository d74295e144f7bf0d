/*
 * Max-Forwards as a number header whose parsing and printing come from IntHeader; a new header
 * holds 0 unless it is given a count.
 */
package com.smile.telephony.sip.header;

/**
 * The Max-Forwards header
 */
public class MaxForwardsHeader extends IntHeader {

    public MaxForwardsHeader() {
        super("Max-Forwards", 0);
    }

    public MaxForwardsHeader(int value) {
        super("Max-Forwards", value);
    }

    public int getMaxForwards() {
        return number;
    }

    public void setMaxForwards(int value) {
        number = value;
    }
}
