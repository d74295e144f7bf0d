package com.smile.telephony.sip.message;

import com.smile.telephony.sip.header.CSeqHeader;
import com.smile.telephony.sip.header.CallIdHeader;
import com.smile.telephony.sip.header.ContentLengthHeader;
import com.smile.telephony.sip.header.ContentTypeHeader;
import com.smile.telephony.sip.header.ExpiresHeader;
import com.smile.telephony.sip.header.FromHeader;
import com.smile.telephony.sip.header.Header;
import com.smile.telephony.sip.header.HeaderFactory;
import com.smile.telephony.sip.header.HeaderList;
import com.smile.telephony.sip.header.ToHeader;
import com.smile.telephony.sip.header.ViaHeader;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * A SIP message: start line, headers and an optional body. The encoded form has CRLF line ends,
 * a blank line after the headers and a Content-Length equal to the body size in bytes.
 */
public abstract class Message implements Cloneable {

    protected static final HeaderFactory headerFactory = new HeaderFactory();

    /**
     * Headers that may appear more than once; the others are replaced when added again.
     */
    private static final String[] LIST_HEADERS = {"Via", "Route", "Record-Route", "Contact",
        "Warning", "WWW-Authenticate", "Proxy-Authenticate"};

    protected List headers = new ArrayList();

    /**
     * The body: a byte array as received, or what was set (String or bytes)
     */
    protected Object content;

    /**
     * Parse a whole message text: start line, headers, blank line, body
     */
    public static Message parseMessage(String text) throws ParseException {
        int end = text.indexOf("\r\n\r\n");
        int bodyStart = end + 4;
        if (end == -1) {
            end = text.indexOf("\n\n");
            bodyStart = end + 2;
        }
        if (end == -1) {
            end = text.length();
            bodyStart = text.length();
        }
        String[] lines = text.substring(0, end).split("\r?\n");
        List joined = new ArrayList();
        for (int i = 0; i < lines.length; i++) {
            String l = lines[i];
            if ((l.startsWith(" ") || l.startsWith("\t")) && !joined.isEmpty()) {
                joined.set(joined.size() - 1, joined.get(joined.size() - 1) + " " + l.trim());
            } else if (l.trim().length() > 0) {
                joined.add(l.trim());
            }
        }
        if (joined.isEmpty()) {
            throw new ParseException("Empty message", 0);
        }
        String start = (String) joined.get(0);
        Message message = start.startsWith("SIP/") ? new Response(start) : new Request(start);
        for (int i = 1; i < joined.size(); i++) {
            message.addHeader((String) joined.get(i));
        }
        if (bodyStart < text.length()) {
            try {
                byte[] body = text.substring(bodyStart).getBytes("UTF-8");
                int len = message.getContentLength();
                if (message.hasHeader("Content-Length") && len >= 0 && len < body.length) {
                    byte[] b = new byte[len];
                    System.arraycopy(body, 0, b, 0, len);
                    body = b;
                }
                if (body.length > 0) {
                    message.setContentBytes(body);
                }
            } catch (UnsupportedEncodingException e) {
                throw new InternalError(e.toString());
            }
        }
        return message;
    }

