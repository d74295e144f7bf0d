/*
 * Base for number headers. parse strips the parameters and reads the rest as an int, so a
 * non-number such as "abc", or a value beyond int range, becomes a ParseException. getValue prints
 * the number followed by its parameters.
 */
package com.smile.telephony.sip.header;

import java.text.ParseException;

/**
 * A header whose value is a number
 */
public class IntHeader extends Header {

    protected int number;

    protected IntHeader(String name, int number) {
        super(name);
        this.number = number;
    }

    protected void parse(String text) throws ParseException {
        try {
            number = Integer.parseInt(parseParams(text));
        } catch (NumberFormatException e) {
            throw new ParseException("Bad " + name + ": " + text, 0);
        }
    }

    public String getValue() {
        return number + encodeParams();
    }
}
