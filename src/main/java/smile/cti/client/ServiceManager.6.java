package smile.cti.client;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.Vector;
import smile.util.Utils;

public abstract class ServiceManager
{
  private Map<String, ContactInfo> numbers;
  private Map<String, SessionInfo> sessions;
  private TimerTask unsentTask;
  private Map localProperties;
  protected ClientConnector client;
  private boolean online;
  private ContactInfo myInfo;
  private Map<String, ContactInfo> contacts;

    protected List<SessionInfo> getCalls(String text)
    {
        // A single trailing space is stripped. A space inside the query splits it: the first word
        // must prefix the session name's first word, and the rest must prefix the rest of the
        // name. A query without a space matches the start of any word in the name, or part of the
        // last call's number.
        int len = text.length(), idx;
        String text2 = null, number = null;
      if (len > 0) {
        text = text.toLowerCase();
        idx = text.indexOf(' ');
        if (idx == text.length() - 1) {
          text = text.substring(0, idx);
        } else if (idx > 0) {
          text2 = text.substring(0, idx);
          number = text.substring(idx + 1);
        }
      }
      List<SessionInfo> result = new ArrayList<SessionInfo>();
      for (Iterator it = sessionsIterator();it.hasNext();) {
        SessionInfo s = (SessionInfo) it.next();
          // Sessions with status 10 and sessions without a call are never listed. Each hit is a
          // clone that holds only its last call.
          if(s.getStatus() == 10) {
            continue;
          }
        String str = s.toString().toLowerCase();
        MessageInfo last = s.getLastCall();
        if (last == null) {
          continue;
        }
        String number1 = last.getCallPartyNumber();
        if (text.length() != 0) {
          if(text2 != null) {
            idx = str.indexOf(' ');
            if(idx == -1) {
              continue;
            }
            String s1 = str.substring(0, idx);
            String s2 = str.substring(idx + 1);
            if (!s1.startsWith(text2) || !s2.startsWith(number)) {
              continue;
            }
          } else if (!str.startsWith(text) && !str.contains(' ' + text)) {
            if(number1 == null || !number1.contains(text)) {
              continue;
            }
          }
        }
        try {
          SessionInfo ss = s.clone();
          List<MessageInfo> ml = new ArrayList<MessageInfo>();
          ml.add(last);
          ss.setMessages(ml);
          result.add(ss);
          ss.setCompareType(2);
        } catch (Exception e) {
          toLog(e);
        }
      }
      return result;
    }

  protected void checkSessions() throws Exception
  {
    for (Iterator it = sessionsIterator(); it.hasNext();) {
      SessionInfo s = (SessionInfo) it.next();
      List<ContactInfo> parties = s.getParties();
      for (int i = 0; i < parties.size(); i++) {
        ContactInfo party = parties.get(i);
        String userID = party.getUserID();
        if (userID != null) {
          // Parties are swapped for the shared contact registered under the same user id, so the
          // session listens to that instance.
          ContactInfo known = numbers.get(userID);
          if (known != null) {
            parties.set(i, known);
            party = known;
          }
        }
        party.addListener(s);
      }
    }
  }

  protected void initSessions(List list) throws Exception
  {
    Map newSessions = new HashMap();
    for (int i = 0; i < list.size(); i++) {
      Map map = (Map) list.get(i);
      Integer status = (Integer) map.get("status");
      // Status 10 entries remove the session with that id instead of adding it.
      if ((status != null) && (status.intValue() == 10)) {
        synchronized (sessions) {
          sessions.remove(map.get("id"));
        }
        continue;
      }
      SessionInfo s = createSession(map);
      Map topMap = (Map) map.get("top");
      if (topMap != null) {
        MessageInfo top = getMessageInfo(topMap, s);
        s.addMessage(top);
        saveSessionMessage(s, top);
      }
      newSessions.put(s.getSessionId(), s);
    }
    // New sessions are collected first and merged under one lock; a later entry with the same id
    // replaces an earlier one.
    synchronized (sessions) {
      sessions.putAll(newSessions);
    }
  }

