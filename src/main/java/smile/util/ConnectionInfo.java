package smile.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A SIP account: server, user, credentials and transport. getParameters() gives the map the SIP
 * device registers with (com.smile.telephony.sip.SipDevice.doRegistration).
 */
public class ConnectionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The transport used when none is set.
     */
    public static final String DEFAULT_TRANSPORT = "TCP";

    private String id;
    private String name;
    private String transport;
    private String server;
    private String userName;
    private String authName;
    private String password;
    private String proxy;
    private int expires;
    private boolean enabled = true;
    private boolean isDefault;
    private boolean state;
    private HashMap extra = new HashMap();

    public ConnectionInfo() {
        id = Utils.generateGUID(System.currentTimeMillis());
    }

    /**
     * @param server the SIP server as host[:port]
     * @param userName the user of the From, To and Contact addresses
     * @param authName the login for authorization; null or empty means userName
     * @param password the password
     * @param transport the transport (TCP, TLS, UDP); null means TCP
     */
    public ConnectionInfo(String server, String userName, String authName, String password,
        String transport) {
        this();
        this.server = server;
        this.userName = userName;
        this.authName = authName;
        this.password = password;
        this.transport = transport;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTransport() {
        return transport;
    }

    public void setTransport(String transport) {
        this.transport = transport;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * @return the login for authorization, the user name when none is set
     */
    public String getAuthName() {
        if (authName == null || authName.length() == 0) {
            return userName;
        }
        return authName;
    }

    public void setAuthName(String authName) {
        this.authName = authName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getProxy() {
        return proxy;
    }

    public void setProxy(String proxy) {
        this.proxy = proxy;
    }

    /**
     * @return the registration time to live in seconds, 0 for the default
     */
    public int getExpires() {
        return expires;
    }

    public void setTExpires(int expires) {
        this.expires = expires;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    /**
     * @return true while the account is registered
     */
    public boolean getState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }

    /**
     * Set a further registration parameter, such as "h323.port" or "sip.noretry"
     */
    public void setParameter(String key, Object value) {
        extra.put(key, value);
    }

    /**
     * The registration parameters: sip.protocol, h323.gatekeeper, sip.user, h323.gk_login,
     * h323.gk_password, sip.outbound_proxy, sip.reg_expires and those set by setParameter.
     * A new map is made on every call.
     */
    public Map getParameters() {
        Map map = new HashMap(extra);
        map.put("sip.protocol", transport == null || transport.length() == 0
            ? DEFAULT_TRANSPORT : transport.toUpperCase());
        map.put("h323.gatekeeper", server);
        map.put("sip.user", userName);
        map.put("h323.gk_login", getAuthName());
        map.put("h323.gk_password", password == null ? "" : password);
        if (proxy != null && proxy.length() > 0) {
            map.put("sip.outbound_proxy", proxy);
        }
        if (expires > 0) {
            map.put("sip.reg_expires", Integer.valueOf(expires));
        }
        return map;
    }

    public String toString() {
        return userName + "@" + server;
    }
}
