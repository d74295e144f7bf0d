/*
 * Holds the audio and optional video parameters of one call's session description, built either
 * from local values through the constructor and setters or from received text through parse. parse
 * reads the lines in order and tracks the current m= section, so c= lines and direction attributes
 * only count before any section or inside the audio one. encode writes the fields back as SDP text
 * and then raises version, so each later offer from the same object carries a higher o= version.
 * rtpmap supplies the a=rtpmap lines for the payload numbers encode knows.
 */
package com.smile.telephony.sip;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * A session description (RFC 4566) of an audio call, with an optional video stream: address,
 * ports, payload types, bandwidth and direction.
 */
public class SdpInfo {

    private String user;
    private String session;
    private String connection;
    private String host;
    private int port;
    private int videoPort;
    private int bandwidth;
    private Vector capabilities = new Vector();
    private Vector videoCapabilities = new Vector();
    private String direction = "sendrecv";
    /**
     * The session id and the first version both come from the current time in seconds; parse
     * replaces them with the peer's numbers when its o= line has numeric ones.
     */
    private long sessionId = System.currentTimeMillis() / 1000;
    private long version = sessionId;

    /**
     * @param user the o= user name
     * @param session the s= session name
     * @param connection the c= line, such as "c=IN IP4 10.0.0.1"
     */
    public SdpInfo(String user, String session, String connection) {
        this.user = user;
        this.session = session;
        this.connection = connection;
        if (connection != null) {
            String[] p = connection.trim().split(" ");
            if (p.length == 3) {
                host = p[2];
            }
        }
    }

    /**
     * Parse a session description
     */
    public static SdpInfo parse(byte[] bytes) {
        String text;
        try {
            // If UTF-8 were not supported, the platform's default charset would be used instead.
            text = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            text = new String(bytes);
        }
        // Starts from placeholder names and no connection, so host stays null until an o= or c=
        // line sets it.
        SdpInfo sdp = new SdpInfo("-", "-", null);
        String media = null;
        // Both CRLF and bare LF line endings are accepted.
        String[] lines = text.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            String l = lines[i].trim();
            // Lines shorter than two characters, or without '=' as their second character, are
            // skipped.
            if (l.length() < 2 || l.charAt(1) != '=') {
                continue;
            }
            String v = l.substring(2);
            switch (l.charAt(0)) {
                case 'o': {
                    String[] p = v.split(" ");
                    // An o= line needs six fields: user, session id, version, network type,
                    // address type and address.
                    if (p.length >= 6) {
                        sdp.user = p[0];
                        try {
                            sdp.sessionId = Long.parseLong(p[1]);
                            sdp.version = Long.parseLong(p[2]);
                        } catch (NumberFormatException e) {
                            // Own numbers are kept.
                        }
                        // The o= address only fills a host that no earlier c= line has set; a
                        // later session-level or audio c= line still overrides it.
                        if (sdp.host == null) {
                            sdp.host = p[5];
                        }
                    }
                    break;
                }
                case 's':
                    sdp.session = v;
                    break;
                case 'c': {
                    String[] p = v.split(" ");
                    // Connection lines inside a video or other non-audio section are ignored, so
                    // the host stays the audio address.
                    if (p.length == 3 && (media == null || media.equals("audio"))) {
                        sdp.host = p[2];
                        sdp.connection = l;
                    }
                    break;
                }
                case 'b':
                    if (v.startsWith("AS:")) {
                        try {
                            // Only the AS bandwidth is kept, so "b=AS:64" gives 64; an unparsable
                            // number leaves the earlier value.
                            sdp.bandwidth = Integer.parseInt(v.substring(3).trim());
                        } catch (NumberFormatException e) {
                            // Ignored.
                        }
                    }
                    break;
                case 'm': {
                    String[] p = v.split(" ");
                    // media is set even for a short or malformed m= line, so the c= and a= lines
                    // after it are scoped to that section.
                    media = p[0];
                    if (p.length >= 3) {
                        int mport;
                        try {
                            // A port such as "49170/2" keeps only the part before the slash; a
                            // non-numeric port leaves the switch, skipping this line's formats and
                            // port.
                            mport = Integer.parseInt(p[1].split("/")[0]);
                        } catch (NumberFormatException e) {
                            break;
                        }
                        // Formats from the fourth field on are appended, so repeated audio
                        // sections accumulate in one list, and any media other than video also
                        // feeds the audio list without setting a port.
                        Vector caps = media.equals("video") ? sdp.videoCapabilities : sdp.capabilities;
                        for (int k = 3; k < p.length; k++) {
                            caps.addElement(p[k]);
                        }
                        if (media.equals("audio")) {
                            sdp.port = mport;
                        } else if (media.equals("video")) {
                            sdp.videoPort = mport;
                        }
                    }
                    break;
                }
                case 'a':
                    // Only the four direction attributes change direction; other attributes such
                    // as rtpmap are not read.
                    if ((media == null || media.equals("audio")) && (v.equals("sendrecv")
                        || v.equals("sendonly") || v.equals("recvonly") || v.equals("inactive"))) {
                        sdp.direction = v;
                    }
                    break;
                default:
                    break;
            }
        }
        return sdp;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    public void setVideoPort(int port) {
        videoPort = port;
    }

