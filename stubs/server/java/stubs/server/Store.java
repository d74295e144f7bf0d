package stubs.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * State of the server stand-in (see StandInServer): users, contacts, contact groups, chat
 * sessions, messages, call records and files, all in memory and seeded from seed.json. Every
 * command the client sends is answered here from that state, and the changes are pushed to the
 * connections of the users they concern.
 */
class Store {
	static class User {
		String userid, login, password, name, ext, email, phone, secret, note;
		Map<String, Object> info = new LinkedHashMap<>();
		Map<String, Object> settings = new LinkedHashMap<>();
		Map<String, Object> profile = new LinkedHashMap<>();
		int state;
		long stime, imgdate, updated;
	}

	static class Session {
		String id, name, createdby, description, subject;
		boolean group;
		int type; // dialog type: 0, or 2 for a public chat
		Integer messagettl;
		List<String> parties = new ArrayList<>();
		List<String> admins = new ArrayList<>();
		Set<String> closed = new HashSet<>();
		Map<String, Object> properties = new LinkedHashMap<>();
		long created, updated;
		List<Message> messages = new ArrayList<>();
	}

	static class Message {
		String id, sessionid, orig, content, replied;
		int type, code, lifetime;
		long time;
		Object mentions;
		Map<String, Long> delivered = new HashMap<>();
		Map<String, Long> read = new HashMap<>();
		Set<String> hidden = new HashSet<>();
	}

	final StandInServer server;
	final Map<String, User> users = new LinkedHashMap<>();
	/** owner userid -> contact id -> contact; ids "u-USERID" overlay a user of the directory */
	final Map<String, Map<String, Map<String, Object>>> books = new HashMap<>();
	/** owner userid -> group id -> {id, name, members} */
	final Map<String, Map<String, Map<String, Object>>> groups = new HashMap<>();
	final Map<String, Session> sessions = new LinkedHashMap<>();
	/** terminal id -> {userid, terminal password} handed out by registrationComplete */
	final Map<String, String[]> terminals = new HashMap<>();
	/** phone, e-mail or login -> {one-time code, terminal id} */
	final Map<String, String[]> codes = new HashMap<>();
	final Map<String, byte[]> files = new LinkedHashMap<>();
	final List<Map<String, Object>> calls = new ArrayList<>();
	/** userid -> the SIP accounts (trunks) the user set up, each with its "oid" */
	final Map<String, List<Map<String, Object>>> sipAccounts = new HashMap<>();
	/** userid -> terminal id -> {service, token} of the push service the device registered */
	final Map<String, Map<String, Map<String, Object>>> deviceTokens = new HashMap<>();
	final Random random = new Random();
	long seq;

	Store(StandInServer server, Map<String, Object> seed) {
		this.server = server;
		long now = System.currentTimeMillis();
		for (Map<String, Object> s : maps(seed.get("users"))) {
			User u = new User();
			u.userid = str(s, "userid");
			u.login = s.containsKey("login") ? str(s, "login") : u.userid;
			u.password = str(s, "password");
			u.name = str(s, "name");
			u.ext = str(s, "ext");
			u.email = str(s, "email");
			u.phone = str(s, "phone");
			u.secret = Long.toHexString(random.nextLong());
			if (s.get("info") != null) u.info.putAll((Map) s.get("info"));
			u.updated = now;
			users.put(u.userid, u);
		}
		for (Map<String, Object> c : maps(seed.get("contacts"))) {
			Map<String, Object> contact = new LinkedHashMap<>(c);
			String owner = (String) contact.remove("owner");
			String userid = str(contact, "userid");
			contact.put("id", userid != null ? "u-" + userid : "c" + (++seq));
			contact.put("updated", now);
			book(owner).put(str(contact, "id"), contact);
		}
		for (Map<String, Object> g : maps(seed.get("contactgroups"))) {
			Map<String, Object> group = new LinkedHashMap<>(g);
			String owner = (String) group.remove("owner");
			group.put("id", "g" + (++seq));
			groups(owner).put(str(group, "id"), group);
		}
		seedTrunks(seed);
		for (Map<String, Object> s : maps(seed.get("sessions"))) {
			Session session = newSession(str(s, "createdby"), (List) s.get("parties"), str(s, "name"), true);
			session.admins.addAll(strings(s.get("admins")));
			List<Map<String, Object>> msgs = maps(s.get("messages"));
			for (int i = 0; i < msgs.size(); i++) {
				Message m = new Message();
				m.id = newId();
				m.sessionid = session.id;
				m.orig = str(msgs.get(i), "orig");
				m.content = str(msgs.get(i), "content");
				m.type = 1;
				m.time = now - (msgs.size() - i) * 60000L;
				session.messages.add(m);
			}
		}
		offers(seed);
	}

	// ---- commands over SIP MESSAGE (and POST /post/<command>) ----

