package com.smile.telephony.sip;

import com.smile.telephony.sip.address.Address;
import com.smile.telephony.sip.address.SipURI;
import com.smile.telephony.sip.address.URI;
import com.smile.telephony.sip.header.AuthorizationHeader;
import com.smile.telephony.sip.header.ContactHeader;
import com.smile.telephony.sip.header.ContentTypeHeader;
import com.smile.telephony.sip.header.FromHeader;
import com.smile.telephony.sip.header.ToHeader;
import com.smile.telephony.sip.header.ViaHeader;
import com.smile.telephony.sip.message.Message;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;
import com.smile.telephony.sip.stack.Transaction;

/**
 * One SIP call as one side sees it: the INVITE, the parties, tags and sequence numbers of the
 * dialog, the credentials for challenges and the local and remote session descriptions.
 */
public class SipCall {

    /**
     * Direction of an incoming call
     */
    public static final int INBOUND = 1;

    /**
     * Direction of an outgoing call
     */
    public static final int OUTBOUND = 2;

    private Request request;
    private Transaction transaction;
    private int direction;
    private String outboundServer;
    private String routerAddress;

    private String localHost;
    private String localTag;
    private String remoteTag;
    private ViaHeader localViaHeader;
    private URI remoteURI;
    private boolean remoteContact;
    private int seqNumber;

    private String username;
    private String password;
    private String proxyLogin;
    private String proxyPassword;
    private AuthorizationHeader authorizationHeader;

    private String calledName;
    private String regKey;
    private SdpInfo localSdp;
    private SdpInfo remoteSdp;

    /**
     * @param request the INVITE
     * @param transaction its server transaction for an incoming call, null for an outgoing one
     * @param direction 1 incoming, 2 outgoing
     * @param outboundServer the outbound server of the endpoint, or null
     */
    public SipCall(Request request, Transaction transaction, int direction, String outboundServer) {
        this.request = request;
        this.transaction = transaction;
        this.direction = direction;
        this.outboundServer = outboundServer;
        seqNumber = request.getCSeq().getSequenceNumber();
        if (direction == INBOUND) {
            remoteTag = request.getFrom().getTag();
            ContactHeader contact = (ContactHeader) request.getHeader("Contact");
            if (contact != null && contact.getAddress() != null) {
                remoteURI = contact.getAddress().getURI();
                remoteContact = true;
            } else {
                remoteURI = request.getFrom().getAddress().getURI();
            }
            ToHeader to = request.getTo();
            if (to.getAddress().getDisplayName() != null) {
                calledName = to.getAddress().getDisplayName();
            }
            remoteSdp = parseSdp(request);
        } else {
            localTag = request.getFrom().getTag();
            remoteURI = request.getRequestURI();
            localViaHeader = request.getTopmostVia();
            if (localViaHeader != null) {
                localHost = localViaHeader.getHost();
            }
        }
    }

    private static SdpInfo parseSdp(Message message) {
        ContentTypeHeader ct = (ContentTypeHeader) message.getHeader("Content-Type");
        if (ct == null || !"sdp".equals(ct.getContentSubType()) || message.getContentLength() == 0) {
            return null;
        }
        return SdpInfo.parse(message.getContentBytes());
    }

    public Request getRequest() {
        return request;
    }

    public void setRequest(Request request) {
        this.request = request;
    }

    public Transaction getTransaction() {
        return transaction;
    }

