package com.smile.telephony.sip.stack;

/**
 * The next host a request is sent to: host, port and transport.
 */
public class Hop {

    private String host;
    private int port;
    private String transport;
    private boolean uriRoute;

    public Hop(String host, int port, String transport) {
        this.host = host;
        this.port = port;
        this.transport = transport;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getTransport() {
        return transport;
    }

    /**
     * Mark the hop as taken from the Request-URI (maddr) rather than from a Route
     */
    public void setURIRouteFlag() {
        uriRoute = true;
    }

    public boolean isURIRoute() {
        return uriRoute;
    }

    public String toString() {
        return host + ":" + port + "/" + transport;
    }
}