	synchronized Object command(String userid, Object conn, String cmd, Map<String, Object> p) throws Exception {
		User me = users.get(userid);
		if (me == null) throw new Exception("Forbidden");
		switch (cmd) {
		case "loadObjects": return loadObjects(me, conn, p);
		case "getEvents": return getEvents(me, p);
		case "getProfile": return profile(me);
		case "getDevices": return devices(me, null);
		case "getUserInfo":
		case "getContact": return getContact(me, p);
		case "findContact":
		case "findContacts": return findContacts(me, p);
		case "createContact": return createContact(me, conn, p);
		case "updateContact": updateContact(me, conn, p); return null;
		case "updateContacts":
			for (Object id : (Collection) p.get("ids")) updateContact(me, conn, map("id", id, "status", p.get("status")));
			return null;
		case "deleteContact": deleteContact(me, conn, p); return null;
		case "mergeContacts": return mergeContacts(me, conn, p);
		case "createContactGroup":
		case "updateContactGroup": return setContactGroup(me, conn, p, cmd.startsWith("create"));
		case "deleteContactGroup":
			groups(me.userid).remove(str(p, "id"));
			server.push(me.userid, "contactGroupDeleted", map("id", p.get("id")), conn);
			return null;
		case "createSession": return num(p, "status") < 0 ? createExternalSession(me, p) : createSession(me, p);
		case "createPublic": return createPublic(me, p);
		case "getSession": return getSession(me, p);
		case "updateSession": updateSession(me, p); return null;
		case "openSession": session(me, str(p, "sessionid")).closed.remove(me.userid); return null;
		case "closeSession": closeSession(me, conn, p); return null;
		case "getMessages": return getMessages(me, p);
		case "getMessage": return view(message(me, str(p, "id")), me.userid);
		case "getMessageStatus": return messageStatus(me, p);
		case "sendMessage_": sendMessage(me, conn, p); return null;
		case "messageDelivered": messageDelivered(me, p); return null;
		case "messageRead": messageRead(me, conn, p); return null;
		case "messageTyped":
			push(session(me, str(p, "sessionid")), me.userid, "typing",
				map("sessionid", p.get("sessionid"), "userid", me.userid, "typing", p.get("typing")), conn);
			return null;
		case "updateMessage": updateMessage(me, conn, p); return null;
		case "deleteMessage": deleteMessage(me, conn, p); return null;
		case "deleteMessages":
		case "removeMessages": removeMessages(me, conn, p); return null;
		case "searchMessages": return search(me, str(p, "text"), false);
		case "searchCalls": return search(me, str(p, "text"), true);
		case "setState": setState(me, conn, p); return null;
		case "setProfile":
			for (Map.Entry<String, Object> e : p.entrySet())
				if (!isIdentity(e.getKey())) me.profile.put(e.getKey(), e.getValue());
			return null;
		case "setUserInfo": setUserInfo(me, p); return null;
		case "setUserPassword":
			if (!me.password.equals(p.get("oldpass"))) throw new Exception("InvalidPassword");
			me.password = str(p, "password");
			return null;
		case "initCall": return initCall(me, p);
		case "setCustomerConsent":
			Map<String, Object> c = overlay(me, str(p, "customerid"));
			c.put("consent", p.get("basis"));
			return map("code", 0);
		case "getSIPAccounts": return new ArrayList<Object>(sipAccounts.getOrDefault(me.userid, new ArrayList<>()));
		case "setSIPAccount": {
			List<Map<String, Object>> list = sipAccounts.computeIfAbsent(me.userid, k -> new ArrayList<>());
			Map<String, Object> trunk = new LinkedHashMap<>(p);
			trunk.remove("pass");
			if (str(trunk, "oid") == null) trunk.put("oid", "sip-" + (++seq));
			list.removeIf(t -> str(t, "oid").equals(str(trunk, "oid")));
			trunk.put("state", 1);
			list.add(trunk);
			return map("id", trunk.get("oid"), "state", 1);
		}
		case "deleteSIPAccount":
			sipAccounts.getOrDefault(me.userid, new ArrayList<>()).removeIf(t -> str(t, "oid").equals(str(p, "oid")));
			return null;
		case "setDeviceToken":
			deviceTokens.computeIfAbsent(me.userid, k -> new LinkedHashMap<>()).put(str(p, "termid"), map("service", p.get("service"), "token", p.get("token")));
			return null;
		case "deviceInfo":
		case "setTerminalType":
		case "setLocation": return null; // device facts with no effect on any answer here
		case "getChannels": return channels(me, p);
		case "getProviders": return providerList();
		case "getOffer": return offer(provider(p));
		case "getPackagesList": return new ArrayList<Object>(maps(provider(p).get("packages")));
		case "getPhoneNumbers": return freeNumbers(provider(p));
		case "getPhoneNumber": return getPhoneNumber(provider(p), p);
		case "connectPhoneNumber": return connectPhoneNumber(me, provider(p), p);
		case "getPhoneNumberBalance": return balance(me, p);
		case "conferenceCreated": return conferenceCreated(me, p);
		case "conferenceUpdated": conferenceUpdated(me, str(p, "id"), str(p, "party"), (int) num(p, "event"), me.userid); return null;
		case "conferenceDeleted": conferenceDeleted(me, p); return null;
		case "conferenceAddParty": conferenceUpdated(me, str(p, "confid"), str(p, "party"), 1, null); return null;
		case "conferenceDropParty": conferenceUpdated(me, str(p, "confid"), str(p, "party"), 2, null); return null;
		case "setRecordingState": setRecordingState(me, p); return null;
		default: throw new Exception("UnknownCommand " + cmd);
		}
	}

	private Map<String, Object> loadObjects(User me, Object conn, Map<String, Object> p) {
		server.setTerminal(conn, str(p, "termid"), str(p, "devinfo"));
		Map<String, Object> r = map("profile", profile(me), "contacts", contacts(me, 0),
			"contactgroups", new ArrayList<>(groups(me.userid).values()), "systime", System.currentTimeMillis(),
			"devices", devices(me, conn));
		r.put("trunks", new ArrayList<Object>(sipAccounts.getOrDefault(me.userid, new ArrayList<>())));
		List<Object> list = new ArrayList<>();
		for (Session s : sessions.values())
			if (s.parties.contains(me.userid)) list.add(view(s, me.userid));
		r.put("sessions", list);
		r.put("providers", providerList());
		return r;
	}

	private Map<String, Object> getEvents(User me, Map<String, Object> p) {
		long since = num(p, "since");
		List<Object> states = new ArrayList<>(), ss = new ArrayList<>(), messages = new ArrayList<>();
		for (User u : users.values())
			if (u != me) states.add(state(u));
		for (Session s : sessions.values()) {
			if (!s.parties.contains(me.userid)) continue;
			if (s.updated > since) ss.add(view(s, me.userid));
			for (Message m : s.messages)
				if (m.time > since && !m.hidden.contains(me.userid)) messages.add(view(m, me.userid));
		}
		return map("states", states, "contacts", contacts(me, since), "sessions", ss, "messages", messages,
			"contactgroups", new ArrayList<>(groups(me.userid).values()), "systime", System.currentTimeMillis());
	}

	private Object getContact(User me, Map<String, Object> p) {
		String id = str(p, "id"), userid = str(p, "userid");
		if (id != null && id.startsWith("u-")) userid = id.substring(2);
		if (userid != null) {
			User u = user(userid);
			return u == null ? map() : contact(me, u);
		}
		if (id != null) return book(me.userid).containsKey(id) ? contactById(me, id) : map();
		// a contact of the phone's own book: known when a number or address in it is a user's
		Map usinfo = (Map) p.get("usinfo");
		if (usinfo != null)
			for (Object v : usinfo.values()) {
				User u = user(String.valueOf(v instanceof List && !((List) v).isEmpty() ? ((List) v).get(0) : v));
				if (u != null) return contact(me, u);
			}
		return map();
	}

	private List<Object> findContacts(User me, Map<String, Object> p) {
		String q = str(p, "user") != null ? str(p, "user") : str(p, "name") != null ? str(p, "name") : "";
		q = q.toLowerCase();
		List tags = (List) p.get("tags");
		List<Object> list = new ArrayList<>();
		for (Map<String, Object> c : contacts(me, 0)) {
			if (tags != null) {
				Object t = c.get("info") instanceof Map ? ((Map) c.get("info")).get("Tags") : null;
				if (!(t instanceof List) || !((List) t).containsAll(tags)) continue;
			} else if (c.get("userid") == null || !matches(c, q)) continue; // a search of the directory
			list.add(c);
		}
		int skip = (int) Math.min(num(p, "skip"), list.size());
		int limit = p.get("limit") != null ? (int) num(p, "limit") : list.size();
		return new ArrayList<>(list.subList(skip, Math.min(list.size(), skip + limit)));
	}

	private static boolean matches(Map<String, Object> c, String q) {
		if (q.isEmpty()) return true;
		for (String k : new String[] {"name", "login", "ext", "userid"}) {
			String v = String.valueOf(c.get(k)).toLowerCase();
			if (v.startsWith(q) || v.contains(" " + q)) return true;
		}
		return String.valueOf(c.get("info")).toLowerCase().contains(q) || String.valueOf(c.get("usinfo")).toLowerCase().contains(q);
	}

