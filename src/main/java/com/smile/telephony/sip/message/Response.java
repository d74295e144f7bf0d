/*
 * Models a SIP response as a status code and a reason phrase. It is built empty and filled in by
 * setStatusCode, or parsed from a status line. getReasonPhrase(int) gives the default phrase for a
 * code. getStartLine writes the status line that begins the encoded message.
 */
package com.smile.telephony.sip.message;

import java.text.ParseException;

/**
 * A SIP response
 */
public class Response extends Message {

    private int statusCode;
    private String reasonPhrase;

    /**
     * The status code stays 0 and the reason null until setStatusCode or the setters are called.
     */
    public Response() {
    }

    /**
     * Parse a status line: "SIP/2.0 200 OK"
     */
    public Response(String statusLine) throws ParseException {
        String s = statusLine.trim();
        int sp1 = s.indexOf(' ');
        // The line must start with the version token SIP/2.0, in any case, followed by a space.
        if (sp1 == -1 || !s.substring(0, sp1).equalsIgnoreCase("SIP/2.0")) {
            throw new ParseException("Bad status line: " + statusLine, 0);
        }
        int sp2 = s.indexOf(' ', sp1 + 1);
        try {
            // Without a second space everything after the version is the code and the reason is
            // empty: "SIP/2.0 200" gives 200 and "". "SIP/2.0 404 Not Found" gives 404 and "Not
            // Found".
            statusCode = Integer.parseInt(sp2 == -1 ? s.substring(sp1 + 1) : s.substring(sp1 + 1, sp2));
        } catch (NumberFormatException e) {
            throw new ParseException("Bad status line: " + statusLine, sp1);
        }
        reasonPhrase = sp2 == -1 ? "" : s.substring(sp2 + 1);
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Set the status code and its usual reason phrase
     */
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
        // This overwrites any reason set before, so a custom phrase must be set after the code.
        this.reasonPhrase = getReasonPhrase(statusCode);
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }

    public void setReasonPhrase(String reasonPhrase) {
        this.reasonPhrase = reasonPhrase;
    }

    public static String getReasonPhrase(int code) {
        switch (code) {
            case 100: return "Trying";
            case 180: return "Ringing";
            case 181: return "Call Is Being Forwarded";
            case 182: return "Queued";
            case 183: return "Session Progress";
            case 200: return "OK";
            case 202: return "Accepted";
            case 301: return "Moved Permanently";
            case 302: return "Moved Temporarily";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 407: return "Proxy Authentication Required";
            case 408: return "Request Timeout";
            case 480: return "Temporarily Unavailable";
            case 481: return "Call/Transaction Does Not Exist";
            case 486: return "Busy Here";
            case 487: return "Request Terminated";
            case 488: return "Not Acceptable Here";
            case 500: return "Server Internal Error";
            case 503: return "Service Unavailable";
            case 513: return "Message Too Large";
            case 600: return "Busy Everywhere";
            case 603: return "Decline";
            // Codes not listed fall back by range: 199 gives "Progress", 299 gives "OK", and any
            // code from 300 up gives "Error", such as 484.
            default: return code < 200 ? "Progress" : code < 300 ? "OK" : "Error";
        }
    }

    protected String getStartLine() {
        // A null reason, left by the empty constructor, is printed as "null".
        return "SIP/2.0 " + statusCode + " " + reasonPhrase;
    }
}
