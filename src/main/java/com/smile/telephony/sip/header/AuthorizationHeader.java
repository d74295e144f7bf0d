/*
 * Holds the credentials a client sends in answer to a challenge. For Basic this is one Base64
 * token. For Digest and other schemes it is comma-separated name=value pairs kept in the inherited
 * parameter map. Parsing cuts the scheme at the first space, then either keeps the rest whole or
 * splits it at commas outside quotes, lowercasing the names and unquoting the values. The setters
 * write to the same map, and getValue prints it back in insertion order, quoting every value
 * except algorithm, qop and nc.
 */
package com.smile.telephony.sip.header;

import java.text.ParseException;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

/**
 * The Authorization (or Proxy-Authorization) header: Basic credentials or a Digest answer.
 */
public class AuthorizationHeader extends Header {

    private String scheme;
    private String basic;
    /**
     * Kept beside the "username" parameter: parse and setUsername update both, and setPassword
     * reads this field.
     */
    private String username;

    public AuthorizationHeader(String name, String scheme) {
        super(name);
        this.scheme = scheme;
    }

    public AuthorizationHeader(String name) {
        super(name);
    }

    protected void parse(String text) throws ParseException {
        text = text.trim();
        int sp = text.indexOf(' ');
        // A value with no space, such as "Digest" alone, carries no credentials and is rejected.
        if (sp == -1) {
            throw new ParseException("Bad " + name + ": " + text, 0);
        }
        scheme = text.substring(0, sp);
        String rest = text.substring(sp + 1).trim();
        // Basic credentials are stored as given, still encoded, and no parameters are read from
        // them.
        if (scheme.equalsIgnoreCase("Basic")) {
            basic = rest;
            return;
        }
        List parts = split(rest, ',');
        for (int i = 0; i < parts.size(); i++) {
            String p = ((String) parts.get(i)).trim();
            int eq = p.indexOf('=');
            // Items without '=' are skipped.
            if (eq != -1) {
                params.put(p.substring(0, eq).trim().toLowerCase(), unquote(p.substring(eq + 1).trim()));
            }
        }
        // Read from the map after the loop, so a Digest answer with no username leaves this field
        // null.
        username = getParameter("username");
    }

    public String getScheme() {
        return scheme;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
        setParameter("username", username);
    }

    /**
     * Basic scheme: the credentials are user:password in Base64
     */
    public void setPassword(String password) {
        try {
            // The username must be set before this call, because it is part of the encoded text:
            // user "alice" with password "x" encodes "alice:x".
            basic = Base64.getEncoder().encodeToString((username + ":" + password).getBytes("UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new InternalError(e.toString());
        }
    }

    public void setRealm(String realm) {
        setParameter("realm", realm);
    }

    public String getRealm() {
        return getParameter("realm");
    }

    public void setNonce(String nonce) {
        setParameter("nonce", nonce);
    }

    public String getNonce() {
        return getParameter("nonce");
    }

    public void setURI(String uri) {
        setParameter("uri", uri);
    }

    public String getURI() {
        return getParameter("uri");
    }

    public void setResponse(String response) {
        setParameter("response", response);
    }

    public String getResponse() {
        return getParameter("response");
    }

    public void setAlgorithm(String algorithm) {
        setParameter("algorithm", algorithm);
    }

    public void setOpaque(String opaque) {
        setParameter("opaque", opaque);
    }

    public void setQop(String qop) {
        setParameter("qop", qop);
    }

    public String getQop() {
        return getParameter("qop");
    }

    public void setCNonce(String cnonce) {
        setParameter("cnonce", cnonce);
    }

    public String getCNonce() {
        return getParameter("cnonce");
    }

    /**
     * The nonce count is written as 8 hex digits: 1 gives nc=00000001
     */
    public void setNonceCount(int nc) {
        setParameter("nc", String.format("%08x", nc));
    }

    public String getNonceCount() {
        return getParameter("nc");
    }

    public String getValue() {
        // Basic prints only the stored token; the parameter map is not written.
        if ("Basic".equalsIgnoreCase(scheme)) {
            return scheme + " " + basic;
        }
        StringBuilder sb = new StringBuilder(scheme);
        String sep = " ";
        for (Iterator it = params.keySet().iterator(); it.hasNext();) {
            String k = (String) it.next();
            String v = (String) params.get(k);
            // Algorithm, qop and nc are tokens; the other values are quoted strings.
            boolean token = k.equals("algorithm") || k.equals("qop") || k.equals("nc");
            // A quoted key whose value is null prints as an empty quoted string.
            sb.append(sep).append(k).append('=').append(token ? v : quote(v == null ? "" : v));
            sep = ", ";
        }
        return sb.toString();
    }
}
