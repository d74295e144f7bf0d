package com.smile.telephony.sip.stack;

import com.smile.telephony.sip.SipCall;
import com.smile.telephony.sip.SipEndpoint;
import com.smile.telephony.sip.address.Address;
import com.smile.telephony.sip.address.SipURI;
import com.smile.telephony.sip.address.URI;
import com.smile.telephony.sip.header.EventHeader;
import com.smile.telephony.sip.header.Header;
import com.smile.telephony.sip.header.HeaderList;
import com.smile.telephony.sip.header.RouteHeader;
import com.smile.telephony.sip.header.ViaHeader;
import com.smile.telephony.sip.message.Message;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.Random;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import smile.util.ResourceStore;

/**
 * This the main interface to the SIP stack. SipStack processes messages from MessageProcessors and manages Transactions and SIP Dialogs.
 *
 */
public class SipStack {

    /**
     * Time in ms between timer ticks
     */
    public static final int BASE_TIMER_INTERVAL = 500;

    /**
     * Time to linger after closing a connection/channel
     */
    public static final int CONNECTION_LINGER_TIME = 16;

    /**
     * Random number generator
     */
    static Random random = new Random(System.currentTimeMillis());

    /**
     * Port number
     */
    private int port;

    /**
     * Transport
     */
    private String transport;

    /**
     * Max message size
     */
    private int maxMessageSize = 10000000;

    /**
     * Server socket backlog
     */
    private int backlog = 50;

    /**
     * SipEndpoint
     */
    private SipEndpoint sipEndpoint;

    /**
     * IP Address
     */
    private String stackAddress;

    /**
     * InetAddress
     */
    private InetAddress stackInetAddress;

    /**
     * MessageProcessor
     */
    private MessageProcessor messageProcessor;

    /**
     * SipStack log
     */
    private String logname;

    /**
     * Timer
     */
    protected Timer timer;

    /**
     * Dialog table
     */
    private ConcurrentHashMap dialogTable;

    /**
     * Client transaction table
     */
    private ConcurrentHashMap clientTransactionTable;

    /**
     * Server transaction table
     */
    private ConcurrentHashMap serverTransactionTable;

    /**
     * Ask the stack to shut down.
     */
    private boolean toExit;

    /**
     * Proxy
     */
    private String proxy;

    /**
     * Constructor
     */
    public SipStack(SipEndpoint sipEndpoint, String stackAddress, int stackPort, String transport) throws Exception {
        this.sipEndpoint = sipEndpoint;
        if (stackAddress.indexOf(':') != -1 && stackAddress.trim().charAt(0) != '[') {
            this.stackAddress = "[" + stackAddress + "]";
        } else {
            this.stackAddress = stackAddress;
        }
        this.stackInetAddress = InetAddress.getByName(this.stackAddress);
        String errmsg = "";
        for (int n = stackPort; n < stackPort + 10; n++) {
            try {
                this.messageProcessor = createMessageProcessor(n, transport);
                break;
            } catch (Exception e) {
                errmsg = e.getMessage();
            }
        }
        if (this.messageProcessor == null) {
            throw new Exception("Could not create sip stack - " + errmsg);
        }

        // Init SIP stack
        logname = "sip-" + stackPort + ".log";
        timer = new Timer();
        dialogTable = new ConcurrentHashMap();
        clientTransactionTable = new ConcurrentHashMap();
        serverTransactionTable = new ConcurrentHashMap();
    }

    // Endpoint, SipStack, MessageChannel
    // ----------------------------

    /**
     * Get TLS certificate
     */
    public String getTlsSertificate() {
        return this.sipEndpoint.getCertAlias();
    }

    /**
     * Get TCP socket timeout
     */
    public int getTcpSocketTimeout() {
        return this.sipEndpoint.getTCPSocketTimeout();
    }

    /**
     * Get max message size
     */
    public int getMaxMessageSize() {
        return this.maxMessageSize;
    }

    /**
     * Get backlog
     */
    public int getBacklog() {
        return this.backlog;
    }

    /**
     * Get outbound proxy.
     */
    public String getOutboundProxy() {
        return this.sipEndpoint.getOutboundProxy();
    }

    /**
     * Log text
     */
    public void log(String text) {
        ResourceStore.toLog(logname, text);
    }

    /**
     * Check if is Client.
     */
    public boolean isClient() {
        return this.sipEndpoint.isClient();
    }

    /**
     * On connection lost. Notify the Endpoint.
     */
    public void onConnectionLost(String address) {
        this.sipEndpoint.onConnectionLost(address);
    }

