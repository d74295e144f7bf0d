package smile.cti.client;
import java.io.File;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.Vector;
import smile.util.ConnectionInfo;
import smile.util.ResourceStore;
import smile.util.Utils;

public abstract class ServiceManager {

    private ContactInfo myInfo;

    public static final SimpleDateFormat DAYTIME_FORMAT = new SimpleDateFormat("HH:mm");

    private String userlogin;
    protected ClientConnector client;
    protected ServerConnector server;
    protected FileLoader fileLoader;
    private Map localProperties;
    private KeyStore keyStore;
    private File filedir;
    private Map timerTasks;

    class MyTimerTask extends TimerTask {
        private String key;
        MyTimerTask(String key) {
            this.key = key;
        }
        public void run() {
            // "Autoanswer On" enables mode 1 only while the "Autoanswer" property is absent or
            // true. "Autoanswer Off" always sets mode 0.
            if (key.equals("Autoanswer On")) {
                Boolean b = (Boolean)localProperties.get("Autoanswer");
                if (b == null || b.booleanValue()) {
                    server.setAutoanswerMode(1);
                }
            } else if (key.equals("Autoanswer Off")) {
                server.setAutoanswerMode(0);
            }
        }
    }

    /**
     * Cancels any task already under key, so each key has at most one schedule; a null obj only
     * cancels. obj is either a Number in the same millisecond scale that DAYTIME_FORMAT.parse
     * returns, or an "HH:mm" string. The first run comes at the next such time of day, and then it
     * repeats every 24 hours.
     */
    private void setTimerTask(String key, Object obj) {
        TimerTask task = (TimerTask)timerTasks.remove(key);
        if (task != null) {
            task.cancel();
        }
        if (obj != null) {
            try {
                task = new MyTimerTask(key);
                long time = 0;
                if (obj instanceof Number) {
                    time = ((Number)obj).longValue();
                } else {
                    time = DAYTIME_FORMAT.parse((String)obj).getTime();
                }
                // The current time goes through format and parse so that both values share parse's
                // epoch day and time zone and the seconds are dropped. Their difference is then
                // the time left until the target. Example: target "07:30" at 22:15 gives
                // -53,100,000 ms, and adding a day makes it 33,300,000 ms (9h15m). A target equal
                // to the current minute gives 0, so the task runs at once.
                time -= DAYTIME_FORMAT.parse(DAYTIME_FORMAT.format(new Date())).getTime();
                if (time < 0) {
                    time += 24*60*60*1000; // next day
                }
                Utils.getTimer().schedule(task, time, 24*60*60*1000); // per day
                timerTasks.put(key, task);
            } catch (ParseException e) {
                // By this point the old task is already cancelled. The bad value is dropped from
                // localProperties and the parse failure is rethrown as IllegalArgumentException.
                localProperties.remove(key);
                throw new IllegalArgumentException(e.getLocalizedMessage());
            }
        }
    }

    public Object getBillingInfo(Map map) throws Exception {
        return sendCustomCommand("billingExtension", map);
    }

    public void sendDeviceInfo(Map map) throws Exception {
        sendIndication("deviceInfo", map);
    }

    public void sendCustomInfo(Map map) throws Exception {
        sendIndication("customExtension", map);
    }

    public Object getCustomInfo(Map map) throws Exception {
        return sendCustomCommand("customExtension", map);
    }

    private Object sendCustomCommand(String command, Map map) throws Exception {
        return sendCommand(command, map);
    }

    protected Map getProfile(Map map) throws Exception {
        return (Map)sendCommand("getProfile", map);
    }

    private Map<String, Map> contactgroups;
    protected void initContactGroups(List list) {
        for (Map m : (List<Map>)list) {
            setContactGroup(m);
        }
    }

    /**
     * A map without a name deletes the group with that id. The listener is told after every single
     * map.
     */
    private void setContactGroup(Map map) {
        String id = (String)map.get("id");
        if (map.get("name") != null) {
            contactgroups.put(id, map);
        } else {
            contactgroups.remove(id);
        }
        client.contactGroupsListChanged();
    }

    protected Collection getContactGroupNames() {
        Collection names = new HashSet();
        for (Map map : contactgroups.values()) {
            String name = (String)map.get("name");
            if (name != null) {
                names.add(name);
            }
        }
        return names;
    }

    protected void initContacts(List list) {
        for (Map m : (List<Map>)list) {
            contactChanged(m, false);
        }
    }

