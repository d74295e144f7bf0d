/*
 * Reads and rebuilds a Via value made of a protocol with its transport, a host, an optional port
 * and parameters. parse lets parseParams take the parameters into the inherited map, then splits
 * what it returns into the protocol and host:port. getValue joins the fields again and appends
 * encodeParams. Branch and received are kept only as parameters, while transport, host and port
 * are fields.
 */
package com.smile.telephony.sip.header;

import java.text.ParseException;

/**
 * The Via header: SIP/2.0/TCP host:port;branch=z9hG4bK...
 */
public class ViaHeader extends Header {

    /**
     * Stays UDP unless parse or setTransport changes it.
     */
    private String transport = "UDP";
    private String host;
    private int port = -1;

    public ViaHeader() {
        super("Via");
    }

    protected void parse(String text) throws ParseException {
        String sent = parseParams(text);
        // The first space separates the protocol from host:port, so a value with no space is
        // rejected.
        int sp = sent.indexOf(' ');
        if (sp == -1) {
            throw new ParseException("Bad Via: " + text, 0);
        }
        String proto = sent.substring(0, sp).trim();
        // The transport is whatever follows the last slash, upper-cased, so "SIP/2.0/tcp" gives
        // TCP.
        int slash = proto.lastIndexOf('/');
        if (!proto.toUpperCase().startsWith("SIP/2.0/") || slash == -1) {
            throw new ParseException("Bad Via protocol: " + text, 0);
        }
        transport = proto.substring(slash + 1).toUpperCase();
        String hostport = sent.substring(sp + 1).trim();
        int pc = hostport.lastIndexOf(':');
        // A colon counts as the port separator only after any closing bracket: "[::1]" has its
        // last colon before "]" and stays the whole host, while "[::1]:5070" gives port 5070.
        if (pc != -1 && hostport.indexOf(']') < pc) {
            try {
                port = Integer.parseInt(hostport.substring(pc + 1).trim());
            } catch (NumberFormatException e) {
                throw new ParseException("Bad Via port: " + text, 0);
            }
            host = hostport.substring(0, pc).trim();
        } else {
            host = hostport;
        }
    }

    public String getTransport() {
        return transport;
    }

    public void setTransport(String transport) {
        this.transport = transport.toUpperCase();
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * @return the port or -1 when none is given
     */
    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getBranch() {
        return getParameter("branch");
    }

    public void setBranch(String branch) {
        setParameter("branch", branch);
    }

    public String getReceived() {
        return getParameter("received");
    }

    public void setReceived(String received) {
        setParameter("received", received);
    }

    public String getValue() {
        // The port is written only when it is not -1, so transport TCP, host a and port 5060 give
        // "SIP/2.0/TCP a:5060" followed by the parameters.
        return "SIP/2.0/" + transport + " " + host + (port != -1 ? ":" + port : "") + encodeParams();
    }
}
