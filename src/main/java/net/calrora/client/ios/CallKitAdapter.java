/*
 * Bridges telephony line events from the service manager to a set of native call-reporting
 * functions loaded from the "callkit" library, and carries native-side requests back to the
 * service manager. Each call reported natively gets a uuid string from a native method, and
 * activeCalls maps that uuid to its LineInfo; callsOnHold records which of those uuids the adapter
 * treats as held. stateChanged routes each line state to a handler that adds, updates or removes
 * uuids and calls the matching native method. The private uuid-based methods take a uuid, look up
 * its line and forward the request to the service manager. The static block loads the library
 * before the constructor calls init.
 */
package net.calrora.client.ios;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import smile.cti.client.ContactInfo;
import smile.cti.client.LineEventListener;
import smile.cti.client.LineInfo;
import smile.cti.client.ServiceManager;
import smile.util.ResourceStore;

public class CallKitAdapter implements LineEventListener {
	private ServiceManager serviceManager;
	/**
	 * Raw maps keyed by the uuid returned from the native incomingCall or outgoingCall, so values
	 * are cast to LineInfo on every read.
	 */
	private Map activeCalls = new HashMap(), callsOnHold = new HashMap();
	/**
	 * Set by setGSMCall and read once in callStateChanged for a uuid with no mapped line, then
	 * cleared on state 1.
	 */
	private String gsmCallNumber;
	
	static {
		// A load failure is only logged, so the class still initializes, and each later native
		// call then throws UnsatisfiedLinkError.
		try {
			System.loadLibrary("callkit");
		} catch(Throwable e) {
			ResourceStore.toLog("CallKitAdapter - " + e.getLocalizedMessage());
		}
	}
	
	
	public CallKitAdapter(ServiceManager sm) {
		serviceManager = sm;
		String appName = sm.getApplicationName();
		// True unless the property is exactly Boolean.FALSE, so a missing (null) property still
		// includes calls.
		boolean includeInRecents = !Boolean.FALSE.equals(sm.getProperty("includesCallsInRecents"));
		String ringtone = (String) sm.getProperty("ringtoneSound");
		// A null ringtone or "Default" is passed as an empty string.
		init(appName, "Callkit", ringtone == null || ringtone.equals("Default") ? "" : ringtone, includeInRecents);
	}
	
	@Override
	public void stateChanged(LineInfo li) {
		// States 3 and 5 share one handler, as do 0 and 8; any state not listed is ignored.
		switch (li.getState()) {
			case 3:
			case 5:
				callConnected(li);
				break;

			case 1:
				outgoingCall(li);
				break;

			case 2:
				incomingCall(li);
				break;

			case 9:
				callResumed(li);
				break;

			case 0:
			case 8:
				callEnded(li);
				break;
		}
	}
	
	@Override
	public void identityChanged(LineInfo li) {
		// Updates only the first uuid mapped to this line, because of the break below.
		for (String uuid : (Set<String>) activeCalls.keySet()) {
			if (!li.equals(activeCalls.get(uuid)))
				continue;

			String numberStr = li.getConnectedNumber();

			ContactInfo contact = serviceManager.findContactInPhone(numberStr);

			String nameStr = getNameString(li, contact);

			// When a contact matches, the display name replaces the number too, so the native side
			// shows the name in both fields.
			if (contact != null)
				numberStr = nameStr;

			callUpdated(uuid, numberStr, nameStr, li.isVideoEnabled());
			ResourceStore.toLog("callUpdated uuid="+uuid+" line="+li.getName()+" name="+nameStr+" number="+numberStr+" pnum="+li.getPartyNumber()+" cname="+li.getCallerName()+" contact="+contact);
			break;
		}
	}
	
	@Override
	public void setRecording(LineInfo li, boolean rec) {
	}
	
	public native void includeCallsInRecents(boolean value);
	
	public native void setRingtoneSound(String name);
	
	/**
	 * The returned uuid is not stored in activeCalls, so later line events never match this call.
	 */
	public void reportIncomingCall(String number) {
		String uuid = incomingCall(number, number, false);
		ResourceStore.toLog("reportIncomingCall uuid="+uuid+" number="+number);
	}