  public List getFiles(String owner, String[] content_types) throws Exception
  {
    // With "sharedocs" set, files map to the documents dir; a null owner asks for every user's
    // files ("*").
    Boolean docs = (Boolean) localProperties.get("sharedocs");
    File dir = (docs != null) && docs.booleanValue() ?
        client.getDocumentsDir() : client.getFilesDir();
    Map request = new HashMap();
    request.put("userid", owner != null ? owner : "*");
    if (content_types != null) {
      request.put("filters", content_types);
    }
    List list = (List) sendCommand("getFiles", request);
    Vector<CloudFile> files = new Vector<CloudFile>();
    for (int i = 0; i < list.size(); i++) {
      Map map = (Map) list.get(i);
      String id = (String) map.get("id");
      String oid = (String) map.get("owner");
      CloudFile file = new CloudFile(dir, id, oid, getUserId().equals(oid));
      file.setSize(((Number) map.get("size")).longValue());
      file.setTimestamp((Long) map.get("time"));
      files.add(file);
    }
    return files;
  }

  private int loadMessages(SessionInfo session, long since, long till, int limit)
    throws Exception
  {
    Map method = new HashMap();
    if (session != null) {
      method.put("sessionid", session.getSessionId());
      // The group id is sent only for group or public sessions, and "till" only when positive.
      if (session.isGroup() || session.isPublic()) {
        method.put("groupid", session.getDialogId());
      }
    }
    method.put("since", since);
    if (till > 0) {
      method.put("till", till);
    }
    method.put("limit", limit);
    toLog(session + " loadMessages: since=" + since + " limit=" + limit);
    List messages = getMessages(method);
    toLog(session + " loadMessages: " + messages.size());
    if (!messages.isEmpty()) {
      if (session != null) {
        List<MessageInfo> loaded = new Vector<MessageInfo>();
        Map<String, MessageInfo> messages_map = new HashMap<String, MessageInfo>();
        Map repl_msgs = new HashMap();
        for (int i = 0; i < messages.size(); i++) {
          MessageInfo message = getMessageInfo((Map) messages.get(i), session,
              messages_map, messages.size(), repl_msgs);
          loaded.add(message);
          messages_map.put(message.getId(), message);
        }
        Map<String, List> tload = new HashMap<String, List>();
        for (Iterator it = repl_msgs.keySet().iterator();it.hasNext();) {
          String id = (String) it.next();
          List list = (List) repl_msgs.get(id);
          // Replies whose original is not yet in the session are fetched separately after the
          // batch is added.
          MessageInfo replied = session.getMessage(id);
          if (replied != null) {
            for (int i = 0; i < list.size(); i++) {
              MessageInfo mi = (MessageInfo) list.get(i);
              mi.setRepliedMessage(replied);
            }
          } else {
            tload.put(id, list);
          }
        }
        List added = session.addMessages(loaded, true);
        // Sessions with status -6 are not saved locally.
        if (session.getStatus() != -6) {
          saveSessionMessages(session, added);
        }
        if (!tload.isEmpty()) {
          loadRepliedMessages(tload, session);
        }
        toLog(session + " loadMessages: since=" + since + " limit=" + limit + " new=" + messages.size() +
            " loaded=" + added.size() + " total=" + session.getMessages().size() + " toload=" + tload.size());
        return added.size();
      }
      // Without a session, messages go to general processing and 0 is returned.
      processMessages(messages, false);
    }
    return 0;
  }

  public List<Map> getMessages(Map m) throws Exception
  {
    return (List) sendCommand("getMessages", m);
  }

  public List<MessageInfo> getMessages(SessionInfo session)
  {
    List<MessageInfo> messages = session.getMessages();
    if (session.needMore()) {
      loadPreviousMessages(session, 0L);
    }
    return messages;
  }

  public void loadPreviousMessages(SessionInfo session, final long till)
  {
    // Loading needs a server session id; it runs on a new thread so the caller is not blocked.
    if (session.getSessionId() == null) {
      return;
    }
    new Thread() {
      public void run()
      {
        loadMessages(session, till);
      }
    }.start();
  }

  public void sendReminder(SessionInfo session, String text, long time)
  {
    MessageInfo mi = new MessageInfo();
    mi.setContent(text, 22);
    // Lifetime is in seconds until the reminder time; a time 90,000 ms ahead gives 90, and a past
    // time gives a negative value.
    mi.setLifetime((time - System.currentTimeMillis()) / 1000);
    sendMessage(mi, session);
  }

