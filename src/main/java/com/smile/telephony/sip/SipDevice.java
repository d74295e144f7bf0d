package com.smile.telephony.sip;

import com.smile.telephony.DeviceListener;
import com.smile.telephony.ResourceManager;
import com.smile.telephony.sip.address.SipURI;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.stack.ServerTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import smile.util.ResourceStore;

/**
 * The SIP device of the application: one SipEndpoint per transport, the SIP ports, and the
 * registration and messages of the signed in user.
 *
 * The first registration (or one with the same key) is the main one: the endpoint registers it
 * through setProperties and getRegisteredUsername, getRemoteSecret and sendMessage work on it.
 * Further registrations with other keys (trunks) go through SipEndpoint.doRegistration.
 */
public class SipDevice {

    /**
     * Content type codes of sendMessage
     */
    public static final int CONTENT_TEXT = 0;
    public static final int CONTENT_HTML = 1;
    public static final int CONTENT_JSON = 2;
    public static final int CONTENT_XML = 3;
    public static final int CONTENT_BINARY = 4;

    private static final String[][] CONTENT_TYPES = {
        {"text", "plain"}, {"text", "html"}, {"application", "json"}, {"application", "xml"},
        {"application", "octet-stream"},
    };

    /**
     * SIP ports made by a ResourceManager when there are none
     */
    public static final int DEFAULT_PORTS = 4;

    private static final Map endpoints = new LinkedHashMap();
    private static final List ports = new ArrayList();
    private static final Map properties = new HashMap();
    private static final java.util.Set started = new java.util.HashSet();
    private static SipEndpoint mainEndpoint;
    private static DeviceListener listener;
    private static int[] capabilities;
    private static int minJitter = -1;
    private static int maxJitter;

    /**
     * Make count SIP ports named "sip1", "sip2" ... and register them with the ResourceManager,
     * once; later calls return the same ports.
     */
    public static synchronized List createPorts(int count) {
        if (ports.isEmpty()) {
            for (int i = 1; i <= count; i++) {
                SipPort port = new SipPort("sip" + i);
                ports.add(port);
                ResourceManager.addPort(port);
                for (Iterator it = endpoints.values().iterator(); it.hasNext();) {
                    ((SipEndpoint) it.next()).addPort(port);
                }
            }
        }
        return new ArrayList(ports);
    }

    /**
     * @return the endpoint of the main registration, else the first endpoint, else null
     */
    public static synchronized SipEndpoint getEndpoint() {
        if (mainEndpoint != null) {
            return mainEndpoint;
        }
        Iterator it = endpoints.values().iterator();
        return it.hasNext() ? (SipEndpoint) it.next() : null;
    }

    /**
     * The endpoints that serve a port: for the device's ports all endpoints, the main one first;
     * for another port the endpoint it was added to
     */
    static synchronized List getEndpoints(SipPort port) {
        List list = new ArrayList();
        if (ports.contains(port)) {
            if (mainEndpoint != null) {
                list.add(mainEndpoint);
            }
            for (Iterator it = endpoints.values().iterator(); it.hasNext();) {
                Object ep = it.next();
                if (ep != mainEndpoint) {
                    list.add(ep);
                }
            }
        } else if (port.getEndpoint() instanceof SipEndpoint) {
            list.add(port.getEndpoint());
        }
        return list;
    }

    /**
     * The endpoint of a transport, made on first use
     */
    public static synchronized SipEndpoint getEndpoint(String transport) {
        SipEndpoint ep = (SipEndpoint) endpoints.get(transport);
        if (ep == null) {
            ep = new SipEndpoint(transport);
            ep.setListener(listener);
            if (capabilities != null) {
                ep.setCapabilities(capabilities);
            }
            if (minJitter != -1) {
                ep.setJitterBuffer(minJitter, maxJitter);
            }
            for (Iterator it = properties.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                try {
                    ep.setProperty((String) e.getKey(), e.getValue());
                } catch (Exception ex) {
                    ResourceStore.error("setProperty " + e.getKey(), ex);
                }
            }
            for (int i = 0; i < ports.size(); i++) {
                ep.addPort((SipPort) ports.get(i));
            }
            endpoints.put(transport, ep);
        }
        return ep;
    }

