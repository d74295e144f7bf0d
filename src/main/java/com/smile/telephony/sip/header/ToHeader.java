/*
 * To as an address header with a tag parameter; setting the tag to null removes the parameter
 * rather than storing null.
 */
package com.smile.telephony.sip.header;

/**
 * The To header
 */
public class ToHeader extends AddressHeader {

    public ToHeader() {
        super("To");
    }

    public String getTag() {
        return getParameter("tag");
    }

    public void setTag(String tag) {
        if (tag == null) {
            removeParameter("tag");
        } else {
            setParameter("tag", tag);
        }
    }
}
