package com.smile.telephony.sip.header;

/**
 * The Contact header
 */
public class ContactHeader extends AddressHeader {

    public ContactHeader() {
        super("Contact");
    }

    /**
     * @return the expires parameter in seconds, or -1 when there is none
     */
    public int getExpires() {
        String s = getParameter("expires");
        if (s == null) {
            return -1;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public void setExpires(int expires) {
        setParameter("expires", String.valueOf(expires));
    }
}