    private static String getTransport(Map props) {
        String proto = (String) props.get("sip.protocol");
        if (proto == null || proto.length() == 0) {
            proto = "TCP";
        }
        proto = proto.toUpperCase();
        props.put("sip.protocol", proto);
        return proto;
    }

    /**
     * Register a user.
     *
     * @param props the parameters (see smile.util.ConnectionInfo.getParameters): sip.protocol,
     * h323.gatekeeper (server host:port), h323.gk_login, h323.gk_password, sip.user,
     * sip.outbound_proxy, sip.reg_expires
     * @param block wait for the result (the main registration always does)
     * @return the registration key "login@server"; onRegistrationFound/Lost report ids that
     * start with it and "/"
     * @throws Exception with the server's reason ("Forbidden" for a refused password)
     */
    public static String doRegistration(Map props, boolean block) throws Exception {
        String transport = getTransport(props);
        SipEndpoint ep = getEndpoint(transport);
        String login = (String) props.get("h323.gk_login");
        if (login == null || login.length() == 0) {
            login = (String) props.get("sip.user");
            props.put("h323.gk_login", login);
        }
        String key = login + "@" + props.get("h323.gatekeeper");
        boolean asMain;
        boolean start;
        synchronized (SipDevice.class) {
            asMain = mainEndpoint == null || mainEndpoint == ep && (ep.getRegistrationAddress() == null
                || key.equals(ep.getRegistrationId()));
            if (asMain) {
                mainEndpoint = ep;
            }
            start = started.add(ep);
        }
        if (asMain) {
            ep.setProperties(props);
            return ep.getRegistrationId();
        }
        if (start) {
            // The endpoint's stack is made by setProperties; without a gatekeeper it registers nothing.
            Map init = new HashMap(props);
            init.remove("h323.gatekeeper");
            ep.setProperties(init);
        }
        return ep.doRegistration(props, block);
    }

    /**
     * End the main registration
     *
     * @param fully true to unregister at the server, false to drop the connection only
     */
    public static void cancelRegistration(boolean fully) {
        SipEndpoint ep = getEndpoint();
        if (ep != null && ep.getRegistrationAddress() != null) {
            ep.cancelRegistration(fully);
        }
    }

    /**
     * End the registration of these parameters
     */
    public static void cancelRegistration(Map props) {
        SipEndpoint ep;
        synchronized (SipDevice.class) {
            ep = (SipEndpoint) endpoints.get(getTransport(props));
        }
        if (ep == null) {
            return;
        }
        String key = props.get("h323.gk_login") + "@" + props.get("h323.gatekeeper");
        if (key.equals(ep.getRegistrationId())) {
            ep.cancelRegistration(true);
        } else {
            ep.cancelRegistration(props);
        }
    }

    public static String getRegisteredUsername() {
        SipEndpoint ep = getEndpoint();
        return ep == null ? null : ep.getRegisteredUsername();
    }

    public static String getRemoteSecret() {
        SipEndpoint ep = getEndpoint();
        return ep == null ? null : ep.getRemoteSecret();
    }

    public static long getLastRegistrationTime() {
        SipEndpoint ep = getEndpoint();
        return ep == null ? 0 : ep.getLastRegistrationTime();
    }

    public static void setRegistrationPassword(String password) {
        SipEndpoint ep = getEndpoint();
        if (ep != null) {
            ep.setRegistrationPassword(password);
        }
    }

