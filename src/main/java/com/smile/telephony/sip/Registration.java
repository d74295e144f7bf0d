package com.smile.telephony.sip;

import com.smile.telephony.sip.address.Address;
import com.smile.telephony.sip.address.SipURI;
import com.smile.telephony.sip.header.AuthorizationHeader;
import com.smile.telephony.sip.header.CSeqHeader;
import com.smile.telephony.sip.header.CallIdHeader;
import com.smile.telephony.sip.header.ContactHeader;
import com.smile.telephony.sip.header.ExpiresHeader;
import com.smile.telephony.sip.header.FromHeader;
import com.smile.telephony.sip.header.Header;
import com.smile.telephony.sip.header.MaxForwardsHeader;
import com.smile.telephony.sip.header.ProxyAuthenticateHeader;
import com.smile.telephony.sip.header.ToHeader;
import com.smile.telephony.sip.header.UserAgentHeader;
import com.smile.telephony.sip.header.ViaHeader;
import com.smile.telephony.sip.header.WWWAuthenticateHeader;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.ListIterator;

import smile.util.ResourceStore;

/**
 * Client connection registration on a SIP server.
 * 
 * Object of this class performs SIP REGISTER requests for logging a SIP user on a SIP server.
 * 
 */

public class Registration extends Thread {
  /**
   * Upper bound, in milliseconds, that getRegistrationResult waits for a final response.
   */
  public static final int REQUEST_TIMEOUT = 61000;

  public static final int NOT_REGISTERED = 0;
  public static final int AUTHORIZATION = 1;
  public static final int REGISTERED = 2;
  public static final int LOST_REGISTRATION = 3;
  public static final int UNREGISTRATION = 4;

  private int status = NOT_REGISTERED;

  private String errorMessage = "Timeout";

  /**
   * Request status result
   */
  private int responseCode;

  /**
   * Instance of SIP session
   */
  private SipEndpoint sip;

  /**
   * Original Request which was used for authorization
   */
  private Request request = null;

  /**
   * Authorization header for authorized requests if necessary
   */
  private AuthorizationHeader authHeader;

  /**
   * IP address of the SIP server which accepted the registration.
   */
  private String registeredAddress;

  private long lastRegistrationTime;

  /**
   * Registration remove flag
   */
  private boolean drop;

  /**
   * For call-id if reregistration is necessary
   */
  private CallIdHeader callIdHeader;

  /**
   * SIP User Agent signature header
   */
  private UserAgentHeader uaHeader;

  /**
   * SIP Contact Address for performing requests in the server. May be different by device
   */
  private SipURI contactUri;

  /**
   * Uri of FROM address for the user
   */
  private SipURI fromUri;

  /**
   * Request URI
   */
  private SipURI uri;

  /**
   * Uri of TO address for the user
   */
  private SipURI toUri;

  /**
   * Next sequence number for requests
   */
  private int seqNumber;

  /**
   * SIP server address as host[:port]
   */
  private String serverAddress;

  /**
   * SIP server address as host[:port] for registration. Corresponds ot user account settings
   */
  private String address;

  /**
   * user login name for auth requests
   */
  private String auth;

  /**
   * Registration key as auth@address.
   */
  private String rkey;

  /**
   * User name for creating From, To and Contact headers in SIP requests
   */
  private String user;

  /**
   * Optional user password for auth requests
   */
  private String pass;

  /**
   * Time to Live if device is registered in the SIP server
   */
  private int ttl;

  /**
   * Outbound Call proxy for context routing
   */
  private String proxy;

  private String proxyLogin;
  private String proxyPassword;

  private String routerAddress;

  private String remoteSecret;

  private boolean rereg;
  private boolean exitOnLost;
  private boolean cancelled;
  private String serviceAddress;

  /**
   * Creates mobile station registration handler instance.
   * 
   * @param sip
   *          instance of SIP session
   * @param address
   *          SIP server address as host[:port]
   * @param user
   *          user name for From, To and Contact headers
   * @param auth
   *          login name for authorization
   * @param pass
   *          password for authorization
   * @param ttl
   *          registration time to live in seconds
   * @param proxy
   *          outbound proxy address
   * @param proxyLogin
   *          login name for proxy authorization
   * @param proxyPassword
   *          password for proxy authorization
   * @param routerAddress
   *          router address
   * @param userAgent
   *          User-Agent header value
   */

