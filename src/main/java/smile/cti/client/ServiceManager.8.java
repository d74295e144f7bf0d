package smile.cti.client;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import smile.cti.phone.Line;
import smile.util.ResourceStore;

public abstract class ServiceManager {

	private List subjects;
	private List tags;
	private Map<String, SessionInfo> sessions;
	private ContactInfo myInfo;
	private Map localProperties;
	protected ClientConnector client;
	private Map<String, ContactInfo> numbers;
	private List<LineInfo> lines;
	protected ServerConnector server;
	private boolean online;
	protected boolean localConfmode;

	protected SessionInfo acceptChatRequest(MessageInfo mi) throws Exception {
		String conferenceId;
		SessionInfo sv;
		String mid = mi.getId();

		Map par = new HashMap();
		par.put("id", mid);
		Map resp = (Map)sendCommand("acceptChatRequest", par);

		SessionInfo d = null;
		for (Iterator it=sessionsIterator(); it.hasNext(); ) {
			d = (SessionInfo)it.next();
			if (d.isChannel() && d.getMessage(mid) != null) {
				break;
			}
			d = null;
		}

		toLog("acceptChatRequest channel="+d);

		mi.setCode(mi.getCode()|0x10);
		d.notifyMessageUpdated(mi);

		if (resp.isEmpty()) {
			throw new Exception("RequestAlreadyAssigned");
		}

		conferenceId = (String)resp.get("id");
		sv = sessions.get(conferenceId);
		toLog("acceptChatRequest session="+sv);
		if (sv == null) {
			sv = createSession(resp);
			synchronized (sessions) {
				sessions.put(sv.getSessionId(), sv);
			}
		}
		sv.addMessage(mi);
		List messages = (List)resp.get("messages");
		if (messages != null) {
			for (int i=0; i<messages.size(); i++) {
				String id = (String)messages.get(i);
				if (!id.equals(mi.getId())) {
					MessageInfo m = d.getMessage(id);
					if (m != null) {
						sv.addMessage(m);
					}
				}
			}
		}
		return sv;
	}
	protected SessionInfo getActivitySession(MessageInfo message) throws Exception {
		Map par = new HashMap();
		par.put("messageid", message.getId());
		Map ret = (Map)sendCommand("getActivitySession", par);
		SessionInfo session = getSession((String)ret.get("sessionid"));
		return session;
	}
	public void transferSession(SessionInfo s, ContactInfo c) throws Exception {
		Map par = new HashMap();
		par.put("sessionid", s.getSessionId());
		par.put("userid", c.getUserID());
		sendIndication("transferSession", par);
	}
	protected List getActivitySubjects(int cat) {
		try {
			Map par = new HashMap();
			if (cat != -1) {
				par.put("category", new Integer(cat));
			}
			subjects =(List)sendCommand("getActivitySubjects", par);
		} catch(Exception x) {
			subjects = new Vector();
		}
		return subjects;
	}
	protected List<String> getTags() {
		try {
			tags = (List)sendCommand("getTags", new HashMap());
		} catch(Exception x) {
			tags = new Vector<String>();
		}
		return tags;
	}
	protected void getActivities(ContactInfo c) throws Exception {
		if (!online) {
			return; // offline mode
		}
		Map par = new HashMap();
		par.put("userid", c.getUserID());
		List<Activity> uas = c.getActivities();
		if (!uas.isEmpty()) {
			par.put("since", ((Activity)uas.get(0)).getLastUpdatedTime());
		}
		List as = (List)sendCommand("getActivities", par);
		if (as.isEmpty()) return;
		List<Activity> na = new ArrayList<Activity>();
		for (int i=0; i<as.size(); i++) {
			Activity a = new Activity((Map)as.get(i));
			String owner = a.getOwnerId();
			if (owner != null) {
				a.setOwnerName((owner.equals(getUserId())?myInfo:findContact(owner)).toString());
				na.add(a);
			}
		}
		c.addActivities(na);
		saveObjects();
	}
	protected void createActivity(ContactInfo c, String subject, String comment, long timedue) throws Exception {
		Map par = new HashMap();
		par.put("userid", c.getUserID());
		par.put("comment", comment);
		if (timedue != 0) {
			par.put("timedue", new Long(timedue));
		}
		Map ret = (Map)sendCommand("createActivity", par);
		String id = (String)ret.get("id");
		long start = ((Long)ret.get("timestart")).longValue();

		Activity na = new Activity(subject);
		na.setId(id);
		na.setComment(comment);
		na.setTimedue(timedue);
		na.setTimestart(start);
		c.addActivity(na);
	}
	protected void updateActivity(Activity a, boolean close) throws Exception {
		Map par = new HashMap();
		par.put("id", a.getId());
		par.put("subject", a.getSubject());
		par.put("comment", a.getComment());
		if (close) {
			long timestop = getServerTime();
			a.setTimestop(timestop);
			par.put("timestop", new Long(timestop));
		} else {
			long timedue = a.getTimedue();
			if (timedue > 0) {
				par.put("timedue", new Long(timedue)); 
			}
		}
		sendIndication("updateActivity", par);
		saveObjects();
	}
	protected void updateCallInfo(Activity a) throws Exception {
		Map par = new HashMap();
		String id = a.getId();
		if (id != null) {
			par.put("activityid", id);
		}
		par.put("subject", a.getSubject());
		par.put("comment", a.getComment());
		par.put("timestart", new Long(a.getTimestart()));
		par.put("ref", a.getRef());
		ResourceStore.toLog("updateCallInfo params = "+par);
		sendIndication("updateCallInfo", par);
		saveObjects();
	}
	protected void sendCallInfo(Map info, String userId) throws Exception {
		Map par = new HashMap();
		par.put("callinfo", info);
		par.put("userid", userId);
		sendIndication("sendCallInfo", par);
	}
	private void processCallInfo(Map info) {
		ResourceStore.toLog("processCallInfo "+info);
		for (int i=0; i<lines.size(); i++) {
			LineInfo line = (LineInfo)lines.get(i);
			if (line.setCallInfo(info)) {
				ResourceStore.toLog("processCallInfo line="+line+" activity="+line.getActivity());
				break;
			}
		}
		String target = (String)info.get("run");
		if (target != null) {
			Map cp = new HashMap();
			cp.put("url", target);
			client.commandReceived("runApplication", cp);
		}
	}
	protected void processConferenceStart(Map map) {
		String confid = (String)map.get("id");
		List parties = (List)map.get("parties");
		Boolean video = (Boolean)map.get("video");
		SessionInfo sess = findSessionByDialogId(confid);
		if (sess != null) {
			sess.setConferenceState(video.booleanValue()?2:1);
		}
		ResourceStore.toLog("processConferenceStart "+map+" session="+sess);

		for (int i=0; i<lines.size(); i++) {
			LineInfo li = (LineInfo)lines.get(i);
			if (!li.isConference()) continue;
			for (int j=0; j<parties.size(); j++) {
				String p = (String)parties.get(j);
				if (!p.equals(getUserId())) {
					ContactInfo n = findContact(p);
					li.addContactInfo(n);
				}
			}
			break;
		}
	}
	protected void processConferenceStop(Map map) {
		String confid = (String)map.get("id");
		SessionInfo sess = findSessionByDialogId(confid);
		if (sess != null) {
			sess.setConferenceState(0);
		}
	}
	protected void processConferenceUpdate(Map map) {
		toLog("processConferenceUpdate "+map);
		String confid = (String)map.get("id");
		String party = (String)map.get("number");
		Integer status = (Integer)map.get("state");
		SessionInfo sess = findSessionByDialogId(confid);
		if (sess != null) {
			sess.processConferenceUpdate(map);
		}
		if (status != null) {
			conferenceUpdated(confid, party, status.intValue()!=1?2:1);
		}
	}