	private String createContact(User me, Object conn, Map<String, Object> p) {
		String userid = str(p, "userid");
		Map<String, Object> c = userid != null && users.containsKey(userid) ? overlay(me, userid)
			: book(me.userid).get(str(p, "id"));
		if (c == null) {
			c = new LinkedHashMap<>();
			c.put("id", "c" + (++seq));
			book(me.userid).put(str(c, "id"), c);
		}
		for (String k : new String[] {"name", "extid", "usinfo", "hash", "status", "shared", "country"})
			if (p.get(k) != null) c.put(k, p.get(k));
		c.put("updated", System.currentTimeMillis());
		server.push(me.userid, "contactCreated", contactById(me, str(c, "id")), conn);
		return str(c, "id");
	}

	private void updateContact(User me, Object conn, Map<String, Object> p) {
		String id = str(p, "id"), userid = str(p, "userid");
		if (id == null && userid != null) id = "u-" + userid;
		if (id == null) return;
		Map<String, Object> c = id.startsWith("u-") ? overlay(me, id.substring(2)) : book(me.userid).get(id);
		if (c == null) return;
		for (String k : new String[] {"name", "usinfo", "hash", "status", "info"})
			if (p.get(k) != null) c.put(k, p.get(k));
		c.put("updated", System.currentTimeMillis());
		server.push(me.userid, "contactUpdated", contactById(me, id), conn);
	}

	private void deleteContact(User me, Object conn, Map<String, Object> p) {
		String id = str(p, "id");
		if (id == null && p.get("userid") != null) id = "u-" + p.get("userid");
		if (id != null && book(me.userid).remove(id) != null)
			server.push(me.userid, "contactDeleted", map("id", id, "userid", p.get("userid")), conn);
	}

	/** cid2's own details go onto cid1's card and cid2's card goes (a user stays in the directory) */
	private Map<String, Object> mergeContacts(User me, Object conn, Map<String, Object> p) throws Exception {
		String keep = card(me, str(p, "cid1")), gone = card(me, str(p, "cid2"));
		if (keep == null || gone == null || keep.equals(gone)) throw new Exception("InvalidContact");
		// a user's card stays with its own details emptied, so a reload shows them gone
		Map<String, Object> from = gone.startsWith("u-") ? new LinkedHashMap<>(book(me.userid).get(gone)) : book(me.userid).remove(gone);
		if (gone.startsWith("u-")) {
			book(me.userid).get(gone).put("usinfo", new LinkedHashMap<>());
			book(me.userid).get(gone).put("updated", System.currentTimeMillis());
		}
		Map<String, Object> to = keep.startsWith("u-") ? overlay(me, keep.substring(2)) : book(me.userid).get(keep);
		Map<String, Object> info = new LinkedHashMap<>();
		if (from != null && from.get("usinfo") instanceof Map) info.putAll((Map) from.get("usinfo"));
		if (to.get("usinfo") instanceof Map) info.putAll((Map) to.get("usinfo"));
		to.put("usinfo", info);
		to.put("updated", System.currentTimeMillis());
		if (gone.startsWith("u-")) server.push(me.userid, "contactUpdated", contactById(me, gone), conn);
		else server.push(me.userid, "contactDeleted", map("id", gone), conn);
		server.push(me.userid, "contactUpdated", contactById(me, keep), conn);
		return map("userid", keep.startsWith("u-") ? keep.substring(2) : keep);
	}

	/** the id of the card in me's book for a user id or a contact id, null if there is none */
	private String card(User me, String id) {
		if (id == null) return null;
		if (users.containsKey(id)) return "u-" + id;
		return book(me.userid).containsKey(id) ? id : null;
	}

	private String setContactGroup(User me, Object conn, Map<String, Object> p, boolean create) {
		String id = create ? "g" + (++seq) : str(p, "id");
		Map<String, Object> g = map("id", id, "name", p.get("name"),
			"members", p.get("members") != null ? p.get("members") : new ArrayList<>());
		groups(me.userid).put(id, g);
		server.push(me.userid, create ? "contactGroupCreated" : "contactGroupUpdated", g, conn);
		return id;
	}

	private Map<String, Object> createSession(User me, Map<String, Object> p) throws Exception {
		List<String> parties = new ArrayList<>();
		for (Object o : (List) p.get("parties")) {
			User u = user(String.valueOf(o));
			if (u == null) throw new Exception("InvalidParty");
			if (u != me && !parties.contains(u.userid)) parties.add(u.userid);
		}
		if (parties.isEmpty()) throw new Exception("InvalidParty");
		int status = p.get("status") != null ? (int) num(p, "status") : 0;
		boolean group = parties.size() > 1 || status >= 1 && status <= 3;
		Session s = group ? null : privateSession(me.userid, parties.get(0), false);
		if (s == null) {
			parties.add(0, me.userid);
			s = newSession(me.userid, parties, str(p, "name"), group);
			if (group) s.admins.add(me.userid);
			if (group) s.type = 3; // a group dialog (the client's DIALOG_TYPE_GROUP)
			if (p.get("properties") instanceof Map) s.properties.putAll((Map) p.get("properties"));
			if (group) push(s, me.userid, null, null, null);
		}
		s.closed.remove(me.userid);
		return view(s, me.userid);
	}

	/** A public chat: name, description, image and members, the creator its admin. */
	private Map<String, Object> createPublic(User me, Map<String, Object> p) throws Exception {
		List<String> parties = new ArrayList<>();
		parties.add(me.userid);
		if (p.get("members") instanceof Collection)
			for (Object o : (Collection) p.get("members")) {
				User u = user(String.valueOf(o));
				if (u == null) throw new Exception("InvalidParty");
				if (!parties.contains(u.userid)) parties.add(u.userid);
			}
		Session s = newSession(me.userid, parties, str(p, "name"), true);
		s.type = 2;
		s.description = str(p, "description");
		if (str(p, "image") != null) s.properties.put("imgfile", str(p, "image"));
		s.admins.add(me.userid);
		push(s, me.userid, null, null, null);
		return view(s, me.userid);
	}

	private Map<String, Object> getSession(User me, Map<String, Object> p) {
		Session s = null;
		if (p.get("userid") != null) s = privateSession(me.userid, str(p, "userid"), false);
		for (String k : new String[] {"sessionid", "groupid", "dialogid"})
			if (s == null && p.get(k) != null) s = sessions.get(str(p, k));
		if (s == null || !s.parties.contains(me.userid)) return map();
		// one session comes without its last message ("top", for the session lists): a client
		// that fetches the session of a message just pushed takes that message from the push
		Map<String, Object> v = view(s, me.userid);
		v.remove("top");
		return v;
	}

	private void updateSession(User me, Map<String, Object> p) throws Exception {
		Session s = session(me, str(p, "sessionid"));
		if (p.get("name") != null) s.name = str(p, "name");
		if (p.get("description") != null) s.description = str(p, "description");
		if (p.get("messagettl") != null) s.messagettl = (int) num(p, "messagettl");
		if (p.get("properties") instanceof Map) s.properties = new LinkedHashMap<>((Map) p.get("properties"));
		if (p.get("admins") != null) s.admins = strings(p.get("admins"));
		if (p.get("image") != null) s.properties.put("imgfile", p.get("image"));
		List<String> removed = new ArrayList<>();
		if (p.get("parties") != null) {
			removed.addAll(s.parties);
			s.parties = strings(p.get("parties"));
			if (!s.parties.contains(me.userid)) s.parties.add(0, me.userid);
			removed.removeAll(s.parties);
		}
		for (String u : strings(p.get("add")))
			if (users.containsKey(u) && !s.parties.contains(u)) s.parties.add(u);
		for (String u : strings(p.get("remove")))
			if (s.parties.remove(u)) removed.add(u);
		s.updated = System.currentTimeMillis();
		push(s, null, null, null, null);
		for (String u : removed) server.push(u, "sessionUpdated", map("id", s.id, "status", 4), null);
	}

