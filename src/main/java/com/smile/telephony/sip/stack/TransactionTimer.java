package com.smile.telephony.sip.stack;

import java.util.TimerTask;

/**
 * Ticks a transaction every SipStack.BASE_TIMER_INTERVAL ms for its retransmissions and
 * timeouts, until the transaction ends.
 */
public class TransactionTimer extends TimerTask {

    private Transaction transaction;
    private SipStack stack;

    public TransactionTimer(Transaction transaction, SipStack stack) {
        this.transaction = transaction;
        this.stack = stack;
    }

    public void run() {
        try {
            if (!transaction.tick()) {
                cancel();
            }
        } catch (Exception ex) {
            stack.log("TransactionTimer: " + ex);
            cancel();
        }
    }
}