  public SessionInfo sendSMS(String phone, String text, String trunk)
  {
    SessionInfo session = getSessionForSMS(phone);
    sendSMS(session, phone, text, trunk);
    return session;
  }

  public void sendSMS(SessionInfo session, String phone, String text, String trunk)
  {
    MessageInfo mi = new MessageInfo();
    List list = (List) myInfo.getProperty("trunks");
    // When no trunk matches, the JSON starts with just "{" and carries no trunkid or from. The
    // "trunks" property must be present.
    String mtrunk = "{";
    for (int i = 0; i < list.size(); i++) {
      Map memma = (Map) list.get(i);
      String mname = (String) memma.get("name");
      if (Boolean.TRUE.equals(memma.get("sms")) && ((trunk == null) || (trunk.equals(mname)))) {
        mtrunk = "{\"trunkid\":\"" + memma.get("oid") + "\",\"from\":\"" + mname + "\",";
        break;
      }
    }
    // The JSON is built by hand, so double quotes in the text are replaced with U+201C. Example:
    // {"trunkid":"T1","from":"main","number":"...","text":"hi"}.
    text = text.replace("\"", "\u201C");
    mi.setContent(mtrunk + "\"number\":\"" + normalizePhoneNumber(phone, null) +
        "\",\"text\":\"" + text + "\"}", 20);
    sendMessage(mi, session);
  }

  public SessionInfo sendMMS(String phone, File file, String trunk)
  {
    SessionInfo session = getSessionForSMS(phone);
    sendMMS(session, phone, file, trunk);
    return session;
  }

  public void sendMMS(SessionInfo session, String phone, File file, String trunk)
  {
    FileInfo fi = new FileInfo();
    fi.setFile(file);
    List list = (List) myInfo.getProperty("trunks");
    String mtrunk = "{";
    for (int i = 0; i < list.size(); i++) {
      Map memma = (Map) list.get(i);
      String mname = (String) memma.get("name");
      if (Boolean.TRUE.equals(memma.get("mms")) && ((trunk == null) || (trunk.equals(mname)))) {
        mtrunk = "{\"trunkid\":\"" + memma.get("oid") + "\",\"from\":\"" + mname + "\",";
        break;
      }
    }
    String s = (file instanceof CloudFile) ?
        ((CloudFile) file).getResourceName() :
        getUserId() + '-' + file.getName();
    fi.setContent(mtrunk + "\"number\":\"" + normalizePhoneNumber(phone, null) +
        "\",\"content\":\"" + s + "\"}", 20);
    sendMessage(fi, session);
  }

  private void sendFile(File file, SessionInfo session)
  {
    sendFile(file, session, 0);
  }

  public void sendFile(File file, SessionInfo session, int status)
  {
    FileInfo fi = new FileInfo();
    fi.setFile(file);
    // Cloud files (type 7) refer to an existing resource and are not uploaded by sendMessage_;
    // local files (type 2) are.
    if (file instanceof CloudFile) {
      fi.setContent(((CloudFile) file).getResourceName(), 7);
    } else {
      fi.setContent(file.getName(), 2);
    }
    fi.setCode(status);
    sendMessage(fi, session);
  }

  public SessionInfo sendMail(SessionInfo session, String to, String cc,
                              String bcc, String subject, String text, String html,
                              String tmplt, List<File> attach, FileTransferListener fti)
      throws Exception
  {
    EmailInfo ei = new EmailInfo(to, cc, bcc, subject, text, html, tmplt, attach);
    return sendMail(session, ei);
  }

  public SessionInfo sendMail(SessionInfo session, EmailInfo ei) throws Exception
  {
    String filename = System.currentTimeMillis() + ".eml";
    File file = new File(client.getCacheDir(), filename);
    ei.writeTo(file);
    ei.setFile(file);
    if (session == null) {
      session = getSession(ei);
    }
    sendMessage(ei, session);
    return session;
  }