    /**
     * Returns the group's own members list when it has one, so changes made by the caller change
     * the group. Otherwise it returns a new empty list that is not stored.
     */
    protected List getContactGroupList(String name) {
        for (Map m : contactgroups.values()) {
            if (name.equals(m.get("name"))) {
                List list = (List)m.get("members");
                return (list == null) ? new ArrayList() : list;
            }
        }
        return new ArrayList();
    }

    /**
     * Only the first group with a matching name is changed, and an id already present is not added
     * again.
     */
    protected void addToGroup(ContactInfo contact, String name) {
        String id = contact.getUserID();
        for (Map m : contactgroups.values()) {
            if (name.equals(m.get("name"))) {
                List list = (List)m.get("members");
                if (!list.contains(id)) {
                    list.add(id);
                }
                break;
            }
        }
    }

    protected void removeFromGroup(ContactInfo contact, String name) {
        for (Map m : contactgroups.values()) {
            if (name.equals(m.get("name"))) {
                List list = (List)m.get("members");
                list.remove(contact.getUserID());
                break;
            }
        }
    }

    public String getContactGroupId(String name) {
        for (Map m : contactgroups.values()) {
            if (name.equals(m.get("name"))) {
                return (String)m.get("id");
            }
        }
        return null;
    }

    private Map<String, ContactInfo> contacts;
    /**
     * A skip of -1 or a limit of 0 or less leaves that key out of the request. Known contacts are
     * updated in place and returned as the same instances. Their status -1 is raised to 0, and new
     * contacts start at 0.
     */
    public List<ContactInfo> findContacts(String query, int skip, int limit)
            throws Exception {
        List<ContactInfo> contactslist = new Vector<ContactInfo>();
        Map map = new HashMap();
        map.put("user", query);
        if (skip != -1) {
            map.put("skip", Integer.valueOf(skip));
        }
        if (limit > 0) {
            map.put("limit", Integer.valueOf(limit));
        }
        List list = (List)sendCommand("findContact", map);

        for (int i = 0; i < list.size(); i++) {
            map = (Map)list.get(i);
            ContactInfo contact = new ContactInfo(map);
            ContactInfo other = findContactByUserId(contact.getUserID());
            if (other != null) {
                other.updateProperties(contact.getProperties());
                if (other.getStatus() == -1) {
                    other.setStatus(0);
                }
                contact = other;
            } else {
                contact.setStatus(0);
            }

            contactslist.add(contact);
            Object b = contact.getSettings().get("showavatar");
            // The avatar is loaded unless showavatar is exactly Boolean.FALSE, so a missing
            // setting means show.
            if (!Boolean.FALSE.equals(b)) {
                loadAvatar(contact);
            }
        }
        return contactslist;
    }

    public ContactInfo getContact(String contactId, String typeId)
            throws Exception {
        Map map = new HashMap();
        map.put("id", contactId);
        map.put("owner", typeId);
        map.put("country", client.getCountryCode());

        map = (Map)sendCommand("getContact", map);
        return addContactInfo(new ContactInfo(map), true);
    }

    public void sendContact(ContactInfo contact, SessionInfo session, int exid)
            throws Exception {
        String id = contact.getGlobalId();
        if (id == null) { // if CID unknown - create global CID
            id = createContact(contact, false);
        }
        MessageInfo msg = new MessageInfo();
        msg.setContent(contact.toString() + " <" + id + ">", 10);
        if (exid > 0) {
            msg.setCode(exid);
        }
        sendMessage(msg, session);
    }

    /**
     * The server command runs first, so if it throws, no local credential changes. The connection
     * password changes only when the auth name differs from the terminal id.
     */
    public void changePassword(String currentPassword, String newPassword)
            throws Exception {
        Map map = new HashMap();
        map.put("password", newPassword);
        map.put("oldpass", currentPassword);
        sendCommand("setUserPassword", map);
        ConnectionInfo info = server.getConnectionInfo();
        if (!info.getAuthName().equals(client.getTerminalId())) {
            info.setPassword(newPassword);
        }
        if (currentPassword.equals(fileLoader.getPassword())) {
            fileLoader.setPassword(newPassword);
        }
        Map passwords = (Map)localProperties.get("passwords");
        if (passwords != null) {
            passwords.remove(currentPassword);
            passwords.put(userlogin, hash(newPassword));
        }
        if (keyStore != null) {
            // The key store is saved again under the new password.
            saveKeystore(new File(filedir, ".k"), newPassword.toCharArray());
        }
    }

