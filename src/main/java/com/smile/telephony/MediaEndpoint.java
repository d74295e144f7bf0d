package com.smile.telephony;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Vector;

/**
 * The base of a signalling endpoint (such as SIP): the ports it serves, the codecs it offers,
 * its local and public addresses and the listener it reports to.
 */
public abstract class MediaEndpoint {

    /**
     * Codec capabilities; bits 8 to 15 of each value hold a codec number
     */
    protected int[] capabilities = new int[0];

    /**
     * Number of channels (ports), at least 1
     */
    protected int channels = 1;

    /**
     * Gateway host that takes calls to bare numbers, empty for none
     */
    protected String gateway = "";

    protected DeviceListener listener;

    protected String name = "";

    /**
     * Outbound router host, or null
     */
    protected String outboundRouter;

    /**
     * Product name for User-Agent and Server headers
     */
    protected String productName = "Smile";

    /**
     * Jitter buffer limits in milliseconds
     */
    protected int minJitter = 40;
    protected int maxJitter = 960;

    private Vector ports = new Vector();
    private String address;
    private String serverAddress;
    private boolean secure;
    private String certAlias;
    private InetAddress publicAddress;
    private int publicPort = -1;

    public MediaEndpoint() {
    }

    /**
     * Take the properties common to all endpoints: "h323.name", "h323.gateway",
     * "h323.outbound_router", "H323_CAPABILITIES" (int[]), "productName", "cert_alias"
     */
    public void setProperties(Map properties) throws Exception {
        setCommonProperties(properties);
    }

    /**
     * Set one property, as setProperties does for a map of one entry, without the registration
     * that a subclass's setProperties may start
     */
    public void setProperty(String key, Object value) throws Exception {
        Map map = new java.util.HashMap();
        map.put(key, value);
        setCommonProperties(map);
    }

    private void setCommonProperties(Map map) {
        String s;
        if ((s = (String) map.get("productName")) != null) {
            productName = s;
        }
        if ((s = (String) map.get("h323.gateway")) != null) {
            gateway = s;
        }
        if ((s = (String) map.get("h323.name")) != null) {
            name = s;
        }
        if ((s = (String) map.get("h323.outbound_router")) != null) {
            outboundRouter = s.length() > 0 ? s : null;
        }
        if ((s = (String) map.get("cert_alias")) != null) {
            certAlias = s;
        }
        // Capabilities set by setCapabilities are kept.
        if (map.get("H323_CAPABILITIES") instanceof int[] && capabilities.length == 0) {
            capabilities = (int[]) map.get("H323_CAPABILITIES");
        }
    }

    public void setCapabilities(int[] capabilities) {
        this.capabilities = capabilities;
    }

    public int[] getCapabilities() {
        return capabilities;
    }

    public void setJitterBuffer(int min, int max) {
        minJitter = min;
        maxJitter = max;
    }

    public void setListener(DeviceListener listener) {
        this.listener = listener;
    }

    public DeviceListener getListener() {
        return listener;
    }

    public String getProductName() {
        return productName;
    }

    /**
     * Serve a port
     */
    public void addPort(Port port) {
        if (!ports.contains(port)) {
            ports.addElement(port);
            port.setEndpoint(this);
        }
        channels = Math.max(1, ports.size());
    }

    public Vector getPorts() {
        return ports;
    }

