/*
 * Turns text into Address and URI objects, or builds them from parts. createAddress(String) splits
 * off an optional display name and the bracketed URI. It then hands the URI text to createURI,
 * which sends sip: and sips: to SipURI.parse and wraps any other scheme in a plain URI.
 */
package com.smile.telephony.sip.address;

import java.text.ParseException;

/**
 * Creates addresses and URIs.
 */
public class AddressFactory {

    public AddressFactory() {
    }

    /**
     * Parse an address: "sip:a@b", "<sip:a@b>" or "Name" <sip:a@b>
     */
    public Address createAddress(String text) throws ParseException {
        Address address = new Address();
        // The display name is everything before the first '<', and the URI runs to the first '>'
        // after it; text after that '>' is dropped. Example: "\"Bob\" <sip:b@pbx>" gives name Bob
        // and URI sip:b@pbx.
        text = text.trim();
        int lt = text.indexOf('<');
        if (lt != -1) {
            int gt = text.indexOf('>', lt);
            if (gt == -1) {
                throw new ParseException("Missing '>' in address: " + text, lt);
            }
            String name = text.substring(0, lt).trim();
            // Quotes are stripped and escapes undone only when the name is quoted at both ends; an
            // unquoted name is kept as written.
            if (name.startsWith("\"") && name.endsWith("\"") && name.length() >= 2) {
                name = name.substring(1, name.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
            }
            if (name.length() > 0) {
                address.setDisplayName(name);
            }
            address.setURI(createURI(text.substring(lt + 1, gt)));
        } else {
            address.setURI(createURI(text));
        }
        return address;
    }

    public Address createAddress(URI uri) {
        Address address = new Address();
        address.setURI(uri);
        return address;
    }

    public Address createAddress(String displayName, URI uri) {
        Address address = new Address();
        address.setDisplayName(displayName);
        address.setURI(uri);
        return address;
    }

    /**
     * Parse a URI; sip: and sips: give a SipURI.
     */
    public URI createURI(String text) throws ParseException {
        text = text.trim();
        int colon = text.indexOf(':');
        // Zero means an empty scheme, as in ":x"; -1 means there is no colon at all.
        if (colon <= 0) {
            throw new ParseException("Not a URI: " + text, 0);
        }
        String scheme = text.substring(0, colon).toLowerCase();
        if (scheme.equals("sip") || scheme.equals("sips")) {
            return SipURI.parse(text);
        }
        return new URI(scheme, text.substring(colon + 1));
    }

    /**
     * Create a SIP URI
     *
     * @param user the user, null or empty for none
     * @param host the host, optionally with ":port"
     */
    public SipURI createSipURI(String user, String host) throws ParseException {
        SipURI uri = new SipURI();
        // An empty user is left null so that toString writes no "@".
        if (user != null && user.length() > 0) {
            uri.setUser(user);
        }
        uri.setHostPort(host);
        return uri;
    }
}