    public void addUserContact(Map contact) throws Exception {
        Map result = (Map)sendCommand("addUserContact", contact);
        // A nonzero code becomes an exception carrying the server's message.
        int c = ((Integer)result.get("code")).intValue();
        if (c != 0) {
            throw new Exception((String)result.get("message"));
        }
    }

    public void updateUserContact(Map contact) throws Exception {
        sendIndication("updateUserContact", contact);
    }

    public void removeUserContact(Map contact) throws Exception {
        sendIndication("removeUserContact", contact);
    }

    public void updatePersonalInfo(Map map) throws Exception {
        // "file" is taken out before sending, so the File never goes in the indication. An
        // otherwise empty map sends no indication.
        File file = (File)map.remove("file");
        // setUserInfo IND
        toLog("setUserInfo " + map);
        if (!map.isEmpty()) {
            sendIndication("setUserInfo", map);
            myInfo.updateUserDetails(map);
        }
        if (file != null) {
            putFile("$AVATAR$", file);
            setAvatar(myInfo, file);
        }
        saveObjects();
    }

    public void setUserProperties(Map map) throws Exception {
        // setUserProperties IND
        sendIndication("setUserProperties", map);
    }

    public List<Map> getDevices() throws Exception {
        List<Map> list = new Vector<Map>();
        List gList = (List)sendCommand("getDevices", new HashMap());
        for (int i = 0; i < gList.size(); i++) {
            list.add((Map) gList.get(i));
        }
        return list;
    }

    public Map getUserInfo(String tid) throws Exception {
        Map map = new HashMap();
        map.put("userid", tid);
        map = (Map)sendCommand("getUserInfo", map);
        return map;
    }

    /**
     * The lookup key is chosen in this order. First the global id, used when the contact is not a
     * slot and either has no serviceid or has a user id. Then the user id. Last the full details,
     * with a freshly computed hash.
     */
    public ContactInfo getContactInfo(ContactInfo contact) throws Exception {
        Map map = new HashMap();

        String id = contact.getGlobalId();
        if (id != null && id.length() > 0 && !contact.isSlot() &&
            (contact.getProperty("serviceid") == null || contact.getUserID() != null)) {

            map.put("id", id);
        } else {
            id = contact.getUserID();
            if (id != null && id.length() > 0) {
                map.put("userid", id);
            } else {
                contact.setHash();

                String name = contact.getName();
                if (name != null && name.length() > 0) {
                    map.put("name", name);
                }
                Map usinfo = contact.getCustomDetailsMap();
                // Custom details take priority, and user details are sent only when there are no
                // custom details.
                if (usinfo.isEmpty()) {
                    usinfo = contact.getUserDetailsMap();
                }
                map.put("extid", contact.getLocalId());
                map.put("usinfo", usinfo);
                map.put("country", client.getCountryCode());
                map.put("status", Integer.valueOf(contact.getStatus()));
                map.put("hash", contact.getHash());
            }
        }

        map = (Map)sendCommand("getContact", map);
        // An empty reply returns the caller's contact unchanged and caches nothing.
        if (map.isEmpty()) {
            return contact;
        } else {
            ContactInfo info = new ContactInfo(map);
            // For a non-slot contact the server copy keeps the local id, merges the caller's data
            // and falls back to the local name when the server name is empty.
            if (!contact.isSlot()) {
                info.setLocalId(contact.getLocalId());
                info.update(contact);

                if ("".equals(info.getName()) && !"".equals(contact.getName())) {
                    info.setName(contact.getName());
                }
            }
            return addContactInfo(info, true);
        }
    }

    public void updateContactStatus(ContactInfo contact, int status)
            throws Exception {
        Map map = new HashMap();
        map.put("id", contact.getGlobalId());
        map.put("userid", contact.getUserID());

        String name = contact.getName();
        if (!"".equals(name)) {
            map.put("name", name);
        }
        map.put("status", Integer.valueOf(status));
        sendIndication("updateContact", map);

        contact.setStatus(status);
        saveObjects();
    }

    /**
     * Only contacts with a global id are sent to the server, and nothing is sent when there are
     * none. The local status still changes for every cached contact.
     */
    public void updateContactsStatus(Collection<ContactInfo> contacts, int status)
            throws Exception {
        Map map = new HashMap();
        Set set = new HashSet();
        for (ContactInfo contact : contacts) {
            String gid = contact.getGlobalId();
            if (gid != null) {
                set.add(gid);
            }
        }
        if (!set.isEmpty()) {
            map.put("ids", set);
            map.put("status", Integer.valueOf(status));
            sendIndication("updateContacts", map);
        }
        for (ContactInfo contact : contacts) {
            ContactInfo c = this.contacts.get(contact.getId());
            if (c != null) {
                c.setStatus(status);
            }
        }
        saveObjects();
    }