  /**
   * Stores the message in the session locally without sending it
   */
  protected void saveMessage(MessageInfo message, SessionInfo session) throws Exception
  {
    if (session == null) {
      // With no session, the message must be an EmailInfo. Status -2 and lifetime -1 keep it local
      // and unsent.
      session = getSession((EmailInfo) message);
    }
    message.setStatus(-2);
    message.setTime(getServerTime());
    message.setLifetime(-1);
    message.setSenderId(getUserId());
    message.setId(Utils.generateGUID(getServerTime()));
    session.addMessage(message);
    toLog("saveMessage " + message + " time=" + message.getTime() +
        " sid=" + session.getSessionId() + " status=" + session.getStatus());
    saveSessionMessage(session, message);
  }

  protected void sendMessage(final MessageInfo messageInfo, final SessionInfo sessionInfo)
  {
    // Status 0 becomes -1 (pending until the server accepts it); any other preset status is kept.
    // The message is added to the session before sending, so it is visible at once.
    if (messageInfo.getStatus() == 0) {
      messageInfo.setStatus(-1);
    }
    messageInfo.setTime(getServerTime());
    messageInfo.setSenderId(getUserId());
    messageInfo.setId(Utils.generateGUID(getServerTime()));
    // Reminders (type 22) keep the lifetime set by sendReminder instead of the session's lifetime.
    if (messageInfo.getType() != 22) {
      messageInfo.setLifetime(sessionInfo.getMessageLifetime());
    }
    sessionInfo.addMessage(messageInfo);
    if (online) {
      new Thread() {
        public void run()
        {
          try {
            sendMessage_(messageInfo, sessionInfo);
          } catch (Exception e) {
            toLog("sendMessage - " + e);
            String errmsg = e.getMessage();
            // These two errors mean the session is gone: the message is dropped and the session is
            // set to 4. Other errors are retried after 5 seconds.
            if ("InvalidSession".equals(errmsg) ||
                    "ChatClosed".equals(errmsg)) {
              sessionInfo.removeMessage(messageInfo.getId());
              sessionInfo.setStatus(4);
            } else {
              setUnsentTask(5000l);
            }
          }
        }
      }.start();
    } else {
      toLog("sendMessage " + messageInfo + " state=offline time=" + messageInfo.getTime());
      saveSessionMessage(sessionInfo, messageInfo);
      setUnsentTask(5000l);
    }
  }

  /**
   * Send new message
   */
  private void sendMessage_(MessageInfo message, SessionInfo session) throws Exception
  {
    if (session.getSessionId() == null) {
      // A session without an id is created on the server first; its id is copied into the caller's
      // session object, while the returned object is used for the rest of this send.
      if (session.getStatus() == -3) {
        session.setStatus(-4);
      }
      SessionInfo si = getSessionInfo(session, message.getTrunkId());
      session.setSessionId(si.getSessionId());
      session = si;
    }
    message.setSessionId(session.getSessionId());
    Map mess = message.getMap();
    if (session.getStatus() == -1) {
      List parties = new ArrayList();
      List<ContactInfo> cl = session.getParties();
      for (int i = 0; i < cl.size(); i++) {
        ContactInfo ci = cl.get(i);
        parties.add(ci.getUserID());
      }
      mess.put("dest", parties);
    }
    if (message instanceof FileInfo &&
            message.getType() != 7) {
      FileInfo fileInfo = (FileInfo) message;
      File file = fileInfo.getFile();
      toLog("sendingFile " + file);
      if (file == null) {
        return;
      }
      File abc = createNewFile(file.getName());
      if (Utils.copyFile(file, abc)) {
        fileInfo.setFile(abc);
        file = abc;
      }
      // Setting the file time and reading it back keeps the message time and the sent timestamp
      // equal to what the file system stored, since Java may truncate the modification time to the
      // platform's precision.
      file.setLastModified(message.getTime());
      message.setTime(file.lastModified());
      mess.put("timestamp", file.lastModified());
      fileInfo.addTransfrerListener(session);
      fileInfo.setLoading(true);
      try {
        int result = putFile(fileInfo);
        if (result == 200) {
          fileInfo.setLoaded();
        } else {
          fileInfo.cancel("Error " + result);
        }
      } catch (Exception e) {
        toLog("sendingFile " + e.toString());
        fileInfo.cancel(e.getLocalizedMessage());
        // A missing source file, or a message older than 24 hours (86,400,000 ms), is marked -3
        // and dropped without throwing, so no retry is scheduled for it; any other upload failure
        // throws below and is retried.
        if (e instanceof FileNotFoundException ||
                (getServerTime() - message.getTime()) > 24 * 60 * 60 * 1000) {
          fileInfo.removeTransfrerListener(session);
          fileInfo.setStatus(-3);
          return;
        }
      }
      fileInfo.removeTransfrerListener(session);
      if (fileInfo.isCancelled()) {
        throw new Exception(fileInfo.getErrorMessage());
      }
      if (message instanceof EmailInfo) {
        String name = getUserId() + '-' + fileInfo.getFile().getName();
        ((Map) mess.get("content")).put("file", name);
      }
      // With an encryption key, an '@'-prefixed encrypted copy goes to the cache dir. The plain
      // file is deleted only when it is also in the cache dir.
      File encfile = new File(client.getCacheDir(), '@' + file.getName());
      String key = (String) localProperties.get("encrypt_data");
      if (key != null) {
        try {
          saveFile(file, encfile, key);
          fileInfo.setFile(encfile);
          fileInfo.setLoadedBytes(encfile.length());
          fileInfo.setProperty("file-encrypted", true);
        } catch (Exception ex) {
          toLog("saveFile " + file + " - " + ex);
        }
        File parent = file.getParentFile();
        if (parent.equals(encfile.getParentFile())) {
          file.delete();
        }
      }
    }
    sendIndication("sendMessage_", mess);
    if (message.getStatus() == -1) {
      message.setStatus(0);
      session.notifyMessageUpdated(message);
    }
    toLog("sendMessage " + message);
  }