    /**
     * The local address to bind, "0.0.0.0" for any
     */
    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public void setServerAddress(String serverAddress) throws Exception {
        this.serverAddress = serverAddress;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public boolean isSecure() {
        return secure;
    }

    /**
     * The alias of the client certificate for TLS, or null
     */
    public String getCertAlias() {
        return certAlias;
    }

    /**
     * The local address facing a destination.
     *
     * @param dest host or host:port, null for the local host
     * @param direct true for the address of the local interface; false for the public address
     * found by discoverStun when there is one
     */
    public InetAddress getLocalInetAddress(String dest, boolean direct) throws UnknownHostException {
        if (!direct && publicAddress != null) {
            return publicAddress;
        }
        if (address != null && !address.equals("0.0.0.0") && !address.equals("::")) {
            return InetAddress.getByName(address);
        }
        if (dest == null || dest.length() == 0) {
            return InetAddress.getLocalHost();
        }
        String host = dest;
        if (host.startsWith("[")) {
            host = host.substring(1, host.indexOf(']'));
        } else if (host.indexOf(':') != -1 && host.indexOf(':') == host.lastIndexOf(':')) {
            host = host.substring(0, host.indexOf(':'));
        }
        InetAddress target = InetAddress.getByName(host);
        if (target.isLoopbackAddress()) {
            return target;
        }
        try {
            DatagramSocket socket = new DatagramSocket();
            try {
                socket.connect(target, 9);
                InetAddress local = socket.getLocalAddress();
                if (local != null && !local.isAnyLocalAddress()) {
                    return local;
                }
            } finally {
                socket.close();
            }
        } catch (Exception e) {
            // With no route, the host address is used.
        }
        return InetAddress.getLocalHost();
    }

    /**
     * As getLocalInetAddress, as text
     */
    public String getLocalAddress(String dest, boolean direct) throws UnknownHostException {
        return getLocalInetAddress(dest, direct).getHostAddress();
    }

    /**
     * Find the public address with a STUN binding request (RFC 5389) to the server.
     *
     * @param server host[:port], port 3478 when none is given; null or empty clears it
     */
    public void discoverStun(String server) throws Exception {
        if (server == null || server.length() == 0) {
            publicAddress = null;
            publicPort = -1;
            return;
        }
        int port = 3478;
        String host = server;
        int pc = server.lastIndexOf(':');
        if (pc != -1 && server.indexOf(':') == pc) {
            host = server.substring(0, pc);
            port = Integer.parseInt(server.substring(pc + 1));
        }
        byte[] req = new byte[20];
        req[1] = 0x01; // This is a Binding Request.
        req[4] = 0x21; req[5] = 0x12; req[6] = (byte) 0xA4; req[7] = 0x42; // These bytes are the magic cookie.
        byte[] tid = new byte[12];
        new SecureRandom().nextBytes(tid);
        System.arraycopy(tid, 0, req, 8, 12);
        DatagramSocket socket = new DatagramSocket();
        try {
            socket.setSoTimeout(2000);
            socket.send(new DatagramPacket(req, req.length, new InetSocketAddress(host, port)));
            byte[] buf = new byte[512];
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            socket.receive(p);
            int len = p.getLength();
            if (len < 20 || buf[0] != 0x01 || buf[1] != 0x01) {
                throw new Exception("STUN: no binding response");
            }
            int i = 20;
            boolean found = false;
            while (i + 4 <= len) {
                int type = ((buf[i] & 0xff) << 8) | (buf[i + 1] & 0xff);
                int alen = ((buf[i + 2] & 0xff) << 8) | (buf[i + 3] & 0xff);
                int v = i + 4;
                if ((type == 0x0020 || type == 0x0001) && alen >= 8 && buf[v + 1] == 0x01) {
                    int mport = ((buf[v + 2] & 0xff) << 8) | (buf[v + 3] & 0xff);
                    byte[] a = new byte[4];
                    System.arraycopy(buf, v + 4, a, 0, 4);
                    if (type == 0x0020) {
                        // In XOR-MAPPED-ADDRESS, port and address are xored with the magic cookie.
                        mport ^= 0x2112;
                        for (int k = 0; k < 4; k++) {
                            a[k] ^= req[4 + k];
                        }
                    }
                    publicAddress = InetAddress.getByAddress(a);
                    publicPort = mport;
                    found = true;
                    if (type == 0x0020) {
                        return;
                    }
                }
                i = v + ((alen + 3) & ~3);
            }
            if (!found) {
                throw new Exception("STUN: no mapped address");
            }
        } finally {
            socket.close();
        }
    }

    public InetAddress getPublicAddress() {
        return publicAddress;
    }

    public int getPublicPort() {
        return publicPort;
    }

    /**
     * Renew the registrations of the endpoint
     */
    public abstract void updateRegistration();

    /**
     * @return the signalling protocol: 1 for SIP
     */
    public abstract int getProtocolId();
}
