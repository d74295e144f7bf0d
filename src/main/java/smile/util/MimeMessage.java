package smile.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An instant message as it arrived: sender, recipients, content type with its parameters and
 * the content. The id is the SIP Call-ID of the MESSAGE request that carried it.
 */
public class MimeMessage {

    private String id;
    private String sender;
    private String domain;
    private List recepients;
    private String replyTo;
    private String contentType;
    private String contentSubType;
    private Map parameters = new HashMap();
    private int contentLength;
    private Object content;

    public MimeMessage(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public List getRecepients() {
        return recepients;
    }

    public void setRecepients(List recepients) {
        this.recepients = recepients;
    }

    public String getReplyTo() {
        return replyTo;
    }

    public void setReplyTo(String replyTo) {
        this.replyTo = replyTo;
    }

    /**
     * @return the type as "type/subtype", such as "application/json"
     */
    public String getContentType() {
        return contentType + "/" + contentSubType;
    }

    public void setContentType(String type, String subtype) {
        this.contentType = type;
        this.contentSubType = subtype;
    }

    public String getParameter(String name) {
        return (String) parameters.get(name);
    }

    public void setParameter(String name, String value) {
        parameters.put(name, value);
    }

    public int getContentLength() {
        return contentLength;
    }

    public void setContentLength(int contentLength) {
        this.contentLength = contentLength;
    }

    /**
     * @return the content: the bytes of the body as received
     */
    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }

    /**
     * The content as text, decoded with the charset parameter (UTF-8 when there is none).
     */
    public String getText() {
        if (content == null) {
            return null;
        }
        if (!(content instanceof byte[])) {
            return content.toString();
        }
        String charset = getParameter("charset");
        try {
            return new String((byte[]) content, charset != null ? charset : "UTF-8");
        } catch (Exception e) {
            return new String((byte[]) content);
        }
    }

    public String toString() {
        return "MimeMessage[" + id + " from=" + sender + "@" + domain + " to=" + recepients
            + " type=" + getContentType() + " length=" + contentLength + "]";
    }
}