  private void setUnsentTask(long time)
  {
    // Only one retry task can be pending; calls made while one is queued are ignored, even with a
    // different delay.
    if (unsentTask == null) {
      unsentTask = new TimerTask()
      {
        public void run()
        {
          new Thread() {
            public void run()
            {
              // The task is cleared before the check runs, so failures found during the check can
              // schedule the next retry. The check runs on its own thread so it does not hold up
              // the shared timer.
              unsentTask = null;
              checkUnsentMessages();
            }
          }.start();
        }
      };
      Utils.getTimer().schedule(unsentTask, time);
    }
  }

  private void checkUnsentMessages()
  {
    toLog("checkUnsentMessages online=" + online);
    // While offline this returns without rescheduling, so pending messages wait until something
    // else schedules the task.
    if (!online) {
      return;
    }
    boolean flag = false;
    for (Iterator it = sessionsIterator(); it.hasNext();) {
      SessionInfo s = (SessionInfo) it.next();
      List<MessageInfo> messages = s.getMessages();
      // Walking backwards keeps the indices of unvisited entries valid when a failed send removes
      // a message.
      for (int j = messages.size() - 1; j >= 0; j--) {
        MessageInfo mi = messages.get(j);
        if (mi.getStatus() == -1) {
          try {
            sendMessage_(mi, s);
          } catch (Exception e) {
            toLog("sendMessage: " + e);
            String errmsg = e.getMessage();
            if ("InvalidSession".equals(errmsg) ||
                    "ChatClosed".equals(errmsg)) {
              s.removeMessage(mi.getId());
              s.setStatus(4);
            } else {
              flag = true;
            }
          }
        }
      }
      if (s.hasRead() && s.getNewMessagesCount() == 0) {
        try {
          sendRead(s);
        } catch (Exception e) {
        }
      }
    }
    for (Iterator it = contactsIterator(); it.hasNext();) {
      ContactInfo contact = (ContactInfo) it.next();
      if (contact.isUpdating()) {
        try {
          updateContact(contact);
        } catch (Exception e) {
          toLog("updateContact: " + e);
          flag = true;
        }
      }
    }
    if (flag) {
      setUnsentTask(30000l);
    }
  }

  private void getEvents(long since) throws Exception
  {
    Map method = new HashMap();
    method.put("since", since);
    method.put("now", System.currentTimeMillis());
    Integer terminalType = (Integer) localProperties.get("terminalType");
    if (terminalType != null) {
      method.put("type", terminalType);
      method.put("termid", client.getTerminalId());
    }
    processEvents((Map) sendCommand("getEvents", method));
    saveObjects();
  }

