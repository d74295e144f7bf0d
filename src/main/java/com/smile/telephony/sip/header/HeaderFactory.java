/*
 * Turns raw header lines into typed header objects and builds new headers from values. A line is
 * cut at its first colon. Its name is brought to one spelling, either from a table of compact and
 * lowercase forms or by capitalising each dash-separated word. Its value is parsed once or, for
 * the listed multi-value names, split at commas outside quotes and angle brackets into one header
 * per item. createHeader picks the subclass by that spelling, falls back to a plain text Header,
 * and then lets the object parse its own value; the create methods after it only construct and
 * fill headers and parse nothing.
 */
package com.smile.telephony.sip.header;

import com.smile.telephony.sip.address.Address;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates headers, and parses header lines into headers.
 */
public class HeaderFactory {

    /**
     * Pairs of a lowercase input form and its output spelling. The table covers the one-letter
     * compact forms and some full names the capitalising rule would spell differently, such as
     * "call-id" and "cseq".
     */
    private static final String[][] NAMES = {
        {"i", "Call-ID"}, {"m", "Contact"}, {"e", "Content-Encoding"}, {"l", "Content-Length"},
        {"c", "Content-Type"}, {"f", "From"}, {"s", "Subject"}, {"k", "Supported"}, {"t", "To"},
        {"v", "Via"}, {"o", "Event"}, {"r", "Refer-To"}, {"u", "Allow-Events"},
        {"call-id", "Call-ID"}, {"cseq", "CSeq"}, {"www-authenticate", "WWW-Authenticate"},
        {"content-length", "Content-Length"}, {"content-type", "Content-Type"},
        {"max-forwards", "Max-Forwards"}, {"record-route", "Record-Route"},
        {"proxy-authenticate", "Proxy-Authenticate"}, {"proxy-authorization", "Proxy-Authorization"},
        {"user-agent", "User-Agent"}, {"reply-to", "Reply-To"}, {"refer-to", "Refer-To"},
        {"allow-events", "Allow-Events"}, {"subscription-state", "Subscription-State"},
    };

    /**
     * Headers whose comma separated values are separate headers
     */
    private static final String[] MULTI = {"Via", "Contact", "Route", "Record-Route"};

    public HeaderFactory() {
    }