    /**
     * Dispose the stack.
     */
    public void dispose() {
        // Cancel timer
        timer.cancel();
        this.toExit = true;

        // Dispose of message processors
        messageProcessor.dispose();
    }

    /**
     * Close all open connections.
     */
    public void closeChannels() {
        messageProcessor.dispose();
    }

    // MessageProcessors
    // ----------------------------

    /**
     * Create a message processor
     */
    private MessageProcessor createMessageProcessor(int port, String transport) throws Exception {
        MessageProcessor messageProcessor = null;
        if (transport.equalsIgnoreCase("TCP")) {
            messageProcessor = new TCPMessageProcessor(this, port);
        } else if (transport.equalsIgnoreCase("TLS")) {
            messageProcessor = new TLSMessageProcessor(this, port);
        } else if (transport.equalsIgnoreCase("WS")) {
            messageProcessor = new WSMessageProcessor(this, port);
        } else if (transport.equalsIgnoreCase("WSS")) {
            messageProcessor = new WSSMessageProcessor(this, port);
        } else {
            messageProcessor = new UDPMessageProcessor(this, port);
        }
        this.port = port;
        this.transport = transport;
        return messageProcessor;
    }

    /**
     * Get stackAddress
     */
    public String getIPAddress() {
        return stackAddress;
    }

    /**
     * Get InetAddress
     */
    public InetAddress getInetAddress() {
        return stackInetAddress;
    }

    /**
     * Get port
     */
    public int getPort() {
        return port;
    }

    /**
     * Get transport
     */
    public String getTransport() {
        return this.transport;
    }

    /**
     * Generate a branch id
     */
    public static String generateBranchId() {
        return "z9hG4bK" + Long.toHexString(System.currentTimeMillis()) + Long.toHexString(random.nextLong());
    }

    /**
     * Creates a Via header for this stack.
     *
     * @return the new via header.
     */
    public ViaHeader createViaHeader() {
        ViaHeader via = new ViaHeader();
        via.setHost(this.stackAddress);
        via.setPort(this.port);
        via.setTransport(transport);
        via.setBranch(generateBranchId());
        return via;
    }

    /**
     * Create Route header
     */
    public RouteHeader createRouteHeader(Hop nextHop) {
        SipURI sipURI = new SipURI();
        sipURI.setScheme("sip");
        sipURI.setHost(nextHop.getHost());
        sipURI.setPort(nextHop.getPort());
        sipURI.setTransportParam(nextHop.getTransport());

        Address address = new Address();
        address.setURI(sipURI);

        RouteHeader route = new RouteHeader();
        route.setAddress(address);
        return route;
    }

    /**
     * Checks if user wants to shut down
     */
    public boolean isAlive() {
        return !this.toExit;
    }

    /**
     * Finalize
     */
    public void finalize() {
        dispose();
    }

    // Dialog
    // ---------------------------------------------------------------------------------------------------

    /**
     * Checks to see if this method code is the method code of a dialog creating method.
     */
    public boolean isDialogCreated(String method) {
        return method.equals("INVITE") || method.equals("REFER")
                || method.equals("SUBSCRIBE");
    }

    /**
     * Puts dialog in dialog table.
     */
    public void putDialog(Dialog dialog) {
        String dialogId = dialog.getDialogId();
        if (dialogTable.putIfAbsent(dialogId, dialog) == null) {
            dialog.setStack(this);
        }
    }

    /**
     * Creates a new dialog
     */
    public Dialog createDialog(Transaction transaction) {
        return new Dialog(transaction);
    }

    /**
     * Get all dialogs
     */
    public Iterator getDialogs() {
        return dialogTable.values().iterator();
    }

    /**
     * Removes a dialog from the stack's dialog map
     */
    public void removeDialog(Dialog dialog) {
        String dialogId = dialog.getDialogId();
        if (dialogId != null) {
            dialogTable.remove(dialogId);
        }
    }

    /**
     * Get dialog from the dialog table.
     */
    public Dialog getDialog(String dialogId) {
        return (Dialog) dialogTable.get(dialogId);
    }

    // Transactions
    // ---------------------------------------------------------------------------------------------------

    /**
     * Get subscribe transaction
     */
    public ClientTransaction findSubscribeTransaction(Request request) {
        String remoteTag = request.getTo().getTag();
        if (remoteTag == null) {
            return null;
        }
        EventHeader eventHeader = (EventHeader) request.getHeader("Event");
        if (eventHeader == null) {
            return null;
        }
        StringBuffer key = new StringBuffer().append(request.getCallId()).append(":").append(remoteTag).append(":").append(eventHeader.toString());
        return (ClientTransaction) clientTransactionTable.get(key.toString());
    }

