/*
 * Holds the CSeq pair of a sequence number and a method name, parsed from text like "101 INVITE"
 * and printed back as the number, a space and the method.
 */
package com.smile.telephony.sip.header;

import java.text.ParseException;

/**
 * The CSeq header: sequence number and method
 */
public class CSeqHeader extends Header {

    private int seq;
    private String method;

    public CSeqHeader() {
        super("CSeq");
    }

    public CSeqHeader(int seq, String method) {
        super("CSeq");
        this.seq = seq;
        this.method = method;
    }

    protected void parse(String text) throws ParseException {
        String[] parts = text.trim().split("\\s+");
        // Exactly two whitespace-separated fields are accepted; a missing method or any extra
        // words fail.
        if (parts.length != 2) {
            throw new ParseException("Bad CSeq: " + text, 0);
        }
        try {
            seq = Integer.parseInt(parts[0]);
        } catch (NumberFormatException e) {
            throw new ParseException("Bad CSeq: " + text, 0);
        }
        // The method is uppercased when parsed, so "1 invite" reads as INVITE, while setMethod
        // stores its argument unchanged.
        method = parts[1].toUpperCase();
    }

    public int getSequenceNumber() {
        return seq;
    }

    public void setSequenceNumber(int seq) {
        this.seq = seq;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getValue() {
        return seq + " " + method;
    }
}