	public void incomingCall(LineInfo li) {
		String numberStr = li.getConnectedNumber();

		ContactInfo contact = serviceManager.findContactInPhone(numberStr);

		String nameStr = getNameString(li, contact);

		if (contact != null)
			numberStr = nameStr;

		String uuid = null;
		// Reverse lookup from line to uuid by linear scan of the map.
		for (String u : (Set<String>) activeCalls.keySet()) {
			if (li.equals(activeCalls.get(u))) {
				uuid = u;
				break;
			}
		}

		// A line without a call id registers a new uuid even when it is already mapped, so
		// repeated events for it add extra entries.
		if (uuid == null || li.getCallId() == null) {
			uuid = incomingCall(numberStr, nameStr, li.isVideoEnabled());
			activeCalls.put(uuid, li);
			ResourceStore.toLog("incomingCall uuid="+uuid+" line="+li.getName()+" name="+nameStr+" number="+numberStr+" pnum="+li.getPartyNumber()+" cname="+li.getCallerName()+" contact="+contact);
		}
	}

	private void outgoingCall(LineInfo li) {
		// Skips lines already registered, so a repeated outgoing state does not report a second
		// call.
		if (activeCalls.containsValue(li))
			return;

		String numberStr = li.getConnectedNumber(),
			nameStr = li.toString();

		// Keeps only the part before the first comma, e.g. "100,5" becomes "100".
		int idx = numberStr.indexOf(',');

		if (idx != -1)
			numberStr = numberStr.substring(0, idx);

		nameStr = normalizeName(nameStr);
		String uuid = outgoingCall(numberStr, nameStr);
		activeCalls.put(uuid, li);
		ResourceStore.toLog("outgoingCall uuid="+uuid+" lineInfo="+li);
	}

	private String normalizeName(String value) {
		// The first pass drops every character outside letters, numbers, punctuation, separators
		// and symbols; the second drops the two listed surrogate-pair ranges, which the first lets
		// through.
		return value.replaceAll("[^\\p{L}\\p{N}\\p{P}\\p{Z}\\p{S}]", "")
				.replaceAll("[\ud83c\udf00-\ud83d\ude4f]|[\ud83d\ude80-\ud83d\udeff]", "");
	}

    private String getNameString(LineInfo li, ContactInfo contact) {
        String number = li.getConnectedNumber();
        String nameStr = li.getPartyName();
        String pnum = li.getPartyNumber();
		// Only for numbers the service manager does not treat as internal. Example: party name
		// "Alice" and party number "555" give "Alice (555)"; a name equal to "555" with a matching
		// contact becomes "<contact name> (555)".
		if (!serviceManager.isInternalNumber(number)) {
			if (!nameStr.endsWith(pnum)) {
				nameStr += " ("+pnum+")";
			} else if (contact != null) {
				if (nameStr.equals(pnum)) {
					nameStr = contact.getName()+" ("+pnum+")";
				} else {
					int idx = nameStr.indexOf(pnum);
					if (number.equals(nameStr.substring(idx + 1)))
						nameStr = nameStr.substring(0, idx)+contact.getName()+" ("+pnum+")";
				}
			}
		}
		String destName = li.getCalledName();
		// A trunk name, when the called name resolves to one, is appended after an arrow before
		// the final normalization.
		String trunkName = serviceManager.getTrunkName(destName, false);
		if (trunkName != null)
			nameStr += " \u2794 "+trunkName;
		return normalizeName(nameStr);
    }

	private void callConnected(LineInfo li) {
		// One pass over all uuids: this line's uuid is kept if it has a call id, otherwise its
		// native call ends with reason 4 but stays mapped; every other uuid not already held, and
		// not in state 2, is put on hold natively with a 100 ms pause after each.
		Iterator iter = activeCalls.keySet().iterator();
		ResourceStore.toLog("callConnected lineInfo=" + li+" callid="+li.getCallId()+" activeCalls="+activeCalls+" callsOnHold="+callsOnHold+" prevstate="+li.getPreviousState());
		String uuid = null;
		while (iter.hasNext()) {
			String curUuid = (String) iter.next();
			if (li.equals(activeCalls.get(curUuid))) {
				if (li.getCallId() != null)
					uuid = curUuid;
				else
					callEnded(curUuid, 4);
			} else if (!callsOnHold.containsKey(curUuid)) {
				LineInfo line = (LineInfo) activeCalls.get(curUuid);
				// ringing lines are not put on hold
				if (line == null || line.getState() != 2) {
					holdAction(curUuid, true);
					try {Thread.sleep(100);} catch (Exception e) {}
				}
			}
		}
		
		if (uuid != null) {
			// A uuid found in callsOnHold is resumed. Otherwise a previous state of 3 or 5 only
			// refreshes the shown details, and an outbound call is reported connected; an inbound
			// one is not reported here.
			if (callsOnHold.remove(uuid) == null) {
				int prevstate = li.getPreviousState();
				if (prevstate == 3 || prevstate == 5)
					callUpdated(uuid, li.getConnectedNumber(), normalizeName(li.getPartyName()), li.isVideoEnabled());
				else if (!li.isInbound()) 
					callConnected(uuid);
			} else
				holdAction(uuid, false);
			
			String number = li.getConnectedNumber();
			// For a "PICKUP*" number, the first uuid whose line is in state 2 is remapped to this
			// line and reported connected; put on an existing key does not disturb the running
			// iterator.
			if (number.startsWith("PICKUP*")) {			
				Iterator e = activeCalls.keySet().iterator();
				while (e.hasNext()) {
					uuid = (String) e.next();
					if (((LineInfo) activeCalls.get(uuid)).getState() == 2) {
						activeCalls.put(uuid, li);
						callConnected(uuid);
						break;
					}
				}
			}
		}
	}
	
