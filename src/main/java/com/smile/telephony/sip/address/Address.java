package com.smile.telephony.sip.address;

/**
 * A name address: an optional display name and a URI, as in "Alice" <sip:alice@pbx>.
 */
public class Address implements Cloneable {

    private String displayName;
    private URI uri;

    public Address() {
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public URI getURI() {
        return uri;
    }

    public void setURI(URI uri) {
        this.uri = uri;
    }

    public Object clone() {
        Address a = new Address();
        a.displayName = displayName;
        a.uri = uri == null ? null : (URI) uri.clone();
        return a;
    }

    public boolean equals(Object obj) {
        return obj instanceof Address && uri != null && uri.equals(((Address) obj).uri);
    }

    public int hashCode() {
        return uri == null ? 0 : uri.hashCode();
    }

    /**
     * The URI is always written in angle brackets, so that its parameters are not taken for
     * header parameters.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (displayName != null && displayName.length() > 0) {
            sb.append('"').append(displayName.replace("\\", "\\\\").replace("\"", "\\\"")).append("\" ");
        }
        sb.append('<').append(uri).append('>');
        return sb.toString();
    }
}