	private void conferenceCreated(Map msg) {
		String cfid = (String)msg.get("id");
		String owner = (String)msg.get("owner");
		List parties = (List)msg.get("parties");

		String userid = getUserId();
		if (userid.equals(owner)) {
			return; // i'm owner
		}
		LineInfo li = null;
		for (int p=0; p<lines.size(); p++) {
			li = (LineInfo)lines.get(p);
			if (li.containsParty(owner)) {
				break;
			}
			li = null;
		}
		// the owner is connected on one of my lines: add the other parties to it
		if (li != null) {
			for (int j=0; j<parties.size(); j++) {
				String p = (String)parties.get(j);
				if (!p.equals(userid)) {
					ContactInfo c = findContact(p);
					li.addContactInfo(c);
				}
			}
			li.setConferenceId(cfid, owner);
		}
	}
	private void conferenceUpdated(Map msg) {
		conferenceUpdated((String)msg.get("id"), (String)msg.get("party"), ((Integer)msg.get("event")).intValue());
	}
	private void conferenceUpdated(String conferenceId, String party, int event) {
		if (party.equals(getUserId())) {
			return; // myself
		}
		for (int p=0; p<lines.size(); p++) {
			LineInfo li = (LineInfo)lines.get(p);
			toLog("conferenceUpdated line="+li+" conf="+li.getConferenceId());
			if (!conferenceId.equals(li.getConferenceId())) {
				continue;
			}
			ContactInfo c = findContact(party);
			if (event == 1) {
				li.addContactInfo(c);
				c.setConferenceState(1);
			} else {
				li.removeContactInfo(c);
				c.setConferenceState(0);
			}
			li.notifyListeners();
			break;
		}
	}
	private void conferenceDeleted(Map msg) {
		toLog("conferenceDeleted "+msg);
		String id = (String)msg.get("id");
		String owner = (String)msg.get("owner");

		for (int p=0; p<lines.size(); p++) {
			LineInfo li = (LineInfo)lines.get(p);
			if (id.equals(li.getConferenceId())) {
				li.setConferenceId(null, null);
				server.setConnectedNumber(li.getName(), li.getConnectedNumber());
				break;
			}
		}
	}
	protected void conferenceUpdateRequest(Map par) {
		String id = (String)par.get("id");
		String src = (String)par.get("user");
		String dst = (String)par.get("party");
		String action = (String)par.get("action");
		for (int p=0; p<lines.size(); p++) {
			LineInfo li = (LineInfo)lines.get(p);
			if (id.equals(li.getConferenceId())) {
				ContactInfo cc = findContact(dst);
				makeCall(cc, li.isVideoEnabled());
				break;
			}
		}
	}
	public void sendConferenceUpdateRequest(String conferenceId, String number) throws Exception {
		Map par = new HashMap();
		par.put("id", conferenceId);
		par.put("party", number);
		par.put("action", "add");
		sendIndication("conferenceUpdateRequest", par);
	}
	public String sendConferenceCreated(List parties, boolean video) throws Exception {
		Map par = new HashMap();
		par.put("parties", parties);
		par.put("owner", getUserId());
		par.put("media", video?1:0);
		return (String)sendCommand("conferenceCreated", par);
	}
	public void sendConferenceDeleted(String conferenceId) throws Exception {
		Map par = new HashMap();
		par.put("id", conferenceId);
		sendIndication("conferenceDeleted", par);
	}
	public void sendConferenceUpdated(String conferenceId, String party, int event) throws Exception {
		Map par = new HashMap();
		par.put("id", conferenceId);
		par.put("owner", getUserId());
		par.put("party", party);
		par.put("event", new Integer(event));
		sendIndication("conferenceUpdated", par);
	}
	public void addToConference(ContactInfo contact) throws Exception {
		if (localConfmode) {
			return;
		}
		for (int i=0; i<lines.size(); i++) {
			String confid = ((LineInfo)lines.get(i)).getConferenceId();
			if (confid != null && confid.length() > 0) {
				conferenceAddParty(confid, contact.getUserID());
			}
		}
	}
	public void dropFromConference(ContactInfo contact) throws Exception {
		if (localConfmode) {
			server.dropConnectedParty(contact.getNumber());
			for (int i=0; i<lines.size(); i++) {
				LineInfo line = ((LineInfo)lines.get(i));
				if (line.removeContactInfo(contact)) {
					conferenceUpdated(line, contact.getNumber(), 2);
					break;
				}
			}
			return;
		}
		for (int i=0; i<lines.size(); i++) {
			String confid = ((LineInfo)lines.get(i)).getConferenceId();
			if (confid != null && confid.length() > 0) {
				conferenceDropParty(confid, contact.getUserID());
			}
		}
	}
	public boolean isConferenceOwner() {
		for (int i=0; i<lines.size(); i++) {
			if (((LineInfo)lines.get(i)).getConferenceId() != null) {
				String owner = ((LineInfo)lines.get(i)).getConferenceOwner();
				if (owner == null || owner.equals(getUserId())) {
					return true;
				}
			}
		}
		return false;
	}
	private void contactStatusChanged(ContactInfo ni) {
		if (!localConfmode && ni.getState() <= 1) {
			for (int i=0; i<lines.size(); i++) {
				LineInfo line = (LineInfo)lines.get(i);
				if (line.getConferenceId() != null) {
					if (line.removeContactInfo(ni)) {
						conferenceUpdated(line, ni.getUserID(), 2);
						break;
					}
				}
			}
		}
		client.contactStatusChanged(ni);
	}
	protected void setLineSession(LineInfo line, String caller) {
		ContactInfo contact = (ContactInfo)numbers.get(caller);
		if (contact != null) {
			line.addContactInfo(contact);
		}
		SessionInfo sess = getSessionByPhoneNumber(caller, line.getState()==2?line.getCallerName():null);
		line.setSessionInfo(sess);
		if (sess.getStatus() > 0 && sess.getStatus() < 4) {
			line.setConferenceId(sess.getDialogId(), line.getState()==1?getUserId():"");
		}
		toLog(line.getName()+" setSession="+sess+" status="+sess.getStatus()+" confid="+line.getConferenceId());
	}
	public void lineIdentityChanged(String number, Line line) {
		toLog("lineIdentityChanged number="+number+" line="+line);
		LineInfo linep = (LineInfo)line.getLinePane();
		if (number.equals(linep.getConnectedNumber())) {
			return;
		}
		SessionInfo si = linep.getSessionInfo();
		if (si != null && si.isGroup()) {
			return;
		}
		line.setConnectedNumber(number);
		linep.setSessionInfo(getSessionByPhoneNumber(number, ""), number);
	}
	public void lineStateChanged(int status, String caller, String description, Line line) {
		LineInfo linep = (LineInfo)line.getLinePane();
		toLog("lineStateChanged state="+status+" number="+caller+" description="+description
				+" line="+linep.getName()+" confid="+linep.getConferenceId()+" mode="+localConfmode);
		if (status == 1 || status == 2) {
			if (linep.getSessionInfo() == null) {
				setLineSession(linep, caller);
			}
		} else if (status == 8) {
			if (linep.getConferenceId() != null && !localConfmode) {
				try {
					sendConferenceUpdated(linep.getConferenceId(), getUserId(), 3);
				} catch (Exception x) {
					x.printStackTrace();
				}
			}
		} else if (status == 19) {
			if (linep.getConferenceId() == null) {
				conferenceCreated(linep, description.equals("videoconference"));
			}
		} else if (status == 18) {
			linep.setStateDescription(description);
		} else if (status == 21) {
			ContactInfo party = findContactByPhoneNumber(caller, linep.getPartyName());
			toLog("findContactByPhoneNumber "+caller+" contact="+party+" valid="+party.isValid());
			linep.addContactInfo(party);
			if (linep.getConferenceId() != null) {
				conferenceUpdated(linep, party.getUserID(), 1);
			} else {
				conferenceCreated(linep, linep.isVideoEnabled());
			}
		} else if (status == 22) {
			ContactInfo party = findContactByPhoneNumber(caller, linep.getPartyName());
			if (linep.removeContactInfo(party)) {
				conferenceUpdated(linep, caller, 3);
			}
		} else if (status == 20) {
			conferenceDeleted(linep.getConferenceId());
		}
	}
	public void conferenceAdded(Line line, Line newline) {
		LineInfo linep = (LineInfo)line.getLinePane();
		LineInfo lineinfo = (LineInfo)newline.getLinePane();
		for (ContactInfo party : lineinfo.getContacts()) {
			linep.addContactInfo(party);
			if (linep.getConferenceId() != null) {
				conferenceUpdated(linep, party.getUserID(), 1);
			}
		}
		if (linep.getConferenceId() == null) {
			if (lineinfo.isRecording()) {
				linep.setRecording(true); // before conferenceCreated()
			}
			conferenceCreated(linep, linep.isVideoEnabled());
		}
	}
	/* when parties from line are transferred to server */
	protected void conferenceCreated(LineInfo line, boolean videoflag) {
		try {
			String conferee = getUserId();
			List parties = new Vector();
			parties.add(conferee);
			for (ContactInfo contact : line.getContacts()) {
				parties.add(contact.getUserID());
			}
			String conferenceId = sendConferenceCreated(parties, videoflag);
			line.setConferenceId(conferenceId, conferee);
			toLog("conferenceCreated line="+line+" conf="+conferenceId+" parties="+parties);
		} catch (Exception x) {
			x.printStackTrace();
		}
	}
	protected void conferenceDeleted(String conferenceId) {
		toLog("conferenceDeleted conf="+conferenceId);
		try {
			sendConferenceDeleted(conferenceId);
		} catch (Exception x) {
			x.printStackTrace();
		}
	}
	protected void conferenceUpdated(LineInfo line, String party, int status) {
		try {
			sendConferenceUpdated(line.getConferenceId(), party, status);
			toLog("conferenceUpdated line="+line+" conf="+line.getConferenceId()+" party="+party+" event="+status);
		} catch (Exception x) {
			x.printStackTrace();
		}
	}
	public void sendRecordingStateRequest(boolean on) throws Exception {
		Map par = new HashMap();
		par.put("rec", new Boolean(on));
		sendIndication("setRecordingState", par);
	}
	protected boolean setRecordingIndication(Map event) {
		Boolean on = (Boolean)event.get("rec");
		for (int i=0; i<lines.size(); i++) {
			LineInfo li = (LineInfo)lines.get(i);
			if (li.getState() == 3 || li.getState() == 5 || li.getState() == 4) {
				li.setRecording(on.booleanValue());
				return true;
			}
		}
		return false;
	}
	public void deleteRecord(String id) throws Exception {
		Map par = new HashMap();
		par.put("id", id);
		sendIndication("deleteFile", par);
	}

