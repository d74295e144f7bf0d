/*
 * Parses, holds and prints sip: and sips: URIs. parse splits the text into headers after the first
 * '?', user info before the last '@', and parameters after the first ';' that follows it; what is
 * left is host and port, which setHostPort splits. Parameter names are stored lowercased, and both
 * maps keep insertion order, so toString writes entries back in the order they were parsed or set.
 * equals compares only scheme, user, host, port and transport, and hashCode uses only host and
 * port.
 */
package com.smile.telephony.sip.address;

import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A sip: or sips: URI: sip:user:password@host:port;param=value?header=value
 */
public class SipURI extends URI {

    private String user;
    private String password;
    private String host;
    /**
     * -1 means no port; toString then writes none and hasPort returns false.
     */
    private int port = -1;
    /**
     * Keys are lowercased names; a null value marks a parameter written without "=", such as lr.
     */
    private LinkedHashMap params = new LinkedHashMap();
    private LinkedHashMap headers = new LinkedHashMap();

    public SipURI() {
        scheme = "sip";
    }

    /**
     * Parse a SIP URI
     *
     * @param text such as "sip:100@pbx:5070;transport=TCP"
     */
    public static SipURI parse(String text) throws ParseException {
        text = text.trim();
        int colon = text.indexOf(':');
        if (colon <= 0) {
            throw new ParseException("Not a SIP URI: " + text, 0);
        }
        SipURI uri = new SipURI();
        uri.scheme = text.substring(0, colon).toLowerCase();
        if (!uri.scheme.equals("sip") && !uri.scheme.equals("sips")) {
            throw new ParseException("Not a SIP URI: " + text, 0);
        }
        String rest = text.substring(colon + 1);
        // Headers are cut off first, so a ';' or '@' inside a header value does not affect the
        // parsing that follows.
        int q = rest.indexOf('?');
        if (q != -1) {
            String hs = rest.substring(q + 1);
            rest = rest.substring(0, q);
            String[] parts = hs.split("&");
            for (int i = 0; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                if (eq == -1) {
                    // A header without '=' gets an empty value, which toString writes back as
                    // "name=".
                    uri.headers.put(parts[i], "");
                } else {
                    uri.headers.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
                }
            }
        }
        // Example "100@pbx:5070;transport=TCP": at is 3 and semi is 12, giving hostport "pbx:5070"
        // and the parameter transport=TCP. With no '@', at is -1, so both the search for ';' and
        // the host start at index 0.
        int at = rest.lastIndexOf('@');
        int semi = rest.indexOf(';', at + 1);
        String hostport = semi == -1 ? rest.substring(at + 1) : rest.substring(at + 1, semi);
        if (semi != -1) {
            String[] parts = rest.substring(semi + 1).split(";");
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].length() == 0) {
                    continue;
                }
                int eq = parts[i].indexOf('=');
                if (eq == -1) {
                    uri.params.put(parts[i].toLowerCase(), null);
                } else {
                    uri.params.put(parts[i].substring(0, eq).toLowerCase(), parts[i].substring(eq + 1));
                }
            }
        }
        if (at != -1) {
            String userinfo = rest.substring(0, at);
            // The password is everything after the first ':' in the user info.
            int pc = userinfo.indexOf(':');
            if (pc != -1) {
                uri.password = userinfo.substring(pc + 1);
                userinfo = userinfo.substring(0, pc);
            }
            uri.user = userinfo;
        }
        uri.setHostPort(hostport);
        // host cannot be null here because setHostPort always sets it; an empty host, as in
        // "sip:100@;lr", fails.
        if (uri.host.length() == 0) {
            throw new ParseException("No host in SIP URI: " + text, 0);
        }
        return uri;
    }

    /**
     * Set host and port from "host[:port]"; an IPv6 host is written in brackets.
     */
    void setHostPort(String hostport) throws ParseException {
        int pc = hostport.lastIndexOf(':');
        // indexOf(']') is -1 without brackets, so the last colon starts the port. In "[::1]" the
        // last colon comes before ']' and the whole text is the host, while "[::1]:5060" gives
        // port 5060.
        if (pc != -1 && hostport.indexOf(']') < pc) {
            try {
                port = Integer.parseInt(hostport.substring(pc + 1).trim());
            } catch (NumberFormatException e) {
                throw new ParseException("Bad port: " + hostport, pc);
            }
            host = hostport.substring(0, pc).trim();
        } else {
            host = hostport.trim();
        }
    }

    public boolean isSipURI() {
        return true;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean hasPort() {
        return port != -1;
    }

    public String getParameter(String name) {
        // Lowercasing the name matches the lowercased keys that parse and setParameter store, so
        // lookups ignore case.
        return (String) params.get(name.toLowerCase());
    }

    public void setParameter(String name, String value) {
        params.put(name.toLowerCase(), value);
    }

    public void removeParameter(String name) {
        params.remove(name.toLowerCase());
    }

    public String getTransportParam() {
        return getParameter("transport");
    }

    public void setTransportParam(String transport) {
        setParameter("transport", transport);
    }

    public String getMAddrParam() {
        return getParameter("maddr");
    }

    public boolean hasLrParam() {
        // containsKey is needed because lr is stored with a null value, so getParameter("lr")
        // returns null whether or not it is present.
        return params.containsKey("lr");
    }

    public void setLrParam() {
        params.put("lr", null);
    }

    public String getHeader(String name) {
        return (String) headers.get(name);
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public Object clone() {
        SipURI uri = (SipURI) super.clone();
        // The maps get their own copies, so setting parameters or headers on the clone leaves this
        // URI unchanged.
        uri.params = (LinkedHashMap) params.clone();
        uri.headers = (LinkedHashMap) headers.clone();
        return uri;
    }

    /**
     * URIs are equal when scheme, user, host, port and the transport parameter match
     * (host and scheme without regard to case).
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof SipURI)) {
            return false;
        }
        SipURI uri = (SipURI) obj;
        // Password, other parameters and headers are not compared; the user is compared with case,
        // the transport without.
        return scheme.equalsIgnoreCase(uri.scheme)
            && (user == null ? uri.user == null : user.equals(uri.user))
            && (host == null ? uri.host == null : host.equalsIgnoreCase(uri.host))
            && port == uri.port
            && (getTransportParam() == null ? uri.getTransportParam() == null
                : getTransportParam().equalsIgnoreCase(uri.getTransportParam()));
    }

    public int hashCode() {
        // The host is lowercased because equals ignores its case, so equal URIs share a hash.
        return (host == null ? 0 : host.toLowerCase().hashCode()) + port;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(scheme).append(':');
        // A null or empty user omits the user part, and the password with it.
        if (user != null && user.length() > 0) {
            sb.append(user);
            if (password != null) {
                sb.append(':').append(password);
            }
            sb.append('@');
        }
        sb.append(host);
        if (port != -1) {
            sb.append(':').append(port);
        }
        for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            sb.append(';').append(e.getKey());
            if (e.getValue() != null) {
                sb.append('=').append(e.getValue());
            }
        }
        char sep = '?';
        for (Iterator it = headers.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            sb.append(sep).append(e.getKey()).append('=').append(e.getValue());
            sep = '&';
        }
        return sb.toString();
    }
}