    private static boolean isListHeader(String name) {
        for (int i = 0; i < LIST_HEADERS.length; i++) {
            if (LIST_HEADERS[i].equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Add a header. A header that may appear once replaces the one already there.
     */
    public void addHeader(Header header) {
        if (!isListHeader(header.getName())) {
            for (int i = 0; i < headers.size(); i++) {
                if (((Header) headers.get(i)).getName().equalsIgnoreCase(header.getName())) {
                    headers.set(i, header);
                    return;
                }
            }
        }
        headers.add(header);
    }

    /**
     * Parse and add a header line "Name: value"
     */
    public void addHeader(String line) throws ParseException {
        List list = headerFactory.createHeaders(line);
        for (int i = 0; i < list.size(); i++) {
            addHeader((Header) list.get(i));
        }
    }

    /**
     * @return the first header of the name (any case, compact forms allowed) or null
     */
    public Header getHeader(String name) {
        name = HeaderFactory.canonicalName(name);
        for (int i = 0; i < headers.size(); i++) {
            Header h = (Header) headers.get(i);
            if (h.getName().equalsIgnoreCase(name)) {
                return h;
            }
        }
        return null;
    }

    /**
     * @return all headers of the name, in message order
     */
    public ListIterator getHeaders(String name) {
        return getHeaderList(name).listIterator();
    }

    protected HeaderList getHeaderList(String name) {
        name = HeaderFactory.canonicalName(name);
        HeaderList list = new HeaderList();
        for (int i = 0; i < headers.size(); i++) {
            Header h = (Header) headers.get(i);
            if (h.getName().equalsIgnoreCase(name)) {
                list.add(h);
            }
        }
        return list;
    }

    public boolean hasHeader(String name) {
        return getHeader(name) != null;
    }

    public void removeHeader(String name) {
        name = HeaderFactory.canonicalName(name);
        for (Iterator it = headers.iterator(); it.hasNext();) {
            if (((Header) it.next()).getName().equalsIgnoreCase(name)) {
                it.remove();
            }
        }
    }

    public CSeqHeader getCSeq() {
        return (CSeqHeader) getHeader("CSeq");
    }

    public String getCallId() {
        CallIdHeader h = (CallIdHeader) getHeader("Call-ID");
        return h == null ? null : h.getCallId();
    }

    public FromHeader getFrom() {
        return (FromHeader) getHeader("From");
    }

    public ToHeader getTo() {
        return (ToHeader) getHeader("To");
    }

    public ViaHeader getTopmostVia() {
        return (ViaHeader) getHeader("Via");
    }

    public ExpiresHeader getExpires() {
        return (ExpiresHeader) getHeader("Expires");
    }

    /**
     * @return the Route headers or null when there are none
     */
    public HeaderList getRouteHeaders() {
        HeaderList list = getHeaderList("Route");
        return list.isEmpty() ? null : list;
    }

    public void setContentType(ContentTypeHeader header) {
        addHeader(header);
    }

    public void setContentLength(ContentLengthHeader header) {
        addHeader(header);
    }

    /**
     * @return the body size in bytes: the size of the body when there is one, else the
     * Content-Length header, else 0
     */
    public int getContentLength() {
        if (content != null) {
            return getContentBytes().length;
        }
        ContentLengthHeader h = (ContentLengthHeader) getHeader("Content-Length");
        return h == null ? 0 : h.getContentLength();
    }

    /**
     * Set the body: a String (encoded with the charset parameter of Content-Type, else UTF-8)
     * or a byte array
     */
    public void setContent(Object content) {
        this.content = content;
    }

    public void setContentBytes(byte[] bytes) {
        this.content = bytes;
    }

    /**
     * @return the body as it was set or received (received bodies are byte arrays), or null
     */
    public Object getContent() {
        return content;
    }

    /**
     * @return the body as bytes, empty when there is none
     */
    public byte[] getContentBytes() {
        if (content == null) {
            return new byte[0];
        }
        if (content instanceof byte[]) {
            return (byte[]) content;
        }
        ContentTypeHeader ct = (ContentTypeHeader) getHeader("Content-Type");
        String charset = ct == null ? null : ct.getParameter("charset");
        try {
            return content.toString().getBytes(charset == null ? "UTF-8" : charset);
        } catch (UnsupportedEncodingException e) {
            return content.toString().getBytes();
        }
    }

    /**
     * The transaction id: the branch of the topmost Via (for an old style request without a
     * branch, the Call-ID and From tag).
     */
    public String getTransactionId() {
        ViaHeader via = getTopmostVia();
        String branch = via == null ? null : via.getBranch();
        if (branch != null) {
            return branch;
        }
        FromHeader from = getFrom();
        return getCallId() + ":" + (from == null ? null : from.getTag());
    }

    /**
     * The key of the transaction of this message: CSeq method (lower case), CSeq number and
     * transaction id. An INVITE gives "invite12;z9hG4bK..." as SipStack.findInviteTransaction
     * expects.
     */
    public String getTransactionKey() {
        CSeqHeader cseq = getCSeq();
        return cseq.getMethod().toLowerCase() + cseq.getSequenceNumber() + ";" + getTransactionId();
    }

    /**
     * The dialog id: Call-ID, local tag and remote tag. For the server side of a message
     * (a request received or a response sent) the local tag is the To tag, for the client side
     * it is the From tag.
     */
    public String getDialogId(boolean isServer) {
        FromHeader from = getFrom();
        ToHeader to = getTo();
        String fromTag = from == null ? null : from.getTag();
        String toTag = to == null ? null : to.getTag();
        return getCallId() + ":" + (isServer ? toTag : fromTag) + ":" + (isServer ? fromTag : toTag);
    }

    protected abstract String getStartLine();

    public byte[] encodeAsBytes() {
        byte[] body = getContentBytes();
        StringBuilder sb = new StringBuilder(getStartLine()).append("\r\n");
        for (int i = 0; i < headers.size(); i++) {
            Header h = (Header) headers.get(i);
            if (!h.getName().equals("Content-Length")) {
                sb.append(h.toString()).append("\r\n");
            }
        }
        sb.append("Content-Length: ").append(body.length).append("\r\n\r\n");
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            os.write(sb.toString().getBytes("UTF-8"));
            os.write(body);
            return os.toByteArray();
        } catch (Exception e) {
            throw new InternalError(e.toString());
        }
    }

    public Object clone() {
        try {
            Message m = (Message) super.clone();
            m.headers = new ArrayList();
            for (int i = 0; i < headers.size(); i++) {
                m.headers.add(((Header) headers.get(i)).clone());
            }
            return m;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    public String toString() {
        try {
            return new String(encodeAsBytes(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return super.toString();
        }
    }
}
