package com.smile.telephony.sip.stack;

import com.smile.telephony.sip.message.Request;

/**
 * A SIP transaction: a request and its responses. The state numbers follow RFC 3261.
 */
public abstract class Transaction {

    public static final int CALLING = 0;
    public static final int TRYING = 1;
    public static final int PROCEEDING = 2;
    public static final int COMPLETED = 3;
    public static final int CONFIRMED = 4;
    public static final int TERMINATED = 5;

    /**
     * Timer ticks (SipStack.BASE_TIMER_INTERVAL each) until a request without a final answer
     * times out: 64 * T1, 32 seconds.
     */
    public static final int TIMEOUT_TICKS = 64;

    /**
     * Timer ticks a finished transaction stays in the table to absorb retransmissions
     */
    public static final int LINGER_TICKS = 64;

    protected SipStack stack;
    protected MessageChannel messageChannel;
    protected Request request;
    protected String transactionKey;
    protected int state;
    protected Dialog dialog;

    /**
     * Ticks left until timeout, or -1
     */
    protected int timeoutTicks = -1;

    /**
     * Ticks left until the transaction leaves the table, or -1
     */
    protected int lingerTicks = -1;

    private boolean timerStarted;

    protected Transaction(SipStack stack, MessageChannel messageChannel, Request request) {
        this.stack = stack;
        this.messageChannel = messageChannel;
        this.request = request;
        this.transactionKey = request.getTransactionKey();
    }

    public Request getRequest() {
        return request;
    }

    public String getTransactionKey() {
        return transactionKey;
    }

    public MessageChannel getMessageChannel() {
        return messageChannel;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public Dialog getDialog() {
        return dialog;
    }

    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
        if (dialog != null) {
            dialog.setLastTransaction(this);
        }
    }

    public SipStack getStack() {
        return stack;
    }

    /**
     * @return false for UDP, where requests and responses are retransmitted
     */
    public boolean isReliable() {
        return !(messageChannel instanceof UDPMessageChannel);
    }

    public boolean isInviteTransaction() {
        return request.getMethod().equals("INVITE");
    }

    public synchronized void startTransactionTimer() {
        if (!timerStarted) {
            timerStarted = true;
            stack.startTransactionTimer(this);
        }
    }

    /**
     * Time out after the given number of timer ticks unless a final response comes first
     */
    public void enableTimeoutTimer(int ticks) {
        timeoutTicks = ticks;
    }

    /**
     * Leave the transaction table after the given number of ticks
     */
    protected void linger(int ticks) {
        lingerTicks = ticks;
    }

    /**
     * One timer tick
     *
     * @return false when the transaction is over and needs no more ticks
     */
    boolean tick() throws Exception {
        if (lingerTicks > 0 && --lingerTicks == 0) {
            state = TERMINATED;
            stack.removeTransaction(this);
            return false;
        }
        if (timeoutTicks > 0 && --timeoutTicks == 0) {
            state = TERMINATED;
            stack.removeTransaction(this);
            onTimeout();
            return false;
        }
        retransmit();
        return true;
    }

    protected void onTimeout() {
    }

    protected void retransmit() throws Exception {
    }

    public String toString() {
        return getClass().getSimpleName() + "[" + transactionKey + " state=" + state + "]";
    }
}