    /**
     * Get invite transaction
     */
    public Transaction findInviteTransaction(Message message, boolean isServer) {
        StringBuffer key = new StringBuffer().append("invite").append(message.getCSeq().getSequenceNumber()).append(";").append(message.getTransactionId());
        return isServer ? (Transaction) serverTransactionTable.get(key.toString()) : (Transaction) clientTransactionTable.get(key.toString());
    }

    /**
     * Get transaction for a message from the transaction table.
     */
    public Transaction findTransaction(Message message, boolean isServer) {
        String key = message.getTransactionKey();
        return isServer ? (Transaction) serverTransactionTable.get(key) : (Transaction) clientTransactionTable.get(key);
    }

    /**
     * Process message
     */
    public void processMessage(Message message, MessageChannel messageChannel) {
        if (message instanceof Request) {
            processRequest((Request) message, messageChannel);
        } else {
            processResponse((Response) message, messageChannel);
        }
    }

    /**
     * Process a new request
     */
    public void processRequest(Request request, MessageChannel messageChannel) {
        // Get method
        String method = request.getMethod();

        // Check for dialog
        String dialogId = request.getDialogId(true);
        Dialog dialog = getDialog(dialogId);

        // Get existing transaction
        ServerTransaction serverTransaction = (ServerTransaction) findTransaction(request, true);

        // Duplicated request
        if (serverTransaction != null) {
            if (isDialogCreated(method)) {
                // This is dialog creating transaction (INVITE, REFER, SUBSCRIBE)
                if (!serverTransaction.toListener) {
                    // Transaction was never sent to the listener: ignore the request
                    return;
                }
            } else if (dialog == null && method.equals("ACK")) {
                // ACK without dialog
                return;
            }
        }

        // Get corresponding INVITE transactions for CANCEL and ACK
        if (serverTransaction == null && (method.equals("CANCEL") || method.equals("ACK"))) {
            serverTransaction = (ServerTransaction) findInviteTransaction(request, true);
        }

        // Create server transaction
        if (serverTransaction == null) {
            // Create new transaction
            serverTransaction = createServerTransaction(messageChannel, request);

            // Put transaction in transaction table if dialog is active and request is in sequence
            if (dialog != null && dialog.getState() != Dialog.TERMINATED && (method.equals("ACK") || request.getCSeq().getSequenceNumber() > dialog.getRemoteSequenceNumber())) {
                if (isDialogCreated(method)) {
                    // Map dialog creating transaction
                    serverTransaction.map();

                    // Mark transaction as sent to UA
                    serverTransaction.toListener = true;
                } else {
                    // Mark transaction as mapped
                    serverTransaction.isMapped = true;
                }

                // Start timer
                serverTransaction.startTransactionTimer();

                // Add to transaction table
                serverTransactionTable.put(serverTransaction.getTransactionKey(), serverTransaction);
            }
        }

        // Process request
        serverTransaction.processRequest(request, dialog);
    }

    /**
     * Process a new response
     */
    public void processResponse(Response response, MessageChannel messageChannel) {
        ClientTransaction tx = null;
        // Check for matching transaction
        ClientTransaction matched = (ClientTransaction) findTransaction(response, false);
        if (matched != null) {
            // Response for found transaction
            tx = matched;
            // Process response
            tx.processResponse(response, messageChannel);
        } else {
            // Check if response matches data for dialog
            String dialogId = response.getDialogId(false);
            Dialog dialog = getDialog(dialogId);
            // Check if dialog exists
            if (dialog != null) {
                if (dialog.getLastTransaction() instanceof ClientTransaction) {
                    tx = (ClientTransaction) dialog.getLastTransaction();
                } else if (dialog.getFirstTransaction() instanceof ClientTransaction) {
                    tx = (ClientTransaction) dialog.getFirstTransaction();
                }
                // Process response
                if (tx != null) {
                    tx.processResponse(response, messageChannel);
                    return;
                }
            }

            // Handle response to INVITE
            if (response.getCSeq().getMethod().equals("INVITE")) {
                // Get call
                String callId = response.getCallId();
                SipCall sipCall = sipEndpoint.getCall(callId);
                if (sipCall != null) {
                    // Get client transaction
                    Transaction transaction = sipCall.getTransaction();
                    if (transaction instanceof ClientTransaction) {
                        // Process response
                        ((ClientTransaction) transaction).processResponse(response, messageChannel);
                        return;
                    }
                }
            }

            // Process incoming response
            processResponse(tx, response);
        }
    }

