package com.smile.telephony.sip;

import com.smile.telephony.CallInfo;
import com.smile.telephony.Port;
import com.smile.telephony.sip.address.Address;
import com.smile.telephony.sip.address.SipURI;
import com.smile.telephony.sip.header.ContactHeader;
import com.smile.telephony.sip.header.ContentTypeHeader;
import com.smile.telephony.sip.header.ReferToHeader;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;
import com.smile.telephony.sip.stack.ServerTransaction;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Vector;

/**
 * A SIP channel: carries one SIP call at a time, incoming (taken from the endpoint's waiting
 * INVITEs) or outgoing. Its driver (a CTIPort) calls acceptCall, answer, placeCall and drop;
 * the endpoint hands it the requests and responses of its call.
 */
public class SipPort extends Port {

    public static final int IDLE = 0;
    public static final int OFFERED = 1;
    public static final int DIALING = 2;
    public static final int ALERTING = 3;
    public static final int CONNECTED = 4;

    private static int nextRtpPort = 40000;

    private SipCall call;
    private SipEndpoint callEndpoint;
    private String result;
    private boolean onHold;
    private Response infoReply;
    private volatile SipCall referred;
    private final int rtpPort;

    /** -1 no video, 0 send and receive, 1 send only, 2 receive only */
    private static volatile int videoMode = -1;
    private static volatile PictureListener pictureListener;
    /** the payload of a picture datagram: picture number, width, height, offset, length, bytes */
    private static final int PICTURE_HEADER = 16;
    private static final int PICTURE_CHUNK = 60000;
    private DatagramSocket videoSocket;
    private int pictureNumber;

    /**
     * Takes the pictures (NV21) that come on the video streams of the calls
     */
    public interface PictureListener {
        void pictureReceived(SipPort port, byte[] nv21, int width, int height);
    }

    public SipPort(String name) {
        super(name);
        synchronized (SipPort.class) {
            rtpPort = nextRtpPort;
            nextRtpPort += 2;
        }
    }

    public boolean isExternal() {
        return true;
    }

    /**
     * The endpoint of the current call, else the first endpoint that serves the port
     */
    private SipEndpoint getSipEndpoint() {
        SipEndpoint ep = callEndpoint;
        if (ep != null) {
            return ep;
        }
        List list = SipDevice.getEndpoints(this);
        return list.isEmpty() ? null : (SipEndpoint) list.get(0);
    }

    public synchronized SipCall getCall() {
        return call;
    }

    /**
     * @return the call if it has the Call-ID, else null
     */
    public synchronized SipCall getCall(String callId) {
        return call != null && call.getCallId().equals(callId) ? call : null;
    }

    /**
     * The local session description: the endpoint's codecs on this port's RTP port
     */
    private SdpInfo createLocalSdp(SipCall c, SipEndpoint ep) {
        String host = c.getLocalHost() != null ? c.getLocalHost() : "127.0.0.1";
        SdpInfo sdp = new SdpInfo(c.getLocalParty() != null ? c.getLocalParty() : "-",
            ep.getProductName(), "c=IN IP4 " + host);
        sdp.setHost(host);
        sdp.setPort(rtpPort);
        sdp.setBandwidth(ep.getPortBandwidth());
        int[] caps = ep.getCapabilities();
        if (caps == null || caps.length == 0) {
            caps = SipEndpoint.DEFAULT_CAPABILITIES;
        }
        Vector list = new Vector();
        for (int i = 0; i < caps.length; i++) {
            String pt = String.valueOf(SipEndpoint.convertCodecNumber((caps[i] >> 8) & 0xff));
            if (!list.contains(pt)) {
                list.addElement(pt);
            }
        }
        list.addElement("101");
        sdp.setCapabilities(list);
        return sdp;
    }

    /**
     * @param mode -1 no video, 0 send and receive, 1 send only, 2 receive only: with video the
     * local session descriptions offer a video stream on a UDP port of the SIP port's own
     */
    public static void setVideoMode(int mode) {
        videoMode = mode;
    }

    public static void setPictureListener(PictureListener listener) {
        pictureListener = listener;
    }

