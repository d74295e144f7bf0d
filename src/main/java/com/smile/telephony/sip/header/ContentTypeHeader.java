/*
 * Holds a media type as a type, a subtype and parameters. The protected constructor lets a
 * subclass reuse the same parsing and printing under another header name.
 */
package com.smile.telephony.sip.header;

import java.text.ParseException;

/**
 * The Content-Type header: type/subtype;parameters
 */
public class ContentTypeHeader extends Header {

    private String type;
    private String subtype;

    public ContentTypeHeader() {
        super("Content-Type");
    }

    protected ContentTypeHeader(String name) {
        super(name);
    }

    public ContentTypeHeader(String type, String subtype) {
        super("Content-Type");
        this.type = type;
        this.subtype = subtype;
    }

    protected void parse(String text) throws ParseException {
        // Parameters are split off first, so "Text/Plain; charset=x" leaves "Text/Plain", which
        // reads as type "text" and subtype "plain".
        String media = parseParams(text);
        int slash = media.indexOf('/');
        // Text with no slash has no subtype and is rejected.
        if (slash == -1) {
            throw new ParseException("Bad media type: " + text, 0);
        }
        type = media.substring(0, slash).trim().toLowerCase();
        subtype = media.substring(slash + 1).trim().toLowerCase();
    }

    public String getContentType() {
        return type;
    }

    public String getContentSubType() {
        return subtype;
    }

    public String getValue() {
        return type + "/" + subtype + encodeParams();
    }
}