    /**
     * The usual spelling of a header name: "v" and "via" give "Via", "call-id" gives "Call-ID".
     */
    public static String canonicalName(String name) {
        name = name.trim();
        String lower = name.toLowerCase();
        // The table is searched with the lowercased name, so "V" and "v" both give "Via".
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i][0].equals(lower)) {
                return NAMES[i][1];
            }
        }
        // Otherwise the first letter and each letter right after a dash are uppercased and the
        // rest stay lowercase: "X-CUSTOM-header" gives "X-Custom-Header".
        StringBuilder sb = new StringBuilder(lower.length());
        boolean up = true;
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            sb.append(up ? Character.toUpperCase(c) : c);
            up = c == '-';
        }
        return sb.toString();
    }

    /**
     * Parse a header line "Name: value" into one header, or several for a comma separated Via,
     * Contact, Route or Record-Route.
     */
    public List createHeaders(String line) throws ParseException {
        int colon = line.indexOf(':');
        // A colon at index 0 is rejected too, since the line then has no name.
        if (colon <= 0) {
            throw new ParseException("Bad header line: " + line, 0);
        }
        String name = canonicalName(line.substring(0, colon));
        // The value is everything after the first colon, so colons inside it, as in "sip:" URIs,
        // stay part of the value.
        String text = line.substring(colon + 1).trim();
        List list = new ArrayList();
        boolean multi = false;
        // MULTI holds canonical spellings, so the name must be made canonical before this check; a
        // compact "m" line matches here as "Contact".
        for (int i = 0; i < MULTI.length; i++) {
            if (MULTI[i].equals(name)) {
                multi = true;
            }
        }
        if (multi) {
            // "Via: A, B" gives two items, each parsed into its own header; a comma inside "<...>"
            // or inside quotes does not split.
            List values = Header.split(text, ',');
            for (int i = 0; i < values.size(); i++) {
                list.add(createHeader(name, (String) values.get(i)));
            }
        } else {
            // Other names keep any commas inside their single value.
            list.add(createHeader(name, text));
        }
        return list;
    }

    /**
     * Parse the value of a header
     */
    public Header createHeader(String name, String text) throws ParseException {
        // The name is made canonical again here, so direct callers may pass compact or lowercase
        // names.
        name = canonicalName(name);
        Header h;
        if (name.equals("Via")) {
            h = new ViaHeader();
        } else if (name.equals("From")) {
            h = new FromHeader();
        } else if (name.equals("To")) {
            h = new ToHeader();
        } else if (name.equals("Contact")) {
            h = new ContactHeader();
        } else if (name.equals("Route")) {
            h = new RouteHeader();
        } else if (name.equals("Record-Route")) {
            h = new RecordRouteHeader();
        } else if (name.equals("Reply-To")) {
            h = new ReplyToHeader();
        } else if (name.equals("Refer-To")) {
            h = new ReferToHeader();
        } else if (name.equals("Call-ID")) {
            h = new CallIdHeader();
        } else if (name.equals("CSeq")) {
            h = new CSeqHeader();
        } else if (name.equals("Content-Type")) {
            h = new ContentTypeHeader();
        } else if (name.equals("Accept")) {
            h = new AcceptHeader();
        } else if (name.equals("Content-Length")) {
            h = new ContentLengthHeader();
        } else if (name.equals("Max-Forwards")) {
            h = new MaxForwardsHeader();
        } else if (name.equals("Expires")) {
            h = new ExpiresHeader();
        } else if (name.equals("Event")) {
            h = new EventHeader();
        } else if (name.equals("User-Agent")) {
            h = new UserAgentHeader();
        } else if (name.equals("Warning")) {
            h = new WarningHeader();
        } else if (name.equals("WWW-Authenticate")) {
            h = new WWWAuthenticateHeader();
        } else if (name.equals("Proxy-Authenticate")) {
            h = new ProxyAuthenticateHeader();
        } else if (name.equals("Authorization") || name.equals("Proxy-Authorization")) {
            // Both credential headers share one class, which is given the name to print.
            h = new AuthorizationHeader(name);
        } else {
            // Any other name keeps its trimmed text as the value.
            h = new Header(name);
        }
        // Parsing runs after the object is chosen, so a ParseException from a subclass reaches the
        // caller and no header is returned.
        h.parse(text);
        return h;
    }

    /**
     * Allow, Allow-Events, Server and Subscription-State have no class of their own here; they are
     * built as plain text headers holding the value as given.
     */
    public Header createAllowHeader(String methods) {
        return new Header("Allow", methods);
    }

    public Header createAllowEventsHeader(String events) {
        return new Header("Allow-Events", events);
    }

    public Header createServerHeader(String product) {
        return new Header("Server", product);
    }

    public Header createSubscriptionStateHeader(String state) {
        return new Header("Subscription-State", state);
    }

    public AuthorizationHeader createAuthorizationHeader(String scheme) {
        return new AuthorizationHeader("Authorization", scheme);
    }

    public AuthorizationHeader createProxyAuthorizationHeader(String scheme) {
        return new AuthorizationHeader("Proxy-Authorization", scheme);
    }

    public CSeqHeader createCSeqHeader(int seq, String method) {
        return new CSeqHeader(seq, method);
    }

    public CallIdHeader createCallIdHeader(String callId) {
        return new CallIdHeader(callId);
    }

    public ContactHeader createContactHeader(Address address) {
        ContactHeader h = new ContactHeader();
        h.setAddress(address);
        return h;
    }

    public ContentLengthHeader createContentLengthHeader(int length) {
        return new ContentLengthHeader(length);
    }

    public ContentTypeHeader createContentTypeHeader(String type, String subtype) {
        return new ContentTypeHeader(type, subtype);
    }

    public EventHeader createEventHeader(String event) {
        return new EventHeader(event);
    }

    public ExpiresHeader createExpiresHeader(int expires) {
        return new ExpiresHeader(expires);
    }

    public FromHeader createFromHeader(Address address, String tag) {
        FromHeader h = new FromHeader();
        h.setAddress(address);
        // A null tag leaves no tag parameter, because setTag removes it instead of storing null.
        h.setTag(tag);
        return h;
    }

    public ToHeader createToHeader(Address address, String tag) {
        ToHeader h = new ToHeader();
        h.setAddress(address);
        h.setTag(tag);
        return h;
    }

    public MaxForwardsHeader createMaxForwardsHeader(int hops) {
        return new MaxForwardsHeader(hops);
    }

    public ReferToHeader createReferToHeader(Address address) {
        ReferToHeader h = new ReferToHeader();
        h.setAddress(address);
        return h;
    }

    public ReplyToHeader createReplyToHeader(Address address) {
        ReplyToHeader h = new ReplyToHeader();
        h.setAddress(address);
        return h;
    }

    public RouteHeader createRouteHeader(Address address) {
        RouteHeader h = new RouteHeader();
        h.setAddress(address);
        return h;
    }

    public UserAgentHeader createUserAgentHeader(String product) {
        return new UserAgentHeader(product);
    }

    /**
     * Fills a new Via header field by field from the values given, with no parsing.
     */
    public ViaHeader createViaHeader(String host, int port, String transport, String branch) {
        ViaHeader h = new ViaHeader();
        h.setHost(host);
        h.setPort(port);
        h.setTransport(transport);
        h.setBranch(branch);
        return h;
    }

    public WarningHeader createWarningHeader(String agent, int code, String text) {
        return new WarningHeader(agent, code, text);
    }
}