	private void callResumed(LineInfo li) {
		ResourceStore.toLog("callResumed lineInfo=" + li+" activeCalls="+activeCalls+" callsOnHold="+callsOnHold);
		// Resumes only the first uuid whose held entry is this line.
		for (String uuid : (Set<String>) activeCalls.keySet()) {
			if (li.equals(callsOnHold.get(uuid))) {
				callsOnHold.remove(uuid);
				holdAction(uuid, false);
				break;
			}
		}
	}
	
	private void callEnded(LineInfo li) {
		ResourceStore.toLog("callEnded activeCalls="+activeCalls+" lineInfo="+li);
		// Uuids are collected first and removed afterwards, since removing from the key set during
		// the for-each loop would throw ConcurrentModificationException.
		List remove = new ArrayList();
		for (String uuid : (Set<String>) activeCalls.keySet()) {
			if (li.equals(activeCalls.get(uuid)))
				remove.add(uuid);
		}
		// Reason 3 for an outbound call with no connection time, e.g. connectionTime 0; reason 2
		// for every inbound or connected call.
		int reason = !li.isInbound() && li.getConnectionTime() <= 0 ? 3 : 2;
		for (int i = 0; i < remove.size(); i++) {
			String uuid = (String) remove.get(i);
			callEnded(uuid, reason);
			activeCalls.remove(uuid);
			callsOnHold.remove(uuid);
		}
	}

	private String getCalledPartyName(String uuid) {
		LineInfo line = (LineInfo) activeCalls.get(uuid);
		if (line == null)
			return null;
        String s = line.toString();
        // Same character filter as the first pass of normalizeName, without the second pass.
        return s.replaceAll("[^\\p{L}\\p{N}\\p{P}\\p{Z}\\p{S}]", "");

	}

    private void answerCall(String uuid) {
    	LineInfo line = (LineInfo) activeCalls.get(uuid);
    	ResourceStore.toLog("answerCall uuid="+uuid+" lineInfo="+line);
    	if (line != null) {
    		serviceManager.answerCall(line.getName(), false);
    	}
    }
    
    private void dropCall(String uuid) {
    	LineInfo li = (LineInfo) activeCalls.remove(uuid);
    	// The service-side line is dropped only when no other uuid still maps to it, as can happen
    	// after a pickup remap; the pause is 200 ms.
    	if (li != null && !activeCalls.containsValue(li))
    		serviceManager.dropCall(li);
    	callsOnHold.remove(uuid);
    	ResourceStore.toLog("dropCall uuid="+uuid+" lineInfo="+li+" activeCalls="+activeCalls);
    	try {Thread.sleep(200);} catch (InterruptedException e) {}
    }

	public void unmute() {
		// Unmutes through the native layer, one muteAction per active uuid.
		Set uuids = activeCalls.keySet();
		Iterator e = uuids.iterator();
		while (e.hasNext())
			muteAction((String) e.next(), false);
	}

    private void setMute(String uuid, boolean mute) {
        LineInfo li = (LineInfo) activeCalls.get(uuid);
        if (li != null) {
            li.setMute(mute);
            serviceManager.onMute(mute);
        }
		ResourceStore.toLog("setMute " + mute + " lineInfo=" + li);
    }