  private Map loadSession(String sessionId) throws Exception
  {
    Map method = new HashMap();
    method.put("sessionid", sessionId);
    return (Map) sendCommand("getSession", method);
  }

  private Map loadGroupSession(String groupId) throws Exception
  {
    Map method = new HashMap();
    method.put("groupid", groupId);
    return (Map) sendCommand("getSession", method);
  }

  public SessionInfo getSession(EmailInfo ei) throws Exception
  {
    String to = ei.getTo();
    // Only the first recipient is used, cut at the first space, or else at the first comma, or
    // else at the first semicolon. An unknown address gets an ad hoc contact.
    int idx = to.indexOf(' ');
    if (idx == -1) {
      idx = to.indexOf(',');
    }
    if (idx == -1) {
      idx = to.indexOf(';');
    }
    if (idx != -1) {
      to = to.substring(0, idx);
    }
    ContactInfo contactInfo = null;
    for (Iterator it = contactsIterator(); it.hasNext();) {
      ContactInfo contact = (ContactInfo) it.next();
      if (contact.hasEmail(to)) {
        contactInfo = contact;
        break;
      }
    }
    if (contactInfo == null) {
      contactInfo = new ContactInfo();
      contactInfo.addCustomDetail("Email", to);
    }
    return getSession(contactInfo);
  }

  private SessionInfo loadSession(ContactInfo contact)
  {
    Map method = new HashMap();
    method.put("userid", contact.getUserID());
    SessionInfo ss = null;
    try {
      Map map = (Map) sendCommand("getSession", method);
      // Returns null when the server has no session ("id" missing) or the call fails.
      if (map.containsKey("id")) {
        ss = createSession(map);
        synchronized (sessions) {
          sessions.put(ss.getSessionId(), ss);
        }
        client.sessionCreated(ss);
      }
      toLog("loadSession for " + contact + " session=" + ss);
    } catch (Exception e) {
      toLog("getSession for " + contact + " - " + e);
    }
    return ss;
  }

  public SessionInfo getSession(ContactInfo contact)
  {
    // A non-global contact is replaced by the first registered contact matching one of its
    // numbers. Only global contacts are looked up on the server.
    if (!contact.isGlobal()) {
      List numbers = contact.getPhoneNumbers();
      for (int i = 0; i < numbers.size(); i++) {
        ContactInfo c = this.numbers.get(numbers.get(i));
        if (c != null) {
          contact = c;
          break;
        }
      }
    }
    SessionInfo ss = findSession(contact);
    if (ss == null && contact.isGlobal()) {
      ss = loadSession(contact);
    }
    // A missing or status 5 session gives a new local session without an id; sendMessage_ creates
    // it on the server. Contacts in state -1 start at -3, which becomes -4 on first send.
    if (ss == null || ss.getStatus() == 5) {
      ss = new SessionInfo();
      ss.addParty(contact);
      if (contact.getState() == -1) {
        ss.setStatus(-3);
      }
    }
    toLog(contact + " getSession=" + ss + " STATUS=" + ss.getStatus());
    return ss;
  }

  public SessionInfo getSession(Collection<ContactInfo> contacts) throws Exception
  {
    SessionInfo session = findSession(contacts);
    if (session == null) {
      // Several contacts go straight to type 1; a single contact gets its type from the
      // two-argument form.
      if (contacts.size() > 1) {
        session = createSession(contacts, null, 1);
      } else {
        session = createSession(contacts, null);
      }
    }
    return session;
  }

  public SessionInfo createSession(Collection<ContactInfo> contacts, String topic) throws Exception
  {
    int type;
    if (contacts.isEmpty()) {
      try {
        throw new Exception();
      } catch (Exception e) {
        e.printStackTrace();
        throw e;
      }
    } else if (contacts.size() != 1) {
      type = 3;
    } else {
      ContactInfo contact = contacts.iterator().next();
      // A single contact in state -1 that is not in the contact list gets a local session with no
      // server call.
      if (contact.getState() != -1) {
        type = 0;
      } else if (!this.contacts.containsKey(contact.getId())) {
        SessionInfo session = new SessionInfo();
        session.addParty(contact);
        return session;
      } else {
        type = -3;
      }
    }
    return createSession(contacts, topic, type);
  }
}