    /**
     * Puts the video stream into the call's local session description (when video is on and, for
     * an answer, the remote party offers video) or takes it out
     */
    private void setLocalVideo(SipCall c, boolean offer) {
        SdpInfo sdp = c.getLocalSDPInfo();
        SdpInfo remote = c.getRemoteSDPInfo();
        boolean video = videoMode != -1 && (offer || remote != null && remote.hasVideo());
        DatagramSocket socket;
        synchronized (this) {
            if (video && videoSocket == null) {
                try {
                    videoSocket = new DatagramSocket(0, InetAddress.getByName(sdp.getHost()));
                    videoSocket.setReceiveBufferSize(1 << 20);
                    final DatagramSocket s = videoSocket;
                    Thread receiver = new Thread("SipPort-video-" + getName()) {
                        public void run() {
                            receivePictures(s);
                        }
                    };
                    receiver.setDaemon(true);
                    receiver.start();
                } catch (IOException e) {
                    video = false;
                }
            }
            socket = videoSocket;
            if (!video) {
                videoSocket = null;
            }
        }
        if (video) {
            Vector caps = new Vector();
            caps.addElement("96");
            sdp.setVideoCapabilities(caps);
            sdp.setVideoPort(socket.getLocalPort());
        } else {
            sdp.setVideoPort(0);
            if (socket != null) {
                socket.close();
            }
        }
    }

    /**
     * Sends a picture (NV21) on the video stream of the connected call, in UDP datagrams to the
     * address and video port of the remote session description
     *
     * @return false when the call has no video stream
     */
    public boolean sendPicture(byte[] nv21, int width, int height) {
        SipCall c = getCall();
        DatagramSocket socket = videoSocket;
        SdpInfo remote = c == null ? null : c.getRemoteSDPInfo();
        if (socket == null || state != CONNECTED || remote == null || !remote.hasVideo()
            || c.getLocalSDPInfo().getVideoPort() == 0) {
            return false;
        }
        try {
            InetAddress to = InetAddress.getByName(remote.getHost());
            int number;
            synchronized (this) {
                number = ++pictureNumber;
            }
            for (int offset = 0; offset < nv21.length; offset += PICTURE_CHUNK) {
                int length = Math.min(PICTURE_CHUNK, nv21.length - offset);
                ByteBuffer b = ByteBuffer.allocate(PICTURE_HEADER + length);
                b.putInt(number).putShort((short) width).putShort((short) height).putInt(offset).putInt(nv21.length);
                b.put(nv21, offset, length);
                socket.send(new DatagramPacket(b.array(), b.position(), to, remote.getVideoPort()));
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Puts the pictures together from their datagrams and hands each whole one to the listener
     */
    private void receivePictures(DatagramSocket socket) {
        byte[] buffer = new byte[PICTURE_HEADER + PICTURE_CHUNK];
        byte[] picture = null;
        int number = 0;
        int received = 0;
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            if (packet.getLength() < PICTURE_HEADER) {
                continue;
            }
            ByteBuffer b = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
            int n = b.getInt();
            int width = b.getShort() & 0xffff;
            int height = b.getShort() & 0xffff;
            int offset = b.getInt();
            int total = b.getInt();
            // An NV21 picture holds width * height bytes of luma and half as many of chroma.
            if (total <= 0 || total > (long) (width + 1) * (height + 1) * 3 / 2) {
                continue;
            }
            if (picture == null || n != number || picture.length != total) {
                try {
                    picture = new byte[total];
                } catch (OutOfMemoryError e) {
                    picture = null;
                    continue;
                }
                number = n;
                received = 0;
            }
            int length = b.remaining();
            if (offset < 0 || offset > total - length) {
                continue;
            }
            b.get(picture, offset, length);
            received += length;
            PictureListener listener = pictureListener;
            if (received == total) {
                if (listener != null) {
                    listener.pictureReceived(this, picture, width, height);
                }
                picture = null;
            }
        }
    }

    // The methods below are the driver side.

    protected CallInfo acceptCall() {
        synchronized (this) {
            if (state != IDLE) {
                return null;
            }
        }
        List list = SipDevice.getEndpoints(this);
        SipEndpoint ep = null;
        SipCall c = null;
        for (int i = 0; i < list.size() && c == null; i++) {
            ep = (SipEndpoint) list.get(i);
            c = ep.getIncomingCall(this);
        }
        if (c == null) {
            return null;
        }
        c.setLocalSDPInfo(createLocalSdp(c, ep));
        synchronized (this) {
            call = c;
            callEndpoint = ep;
            state = OFFERED;
            result = null;
            onHold = false;
        }
        String called = ep.getCalledParty(c);
        CallInfo info = new CallInfo(c.getRemoteParty(), called);
        info.setAttribute("cti.CallID", c.getCallId());
        info.setAttribute("cti.CallingName", c.getRemoteName());
        info.setAttribute("cti.CalledName", c.getCalledName() != null ? c.getCalledName() : called);
        info.setAttribute("cti.OffHook", Boolean.FALSE);
        SdpInfo remote = c.getRemoteSDPInfo();
        if (remote != null && remote.hasVideo()) {
            info.setAttribute("cti.VideoCodec", remote.getVideoCapabilities().elementAt(0));
        }
        return info;
    }

    /**
     * 180 Ringing for the offered call
     */
    protected void alert() {
        SipCall c = getCall();
        SipEndpoint ep = getSipEndpoint();
        if (c == null || ep == null || state != OFFERED) {
            return;
        }
        try {
            ep.sendResponse(180, c, c.getRequest(), (ServerTransaction) c.getTransaction(), null);
        } catch (Exception ex) {
            ep.toLog(c.getRequest(), true);
        }
    }

    /**
     * 200 OK with the local session description for the offered call
     */
    protected void answer() {
        SipCall c;
        synchronized (this) {
            if (state != OFFERED) {
                return;
            }
            c = call;
            state = CONNECTED;
        }
        setLocalVideo(c, false);
        if (!getSipEndpoint().sendResponse(200, c, null)) {
            synchronized (this) {
                state = IDLE;
            }
            callEnded(41);
        }
    }

    /**
     * Send an INVITE to number and wait for the final answer
     */
    protected String placeCall(String number, String calling, CallInfo info, int timeout) {
        List list = SipDevice.getEndpoints(this);
        SipEndpoint ep = list.isEmpty() ? null : (SipEndpoint) list.get(0);
        if (ep == null) {
            setCause(38);
            return "BUSY";
        }
        SipCall c;
        try {
            c = ep.createOutgoingCall(number, calling == null ? "" : calling,
                (String) info.getAttribute("cti.CallingName"), null, null, null, false);
        } catch (IllegalStateException ex) {
            setCause(38);
            return "BUSY";
        } catch (Exception ex) {
            setCause(28);
            return "BUSY";
        }
        c.setLocalSDPInfo(createLocalSdp(c, ep));
        setLocalVideo(c, true);
        synchronized (this) {
            call = c;
            callEndpoint = ep;
            state = DIALING;
            result = null;
            onHold = false;
        }
        info.setAttribute("cti.CallID", c.getCallId());
        try {
            ep.sendInvite(this, c, 1);
        } catch (Exception ex) {
            synchronized (this) {
                state = IDLE;
                call = null;
            }
            setCause(38);
            return "BUSY";
        }
        long end = System.currentTimeMillis() + Math.max(timeout, 1) * 1000L;
        synchronized (this) {
            while (result == null) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    break;
                }
            }
            if (result != null) {
                // An answer with video makes the placed call a video call, as an offer does an accepted one.
                SdpInfo remote = c.getRemoteSDPInfo();
                if (remote != null && remote.hasVideo() && c.getLocalSDPInfo().hasVideo()) {
                    info.setAttribute("cti.VideoCodec", remote.getVideoCapabilities().elementAt(0));
                }
                return result;
            }
            state = IDLE;
        }
        ep.sendCancel(c);
        setCause(19);
        return "NOANSWER";
    }