	protected boolean isTrunksDisabled() {
		if (myInfo == null) return false;
		List trunks = (List)myInfo.getProperty("trunks");
		if (trunks == null || trunks.isEmpty()) return false;
		for (int i=0; i<trunks.size(); i++) {
			Map trunk = (Map)trunks.get(i);
			if (new Integer(1).equals(trunk.get("state"))) {
				return false;
			}
		}
		return true;
	}
	protected void trunkState(Map data) {
		toLog("trunkState: "+data+" myinfo="+myInfo);
		if (myInfo == null) {
			synchronized (this) {
				try {wait(500);} catch (Exception x) {;}
			}
		}
		List trunks = (List)myInfo.getProperty("trunks");
		if (trunks == null) {
			trunks = new ArrayList();
		}
		String trunkid = (String)data.get("oid");
		String trunkName = (String)data.get("name");
		Integer state = (Integer)data.get("state");
		if (state == null) {
			state = ((Boolean)data.get("enabled")).booleanValue()?new Integer(1):new Integer(0);
		}
		Map trunkFound = null;
		Map tRemove = null;
		// update if exists
		for (int i=0; i<trunks.size(); i++) {
			Map trunk = (Map)trunks.get(i);
			if (trunkid.equals(trunk.get("oid"))) {
				trunkFound = trunk;
				break;
			}
			// record with the same name is replaced by the new one
			if (trunkName != null && trunkName.equals(trunk.get("name"))) {
				tRemove = trunk;
			}
		}
		if (trunkFound != null) {
			trunkFound.put("state", state);
		} else {
			trunks.add(data);
			if (tRemove != null) {
				trunks.remove(tRemove);
			}
		}
		toLog("trunkState: trunks="+trunks);
	}
	protected String getTrunkNumber(String phoneNumber, String toptrunk) {
		if (phoneNumber.indexOf("@")>=0 || (toptrunk == null && (phoneNumber.indexOf("CHANNEL")>=0 || phoneNumber.indexOf('*')>0))) {
			return phoneNumber;
		}
		String defaultTrunk = (String)getProperty("serviceTrunkName");
		List trunks = null;
		if (myInfo != null) {
			trunks = (List)myInfo.getProperty("trunks");
		}
		if (toptrunk != null && toptrunk.equals(defaultTrunk)) {
			phoneNumber = normalizePhoneNumber(phoneNumber, client.getCountryCode());
		} else if (toptrunk != null || defaultTrunk == null) {
			if (trunks == null || trunks.isEmpty()) {
				phoneNumber = normalizePhoneNumber(phoneNumber, client.getCountryCode());
			} else if (toptrunk == null && trunks.size()>1) {
				phoneNumber = "TRUNK*"+normalizePhoneNumber(phoneNumber, client.getCountryCode());
			} else {
				for (int i=0; i<trunks.size(); i++) {
					Map trunk = (Map)trunks.get(i);
					if ((toptrunk==null || toptrunk.equals(trunk.get("name")))
						&& new Integer(1).equals(trunk.get("state"))) {
						String country = (String)trunk.get("country");
						if (country == null) {
							country = client.getCountryCode();
						}
						phoneNumber = "TRUNK"+trunk.get("oid")+"*"+normalizePhoneNumber(phoneNumber, country);
						break;
					}
				}
			}
		} else {
			phoneNumber = normalizePhoneNumber(phoneNumber, client.getCountryCode());
		}
		return phoneNumber;
	}
	public void makeCall(String phoneNumber) {
		if (phoneNumber.length() == 0)
			return;
		ContactInfo ci = (ContactInfo)numbers.get(phoneNumber);
		if (ci == null || !phoneNumber.equals(ci.getUserID())) {
			phoneNumber = getTrunkNumber(phoneNumber, null);
		}
		makeCall(phoneNumber, false);
	}
	public void makeVideoCall(String phoneNumber) {
		if (phoneNumber.length() == 0) return;
		ContactInfo ci = (ContactInfo)numbers.get(phoneNumber);
		if (ci == null || !phoneNumber.equals(ci.getUserID())) {
			phoneNumber = getTrunkNumber(phoneNumber, null);
		}
		makeCall(phoneNumber, true);
	}
	public void makeCall(String phoneNumber, String toptrunk, boolean videoflag) {
		if (phoneNumber.length() == 0) return;
		phoneNumber = getTrunkNumber(phoneNumber, toptrunk);
		makeCall(phoneNumber, videoflag);
	}
	private void makeCall(String number, boolean video) {
		if (!video && hasSIPDevice() && !number.equals(myInfo.getNumber()) && !hasActiveCalls()) {
			initCall(number);
		} else {
			server.makeCall(number, video);
		}
	}
	private void initCall(final String number) {
		new Thread(new Runnable() {
			public void run() {
				client.assistantCallState(0);
				Map m = new HashMap();
				m.put("termid", getUserId());
				m.put("tonumber", number);
				try {
					Integer r = (Integer)sendCommand("initCall", m);
					client.assistantCallState(r.intValue()==200?1:(r.intValue()==480?2:3));
				} catch (Exception x) {
					toLog(x);
					client.assistantCallState(3);
				}
			}
		}).start();
	}
	public boolean hasSIPDevice() {
		return Boolean.TRUE.equals(localProperties.get("callfromphone")) && getSIPDevice() != null;
	}
}
