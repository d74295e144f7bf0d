/*
 * Keeps the call state and remote-party data of one telephone line and pushes each change to
 * registered LineEventListener objects. Call-control code drives it through setState,
 * setStateDescription, setCallProperties, setSessionInfo and setConferenceId, and listeners read
 * it back through the getters when they get stateChanged, identityChanged or setRecording
 * callbacks. The parties set is shared by setSessionInfo, the contact add and remove methods and
 * toString, and these synchronize on the set itself. setState(0) clears nearly all per-call
 * fields, so the next call starts fresh. Activity objects are built lazily from the line's
 * direction and session, or from attribute maps passed in by the caller.
 */
package smile.cti.client;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import smile.cti.phone.LinePane;
import smile.util.ResourceStore;

/**
  Descriptor for a telephone line. Contains the line status and the remote party information.

 */

public class LineInfo implements LinePane {
    /**
     * Fallback label that toString uses when there are no parties and no description.
     */
    private String lineName;
    private String description;
    private String callerName;
    private String calledName;
    private String connectedNumber;
    private String conferenceId;
    private String conferenceOwner;
    private String callId;
    private String trunkid;
    private Activity activity;
    private Map callInfo;
    /**
     * Epoch milliseconds of the first setState(3) since the last reset; 0 means not yet connected,
     * which drives getConnectionTime and the disconnect-cause fallback.
     */
    private long connectionStart;
    /**
     * Local contact set; more than one entry makes isConference true even without a conference id.
     */
    private Set<ContactInfo> parties;
    private SessionInfo session;
    private boolean inbound;
    private boolean video;
    private boolean mute;
    private boolean recording;
    private boolean myVideoEnabledFlag;
    private boolean autoanswer;
    private boolean wasAnswered;
    private int previousState;
    private int lastDisconnectCause;
    private int state;

    /**
     * Because this is a set, registering the same listener twice still gives only one callback per
     * change; iteration order is not defined.
     */
    private Set<LineEventListener> listeners = new HashSet<LineEventListener>();

    protected LineInfo(String lineName) {
        this.lineName = lineName;
        this.parties = new HashSet<ContactInfo>();
    }