	private void closeSession(User me, Object conn, Map<String, Object> p) throws Exception {
		Session s = session(me, str(p, "sessionid"));
		s.closed.add(me.userid);
		if (Boolean.TRUE.equals(p.get("delete"))) {
			for (Message m : s.messages) m.hidden.add(me.userid);
			server.push(me.userid, "sessionDeleted", map("id", s.id), conn);
		}
	}

	private List<Object> getMessages(User me, Map<String, Object> p) throws Exception {
		String sid = str(p, "sessionid") != null ? str(p, "sessionid") : str(p, "groupid");
		long since = num(p, "since"), till = num(p, "till");
		List<Object> list = new ArrayList<>();
		if (sid == null) { // everything newer than since in every session of the user
			for (Session s : sessions.values())
				if (s.parties.contains(me.userid))
					for (Message m : s.messages)
						if (m.time > since && !m.hidden.contains(me.userid)) list.add(view(m, me.userid));
			return list;
		}
		// one session, paging backwards: older than since, not older than till, the newest limit
		Session s = session(me, sid);
		for (Message m : s.messages)
			if ((since <= 0 || m.time < since) && m.time >= till && !m.hidden.contains(me.userid))
				list.add(view(m, me.userid));
		int limit = (int) num(p, "limit");
		return limit > 0 && list.size() > limit ? new ArrayList<>(list.subList(list.size() - limit, list.size())) : list;
	}

	private List<Object> messageStatus(User me, Map<String, Object> p) throws Exception {
		Message m = message(me, str(p, "messageid"));
		List<Object> list = new ArrayList<>();
		for (String u : sessions.get(m.sessionid).parties) {
			Long t = m.read.containsKey(u) ? m.read.get(u) : m.delivered.get(u);
			if (!u.equals(m.orig) && t != null) list.add(map("userid", u, "delivered", t));
		}
		return list;
	}

	private void sendMessage(User me, Object conn, Map<String, Object> p) throws Exception {
		Session s = session(me, str(p, "sessionid"));
		Message m = new Message();
		m.id = str(p, "id") != null ? str(p, "id") : newId();
		m.sessionid = s.id;
		m.orig = me.userid;
		Object content = p.get("content");
		m.content = content instanceof Map ? new JSONObject((Map) content).toString() : (String) content;
		m.type = p.get("type") != null ? (int) num(p, "type") : 1;
		m.code = (int) num(p, "code");
		m.lifetime = (int) num(p, "lifetime");
		m.replied = str(p, "replied");
		m.mentions = p.get("mentions");
		m.time = System.currentTimeMillis();
		s.messages.removeIf(old -> old.id.equals(m.id)); // a resend after a lost answer
		s.messages.add(m);
		s.updated = m.time;
		s.closed.clear();
		push(s, null, "message", m, conn);
	}

	private void messageDelivered(User me, Map<String, Object> p) {
		Object ids = p.get("messageid");
		long now = System.currentTimeMillis();
		Map<String, List<Object>> byOrig = new LinkedHashMap<>();
		String sid = null;
		for (String id : ids instanceof List ? strings(ids) : strings(List.of(String.valueOf(ids)))) {
			Message m = find(me, id);
			if (m == null || m.orig.equals(me.userid) || m.delivered.containsKey(me.userid)) continue;
			m.delivered.put(me.userid, now);
			byOrig.computeIfAbsent(m.orig, k -> new ArrayList<>()).add(id);
			sid = m.sessionid;
		}
		for (Map.Entry<String, List<Object>> e : byOrig.entrySet())
			server.push(e.getKey(), "delivery", map("messageid", ids instanceof List ? e.getValue() : ids,
				"sessionid", sid, "time", now, "userid", me.userid), null);
	}

	private void messageRead(User me, Object conn, Map<String, Object> p) throws Exception {
		Session s = session(me, str(p, "sessionid"));
		List<String> only = p.get("messages") != null ? strings(p.get("messages")) : null;
		long now = System.currentTimeMillis();
		Map<String, List<Object>> byOrig = new LinkedHashMap<>();
		List<Object> all = new ArrayList<>();
		for (Message m : s.messages) {
			if (m.orig.equals(me.userid) || m.read.containsKey(me.userid) || only != null && !only.contains(m.id)) continue;
			m.read.put(me.userid, now);
			byOrig.computeIfAbsent(m.orig, k -> new ArrayList<>()).add(m.id);
			all.add(m.id);
		}
		for (Map.Entry<String, List<Object>> e : byOrig.entrySet())
			server.push(e.getKey(), "read", map("sessionid", s.id, "time", now, "userid", me.userid, "messageids", e.getValue()), null);
		if (!all.isEmpty())
			server.push(me.userid, "read", map("sessionid", s.id, "time", now, "messageids", all), conn);
	}

	private void updateMessage(User me, Object conn, Map<String, Object> p) throws Exception {
		Message m = message(me, str(p, "id"));
		Map<String, Object> change = map("id", m.id, "sessionid", m.sessionid);
		if (p.get("content") != null && m.orig.equals(me.userid)) {
			m.content = str(p, "content");
			change.put("content", m.content);
			change.put("type", m.type);
		}
		if (p.get("code") != null) {
			m.code = (int) num(p, "code") & ~0x200;
			change.put("code", m.code);
		}
		push(sessions.get(m.sessionid), null, "messageUpdated", change, conn);
	}

	private void deleteMessage(User me, Object conn, Map<String, Object> p) throws Exception {
		Message m = message(me, str(p, "id"));
		if (!m.orig.equals(me.userid)) throw new Exception("InsuffiencePermissions");
		Session s = sessions.get(m.sessionid);
		s.messages.remove(m);
		s.updated = System.currentTimeMillis();
		push(s, null, "messageDeleted", map("id", m.id, "sessionid", s.id), conn);
	}

	/** deleteMessages / removeMessages: hides messages (or the whole session's) for this user only */
	private void removeMessages(User me, Object conn, Map<String, Object> p) throws Exception {
		List<String> ids = p.get("messages") != null ? strings(p.get("messages")) : null;
		String sid = str(p, "sessionid");
		for (Session s : sessions.values())
			if (s.parties.contains(me.userid) && (sid == null || s.id.equals(sid)))
				for (Message m : s.messages)
					if (ids == null || ids.contains(m.id)) m.hidden.add(me.userid);
		server.push(me.userid, "messageDeleted", ids != null ? map("id", ids, "sessionid", sid) : map("sessionid", sid), conn);
	}

	private List<Object> search(User me, String text, boolean calls) {
		String q = text == null ? "" : text.toLowerCase();
		List<Object> list = new ArrayList<>();
		for (Session s : sessions.values()) {
			if (!s.parties.contains(me.userid)) continue;
			String name = title(s, me.userid);
			for (Message m : s.messages) {
				if ((m.type == 8) != calls || m.hidden.contains(me.userid)) continue;
				if (!String.valueOf(m.content).toLowerCase().contains(q) && !name.toLowerCase().contains(q)) continue;
				Map<String, Object> r = view(m, me.userid);
				r.put("created", m.time);
				r.put("name", name);
				list.add(r);
			}
		}
		return list;
	}

