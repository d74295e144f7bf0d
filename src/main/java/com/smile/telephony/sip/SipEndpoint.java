/*
 * Runs the SIP side of a media endpoint: it builds and sends INVITE, re-INVITE, UPDATE, BYE,
 * CANCEL, ACK, NOTIFY, INFO, REFER and MESSAGE requests, answers incoming requests, and keeps user
 * registrations alive through Registration objects. The SipStack created in setProperties sends
 * traffic back through processRequest, processResponse and processTimeout, which route each
 * message by its Call-ID. Call traffic goes to the SipPort stored in activeCalls, REGISTER traffic
 * to the Registration in registrations, and MESSAGE traffic to the listener. New inbound INVITEs
 * wait in invites until a port claims one with getIncomingCall(SipPort). setProperties must run
 * before any sending method, because it is the only place the stack is created.
 */
package com.smile.telephony.sip;

import com.smile.telephony.MediaEndpoint;
import com.smile.telephony.sip.address.Address;
import com.smile.telephony.sip.address.AddressFactory;
import com.smile.telephony.sip.address.SipURI;
import com.smile.telephony.sip.address.URI;
import com.smile.telephony.sip.header.AcceptHeader;
import com.smile.telephony.sip.header.AuthorizationHeader;
import com.smile.telephony.sip.header.CSeqHeader;
import com.smile.telephony.sip.header.CallIdHeader;
import com.smile.telephony.sip.header.ContactHeader;
import com.smile.telephony.sip.header.ContentTypeHeader;
import com.smile.telephony.sip.header.FromHeader;
import com.smile.telephony.sip.header.HeaderFactory;
import com.smile.telephony.sip.header.MaxForwardsHeader;
import com.smile.telephony.sip.header.ProxyAuthenticateHeader;
import com.smile.telephony.sip.header.ReplyToHeader;
import com.smile.telephony.sip.header.RouteHeader;
import com.smile.telephony.sip.header.ToHeader;
import com.smile.telephony.sip.header.ViaHeader;
import com.smile.telephony.sip.header.WWWAuthenticateHeader;
import com.smile.telephony.sip.header.WarningHeader;
import com.smile.telephony.sip.message.Message;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;
import com.smile.telephony.sip.stack.ClientTransaction;
import com.smile.telephony.sip.stack.RequestEvent;
import com.smile.telephony.sip.stack.ResponseEvent;
import com.smile.telephony.sip.stack.ServerTransaction;
import com.smile.telephony.sip.stack.SipStack;
import com.smile.telephony.sip.stack.Transaction;

import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import smile.util.MimeMessage;
import smile.util.ResourceStore;
import smile.util.Utils;

/**
 * Communication stack based on SIP standard.
 */
public class SipEndpoint extends MediaEndpoint {

    /**
     * Lowercase hex digits indexed by a nibble value; encode uses them to turn each digest byte
     * into two characters.
     */
    static final char [] DCHAR = {'0','1','2','3','4','5','6','7','8','9',
        'a','b','c','d','e','f'};

    /**
     * Method list sent in the Allow header of outgoing INVITEs from createOutgoingCall and of
     * responses from sendResponse(int, SipCall, String).
     */
    public static final String ALLOWED = "INVITE, ACK, OPTIONS, CANCEL, BYE, "
    		+ "UPDATE, REFER, NOTIFY, INFO, SUBSCRIBE, MESSAGE";

    /**
     * Port used for TCP and for unknown transports; URIs built in this class leave the port out
     * whenever the listening port equals this value.
     */
    public static final int    DEFAULT_PORT   = 5060;

    public static final String CHANNEL_NAME = "splink";

    /**
     * Returned by getDefaultParameters and placed into the properties by register(Map) when the
     * map has no H323_PARAMETERS entry.
     */
    public static final int[] DEFAULT_PARAMETERS = {
        1,
        60,
        5000,
        15000,
        5000,
        0,
        0,
        0
    };

    /**
     * Per getDefaultCapabilities, bits 8-15 of each entry hold a codec number; register(Map)
     * stores this array as H323_CAPABILITIES together with DEFAULT_PARAMETERS.
     */
    public static final int[] DEFAULT_CAPABILITIES = {
        28162, 1282, 2306, 3074, 257, 25088
    };

    /**
     * Maps a codec number taken from bits 8-15 of a capability to the number written into the SDP
     * capability list of OPTIONS answers: 1 and 2 both become 4, 9 becomes 0, 5 becomes 8, 12
     * becomes 18, and any other value, such as 3, passes through unchanged.
     */
    public static int convertCodecNumber(int n) {
        switch (n) {
            case 1:
            case 2:
                return 4;
            case 9:
                return 0;
            case 5:
                return 8;
            case 12:
                return 18;
            default:
                return n;
        }
    }

    /**
     * Shared by all instances; every header and address built in this class comes from these two
     * factories.
     */
    static HeaderFactory sipHeaderFactory = new HeaderFactory();
    static AddressFactory sipAddressFactory = new AddressFactory();

    /**
     * Created once by the first setProperties call; later calls reuse it, so a changed address,
     * port or protocol in a later property map does not rebind the listener.
     */
    private SipStack sipStack;
    /**
     * Pending inbound INVITEs keyed by Call-ID, filled by processRequest and drained by
     * getIncomingCall or removed by a CANCEL; each access synchronizes on the map itself.
     */
    private HashMap invites = new HashMap();
    /**
     * Call-ID to the SipPort handling that dialog; processRequest, processResponse and
     * processTimeout use it to route in-dialog traffic, while BYE, CANCEL, failed INVITEs and
     * sendResponse(int, SipCall) remove entries.
     */
    private HashMap activeCalls = new HashMap();
    /**
     * Values of 2 and above send OPTIONS traffic and unknown out-of-dialog requests to toLog.
     */
    private int traceLevel = 0;
    private int expires = 3000;
    /**
     * Total bandwidth read from h323.bandwidth; getPortBandwidth splits it across channels and
     * OPTIONS answers write it into their SDP.
     */
    private int bandwidth = 10000;
    /**
     * Milliseconds; setProperties multiplies the sip.tcp.socket_timeout value, given in seconds,
     * by 1000, and 0 means no timeout.
     */
    private int sotimeout = 0;
    /**
     * Route target added by addOutboundRouteHeaders; an empty property is turned into null so that
     * no Route is added.
     */
    private String outboundProxy;
    private boolean isclient;
    /**
     * Call-ID of each REGISTER exchange to its Registration, so REGISTER responses and timeouts
     * reach the right object; getNewRegistrationId moves the entry when a registration changes its
     * Call-ID.
     */
    private HashMap registrations = new HashMap();
    /**
     * user@host key to Registration, filled by addRegistration; lookups for credentials, From and
     * Contact URIs and OPTIONS authorization all go through this map.
     */
    private HashMap registeredUas = new HashMap();
    /**
     * Registered address to Registration; processRequest checks a MESSAGE's received address
     * against it, and onConnectionLost uses it to cancel the registration of a dropped host.
     */
    private HashMap registeredHosts = new HashMap();
    /**
     * Call-ID of an inbound MESSAGE to its RequestEvent, held while the answer is pending so
     * processMessageResponse or processMessageTimeout can reply later on the same server
     * transaction.
     */
    private HashMap messages = new HashMap();
    /**
     * The endpoint's own registration, set by setProperties: regLogin@regAddress is the
     * registeredUas key that several getters read, and cancelRegistration(boolean) clears all
     * three fields.
     */
    private String regAddress;
    private String regLogin;
    private String regPassw;
    /**
     * Set to the current time on every received request and response.
     */
    private long lastPacketTime;
    private String transport;

    private String ipaddress;
    /**
     * When non-null, it replaces the destination host used to pick the local address for INVITE
     * and MESSAGE requests, and it is passed to each new outbound SipCall.
     */
    private String outboundServer;
    /**
     * Starts as a random port from 59600 to 59699, since nextInt(100) gives 0 to 99, and is
     * replaced by the stack's actual port once setProperties creates the SipStack.
     */
    private int listPort;

    /**
     * Get default SIP port by protocol
     *
     * @param transport the transport protocol
     *
     * @return port number
     */
    public static int getDefaultPort(String transport) {
        // The comparison ignores case, so "tls" also gives 5061; null and any unlisted value, UDP
        // included, fall through to DEFAULT_PORT.
        if ("TLS".equalsIgnoreCase(transport)) {
            return 5061;
        }
        if ("TCP".equalsIgnoreCase(transport)) {
            return DEFAULT_PORT;
        }
        if ("WSS".equalsIgnoreCase(transport)) {
            return 443;
        }
        if ("WS".equalsIgnoreCase(transport)) {
            return 80;
        }
        return DEFAULT_PORT;
    }

    /**
     * Create random branch ID
     *
     * @return new branch ID
     */
    public String createBranchId() {
        // The z9hG4bK prefix is the marker SIP uses for branch IDs built to be unique; a new
        // random 64-bit value in hex follows it, so each new Via and each resend in
        // sendAuthorizedInvite starts a distinct transaction branch.
        return "z9hG4bK" + Long.toHexString(Utils.longRandom());
    }

    /**
     * Create random call ID
     *
     * @return new call ID
     */
    public String createCallId() {
        // Joins the nanosecond clock and a random long, both in hex, so two IDs differ even if one
        // part repeats; addAuthorizationHeader also uses this value as the digest cnonce.
        return Long.toHexString(System.nanoTime()) +
        	Long.toHexString(Utils.longRandom());
    }

    /**
     * Create random tag
     *
     * @return new tag
     */
    public String createTag() {
        // A random int in hex, used as the From tag on new requests and as the local tag once an
        // incoming call has had its 100 Trying.
        return Integer.toHexString(Utils.intRandom());
    }

    /**
     * Create random number
     *
     * @return new number
     */
    public int createSeqNumber() {
        // Masking with 0xffff keeps the start value between 0 and 65535, far below the int limit,
        // so the +1 steps of later in-dialog requests cannot overflow.
        return Utils.intRandom() & 0xffff;
    }

    /**
     * Create a new instance of SipEndpoint
     *
     * @param protocol the transport protocol
     */
    public SipEndpoint(String protocol) {
        // Only provisional values: setProperties replaces the address, port and transport when it
        // creates the SipStack.
        transport = protocol;
        ipaddress = "0.0.0.0";
        listPort = new Random(System.currentTimeMillis()).
        	nextInt(100) + 59600;
        super.setAddress(ipaddress);
    }

    /**
     * Get the endpoint name.
     *
     * @return
     */
    public String getName() {
        return name;
    }

    /**
     * Diconnect all network connections and free all local resources
     * associated with this element. The endpoint could not be used
     * after dispose() is called.
     */
    public void dispose() {
        // The stack exists only after setProperties, so dispose needs that call to have run first.
        sipStack.dispose();
    }

    /**
     * Get the default port name for a new port
     *
     * @return
     */
    public String getDefaultPortName() {
        // The transport in lowercase, for example "tcp" for TCP.
        return transport.toLowerCase();
    }

    /**
     * Get the array of default parameters, which can be used for
     * a new port creation.
     *
     * @return port parameters
     */
    public int[] getDefaultParameters() {
        return DEFAULT_PARAMETERS;
    }

    /**
     * Get the array of default capabilities.
     * Capabilities describes port codecs in numeric format,
     * bits 8-15 hold the codec number.
     *
     * @return port capabilities
     */
    public int[] getDefaultCapabilities() {
        return DEFAULT_CAPABILITIES;
    }

    /**
     * Get port number for incoming connections
     *
     * @return
     */
    public int getListenerPort() {
        return listPort;
    }

    /**
     * Get endpoint IP address
     *
     * @return
     */
    public String getListeningAddress() {
        return ipaddress;
    }

    /**
     * Notify endpoint of outgoing call answered
     */
    public void onRemoteAnswer() {
        // Unlike the MESSAGE and registration callbacks, this call does not test listener for
        // null.
        listener.incomingCallRemoteAnswer();
    }

