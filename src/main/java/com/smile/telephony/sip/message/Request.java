/*
 * Models a SIP request, with its method, Request-URI and the address it came from. It is built
 * either by parsing a request line or from the core headers a new request needs. createResponse
 * copies the headers that tie an answer to the request and sets the status. getStartLine supplies
 * the first line of the encoded message.
 */
package com.smile.telephony.sip.message;

import com.smile.telephony.sip.address.AddressFactory;
import com.smile.telephony.sip.address.URI;
import com.smile.telephony.sip.header.CSeqHeader;
import com.smile.telephony.sip.header.CallIdHeader;
import com.smile.telephony.sip.header.ContentTypeHeader;
import com.smile.telephony.sip.header.FromHeader;
import com.smile.telephony.sip.header.Header;
import com.smile.telephony.sip.header.MaxForwardsHeader;
import com.smile.telephony.sip.header.ToHeader;

import java.text.ParseException;
import java.util.List;

/**
 * A SIP request
 */
public class Request extends Message {

    private static final AddressFactory addressFactory = new AddressFactory();

    private String method;
    private URI requestURI;
    private String receivedAddress;
    /**
     * -1 until setReceived is called.
     */
    private int receivedPort = -1;

    /**
     * Parse a request line: "INVITE sip:bob@pbx SIP/2.0"
     */
    public Request(String requestLine) throws ParseException {
        String[] parts = requestLine.trim().split(" +");
        // The trimmed line must split on runs of spaces into exactly three parts, the last one
        // SIP/2.0.
        if (parts.length != 3 || !parts[2].equalsIgnoreCase("SIP/2.0")) {
            throw new ParseException("Bad request line: " + requestLine, 0);
        }
        // A parsed method is upper-cased, while the other constructor keeps the method exactly as
        // given.
        method = parts[0].toUpperCase();
        requestURI = addressFactory.createURI(parts[1]);
    }

    public Request(URI requestURI, String method, CallIdHeader callId, CSeqHeader cseq,
        FromHeader from, ToHeader to, List via, MaxForwardsHeader maxForwards) {
        this.requestURI = requestURI;
        this.method = method;
        // The Via headers come first and in the given order, since Via may repeat and each one is
        // appended. The headers after them fix the encoded order as Max-Forwards, To, From,
        // Call-ID, CSeq.
        for (int i = 0; i < via.size(); i++) {
            addHeader((Header) via.get(i));
        }
        addHeader(maxForwards);
        addHeader(to);
        addHeader(from);
        addHeader(callId);
        addHeader(cseq);
    }

    public String getMethod() {
        return method;
    }

    public URI getRequestURI() {
        return requestURI;
    }

    public void setRequestURI(URI uri) {
        requestURI = uri;
    }

    /**
     * Changes the CSeq header already on the request, so one must be present.
     */
    public void setCSeqNumber(int seq) {
        getCSeq().setSequenceNumber(seq);
    }

    /**
     * Set the address and port the request was received from
     */
    public void setReceived(String address, int port) {
        receivedAddress = address;
        receivedPort = port;
    }

    /**
     * @return the IP address the request came from, or null for a request made here
     */
    public String getReceivedAddress() {
        return receivedAddress;
    }

    public int getReceivedPort() {
        return receivedPort;
    }

    /**
     * Create a response: Via, From, To, Call-ID and CSeq are copied, and Record-Route for
     * the answers of a dialog creating request.
     */
    public Response createResponse(int status) throws ParseException {
        Response response = new Response();
        response.setStatusCode(status);
        for (int i = 0; i < headers.size(); i++) {
            Header h = (Header) headers.get(i);
            String n = h.getName();
            // && binds tighter than ||, so the status range limits only Record-Route: 180 and 200
            // copy it, while 100 and 486 do not.
            if (n.equals("Via") || n.equals("From") || n.equals("To") || n.equals("Call-ID")
                || n.equals("CSeq") || n.equals("Record-Route") && status > 100 && status < 300) {
                // Each header copied is passed through clone().
                response.addHeader((Header) h.clone());
            }
        }
        return response;
    }

    /**
     * The Content-Type replaces any copied one, and Content-Length is worked out from the body
     * when the message is encoded.
     */
    public Response createResponse(int status, ContentTypeHeader contentType, byte[] content)
        throws ParseException {
        Response response = createResponse(status);
        response.setContentType(contentType);
        response.setContent(content);
        return response;
    }

    protected String getStartLine() {
        // The Request-URI is written with its toString.
        return method + " " + requestURI + " SIP/2.0";
    }
}
