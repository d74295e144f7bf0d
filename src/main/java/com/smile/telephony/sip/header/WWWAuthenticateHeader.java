/*
 * Parses and writes an authentication challenge made of a scheme word followed by comma-separated
 * name=value pairs. parse stores the pairs in the inherited parameter map with lower-cased names,
 * and the getters read the usual digest fields from that map. getValue rebuilds the text from the
 * scheme and the map.
 */
package com.smile.telephony.sip.header;

import java.text.ParseException;
import java.util.List;

/**
 * The WWW-Authenticate header: a challenge such as
 * Digest realm="smile", nonce="...", algorithm=MD5, qop="auth"
 */
public class WWWAuthenticateHeader extends Header {

    /**
     * Holds the whole text when it has no space, and otherwise the text before the first space.
     */
    protected String scheme;

    public WWWAuthenticateHeader() {
        super("WWW-Authenticate");
    }

    /**
     * Lets a subclass reuse this parsing and encoding under another header name.
     */
    protected WWWAuthenticateHeader(String name) {
        super(name);
    }

    protected void parse(String text) throws ParseException {
        text = text.trim();
        int sp = text.indexOf(' ');
        if (sp == -1) {
            scheme = text;
            return;
        }
        scheme = text.substring(0, sp);
        List parts = split(text.substring(sp + 1), ',');
        for (int i = 0; i < parts.size(); i++) {
            String p = ((String) parts.get(i)).trim();
            int eq = p.indexOf('=');
            if (eq == -1) {
                // A bare token such as "stale" is kept as a name with a null value, and empty
                // pieces are dropped.
                if (p.length() > 0) {
                    params.put(p.toLowerCase(), null);
                }
            } else {
                params.put(p.substring(0, eq).trim().toLowerCase(), unquote(p.substring(eq + 1).trim()));
            }
        }
    }

    public String getScheme() {
        return scheme;
    }

    public String getRealm() {
        return getParameter("realm");
    }

    public String getNonce() {
        return getParameter("nonce");
    }

    public String getOpaque() {
        return getParameter("opaque");
    }

    public String getQop() {
        return getParameter("qop");
    }

    public String getAlgorithm() {
        return getParameter("algorithm");
    }

    public String getValue() {
        StringBuilder sb = new StringBuilder(scheme);
        String sep = " ";
        for (java.util.Iterator it = params.keySet().iterator(); it.hasNext();) {
            String k = (String) it.next();
            String v = (String) params.get(k);
            sb.append(sep).append(k);
            if (v != null) {
                // algorithm and stale are written unquoted, other values are quoted, and null
                // values give just the name.
                sb.append('=').append(k.equals("algorithm") || k.equals("stale") ? v : quote(v));
            }
            sep = ", ";
        }
        return sb.toString();
    }
}