    public void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }

    /**
     * @return 1 incoming, 2 outgoing
     */
    public int getDirection() {
        return direction;
    }

    public String getCallId() {
        return request.getCallId();
    }

    public String getOutboundServer() {
        return outboundServer;
    }

    public String getRouterAddress() {
        return routerAddress;
    }

    public void setRouterAddress(String routerAddress) {
        this.routerAddress = routerAddress;
    }

    /**
     * @return the local host of Via and Contact, null for an incoming call until set
     */
    public String getLocalHost() {
        return localHost;
    }

    public void setLocalHost(String localHost) {
        this.localHost = localHost;
    }

    public String getLocalTag() {
        return localTag;
    }

    /**
     * Set the local tag. For an incoming call it goes into the To header of the INVITE, so that
     * the responses made from it carry it.
     */
    public void setLocalTag(String tag) {
        localTag = tag;
        if (direction == INBOUND) {
            request.getTo().setTag(tag);
        }
    }

    public String getRemoteTag() {
        return remoteTag;
    }

    public void setRemoteTag(String tag) {
        remoteTag = tag;
    }

    public ViaHeader getLocalViaHeader() {
        return localViaHeader;
    }

    public void setLocalViaHeader(ViaHeader via) {
        localViaHeader = via;
    }

    public int getSeqNumber() {
        return seqNumber;
    }

    public void setSeqNumber(int seq) {
        seqNumber = seq;
    }

    /**
     * @return the target of requests in the dialog: the remote Contact once known, else the
     * INVITE's Request-URI (outgoing) or From (incoming); a copy that may be changed
     */
    public URI getRemoteURI() {
        return (URI) remoteURI.clone();
    }

    /**
     * @return true once the remote side gave its Contact in a 2xx (outgoing) or in the INVITE
     */
    public boolean hasRemoteContactAddress() {
        return remoteContact;
    }

    /**
     * Take what a response of the remote side tells: its session description, and with a 2xx
     * its Contact
     */
    public void setRemoteInfo(Response response) {
        int status = response.getStatusCode();
        if (status >= 200 && status < 300) {
            ContactHeader contact = (ContactHeader) response.getHeader("Contact");
            if (contact != null && contact.getAddress() != null) {
                remoteURI = contact.getAddress().getURI();
                remoteContact = true;
            }
        }
        SdpInfo sdp = parseSdp(response);
        if (sdp != null) {
            remoteSdp = sdp;
        }
    }

    /**
     * Take the session description of a request in the dialog, such as a re-INVITE
     */
    public void setRemoteInfo(Request request) {
        SdpInfo sdp = parseSdp(request);
        if (sdp != null) {
            remoteSdp = sdp;
        }
    }

    public SdpInfo getRemoteSDPInfo() {
        return remoteSdp;
    }

    public SdpInfo getLocalSDPInfo() {
        return localSdp;
    }

    public void setLocalSDPInfo(SdpInfo sdp) {
        localSdp = sdp;
    }

    /**
     * @return the From header of the INVITE (a copy)
     */
    public FromHeader getFromHeader() {
        return (FromHeader) request.getFrom().clone();
    }

    /**
     * @return the To header of the INVITE (a copy); for an outgoing call with the remote tag
     */
    public ToHeader getToHeader() {
        ToHeader to = (ToHeader) request.getTo().clone();
        if (direction == OUTBOUND) {
            to.setTag(remoteTag);
        }
        return to;
    }

    private static String user(Address address) {
        URI uri = address.getURI();
        return uri instanceof SipURI ? ((SipURI) uri).getUser() : uri.toString();
    }

    private static String host(Address address) {
        URI uri = address.getURI();
        return uri instanceof SipURI ? ((SipURI) uri).getHost() : null;
    }

    /**
     * @return the user of this side: To of an incoming call, From of an outgoing one
     */
    public String getLocalParty() {
        return direction == INBOUND ? user(request.getTo().getAddress()) : user(request.getFrom().getAddress());
    }

    /**
     * @return the user of the other side
     */
    public String getRemoteParty() {
        return direction == INBOUND ? user(request.getFrom().getAddress()) : user(request.getTo().getAddress());
    }

    public String getRemoteHost() {
        return direction == INBOUND ? host(request.getFrom().getAddress()) : host(request.getTo().getAddress());
    }

    /**
     * @return the display name of the remote side, or its user
     */
    public String getRemoteName() {
        Address a = direction == INBOUND ? request.getFrom().getAddress() : request.getTo().getAddress();
        return a.getDisplayName() != null ? a.getDisplayName() : user(a);
    }

    /**
     * @return the called user: the Request-URI user of an incoming call, else the To user
     */
    public String getCalledParty() {
        URI uri = request.getRequestURI();
        if (direction == INBOUND && uri instanceof SipURI && ((SipURI) uri).getUser() != null) {
            return ((SipURI) uri).getUser();
        }
        return user(request.getTo().getAddress());
    }

    public String getCalledName() {
        return calledName;
    }

    public String getRegKey() {
        return regKey;
    }

    public void setRegKey(String regKey) {
        this.regKey = regKey;
    }

    /**
     * Check whether an incoming call is for the user; if it is, the user becomes the called name
     */
    public boolean isLocalUser(String user) {
        if (user == null || direction != INBOUND) {
            return false;
        }
        if (user.equals(getCalledParty()) || user.equals(user(request.getTo().getAddress()))) {
            calledName = user;
            return true;
        }
        return false;
    }

    /**
     * @return the address an incoming INVITE came from
     */
    public String getReceivedAddress() {
        return request.getReceivedAddress();
    }

    /**
     * @return the Replaces value (RFC 3891) that names this call's dialog
     */
    public String getReferReplaces() {
        String to = direction == OUTBOUND ? remoteTag : localTag;
        String from = direction == OUTBOUND ? localTag : remoteTag;
        return getCallId() + ";to-tag=" + to + ";from-tag=" + from;
    }

    public AuthorizationHeader getAuthorizationHeader() {
        return authorizationHeader;
    }

    public void setAuthorizationHeader(AuthorizationHeader header) {
        authorizationHeader = header;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getProxyLogin() {
        return proxyLogin;
    }

    public void setProxyLogin(String login) {
        proxyLogin = login;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String password) {
        proxyPassword = password;
    }

    /**
     * Forget the session descriptions and credentials of an ended call
     */
    public void clear() {
        localSdp = null;
        remoteSdp = null;
        authorizationHeader = null;
        password = null;
        proxyPassword = null;
    }

    public String toString() {
        return "SipCall[" + getCallId() + " " + (direction == INBOUND ? "in" : "out") + " "
            + getRemoteParty() + "]";
    }
}
