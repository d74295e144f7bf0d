package smile.cti.client;
import com.smile.telephony.ToneGenerator;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import smile.util.ConnectionInfo;
import smile.util.ResourceStore;

public abstract class ServiceManager {
    private Map<String, Map> contactgroups;
    private Map<String, ContactInfo> contacts;
    protected ClientConnector client;
    protected FileLoader fileLoader;
    private Map<String, SessionInfo> sessions;
    protected ServerConnector server;
    private Map<String, ContactInfo> numbers;
    private String userlogin;
    private long lastSavedTime = -1;
    private Map localProperties;
    private long lastSavedTimeBak;
    private ContactInfo myInfo;
    private Map serviceProperties;
    private boolean offline;
    private boolean online;
    private String serverAddr;
    private long deltaTime;
    private boolean startedOnline;
    private List providers;
    private char[] pass;


    public int signIn(String server, boolean saveAccount) throws Exception {
        if (server == null) {
            server = (String) localProperties.get("server");
        }
        if (server == null) return 0;
        if (online && hasActiveCalls() && !saveAccount) {
            return 2;
        }
        String login;
        char[] pass;
        char[] termpass = (char[]) localProperties.get("termpass");
        if (termpass != null) {
            login = client.getTerminalId();
            pass = termpass;
        } else {
            login = (String) localProperties.get("login");
            pass = (char[]) localProperties.get("password");
        }
        Boolean signout = (Boolean) localProperties.get("signout");
        toLog("signIn login=" + login + " password=" + pass + " signout=" + signout);
        if (login == null) return 0;
        if (pass == null) return 1;
        if (signout != null) return 1;
        serverAddr = server;
        userlogin = (String) localProperties.get("login");
        if (userlogin == null) userlogin = login;
        setUserDir(server, userlogin);
        if ((numbers == null) && (localProperties.get("encrypt_data") == null)) {
            if (!signIn(login, pass)) throw new Exception("Forbidden");
            new Thread() {
                public void run() {
                    loadObjects(null);
                }
            }.start();
        }
        boolean online = signIn(server, login, pass, (String) localProperties.get("proxy"), saveAccount);
        if (online) {
            if (startedOnline) return 2;
            // wait up to 10 seconds for the local copy to be loaded
            if (lastSavedTime == -1) {
                int i = 0;
                while (i++ < 50) {
                    Thread.sleep(200);
                    if (lastSavedTime != -1) break;
                }
            }
            if (localProperties.get("encrypt_data") == null && lastSavedTime > 0) {
                new Thread() {
                    public void run() {
                        try {
                            initOnline(true);
                        } catch (Exception ex) {
                            toLog(ex);
                            initOffline(pass);
                            client.initError("CommunicationError");
                        }
                    }
                }.start();
                return 3;
            }
            try {
                initOnline(true);
                return 2;
            } catch (Exception e) {
                toLog(e);
                unregister();
                return 1;
            }
        }
        if (!Boolean.FALSE.equals(localProperties.get("localcopy")) && localProperties.get("encrypt_data") == null) {
            if (!signIn(login, pass) || !initOffline(pass)) {
                throw new Exception("Forbidden");
            }
            return 2;
        }
        return 1;
    }

    public boolean logIn(String server, String login, char[] pass, String proxy, boolean firstEntry) throws Exception {
        String err;
        if (server == null) throw new Exception("InvalidServer");
        if (userlogin != null && (!userlogin.equals(login) || !server.equals(serverAddr))) {
            onExit(true, false);
            localProperties.remove("termpass");
            startedOnline = false;
            numbers = null;
            lastSavedTime = 0;
        }
        userlogin = login;
        serverAddr = server;
        setUserDir(server, userlogin);
        char[] termPass = (char[]) localProperties.get("termpass");
        String terminalId;
        if (termPass != null && new String(termPass).equals(new String(pass)) && login.equals(localProperties.get("login"))) {
            terminalId = client.getTerminalId();
        } else {
            terminalId = login;
        }
        if ("".equals(proxy)) proxy = null;
        if (signIn(server, terminalId, pass, proxy, true)) {
            saveCredentials(server, login, pass, proxy, firstEntry);
            try {
                initOnline(true);
                return true;
            } catch (Exception e) {
                toLog(e);
                unregister();
                err = "CommunicationError";
            }
        } else {
            err = "NotConnected";
        }
        if ((numbers != null) && (!Boolean.FALSE.equals(localProperties.get("localcopy")))) {
            if (signIn(terminalId, pass)) {
                saveCredentials(server, login, pass, proxy, firstEntry);
                if (initOffline(pass)) return true;
            }
        }
        throw new Exception(err);
    }

