/*
 * Reads SIP messages from one TCP socket on its own thread and sends messages back over the same
 * socket. The constructor starts the reader thread, whose run loop collects header lines up to the
 * empty line and hands them to processMessage. processMessage parses them, reads the
 * Content-Length body from the same stream and starts a SipMessageHandler thread for each message.
 * Outgoing messages are queued through sendMessage to a TCPMessageSender bound to this channel,
 * while send writes the bytes directly. close cancels the sender and removes this channel from its
 * processor.
 */
package com.smile.telephony.sip.stack;

import com.smile.telephony.sip.message.Message;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * TCP implementation of a MessageChannel.
 *
 */
public class TCPMessageChannel implements MessageChannel, Runnable {

    /**
     * Peer address
     */
    private InetAddress peerAddress;

    /**
     * Peer port
     */
    private int peerPort;

    /**
     * Socket
     */
    private Socket socket;

    /**
     * Socket stream
     */
    private InputStream inputStream;

    /**
     * Socket stream
     */
    private OutputStream outputStream;

    /**
     * Message processor
     */
    private TCPMessageProcessor messageProcessor;

    /**
     * TCP message sender
     */
    private TCPMessageSender sender;

    /**
     * Stack
     */
    private SipStack stack;

    /**
     * Constructor
     *
     * @param socket  socket
     * @param messageProcessor    message processor
     * @param stack stack
     */
    protected TCPMessageChannel(Socket socket, TCPMessageProcessor messageProcessor, SipStack stack) throws IOException {
        // Set message processor
        this.messageProcessor = messageProcessor;
        this.stack = stack;

        // Listen socket
        peerAddress = socket.getInetAddress();
        peerPort = socket.getPort();
        this.socket = socket;
        // Getting the streams here lets an IOException reach whoever is creating the channel
        // before the reader thread starts.
        inputStream = this.socket.getInputStream();
        outputStream = this.socket.getOutputStream();

        // Create message sender
        sender = new TCPMessageSender(this);

        // Start listening
        new Thread(this).start();
    }

    /**
     * Get peer addres
     */
    public InetAddress getPeerAddress() {
        return this.peerAddress;
    }

    /**
     * Get peer port
     */
    public int getPeerPort() {
        return this.peerPort;
    }

    /**
     * Close connection
     */
    public void close() {
        // Close connection
        if (socket != null) {
            // Closing the socket makes a read blocked in run fail or hit end of stream, so that
            // loop ends and calls close again; closing an already closed Socket has no effect.
            try {
                socket.close();
            } catch (Exception ex) {
            }
        }

        // Close message sender
        if (sender != null) {
            sender.cancel();
            // Once this is null, sendMessage throws IOException instead of queueing on a cancelled
            // sender.
            sender = null;
        }

        // Remove from message processor.
        messageProcessor.removeMessageChannel(this);
    }

    /**
     * Send message
     */
    public void sendMessage(Message message) throws IOException {
        // The field is read once into a local, so a close running at the same moment cannot null
        // it between the check and add.
        TCPMessageSender sender = this.sender;
        if (sender == null) {
            throw new IOException();
        }
        sender.add(message);
    }

    /**
     * Send message
     */
    public void send(Message message) throws IOException {
        byte[] bytes = message.encodeAsBytes();
        outputStream.write(bytes);
        outputStream.flush();

        // The log line holds the channel hash, the peer, "<-" for outgoing, the CSeq number and
        // method, and the status code for responses.
        if (stack.channelLog()) {
            // Log send message
            StringBuilder sb = new StringBuilder().append(this.hashCode()).append("\t").append(peerAddress).append(":").append(peerPort).append("\t<-\t").append(message.getCSeq().getSequenceNumber()).append(" ").append(message.getCSeq().getMethod()).append(" ").append((message instanceof Response) ? ((Response) message).getStatusCode() : "");
            stack.log(sb.toString());
        }

        // Check 302 or Warning response to REGISTER
        if (message instanceof Response && message.getCSeq().getMethod().equals("REGISTER") && (((Response) message).getStatusCode() == 302 || message.hasHeader("Warning"))) {
            // Wait before closing
            try {
                // This blocks the sending thread for 1000 ms before the channel closes itself,
                // after a 302 or a Warning response to REGISTER.
                Thread.sleep(1000);
            } catch (Exception ex) {
            }
            // Close channel
            close();
        }
    }