    /**
     * The SIP answer to refuse an offered call with the cause
     */
    private static int causeToStatus(int cause) {
        switch (cause) {
            case 17:
                return 486;
            case 21:
                return 603;
            case 29:
                return 0;
            case 19:
            case 16:
            default:
                return 480;
        }
    }

    /**
     * The cause of a refused INVITE
     */
    private static int statusToCause(int status) {
        switch (status) {
            case 301:
            case 302:
                return 23;
            case 404:
            case 484:
            case 604:
                return 1;
            case 408:
                return 19;
            case 480:
                return 20;
            case 401:
            case 403:
            case 407:
            case 603:
                return 21;
            case 486:
            case 600:
                return 17;
            case 487:
                return 16;
            case 503:
                return 34;
            default:
                return 31;
        }
    }

    protected void drop(int cause) {
        SipCall c;
        int st;
        synchronized (this) {
            c = call;
            st = state;
            state = IDLE;
            if (st == DIALING || st == ALERTING) {
                result = "STOPPED";
                notifyAll();
            }
        }
        SipEndpoint ep = getSipEndpoint();
        if (c == null || ep == null) {
            return;
        }
        if (st == OFFERED) {
            if (cause == 23 && getDriver() != null && getDriver().getOriginationNumber() != null) {
                redirect(ep, c, getDriver().getOriginationNumber());
            } else {
                ep.sendResponse(causeToStatus(cause), c);
            }
        } else if (st == DIALING || st == ALERTING) {
            ep.sendCancel(c);
        } else if (st == CONNECTED) {
            ep.sendBye(c);
        }
    }