  public Registration(SipEndpoint sip, String address, String user, String auth, String pass,
      int ttl, String proxy, String proxyLogin, String proxyPassword, String routerAddress, String userAgent) throws Exception {

    this.sip = sip;
    this.address = address;
    this.user = user;
    this.auth = auth;
    this.pass = pass;
    this.ttl = ttl;
    this.proxy = proxy;
    this.proxyLogin = proxyLogin;
    this.proxyPassword = proxyPassword;
    this.routerAddress = routerAddress;
    this.serverAddress = address;

    // For example, auth "100" and address "pbx:5070" give "100@pbx:5070".
    rkey = auth + '@' + address;

    serviceAddress = address;
    setName("Registration-" + serviceAddress);

    // The request, To and From URIs are built before the port is stripped, so they keep it. The
    // thread name also keeps it.
    uri = (SipURI) SipEndpoint.sipAddressFactory.createURI("sip:" + serviceAddress);

    if (!"UDP".equals(sip.getTransport())) {
      uri.setTransportParam(sip.getTransport());
    }

    toUri = SipEndpoint.sipAddressFactory.createSipURI(user, serviceAddress);

    // from URI
    fromUri = SipEndpoint.sipAddressFactory.createSipURI(user, serviceAddress);

    int index = serviceAddress.indexOf(':');

    // strip port
    if (index != -1) {
      serviceAddress = serviceAddress.substring(0, index);
    }

    callIdHeader = new CallIdHeader(sip.createCallId());

    seqNumber = sip.createSeqNumber();

    uaHeader = SipEndpoint.sipHeaderFactory.createUserAgentHeader(userAgent);
  }

  /**
   * false makes run stop at the first lost registration instead of retrying.
   */
  public void setAutoRetrieve(boolean value) {
    exitOnLost = !value;
  }

  /**
   * Builds a new REGISTER on every call: new From tag and Via branch, next CSeq, same Call-ID, and
   * Expires equal to the current ttl. contactUri is rebuilt here, so processResponse matches
   * against the Contact of the latest request.
   */
  public Request createRequest() throws Exception {
    // To header
    Address toAddr = SipEndpoint.sipAddressFactory.createAddress(toUri);

    ToHeader toHeader = SipEndpoint.sipHeaderFactory.createToHeader(toAddr, null);

    // from header
    Address fromAddr = SipEndpoint.sipAddressFactory.createAddress(fromUri);

    FromHeader fromHeader = SipEndpoint.sipHeaderFactory.createFromHeader(fromAddr, null);

    // tag for dialog
    fromHeader.setTag(sip.createTag());

    // contact header
    contactUri = SipEndpoint.sipAddressFactory.createSipURI(user, "127.0.0.1");

    // The default SIP port is left out of the Contact.
    if (sip.getListenerPort() != SipEndpoint.DEFAULT_PORT) {
      contactUri.setPort(sip.getListenerPort());
    }

    // TCP or TLS params
    if (!"UDP".equals(sip.getTransport())) {
      contactUri.setTransportParam(sip.getTransport());
    }

    // Via header
    ViaHeader viaHeader = SipEndpoint.sipHeaderFactory.createViaHeader("127.0.0.1",
        sip.getListenerPort(), sip.getTransport(), sip.createBranchId());

    // collect Via headers
    ArrayList viaHeaders = new ArrayList();

    viaHeaders.add(viaHeader);

    // call sequence header
    CSeqHeader cseqHeader = SipEndpoint.sipHeaderFactory.createCSeqHeader(seqNumber++, "REGISTER");

    // expires header
    ExpiresHeader expiresHeader = SipEndpoint.sipHeaderFactory.createExpiresHeader(ttl);

    MaxForwardsHeader maxForwardsHeader = SipEndpoint.sipHeaderFactory.createMaxForwardsHeader(70);

    Address contactAddr = SipEndpoint.sipAddressFactory.createAddress(user, contactUri);

    ContactHeader contactHeader = SipEndpoint.sipHeaderFactory.createContactHeader(contactAddr);

    // create the parameters for the Request object

    Request reg = new Request(uri, "REGISTER", callIdHeader, cseqHeader, fromHeader, toHeader,
        viaHeaders, maxForwardsHeader);

    reg.addHeader(contactHeader);
    reg.addHeader(uaHeader);
    reg.addHeader(expiresHeader);

    reg.addHeader(SipEndpoint.sipHeaderFactory.createAllowHeader(
        "INVITE, ACK, OPTIONS, CANCEL, BYE, UPDATE, REFER, NOTIFY, INFO, SUBSCRIBE, MESSAGE"));

    if (proxy != null && proxy.length() > 0) {
      String routeHost;
      int index = proxy.indexOf('@');

      if (index == -1) {
        routeHost = proxy;
      } else {
        routeHost = proxy.substring(index + 1);
      }

      Address routeToProxy = SipEndpoint.sipAddressFactory.createAddress("sip:" + routeHost
          + ";transport=" + sip.getTransport());

      reg.addHeader(SipEndpoint.sipHeaderFactory.createRouteHeader(routeToProxy));
    }

    sip.addOutboundRouteHeaders(reg);

    return reg;
  }

