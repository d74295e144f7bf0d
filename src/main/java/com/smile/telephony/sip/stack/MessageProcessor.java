package com.smile.telephony.sip.stack;

/**
 * A transport: makes the message channels to hops and receives messages on them.
 */
public interface MessageProcessor {

    /**
     * Get the channel to a hop
     *
     * @param hop the peer
     * @param createNew connect when there is no channel yet
     * @param userAgent the User-Agent of the request that needs the channel, or null
     * @return the channel, or null when there is none and createNew is false
     */
    MessageChannel getMessageChannel(Hop hop, boolean createNew, String userAgent) throws Exception;

    /**
     * Close all channels and stop receiving
     */
    void dispose();
}
