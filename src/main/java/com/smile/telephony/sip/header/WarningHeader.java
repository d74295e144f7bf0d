/*
 * Holds a Warning made of a numeric code, an agent token and a quoted text. parse reads them back
 * and getValue writes them.
 */
package com.smile.telephony.sip.header;

import java.text.ParseException;

/**
 * The Warning header: code agent "text"
 */
public class WarningHeader extends Header {

    private int code;
    private String agent;
    private String text;

    public WarningHeader() {
        super("Warning");
    }

    public WarningHeader(String agent, int code, String text) {
        super("Warning");
        this.agent = agent;
        this.code = code;
        this.text = text;
    }

    protected void parse(String s) throws ParseException {
        s = s.trim();
        int sp1 = s.indexOf(' ');
        // A second space is needed, so "399 agent" without text is rejected.
        int sp2 = sp1 == -1 ? -1 : s.indexOf(' ', sp1 + 1);
        if (sp2 == -1) {
            throw new ParseException("Bad Warning: " + s, 0);
        }
        try {
            code = Integer.parseInt(s.substring(0, sp1));
        } catch (NumberFormatException e) {
            throw new ParseException("Bad Warning: " + s, 0);
        }
        agent = s.substring(sp1 + 1, sp2);
        text = unquote(s.substring(sp2 + 1).trim());
    }

    public int getCode() {
        return code;
    }

    public String getAgent() {
        return agent;
    }

    public String getText() {
        return text;
    }

    public String getValue() {
        // A missing or empty agent becomes "-" and spaces become dashes, so the value keeps
        // exactly three space-separated parts.
        String a = agent == null || agent.length() == 0 ? "-" : agent.replace(' ', '-');
        return code + " " + a + " " + quote(text == null ? "" : text);
    }
}