    /**
     * Process request
     */
    public void processRequest(ServerTransaction transaction, Request request) {
        // Create request event
        RequestEvent event = new RequestEvent(this, transaction, request);
        // Process request by SipEndpoint
        sipEndpoint.processRequest(event);
    }

    /**
     * Process response
     */
    public void processResponse(ClientTransaction transaction, Response response) {
        ResponseEvent event = new ResponseEvent(this, transaction, response);
        // Process response by SipEndpoint
        try {
            sipEndpoint.processResponse(event);
        } catch (IllegalStateException ex) {
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Process transaction timeout
     */
    public void processTimeout(Transaction transaction) {
        sipEndpoint.processTimeout(transaction);
    }

    /**
     * Get MessageChannel
     */
    public MessageChannel getMessageChannel(Hop hop) throws Exception {
        return getMessageChannel(hop, true, null);
    }

    /**
     * Get MessageChannel. Create it if requested
     */
    public MessageChannel getMessageChannel(Hop hop, boolean create, String userAgent) throws Exception {
        return messageProcessor.getMessageChannel(hop, create, userAgent);
    }

    /**
     * Create a ClienTransaction. It will return null if a connection cannot be established.
     */
    public ClientTransaction createClientTransaction(Hop hop, Request request, boolean createNew) throws Exception {
        Header userAgentHeader = request.getHeader("User-Agent");
        MessageChannel messageChannel = getMessageChannel(hop, createNew, (userAgentHeader != null) ? userAgentHeader.getValue() : null);
        if (messageChannel == null) {
            return null;
        }
        // Create new client transaction
        return createClientTransaction(messageChannel, request);
    }

    /**
     * Create a ClientTransaction.
     */
    public ClientTransaction createClientTransaction(MessageChannel messageChannel, Request request) {
        return new ClientTransaction(this, messageChannel, request);
    }

    /**
     * Create a ServerTransaction.
     */
    public ServerTransaction createServerTransaction(MessageChannel messageChannel, Request request) {
        return new ServerTransaction(this, messageChannel, request);
    }

    /**
     * Add a new ClientTransaction.
     */
    public void addTransaction(ClientTransaction clientTransaction) {
        clientTransaction.startTransactionTimer();
        // Add to transaction table
        clientTransactionTable.put(clientTransaction.getTransactionKey(), clientTransaction);
    }

    /**
     * Add a new ServerTransaction.
     */
    public void addTransaction(ServerTransaction serverTransaction) {
        // Map transaction
        serverTransaction.map();
        serverTransaction.startTransactionTimer();
        // Add to transaction table
        serverTransactionTable.put(serverTransaction.getTransactionKey(), serverTransaction);
    }

    /**
     * Remove a transaction.
     */
    public void removeTransaction(Transaction transaction) {
        String key = transaction.getTransactionKey();
        if (transaction instanceof ServerTransaction) {
            serverTransactionTable.remove(key);
        } else {
            clientTransactionTable.remove(key);
        }
    }

    /**
     * Start transaction expired timer
     */
    public void startTransactionTimer(Transaction transaction) {
        timer.schedule(new TransactionTimer(transaction, this), BASE_TIMER_INTERVAL, BASE_TIMER_INTERVAL);
    }

    /**
     * Get new ClientTransaction all SIP router logic included.
     */
    public ClientTransaction getNewClientTransaction(Request request) throws Exception {
        return getNewClientTransaction(request, true);
    }

    /**
     * Get new ClientTransaction all SIP router logic included.
     */
    public ClientTransaction getNewClientTransaction(Request request, boolean createNew) throws Exception {
        // Special case of CANCEL request
        if (request.getMethod().equalsIgnoreCase("CANCEL")) {
            // Find the INVITE transaction being cancelled
            ClientTransaction txClientInvite = (ClientTransaction) findInviteTransaction(request, false);
            if (txClientInvite != null) {
                // Set state
                txClientInvite.setState(Transaction.TERMINATED);
                // Close socket if not sent
                if (txClientInvite.getState() == Transaction.CALLING && txClientInvite.isReliable() && createNew) {
                    closeMessageChannel(request);
                }
                Dialog dialog = txClientInvite.getDialog();
                if (dialog != null) {
                    // Set dialog state
                    dialog.setState(Dialog.TERMINATED);
                }
                if (!txClientInvite.isReliable()) {
                    // Start timeout timer
                    txClientInvite.enableTimeoutTimer(Transaction.TIMEOUT_TICKS);
                }
                // return client transaction and dialog
                ClientTransaction clientTransaction = createClientTransaction(txClientInvite.getMessageChannel(), request);
                clientTransaction.setDialog(dialog);
                // Add to transaction table
                addTransaction(clientTransaction);
                return clientTransaction;
            }
        }

        // Additional handling of initial requests
        // Request dialog
        Dialog dialog = getDialog(request.getDialogId(false));
        // Find next hop
        Hop nextHop = getNextHop(request);
        if (nextHop == null) {
            if (dialog != null) {
                nextHop = dialog.getNextHop();
                if (nextHop != null) {
                    // Add Via if missing
                    if (request.getTopmostVia() == null) {
                        request.addHeader(createViaHeader());
                    }
                    // Get client transaction
                    ClientTransaction clientTransaction = createClientTransaction(nextHop, request, createNew);
                    clientTransaction.setDialog(dialog);
                    // Add to transaction table
                    addTransaction(clientTransaction);
                    return clientTransaction;
                }
            }
        } else {
            // Add Via if missing
            if (request.getTopmostVia() == null) {
                request.addHeader(createViaHeader());
            }
            // Get client transaction
            ClientTransaction clientTransaction = createClientTransaction(nextHop, request, createNew);
            if (clientTransaction != null) {
                // Add to transaction table
                addTransaction(clientTransaction);
                if (isDialogCreated(request.getMethod())) {
                    if (dialog != null) {
                        clientTransaction.setDialog(dialog);
                    } else {
                        // Create dialog
                        createDialog(clientTransaction);
                    }
                } else {
                    clientTransaction.setDialog(dialog);
                }
                return clientTransaction;
            }
        }

        if (dialog != null) {
            dialog.setState(Dialog.TERMINATED);
        }
        throw new IllegalStateException("Could not resolve server name or route not available: " + nextHop);
    }

    /**
     * Closes Message Channel for the Hop in the Request
     */
    public void closeMessageChannel(Request request) throws Exception {
        Hop nextHop = getNextHop(request);
        closeMessageChannel(nextHop);
    }

    /**
     * Closes Message Channel for the specified Hop
     */
    public void closeMessageChannel(Hop nextHop) throws Exception {
        if (nextHop != null) {
            MessageChannel messageChannel = getMessageChannel(nextHop, false, null);
            if (messageChannel != null) {
                messageChannel.close();
            }
        }
    }

    /**
     * Finds next hop from Route headers or Request-URI
     */
    protected Hop getNextHop(Request request) {
        URI requestURI = request.getRequestURI();
        // Use Route headers
        HeaderList routes = request.getRouteHeaders();
        if (routes != null) {
            RouteHeader route = (RouteHeader) routes.getFirst();
            String hopTransport = "UDP";
            SipURI sipURI = (SipURI) route.getAddress().getURI();
            String transport = sipURI.getTransportParam();
            if (transport != null) {
                hopTransport = transport;
            }
            int hopPort = sipURI.hasPort() ? sipURI.getPort() : SipEndpoint.getDefaultPort(hopTransport);
            String hopHost = sipURI.getHost();
            return new Hop(hopHost, hopPort, hopTransport);
        }
        // Handle maddr parameter in Request-URI
        if (requestURI instanceof SipURI) {
            SipURI sipURI = (SipURI) requestURI;
            if (sipURI.getMAddrParam() != null) {
                String hopTransport = "UDP";
                String hopHost = sipURI.getMAddrParam();
                int hopPort = SipEndpoint.DEFAULT_PORT;
                String transport = sipURI.getTransportParam();
                if (transport != null) {
                    hopTransport = transport;
                }
                Hop nextHop = new Hop(hopHost, hopPort, hopTransport);
                nextHop.setURIRouteFlag();
                return nextHop;
            }
        }
        // Try request URI with transport parameter
        String hopTransport = "UDP";
        String hopHost = null;
        int hopPort = -1;
        if (requestURI instanceof SipURI) {
            SipURI sipURI = (SipURI) requestURI;
            String transport = sipURI.getTransportParam();
            if (transport != null) {
                hopTransport = transport;
            }
            hopHost = sipURI.getHost();
            hopPort = sipURI.getPort();
            // Default SIP URI  port
            if (hopPort == -1) {
                hopPort = SipEndpoint.getDefaultPort(hopTransport);
            }
            // Check for loopback
            if (hopHost.equals(stackAddress) && hopPort == port) {
                return null;
            }
            return new Hop(hopHost, hopPort, hopTransport);
        }
        // No hop for a non-SIP request URI
        return null;
    }

    public boolean channelLog() {
        return true;
    }
}