  /**
   * Returns SIP request which was used to register this user
   * 
   * @return SIP request which was used to register this user
   */
  public Request getRequest() {
    return request;
  }

  /**
   * Registration in SIP server.
   * 
   * @returns registration result
   */

  public int getRegistrationResult() {
    try {
      request = createRequest();

      // Over WSS, Basic credentials go with the first request instead of waiting for a challenge.
      if ("WSS".equals(sip.getTransport())) {
        authHeader = SipEndpoint.sipHeaderFactory.createAuthorizationHeader("Basic");

        authHeader.setUsername(auth);
        authHeader.setPassword(pass);

        request.addHeader(authHeader);
      }

      // Sending runs on its own thread so this thread can wait up to REQUEST_TIMEOUT. A send
      // failure wakes the waiter through processError.
      final Thread thread = new Thread() {
        public void run() {
          ResourceStore.toLog(Registration.this.hashCode() + " sendRequest");

          try {
            sip.sendRequest(request);
          } catch (Exception e) {
            ResourceStore.error(Registration.this.hashCode() + " sendRequest", e);
            processError(e.getMessage());
          }
        }
      };

      thread.setPriority(Thread.MAX_PRIORITY);
      thread.start();

      waitForEvent(REQUEST_TIMEOUT);

      if (thread.isAlive()) {
        thread.interrupt();
      }
    } catch (Throwable e) {
      errorMessage = e.getMessage();
      ResourceStore.error("Registration Error: ", e);
    }

    // Stays 0 when no response has been recorded.
    return responseCode;
  }

  /*
   * Sleeps this thread waiting for request result.
   */

  private synchronized void waitForEvent(long timeout) {
    // Once a cancel without unregister has happened, no further waits occur.
    if (!cancelled) {
      try {
        wait(timeout);
      } catch (InterruptedException e) {
      }
    }
  }

  /*
   * Process SIP connection error
   */

  public synchronized void processError(final String error) {
    errorMessage = error;
    notifyAll();
  }

  /*
   * Process SIP connection timeout
   */

  public synchronized void processTimeout() {
    errorMessage = "Request Timeout";
    notifyAll();
  }