    public int getVideoPort() {
        return videoPort;
    }

    public void setBandwidth(int bandwidth) {
        this.bandwidth = bandwidth;
    }

    public int getBandwidth() {
        return bandwidth;
    }

    /**
     * @param capabilities the audio payload type numbers as strings, such as "0", "8", "101"
     */
    public void setCapabilities(Vector capabilities) {
        this.capabilities = capabilities;
    }

    public Vector getCapabilities() {
        return capabilities;
    }

    public void setVideoCapabilities(Vector capabilities) {
        videoCapabilities = capabilities;
    }

    public Vector getVideoCapabilities() {
        return videoCapabilities;
    }

    public boolean hasVideo() {
        // Video counts only with a positive port and at least one payload type, so a stream with
        // port 0 is not encoded.
        return videoPort > 0 && !videoCapabilities.isEmpty();
    }

    /**
     * @param direction "sendrecv", "sendonly" (hold), "recvonly" or "inactive"
     */
    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getDirection() {
        return direction;
    }

    /**
     * The encoding name of a static payload type, or null
     */
    static String rtpmap(String pt) {
        int n;
        try {
            n = Integer.parseInt(pt);
        } catch (NumberFormatException e) {
            return null;
        }
        // Payload numbers not listed here return null, so encode writes no rtpmap line for them.
        switch (n) {
            case 0: return "PCMU/8000";
            case 3: return "GSM/8000";
            case 4: return "G723/8000";
            case 8: return "PCMA/8000";
            case 9: return "G722/8000";
            case 18: return "G729/8000";
            case 98: return "iLBC/8000";
            case 101: return "telephone-event/8000";
            default: return null;
        }
    }

    public byte[] encode() {
        StringBuilder sb = new StringBuilder();
        sb.append("v=0\r\n");
        // The same host fills both the o= and the c= line.
        sb.append("o=").append(user).append(' ').append(sessionId).append(' ').append(version)
            .append(" IN IP4 ").append(host).append("\r\n");
        sb.append("s=").append(session).append("\r\n");
        sb.append("c=IN IP4 ").append(host).append("\r\n");
        if (bandwidth > 0) {
            sb.append("b=AS:").append(bandwidth).append("\r\n");
        }
        sb.append("t=0 0\r\n");
        // The audio m= line is always written, with the payload types in list order.
        sb.append("m=audio ").append(port).append(" RTP/AVP");
        for (int i = 0; i < capabilities.size(); i++) {
            sb.append(' ').append(capabilities.elementAt(i));
        }
        sb.append("\r\n");
        for (int i = 0; i < capabilities.size(); i++) {
            String pt = (String) capabilities.elementAt(i);
            String map = rtpmap(pt);
            if (map != null) {
                sb.append("a=rtpmap:").append(pt).append(' ').append(map).append("\r\n");
            }
        }
        // The single direction attribute follows the audio section; the video section gets none.
        sb.append("a=").append(direction).append("\r\n");
        if (hasVideo()) {
            sb.append("m=video ").append(videoPort).append(" RTP/AVP");
            for (int i = 0; i < videoCapabilities.size(); i++) {
                sb.append(' ').append(videoCapabilities.elementAt(i));
            }
            sb.append("\r\n");
        }
        // Raised after the text is built, so this call used the old version and the next encode
        // announces a changed session.
        version++;
        try {
            // Falls back to the platform's default charset if UTF-8 were not supported.
            return sb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return sb.toString().getBytes();
        }
    }

    public String toString() {
        return "SdpInfo[" + host + ":" + port + " " + capabilities + " " + direction + "]";
    }
}
