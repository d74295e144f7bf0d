package com.smile.telephony;

import java.util.HashMap;
import java.util.Map;

/**
 * What is known of a call: calling and called numbers and attributes such as "cti.CallID",
 * "cti.CallingName", "cti.CalledName", "cti.OffHook" (FALSE for an incoming call) and
 * "cti.VideoCodec".
 */
public class CallInfo {

    private String callingNumber = "";
    private String calledNumber = "";
    private Map attributes = new HashMap();

    public CallInfo() {
    }

    public CallInfo(String callingNumber, String calledNumber) {
        setCallingNumber(callingNumber);
        setCalledNumber(calledNumber);
    }

    public String getCallingNumber() {
        return callingNumber;
    }

    public void setCallingNumber(String callingNumber) {
        this.callingNumber = callingNumber == null ? "" : callingNumber;
    }

    public String getCalledNumber() {
        return calledNumber;
    }

    public void setCalledNumber(String calledNumber) {
        this.calledNumber = calledNumber == null ? "" : calledNumber;
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    /**
     * @return the attributes map itself
     */
    public Map getAttributes() {
        return attributes;
    }

    public String toString() {
        return "CallInfo[" + callingNumber + " -> " + calledNumber + " " + attributes + "]";
    }
}