    /**
     * Process a complete message
     */
    public void processMessage(List lines) throws IOException {
        // Parse request/response
        int n = 0;
        // n and message are declared outside the try so the catch can log the failing line and can
        // tell whether a request had been parsed.
        Message message = null;
        try {
            String startLine = (String) lines.get(0);
            // A start line such as "SIP/2.0 200 OK" is a response; any other start line is parsed
            // as a request.
            if (startLine.startsWith("SIP")) {
                message = new Response(startLine);
            } else {
                message = new Request(startLine);
                // Set response received IP address and port
                ((Request) message).setReceived(peerAddress.getHostAddress(), peerPort);
            }

            // Parse headers
            for (n = 1; n < lines.size(); n++) {
                message.addHeader((String) lines.get(n));
            }

            if (stack.channelLog()) {
                // Log received message
                StringBuilder sb = new StringBuilder().append(this.hashCode()).append("\t").append(peerAddress).append(":").append(peerPort).append("\t->\t").append(message.getCSeq().getSequenceNumber()).append(" ").append(message.getCSeq().getMethod()).append(" ").append((message instanceof Response) ? ((Response) message).getStatusCode() : "");
                stack.log(sb.toString());
            }

            // Content-Length 
            int size = message.getContentLength();
            // A Content-Length of zero or less means no body bytes are read.
            if (size > 0) {
                // The body follows the headers on the same stream, so it must be consumed here
                // before run resumes looking for the next start line.
                if (size < stack.getMaxMessageSize()) {
                    // Get Content
                    byte[] message_content = new byte[size];
                    for (int mark = 0; mark < size; ) {
                        // read may return fewer bytes than asked, so it loops; a 300-byte body
                        // might arrive as 200 and then 100.
                        int count = inputStream.read(message_content, mark, size - mark);
                        if (count == -1) {
                            throw new IOException("End of stream in message body");
                        }
                        mark += count;
                    }

                    // Set content
                    message.setContentBytes(message_content);
                } else {
                    // Read and drop the content to keep the stream framed
                    byte[] discard = new byte[4096];
                    // The oversized body is still read in 4096-byte chunks so the next message
                    // starts at the right byte; 10000 bytes are read as 4096, 4096 and 1808.
                    for (int mark = 0; mark < size; ) {
                        int count = inputStream.read(discard, 0, Math.min(discard.length, size - mark));
                        if (count == -1) {
                            throw new IOException("End of stream in message body");
                        }
                        mark += count;
                    }
                    // Oversized requests get a 513 and are not dispatched; oversized responses go
                    // on to the handler without a body.
                    if (message instanceof Request) {
                        // Message too large
                        Response response = new Response();
                        response.setStatusCode(513);
                        sendMessage(response);
                        return;
                    }
                }
            }

            // Process message in separate thread
            new Thread(new SipMessageHandler(message, this, stack)).start();
        } catch (ParseException ex) {
            if (stack.channelLog()) {
                // n is the index of the line being parsed when the error occurred, 0 for the start
                // line.
                stack.log(Thread.currentThread().getId() + "\t" + peerAddress + ":" + peerPort + "\tInvalid line: " + lines.get(n));
            }
            // A 400 is sent only once a request start line has parsed; a bad start line leaves
            // message null and nothing is sent.
            if (message instanceof Request) {
                // Response
                Response response = new Response();
                response.setStatusCode(400);
                sendMessage(response);
            }
        }
    }

    /**
     * Read and parse incoming messages
     */
    public void run() {
        int id = this.hashCode();
        boolean log = stack.channelLog();
        // Both the buffer and the line list are reused from one message to the next; the buffer
        // never shrinks once grown.
        Vector lines = new Vector();
        byte[] message_content = new byte[4096];
        try {
            stack.log(id + "\t" + peerAddress + ":" + peerPort + " connected");
            // partialLine holds the text of folded continuation lines until a line starting with a
            // non-blank character completes the header.
            String partialLine = "";
            readLoop:
            while (true) {
                // Start of a new message
                boolean crlf = false;
                // start marks the first byte of the current line, mark the next write position,
                // and crlf whether the last two bytes were CR LF.
                int start = 0;
                int mark = 0;
                while (true) {
                    // Check end of stream
                    int ch = inputStream.read();
                    if (ch == -1) {
                        if (log) {
                            // Log connection closed
                            stack.log(id + "\t" + peerAddress + ":" + peerPort + " end of stream");
                        }
                        break readLoop;
                    }

                    // Grow buffer for long headers up to the max message size
                    if (mark >= message_content.length) {
                        int maxSize = stack.getMaxMessageSize();
                        if (message_content.length >= maxSize) {
                            throw new IOException("Message headers too large");
                        }
                        // The buffer doubles, capped at the max message size, e.g. 4096 to 8192; a
                        // buffer already at the cap throws instead.
                        message_content = Arrays.copyOf(message_content, (int) Math.min((long) message_content.length * 2, maxSize));
                    }

                    // Process character
                    message_content[mark] = (byte) ch;
                    if (ch == '\n' && mark > 0 && message_content[mark - 1] == '\r') {
                        // A second CRLF with no line text between them is the empty line that ends
                        // the headers.
                        if (crlf) {
                            // Empty line ends the headers
                            processMessage(lines);
                            lines.clear();
                            // Leaving the inner loop resets start and mark to 0, so the next
                            // message is written from the buffer's start.
                            break;
                        }
                        crlf = true;
                    } else if (crlf) {
                        // The first byte after a CRLF decides: space or tab means the header is
                        // folded onto the next line, anything else completes it.
                        if (ch != ' ' && ch != '\t') {
                            // Line is complete
                            lines.add(partialLine + new String(message_content, start, (mark - start)).trim());
                            partialLine = "";
                            // A CR here may begin the empty line, so crlf stays set and the
                            // following LF is seen as the end of the headers.
                            if (ch != '\r') {
                                crlf = false;
                            }
                        } else {
                            // Folded line continues
                            partialLine += (new String(message_content, start, (mark - start - 2))).trim() + " ";
                            crlf = false;
                        }
                        start = mark;
                    }
                    mark++;
                }
            }
        } catch (Exception ex) {
            // Log
            stack.log(id + "\t" + peerAddress + ":" + peerPort + " " + ex.toString());
        }
        // Every exit from the loop, end of stream or any exception from parsing or reading, ends
        // in close.
        close();
    }
}