    /**
     * Send a MESSAGE to the server of the main registration.
     *
     * @param from the sender user, null for the registered user
     * @param to the recipient user, or user@host
     * @param subject not sent (the endpoint's MESSAGE has no Subject)
     * @param content a String (sent in UTF-8) or a byte array
     * @param contentType one of the CONTENT_ codes, such as CONTENT_JSON for application/json
     * @param callId the Call-ID to use, null for a new one
     * @param uri a SIP URI to send to instead of to, or null
     * @return the Call-ID of the MESSAGE (answers come to DeviceListener.processResponse with
     * it), or null when there is no registration to send on
     */
    public static String sendMessage(String from, String to, String subject, Object content,
        int contentType, String callId, String uri) throws Exception {
        SipEndpoint ep = getEndpoint();
        if (ep == null || ep.getRegistrationAddress() == null) {
            return null;
        }
        if (from == null) {
            from = ep.getRegisteredUsername();
            if (from == null) {
                return null;
            }
        }
        String[] type = CONTENT_TYPES[contentType >= 0 && contentType < CONTENT_TYPES.length ? contentType : CONTENT_TEXT];
        int length = content instanceof byte[] ? ((byte[]) content).length
            : content == null ? 0 : content.toString().getBytes("UTF-8").length;
        if (uri != null) {
            SipURI target = (SipURI) SipEndpoint.sipAddressFactory.createURI(uri);
            SipURI fromuri = SipEndpoint.sipAddressFactory.createSipURI(from, target.getHost());
            return ep.sendMessage(target, target, fromuri, null, content, length, type[0], type[1]);
        }
        return ep.sendMessage(callId, to, from, content, length, type[0], type[1]);
    }

    /**
     * Relay a MESSAGE that no listener took through the other endpoints
     *
     * @return the Call-ID of the relayed MESSAGE, or null
     */
    public static String deliverMessage(Request request, ServerTransaction transaction) {
        Object[] eps;
        synchronized (SipDevice.class) {
            eps = endpoints.values().toArray();
        }
        for (int i = 0; i < eps.length; i++) {
            String id = ((SipEndpoint) eps[i]).deliverMessage(request, transaction);
            if (id != null) {
                return id;
            }
        }
        return null;
    }

    /**
     * Answer a MESSAGE that the listener took with status 100
     */
    public static boolean processMessageResponse(String callId, int status) {
        Object[] eps;
        synchronized (SipDevice.class) {
            eps = endpoints.values().toArray();
        }
        for (int i = 0; i < eps.length; i++) {
            if (((SipEndpoint) eps[i]).processMessageResponse(callId, status)) {
                return true;
            }
        }
        return false;
    }

    public static synchronized void setDeviceListener(DeviceListener deviceListener) {
        listener = deviceListener;
        for (Iterator it = endpoints.values().iterator(); it.hasNext();) {
            ((SipEndpoint) it.next()).setListener(deviceListener);
        }
    }

    public static synchronized void setCapabilities(int[] caps) {
        capabilities = caps;
        for (Iterator it = endpoints.values().iterator(); it.hasNext();) {
            ((SipEndpoint) it.next()).setCapabilities(caps);
        }
    }

    public static synchronized void setJitterBuffer(int min, int max) {
        minJitter = min;
        maxJitter = max;
        for (Iterator it = endpoints.values().iterator(); it.hasNext();) {
            ((SipEndpoint) it.next()).setJitterBuffer(min, max);
        }
    }

    /**
     * Set an endpoint property, such as "productName", on all endpoints, now and later
     */
    public static synchronized void setProperty(String key, Object value) {
        properties.put(key, value);
        for (Iterator it = endpoints.values().iterator(); it.hasNext();) {
            try {
                ((SipEndpoint) it.next()).setProperty(key, value);
            } catch (Exception ex) {
                // A property the endpoint cannot take is left out.
            }
        }
    }

    /**
     * Set the STUN server of the endpoint that holds the registration
     */
    public static void setStun(String registrationKey, String server) {
        SipEndpoint ep = getEndpoint();
        synchronized (SipDevice.class) {
            for (Iterator it = endpoints.values().iterator(); it.hasNext();) {
                SipEndpoint e = (SipEndpoint) it.next();
                if (e.hasRegistration(registrationKey)) {
                    ep = e;
                }
            }
        }
        if (ep != null) {
            ep.setStun(server);
        }
    }

    /**
     * Close all endpoints (tests and exit)
     */
    public static void dispose() {
        Object[] eps;
        synchronized (SipDevice.class) {
            eps = endpoints.values().toArray();
            endpoints.clear();
            started.clear();
            mainEndpoint = null;
        }
        for (int i = 0; i < eps.length; i++) {
            try {
                ((SipEndpoint) eps[i]).cancelRegistration(false);
                ((SipEndpoint) eps[i]).dispose();
            } catch (Exception ex) {
                // The endpoint was not set up.
            }
        }
    }
}