  public synchronized void processResponse(Response response) {
    errorMessage = response.getReasonPhrase();

    responseCode = response.getStatusCode();

    ResourceStore.toLog(hashCode() + " processResponse responseCode=" + responseCode + " status="
        + status);

    if (responseCode == 200) {
      ContactHeader ch = null;

      // A 200 arriving after unregistration reports the loss instead of refreshing state.
      if (status != UNREGISTRATION) {
        // find own contact in the response
        ListIterator iter = response.getHeaders("Contact");

        while (iter.hasNext()) {
          ContactHeader c = (ContactHeader) iter.next();

          // Exact match on the Contact sent. Failing that, a Contact with the same host and port
          // is accepted further down, and its user name replaces ours in To, From and Contact.
          if (contactUri.equals(c.getAddress().getURI())) {
            ch = c;
            break;
          }
        }

        // Only on the first success or after a loss: the server host is resolved to an IP and
        // registered with the endpoint. If resolution fails, the host name is kept.
        if (status != REGISTERED) {
          registeredAddress = serverAddress;

          int index = registeredAddress.indexOf(':');

          // remove port if necessary
          if (index != -1) {
            registeredAddress = serverAddress.substring(0, index);
          }

          try {
            registeredAddress = InetAddress.getByName(registeredAddress).getHostAddress();
          } catch (Exception e) {
          }

          sip.addRegistrationAddress(registeredAddress, this);

          if (ch == null) {
            iter = response.getHeaders("Contact");

            while (iter.hasNext()) {
              ContactHeader c = (ContactHeader) iter.next();
              SipURI contact = (SipURI) c.getAddress().getURI();

              String host = contactUri.getHost();

              if (host.equals(contact.getHost())) {
                int port = contactUri.getPort();

                if (port == contact.getPort()) {
                  String user = contact.getUser();

                  if (user != null) {
                    this.user = user;

                    // correct user's name in all SIP headers

                    toUri.setUser(this.user);
                    fromUri.setUser(this.user);

                    contactUri.setUser(this.user);

                    ch = c;

                    break;
                  }
                }
              }
            }
          }

          Header secret = response.getHeader("Secret");

          // get secret
          if (secret != null) {
            remoteSecret = secret.getValue();
          }
        }

        if (status == NOT_REGISTERED || status == AUTHORIZATION || status == LOST_REGISTRATION) {
          // get TTL from response
          if (ch != null && ch.getExpires() > 0) {
            ttl = ch.getExpires();
          } else {
            ExpiresHeader header = (ExpiresHeader) response.getHeader("Expires");

            if (header != null && header.getExpires() > 0) {
              ttl = header.getExpires();
            }
          }

          // rereg is set only when a challenge hit a live registration; the endpoint already holds
          // this registration then.
          if (!rereg) {
            sip.addRegistration(rkey, this);
          }
        }

        status = REGISTERED;

        lastRegistrationTime = System.currentTimeMillis();
      } else {
        sip.onRegistrationLost(null);
      }

      notifyAll();
    } else if (responseCode == 401 || responseCode == 407) {
      // authorization
      authHeader = null;

      // Falls through on purpose. A failed first challenge drops into AUTHORIZATION and wakes the
      // waiter. A challenge while REGISTERED marks the registration lost and falls on to resend
      // with credentials.
      switch (status) {
      case NOT_REGISTERED:
        if (sendAuthorization(response)) {
          status = AUTHORIZATION;

          break;
        }

      case AUTHORIZATION:
        notify();

        break;

      case REGISTERED:
        rereg = true;

        status = LOST_REGISTRATION;

      case LOST_REGISTRATION:
      case UNREGISTRATION:
        sendAuthorization(response);

        break;
      }
    } else if (responseCode == 403) {
      // forbidden exception
      notifyAll();
    } else if (responseCode == 301 || responseCode == 302) {
      // handle redirection
      Header h = response.getHeader("Contact");

      // A redirect without Contact is ignored, so the waiter runs on to its timeout.
      if (h == null) {
        return;
      }

      ContactHeader contactHeader = (ContactHeader) h;
      SipURI sipURI = (SipURI) contactHeader.getAddress().getURI();

      String host = sipURI.getHost();
      user = sipURI.getUser() != null ? sipURI.getUser() : user;

      int port = sipURI.getPort();

      try {
        uri.setHost(host);

        if (port != -1) {
          uri.setPort(port);
        }

        if (!"UDP".equals(sip.getTransport())) {
          uri.setTransportParam(sip.getTransport());
        }

        if (user != null) {
          toUri.setUser(user);
          fromUri.setUser(user);
          contactUri.setUser(user);
        }

        sip.sendRequest(createRequest());

        // serverAddress changes only after the redirected request was sent without error.
        serverAddress = host;

        if (port != -1) {
          serverAddress += (":" + port);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (responseCode != 100) { // 100 TRY not processed
      switch (status) {
      case Registration.NOT_REGISTERED:
      case Registration.AUTHORIZATION:
        notifyAll();

        break;

      case Registration.REGISTERED:
        status = Registration.LOST_REGISTRATION;

        notifyAll();
      }
    }
  }

  
  public int getStatus() {
    return status;
  }

  /**
   * Returns SIP call id used in REGISTER requests
   * 
   * @return SIP call id used in REGISTER requests
   */
  public String getCallId() {
    return callIdHeader.getCallId();
  }

  /**
   * Returns registration key
   * 
   * @return registration key
   */
  public String getKey() {
    return rkey;
  }

  /**
   * Returns the IP address of the SIP server which accepted the registration
   * 
   * @return the IP address of the SIP server which accepted the registration
   */

  public String getRegisteredAddress() {
    return registeredAddress;
  }

  /**
   * Returns SIP address URL of the SIP server
   * 
   * @return SIP address URL of the SIP server
   */

  public SipURI getURI() {
    return uri;
  }

  /**
   * Returns SIP address URL used in the From header
   * 
   * @return SIP address URL used in the From header
   */

  public SipURI getFromURI() {
    return fromUri;
  }

  /**
   * Returns SIP address URL of the SIP client for SIP contact header
   * 
   * @return SIP address URL of the SIP client for SIP contact header
   */

  public SipURI getContactURI() {
    return contactUri;
  }

  /**
   * Returns a SIP address of the SIP server as "host[:port]".
   * 
   * May be different by user's account
   * 
   * @return a SIP address of the SIP server as "host[:port]".
   */
  public String getServerAddress() {
    return serverAddress;
  }

  /**
   * Returns a SIP address of the SIP server as "host[:port]".
   * 
   * @return a SIP address of the SIP server as "host[:port]".
   */
  public String getServiceAddress() {
    return address;
  }

  /**
   * Returns user name for authentication
   * 
   * @return user name for authentication
   */

  public String getAuthName() {
    return auth;
  }

  /**
   * Returns registered user name
   * 
   * @return registered user name
   */

  public String getRegisteredUser() {
    return user;
  }

  /**
   * Returns user name for authentication
   * 
   * @return user name for authentication
   */

  public String getUserLogin() {
    return auth;
  }

  /**
   * Returns user's password for authentication
   * 
   * @return user's password for authentication
   */

  public String getUserPassword() {
    return pass;
  }

  /**
   * Returns proxy address for requests of this user
   * 
   * @return proxy address for requests of this user
   */

  public String getProxy() {
    return proxy;
  }

  /**
   * Returns an error message of SIP request
   * 
   * @return an error message of SIP request
   */
  public String getErorMessage() {
    return errorMessage;
  }

  /**
   * Sets Time to Live for registration
   * 
   * @param ttl
   *          registration time to live in seconds
   */
  public void setTTL(int ttl) {
    this.ttl = ttl;
  }

  public String getRemoteSecret() {
    return remoteSecret;
  }

  public void setUserPassword(String pass) {
    this.pass = pass;

    ResourceStore.syslog(hashCode() + " setUserPassword");
  }

  public AuthorizationHeader getAuthorizationHeader() {
    return authHeader;
  }

  public void setAuthorizationHeader(AuthorizationHeader authHeader) {
    this.authHeader = authHeader;
  }

  /**
   * Sets a user name for SIP To header other than for FROM
   * 
   * @param user
   *          a user name for SIP To header other than for FROM
   * @throws Exception
   *           for parse and format errors
   */
  public void setToUser(String user) throws Exception {
    toUri.setUser(user);
  }

  public synchronized void cancelRegistration(boolean unregister) {
    lastRegistrationTime = 0;
    // unregister true leaves cancelled false, so run sends a final REGISTER with Expires 0.
    // unregister false closes the connection and sends no unregister. Setting ttl to 0 stops the
    // run loop either way.
    cancelled = !unregister;
    ttl = 0;
    status = UNREGISTRATION;

    if (cancelled && request != null) {
      // close socket after sending
      try {
        sip.closeConnection(request);
      } catch (Exception e) {
        ResourceStore.error("closeConnection", e);
      }

      request = null;
    }

    notifyAll();

    ResourceStore.syslog(hashCode() + " cancelRegistration rkey=" + rkey + " cancelled=" + cancelled
        + " exitOnLost=" + exitOnLost);
  }

  public void cancel() {
    // drop makes run exit without unregistering, and without calling removeRegistration or
    // onRegistrationLost.
    drop = true;
  }

  /**
   * Returns state of this tread
   * 
   * @return true if this tread is running
   */
  public boolean isRunning() {
    // ttl 0 counts as stopping even while the thread is still alive.
    return isAlive() && ttl > 0;
  }

  public long getLastRegistrationTime() {
    return lastRegistrationTime;
  }

  public void run() {
    String id = rkey + '/' + hashCode();

    ResourceStore.syslog(id + " registration thread started. ttl=" + ttl);

    sip.onRegistrationFound(id);

    // convert TTL in seconds into retry timeout
    int timeout = Math.max(60 - ttl, 5) * 1000;

    boolean lost = false;

    while (ttl > 0) {
      try {
        // On the first pass responseCode is 0 unless getRegistrationResult already stored a
        // response, so the first REGISTER goes out at once.
        if (!lost && responseCode != 0) {
          // delay for reregister
          long time = System.currentTimeMillis() + Math.max(ttl - 10, 1) * 1000;

          do {
              sleep(100);
            } while (ttl > 0 && time > System.currentTimeMillis());
        }

        // for cancel registration
        if (ttl == 0 || drop) {
          break;
        }

        rereg = false;

        responseCode = 0;

        // The wait for a response is capped at 60 s. For example, ttl 30 waits 30000 ms.
        int delay = Math.min(ttl, 60) * 1000;

        request = createRequest();

        // for cancel registration
        if (ttl == 0 || drop) {
          break;
        }

        ResourceStore.syslog(id + " registration thread sendRequest");

        sip.sendRequest(request);

        waitForEvent(delay);

        // for cancel registration
        if (ttl == 0) {
          break;
        }

        if (responseCode == 200) {
          if (lost) {
            lost = false;

            ResourceStore.syslog("Registered " + id + " id=" + getCallId());

            sip.onRegistrationFound(id);
          } else if (rereg) {
            ResourceStore.syslog("Reregistered " + id + " id=" + getCallId());

            sip.onRegistrationFound(id);
          }
        } else {
          // Loss is reported once per outage, and later attempts use a new Call-ID from the
          // endpoint.
          if (!lost) {
            lost = true;

            ResourceStore.syslog("Registration lost - " + id + "  code=" + responseCode);

            if (exitOnLost) {
              cancelled = true;

              break;
            }

            sip.onRegistrationLost(id);

            callIdHeader = sip.getNewRegistrationId(this);
          }

          // 403 ends the loop with cancelled set, so no unregister is sent.
          if (responseCode == 403) {
            cancelled = true;

            break;
          }

          waitForEvent(timeout);
        }
      } catch (Exception e) {
        ResourceStore.error("Registration lost - " + id + "  ", e);

        if (exitOnLost) {
          cancelled = true;

          break;
        }

        lost = true;

        sip.onRegistrationLost(id);

        callIdHeader = sip.getNewRegistrationId(this);

        waitForEvent(timeout);
      }
    }

    ResourceStore.syslog(id + " registration thread drop=" + drop + " cancelled=" + cancelled);

    if (!drop) {
      if (!cancelled) {
        try {
          // unregister with the current (zero) expiry
          request = createRequest();
          sip.sendRequest(request);

          waitForEvent(5000);
        } catch (Exception e) {
          ResourceStore.error("registration thread", e);
        }
      }

      // Cleanup and the loss report happen only if the endpoint still held this registration.
      if (sip.removeRegistration(this)) {
        if (request != null) {
          try {
            sip.closeConnection(request);
          } catch (Exception e) {
            ResourceStore.error("closeConnection", e);
          }
        }

        sip.onRegistrationLost(rkey + '/' + hashCode());
      }
    }

    ResourceStore.syslog(id + " registration thread ended");
  }

  /**
   * Sends authorization to the SIP server
   * 
   * @param response
   *          response from SIP Server with authorization realm, nonce and authorization type
   * @return true if the authorized request was sent
   */
  private boolean sendAuthorization(Response response) {
    // check TTL
    if (request == null || ttl != request.getExpires().getExpires()) {
      return false;
    }

    boolean proxy = response.getStatusCode() == 407;

    WWWAuthenticateHeader authHeader;

    if (proxy) {
      authHeader = (ProxyAuthenticateHeader) response.getHeader("Proxy-Authenticate");
    } else {
      authHeader = (WWWAuthenticateHeader) response.getHeader("WWW-Authenticate");
    }

    if (authHeader == null) {
      return false;
    }

    try {
      // A fresh request gets a new CSeq, From tag and branch, but keeps the same Call-ID.
      request = createRequest();

      String login, password;

      // A 407 uses the proxy credentials only when proxyLogin is non-empty; otherwise the account
      // credentials are used. An empty login becomes "anonymous" and a null password becomes an
      // empty string.
      if (proxy && proxyLogin != null && proxyLogin.length() > 0) {
        login = proxyLogin;
      } else {
        login = auth;
      }

      if (login == null || login.length() == 0) {
        login = "anonymous";
      }

      if (proxy && proxyLogin != null && proxyLogin.length() > 0) {
        password = proxyPassword;
      } else {
        password = pass;
      }

      if (password == null) {
        password = "";
      }

      sip.addAuthorizationHeader(request, authHeader, login, password);

      // Keeps the header that addAuthorizationHeader put on the request, so getAuthorizationHeader
      // returns what was last sent.
      this.authHeader = (AuthorizationHeader) request.getHeader("Authorization");

      sip.sendRequest(request);

      return true;
    } catch (Exception e) {
      errorMessage = e.getMessage();
    }

    return false;
  }
}