    public List<ContactInfo> findContacts(Map map) throws Exception {
        List<ContactInfo> contactslist = new Vector<ContactInfo>();
        List list = (List)sendCommand("findContacts", map);
        for (int i = 0; i < list.size(); i++) {
            map = (Map)list.get(i);
            String userid = (String)map.get("userid");
            ContactInfo contact = findContactByUserId(userid);
            if (contact != null) {
                contact.updateProperties(map);
            } else {
                contact = new ContactInfo(map);
            }
            contactslist.add(contact);
        }
        return contactslist;
    }

    /**
     * "#a # b" gives the tags ["a", "b"]. Input with no tags returns an empty list without any
     * request. If the server search fails, the error is logged and the cached contacts are matched
     * locally.
     */
    public List<ContactInfo> findContactsByTag(String tags) {
        List<String> tagslist = new Vector<String>();
        String[] s = tags.split("#");
        for (int i = 0; i < s.length; i++) {
            String tag = s[i].trim();
            if (tag.length() > 0) {
                tagslist.add(tag);
            }
        }
        if (tagslist.isEmpty()) {
            return new ArrayList<ContactInfo>();
        }
        try {
            Map map = new HashMap();
            map.put("tags", tagslist);
            return findContacts(map);
        } catch (Exception e) {
            ResourceStore.error("findContactsByTag " + tags, e);
        }
        List<ContactInfo> results = new ArrayList<ContactInfo>();
        for (Iterator<ContactInfo> it = contactsIterator(); it.hasNext();) {
            ContactInfo contact = it.next();
            if (contact.hasTag(tagslist)) {
                results.add(contact);
            }
        }
        return results;
    }

    public ContactInfo mergeContacts(ContactInfo contact1, ContactInfo contact2)
            throws Exception {
        Map map = new HashMap();
        map.put("cid1", contact1.getUserID());
        map.put("cid2", contact2.getUserID());
        map = (Map)sendCommand("mergeContacts", map);
        ContactInfo contact = findContactByUserId((String)map.get("userid"));
        setServiceContact(contact);
        return contact;
    }

    /**
     * The contact goes into the cache by local id before the server call, so it stays cached even
     * if createContact fails. The global id returned by the server is stored on the contact.
     */
    public String createContact(ContactInfo contact, boolean permanent)
            throws Exception {
        String id = contact.getLocalId();
        if (null != id) {
            synchronized (contacts) {
                contacts.put(id, contact);
            }
        }
        Map map = new HashMap();
        map.put("id", contact.getGlobalId());
        map.put("name", contact.getName());
        map.put("extid", id);
        map.put("userid", contact.getUserID());
        map.put("usinfo", contact.getCustomDetailsMap());
        map.put("country", client.getCountryCode());
        map.put("hash", contact.setHash());
        map.put("status", Integer.valueOf(contact.getStatus()));
        map.put("shared", Boolean.valueOf(permanent));

        id = (String)sendCommand("createContact", map);
        contact.setGlobalId(id);
        return id;
    }

    public void updateContact(ContactInfo contact) throws Exception {
        Map map = new HashMap();
        map.put("id", contact.getGlobalId());
        map.put("userid", contact.getUserID());
        map.put("name", contact.getName());
        map.put("hash", contact.setHash());
        map.put("usinfo", contact.getCustomDetailsMap());
        int status = contact.getStatus();
        // Status 3 (blocked, as blockContact sets it) is sent as 4 for users and -1 otherwise, the
        // same values unblockContact uses. Saving a blocked contact therefore unblocks it.
        if (status == 3) {
            if (contact.isUser()) {
                status = 4;
            } else {
                status = -1;
            }
        }
        map.put("status", Integer.valueOf(status));
        contact.setUpdating(true);
        sendIndication("updateContact", map);
        contact.setUpdating(false);
        contact.setStatus(status);
    }

    public void shareContact(ContactInfo contact) throws Exception {
        Map map = new HashMap();
        map.put("id", contact.getGlobalId());
        map.put("userid", contact.getUserID());
        map.put("name", contact.getName());
        map.put("hash", contact.setHash());
        map.put("info", contact.getUserDetailsMap());
        map.put("usinfo", contact.getCustomDetailsMap());
        map.put("status", Integer.valueOf(contact.getStatus()));
        sendIndication("shareContact", map);
    }