    /**
     * Create new incoming port with given name
     *
     * @param name
     *
     * @return port or null
     */
    public SipPort createPort(String name) {
        // addPort, inherited from MediaEndpoint, registers the port with the endpoint before it is
        // returned; the shown code always returns a new port.
        SipPort port = new SipPort(name);
        addPort(port);
        return port;
    }

    /**
     * Get element's transport protocol
     *
     * @return
     */
    public String getTransport() {
        return transport;
    }

    /**
     * Get TCP socket timeout, associated with this endpoint.
     * 0 means socket timeout is disabled.
     *
     * @return
     */
    public int getTCPSocketTimeout() {
        return sotimeout;
    }

    /**
     * Get bandwidth limitation
     *
     * @return bandwidth per channel
     */
    public int getPortBandwidth() {
        // Integer division: a bandwidth of 10000 over 4 channels gives each port 2500; channels
        // must be non-zero.
        return bandwidth / channels;
    }

    /**
     * Get the trace level
     *
     * @return trace level
     */
    public int getTraceLevel() {
        return traceLevel;
    }

    /**
     * Get the URI of outbound proxy, associated with this endpoint.
     *
     * @return
     */
    public String getOutboundProxy() {
        return outboundProxy;
    }

    /**
     * Detect, if this endpoint inited as a client or server
     *
     * @return true for the client and false for server
     */
    public boolean isClient() {
        return isclient;
    }

    /**
     * Initialize endpoint with a map of properties
     *
     * @param properties
     *
     * @throws Exception on error
     */
    public void setProperties (Map properties) throws Exception {
        // The superclass reads its own keys first; the h323.* and sip.* keys below then set this
        // endpoint's fields.
        super.setProperties(properties);

        // A missing key or a value that is not an Integer throws inside the try, so the field
        // keeps its previous value; the same pattern guards sip.call_expires, sip.trace and
        // sip.tcp.socket_timeout.
        try {
            bandwidth = ((Integer) properties.get("h323.bandwidth")).intValue();
        } catch (Exception e) {
            // default value
        }

        outboundProxy = (String) properties.get("sip.outbound_proxy");
        if (outboundProxy != null && outboundProxy.length() == 0) {
            outboundProxy = null;
        }

        try {
            expires = ((Integer) properties.get("sip.call_expires")).intValue();
        } catch (Exception e) {
            // default value
        }

        try {
            traceLevel = ((Integer) properties.get("sip.trace")).intValue();
        } catch (Exception e) {
            // default value
        }

        // sip.protocol is uppercased so that the TLS and WSS checks and the transport strings in
        // Via headers and URIs compare exactly; without the key, the constructor's protocol is
        // used as given.
        String proto = (String) properties.get("sip.protocol");
        if (proto == null) {
            proto = transport;
        } else {
            proto = proto.toUpperCase();
        }

        // Secure mode follows the chosen protocol: only TLS and WSS turn it on.
        setSecure("TLS".equals(proto) || "WSS".equals(proto));

        try {
            sotimeout = ((Integer) properties.get("sip.tcp.socket_timeout")).
            intValue() * 1000;
        } catch (Exception e) {
            // default value
        }

        // isclient is forced to true here, so the sip.reg_expires default below resolves to 600
        // seconds.
        isclient = true;

        // When h323.port is absent or not an Integer, the current listening port is written back
        // into the caller's map, so later readers of the map see the port actually used.
        int port = listPort;
        try {
            port = ((Integer) properties.get("h323.port")).intValue();
        } catch (Exception e) {
            properties.put("h323.port", port);
        }

        String address = (String) properties.get("h323.address");
        if (address == null || address.length() == 0) {
            address = "0.0.0.0";
        }

        // Only the first call builds the stack and adopts its address, protocol and bound port;
        // listPort takes the value the stack reports, not the requested one.
        if (sipStack == null) {
            sipStack = new SipStack(this, address, port, proto);
            super.setAddress(address);
            ipaddress = address;
            transport = proto;
            listPort = sipStack.getPort();
        }

        String gatekeeper = (String) properties.get("h323.gatekeeper");

        // A different or missing gatekeeper drops the old registration first, with unregister, and
        // clears regAddress, regLogin and regPassw, so a map without h323.gatekeeper ends any
        // current registration.
        if (regAddress != null && !regAddress.equals(gatekeeper)) {
            cancelRegistration(true);
        }

        if (gatekeeper != null && !gatekeeper.equals("")) {

            // sip.reconnect set to TRUE makes the stack close its open channels before the
            // registration is sent again.
            if (Boolean.TRUE.equals(properties.get("sip.reconnect"))) {
                sipStack.closeChannels();
            }

            String user = (String) properties.get("h323.gk_login");
            if (user == null) {
                user = "";
            }

            String pin = (String) properties.get("h323.gk_password");
            if (pin == null) {
                pin = "";
            }

            // The presence of sip.noretry, with any value, turns off auto-retrieve for the new
            // registration through the forceauth argument.
            boolean retry = !properties.containsKey("sip.noretry");

            Integer expires = (Integer) properties.get("sip.reg_expires");

            if (expires == null) {
                expires = isclient ? 600 : 60;
            }

            // block is true here, so a failed registration throws and the fields below keep their
            // earlier values.
            register(gatekeeper, user, user, pin, expires.intValue(), null, null,
                null, null, true, false, retry);
            regAddress = gatekeeper;
            regLogin = user;
            regPassw = pin;

            try {
                // Errors from setServerAddress are ignored, so they cannot undo a registration
                // that has already succeeded.
                setServerAddress(gatekeeper);
            } catch (Exception e) {
                // ignore
            }

        }
    }

    /**
     * Get endpoint's registration ID (user@host)
     * @return
     */
    public String getRegistrationId() {
        // Returns "" rather than null when nothing is registered; sendMessage and deliverMessage
        // test length() to detect this.
        if (regAddress == null || regAddress.length() == 0) {
            return "";
        }

        return regLogin + "@" + regAddress;
    }

    /**
     * Whether this endpoint holds the registration of a key (user@host)
     */
    public boolean hasRegistration(String key) {
        // Keys are user@host strings, in the form getRegistrationId builds.
        return registeredUas.containsKey(key);
    }

    /**
     * Get registration address
     *
     * @return
     */
    public String getRegistrationAddress() {
        return regAddress;
    }

    /**
     * Get authenticated user name from registration address
     *
     * @return
     */
    public String getRegisteredUsername() {
        if (regAddress == null || regAddress.length() == 0) {
            return null;
        }

        // Null when setProperties never registered or when addRegistration has not yet stored a
        // Registration under this key.
        Registration reg = (Registration) registeredUas.get(regLogin + "@" +
            regAddress);
        if (reg == null) {
            return null;
        }

        return reg.getRegisteredUser();
    }

    /**
     * Get remote peer shared secret
     * @return
     */
    public String getRemoteSecret() {
        if (regAddress == null || regAddress.length() == 0) {
            return null;
        }

        Registration reg = (Registration) registeredUas.get(regLogin + "@" +
            regAddress);
        if (reg == null) {
            return null;
        }

        return reg.getRemoteSecret();
    }

    /**
     * Set new password of the current registration
     * @param password
     * @return
     */
    public boolean setRegistrationPassword(String password) {
        // There is no regAddress check here: with nothing registered the key becomes the string
        // "null@null", which only matches if such a key was added, so false is returned otherwise.
        Registration reg = (Registration) registeredUas.get(regLogin + "@" +
            regAddress);
        if (reg == null) {
            return false;
        }

        reg.setUserPassword(password);
        return true;
    }

    /**
     * Cancel registration
     */
    public void cancelRegistration() {
        cancelRegistration(true);
    }

    /**
     * Cancel endpoint registration
     *
     * @param unregister
     */
    public void cancelRegistration(boolean unregister) {
        // The fields are cleared even when no Registration exists under the key.
        cancelRegistration(regLogin, regAddress, unregister);
        regAddress = null;
        regLogin = null;
        regPassw = null;
    }

    /**
     * Register in gatekeeper
     *
     * @param properties the connection properties
     * @param block wait for the registration result
     *
     * @return the registration key
     *
     * @throws Exception on error
     */
    public String doRegistration(Map properties, boolean block)
        throws Exception {

        // Only a map whose sip.protocol equals this endpoint's transport exactly, case included,
        // is handled; any other map returns null.
        String proto = (String) properties.get("sip.protocol");

        if (!transport.equals(proto)) {
            return null;
        }

        // A WSS endpoint re-runs setProperties, which registers through h323.gatekeeper and
        // updates regLogin and regAddress, then reports that key; other transports add a separate
        // registration through register(Map).
        if (transport.equalsIgnoreCase("WSS")) {
            setProperties(properties);
            return regLogin + "@" + regAddress;
        }

        return register(properties, block);
    }

    /**
     * Cancel registration with key, stored in properties
     *
     * @param properties
     */
    public void cancelRegistration(Map properties) {
        // The key is built as gk_login@gatekeeper, the same form register(...) uses for that login
        // and gatekeeper.
        cancelRegistration((String) properties.get("h323.gk_login"),
            (String) properties.get("h323.gatekeeper"), true);
    }

    /**
     * Get last registration time
     *
     * @return
     */
    public long getLastRegistrationTime() {
        return getLastRegistrationTime(regLogin, regAddress);
    }

    /**
     * Set local stun server
     *
     * @param address the stun server address
     */
    public void setStun(String address) {
        try {
            // Errors are logged, not thrown, so a failed STUN lookup leaves the endpoint usable.
            discoverStun(address);
        } catch (Exception ex) {
            ResourceStore.error("setStun: " + ex);
        }
    }

    /**
     * Get authorization header
     *
     * @return
     */
    public String getAuthorizationHeader() {
        Registration reg = (Registration) registeredUas.get(regLogin + "@" +
            regAddress);
        return reg != null ? reg.getAuthorizationHeader().toString() : null;
    }

    /**
     * Get the new incoming call
     *
     * @param port a port instance
     *
     * @return new call or null
     */
    public SipCall getIncomingCall(SipPort port) {
        // The steps run in order: take a queued INVITE, send 100 Trying (which also assigns the
        // local tag), resolve the local host, then bind the Call-ID to the port. A call whose 100
        // fails or whose local host cannot be resolved is dropped and null is returned; it is not
        // put back into invites.
        SipCall call = getIncomingCall();

        if (call == null) {
            return null;
        }

        if (!sendTrying(call)) {
            return null;
        }

        // The local host is derived from the address the INVITE came from, so Contact headers name
        // the interface facing that peer.
        if (call.getLocalHost() == null) {
            try {
                call.setLocalHost(getLocalInetAddress(
                    call.getReceivedAddress(), true).getHostAddress());
            } catch (UnknownHostException ex) {
                ResourceStore.error("IncomingCall", ex);
                return null;
            }
        }

        // From here on processRequest routes this dialog's requests to the port instead of the
        // INVITE queue.
        activeCalls.put(call.getCallId(), port);

        // A fresh CSeq base for requests this side sends in the dialog, independent of the
        // caller's CSeq.
        call.setSeqNumber(createSeqNumber());
        return call;
    }

    /**
     * Get the new incoming call
     *
     * @return the new incoming call or null
     */
    private SipCall getIncomingCall() {
        // HashMap order is unspecified, so when several INVITEs wait, the one returned is not
        // necessarily the oldest.
        synchronized (invites) {
            if (invites.isEmpty()) {
                return null;
            }
            Iterator iter = invites.keySet().iterator();
            String key = (String) iter.next();
            return (SipCall) invites.remove(key);
        }
    }

    /**
     * Get call by identifier
     *
     * @param callid the call ID
     *
     * @return
     */
    public SipCall getCall(String callid) {
        // Only calls already bound to a port are found; INVITEs still queued in invites are not.
        SipPort port = (SipPort) activeCalls.get(callid);
        return port != null ? port.getCall() : null;
    }