	private void setState(User me, Object conn, Map<String, Object> p) {
		me.state = (int) num(p, "state");
		me.note = str(p, "note");
		me.stime = System.currentTimeMillis();
		for (User u : users.values())
			if (u != me) server.push(u.userid, "state", state(me), null);
		// every connection of the user hears it, the sender too: the client takes its own state from this
		server.push(me.userid, "state", map("userid", me.userid, "state", me.state, "note", me.note), null);
	}

	/** called by the server when a user's first connection registers or the last one goes */
	synchronized void online(String userid, boolean online) {
		User u = users.get(userid);
		if (u == null || (u.state > 0) == online) return;
		u.state = online ? 1 : 0;
		u.stime = System.currentTimeMillis();
		for (User o : users.values())
			if (o != u) server.push(o.userid, "state", state(u), null);
	}

	private void setUserInfo(User me, Map<String, Object> p) {
		for (Map.Entry<String, Object> e : p.entrySet()) {
			String k = e.getKey();
			if (k.equals("settings") && e.getValue() instanceof Map) me.settings = new LinkedHashMap<>((Map) e.getValue());
			else if (k.equals("name")) me.name = (String) e.getValue();
			else if (k.equals("info") && e.getValue() instanceof Map) me.info = new LinkedHashMap<>((Map) e.getValue());
			else if (!isIdentity(k)) me.info.put(k, e.getValue());
		}
		// the display name follows the first and last name the profile editor sends (any case)
		Object fn = null, ln = null;
		for (Map.Entry<String, Object> e : p.entrySet()) {
			if (e.getKey().equalsIgnoreCase("FirstName")) fn = e.getValue();
			if (e.getKey().equalsIgnoreCase("LastName")) ln = e.getValue();
		}
		if (p.get("name") == null && (fn != null || ln != null)) {
			String n = ((fn != null ? fn : me.info.getOrDefault("FirstName", "")) + " "
				+ (ln != null ? ln : me.info.getOrDefault("LastName", ""))).trim();
			if (!n.isEmpty()) me.name = n;
		}
		me.updated = System.currentTimeMillis();
		for (User u : users.values())
			if (u != me) server.push(u.userid, "contactUpdated", contact(u, me), null);
	}

	private Integer initCall(User me, Map<String, Object> p) {
		User callee = user(str(p, "tonumber"));
		int code = callee != null && server.isRegistered(callee.userid) && server.isRegistered(me.userid) ? 200 : 480;
		calls.add(map("caller", me.userid, "called", p.get("tonumber"), "start", System.currentTimeMillis(), "cause", code, "via", "initCall"));
		return code;
	}

	/** a call relayed by the server ended: kept as a call record and as a call message (type 8) */
	synchronized void callEnded(String caller, String callerNumber, String calledNumber, long start, long answered, int cause) {
		User from = user(caller), to = user(calledNumber);
		long duration = answered > 0 ? (System.currentTimeMillis() - answered) / 1000 : 0;
		Map<String, Object> record = map("caller", from != null && from.ext != null ? from.ext : callerNumber, "called", calledNumber, "duration", duration,
			"cause", cause, "start", start);
		calls.add(record);
		if (from == null || to == null || from == to) return;
		Session s = privateSession(from.userid, to.userid, true);
		Message m = new Message();
		m.id = newId();
		m.sessionid = s.id;
		m.orig = from.userid;
		m.type = 8;
		m.time = start;
		m.content = new JSONObject(record).toString();
		s.messages.add(m);
		s.messages.sort((x, y) -> Long.compare(x.time, y.time)); // the record is dated at the call's start
		s.updated = System.currentTimeMillis();
		push(s, null, "message", m, null);
	}

	// ---- commands over HTTP before sign-in ----

	synchronized Map<String, Object> preSignIn(String cmd, Map<String, Object> p) {
		String key = str(p, "phone") != null ? str(p, "phone") : str(p, "email") != null ? str(p, "email") : str(p, "login");
		switch (cmd) {
		case "findLogin": {
			User u = user(str(p, "login"));
			return u == null ? map("code", 1, "message", "NotFound") : map("code", 0, "userid", u.userid, "login", u.login, "name", u.name);
		}
		case "registrationRequest":
		case "codeRequest": {
			if (key == null) return map("code", 2, "message", "InvalidRequest");
			if (cmd.equals("codeRequest") && user(key) == null) return map("code", 1, "message", "NotFound");
			String code = String.format("%04d", random.nextInt(10000));
			codes.put(key, new String[] {code, str(p, "termid")});
			System.out.println("[stand-in] one-time code for " + key + ": " + code);
			return map("code", 0);
		}
		case "registrationComplete": {
			String[] c = key == null ? null : codes.get(key);
			if (c == null || !c[0].equals(str(p, "code"))) return map("code", 1, "message", "InvalidCode");
			codes.remove(key);
			User u = user(key);
			if (u == null) u = newUser(key);
			String termid = c[1] != null ? c[1] : str(p, "termid");
			String termpass = Long.toHexString(random.nextLong());
			if (termid != null) terminals.put(termid, new String[] {u.userid, termpass});
			Map<String, Object> r = profile(u);
			r.put("code", 0);
			r.put("termpass", termpass);
			return r;
		}
		case "resetPassword": {
			String[] c = key == null ? null : codes.get(key);
			User u = key == null ? null : user(key);
			if (u == null || c == null || !c[0].equals(str(p, "code"))) return map("code", 1, "message", "InvalidCode");
			codes.remove(key);
			u.password = str(p, "password") != null ? str(p, "password") : Long.toHexString(random.nextLong());
			return map("code", 0, "login", u.login, "password", u.password);
		}
		default:
			return map("code", 404, "message", "UnknownCommand " + cmd);
		}
	}

	private User newUser(String key) {
		User u = new User();
		String base = key.replaceAll("@.*", "").replaceAll("[^A-Za-z0-9]", "");
		u.userid = base;
		for (int i = 2; users.containsKey(u.userid); i++) u.userid = base + i;
		u.login = key;
		u.name = key;
		int ext = 100;
		for (User o : users.values()) ext = Math.max(ext, o.ext != null && o.ext.matches("\\d+") ? Integer.parseInt(o.ext) : 0);
		u.ext = String.valueOf(ext + 1);
		if (key.contains("@")) u.email = key; else u.phone = key;
		u.password = Long.toHexString(random.nextLong());
		u.secret = Long.toHexString(random.nextLong());
		u.updated = System.currentTimeMillis();
		users.put(u.userid, u);
		return u;
	}

	/** {userid, password} for a login, user id, extension, e-mail, phone or terminal id */
	synchronized String[] credentials(String name) {
		if (name == null) return null;
		String[] t = terminals.get(name);
		if (t != null) return t;
		User u = user(name);
		return u == null ? null : new String[] {u.userid, u.password};
	}

	synchronized String secret(String userid) {
		return users.get(userid).secret;
	}

	// ---- files ----