    private void setHold(String uuid, boolean hold) {
        LineInfo li = (LineInfo) activeCalls.get(uuid);
        if (li != null) {
        	ResourceStore.toLog("setHold activeCalls=" + activeCalls+" callsOnHold="+callsOnHold+" uuid=" + uuid + " lineInfo=" + li+" state="+li.getState()+" onhold="+hold+" conf="+li.isConference());
            // Acts only when the request differs from the recorded hold state. With several active
            // calls, holding is only recorded and resuming makes the line active; with one call,
            // hold or resume is sent only when state 4 disagrees with the request and the line is
            // not a conference. Either way the new state is recorded.
            if (hold != callsOnHold.containsKey(uuid)) {
            	if (activeCalls.size() != 1) {
            		if (!hold)
            			serviceManager.setActiveLine(li.getName());
            	} else if (hold != (li.getState() == 4) && !li.isConference()) {
            		if (hold)
            			serviceManager.holdCall(li.getName());
            		else
            			serviceManager.resumeCall(li.getName());
            	}
				if (hold)
					callsOnHold.put(uuid, li);
				else
					callsOnHold.remove(uuid);
            }
        }
    }

	private void completionError(String uuid, int error) {
		LineInfo li = (LineInfo) activeCalls.get(uuid);
		ResourceStore.toLog("line " + li + " uuid="+uuid+" completionError=" + error);
		// For errors 3 and 4, a line with a call id is dropped and unmapped, leaving any
		// callsOnHold entry; one without is rejected and ended natively with reason 3 but stays
		// mapped.
		if (li != null && (error == 3 || error == 4))
			if (li.getCallId() != null) {
				serviceManager.dropCall(li);
				activeCalls.remove(uuid);
			} else {
				serviceManager.rejectCall(li);
				callEnded(uuid, 3);
			}
	}

	private void setAudioState(boolean enabled) {
		ResourceStore.toLog("setAudioState activeCalls="+activeCalls+" state="+enabled);
		serviceManager.setAudioSessionState(enabled);
	}

	private void sendDTMF(String digits) {
		ResourceStore.toLog("sendDTMF digits="+digits);
		// Each digit is passed as its own key action, in order.
		for (int n = 0; n < digits.length(); ++n)
			serviceManager.processActionKey(digits.charAt(n));
	}

	private void callStateChanged(String uuid, int state) {
		LineInfo li = (LineInfo) activeCalls.get(uuid);
		ResourceStore.toLog("callStateChanged line " + li+" uuid="+uuid+" state="+state+" callsOnHold="+callsOnHold);
		if (li != null) {
			// A known uuid in state 8 is removed from both maps and its line dropped; state 3
			// turns on autoconnect for the line.
			if (state == 8) {
				activeCalls.remove(uuid);
				callsOnHold.remove(uuid);
				serviceManager.dropCall(li);
			}
			if (state == 3)
				serviceManager.setAutoconnect(li);
		} else if (gsmCallNumber != null) {
			ResourceStore.toLog("GSM call to " + gsmCallNumber + " state=" + state);
			if (state == 1) {
				serviceManager.logGSMCall(gsmCallNumber, 0);
				gsmCallNumber = null;
			}
		} else if (state == 8) {
			Iterator iter = callsOnHold.values().iterator();
			while (iter.hasNext()) {
				LineInfo conf = (LineInfo) iter.next();
				if (conf.isConference()) {
					conf.setState(9);
					break;
				}
			}
		}
	}
	
	private void groupCall(String uuid1, String uuid2) {
		// Both lines are looked up only for the log entry; nothing else changes.
		LineInfo line = (LineInfo) activeCalls.get(uuid1),
			line2 = (LineInfo) activeCalls.get(uuid2);
		ResourceStore.toLog("groupCall line "+line+" uuid="+uuid1+" line2="+line2+" uuid2="+uuid2);
	}

	public void setGSMCall(String cellNo) {
		gsmCallNumber = cellNo;
	}
	
	/**
	 * Called once from the constructor, before any other native method.
	 */
	private native void init(String appName, String registry, String ringtone, boolean includeInRecents);

	/**
	 * Returns the uuid that the callers store as the activeCalls key.
	 */
	private native String incomingCall(String sipNo, String cName, boolean video);

	private native String outgoingCall(String pNo, String cName);

	private native String callConnected(String uuid);

	private native String callUpdated(String uuid, String numberStr, String nameStr, boolean hasVideo);

	private native String callEnded(String uuid, int reason);
	
	private native String holdAction(String uuid, boolean hold);

	private native String muteAction(String uuid, boolean mute);

}