    private boolean signIn(String server, String login, char[] pass, String proxy, boolean firstEntry) throws Exception {
        boolean ok = signIn_(server, login, pass, proxy, firstEntry);
        if (!ok && proxy != null && proxy.length() > 0)
            ok = signIn_(server, login, pass, null, firstEntry);
        return ok;
    }

    private boolean signIn_(String server, String login, char[] pass, String proxy, boolean firstEntry) throws Exception {
        toLog("signIn login=" + login + " pass=" + pass + " domain=" + server + " proxy=" + proxy);
        try {
            this.pass = pass;
            this.server.register(server, login, pass, proxy, client.getProductTitle(), firstEntry);
            return true;
        } catch (Exception e) {
            client.stateChanged(0);
            String msg = e.getMessage();
            toLog("signIn: " + msg);
            toLog(e);
            String reportUrl = "reports.example/bugreport/" + server.substring(0, server.indexOf('.')) + "-" + login + "-" + client.getTerminalId() + ".txt";
            try {
                sendLog(reportUrl);
            } catch (Exception e2) {
            }
            if (msg != null && ("Forbidden".equals(msg) || "Unauthorized".equals(msg) ||
                    "Registration limit reached".equals(msg) || msg.contains("certificate")))
                throw e;
            return false;
        }
    }