	synchronized void putFile(String userid, String name, byte[] data) {
		String key = name.contains("/") || name.startsWith(userid + "-") ? name : userid + "-" + name;
		files.put(key, data);
		if (name.equals("$AVATAR$")) {
			User me = users.get(userid);
			me.imgdate = System.currentTimeMillis();
			for (User u : users.values())
				if (u != me) server.push(u.userid, "imageChanged", map("userid", userid), null);
		}
	}

	synchronized byte[] getFile(String userid, String name) {
		if (files.containsKey(name)) return files.get(name);
		if (files.containsKey(userid + "-" + name)) return files.get(userid + "-" + name);
		for (Map.Entry<String, byte[]> e : files.entrySet()) // a file sent in a chat, named without its owner
			if (e.getKey().endsWith("-" + name)) return e.getValue();
		return null;
	}

	// ---- views: what the client reads ----

	private Map<String, Object> profile(User u) {
		Map<String, Object> m = new LinkedHashMap<>(u.profile);
		m.putAll(map("userid", u.userid, "login", u.login, "name", u.name, "ext", u.ext, "extension", u.ext,
			"info", new LinkedHashMap<>(u.info), "settings", new LinkedHashMap<>(u.settings), "state", u.state, "status", 4));
		if (u.note != null) m.put("note", u.note);
		if (u.imgdate > 0) m.put("imgdate", u.imgdate);
		return m;
	}

	/** a user of the directory as seen by viewer, with the viewer's own changes laid over */
	private Map<String, Object> contact(User viewer, User u) {
		Map<String, Object> m = map("id", "u-" + u.userid, "userid", u.userid, "name", u.name, "ext", u.ext,
			"extension", u.ext, "login", u.login, "kind", "user", "status", 4, "info", new LinkedHashMap<>(u.info));
		m.putAll(state(u));
		if (u.imgdate > 0) m.put("imgdate", u.imgdate);
		Map<String, Object> over = book(viewer.userid).get("u-" + u.userid);
		if (over != null)
			for (Map.Entry<String, Object> e : over.entrySet())
				if (e.getValue() != null && !"".equals(e.getValue()) && !e.getKey().equals("updated")) m.put(e.getKey(), e.getValue());
		return m;
	}

	private Map<String, Object> contactById(User viewer, String id) {
		if (id.startsWith("u-") && users.containsKey(id.substring(2))) return contact(viewer, users.get(id.substring(2)));
		Map<String, Object> c = new LinkedHashMap<>(book(viewer.userid).get(id));
		c.remove("updated");
		return c;
	}

