/*
 * Holds a non-SIP URI as its scheme and the text after the colon, and rebuilds "scheme:body" when
 * printed. Equality and hashing both work on that rebuilt text with case ignored, so "TEL:+1"
 * equals "tel:+1" and both give the same hash.
 */
package com.smile.telephony.sip.address;

/**
 * A URI of any scheme, such as "tel:+12125551234". SIP URIs are SipURI.
 */
public class URI implements Cloneable {

    protected String scheme;

    /**
     * The text after "scheme:"
     */
    private String body;

    protected URI() {
    }

    public URI(String scheme, String body) {
        this.scheme = scheme;
        this.body = body;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public boolean isSipURI() {
        return false;
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    public boolean equals(Object obj) {
        // The comparison goes through toString on both sides, so a subclass is compared by its own
        // printed form; hashCode lowercases the same text, which keeps equal URIs hashing alike.
        return obj instanceof URI && toString().equalsIgnoreCase(obj.toString());
    }

    public int hashCode() {
        return toString().toLowerCase().hashCode();
    }

    public String toString() {
        return scheme + ":" + body;
    }
}