    private boolean signIn(String login, char[] pass) {
        char[] termpass = (char[]) localProperties.get("termpass");
        if (termpass != null && login.equals(client.getTerminalId()) && String.valueOf(pass).equals(String.valueOf(termpass))) {
            return true;
        } else {
            char[] savedpass = (char[]) localProperties.get("password");
            if (savedpass != null && login.equals(localProperties.get("login")) && String.valueOf(pass).equals(String.valueOf(savedpass))) {
                return true;
            } else if (localProperties.get("passwords") != null) {
                Map passwords = (Map) localProperties.get("passwords");
                String savedpassword = (String) passwords.get(login);
                if (savedpassword != null) {
                    try {
                        return savedpassword.equals(hash(new String(pass)));
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                }
            }
        }
        return false;
    }

    protected void initProfile(Map profile) {
        toLog("initProfile: myInfo=" + myInfo + " " + profile);
        String termpass = (String) profile.remove("termpass");
        String pass = (String) profile.remove("password");
        ContactInfo myInfo = new ContactInfo(profile, true);
        File imgFile = null;
        if (this.myInfo != null) {
            if (this.myInfo.equals(myInfo)) {
                imgFile = this.myInfo.getImageFile();
                myInfo.setProperty("trunks", this.myInfo.getProperty("trunks"));
            }
        }
        long imgTime = myInfo.getImageTimestamp();
        if (imgTime > 0 && (imgFile == null || imgFile.lastModified() < imgTime)) {
            imgFile = new File(client.getAvatarsDir(), myInfo.getUserID() + "ava");
            loadFile("$AVATAR$", imgFile, myInfo);
        }
        myInfo.setImageFile(imgFile);
        this.myInfo = myInfo;
        String country = (String) profile.get("country");
        if (country != null) client.setCountryCode(country);
        ConnectionInfo con = server.getConnectionInfo();
        fileLoader.setServer(con.getServer(), con.getProxy());
        fileLoader.setUsername(con.getAuthName());
        fileLoader.setPassword(con.getPassword());
        if (termpass != null) {
            localProperties.put("termpass", termpass.toCharArray());
            if (con.getAuthName().equals(client.getTerminalId())) {
                server.setRegistrationPassword(termpass);
            }
            fileLoader.setUsername(client.getTerminalId());
            fileLoader.setPassword(termpass);
            toLog("registered auth=" + con.getAuthName() + " termid=" + client.getTerminalId());
        }
        if (pass != null) {
            fileLoader.setUsername(getUserId());
            fileLoader.setPassword(pass);
        }
        if (Boolean.TRUE.equals(this.myInfo.getProperty("norecents"))) {
            try {
                setProperty("includesCallsInRecents", Boolean.valueOf(false));
            } catch (Exception e) {
            }
        }
        Object accepted = this.myInfo.getProperty("acceptedCNs");
        if (accepted != null) {
            try {
                setProperty("acceptedCNs", accepted);
            } catch (Exception e) {
            }
        }
        toLog("initProfile " + this.myInfo + " termid=" + client.getTerminalId() + " status=" + this.myInfo.getStatus() + " state=" + this.myInfo.getState());
    }

    protected void initObjects(Map results) throws Exception {
        Object obj = results.get("service");
        if (obj != null) {
            serviceProperties = (Map) obj;
            Integer mod = (Integer) serviceProperties.get("mod");
            if (mod != null) {
                if ((mod.intValue() & 0x40) != 0) {
                    localProperties.put("application_mode", "channels");
                } else if ((mod.intValue() & 0x1000) != 0) {
                    localProperties.put("application_mode", "internal");
                } else if ((mod.intValue() & 0x80) == 0) {
                    localProperties.put("application_mode", "phones");
                }
            }
            Boolean encryption = (Boolean) serviceProperties.get("encryption");
            if (encryption != null) {
                localProperties.put("encrypt_data", encryption.booleanValue() ? "AES" : null);
            }
            Boolean localCopy = (Boolean) serviceProperties.get("localcopy");
            if (localCopy != null) {
                localProperties.put("localcopy", localCopy);
            }
        } else {
            localProperties.remove("application_mode");
            localProperties.remove("encrypt_data");
            localProperties.put("localcopy", Boolean.valueOf(true));
        }
        Long systime = (Long) results.get("systime");
        if (systime != null) {
            deltaTime = System.currentTimeMillis() - systime.longValue();
            localProperties.put("deltaTime", Long.valueOf(deltaTime));
        }
        Boolean showStatus = (Boolean) localProperties.get("showstatus");
        initProfile((Map) results.get("profile"));
        Object obj_tr = results.get("trunks");
        if (obj_tr != null) {
            myInfo.setProperty("trunks", obj_tr);
        }
        obj_tr = results.get("devices");
        if (obj_tr != null) {
            myInfo.setProperty("devices", obj_tr);
        }
        initContacts((List) results.get("contacts"));
        toLog("Init Contacts " + contacts.size());
        initSessions((List) results.get("sessions"));
        toLog("Init Sessions " + sessions.size());
        checkSessions();
        Object obj_grp = results.get("contactgroups");
        if (obj_grp != null) {
            initContactGroups((List) obj_grp);
        }
        String stun = (String) results.get("stunserver");
        if (stun != null) {
            server.setStun(stun);
        }
        Object obj_confs = results.get("confs");
        if (obj_confs != null) {
            setConferenceStates((List) obj_confs);
        }
        Object obj_psp = results.get("providers");
        if (obj_psp != null) {
            this.providers = (List) obj_psp;
        }
        Object obj_tn = results.get("tones");
        if (obj_tn != null) {
            ToneGenerator.setTones((List) obj_tn);
        }
        synchronized (this) {
            notifyAll();
        }
        saveProperties();
    }

    protected void initOnline(boolean init) throws Exception {
        long lastTime = lastSavedTime;
        toLog("initOnline since " + lastTime);
        Map params = new HashMap();
        if (lastTime > 0 || !Boolean.FALSE.equals(localProperties.get("localcopy"))) {
            params.put("since", Long.valueOf(lastTime));
        }
        params.put("termid", client.getTerminalId());
        params.put("devinfo", client.getTerminalInfo());
        params.put("type", localProperties.get("terminalType"));
        params.put("signin", init ? Boolean.TRUE : Boolean.FALSE);
        Map results = (Map) sendCommand("loadObjects", params);
        if (myInfo != null && lastTime > 0) {
            Map profile = (Map) results.get("profile");
            // another user is signed in: reload everything and drop the cache
            if (!myInfo.getUserID().equals(profile.get("userid"))) {
                params.put("since", Integer.valueOf(0));
                toLog("initOnline since 0");
                results = (Map) sendCommand("loadObjects", params);
                deleteCache();
                myInfo = null;
                contacts = new HashMap();
                sessions = new HashMap();
                numbers = new Hashtable();
                contactgroups = new HashMap();
                lastTime = 0;
                lastSavedTimeBak = 0;
                lastSavedTime = 0;
            }
        }
        initObjects(results);
        if (lastTime == 0) {
            initLoad(0);
        } else {
            final long dt = lastTime;
            new Thread(new Runnable() {
                public void run() {
                    initLoad(dt);
                }
            }).start();
        }
        startedOnline = true;
        client.initOk();
        toLog("initOnline OK");
    }

    private void initLoad(long lastTime) {
        try {
            if (lastTime > 0 || !Boolean.FALSE.equals(localProperties.get("localcopy"))) {
                loadMessages(null, lastTime, 0, 0);
            }
            lastSavedTimeBak = lastSavedTime;
            lastSavedTime = getServerTime();
            saveObjects_();
        } catch (Exception e) {
            toLog(e);
        }
        loadAvatars();
    }

    protected boolean initOffline(final char[] pass) {
        if (numbers == null) loadObjects(pass);
        if (this.myInfo == null) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }
        if (this.myInfo == null) {
            return false;
        }
        // stays offline until the reconnect attempt completes without an error
        new Thread(new Runnable() {
            public void run() {
                offline = true;
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                }
                while (true) {
                    try {
                        client.stateChanged(0);
                        if (server.tryReconnect()) {
                            initOnline(false);
                            setUnsentTask(1000);
                        }
                        break;
                    } catch (Exception ex) {
                        toLog(ex);
                    }
                }
                offline = false;
            }
        }).start();
        toLog("Inited Offline");
        return true;
    }

    public boolean isOffline() {
        return offline;
    }

    public void saveCredentials(String server, String login, char[] pass, String proxy, boolean firstEntry) {
        this.localProperties.put("server", server);
        this.localProperties.put("proxy", proxy);
        this.localProperties.put("login", login);
        this.localProperties.put("savepass", Boolean.valueOf(firstEntry));
        if (firstEntry) {
            this.localProperties.put("password", pass);
        } else {
            this.localProperties.remove("password");
        }
        this.localProperties.remove("signout");
        Map passwords = (Map) this.localProperties.get("passwords");
        if (passwords == null) {
            passwords = new HashMap();
            this.localProperties.put("passwords", passwords);
        }
        try {
            passwords.put(this.userlogin, hash(new String(pass)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        saveProperties();
    }

    public SessionInfo getSessionInfo(String pi) {
        return (SessionInfo) sessions.get(pi);
    }

    public SessionInfo getSession(ContactGroup cg) {
        SessionInfo pi;
        String sid = cg.getSessionId();
        if (sid != null) {
            pi = (SessionInfo) sessions.get(sid);
        } else {
            pi = null;
        }
        if (pi == null) {
            try {
                Map results;
                if (cg.isPermanent()) {
                    results = loadGroupSession(cg.getId());
                } else {
                    results = loadSession(cg.getId());
                }
                if (results.isEmpty()) return null;
                pi = createSession(results);
                sessions.put(pi.getSessionId(), pi);
                client.sessionCreated(pi);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return pi;
    }

    protected SessionInfo getSession(String pid) {
        SessionInfo pi = (SessionInfo) sessions.get(pid);
        if (pi == null) {
            try {
                if (pid == null) {
                    throw new NullPointerException();
                }
                Map results = loadSession(pid);
                if (!results.isEmpty()) {
                    pi = createNewSession(results);
                }
            } catch (Exception ex) {
                toLog(ex);
            }
        }
        return pi;
    }

    protected SessionInfo getSessionForSMS(String phone) {
        ContactInfo contact = findContactByPhoneNumber(phone);
        if (!contact.isGlobal()) {
            try {
                contact = getContactInfo(contact);
            } catch (Exception e) {
                toLog("getSessionForSMS: " + e);
            }
        }
        SessionInfo pi = findSession(contact);
        toLog("getSessionForSMS " + phone + " contact=" + contact + " valid=" + contact.isGlobal() + " session=" + pi);
        if (pi == null && contact.isGlobal()) {
            pi = loadSession(contact);
        }
        if (pi == null) {
            pi = new SessionInfo();
            pi.setStatus(contact.isUser() ? 0 : -4);
            List parties = new ArrayList();
            parties.add(contact);
            pi.setParties(parties);
        }
        return pi;
    }

    protected SessionInfo getSessionByPhoneNumber(String p, String domain) {
        if (myInfo == null) {
            synchronized (this) {
                try {
                    wait(1500);
                } catch (InterruptedException ex) {
                }
            }
        }
        if (p.startsWith("CHANNEL")) {
            String contactId = p.substring(7);
            ContactInfo ci = (ContactInfo) numbers.get(contactId);
            if (ci != null) {
                try {
                    ci = (ContactInfo) ci.clone();
                } catch (Exception e) {
                }
            } else {
                ci = findContact(contactId);
            }
            ci.setStatus(10);
            SessionInfo psv = new SessionInfo();
            psv.addParty(ci);
            return psv;
        }
        SessionInfo pi;
        if ((p.length() > 20) && (p.indexOf('@') == -1)) {
            if (p.startsWith("P")) {
                p = p.substring(1);
            }
            pi = (SessionInfo) sessions.get(p);
            if (pi == null) {
                pi = findSessionByDialogId(p);
            }
        } else {
            pi = null;
        }
        if (pi == null) {
            ContactInfo contact = findContactByPhoneNumber(p, domain);
            if (!contact.isGlobal() || contact.isSlot()) {
                try {
                    contact = getContactInfo(contact);
                } catch (Exception e) {
                    toLog("getSessionByPhoneNumber: " + e);
                }
            }
            SessionInfo pi_ = findSession(contact);
            toLog("findSession=" + pi_);
            pi = pi_ != null ? pi_ : contact.isGlobal() ? loadSession(contact) : null;
            if (pi == null) {
                int status = contact.getState() != -1 ? 0 : -3;
                List parties_ = new ArrayList();
                parties_.add(contact);
                try {
                    pi = createSession(parties_, null, status);
                } catch (Exception e) {
                    toLog("getSessionByPhoneNumber: " + e);
                }
                if (pi == null) {
                    pi = new SessionInfo();
                    pi.addParty(contact);
                    pi.setStatus(status);
                }
            }
        }
        return pi;
    }

    protected SessionInfo findSessionByDialogId(String pid) {
        Iterator i = sessionsIterator();
        while (i.hasNext()) {
            SessionInfo pi = (SessionInfo) i.next();
            if (pid.equals(pi.getDialogId())) return pi;
        }
        try {
            Map params = new HashMap();
            params.put("dialogid", pid);
            Map map = (Map) sendCommand("getSession", params);
            if (map.isEmpty()) return null;
            SessionInfo sinf = createSession(map);
            synchronized (sessions) {
                sessions.put(sinf.getSessionId(), sinf);
            }
            return sinf;
        } catch (Exception e) {
            ResourceStore.error("findSessionByDialogId", e);
        }
        return null;
    }

    protected SessionInfo getSessionInfoByMessageId(String messageId) {
        Iterator i = sessionsIterator();
        while (i.hasNext()) {
            SessionInfo pi = (SessionInfo) i.next();
            try {
                MessageInfo mi = pi.getMessage(messageId);
                if (mi != null) return pi;
            } catch (Exception e) {
            }
        }
        return null;
    }

    protected MessageInfo getMessageInfo(String messageId) {
        Iterator i = sessionsIterator();
        while (i.hasNext()) {
            SessionInfo pi = (SessionInfo) i.next();
            MessageInfo mi = pi.getMessage(messageId);
            if (mi != null) return mi;
        }
        return null;
    }

    protected MessageInfo getMessageInfo(String messageId, String sessionId) {
        return getMessageInfo(messageId, (SessionInfo) sessions.get(sessionId));
    }

    protected MessageInfo getMessageInfo(String messageId, SessionInfo pi) {
        if (pi == null) return null;
        return pi.getMessage(messageId);
    }

    protected void removeMessageInfo(String messageId) {
        Iterator i = sessionsIterator();
        while (i.hasNext()) {
            SessionInfo pi = (SessionInfo) i.next();
            MessageInfo mi = pi.removeMessage(messageId);
            if (mi != null) {
                removeSessionMessage(pi, mi);
                return;
            }
        }
    }

    protected SessionInfo findSession(Collection<ContactInfo> parties) {
        Iterator i = sessionsIterator();
        while (i.hasNext()) {
            SessionInfo pi = (SessionInfo) i.next();
            if (pi.equalsContacts(parties)) return pi;
        }
        return null;
    }

    protected SessionInfo findSession(ContactInfo ci) {
        SessionInfo result = null;
        Iterator i = sessionsIterator();
        while (i.hasNext()) {
            SessionInfo pi = (SessionInfo) i.next();
            int status = pi.getStatus();
            if (status >= 4 && status != 6) continue;
            List parties = pi.getParties();
            if (parties.size() == 1 && ci.equals(parties.get(0))) {
                if (ci.getId().equals(((ContactInfo) parties.get(0)).getId()) &&
                        (pi.getStatus() <= 0))
                    return pi;
                result = pi;
            }
        }
        return result;
    }

    public int putFile(FileInfo fi) throws Exception {
        return fileLoader.putFile(fi.getFilename(), fi.getFile(), fi);
    }

    public int putFile(String name, File file) throws Exception {
        return fileLoader.putFile(name, file, null);
    }

    public int putFile(String name, File file, FileInfo fi) throws Exception {
        return fileLoader.putFile(name, file, fi);
    }

    public int putContactImage(ContactInfo ci) throws Exception {
        return putFile(ci.equals(myInfo) ? "$AVATAR$" : ci.getGlobalId(), getAvatar(ci));
    }

    public int setVoicemailPrompt(File file) throws Exception {
        return fileLoader.putFile("$voicemail_greeting$.wav", file, null);
    }
}