    /**
     * The contact is always removed locally first. The server is told only when a global id is
     * known.
     */
    public void deleteContact(ContactInfo contact) throws Exception {
        removeContactInfo(contact);
        if (contact.getGlobalId() != null) {
            Map map = new HashMap();
            map.put("id", contact.getGlobalId());
            map.put("userid", contact.getUserID());
            sendIndication("deleteContact", map);
            deleteServiceContact(contact);
        }
    }

    public void blockContact(ContactInfo contact) throws Exception {
        Map map = new HashMap();
        int status = 3;
        map.put("id", contact.getGlobalId());
        map.put("userid", contact.getUserID());
        map.put("status", Integer.valueOf(status));
        sendIndication("updateContact", map);

        contact.setStatus(status);
        saveObjects();
    }

    public void unblockContact(ContactInfo contact) throws Exception {
        int status = contact.isUser() ?
                4 :
                    -1;

        Map map = new HashMap();
        map.put("id", contact.getGlobalId());
        map.put("userid", contact.getUserID());
        map.put("status", Integer.valueOf(status));
        sendIndication("updateContact", map);

        contact.setStatus(status);
        saveObjects();
    }

    /**
     * The request map becomes the stored group once the server id is added, so the members list
     * passed in is the one kept.
     */
    public String createContactGroup(String name, List members)
            throws Exception {
        Map map = new HashMap();
        map.put("name", name);
        map.put("members", members);
        String id = (String)sendCommand("createContactGroup", map);
        map.put("id", id);
        contactgroups.put(id, map);
        saveObjects();
        return id;
    }

    public void updateContactGroup(String id, String name, List list)
            throws Exception {
        Map map = new HashMap();
        map.put("id", id);
        map.put("name", name);
        map.put("members", list);
        sendIndication("updateContactGroup", map);
        contactgroups.put(id, map);
        saveObjects();
    }

    public void deleteContactGroup(String id) throws Exception {
        Map map = new HashMap();
        map.put("id", id);
        sendIndication("deleteContactGroup", map);
        contactgroups.remove(id);
        saveObjects();
    }

    public List<MessageInfo> getMessageQueue(String query) {
        List<MessageInfo> messages = new ArrayList<MessageInfo>();
        for (Iterator<SessionInfo> it=sessionsIterator(); it.hasNext();) {
            SessionInfo session = it.next();
            if (!session.isChannel()) {
                continue;
            }
            // A null or empty query matches every channel. Otherwise the query must be a substring
            // of one space-separated word of session.toString().
            boolean f = query != null && query.length() > 0;
            if (f) {
                String toString = session.toString();
                f = false;
                String[] q = toString.split(" ");
                for (int j = 0; j < q.length; j++) {
                    if (q[j].contains(query)) {
                        f = true;
                        break;
                    }
                }
                if (!f) continue;
            }
            List mlist = session.getMessages();
            for (int j = 0; j < mlist.size(); j++) {
                MessageInfo msg = (MessageInfo)mlist.get(j);
                // Only messages whose code is exactly 32 are queued. Each one is stamped with its
                // session id.
                if (msg.getCode() == 32) {
                    msg.setSessionId(session.getSessionId());
                    messages.add(msg);
                }
            }
        }
        return messages;
    }

    public List<MessageInfo> getArcMessages(String query) {
        return getMessages(128, query);
    }

    private List<MessageInfo> getMessages(int exCode, String query) {
        List<MessageInfo> messages = new ArrayList<MessageInfo>();
        for (Iterator<SessionInfo> it=sessionsIterator(); it.hasNext();) {
            SessionInfo session = it.next();
            SessionInfo qSession = session;
            // Sessions whose status is below 1 are ignored.
            if (session.getStatus() < 1) {
                continue;
            }
            boolean f = query != null && query.length() > 0;
            if (f) {
                String toString = qSession.toString();
                f = false;
                String[] s = toString.split(" ");
                for (int j = 0; j < s.length; j++) {
                    if (s[j].contains(query)) {
                        f = true;
                        break;
                    }
                }
                if (!f) continue;
            }
            List mlist = session.getMessages();
            for (int j = 0; j < mlist.size(); j++) {
                MessageInfo msg = (MessageInfo)mlist.get(j);
                // Every bit of exCode must be set in the message code. With exCode 128, code 130
                // matches and code 2 does not.
                if ((exCode & msg.getCode()) == exCode) {
                    msg.setSessionId(qSession.getSessionId());
                    messages.add(msg);
                }
            }
        }
        return messages;
    }

