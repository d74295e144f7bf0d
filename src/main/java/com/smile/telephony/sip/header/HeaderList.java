package com.smile.telephony.sip.header;

import java.util.ArrayList;

/**
 * The headers of one name in a message, in message order.
 */
public class HeaderList extends ArrayList {

    public Header getFirst() {
        return isEmpty() ? null : (Header) get(0);
    }
}
