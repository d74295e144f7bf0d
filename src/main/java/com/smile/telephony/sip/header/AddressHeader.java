/*
 * Parses and prints headers whose value is an address followed by ";name=value" parameters, such
 * as From, To, Contact and Route. The address is built by one AddressFactory shared by all
 * instances, and the parameters go into the map inherited from Header. A bare "*" is kept as plain
 * text with no address, and getValue then prints that text instead.
 */
package com.smile.telephony.sip.header;

import com.smile.telephony.sip.address.Address;
import com.smile.telephony.sip.address.AddressFactory;

import java.text.ParseException;

/**
 * A header whose value is an address with parameters, such as From, To, Contact and Route.
 */
public class AddressHeader extends Header {

    private static final AddressFactory factory = new AddressFactory();

    protected Address address;

    protected AddressHeader(String name) {
        super(name);
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    protected void parse(String text) throws ParseException {
        text = text.trim();
        int gt = text.indexOf('>');
        // With angle brackets, the parameters start after '>'. For "<sip:a@b>;tag=1" the address
        // is "<sip:a@b>" and ";tag=1" is parsed. The added space gives parseParams a leading part
        // that it returns and this line drops.
        if (text.indexOf('<') != -1 && gt != -1) {
            address = factory.createAddress(text.substring(0, gt + 1));
            parseParams(" " + text.substring(gt + 1));
        } else if (text.equals("*")) {
            value = text;
        } else {
            // Without brackets, the first ';' ends the address.
            address = factory.createAddress(parseParams(text));
        }
    }

    public String getValue() {
        if (address == null) {
            return value + encodeParams();
        }
        return address.toString() + encodeParams();
    }

    /**
     * Clones the address as well as the parameter map that Header.clone copies.
     */
    public Object clone() {
        AddressHeader h = (AddressHeader) super.clone();
        if (address != null) {
            h.address = (Address) address.clone();
        }
        return h;
    }
}