    /**
     * Create a new outbound call
     *
     * @param called the called party, including ip address
     * @param calling the calling party login
     * @param caller the calling party name
     * @param localserver the route server address
     * @param toRouteDomain the To header address (user@host)
     * @param localAddress the local address
     * @param calledaslocal the called extension as a local
     *
     * @return new SipCall instance
     *
     * @throws Exception
     */
    public SipCall createOutgoingCall(String called, String calling, String caller,
        String localserver, String toRouteDomain, String localAddress, boolean calledaslocal)
    throws Exception {

        Address toAddress;
        Address fromAddress;
    	SipURI toURI;
        SipURI fromURI;
        SipURI contactURI;
        String localhost;

        // Parsing of called: "101@srv" gives toLogin "101" and calledAddr "srv"; without an '@',
        // "srv*101" is cut at the last '*' to calledAddr "srv"; otherwise the whole string is the
        // address and toLogin stays null.
        String calledAddr = called;

        String fromName = caller;
        String fromLogin = calling;
        String regUser = null;
        String toLogin = null;

        Registration reg = null;

        // An '@' in calling splits it into the From login and a registration user: "ext@acct"
        // gives fromLogin "ext" and regUser "acct", and an empty login becomes null.
        int pos = calling.lastIndexOf('@');

        if (pos != -1) {
            fromLogin = calling.substring(0, pos);
            regUser = calling.substring(pos + 1);
        }

        if ("".equals(fromLogin)) {
            fromLogin = null;
        }

        pos = called.lastIndexOf('@');

        if (pos != -1) {
            toLogin = called.substring(0, pos).trim();
            calledAddr = called.substring(pos + 1);
        } else {
            pos = called.lastIndexOf('*');

            if (pos != -1) {
                calledAddr = called.substring(0, pos);
            }
        }

        // The lookup key is regUser@calledAddr; a hit makes the call use that registration's From
        // URI, Contact URI and credentials.
        if (regUser != null) {
            String regkey = regUser + "@" + calledAddr;

            reg = (Registration) registeredUas.get(regkey);

            if (reg != null) {
                toURI = sipAddressFactory.createSipURI(toLogin, calledAddr);

                if (!"UDP".equals(transport)) {
                    toURI.setTransportParam(transport);
                }
            } else {
                toURI = null;
            }
        } else {
            toURI = null;
        }

        // Without a matched registration the target is chosen in this order: an explicit toLogin,
        // then the inherited gateway, then the server of the endpoint's own registration, and
        // finally called itself as a bare host with an empty user.
        if (toURI == null) {
            if (toLogin != null) {
                toURI = sipAddressFactory.createSipURI(toLogin, calledAddr);
            } else if (gateway.length() > 0) {
                calledAddr = gateway;
                toURI = sipAddressFactory.createSipURI(called, calledAddr);
            } else if (regAddress != null && regAddress.length() > 0) {
                // get server address to send registration
                reg = (Registration) registeredUas.get(regLogin + "@" + regAddress);
                // Calling through the current registration requires its status to be REGISTERED; any other
                // status throws.
                if (reg == null || reg.getStatus() != Registration.REGISTERED) {
                    throw new IllegalStateException("Lost registration: " + regAddress);
                }
                calledAddr = reg.getServerAddress();
                toURI = sipAddressFactory.createSipURI(called, calledAddr);
            } else {
                toURI = sipAddressFactory.createSipURI("", called);
                calledAddr = called;
            }

            if (!"UDP".equals(transport)) {
                toURI.setTransportParam(transport);
            }
        }

        // The local address is chosen as seen from outboundServer when it is set, otherwise from
        // the called host, so From and Contact name an interface on the path to the peer.
        if (localAddress == null) {
            String dest = outboundServer == null ? calledAddr : outboundServer;
            localhost = getLocalAddress(dest, false);
        } else {
            localhost = localAddress;
        }

        String viaHost;

        // With an outbound router set, the Via host is looked up again toward calledAddr with the
        // second flag true; otherwise it equals localhost.
        if (localAddress == null) {
            viaHost = outboundRouter == null ?
                      localhost : getLocalAddress(calledAddr, true);
        } else {
            viaHost = localAddress;
        }

        int port = listPort;

        // calledaslocal keeps the registration's host but puts fromLogin as the user; otherwise
        // the registered From URI is used whole, and if its user differs, fromLogin becomes the
        // display name so the caller stays visible.
        if (reg != null) {
            if (calledaslocal) {
                fromURI = sipAddressFactory.createSipURI(fromLogin, reg.getFromURI().getHost());
                // The port is left out of URIs when it equals DEFAULT_PORT.
                if (port != DEFAULT_PORT) {
                    fromURI.setPort(port);
                }
            } else {
                fromURI = reg.getFromURI();
                if (!fromURI.getUser().equals(fromLogin)) {
                    fromName = fromLogin;
                }
            }
            contactURI = reg.getContactURI();
        } else {
            fromURI = sipAddressFactory.createSipURI(fromLogin, localhost);
            if (port != DEFAULT_PORT) {
                fromURI.setPort(port);
            }
            contactURI = sipAddressFactory.createSipURI(fromLogin, viaHost);
            if (port != DEFAULT_PORT) {
                contactURI.setPort(port);
            }
            if (!"UDP".equals(transport)) {
                contactURI.setTransportParam(transport);
            }
        }

        SipURI toAddrURI = toURI;

        // toRouteDomain only changes the To header, and only when it contains '@'; the request URI
        // stays toURI.
        if (toRouteDomain != null) {
            int ind = toRouteDomain.indexOf('@');

            if (ind != -1) {
                toLogin = toRouteDomain.substring(0, ind);
                toAddrURI = sipAddressFactory.createSipURI(toLogin, toRouteDomain.substring(ind + 1));
            }
        }

        // Display names default to the raw called string and to the From login.
        if (toLogin == null) {
            toLogin = called;
        }

        if (fromName == null) {
            fromName = fromLogin;
        }

        toAddress = sipAddressFactory.createAddress(toLogin, toAddrURI);
        ToHeader toHeader = sipHeaderFactory.createToHeader(toAddress, null);
        fromAddress = sipAddressFactory.createAddress(fromName, fromURI);
        FromHeader fromHeader = sipHeaderFactory.createFromHeader(fromAddress, createTag());
        ArrayList via = new ArrayList();
        // The Via always carries listPort explicitly, unlike the URIs above, which drop it when it
        // equals DEFAULT_PORT.
        ViaHeader viaHeader = sipHeaderFactory.createViaHeader(viaHost, listPort, transport, createBranchId());
        via.add(viaHeader);
        CallIdHeader callHeader = new CallIdHeader(createCallId());
        CSeqHeader cseq = sipHeaderFactory.createCSeqHeader(createSeqNumber(), "INVITE");
        MaxForwardsHeader forwards = sipHeaderFactory.createMaxForwardsHeader(70);
        Request request = new Request(toURI, "INVITE", callHeader, cseq,
            fromHeader, toHeader, via, forwards);
        Address contactAddress = sipAddressFactory.createAddress(contactURI);
        ContactHeader contact = sipHeaderFactory.createContactHeader(contactAddress);
        request.addHeader(contact);
        request.addHeader(sipHeaderFactory.createAllowHeader(ALLOWED));
        request.addHeader(sipHeaderFactory.createUserAgentHeader(productName));

        SipCall call = new SipCall(request, null, SipCall.OUTBOUND, outboundServer);

        // A non-empty localserver adds a Route and is remembered on the call, so createRequest can
        // add the same Route to later in-dialog requests when the dialog has no route set.
        if (localserver != null && localserver.length() > 0) {
            RouteHeader routeHeader = createRouteHeader(localserver);
            request.addHeader(routeHeader);
            call.setRouterAddress(localserver);
        }

        // The outbound proxy Route is appended after any localserver Route.
        addOutboundRouteHeaders(request);

        // Credentials from the registration are stored so that a 401 or 407 on this INVITE can be
        // answered by sendAuthorizedInvite.
        if (reg != null) {
            call.setUsername(reg.getUserLogin());
            call.setPassword(reg.getUserPassword());
        }

        return call;
    }

    /**
     * Send outgoing call
     *
     * @param port a port of call originator
     * @param call call parameters
     * @param tries number of tries
     *
     * @throws Exception
     */
    public void sendInvite(SipPort port, SipCall call, int tries)
        throws Exception {

        // The call must already hold local SDP info; its encoding becomes the INVITE body.
        Request request = call.getRequest();
        ContentTypeHeader mtype = sipHeaderFactory.createContentTypeHeader("application", "sdp");
        request.setContentType(mtype);
        byte[] localsdp = call.getLocalSDPInfo().encode();
        request.setContent(localsdp);

        ClientTransaction transaction = sipStack.getNewClientTransaction(request);
        transaction.sendRequest();
        // The call keeps the client transaction so createRequest can later read the dialog's route
        // set and sendAck can reach the dialog.
        call.setTransaction(transaction);

        // Binding the Call-ID to the port lets processResponse hand this INVITE's responses to the
        // port.
        activeCalls.put(((CallIdHeader) request.getHeader("Call-ID")).getCallId(), port);

    }

