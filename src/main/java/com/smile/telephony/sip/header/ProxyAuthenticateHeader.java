package com.smile.telephony.sip.header;

/**
 * The Proxy-Authenticate header: a challenge of a proxy
 */
public class ProxyAuthenticateHeader extends WWWAuthenticateHeader {

    public ProxyAuthenticateHeader() {
        super("Proxy-Authenticate");
    }
}