    protected List<SessionInfo> getChannelSessions(String s) {
        List<SessionInfo> list = new ArrayList<SessionInfo>();
        for (Iterator<SessionInfo> it=sessionsIterator(); it.hasNext();) {
            SessionInfo session = it.next();
            if (!session.isChannel())
                continue;
            // by s
            if (s != null && s.length() > 0 &&
                    !session.toString().contains(s)) {
                continue;
            }
            list.add(session);
        }
        return list;
    }

    /**
     * s must not be null because it is lowercased first. A match means s is empty or starts the
     * session string or one of its space-separated words.
     */
    protected List<SessionInfo> getExternalSessions(int mode, String s) {
        s = s.toLowerCase();
        List<SessionInfo> list = new ArrayList<SessionInfo>();
        for (Iterator<SessionInfo> it=sessionsIterator(); it.hasNext();) {
            SessionInfo session = it.next();
            // Sessions with no loaded messages and a zero message count are never listed.
            if (session.getMessages().isEmpty() && session.getMessagesCount() == 0) {
                continue;
            }
            String toString = session.toString().toLowerCase();
            int sessionStatus = session.getStatus();
            MessageInfo msg;
            // Mode 0 lists sessions with status -4 and -3 whole, while mode 1 lists only -4 whole.
            // A -3 session that is not listed whole is added as a clone that holds only its last
            // message for this mode.
            if ((mode == 0 && (sessionStatus == -4 ||
                               sessionStatus == -3)
                ||
                 mode == 1 && sessionStatus == -4) &&
                    (s.length() == 0 ||
                    toString.startsWith(s) ||
                    toString.contains(" " + s)))
            {
                list.add(session);
            }

            else if (sessionStatus == -3 &&
                    (s.length() == 0 ||
                    toString.startsWith(s) ||
                    toString.contains(" " + s)) &&
                    (msg = session.getLastMessage(mode)) != null)
            {
                try {
                    SessionInfo clone = (SessionInfo)session.clone();
                    List<MessageInfo> msglist = new ArrayList<MessageInfo>();
                    msglist.add(msg);
                    clone.setMessages(msglist);
                    list.add(clone);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    /**
     * A query ending in its only space is trimmed, so "bob " becomes "bob". "bob work" becomes
     * owner prefix "bob" plus title prefix "work". A leading space (k == 0) leaves the whole query
     * as it is. query must not be null.
     */
    public List<SessionInfo> getChats(String query) {
        String qowner = null;
        if (query.length() > 0) {
            query = query.toLowerCase();
            int k = query.indexOf(' ');
            if (k == query.length()-1) {
                query = query.substring(0 , k);
            } else if (k > 0) {
                qowner = query.substring(0, k);
                query = query.substring(k+1);
            }
        }
        List<SessionInfo> list = new ArrayList<SessionInfo>();
        for (Iterator<SessionInfo> it=sessionsIterator(); it.hasNext();) {
            SessionInfo session = it.next();
            // Sessions with status 10 are skipped. A session with no last chat message is kept
            // only if it is a group.
            if (session.getStatus() == 10) {
                continue;
            }
            MessageInfo msg = session.getLastChatMessage();
            if (msg == null && !session.isGroup()) {
                continue;
            }
            String toString = session.toString().toLowerCase();
            boolean filter = false;
            if (qowner != null) {
                // In owner mode the session string is split at its first space. The part before
                // must start with the owner and the part after with the title.
                int k = toString.indexOf(' ');
                if (k != -1) {
                    String qsowner = toString.substring(0, k);
                    String qstitle = toString.substring(k+1);
                    filter = qsowner.startsWith(qowner) &&
                            qstitle.startsWith(query);
                }
            }
            else if (query.length() == 0 ||
                    toString.startsWith(query) ||
                    toString.contains(" " + query)) {

                filter = true;
            }
            if (filter) {
                try {
                    // Clones are returned, so setMessages and setCompareType never touch the
                    // stored sessions.
                    SessionInfo clone = (SessionInfo)session.clone();
                    if (msg != null) {
                        List<MessageInfo> msglist = new ArrayList<MessageInfo>();
                        msglist.add(msg);
                        clone.setMessages(msglist);
                    }
                    list.add(clone);
                    clone.setCompareType(1);
                } catch (Exception e) {
                    toLog(e);
                }
            }
        }
        return list;
    }
}