    /**
     * Send trying response
     *
     * @param call the SipCall instance
     *
     * @return boolean
     */
    public boolean sendTrying(SipCall call) {
        // Any failure, including a transaction that is not a ServerTransaction, returns false; the
        // local tag is created only after the 100 has been sent.
        try {
            Request request = call.getRequest();
            Response response = request.createResponse(100);
            ((ServerTransaction) call.getTransaction()).sendResponse(response);
            call.setLocalTag(createTag());
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * Send inbound call response
     *
     * @param status response status
     * @param call the ssociated call instance
     */
    public void sendResponse(int status, SipCall call) {
        // Status 0 stands for rejection and becomes 403 with a 399 Warning header.
        if (call == null) {
            return;
        }
        Request request = call.getRequest();

        WarningHeader warning = null;

        if (status == 0) {
            status = 403;
            try {
                warning = sipHeaderFactory.createWarningHeader(productName, 399, "Call Rejected");
            } catch (Exception ex) {
                ResourceStore.error("sendResponse: " + status, ex);
                activeCalls.remove(call.getCallId());
                return;
            }
        }

        // Contact is built from the call's local party and host, with the port only when it
        // differs from 5060 and a transport parameter for anything but UDP; the other response
        // builders repeat this pattern.
        try {
            Response response = request.createResponse(status);
            SipURI uri = sipAddressFactory.createSipURI(call.getLocalParty(), call.getLocalHost());
            if (listPort != DEFAULT_PORT) {
                uri.setPort(listPort);
            }
            if (!"UDP".equals(transport)) {
                uri.setTransportParam(transport);
            }
            Address contactAddress = sipAddressFactory.createAddress(uri);
            ContactHeader contact = sipHeaderFactory.createContactHeader(contactAddress);
            response.addHeader(contact);
            if (warning != null) {
                response.addHeader(warning);
            }
            response.addHeader(sipHeaderFactory.createServerHeader(productName));
            ((ServerTransaction) call.getTransaction()).sendResponse(response);
        } catch (Exception ex) {
            ResourceStore.error("sendResponse: " + status, ex);
            return;
        } finally {
            // Runs on success and on error alike, so after any response sent here the port no
            // longer receives this Call-ID's traffic.
            activeCalls.remove(call.getCallId());
        }
    }

    /**
     * Send inbound call response
     *
     * @param status a call status
     * @param call the call instance
     * @param sdpsend not used
     *
     * @return true on success, false otherwise
     */
    public boolean sendResponse(int status, SipCall call, String sdpsend) {

        // Only inbound calls, whose transaction is a ServerTransaction, can be answered; unlike
        // the two-argument form this leaves activeCalls unchanged.
        if ((call == null) || !(call.getTransaction() instanceof ServerTransaction)) {
            return false;
        }

        Request request = call.getRequest();

        try {
            Response response;
            SdpInfo sdpinfo = call.getLocalSDPInfo();

            // Without local SDP info the response has no body; with it, the encoded SDP is sent as
            // application/sdp.
            if (sdpinfo == null) {
                response = request.createResponse(status);
            } else {
                ContentTypeHeader mtype = sipHeaderFactory.createContentTypeHeader("application", "sdp");
                byte[] localsdp = sdpinfo.encode();
                response = request.createResponse(status, mtype, localsdp);
            }

            SipURI uri = sipAddressFactory.createSipURI(call.getLocalParty(), call.getLocalHost());
            if (listPort != DEFAULT_PORT) {
                uri.setPort(listPort);
            }
            if (!"UDP".equals(transport)) {
                uri.setTransportParam(transport);
            }

            Address contactAddress = sipAddressFactory.createAddress(uri);
            ContactHeader contact = sipHeaderFactory.createContactHeader(contactAddress);
            response.addHeader(contact);
            response.addHeader(sipHeaderFactory.createAllowHeader(ALLOWED));
            response.addHeader(sipHeaderFactory.createServerHeader(productName));
            response.addHeader(sipHeaderFactory.createAllowEventsHeader("talk"));
            ((ServerTransaction) call.getTransaction()).sendResponse(response);
        } catch (Exception ex) {
            ResourceStore.error("sendResponse: " + status, ex);
            return false;
        }

        return true;
    }

    /**
     * Answers on an explicitly given transaction, and lets exceptions propagate to the caller.
     */
    public void sendResponse(int status, SipCall call, Request request,
    ServerTransaction transaction, byte[] sdpbytes) throws Exception {

        Response response;

        if (sdpbytes == null) {
            response = request.createResponse(status);
        } else {
            ContentTypeHeader mtype = sipHeaderFactory.createContentTypeHeader("application", "sdp");
            response = request.createResponse(status, mtype, sdpbytes);
        }

        // Only a 200 gets Contact, Server and Allow-Events headers; other statuses are sent with
        // no headers added here.
        if (status == 200) {
            SipURI uri = sipAddressFactory.createSipURI(call.getLocalParty(), call.getLocalHost());
            if (listPort != DEFAULT_PORT) {
                uri.setPort(listPort);
            }
            if (!"UDP".equals(transport)) {
                uri.setTransportParam(transport);
            }
            Address contactAddress = sipAddressFactory.createAddress(uri);
            ContactHeader contact = sipHeaderFactory.createContactHeader(contactAddress);
            response.addHeader(contact);
            response.addHeader(sipHeaderFactory.createServerHeader(productName));
            response.addHeader(sipHeaderFactory.createAllowEventsHeader("talk"));
        }

        transaction.sendResponse(response);
    }

    /**
     * Create a response
     *
     * @param status the response status code
     * @param request the request to which the response should respond
     *
     * @return the corresponding response
     */
    public Response createResponse(int status, Request request)
    throws ParseException {
        // Adds only a Server header to the response the request builds.
        Response response = request.createResponse(status);
        response.addHeader(sipHeaderFactory.createServerHeader(productName));
        return response;
    }

    /**
     * Create a response
     *
     * @param status the response status code
     * @param request the request to which the response should respond
     * @param contentType a request contentType
     * @param content the response's entity body
     *
     * @return the corresponding response
     */
    public Response createResponse(int status, Request request,
    ContentTypeHeader contentType, byte[] content) throws ParseException {
        // Same as the one-argument form, with the given content type and body passed to the
        // request's response.
        Response response = request.createResponse(status, contentType, content);
        response.addHeader(sipHeaderFactory.createServerHeader(productName));
        return response;
    }

    /**
     * Process incoming SIP requests
     *
     * @param event
     */
    public void processRequest(RequestEvent event) {
        // Activity is marked before any parsing, so even requests that are later rejected refresh
        // lastPacketTime.
        lastPacketTime = System.currentTimeMillis();

        Request request = event.getRequest();
        ServerTransaction serverTransaction = event.getServerTransaction();
        CallIdHeader callID = (CallIdHeader) request.getHeader("Call-ID");
        String reqcallID = callID.getCallId();
        String method = request.getMethod();

        // In-dialog traffic comes first: a Call-ID bound to a port is handed to that port whatever
        // the method, and the port may return a response to send.
        SipPort port = (SipPort) activeCalls.get(reqcallID);

        if (port != null) {
            try {
                Response res = port.processRequest(request, serverTransaction);
                if (res != null) {
                    serverTransaction.sendResponse(res);
                }
            } catch (Exception ex) {
            }
            // BYE and CANCEL end the binding after the port has seen them, even if the port threw.
            if (method.equals("BYE") || method.equals("CANCEL")) {
                activeCalls.remove(reqcallID);
            }
            return;
        }

        // A request without a server transaction cannot be answered here and is only logged.
        if (serverTransaction == null) {
            toLog(request, true);
            return;
        }

        if (method.equals("INVITE")) {
            try {
                // The loop stops at the first registration for which call.isLocalUser returns
                // true; whatever the match changes happens inside SipCall.
                SipCall call = new SipCall(request, serverTransaction,
                    SipCall.INBOUND, null);
                synchronized (registeredUas) {
                    Iterator iter = registeredUas.values().iterator();
                    while (iter.hasNext() && !call.isLocalUser(((Registration)
                        iter.next()).getRegisteredUser())) {
                    }
                }
                synchronized (invites) {
                    invites.put(reqcallID, call);
                }
                // The call is queued before the listener is told, so a listener that calls
                // getIncomingCall at once finds it.
                Thread.sleep(50);
                listener.incomingCallPresent();
            } catch (Exception ex) {
                toLog(request, true);
                try {
                    // Any failure while building or queuing the call answers 400 with the
                    // exception text in a Warning header.
                    Response response = request.createResponse(400);
                    WarningHeader warning = sipHeaderFactory.createWarningHeader(productName, 399,
                            "Bad message (" + ex.getMessage() + ")");
                    response.addHeader(warning);
                    serverTransaction.sendResponse(response);
                    toLog(response, false);
                } catch (Exception exc) {
                }
            }
            return;
        }

        // A CANCEL only matches an INVITE still waiting in invites; calls already claimed by a
        // port were handled by the activeCalls branch above.
        if (method.equals("CANCEL")) {

            SipCall mycall;
            synchronized (invites) {
                mycall = (SipCall) invites.remove(reqcallID);
            }

            if (mycall != null) {
                try {
                    // The CANCEL itself gets 200 and the original INVITE gets 487 on its own
                    // server transaction; each send is tried separately, so one failure does not
                    // stop the other.
                    Response response = request.createResponse(200);
                    serverTransaction.sendResponse(response);
                } catch (Exception ex) {
                    ResourceStore.error("Cancel request: " + ex.toString());
                }

                try {
                    Response response = mycall.getRequest().createResponse(487);
                    ((ServerTransaction) mycall.getTransaction()).sendResponse(response);
                } catch (Exception ex) {
                    ResourceStore.error("IncomingExpired", ex);
                }

                mycall.clear();

            } else {
                // 481: there is no pending INVITE with this Call-ID.
                toLog(request, true);
                try {
                    Response response = request.createResponse(481);
                    serverTransaction.sendResponse(response);
                    toLog(response, false);
                } catch (Exception exc) {
                }
            }
            return;
        }

        if (method.equals("OPTIONS")) {
            if (traceLevel >= 2) {
                toLog(request, true);
            }
            Response response = null;

            // answer OPTIONS from a registered user
            try {
                // OPTIONS are answered only when the From user@host is a registeredUas key; a
                // parse failure or an unregistered sender leaves response null, which falls
                // through to the 403 below.
                FromHeader fh = (FromHeader) request.getHeader("From");
                SipURI uri = (SipURI) fh.getAddress().getURI();
                String user = uri.getUser();
                String host = uri.getHost();
                if (registeredUas.containsKey(user + "@" + host)) {
                    String localAddress = getLocalInetAddress(request.getReceivedAddress(), true).getHostAddress();
                    ToHeader th = (ToHeader) request.getHeader("To");
                    uri = (SipURI) th.getAddress().getURI();
                    uri = sipAddressFactory.createSipURI(uri.getUser(), localAddress);
                    if (listPort != DEFAULT_PORT) {
                        uri.setPort(listPort);
                    }
                    Address myaddr = sipAddressFactory.createAddress(uri);
                    ContactHeader contact = sipHeaderFactory.createContactHeader(myaddr);
                    AcceptHeader acceptHeader = (AcceptHeader) request.getHeader("Accept");
                    // SDP is attached only when Accept names application/sdp; it lists the local
                    // address, the listening port, the bandwidth and each capability's codec after
                    // convertCodecNumber.
                    if (acceptHeader != null && acceptHeader.getContentType().equals("application") &&
                            acceptHeader.getContentSubType().equals("sdp")) {
                        SdpInfo sdpInfo = new SdpInfo("-", "-", "c=IN IP4 " + localAddress);
                        sdpInfo.setHost(localAddress);
                        sdpInfo.setPort(listPort);
                        sdpInfo.setBandwidth(bandwidth);
                        Vector caps = new Vector();
                        for (int i = 0; i < capabilities.length; i++) {
                            // Example: a capability whose bits 8-15 hold 9 adds "0" to the list,
                            // as convertCodecNumber maps it.
                            int val = convertCodecNumber((capabilities[i] >> 8) & 0x00ff);
                            if (val != -1) {
                                caps.addElement(String.valueOf(val));
                            }
                        }
                        sdpInfo.setCapabilities(caps);
                        byte[] sdpbytes = sdpInfo.encode();
                        ContentTypeHeader mtype = sipHeaderFactory.createContentTypeHeader("application", "sdp");
                        response = request.createResponse(200, mtype, sdpbytes);
                        response.addHeader(contact);
                    } else {
                        response = request.createResponse(200);
                        response.addHeader(contact);
                    }
                }
            } catch (Exception ex) {
            }

            // or set warning response
            try {
                if (response == null) {
                    response = request.createResponse(403);
                    WarningHeader warning = sipHeaderFactory.createWarningHeader(productName, 399,
                            "Not authorized request");
                    response.addHeader(warning);
                }
                serverTransaction.sendResponse(response);
                if (traceLevel >= 2) {
                    toLog(response, false);
                }
            } catch (Exception ex) {
                ResourceStore.error("[SIP]", ex);
            }
            return;
        }

        // The listener answers with a status: 0 means not handled, 100 means it will answer later,
        // and any other value is sent back as the final status.
        if (method.equals("MESSAGE")) {
            toLog(request, true);

            int status = 0;

            if (listener != null) {
                ToHeader to = (ToHeader) request.getHeader("To");
                FromHeader from = (FromHeader) request.getHeader("From");
                ReplyToHeader reply = (ReplyToHeader) request.getHeader("Reply-To");
                ContentTypeHeader contentType = (ContentTypeHeader)
                    request.getHeader("Content-Type");

                MimeMessage mm = new MimeMessage(reqcallID);
                SipURI fromUri = (SipURI) from.getAddress().getURI();
                mm.setSender(fromUri.getUser());
                // Sender user and domain come from the From URI; the single recipient is the To
                // user.
                mm.setDomain(((SipURI) from.getAddress().getURI()).getHost());

                List recips = new Vector();
                recips.add(((SipURI) to.getAddress().getURI()).getUser());
                mm.setRecepients(recips);
                mm.setContentType(contentType.getContentType(), contentType.getContentSubType());

                Iterator iter = contentType.getParameterNames();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    mm.setParameter(key, contentType.getParameter(key));
                }

                mm.setContentLength(request.getContentLength());
                mm.setContent(request.getContent());
                // Reply-To becomes the sender's user, '@', then the user part of the Reply-To URI.
                if (reply != null) {
                    mm.setReplyTo(fromUri.getUser() + "@" + ((SipURI) reply.getAddress().getURI()).getUser());
                }

                status = listener.processMessage(mm);

                // Parked so that processMessageResponse or processMessageTimeout can send the
                // final answer on this transaction.
                if (status == 100) {
                    messages.put(reqcallID, new RequestEvent(this, serverTransaction, request));
                }
            }

            // Unhandled messages, which is every message when listener is null, are relayed only
            // if they arrived from a registered host; others get 403.
            if (status == 0) {
                if (registeredHosts.containsKey(request.getReceivedAddress())) {
                    try {
                        // A 100 Trying goes out before relaying, so the sender knows the message
                        // is being handled.
                        Response response = request.createResponse(100);
                        toLog(response, false);
                        serverTransaction.sendResponse(response);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // A non-null Call-ID means the message was relayed, and the event is parked
                    // under that new ID; a null result turns into 404.
                    reqcallID = SipDevice.deliverMessage(request, serverTransaction);

                    if (reqcallID != null) {
                        messages.put(reqcallID, new RequestEvent(this, serverTransaction, request));
                        return;
                    }
                    status = 404;
                } else {
                    status = 403;
                }
            }

            try {
                // Only 403 carries the 399 Warning; 404 and statuses chosen by the listener are
                // sent without it.
                Response response = request.createResponse(status);
                if (status == 403) {
                    WarningHeader warning = sipHeaderFactory.createWarningHeader(productName, 399,
                            "Not authorized request");
                    response.addHeader(warning);
                }
                toLog(response, false);
                serverTransaction.sendResponse(response);
            } catch (Exception ex) {
                ResourceStore.error(request.toString(), ex);
            }

            return;
        }

        // Any other method outside a known dialog gets 481 with a minimal Warning header.
        if (traceLevel >= 2) {
            toLog(request, true);
        }
        try {
            Response response = request.createResponse(481);
            WarningHeader warning = sipHeaderFactory.createWarningHeader(productName, 399, "!");
            response.addHeader(warning);
            serverTransaction.sendResponse(response);
            if (traceLevel >= 2) {
                toLog(response, false);
            }
        } catch (Exception exc) {
        }
    }

    /**
     * Process SIP response
     *
     * @param event response event
     */
    public void processResponse(ResponseEvent event) {
        lastPacketTime = System.currentTimeMillis();

        Response response = event.getResponse();
        CallIdHeader callID = (CallIdHeader) response.getHeader("Call-ID");
        String reqcallID = callID.getCallId();
        CSeqHeader cseq = (CSeqHeader) response.getHeader("CSeq");
        // Routing uses the CSeq method, because responses to REGISTER, MESSAGE and CANCEL are not
        // tied to a call port.
        String method = cseq.getMethod();

        if (method.equals("REGISTER")) {
            // A Call-ID with no Registration, for example one a registration has already replaced,
            // is dropped silently.
            Registration reg = (Registration) registrations.get(reqcallID);
            if (reg != null) {
                reg.processResponse(response);
                toLog(response, true);
            }
            return;
        }

        if (method.equals("MESSAGE")) {
            toLog(response, true);
            if (listener != null) {
                // The listener gets only the Call-ID that sendMessage returned and the status
                // code.
                listener.processResponse(reqcallID, response.getStatusCode());
            }
            return;
        }

        if (method.equals("CANCEL")) {
            // The response to a CANCEL ends the binding of the cancelled call.
            activeCalls.remove(reqcallID);
            toLog(response, true);
            return;
        }

        SipPort port = (SipPort) activeCalls.get(reqcallID);

        if (port == null) {
            toLog(response, true);
            return;
        }

        // The port may not hold a call with this ID; a missing call drops the stale binding.
        SipCall call = port.getCall(reqcallID);

        if (call == null) {
            activeCalls.remove(reqcallID);
            toLog(response, true);
            return;
        }

        ToHeader th = (ToHeader) response.getHeader("To");
        ContactHeader contact = (ContactHeader) response.getHeader("Contact");
        int rspstatus = response.getStatusCode();
        boolean rspValidated = false;

        if (method.equals("INVITE")) {
            // The first INVITE is resent with its credentials added, so a second challenge to it
            // (a wrong password) is passed on as a failure and not answered again.
            boolean retried = port.getState() != SipPort.CONNECTED && call.getRequest()
                .getHeader(rspstatus == 407 ? "Proxy-Authorization" : "Authorization") != null;
            // A 401 uses the call's own credentials and falls back to the proxy login when no user
            // name is set; a 407 always uses the proxy login.
            if (rspstatus == 401 && !retried) {
                String username = call.getUsername();
                String password = call.getPassword();
                if (username == null || username.length() == 0) {
                    username = call.getProxyLogin();
                    password = call.getProxyPassword();
                }
                // When the authenticated resend goes out, this challenge is consumed and the port
                // never sees it; a failed resend lets the 401 or 407 reach the port as a failure.
                if (sendAuthorizedInvite(call, (WWWAuthenticateHeader)
                    response.getHeader("WWW-Authenticate"), username, password,
                    port.getState() == SipPort.CONNECTED)) {
                    return;
                }
            } else if (rspstatus == 407 && !retried) {
                if (sendAuthorizedInvite(call, (ProxyAuthenticateHeader)
                    response.getHeader("Proxy-Authenticate"), call.getProxyLogin(),
                    call.getProxyPassword(), port.getState() == SipPort.CONNECTED)) {
                    return;
                }
            }
            // Only 2xx counts as validated; from 180 upward the To tag and remote info are
            // captured, so a 100 Trying leaves them unset.
            rspValidated = rspstatus >= 200 && rspstatus < 300;
            if (rspstatus >= 180) {
                try {
                    call.setRemoteTag(th.getTag());
                } catch (Exception exc) {
                    //ignore
                }
                call.setRemoteInfo(response);
            }
            port.processResponse(response, rspstatus, rspValidated);
            // Failed INVITEs (300 and up) stop routing the Call-ID here unless the port is in
            // state CONNECTED. In that state the dialog outlives a failed re-INVITE.
            if (rspstatus >= 300 && port.getState() != SipPort.CONNECTED) {
                activeCalls.remove(reqcallID);
            }
        } else if (method.equals("UPDATE") || method.equals("REFER")) {
            // UPDATE and REFER responses are passed on with their status but never as validated.
            rspstatus = response.getStatusCode();
            port.processResponse(response, rspstatus, false);
        } else {
            port.processResponse(response);
        }
    }

    /**
     * Chooses one of two resend paths. In an established dialog (proxyanswer true) a new INVITE
     * with the next CSeq and the current SDP is built through createRequest and sent on its own
     * transaction, leaving the call's transaction unchanged. Otherwise the original INVITE is
     * reused with CSeq+1, a new branch so the stack treats it as a new transaction, and the
     * credentials header; the new transaction, Via and header are stored on the call. Any
     * exception returns false and leaves the sequence number unchanged.
     */
    private boolean sendAuthorizedInvite(SipCall call, WWWAuthenticateHeader www, String username,
            String password, boolean proxyanswer) {

        // Missing credentials still produce a header, with user "anonymous" and an empty password.
        if (username == null || username.length() == 0) {
            username = "anonymous";
        }
        if (password == null) {
            password = "";
        }

        // Example: a call at CSeq 812 resends with 813, and 813 is stored only after the send
        // succeeds.
        int nextseq = call.getSeqNumber() + 1;

        try {
            if (proxyanswer) {
                SdpInfo sdpInfo = call.getLocalSDPInfo();
                byte[] localsdp = sdpInfo.encode();
                Request request = createRequest("INVITE", nextseq, call);
                ContentTypeHeader ctheader = sipHeaderFactory.createContentTypeHeader("application", "sdp");
                request.setContentType(ctheader);
                request.setContent(localsdp);

                addAuthorizationHeader(request, www, username, password);
                sipStack.getNewClientTransaction(request).sendRequest();

            } else {
                Request request = call.getRequest();
                request.setCSeqNumber(nextseq);
                ViaHeader via = request.getTopmostVia();
                via.setBranch(createBranchId());
                AuthorizationHeader authHeader = addAuthorizationHeader(request, www, username, password);

                ClientTransaction transaction = sipStack.getNewClientTransaction(request);
                transaction.sendRequest();

                call.setTransaction(transaction);
                call.setLocalViaHeader(via);
                call.setAuthorizationHeader(authHeader);
            }

            call.setSeqNumber(nextseq);
            return true;

        } catch (Exception ex) {
            //ignore
        }

        return false;
    }

    /**
     * Send re-invite request
     *
     * @param call SIP call to re-invite
     *
     * @return
     */
    public boolean sendReInvite(SipCall call) {
        // CSeq is the call's sequence number plus one and is saved only if building and sending
        // succeed, so after a failure the next attempt reuses the same number.
        int nextseq = call.getSeqNumber() + 1;
        try {
            byte[] localsdp = call.getLocalSDPInfo().encode();
            Request request = createRequest("INVITE", nextseq, call);
            ContentTypeHeader ctheader = sipHeaderFactory.createContentTypeHeader("application", "sdp");
            request.setContentType(ctheader);
            request.setContent(localsdp);
            sipStack.getNewClientTransaction(request).sendRequest();
            call.setSeqNumber(nextseq);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Send UPDATE request
     *
     * @param call SIP call to update
     *
     * @return boolean
     */
    public boolean sendUpdate(SipCall call) {
        // Differs from sendReInvite only in the method: both carry the current local SDP and use a
        // new client transaction that is not stored on the call.
        int nextseq = call.getSeqNumber() + 1;
        try {
            byte[] localsdp = call.getLocalSDPInfo().encode();
            Request request = createRequest("UPDATE", nextseq, call);
            ContentTypeHeader ctheader = sipHeaderFactory.createContentTypeHeader("application", "sdp");
            request.setContentType(ctheader);
            request.setContent(localsdp);
            sipStack.getNewClientTransaction(request).sendRequest();
            call.setSeqNumber(nextseq);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Send BYE request
     *
     * @param call SIP call to terminate
     */
    public void sendBye(SipCall call) {
        Request request = null;
        try {
            // BYE uses seq+1 without storing it back; the binding is removed even when sending
            // fails, so responses to this BYE find no port and are only logged.
            request = createRequest("BYE", call.getSeqNumber() + 1, call);
            sipStack.getNewClientTransaction(request).sendRequest();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        activeCalls.remove(call.getCallId());
    }

    /**
     * Send NOTIFY request
     *
     * @param call
     * @param event
     * @param content
     * @param contentType
     * @param contentSubType
     *
     * @throws Exception
     */
    public void sendNotify(SipCall call, String event, String content, String contentType, String contentSubType)
    throws Exception {
    	SipURI fromURI;
    	SipURI toURI;
    	ToHeader toHeader;
    	FromHeader fromHeader;
        // Builds a NOTIFY outside the dialog: a fresh Call-ID, a random CSeq, and new From and To
        // headers tagged with the parties' names, addressed to the remote party's host. The call's
        // sequence number is left as it is.
        SipURI requestURI = sipAddressFactory.createSipURI(call.getRemoteParty(), call.getRemoteHost());
        toURI = sipAddressFactory.createSipURI(call.getRemoteParty(), call.getRemoteHost());
        toHeader = sipHeaderFactory.createToHeader(sipAddressFactory.createAddress(toURI), call.getRemoteParty());
        fromURI = sipAddressFactory.createSipURI(call.getLocalParty(), call.getLocalHost());
        fromHeader = sipHeaderFactory.createFromHeader(sipAddressFactory.createAddress(fromURI), call.getLocalParty());
        ArrayList via = new ArrayList();
        String localhost = requestURI.getHost();
        // The local address is the interface facing the remote host.
        localhost = getLocalInetAddress(localhost, true).getHostAddress();
        ViaHeader viaHeader = sipHeaderFactory.createViaHeader(localhost, listPort, transport, createBranchId());
        via.add(viaHeader);
        MaxForwardsHeader forwards = sipHeaderFactory.createMaxForwardsHeader(70);
        CallIdHeader callHeader = new CallIdHeader(createCallId());
        CSeqHeader cseq = sipHeaderFactory.createCSeqHeader(createSeqNumber(), "NOTIFY");
        Request notify = new Request(requestURI, "NOTIFY", callHeader, cseq, fromHeader, toHeader, via, forwards);

        SipURI lURI = sipAddressFactory.createSipURI(call.getLocalParty(), call.getLocalHost());
        Address contactAddress = sipAddressFactory.createAddress(lURI);
        ContactHeader contact = sipHeaderFactory.createContactHeader(contactAddress);
        notify.addHeader(contact);
        notify.addHeader(sipHeaderFactory.createEventHeader(event));
        ContentTypeHeader ctheader = sipHeaderFactory.createContentTypeHeader(contentType, contentSubType);
        notify.setContentType(ctheader);
        notify.setContent(content.getBytes());
        ClientTransaction transaction = sipStack.getNewClientTransaction(notify);
        transaction.sendRequest();
    }

    /**
     * Send NOTIFY request
     *
     * @param call
     * @param event
     * @param subscriptionState
     * @param content
     * @param contentType
     * @param contentSubType
     *
     * @throws Exception
     */
    public void sendNotify(SipCall call, String event,
    String subscriptionState, String content, String contentType, String contentSubType)
    throws Exception {
        // Sent inside the dialog through createRequest, so Call-ID, tags, route set and, for
        // outbound calls, the stored credentials match the call; the body is optional here.
        int seq = call.getSeqNumber() + 1;
        Request notify = createRequest("NOTIFY", seq, call);
        notify.addHeader(sipHeaderFactory.createSubscriptionStateHeader(subscriptionState));
        notify.addHeader(sipHeaderFactory.createEventHeader(event));
        if (content != null) {
            ContentTypeHeader ctheader = sipHeaderFactory.createContentTypeHeader(contentType, contentSubType);
            notify.setContentType(ctheader);
            notify.setContent(content.getBytes());
        }
        ClientTransaction transaction = sipStack.getNewClientTransaction(notify);
        transaction.sendRequest();
        call.setSeqNumber(seq);
    }

    /**
     * Send INFO request for a remote party
     *
     * @param call
     * @param contentType
     * @param contentSubType
     * @param content
     */
    public void sendInfo(SipCall call, String contentType,
    String contentSubType, String content) {
        // Every error, down to Throwable, is swallowed, so the caller cannot tell whether the INFO
        // went out; the sequence number only advances on success.
        try {
            int seq = call.getSeqNumber() + 1;
            Request request = createRequest("INFO", seq, call);
            ContentTypeHeader ctheader = sipHeaderFactory.createContentTypeHeader(contentType, contentSubType);
            request.setContentType(ctheader);
            request.setContent(content.getBytes());
            sipStack.getNewClientTransaction(request).sendRequest();
            call.setSeqNumber(seq);
        } catch (Throwable ex) {
            // ignore
        }
    }

    /**
     * Send REFER request for a remote party
     *
     * @param call SIP call
     * @param referCall SIP call replacement
     *
     * @throws Exception
     */
    public void sendRefer(SipCall call, SipCall referCall) throws Exception {
        // Refer-To carries the local URI with a Replaces header built from referCall and escaped
        // by toReferString; getReferredPort reverses the escaping.
        int seq = call.getSeqNumber() + 1;
        Request request = createRequest("REFER", seq, call);
        SipURI lURI = sipAddressFactory.createSipURI(call.getLocalParty(), call.getLocalHost());
        lURI.setHeader("Replaces", toReferString(referCall.getReferReplaces()));
        Address addr = sipAddressFactory.createAddress(null, lURI);
        request.addHeader(sipHeaderFactory.createReferToHeader(addr));
        ClientTransaction transaction = sipStack.getNewClientTransaction(request);
        transaction.sendRequest();
        call.setSeqNumber(seq);
    }

    /**
     * Get refer port, associated with given request
     *
     * @param uri request URI
     *
     * @return call or null
     */
    public SipPort getReferredPort(SipURI uri) {
        // Example: a Replaces value "ab%3bx" decodes to "ab;x", and the Call-ID looked up is "ab",
        // the text before the first ';'. Null is returned when there is no Replaces header or no
        // port for that ID.
        String s = uri.getHeader("Replaces");
        if (s == null) {
            return null;
        }
        s = fromReferString(s);
        int pos = s.indexOf(';');
        String cid = pos == -1 ? s : s.substring(0, pos);
        return (SipPort) activeCalls.get(cid);
    }

    /**
     * Keeps letters and digits and turns every other character into '%' plus its hex code: "a;b"
     * becomes "a%3bb" and '@' becomes "%40".
     */
    private String toReferString(String s) {
        String res = "";
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                res += c;
            } else {
                res += "%" + Integer.toHexString(c);
            }
        }
        return res;
    }

    /**
     * Reverses toReferString by reading the two hex digits after each '%'; a '%' followed by fewer
     * than two characters throws StringIndexOutOfBoundsException.
     */
    private String fromReferString(String s) {
        String res = "";
        char c;
        for (int i = 0; i < s.length(); i++) {
            c = s.charAt(i);
            if (c == '%') {
                c = (char) Integer.parseInt(s.substring(i + 1, i + 3), 16);
                i += 2;
            }
            res += c;
        }
        return res;
    }

    /**
     * Force to disconnect associated call
     *
     * @param reqcallID
     */
    public void forceDisconnect(String reqcallID) {
        // Does nothing when the Call-ID is not bound to a port.
        SipPort port = (SipPort) activeCalls.get(reqcallID);
        if (port != null) {
            port.forceDisconnect();
        }
    }

    /**
     * Create new request on top of current dialog
     *
     * @param method the request method
     * @param seq CSeq numner
     * @param call the SipCall instance
     *
     * @return new request
     *
     * @throws java.lang.Exception
     */
    protected Request createRequest(String method, int seq, SipCall call)
        throws Exception {
        // The request URI is the call's remote URI; for non-UDP transports the transport parameter
        // is set on that URI object itself.
        URI requestURI = call.getRemoteURI();
        if (!"UDP".equals(transport) && requestURI instanceof SipURI) {
            ((SipURI) requestURI).setTransportParam(transport);
        }
        CallIdHeader callHeader = sipHeaderFactory.createCallIdHeader(call.getCallId());
        CSeqHeader cseq = sipHeaderFactory.createCSeqHeader(seq, method);
        ToHeader toHeader = call.getToHeader();
        FromHeader fromHeader = call.getFromHeader();
        // inbound call: swap From and To
        if (call.getDirection() == SipCall.INBOUND) {
            // For inbound calls the stored headers are written from the caller's side, so To and
            // From are rebuilt swapped, each with the matching tag.
            Address addr = toHeader.getAddress();
            toHeader = sipHeaderFactory.createToHeader(fromHeader.getAddress(), call.getRemoteTag());
            fromHeader = sipHeaderFactory.createFromHeader(addr, call.getLocalTag());
        }
        MaxForwardsHeader forwards = sipHeaderFactory.createMaxForwardsHeader(70);
        ViaHeader viaHeader = call.getLocalViaHeader();
        // The stored Via is reused as a clone while the call has no remote contact address;
        // otherwise a fresh Via with a new branch replaces it on the call.
        if (viaHeader != null && !call.hasRemoteContactAddress()) {
            viaHeader = (ViaHeader) viaHeader.clone();
        } else {
            viaHeader = sipHeaderFactory.createViaHeader(call.getLocalHost(), listPort, transport, createBranchId());
            call.setLocalViaHeader(viaHeader);
        }
        ArrayList via = new ArrayList();
        via.add(viaHeader);
        Request request = new Request(requestURI, method, callHeader, cseq, fromHeader, toHeader, via, forwards);

        SipURI lURI = sipAddressFactory.createSipURI(call.getLocalParty(), call.getLocalHost());
        if (listPort != DEFAULT_PORT) {
            lURI.setPort(listPort);
        }

        if (!"UDP".equals(transport)) {
            lURI.setTransportParam(transport);
        }

        Address contactAddress = sipAddressFactory.createAddress(lURI);
        ContactHeader contact = sipHeaderFactory.createContactHeader(contactAddress);
        request.addHeader(contact);
        request.addHeader(sipHeaderFactory.createUserAgentHeader(productName));
        // The call must hold a transaction with a dialog; the route set read here is that
        // dialog's.
        Iterator iter = call.getTransaction().getDialog().getRouteSet();
        int n = 0;
        RouteHeader head = null;
        while (iter.hasNext()) {
            RouteHeader route = (RouteHeader) iter.next();
            Address routeAddr = route.getAddress();
            SipURI routeURI = (SipURI) routeAddr.getURI();
            // strict router: first route becomes the request URI
            if (n == 0 && !routeURI.hasLrParam()) {
                // Example: a route set [A without lr, B] gives request URI A and Route headers B,
                // then A holding the old request URI, appended last.
                request.setRequestURI(routeURI);
                routeAddr.setURI(requestURI);
                head = route;
            } else {
                request.addHeader(route);
            }
            n++;
        }
        if (head != null) {
            request.addHeader(head);
        }
        // With no dialog route set, the router stored by createOutgoingCall, if any, becomes the
        // single Route.
        if (n == 0) {
            String routerAddress = call.getRouterAddress();
            if (routerAddress != null) {
                RouteHeader routeHeader = createRouteHeader(routerAddress);
                request.addHeader(routeHeader);
            }
        }
        // Only outbound calls resend the stored credentials header, the one saved by
        // sendAuthorizedInvite.
        if (call.getDirection() == SipCall.OUTBOUND) {
            AuthorizationHeader authHeader = call.getAuthorizationHeader();
            if (authHeader != null) {
                request.addHeader(authHeader);
            }
        }
        return request;
    }

    /**
     * Cancel outgoing request
     *
     * @param call the SipCall instance
     */
    public void sendCancel(SipCall call) {
        try {
            // A CANCEL reuses the current CSeq number instead of incrementing it; errors are
            // ignored.
            Request request = createRequest("CANCEL", call.getSeqNumber(), call);
            ClientTransaction transaction = sipStack.getNewClientTransaction(request);
            if (transaction != null) {
                transaction.sendRequest();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Send ACK on outgoing call
     *
     * @param call the SipCall instance
     * @param sdpbytes local SDP string
     * @param seq CSeq number
     */
    public void sendAck(SipCall call, byte[] sdpbytes, int seq) {
        try {
            Request request = createRequest("ACK", seq, call);
            if (sdpbytes != null) {
                ContentTypeHeader mtype = sipHeaderFactory.createContentTypeHeader(
                    "application", "sdp");
                request.setContentType(mtype);
                request.setContent(sdpbytes);
            }
            // The ACK goes through the dialog, not a new client transaction. The seq argument is
            // used as its CSeq number.
            call.getTransaction().getDialog().sendAck(request);
        } catch (Exception ex) {
        }
    }

    /**
     * Parses a complete request from text and adapts it to this endpoint: the local host is chosen
     * toward the call's received address, a new Via is stored on the call, and Contact is replaced
     * by the local URI. The request replaces the call's stored one but is not sent;
     * sendRequest(SipCall, byte[]) sends it.
     */
    public Request createRequest(SipCall call, String invmessage)
        throws Exception {
        Request request = (Request) Message.parseMessage(invmessage);
        call.setLocalHost(getLocalInetAddress(call.getReceivedAddress(), true).getHostAddress());
        call.setLocalViaHeader(sipHeaderFactory.createViaHeader(call.getLocalHost(), listPort, transport,
            createBranchId()));
        request.removeHeader("Contact");
        SipURI lURI = sipAddressFactory.createSipURI(call.getLocalParty(), call.getLocalHost());
        if (listPort != DEFAULT_PORT) {
            lURI.setPort(listPort);
        }
        if (!"UDP".equals(transport)) {
            lURI.setTransportParam(transport);
        }
        Address contactAddress = sipAddressFactory.createAddress(lURI);
        ContactHeader contact = sipHeaderFactory.createContactHeader(contactAddress);
        request.addHeader(contact);
        call.setRequest(request);
        return request;
    }

    /**
     * Attaches SDP and sends the call's stored request on a new transaction kept on the call;
     * unlike sendInvite it does not bind the Call-ID to a port.
     */
    public void sendRequest(SipCall call, byte[] sdpbytes) throws Exception {
        Request request = call.getRequest();

        ContentTypeHeader mtype = sipHeaderFactory.createContentTypeHeader("application", "sdp");
        request.setContentType(mtype);
        request.setContent(sdpbytes);

        ClientTransaction transaction = sipStack.getNewClientTransaction(request);
        transaction.sendRequest();
        call.setTransaction(transaction);
    }

    /**
     * Process a timeout of SIP transaction
     *
     * @param transaction the expired transaction
     */
    public void processTimeout(Transaction transaction) {
        Request request = transaction.getRequest();
        String reqcallID = ((CallIdHeader) request.getHeader("Call-ID")).getCallId();

        // Uses the same method dispatch as processResponse: REGISTER goes to the Registration,
        // MESSAGE to the listener, CANCEL drops the binding, and everything else goes to the bound
        // port.
        if (request.getMethod().equals("REGISTER")) {
            Registration reg = (Registration) registrations.get(reqcallID);
            if (reg != null) {
                reg.processTimeout();
            }
        } else if (request.getMethod().equals("MESSAGE")) {
            if (listener != null) {
                listener.processTimeout(reqcallID);
            }
        } else if (request.getMethod().equals("CANCEL")) {
            activeCalls.remove(reqcallID);
        } else {
            SipPort port = (SipPort) activeCalls.get(reqcallID);
            if (port != null) {
                port.processTimeout(reqcallID);
            }
        }
    }

    /**
     * Get called party of the call
     *
     * @param call the SipCall instance
     *
     * @return called party or empty string
     */
    public String getCalledParty(SipCall call) {
        if (call == null) {
            return "";
        }

        String calledParty = call.getCalledParty();
        if (calledParty == null) {
            return "";
        }

        String calledName = call.getCalledName();
        // The called name replaces the party only when it differs, is non-empty, and the call's
        // registration key is currently in registeredUas.
        if (!calledParty.equals(calledName) && calledName != null && calledName.length() != 0) {
            String regkey = call.getRegKey();
            if (regkey != null && registeredUas.containsKey(regkey)) {
                calledParty = calledName;
            }
        }

        return calledParty;
    }

    /**
     * Register a SIP user with parameters, stored in properties
     *
     * @param properties the connection properties
     * @param block wait for the registration result
     *
     * @return the registration ID
     *
     * @throws Exception on error
     */
    public String register(Map properties, boolean block) throws Exception {
        // The caller's map gains the default parameter and capability arrays when it has no
        // parameter array.
        if ((int[]) properties.get("H323_PARAMETERS") == null) {
            properties.put("H323_PARAMETERS", DEFAULT_PARAMETERS);
            properties.put("H323_CAPABILITIES", DEFAULT_CAPABILITIES);
        }

        // The default expiry here is 60 seconds, unlike the 600 seconds setProperties uses.
        Integer expires = (Integer) properties.get("sip.reg_expires");
        if (expires == null) {
            expires = 60;
        }

        String gatekeeper = (String) properties.get("h323.gatekeeper");
        String calledName = (String) properties.get("sip.user");
        String login = (String) properties.get("h323.gk_login");
        String password = (String) properties.get("h323.gk_password");
        if (password == null) {
            password = "";
        }
        String proxy = (String) properties.get("sip.outbound_proxy");
        String rtpProxy = (String) properties.get("RTP_PROXY_ADDRESS");

        // gk_login serves as both register name and authorization user with the same password, and
        // auto-retrieve is on.
        return register(gatekeeper, calledName, login, password, expires.intValue(), proxy,
            login, password, rtpProxy, block, false, true);
    }

    /**
     * Register a SIP user
     *
     * @param gatekeeper the remote server address
     * @param calledName the called user name
     * @param registerName the register name
     * @param password the user password
     * @param expires the registration expires in seconds
     * @param outboundProxy the user's out bound proxy address
     * @param username the client name for authorization
     * @param pass the authentication password
     * @param rtpProxy the RTP proxy address
     * @param block wait for the registration result
     * @param noauth not used
     * @param forceauth auto retrieve flag of the registration
     *
     * @return the registration ID
     *
     * @throws Exception on error
     */
    public String register(String gatekeeper, String calledName, String registerName,
            String password, int expires, String outboundProxy, String username,
            String pass, String rtpProxy, boolean block, boolean noauth,
            boolean forceauth) throws Exception {

        // The key is registerName@gatekeeper, the same form getRegistrationId and
        // cancelRegistration use.
        String regaddress = registerName + "@" + gatekeeper;

        Object obj = registeredUas.get(regaddress);

        ResourceStore.syslog("Register" + " user=" + calledName +
            " key=" + regaddress + " reg=" + obj + " ttl=" + expires +
            " sync=" + block + " lastRegTime=" + getLastRegistrationTime());

        // A running registration is kept only when expires is positive, name and password match,
        // its last result text is "OK", and getLastRegistrationTime() is under 3000 ms old; that
        // time is read from the endpoint's own regLogin@regAddress entry. Otherwise it is
        // cancelled without unregister.
        if (obj != null && ((Registration) obj).isRunning()) {
            if (expires > 0 && registerName.equals(((Registration)
                obj).getAuthName()) && password.equals(((Registration)
                obj).getUserPassword()) && "OK".equals(((Registration)
                obj).getErorMessage()) && System.currentTimeMillis() -
                getLastRegistrationTime() < 3000) {
                return regaddress;
            } else {
                ((Registration) obj).cancelRegistration(false);
            }
        }

        // A zero expiry only cancels: the key is returned without creating a new Registration.
        if (expires == 0) {
            return regaddress;
        }

        obj = new Registration(this, gatekeeper, calledName, registerName, password,
            expires, outboundProxy, username, pass, rtpProxy, productName);

        // Stored by Call-ID before the result is read, so REGISTER responses arriving in the
        // meantime reach it through processResponse.
        registrations.put(((Registration) obj).getCallId(), obj);

        // With block set, a result other than 200 removes the entry and throws with the
        // registration's error text. The connection is closed only when no other registration is
        // left.
        if (block && ((Registration) obj).getRegistrationResult() != 200) {
            registrations.remove(((Registration) obj).getCallId());
            if (registrations.isEmpty()) {
                try {
                    closeConnection(((Registration) obj).getRequest());
                } catch (Exception error) {
                    ResourceStore.error("closeConnection", error);
                }
            }
            throw new Exception(((Registration) obj).getErorMessage());
        }

        ((Registration) obj).setAutoRetrieve(forceauth);
        ((Registration) obj).start();

        return regaddress;
    }

    /**
     * Does nothing when the key has no entry; unregister is passed on to the Registration.
     */
    private void cancelRegistration(String login, String regaddress, boolean unregister) {
        String regkey = login + "@" + regaddress;
        Object obj = registeredUas.get(regkey);
        if (obj != null) {
            ((Registration) obj).cancelRegistration(unregister);
        }
    }

    /**
     * Any registration previously stored under the key is cancelled once it has been replaced.
     */
    public void addRegistration(String regkey, Registration reg) {
        Registration r = (Registration) registeredUas.put(regkey, reg);
        if (r != null) {
            r.cancel();
        }
    }

    /**
     * The Call-ID and host maps are cleaned in every case; false is returned, with registeredUas
     * untouched, when reg is not one of its values.
     */
    public boolean removeRegistration(Registration reg) {
        registrations.remove(reg.getCallId());
        registeredHosts.remove(reg.getRegisteredAddress());
        if (!registeredUas.containsValue(reg)) {
            return false;
        }
        registeredUas.remove(reg.getKey());
        return true;
    }

    public void addRegistrationAddress(String regaddr, Registration reg) {
        registeredHosts.put(regaddr, reg);
    }

    /**
     * Moves reg under a new Call-ID, so responses to the old ID no longer reach it.
     */
    public CallIdHeader getNewRegistrationId(Registration reg) {
        registrations.remove(reg.getCallId());
        CallIdHeader callHeader = new CallIdHeader(createCallId());
        registrations.put(callHeader.getCallId(), reg);
        return callHeader;
    }

    /**
     * Registration callbacks go to the listener only when one is set.
     */
    public void onRegistrationFound(String key) {
        if (listener != null) {
            listener.onRegistrationFound(key);
        }
    }

    public void onRegistrationLost(String key) {
        if (listener != null) {
            listener.onRegistrationLost(key);
        }
    }

    /**
     * Cancel registration of the host whose connection was lost
     *
     * @param addr
     */
    public void onConnectionLost(String addr) {
        // Strips a ":port" suffix, so "host:5060" matches the registeredHosts key "host"; the
        // registration is cancelled without unregister.
        int pos = addr.indexOf(':');
        if (pos != -1) {
            addr = addr.substring(0, pos);
        }

        ResourceStore.toLog("onConnectionLost addr=" + addr);

        Registration reg = (Registration) registeredHosts.get(addr);
        if (reg != null) {
            reg.cancelRegistration(false);
        }
    }
    /**
     * Get last registration time by user and host
     *
     * @param login
     * @param regaddr
     *
     * @return time in milliseconds
     */
    public long getLastRegistrationTime(String login, String regaddr) {
        // Returns 0 when the key has no registration.
        String key = login + "@" + regaddr;
        Object obj = registeredUas.get(key);
        return obj != null ? ((Registration) obj).getLastRegistrationTime() : 0;
    }

    /**
     * Calculate and add authorization header to the request
     *
     * @param request the request to add the header
     * @param www WWW authentication header in incoming response
     * @param username user name
     * @param password user password
     *
     * @return authorization header
     *
     * @throws Exception on error
     */
    public AuthorizationHeader addAuthorizationHeader(Request request,
    WWWAuthenticateHeader www, String username, String password) 
    throws Exception {
        // The challenge type picks the header: a Proxy-Authenticate challenge gets
        // Proxy-Authorization, any other gets Authorization.
        String scheme = www.getScheme();
        AuthorizationHeader authHeader;
        if (www instanceof ProxyAuthenticateHeader) {
            authHeader = sipHeaderFactory.createProxyAuthorizationHeader(scheme);
        } else {
            authHeader = sipHeaderFactory.createAuthorizationHeader(scheme);
        }

        authHeader.setUsername(username);
        // Basic carries the password as given; every other scheme gets a digest response.
        if (scheme.equals("Basic")) {
            authHeader.setPassword(password);
        } else {
            String realm = www.getRealm();
            String qop = www.getQop();
            String opaque = www.getOpaque();
            String algorithm = www.getAlgorithm();
            String nonce = www.getNonce();
            String requestURI = request.getRequestURI().toString();

            authHeader.setURI(requestURI);
            authHeader.setRealm(realm);
            authHeader.setNonce(nonce);

            if (opaque != null) {
                authHeader.setOpaque(opaque);
            }
            if (algorithm != null) {
                authHeader.setAlgorithm(algorithm);
            }

            // A fresh cnonce is made each time but is only sent when qop is present or the
            // algorithm is MD5-sess.
            String cnonce = createCallId();
            if (qop != null && qop.length() > 0) {
                // A qop list such as "auth,auth-int" is reduced to "auth"; a single value is kept
                // as sent.
                if (qop.toLowerCase().indexOf(',') != -1) {
                    qop = "auth";
                }
                authHeader.setQop(qop);
                authHeader.setCNonce(cnonce);
                // The nonce count is always 1, matching the fixed 00000001 in getDigest.
                authHeader.setNonceCount(1);
            }
            if ("MD5-sess".equalsIgnoreCase(algorithm)) {
                authHeader.setCNonce(cnonce);
            }
            // The body passed to the digest is empty, so an auth-int qop hashes no content.
            authHeader.setResponse(getDigest(username, password, realm, request.getMethod(),
                requestURI, nonce, cnonce, qop, algorithm, new byte[0]));
        }

        request.addHeader(authHeader);

        return authHeader;
    }

    /**
     * Send SIP request
     *
     * @param request SIP request
     *
     * @throws Exception on error
     */
    public void sendRequest(Request request) throws Exception {
        // Passes an extra true flag to the stack's transaction factory; the other sends in this
        // class use the one-argument form.
        sipStack.getNewClientTransaction(request, true).sendRequest();
    }

    /**
     * Close connection to SIP server
     *
     * @throws Exception on error
     */
    public void closeConnection(Request request) throws Exception {
        sipStack.closeMessageChannel(request);
    }

    /**
     * Send message with html content
     *
     * @param requestURI request URI
     * @param touri destination uri
     * @param fromuri origination uri
     * @param router outbound router
     * @param content message body
     * @param contentLength message content length
     * @param type content type
     * @param subtype content subtype
     *
     * @return call ID of sent request or null
     *
     * @throws Exception on error
     */
    public String sendMessage(SipURI requestURI, SipURI touri, SipURI fromuri, String router,
        Object content, int contentLength, String type, String subtype) throws Exception {
        return sendMessage(null, requestURI, touri, fromuri, router, content, contentLength, type, subtype);
    }

    /**
     * Send message with html content
     *
     * @param reqcallID message call ID
     * @param requestURI request URI
     * @param touri destination uri
     * @param fromuri origination uri
     * @param router outbound router
     * @param content message body
     * @param contentLength message content length
     * @param type content type
     * @param subtype content subtype
     *
     * @return call ID of sent request or null
     *
     * @throws Exception on error
     */
    private String sendMessage(String reqcallID, SipURI requestURI, SipURI touri, SipURI fromuri, String router,
        Object content, int contentLength, String type, String subtype) throws Exception {
        return sendMessage(reqcallID, requestURI, touri, fromuri, router, content, contentLength, type, subtype, null);
    }

    /**
     * Send message with html content
     *
     * @param reqcallID message call ID
     * @param requestURI request URI
     * @param touri destination uri
     * @param fromuri origination uri
     * @param router outbound router
     * @param content message body
     * @param contentLength message content length
     * @param type content type
     * @param subtype content subtype
     * @param replyto raw reply address
     *
     * @return call ID of sent request or null
     *
     * @throws Exception on error
     */
    private String sendMessage(String reqcallID, SipURI requestURI, SipURI touri, SipURI fromuri, String router,
        Object content, int contentLength, String type, String subtype, SipURI replyto) throws Exception {
        // Every MESSAGE is a standalone request with CSeq 1, a fresh From tag and no Contact; the
        // returned Call-ID is what processResponse and processTimeout later report to the
        // listener.
        ToHeader toHeader = sipHeaderFactory.createToHeader(sipAddressFactory.createAddress(touri), null);
        FromHeader fromHeader = sipHeaderFactory.createFromHeader(sipAddressFactory.createAddress(fromuri), createTag());
        if (reqcallID == null) {
            reqcallID = createCallId();
        }
        CallIdHeader callHeader = sipHeaderFactory.createCallIdHeader(reqcallID);
        CSeqHeader cseq = sipHeaderFactory.createCSeqHeader(1, "MESSAGE");
        MaxForwardsHeader forwards = sipHeaderFactory.createMaxForwardsHeader(70);
        ArrayList via = new ArrayList();
        // The local Via host is chosen toward outboundServer when it is set, else toward the
        // request URI host.
        String localhost = outboundServer == null ? requestURI.getHost() : outboundServer;
        localhost = getLocalInetAddress(localhost, true).getHostAddress();
        ViaHeader viaHeader = sipHeaderFactory.createViaHeader(localhost, listPort, transport, createBranchId());
        via.add(viaHeader);
        Request request = new Request(requestURI, "MESSAGE", callHeader, cseq, fromHeader, toHeader, via, forwards);

        if (router != null && router.length() > 0) {
            request.addHeader(createRouteHeader(router));
        }

        addOutboundRouteHeaders(request);

        if (replyto != null) {
            request.addHeader(sipHeaderFactory.createReplyToHeader(sipAddressFactory.createAddress(replyto)));
        }

        request.addHeader(sipHeaderFactory.createUserAgentHeader(productName));

        ContentTypeHeader mtype = sipHeaderFactory.createContentTypeHeader(type, subtype);
        request.setContentType(mtype);
        request.setContent(content);
        // Content-Length comes from the contentLength argument, so it must match the content's
        // byte length.
        request.setContentLength(sipHeaderFactory.createContentLengthHeader(contentLength));

        toLog(request, false);

        sipStack.getNewClientTransaction(request).sendRequest();

        return callHeader.getCallId();
    }

    /**
     * Send message with html content to SIP agent
     *
     * @param reqcallID message call ID
     * @param to destination user and host
     * @param fromUser sender's name
     * @param content message body
     * @param contentLength message content length
     * @param type content type
     * @param subtype content subtype
     *
     * @return call ID of sent request or null
     *
     * @throws Exception on error
     */
    public String sendMessage(String reqcallID, String to, String fromUser, Object content,
        int contentLength, String type, String subtype) throws Exception {
        // With a current registration the message goes to the registrar: request and To URI use
        // the registration's host and port, the transport parameter is always set, and From uses
        // the registrar host. Without a registration, an '@' in to sends directly to that host
        // from the local address facing it, and failures there return null. A registration key
        // without an entry also returns null.
        String toUser = to;
        String toHost = to;
        // Example: "101@srv" gives user "101" and host "srv"; without an '@', both hold the whole
        // string.
        int ind = toUser.indexOf('@');
        if (ind != -1) {
            toHost = toUser.substring(ind + 1);
            toUser = toUser.substring(0, ind);
        }

        String regkey = getRegistrationId();

        if (regkey.length() > 0) {
            Registration reg = (Registration) registeredUas.get(regkey);
            if (reg != null) {
                SipURI touri = sipAddressFactory.createSipURI(toUser, reg.getURI().getHost());
                touri.setPort(reg.getURI().getPort());
                touri.setTransportParam(transport);
                SipURI fromuri = sipAddressFactory.createSipURI(fromUser, touri.getHost());
                return sendMessage(reqcallID, touri, touri, fromuri, null, content,
                    contentLength, type, subtype);
            }
        } else if (ind != -1) {
            SipURI touri = sipAddressFactory.createSipURI(toUser, toHost);
            if (!"UDP".equals(transport)) {
                touri.setTransportParam(transport);
            }
            SipURI cmd = sipAddressFactory.createSipURI(toUser, toHost);
            try {
                String localhost = getLocalAddress(toHost, true);
                SipURI fromuri = sipAddressFactory.createSipURI(fromUser, localhost);
                return sendMessage(reqcallID, touri, cmd, fromuri,
                    null, content, contentLength, type, subtype);
            } catch (Exception ex) {
            }
        }

        return null;
    }

    /**
     * Deliver SIP message to the remote user agent
     *
     * @param request SIP message
     * @param transaction associated transaction
     *
     * @return call ID or null
     */
    public String deliverMessage(Request request, ServerTransaction transaction) {
        // Relays a received MESSAGE to the registrar, keeping From, To and the body, but only when
        // the sender's address and port differ from the registration's server address; a MESSAGE
        // from the registrar itself returns null.
        FromHeader fh = (FromHeader) request.getHeader("From");
        SipURI fromuri = (SipURI) fh.getAddress().getURI();
        ToHeader th = (ToHeader) request.getHeader("To");
        SipURI touri = (SipURI) th.getAddress().getURI();
        ContentTypeHeader ctheader = (ContentTypeHeader)
            request.getHeader("Content-Type");
        ViaHeader via = (ViaHeader) request.getHeader("Via");
        // Example: received host h with Via port 5070 gives "h:5070"; a Via without a port (-1)
        // leaves just the address.
        String ip = request.getReceivedAddress();
        int viaPort = via.getPort();

        if (viaPort != -1) {
            ip += ":" + viaPort;
        }

        try {
            String regkey = getRegistrationId();

            if (regkey.length() > 0) {
                Registration reg = (Registration) registeredUas.get(regkey);
                if (reg != null) {
                    if (!ip.equals(reg.getServerAddress())) {
                        SipURI requestURI = sipAddressFactory.createSipURI(touri.getUser(), reg.getServerAddress());

                        if (!"UDP".equals(transport)) {
                            requestURI.setTransportParam(transport);
                        }
                        return sendMessage(null, requestURI, touri, fromuri, null, request.getContent(),
                            request.getContentLength(), ctheader.getContentType(), ctheader.getContentSubType());
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Process response
     *
     * @param reqcallID response call ID
     * @param status response status
     *
     * @return boolean
     */
    public boolean processMessageResponse(String reqcallID, int status) {
        RequestEvent event;
        // A 100 leaves the event parked for the final answer; any other status removes it, so each
        // message gets one final response. Returns false when nothing is parked under the ID.
        if (status == 100) {
            event = (RequestEvent) messages.get(reqcallID);
        } else {
            event = (RequestEvent) messages.remove(reqcallID);
        }

        if (event == null) {
            return false;
        }

        try {
            Response response = createResponse(status, event.getRequest());
            event.getServerTransaction().sendResponse(response);
            toLog(response, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Process a timeout of SIP request
     *
     * @param reqcallID
     *
     * @return boolean
     */
    public boolean processMessageTimeout(String reqcallID) {
        // Answers a parked message with 408 and forgets it.
        RequestEvent event = (RequestEvent) messages.remove(reqcallID);
        if (event == null) {
            return false;
        }

        try {
            Response response = createResponse(408, event.getRequest());
            event.getServerTransaction().sendResponse(response);
            toLog(response, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Add outbound route header, if necessary
     *
     * @param request base request
     *
     * @throws ParseException on error
     */
    public void addOutboundRouteHeaders(Request request) throws ParseException {
        // Skipped for WS and WSS, so those transports never get the outbound proxy Route.
        if (outboundProxy != null && !"WSS".equals(transport) && !"WS".equals(transport)) {
            RouteHeader routeHeader = createRouteHeader(outboundProxy);
            request.addHeader(routeHeader);
        }
    }

    /**
     * Create outbound route header
     *
     * @param addr server address
     *
     * @return route header
     *
     * @throws ParseException on error
     */
    private RouteHeader createRouteHeader(String addr) throws ParseException {
        // Example: "proxy:5070" over TCP becomes "sip:proxy:5070;transport=TCP"; the transport is
        // named even for UDP.
        addr = "sip:" + addr + ";transport=" + transport;
        Address address = sipAddressFactory.createAddress(addr);
        return sipHeaderFactory.createRouteHeader(address);
    }

    /**
     * Computes the digest response: HA1 is the MD5 of user:realm:password, hashed again with
     * :nonce:cnonce for MD5-sess; HA2 is the MD5 of method:uri, plus :MD5(body) for auth-int. With
     * qop the result is MD5(HA1:nonce:00000001:cnonce:qop:HA2), otherwise MD5(HA1:nonce:HA2), each
     * in lowercase hex.
     */
    public static String getDigest(String user, String password,
    String realm, String method, String uri, String nonce,
    String cnonce, String qop, String algorithm, byte[] bbody)
            throws Exception {
        // One MessageDigest serves every step; each encode call ends with digest(), which resets
        // it for the next input.
        MessageDigest md = MessageDigest.getInstance("MD5");
        String ha1 = user + ":" + realm + ":" + password;

        String ha2 = method + ":" + uri;
        if ("auth-int".equalsIgnoreCase(qop)) {
            ha2 += ":" + encode(bbody, md);
        }
        ha1 = encode(ha1, md);
        ha2 = encode(ha2, md);
        if ("MD5-sess".equalsIgnoreCase(algorithm)) {
            ha1 += ":" + nonce + ":" + cnonce;
            ha1 = encode(ha1, md);
        }
        if (qop != null && qop.length() > 0) {
            return encode(ha1 + ":" + nonce + ":00000001:" + cnonce + ":" +
                qop + ":" + ha2, md);
        }
        return encode(ha1 + ":" + nonce + ":" + ha2, md);
    }

    private static String encode(String s, MessageDigest md) {
        // The bytes come from the platform default charset.
        return encode(s.getBytes(), md);
    }

    private static String encode(byte[] sbytes, MessageDigest md) {
        md.update(sbytes);

        // Each byte becomes two lowercase hex characters, high nibble first: 0xA7 gives "a7", so a
        // 16-byte MD5 yields 32 characters.
        byte[] digest = md.digest();
        StringBuffer sb = new StringBuffer(digest.length * 2);

        for (int i = 0; i < digest.length; i++) {
            sb.append(DCHAR[(digest[i] >>> 4) & 0x0f]);
            sb.append(DCHAR[digest[i] & 0x0f]);
        }

        return sb.toString();
    }

    /**
     * Both logging hooks are empty here, so every toLog call in this class produces no output
     * unless a subclass overrides them.
     */
    public void toLog(Request request, boolean incoming) {
    }

    public void toLog(Response response, boolean incoming) {
    }

    /**
     * getContactUri and getFeatureServerAlias return fixed values here: null and the empty string.
     */
    public SipURI getContactUri(String str) {
        return null;
    }

    public String getFeatureServerAlias() {
        return "";
    }

	@Override
	public void updateRegistration() {
	}

	@Override
	public int getProtocolId() {
		return 1;
	}

}