	private List<Map<String, Object>> contacts(User viewer, long since) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (User u : users.values()) {
			Map<String, Object> over = book(viewer.userid).get("u-" + u.userid);
			if (u != viewer && (u.updated > since || over != null && num(over, "updated") > since)) list.add(contact(viewer, u));
		}
		for (Map<String, Object> c : book(viewer.userid).values())
			if (!str(c, "id").startsWith("u-") && num(c, "updated") > since) list.add(contactById(viewer, str(c, "id")));
		return list;
	}

	private List<Object> devices(User u, Object except) {
		List<Object> list = new ArrayList<>();
		for (String[] d : server.terminals(u.userid, except)) list.add(map("id", d[0], "state", 1, "ua", d[1]));
		return list;
	}

	private Map<String, Object> state(User u) {
		Map<String, Object> m = map("userid", u.userid, "state", u.state);
		if (u.note != null) m.put("note", u.note);
		if (u.stime > 0) m.put("stime", u.stime);
		return m;
	}

	private Map<String, Object> view(Session s, String viewer) {
		int status = s.closed.contains(viewer) ? 5 : !s.group ? 0 : viewer.equals(s.createdby) ? 3 : s.admins.contains(viewer) ? 1 : 2;
		Map<String, Object> m = map("id", s.id, "type", s.type, "status", status, "parties", new ArrayList<>(s.parties),
			"admins", new ArrayList<>(s.admins), "created", s.created, "updated", s.updated, "createdby", s.createdby,
			"properties", new LinkedHashMap<>(s.properties));
		if (s.group) m.put("dialogid", s.id);
		if (s.name != null) m.put("name", s.name);
		if (s.description != null) m.put("description", s.description);
		if (s.subject != null) m.put("subject", s.subject);
		if (s.messagettl != null) m.put("messagettl", s.messagettl);
		if (s.properties.get("imgfile") != null) m.put("imgfile", s.properties.get("imgfile"));
		int total = 0, unread = 0, missed = 0;
		Message top = null;
		for (Message msg : s.messages) {
			if (msg.hidden.contains(viewer)) continue;
			total++;
			int st = status(msg, viewer);
			if (st == 1) unread++;
			if (st == 12) missed++;
			top = msg;
		}
		m.put("tm", total);
		m.put("nm", unread);
		m.put("mc", missed);
		if (top != null) m.put("top", view(top, viewer));
		return m;
	}

	private Map<String, Object> view(Message msg, String viewer) {
		Map<String, Object> m = map("id", msg.id, "sessionid", msg.sessionid, "orig", msg.orig, "type", msg.type,
			"content", msg.content, "time", msg.time, "status", status(msg, viewer));
		if (msg.code != 0) m.put("code", msg.code);
		if (msg.lifetime > 0) m.put("lifetime", msg.lifetime);
		if (msg.replied != null) m.put("replied", msg.replied);
		if (msg.mentions != null) m.put("mentions", msg.mentions);
		long delivery = msg.read.getOrDefault(viewer, 0L);
		if (msg.orig.equals(viewer))
			for (Long t : msg.delivered.values()) delivery = Math.max(delivery, t);
		if (delivery > 0) m.put("delivery", delivery);
		return m;
	}

	/** outgoing 0 sent, 3 delivered, 4 read; incoming 1 new, 2 read; calls 6 made, 5 seen, 12 missed */
	private static int status(Message m, String viewer) {
		if (m.type == 8)
			return m.orig.equals(viewer) ? 6 : m.read.containsKey(viewer) || !m.content.contains("\"duration\":0") ? 5 : 12;
		if (!m.orig.equals(viewer)) return m.read.containsKey(viewer) ? 2 : 1;
		return m.read.size() > 0 ? 4 : m.delivered.size() > 0 ? 3 : 0;
	}

	private String title(Session s, String viewer) {
		if (s.name != null && s.name.length() > 0) return s.name;
		StringBuilder sb = new StringBuilder();
		for (String p : s.parties)
			if (!p.equals(viewer)) sb.append(sb.length() > 0 ? ", " : "").append(users.get(p).name);
		return sb.toString();
	}

	/**
	 * Sends a push to every member of s but skip: a message (per member view), a sessionUpdated
	 * (command null) or the given params; the connection except does not get it.
	 */
	private void push(Session s, String skip, String command, Object what, Object except) {
		for (String u : s.parties) {
			if (u.equals(skip)) continue;
			if (command == null) server.push(u, "sessionUpdated", view(s, u), except);
			else server.push(u, command, what instanceof Message ? view((Message) what, u) : (Map) what, except);
		}
	}

	// ---- lookups ----

	/** a user by user id, login, extension, e-mail or phone */
	synchronized User user(String key) {
		if (key == null) return null;
		if (users.containsKey(key)) return users.get(key);
		for (User u : users.values())
			if (key.equals(u.login) || key.equals(u.ext) || key.equalsIgnoreCase(u.email) || key.equals(u.phone)) return u;
		return null;
	}

	private Session session(User me, String id) throws Exception {
		Session s = id == null ? null : sessions.get(id);
		if (s == null || !s.parties.contains(me.userid)) throw new Exception("InvalidSession");
		return s;
	}

	private Message find(User me, String id) {
		for (Session s : sessions.values())
			if (s.parties.contains(me.userid))
				for (Message m : s.messages)
					if (m.id.equals(id)) return m;
		return null;
	}

	private Message message(User me, String id) throws Exception {
		Message m = find(me, id);
		if (m == null) throw new Exception("NotFound");
		return m;
	}

	private Session privateSession(String a, String b, boolean create) {
		for (Session s : sessions.values())
			if (!s.group && s.parties.contains(a) && s.parties.contains(b)) return s;
		return create ? newSession(a, List.of(a, b), null, false) : null;
	}

	private Session newSession(String creator, List parties, String name, boolean group) {
		Session s = new Session();
		s.id = "s" + (++seq);
		s.createdby = creator;
		s.parties = strings(parties);
		s.name = name;
		s.group = group;
		s.created = s.updated = System.currentTimeMillis();
		sessions.put(s.id, s);
		return s;
	}

	private Map<String, Object> overlay(User me, String userid) {
		return book(me.userid).computeIfAbsent("u-" + userid, k -> map("id", k, "userid", userid));
	}

	private Map<String, Map<String, Object>> book(String owner) {
		return books.computeIfAbsent(owner, k -> new LinkedHashMap<>());
	}

	private Map<String, Map<String, Object>> groups(String owner) {
		return groups.computeIfAbsent(owner, k -> new LinkedHashMap<>());
	}

	private String newId() {
		return Long.toHexString(System.currentTimeMillis()) + "-" + (++seq);
	}

	private static boolean isIdentity(String k) {
		return k.equals("userid") || k.equals("login") || k.equals("id") || k.equals("ext") || k.equals("extension")
			|| k.equals("password") || k.equals("state") || k.equals("status");
	}

	// ---- small helpers: maps, params and JSON ----

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static String str(Map<String, Object> p, String k) {
		Object v = p.get(k);
		return v == null ? null : v.toString();
	}

	static long num(Map<String, Object> p, String k) {
		Object v = p.get(k);
		return v instanceof Number ? ((Number) v).longValue() : v instanceof String ? Long.parseLong((String) v) : 0;
	}

	static List<String> strings(Object list) {
		List<String> r = new ArrayList<>();
		if (list instanceof Collection)
			for (Object o : (Collection) list) r.add(String.valueOf(o));
		return r;
	}

	static List<Map<String, Object>> maps(Object list) {
		List<Map<String, Object>> r = new ArrayList<>();
		if (list instanceof List)
			for (Object o : (List) list) r.add((Map<String, Object>) o);
		return r;
	}

	/** org.json value -> Map, List, String, Integer/Long, Double, Boolean or null */
	static Object toJava(Object v) {
		if (v instanceof JSONObject) {
			JSONObject o = (JSONObject) v;
			Map<String, Object> m = new LinkedHashMap<>();
			for (Iterator<String> it = o.keys(); it.hasNext();) {
				String k = it.next();
				m.put(k, toJava(o.opt(k)));
			}
			return m;
		}
		if (v instanceof JSONArray) {
			List<Object> l = new ArrayList<>();
			for (int i = 0; i < ((JSONArray) v).length(); i++) l.add(toJava(((JSONArray) v).opt(i)));
			return l;
		}
		if (v == JSONObject.NULL) return null;
		if (v instanceof Number && !(v instanceof Double || v instanceof Float)) {
			long n = ((Number) v).longValue();
			return n == (int) n ? (Object) (int) n : (Object) n;
		}
		return v;
	}

	/** Map/List/array/scalar -> org.json value */
	static Object toJson(Object v) {
		if (v instanceof Map) {
			JSONObject o = new JSONObject();
			for (Map.Entry e : ((Map<?, ?>) v).entrySet()) {
				try {
					o.put(String.valueOf(e.getKey()), toJson(e.getValue()));
				} catch (Exception x) {
					throw new IllegalArgumentException(x);
				}
			}
			return o;
		}
		if (v instanceof Collection) {
			JSONArray a = new JSONArray();
			for (Object o : (Collection) v) a.put(toJson(o));
			return a;
		}
		return v == null ? JSONObject.NULL : v;
	}

	// ---- trunks (SIP accounts) and chats over them ----

	/** The trunks of seed.json: each becomes one of its owner's SIP accounts ("oid", "name", "state", "sms", ...). */
	private void seedTrunks(Map<String, Object> seed) {
		for (Map<String, Object> t : maps(seed.get("trunks"))) {
			Map<String, Object> trunk = new LinkedHashMap<>(t);
			String owner = (String) trunk.remove("owner");
			sipAccounts.computeIfAbsent(owner, k -> new ArrayList<>()).add(trunk);
		}
	}

	/**
	 * A chat with someone outside (a phone number reached over a trunk, status below 0): the
	 * parties that are users join it, the others (no user id) stay outside; it keeps the asked
	 * status and the properties (e.g. "trunkid") the client gives.
	 */
	private Map<String, Object> createExternalSession(User me, Map<String, Object> p) {
		List<String> parties = new ArrayList<>();
		parties.add(me.userid);
		for (Object o : (List) p.get("parties")) {
			User u = o == null ? null : user(String.valueOf(o));
			if (u != null && !parties.contains(u.userid)) parties.add(u.userid);
		}
		Session s = newSession(me.userid, parties, str(p, "name"), false);
		if (p.get("properties") instanceof Map) s.properties.putAll((Map) p.get("properties"));
		Map<String, Object> view = view(s, me.userid);
		view.put("status", (int) num(p, "status"));
		return view;
	}

	// ---- channels, number providers and their offers (nothing is ever bought here) ----

	/** owner userid -> the channels (e-mail and others) the user has, each with its "type" */
	final Map<String, List<Map<String, Object>>> channels = new HashMap<>();
	/** the number providers of seed.json: id, name, currency, terms, numbers on offer, packages */
	final Map<String, Map<String, Object>> providers = new LinkedHashMap<>();

	private void offers(Map<String, Object> seed) {
		for (Map<String, Object> c : maps(seed.get("channels"))) {
			Map<String, Object> channel = new LinkedHashMap<>(c);
			String owner = (String) channel.remove("owner");
			channel.put("oid", "ch" + (++seq));
			channels.computeIfAbsent(owner, k -> new ArrayList<>()).add(channel);
		}
		for (Map<String, Object> pr : maps(seed.get("providers")))
			providers.put(str(pr, "id"), new LinkedHashMap<>(pr));
	}

	/** getChannels with a type (the e-mail channels) or with skip/limit (all of them) */
	private List<Object> channels(User me, Map<String, Object> p) {
		List<Object> list = new ArrayList<>();
		for (Map<String, Object> c : channels.getOrDefault(me.userid, new ArrayList<>()))
			if (p.get("type") == null || str(p, "type").equalsIgnoreCase(str(c, "type"))) list.add(new LinkedHashMap<>(c));
		int skip = (int) Math.min(num(p, "skip"), list.size());
		int limit = p.get("limit") != null ? (int) num(p, "limit") : list.size();
		return new ArrayList<>(list.subList(skip, Math.min(list.size(), skip + limit)));
	}

	/** the providers as loadObjects and getProviders name them: id and name */
	private List<Object> providerList() {
		List<Object> list = new ArrayList<>();
		for (Map<String, Object> pr : providers.values()) list.add(map("id", pr.get("id"), "name", pr.get("name")));
		return list;
	}

	private Map<String, Object> provider(Map<String, Object> p) throws Exception {
		Map<String, Object> pr = providers.get(str(p, "provider"));
		if (pr == null) throw new Exception("InvalidProvider");
		return pr;
	}

	private Map<String, Object> offer(Map<String, Object> pr) {
		return map("id", pr.get("id"), "name", pr.get("name"), "terms_text", pr.get("terms_text"), "terms_url", pr.get("terms_url"),
			"numbers", freeNumbers(pr), "packages", new ArrayList<Object>(maps(pr.get("packages"))));
	}

	/** the provider's numbers that no user has connected as a SIP account */
	private List<Object> freeNumbers(Map<String, Object> pr) {
		List<Object> list = new ArrayList<>();
		for (String n : strings(pr.get("numbers")))
			if (owner(n) == null) list.add(n);
		return list;
	}

	private Map<String, Object> owner(String number) {
		for (List<Map<String, Object>> l : sipAccounts.values())
			for (Map<String, Object> t : l)
				if (number.equals(t.get("phone"))) return t;
		return null;
	}

	/** a number would be bought here: the stand-in takes no payment, so it is refused and stays unpaid */
	private Map<String, Object> getPhoneNumber(Map<String, Object> pr, Map<String, Object> p) {
		if (!freeNumbers(pr).contains(str(p, "phone_number"))) return map("code", "2", "text", "NumberNotAvailable");
		for (Map<String, Object> pack : maps(pr.get("packages")))
			if (String.valueOf(pack.get("id")).equals(str(p, "package_id")))
				return map("code", "3", "text", "Unpaid: the stand-in takes no payment, nothing was bought");
		return map("code", "4", "text", "InvalidPackage");
	}

	/**
	 * Connects a number the user already has: without a code a one-time code is sent to the number
	 * (printed, as for registration); with the right code the number becomes the user's SIP account.
	 * A number the provider offers for sale is refused: it can only be bought.
	 */
	private Map<String, Object> connectPhoneNumber(User me, Map<String, Object> pr, Map<String, Object> p) {
		String number = str(p, "phone_number");
		if (number == null || number.isEmpty()) return map("code", "2", "text", "InvalidNumber");
		if (freeNumbers(pr).contains(number)) return map("code", "2", "text", "NumberInUse");
		if (str(p, "code") == null) {
			String code = String.format("%04d", random.nextInt(10000));
			codes.put(number, new String[] {code, null});
			System.out.println("[stand-in] one-time code for " + number + ": " + code);
			return map("phone_number", number);
		}
		String[] c = codes.get(number);
		if (c == null || !c[0].equals(str(p, "code"))) return map("code", "1", "text", "InvalidCode");
		codes.remove(number);
		Map<String, Object> trunk = owner(number);
		if (trunk != null && !sipAccounts.getOrDefault(me.userid, new ArrayList<>()).contains(trunk)) return map("code", "2", "text", "NumberInUse");
		if (trunk == null) {
			trunk = map("oid", "sip-" + (++seq), "name", number, "phone", number, "provider", pr.get("id"), "state", 1, "balance", 0);
			sipAccounts.computeIfAbsent(me.userid, k -> new ArrayList<>()).add(trunk);
		}
		return map("code", "0", "oid", trunk.get("oid"));
	}

	/** the balance of a number the user connected; nothing is ever paid in, so it stays as it was */
	private Map<String, Object> balance(User me, Map<String, Object> p) throws Exception {
		for (Map<String, Object> t : sipAccounts.getOrDefault(me.userid, new ArrayList<>()))
			if (String.valueOf(t.get("phone")).equals(str(p, "phone_number")) && String.valueOf(t.get("provider")).equals(str(p, "provider")))
				return map("balance", t.get("balance") != null ? t.get("balance") : 0, "currency", provider(p).get("currency"));
		throw new Exception("NotFound");
	}

	// ---- conferences of calls: the owner's phone joins the calls, the stand-in keeps who is in ----

	/** conference id -> {id, owner, parties (user ids), media} */
	private final Map<String, Map<String, Object>> conferences = new LinkedHashMap<>();

	/** conferenceCreated {parties, owner, media}: the id of a new conference; its other parties are told */
	private String conferenceCreated(User me, Map<String, Object> p) {
		List<String> parties = new ArrayList<>();
		for (String u : strings(p.get("parties")))
			if (!parties.contains(u)) parties.add(u);
		if (!parties.contains(me.userid)) parties.add(0, me.userid);
		String id = "conf" + (++seq);
		Map<String, Object> conf = map("id", id, "owner", me.userid, "parties", parties, "media", p.get("media"));
		conferences.put(id, conf);
		for (String u : parties)
			if (!u.equals(me.userid)) server.push(u, "conferenceCreated", conf, null);
		return id;
	}

	private Map<String, Object> conference(User me, String id) throws Exception {
		Map<String, Object> conf = id == null ? null : conferences.get(id);
		if (conf == null || !((List) conf.get("parties")).contains(me.userid)) throw new Exception("InvalidConference");
		return conf;
	}

	/**
	 * A party joined (event 1) or left (2, 3) the conference: every party but the one telling
	 * (null: every party, the one who left too) gets conferenceUpdated {id, party, event}
	 */
	private void conferenceUpdated(User me, String id, String party, int event, String teller) throws Exception {
		Map<String, Object> conf = conference(me, id);
		List<String> parties = (List<String>) conf.get("parties");
		User u = user(party);
		if (u != null) party = u.userid;
		List<String> told = new ArrayList<>(parties);
		if (event == 1 && !parties.contains(party)) {
			parties.add(party);
			told.add(party);
		} else if (event != 1) {
			parties.remove(party);
		}
		for (String to : told)
			if (!to.equals(teller)) server.push(to, "conferenceUpdated", map("id", id, "party", party, "event", event), null);
	}

	/** conferenceDeleted {id}: the conference ends; its other parties get conferenceDeleted {id, owner} */
	private void conferenceDeleted(User me, Map<String, Object> p) throws Exception {
		Map<String, Object> conf = conference(me, str(p, "id"));
		conferences.remove(str(p, "id"));
		for (String u : (List<String>) conf.get("parties"))
			if (!u.equals(me.userid)) server.push(u, "conferenceDeleted", map("id", conf.get("id"), "owner", conf.get("owner")), null);
	}

	/** the user's call is recorded or no longer (setRecordingState rec): his devices are told (voiceRecording) */
	private void setRecordingState(User me, Map<String, Object> p) {
		server.push(me.userid, "voiceRecording", map("rec", Boolean.TRUE.equals(p.get("rec"))), null);
	}
}
