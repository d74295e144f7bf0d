/*
 * Keeps the event type as text with its parameters stored apart, so "presence;id=7" gives the type
 * "presence" and prints back with ";id=7". toString returns only the value, without the "Event: "
 * prefix.
 */
package com.smile.telephony.sip.header;

import java.text.ParseException;

/**
 * The Event header: event type;id=...
 */
public class EventHeader extends Header {

    public EventHeader() {
        super("Event");
    }

    public EventHeader(String event) {
        super("Event", event);
    }

    protected void parse(String text) throws ParseException {
        value = parseParams(text);
    }

    public String getEventType() {
        return value;
    }

    public String getValue() {
        return value + encodeParams();
    }

    public String toString() {
        return getValue();
    }
}