    /**
     * 302 Moved Temporarily to the number at the caller's server
     */
    private void redirect(SipEndpoint ep, SipCall c, String number) {
        try {
            Response response = ep.createResponse(302, c.getRequest());
            SipURI uri = SipEndpoint.sipAddressFactory.createSipURI(number, c.getRemoteHost());
            response.addHeader(SipEndpoint.sipHeaderFactory.createContactHeader(
                SipEndpoint.sipAddressFactory.createAddress(uri)));
            ((ServerTransaction) c.getTransaction()).sendResponse(response);
        } catch (Exception ex) {
            ep.sendResponse(480, c);
        }
    }

    protected void sendDigits(String digits) {
        SipCall c = getCall();
        SipEndpoint ep = getSipEndpoint();
        if (c == null || ep == null || state != CONNECTED) {
            return;
        }
        for (int i = 0; i < digits.length(); i++) {
            synchronized (this) {
                infoReply = null;
            }
            ep.sendInfo(c, "application", "dtmf-relay", "Signal=" + digits.charAt(i) + "\r\nDuration=160\r\n");
            // The next digit waits for the answer, so that the digits arrive in their order.
            long end = System.currentTimeMillis() + 2000;
            synchronized (this) {
                while (infoReply == null && state == CONNECTED && System.currentTimeMillis() < end) {
                    try {
                        wait(Math.max(1, end - System.currentTimeMillis()));
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }

    // The methods below are the endpoint side.

    /**
     * A request of this port's call
     *
     * @return the response to send, or null
     */
    public Response processRequest(Request request, ServerTransaction transaction) throws Exception {
        String method = request.getMethod();
        SipEndpoint ep = getSipEndpoint();
        SipCall c = getCall(request.getCallId());
        if (c == null) {
            SipCall r = referred;
            if (r != null && r.getCallId().equals(request.getCallId()) && method.equals("BYE")) {
                // The transferring party leaves the call this port was transferred from.
                referred = null;
                return ep.createResponse(200, request);
            }
            return method.equals("ACK") ? null : ep.createResponse(481, request);
        }
        if (method.equals("ACK")) {
            return null;
        }
        if (method.equals("BYE")) {
            boolean ended;
            synchronized (this) {
                ended = state != IDLE;
                state = IDLE;
                if (result == null) {
                    result = "DISCONNECT";
                    notifyAll();
                }
            }
            if (ended) {
                callEnded(16);
            }
            return ep.createResponse(200, request);
        }
        if (method.equals("CANCEL")) {
            boolean offered;
            synchronized (this) {
                offered = state == OFFERED;
                if (offered) {
                    state = IDLE;
                }
            }
            if (offered) {
                ((ServerTransaction) c.getTransaction()).sendResponse(c.getRequest().createResponse(487));
                callEnded(16);
            }
            return ep.createResponse(200, request);
        }
        if (method.equals("INVITE") || method.equals("UPDATE")) {
            c.setRemoteInfo(request);
            SdpInfo remote = c.getRemoteSDPInfo();
            boolean hold = remote != null && ("sendonly".equals(remote.getDirection())
                || "inactive".equals(remote.getDirection()));
            if (hold != onHold) {
                onHold = hold;
                statusChanged(hold ? "on hold" : "resumed");
                // The line of this call is told as a server would: 'h' held, '~' resumed.
                digitReceived(hold ? 'h' : '~');
            }
            setLocalVideo(c, false);
            ContentTypeHeader ct = SipEndpoint.sipHeaderFactory.createContentTypeHeader("application", "sdp");
            Response response = ep.createResponse(200, request, ct, c.getLocalSDPInfo().encode());
            SipURI uri = SipEndpoint.sipAddressFactory.createSipURI(c.getLocalParty(), c.getLocalHost());
            uri.setPort(ep.getListenerPort());
            uri.setTransportParam(ep.getTransport());
            Address address = SipEndpoint.sipAddressFactory.createAddress(uri);
            ContactHeader contact = SipEndpoint.sipHeaderFactory.createContactHeader(address);
            response.addHeader(contact);
            return response;
        }
        if (method.equals("INFO")) {
            byte[] body = request.getContentBytes();
            String text = new String(body, "UTF-8");
            int i = text.indexOf("Signal=");
            if (i != -1 && i + 7 < text.length()) {
                digitReceived(text.charAt(i + 7));
            }
            return ep.createResponse(200, request);
        }
        if (method.equals("REFER")) {
            ReferToHeader referTo = (ReferToHeader) request.getHeader("Refer-To");
            if (referTo == null || !(referTo.getAddress().getURI() instanceof SipURI)) {
                return ep.createResponse(400, request);
            }
            final SipCall old = c;
            final String target = ((SipURI) referTo.getAddress().getURI()).getUser();
            new Thread("SipPort-transfer-" + getName()) {
                public void run() {
                    transfer(old, target);
                }
            }.start();
            return ep.createResponse(202, request);
        }
        if (method.equals("NOTIFY") || method.equals("OPTIONS")) {
            return ep.createResponse(200, request);
        }
        return ep.createResponse(405, request);
    }

    /**
     * A response to an INVITE, UPDATE or REFER of this port's call
     */
    public void processResponse(Response response, int status, boolean validated) {
        SipEndpoint ep = getSipEndpoint();
        SipCall c;
        boolean bye = false;
        synchronized (this) {
            c = getCall(response.getCallId());
            if (c == null || !"INVITE".equals(response.getCSeq().getMethod())) {
                return;
            }
            if (status < 200) {
                if (status >= 180 && state == DIALING) {
                    state = ALERTING;
                }
                return;
            }
            if (status < 300) {
                if (state == DIALING || state == ALERTING) {
                    state = CONNECTED;
                    result = "VOICE";
                    notifyAll();
                } else if (state == IDLE) {
                    // The call was answered after it was given up.
                    bye = true;
                }
            } else if (state == DIALING || state == ALERTING) {
                state = IDLE;
                if (status == 301 || status == 302) {
                    ContactHeader contact = (ContactHeader) response.getHeader("Contact");
                    if (contact != null && contact.getAddress().getURI() instanceof SipURI) {
                        setForwardedNumber(((SipURI) contact.getAddress().getURI()).getUser());
                    }
                }
                setCause(statusToCause(status));
                result = "BUSY";
                notifyAll();
                return;
            } else {
                return;
            }
        }
        // The ACK has the CSeq of its INVITE, though other requests of the call may have followed.
        ep.sendAck(c, null, response.getCSeq().getSequenceNumber());
        if (bye) {
            ep.sendBye(c);
        }
    }

    /**
     * A response to another request of this port's call, such as INFO or BYE
     */
    public void processResponse(Response response) {
        if ("INFO".equals(response.getCSeq().getMethod())) {
            synchronized (this) {
                infoReply = response;
                notifyAll();
            }
        }
    }

    /**
     * A request of the call got no answer
     */
    public void processTimeout(String callId) {
        synchronized (this) {
            if (getCall(callId) == null) {
                return;
            }
            if (state == DIALING || state == ALERTING) {
                state = IDLE;
                setCause(19);
                result = "NOANSWER";
                notifyAll();
            }
        }
    }

    /**
     * End the call here without signalling
     */
    public void forceDisconnect() {
        boolean ended;
        synchronized (this) {
            ended = state != IDLE;
            state = IDLE;
            if (result == null) {
                result = "STOPPED";
                notifyAll();
            }
        }
        if (ended) {
            callEnded(16);
        }
    }

    /**
     * Put the connected call on hold (a=sendonly) or take it off hold with a re-INVITE. With
     * tell, the port's driver is told as for a hold by the remote party: 'h' held, '~' resumed.
     *
     * @return false when there is no connected call or the re-INVITE could not be sent
     */
    public boolean hold(boolean on, boolean tell) {
        SipCall c = getCall();
        SipEndpoint ep = getSipEndpoint();
        if (c == null || ep == null || state != CONNECTED) {
            return false;
        }
        c.getLocalSDPInfo().setDirection(on ? "sendonly" : "sendrecv");
        setLocalVideo(c, true);
        if (!ep.sendReInvite(c)) {
            return false;
        }
        if (tell) {
            digitReceived(on ? 'h' : '~');
        }
        return true;
    }

    /**
     * Ask the remote party to call number instead (REFER, blind transfer); the remote party ends
     * this call once the new one is answered
     *
     * @return false when there is no connected call or the REFER could not be sent
     */
    public boolean refer(String number) {
        SipCall c = getCall();
        SipEndpoint ep = getSipEndpoint();
        if (c == null || ep == null || state != CONNECTED) {
            return false;
        }
        try {
            int seq = c.getSeqNumber() + 1;
            Request request = ep.createRequest("REFER", seq, c);
            SipURI uri = SipEndpoint.sipAddressFactory.createSipURI(number, c.getRemoteHost());
            request.addHeader(SipEndpoint.sipHeaderFactory.createReferToHeader(
                SipEndpoint.sipAddressFactory.createAddress(uri)));
            ep.sendRequest(request);
            c.setSeqNumber(seq);
            return true;
        } catch (Exception ex) {
            ep.toLog(c.getRequest(), false);
            return false;
        }
    }

    /**
     * The remote party referred this port's call to target: call target on this port and, once
     * answered, end the old call. The driver sees the new party ('/'); when target does not
     * answer, the port goes back to the old call.
     */
    private void transfer(SipCall old, String target) {
        SipEndpoint ep = getSipEndpoint();
        SipCall c;
        try {
            c = ep.createOutgoingCall(target, old.getLocalParty(), null, null, null, null, false);
        } catch (Exception ex) {
            return;
        }
        c.setLocalSDPInfo(createLocalSdp(c, ep));
        synchronized (this) {
            if (call != old || state != CONNECTED) {
                return;
            }
            call = c;
            state = DIALING;
            result = null;
            referred = old;
        }
        String r = null;
        try {
            ep.sendInvite(this, c, 1);
            long end = System.currentTimeMillis() + 60000;
            synchronized (this) {
                while (result == null && System.currentTimeMillis() < end) {
                    wait(Math.max(1, end - System.currentTimeMillis()));
                }
                r = result;
            }
        } catch (Exception ex) {
            // The request was not sent.
        }
        if ("STOPPED".equals(r)) {
            // The port's call was dropped meanwhile: the old call ends too.
            SipCall gone;
            synchronized (this) {
                gone = referred;
                referred = null;
            }
            if (gone != null) {
                ep.sendBye(gone);
            }
            return;
        }
        if ("VOICE".equals(r)) {
            SipCall gone;
            synchronized (this) {
                gone = referred;
                referred = null;
            }
            if (gone != null) {
                ep.sendBye(gone);
            }
            partyChanged(target);
            if (onHold) {
                onHold = false;
                statusChanged("resumed");
                digitReceived('~');
            }
            return;
        }
        boolean back;
        synchronized (this) {
            back = referred != null && (state == DIALING || state == ALERTING || state == IDLE && r != null);
            if (state == DIALING || state == ALERTING) {
                ep.sendCancel(c);
            }
            if (back) {
                call = old;
                state = CONNECTED;
            }
            referred = null;
        }
        if (!back) {
            callEnded(16);
        }
    }

    /**
     * Send a media control document (application/media_control+xml) in an INFO
     */
    public void sendMediaControl(String xml) {
        SipCall c = getCall();
        if (c != null) {
            getSipEndpoint().sendInfo(c, "application", "media_control+xml", xml);
        }
    }

    /**
     * Send a media control document and, with wait, return the body of the answer
     *
     * @return the answer's body, or null when there is none in 5 seconds
     */
    public String sendMediaControl(String xml, boolean wait) {
        if (!wait) {
            sendMediaControl(xml);
            return null;
        }
        SipCall c = getCall();
        SipEndpoint ep = getSipEndpoint();
        if (c == null || ep == null) {
            return null;
        }
        try {
            int seq = c.getSeqNumber() + 1;
            Request request = ep.createRequest("INFO", seq, c);
            request.setContentType(SipEndpoint.sipHeaderFactory.createContentTypeHeader("application", "media_control+xml"));
            request.setContent(xml);
            synchronized (this) {
                infoReply = null;
            }
            ep.sendRequest(request);
            c.setSeqNumber(seq);
            long end = System.currentTimeMillis() + 5000;
            synchronized (this) {
                while (infoReply == null && System.currentTimeMillis() < end) {
                    wait(Math.max(1, end - System.currentTimeMillis()));
                }
                if (infoReply == null || infoReply.getStatusCode() >= 300) {
                    return null;
                }
                return new String(infoReply.getContentBytes(), "UTF-8");
            }
        } catch (Exception ex) {
            return null;
        }
    }
}