    public void addLineEventListener(LineEventListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeLineEventListener(LineEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * The first listener that throws is logged and ends the loop, so listeners after it in
     * iteration order miss this change.
     */
    protected void notifyListeners() {
        Iterator<LineEventListener> iter = listeners.iterator();
        while (iter.hasNext()) {
            try {
                iter.next().stateChanged(this);
            }
            catch(Exception e) {
                e.printStackTrace();
                ResourceStore.error(this + " notifyListeners: "  + e);
                break;
            }
        }
    }

    public String getName() {
        return lineName;
    }

    /**
     * Returns set of {@link ContactInfo ContactInfo} description remote parties
     * @return set of {@link ContactInfo ContactInfo} description remote parties
     */
    public Set<ContactInfo> getContacts() {
        return parties;
    }

    public int getState() {
        return state;
    }

    @Override
    public String toString() {
        // A group session names itself; otherwise the label depends on the party count, e.g.
        // parties A and B give "A, B" (order follows the HashSet) after the trailing ", " is cut.
        if(session != null && session.isGroup())
            return session.toString();
        synchronized(parties) {
            int pc = parties.size();
            if(pc == 0)
                return description == null ? lineName : description;

            if(pc == 1)
                return parties.iterator().next().toString();   // contains one contact or anonymous only

            String name = "";
            for(ContactInfo ci : parties)
                name += ci+", ";

            if(name.length() > 0)
                name = name.substring(0, name.length() - 2);
            return name;
        }
    }

    public String getDescription() {
        // During a conference with known parties the party list is shown instead of the raw
        // description.
        if(conferenceId != null && !parties.isEmpty())
            return toString();
        return description;
    }

    public boolean isVideoEnabled() {
        return video;
    }

    public int getConnectionTime() {
        if(connectionStart == 0)
            return 0;
        // The cast applies to the millisecond difference before dividing, e.g. 90,500 ms elapsed
        // gives 90.
        return (int) (System.currentTimeMillis() - connectionStart)/1000;
    }

    public long getConnectionStartTimestamp() {
        return connectionStart;
    }

    public boolean isRecording() {
        return recording;
    }

    public void setRecording(boolean record) {
        recording = record;
        // Unlike notifyListeners, a throwing listener here is only printed and the loop goes on to
        // the rest.
        Iterator<LineEventListener> iter = listeners.iterator();
        while (iter.hasNext()) {
            try {
                iter.next().setRecording(this, record);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setActive(boolean active) {
        // Only toggles between states 3 and 4 and notifies only on a real change; any other state
        // is left as is. This bypasses setState, so previousState and connectionStart are
        // untouched.
        if(active && state == 4) {
            state = 3;
            notifyListeners();
        }
        else if(!active && state == 3) {
            state = 4;
            notifyListeners();
        }
    }

    @Override
    public void setState(int state, String description) {
        this.description = description;
        // The description is stored first for every state; for states 1 and 2 it also becomes the
        // connected number.
        switch(state) {
            case 2:
            case 1:
                connectedNumber = description;
                break;
            case 8:
                video = false;
                // description carries the disconnect cause when numeric
                try {
                    // A numeric description is taken as the cause; connectionStart is still set
                    // here because only state 0 clears it.
                    lastDisconnectCause = Integer.parseInt(description);
                }
                catch(Exception e) {
                    // A non-numeric or null description falls back by whether the call ever
                    // connected, e.g. "busy" after setState(3) gives 0x10, before it gives 0x00.
                    lastDisconnectCause = (connectionStart > 0) ? 0x10 : 0x00;
                }
                break;
        }
        setState(state);
    }

    @Override
    public void setState(int state) {
        // previousState is recorded even when the state-1 branch below returns early.
        previousState = this.state;
        this.state = state;

        if(state == 2)
            inbound = true;
        else if(state == 1) {
            inbound = false;
            // With no connected number, or one starting with "PICKUP*", the state is stored but
            // listeners are not told.
            if(connectedNumber == null || connectedNumber.startsWith("PICKUP*"))
                return;
        }
        else if(state == 3 && connectionStart == 0) {
            connectionStart = System.currentTimeMillis();
        }
        else if(state == 0) {
            // Reset of all per-call data; inbound, video, previousState and lastDisconnectCause
            // survive, so the cause from a state-8 update is still readable afterwards.
            mute = false;
            recording = false;
            autoanswer = false;
            connectionStart = 0;
            conferenceId = null;
            conferenceOwner = null;
            connectedNumber = null;
            description = null;
            calledName = null;
            callerName = null;
            trunkid = null;
            callId = null;
            callInfo = null;
            activity = null;
            session = null;
            parties.clear();
        }

        notifyListeners();
        // after notification, state 9 is resolved by conference membership
        if(this.state == 9)
            this.state = isConference() ? 5 : 3;
    }

    @Override
    public void setStateDescription(String description) {
        this.description = description;
        // A "push" prefix marks the call as auto-answered; nothing here notifies listeners.
        if(description != null && description.startsWith("push"))
            autoanswer = true;
        if(description != null && description.startsWith("TRUNK")) {
            // The trunk id is the text between index 5 and the first '*', e.g. "TRUNK12*555" gives
            // "12"; a missing '*' or one right after the prefix stores nothing.
            int pos = description.indexOf("*");
            if(pos > 5)
                this.trunkid = description.substring(5, pos);
        }
    }

    public String getCalledTrunk() {
        return trunkid;
    }

    @Override
    public void setCallProperties(Map extendedProperties) {
        // Video is on whenever a video codec key is present with any non-null value; the map
        // itself must not be null.
        video = extendedProperties.get("cti.VideoCodec") != null;
        callId = (String) extendedProperties.get("cti.CallID");

        // Only an OffHook value equal to Boolean.FALSE counts as inbound, and only then are caller
        // and called names overwritten; otherwise the earlier names stay.
        boolean isInbound = Boolean.FALSE.equals(extendedProperties.get("cti.OffHook"));
        if(isInbound) {
            callerName = (String) extendedProperties.get("cti.CallingName");
            calledName = (String) extendedProperties.get("cti.CalledName");
        }
        autoanswer = extendedProperties.get("cti.AUTOANSWER") != null;
        ResourceStore.toLog(this+" setCallProperties isInbound="+ isInbound +" video="+video
                +" callId="+ callId +" callerName="+ callerName +" calledName="+calledName);
    }

    public String getCalledName() {
        return calledName;
    }

    public String getCallerName() {
        return callerName;
    }

    /**
     * Starts from toString and switches to callerName when the label and connected number overlap
     * by suffix, e.g. label "5551234", number "5551234", callerName "Alice" gives "Alice".
     */
    public String getPartyName() {
        String name = toString();
        String ns = getConnectedNumber();
        if(callerName != null && callerName.length() > 0 && ns != null) {
            if(name.endsWith(ns) || ns.endsWith(name) || callerName.endsWith(name))
                name = callerName;
        }
        return name;
    }

    /**
     * When callerName ends with the number but is not the display name, it is used as a fuller
     * number, e.g. callerName "+15551234", number "5551234", name "Bob" gives "+15551234".
     */
    public String getPartyNumber() {
        String ns = getConnectedNumber();
        if(callerName != null && ns != null && callerName.endsWith(ns)) {
            String name = getPartyName();
            if (!callerName.equals(name))
                ns = callerName;
        }
        return ns;
    }

    @Override
    public void setVideo(boolean video) {
        this.video = video;
    }

    public boolean isAutoanswer() {
        return autoanswer;
    }

    protected void setSessionInfo(SessionInfo sessionInfo, String par) {
        // par serves as both description and connected number; the state itself is not changed,
        // only previousState is copied when the line is in state 3 or 5.
        description = par;
        connectedNumber = par;
        callerName = sessionInfo.getName();
        if(state == 3 || state == 5)
            previousState = state;
        setSessionInfo(sessionInfo);

    }

    protected void setSessionInfo(SessionInfo sessionInfo) {
        session = sessionInfo;
        // A null session clears the reference but keeps the old parties and sends no
        // identityChanged.
        if(session == null)
            return;

        synchronized(parties){
            parties.clear();
        }
        // Parties are rebuilt only for a non-group session with exactly one party; group or
        // multi-party sessions leave the local set empty here.
        if(!session.isGroup() && session.getParties().size() == 1) {
            ContactInfo ci = session.getParties().iterator().next();
            addContactInfo(ci);
            // The contact's extension replaces the connected number only when none is set or it
            // equals the contact's user id, with "extension" tried before "ext".
            if(connectedNumber == null || connectedNumber.equals(ci.getUserID())){
                String ext = (String) ci.getProperty("extension");
                if(ext == null)
                    ext = (String) ci.getProperty("ext");
                if(ext != null)
                    connectedNumber = ext;
            }
        }

        // As in notifyListeners, the first throwing listener stops the loop, but here no stack
        // trace is printed.
        Iterator<LineEventListener> iter = listeners.iterator();
        while (iter.hasNext()) {
            try {
                iter.next().identityChanged(this);
            }
            catch(Exception e) {
                ResourceStore.error(this + " notifyListeners: "  + e);
                break;
            }
        }
    }

    public SessionInfo getSessionInfo() {
        return session;
    }

    protected void addContactInfo(ContactInfo ci) {
        synchronized(parties) {
            parties.add(ci);
        }
    }

    protected boolean removeContactInfo(ContactInfo ci) {
        synchronized(parties) {
            return parties.remove(ci);
        }
    }

    /**
     * Checks the session's parties, not the local set; id must not be null.
     */
    protected boolean containsParty(String id) {
        if(session == null)
            return false;
        for(ContactInfo ci : session.getParties()) {
            if(id.equals(ci.getUserID()))
                return true;
        }
        return false;
    }

    protected boolean containsParty(ContactInfo ci) {
        if(session == null)
            return false;
        for(Object c : session.getParties()) {
            if(ci.equals(c))
                return true;
        }
        return false;
    }

    protected void setConnectedNumber(String number) {
        connectedNumber = number;
    }

    public String getConnectedNumber() {
        String number = connectedNumber;
        return number == null ? description : number;
    }

    public void setConferenceId(String id, String owner) {
        conferenceId = id;
        conferenceOwner = owner;
        // Ending a conference in state 5 drops the line to 3, and with one party left its primary
        // phone number becomes the connected number.
        if(conferenceId == null && state == 5) {
            state = 3;
            if(parties.size() == 1) {
                connectedNumber = parties.iterator().next().getPrimaryPhoneNumber();
            }
        }
        // No notification while in state 0, so clearing conference data after a reset stays quiet.
        if(state != 0) {
            notifyListeners();
        }
    }

    public String getConferenceId() {
        return conferenceId;
    }

    public String getConferenceOwner() {
        return conferenceOwner;
    }

    public String getCallId() {
        return callId;
    }

    public int getLastDisconnectCause() {
        return lastDisconnectCause;
    }

    public boolean isInbound() {
        return inbound;
    }

    public boolean isExternal() {
        return session != null && session.isExternal();
    }

    @Override
    public boolean isConference() {
        return conferenceId != null || parties.size() > 1;
    }

    public int getPreviousState() {
        return previousState;
    }

    public Activity getActivity() {
        // Built once and cached; the direction is fixed at first call, and only setState(0) or the
        // setters replace it.
        if(activity == null) {
            activity = new Activity(inbound ? "inbound" : "outbound");
            if(!parties.isEmpty())
                activity.setUserId(parties.iterator().next().getUserID());
            if(session != null)
                activity.setSessionId(session.getSessionId());
        }
        return activity;
    }

    protected void setActivity(Activity activity) {
        this.activity = activity;
    }

    protected void setActivity(Map infoAttribs) {
        activity = new Activity(infoAttribs);
        String userId = (String) infoAttribs.get("userid");
        // When the map names a user, a session must be set; the activity is attached to the
        // matching contact only if it has an id, and only then gets the session id.
        if(userId != null) {
            for(ContactInfo ci : session.getParties()) {
                if(userId.equals(ci.getUserID())) {
                    if(activity.getId() != null) {
                        ci.addActivity(activity);
                        if(activity.getSessionId() == null)
                            activity.setSessionId(session.getSessionId());
                    }
                    break;
                }
            }
        }
    }

    public Map getCallInfo() {
        if(callInfo == null)
            return null;
        // Before returning, the stored "activity" sub-map is refreshed with the current activity's
        // subject and comment.
        Map ai = (Map) callInfo.get("activity");
        ai.put("subject", activity.getSubject());
        ai.put("comment", activity.getComment());
        return callInfo;
    }

    protected boolean setCallInfo(Map callInfo) {
        // Without a session nothing is stored and false is returned; otherwise the session id is
        // always filled in, unlike setActivity(Map).
        if(session == null)
            return false;
        Map infoAttribs = (Map) callInfo.get("activity");
        this.callInfo = callInfo;
        activity = new Activity(infoAttribs);
        if(activity.getSessionId() == null)
            activity.setSessionId(session.getSessionId());
        String userId = (String) infoAttribs.get("userid");
        if(userId != null) {
            for (ContactInfo ci : session.getParties()) {
                if (userId.equals(ci.getUserID())) {
                    if (activity.getId() != null)
                        ci.addActivity(activity);
                    break;
                }
            }
        }
        return true;
    }

    public boolean isMyVideoEnabledFlag() {
        return myVideoEnabledFlag;
    }

    public void setMyVideoEnabledFlag(boolean myVideoEnabledFlag) {
        this.myVideoEnabledFlag = myVideoEnabledFlag;
    }

    public void setWasAnswered(boolean wasAnswered) {
        this.wasAnswered = wasAnswered;
    }

    public boolean isWasAnswered() {
        return wasAnswered;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public boolean getMute() {
        return mute;
    }

    @Override
    public void fireAction(String command) {
        
    }

    @Override
    public void showActionMenu(int x, int y, Vector items) {
        
    }

    @Override
    public void showAnswerActionMenu(int x, int y, Vector items) {
        
    }
}
