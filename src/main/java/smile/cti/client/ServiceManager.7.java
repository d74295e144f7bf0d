package smile.cti.client;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import smile.util.Utils;

/**
 * Service manager.
 */
public abstract class ServiceManager {


  protected ServerConnector server;
  protected ClientConnector client;

  private ContactInfo myInfo;

  private Map<String, SessionInfo> sessions;

  private File filedir;
  private Map localProperties;

  private boolean online;

  private SessionInfo getSessionInfo(SessionInfo sessionInfo, String trunkId)
      throws Exception {
    // An empty party list is rejected: the exception is printed with its stack trace and then
    // propagated to the caller.
    if(sessionInfo.getParties().isEmpty()) {
      try {
        throw new Exception();
      }
      catch(Exception e) {
        e.printStackTrace();
        throw e;
      }
    }
    ContactInfo contactInfo;
    List partyIds = new Vector();
    List<ContactInfo> parties = new Vector<>();
    for(ContactInfo info : sessionInfo.getParties()) {
      String userID = info.getUserID();
      if(userID != null) contactInfo = findContact(userID);
      else contactInfo = getContactInfo(info);
      partyIds.add(contactInfo.getUserID());
      parties.add(contactInfo);
    }
    sessionInfo.setParties(parties);

    int status = sessionInfo.getStatus();
    // With more than one party, a requested status of 0 is sent as 3.
    if(partyIds.size() > 1 && status == 0)
      status = 3;

    Map params = new HashMap();
    params.put("parties", partyIds);
    params.put("status", status);
    params.put("myname", myInfo.toString());
    if(trunkId != null) {
      Map attrs = new HashMap();
      attrs.put("trunkid", trunkId);
      params.put("properties", attrs);
    }

    Map response = (Map)sendCommand("createSession", params);
    String sessionId = (String)response.get("id");
    // The server may answer with the id of a session already held locally. In that case the new
    // object's messages and listeners are merged into the stored one, and the stored one is
    // returned, so callers must use the return value.
    SessionInfo existingSessionInfo = sessions.get(sessionId);
    if(existingSessionInfo == null) {
      sessionInfo.setSessionId(sessionId);
      sessionInfo.setCreated(getServerTime());
      sessionInfo.setStatus((Integer)response.get("status"));
      synchronized(sessions) {
        sessions.put(sessionId, sessionInfo);
      }
      client.sessionCreated(sessionInfo);
    }
    else {
      existingSessionInfo.addMessages(sessionInfo.getMessages(), false);
      existingSessionInfo.setSessionEventListeners(sessionInfo.getSessionEventListeners());
      // The client is notified with the passed object, which now carries the id, before the
      // reference switches to the stored session.
      sessionInfo.setSessionId(sessionId);
      client.sessionUpdated(sessionInfo);
      sessionInfo = existingSessionInfo;
    }
    // Dialog id, description and subject from the response only overwrite when present, and apply
    // to whichever object is returned.
    String temp = (String)response.get("dialogid");//check if there's a change
    if(temp != null) sessionInfo.setDialogId(temp);
    temp = (String)response.get("description");//check if there's a change
    if(temp != null) sessionInfo.setDescription(temp);
    temp = (String)response.get("subject");//check if there's a change
    if(temp != null) sessionInfo.setSubject(temp);
    return sessionInfo;
  }

    /**
     * Creates instance of session info object.
     *
     * @param parties list of parties
     * @param name session name
     * @param status session status, -1 if not set
     * @return SessionInfo
     * @throws Exception
     */
  protected SessionInfo createSession(Collection<ContactInfo> parties,
      String name, int status) throws Exception {
    // Parties without a user id are resolved through getContactInfo. Those still without one are
    // dropped, so the session can have fewer parties than given.
    List partyIDs = new Vector();
    List<ContactInfo> _parties = new Vector();
    for(ContactInfo info : parties) {
      String userId = info.getUserID();
      if(userId == null) {
        info = getContactInfo(info);
        userId = info.getUserID();
      }
      if(userId!=null){
        partyIDs.add(userId);
        _parties.add(info);
      }
    }
    Map params = new HashMap();
    params.put("parties", partyIDs);
    // -1 means no status is sent. The local status always comes from the server's reply.
    if(status != -1) params.put("status", status);
    if(name != null && name.length() > 0) params.put("name", name);
    params.put("myname", myInfo.toString());
    Map response = (Map)sendCommand("createSession", params);
    SessionInfo sessionInfo = createSessionInfo(response, _parties, name,
        (Integer)response.get("status"));
    client.sessionCreated(sessionInfo);
    return sessionInfo;
  }

  protected SessionInfo createPublic(String name, Collection<ContactInfo> parties,
      String description, File imageFile) throws Exception {
    long now = getServerTime();
    String imageId = null;
    if(imageFile != null) {
      String id = Utils.generateGUID(now);
      // The image is uploaded before the session is created. Its id is set only on HTTP 200;
      // otherwise the session is created without an image and no avatar is set.
      int status = putFile(id, imageFile);
      if(status == 200) imageId = getUserId() + "-" + id;
    }
    if(description == null) description = "";
    Map params = new HashMap();
    params.put("name", name);
    params.put("image", imageId);
    params.put("description", description);
    if(!(parties == null || parties.isEmpty())) {
      // A set, so duplicate user ids are sent once.
      Collection members = new HashSet();
      for(ContactInfo info : parties) {
        members.add(info.getUserID());
      }
      params.put("members", members);
    }
    Map response = (Map)sendCommand("createPublic", params);
    // The local copy starts with no parties, status 3 and dialog type 2.
    SessionInfo sessionInfo = createSessionInfo(response, new ArrayList(),
        name, 3);
    sessionInfo.setDialogType(2);
    sessionInfo.setDescription(description);
    if(imageId != null) setAvatar(sessionInfo, imageFile);
    client.sessionCreated(sessionInfo);
    return sessionInfo;
  }

  protected List<SessionInfo> getPublicSessions() throws Exception {
    List<SessionInfo> pub = new ArrayList();
    List response = (List)sendCommand("getPublicSessions", new HashMap());
    for(int i=0; i<response.size(); i++) {
      SessionInfo sessionInfo = createSession((Map)response.get(i));
      pub.add(sessionInfo);
      if(sessionInfo.getImageId()!=null) loadAvatar(sessionInfo);
    }
    return pub;
  }

  protected void setPublicStatus(SessionInfo sessionInfo, boolean ready) throws Exception {
    Map params = new HashMap();
    params.put("id", sessionInfo.getSessionId());
    params.put("signed", ready);
    // The "admin" flag is sent only when signing in and the user is an admin of a public session.
    boolean admin = sessionInfo.isPublic() && sessionInfo.getAdmins().contains(getUserId());
    if(ready && admin) params.put("admin", true);
    sendIndication("setPublicStatus", params);
    // Resulting status: ready admin 3, ready non-admin 2, not ready 5.
    sessionInfo.setStatus(ready ? admin ? 3 : 2 : 5);
  }

  protected void deletePublic(SessionInfo sessionInfo) throws Exception {
    toLog("deletePublic "+sessionInfo+" admins="+sessionInfo.getAdmins()+" userid="+getUserId());
    if(!sessionInfo.getAdmins().contains(getUserId()))
      throw new Exception("InsuffiencePermissions");
    Map params = new HashMap();
    params.put("dialogid", sessionInfo.getDialogId());
    sendIndication("deletePublic", params);
    // Only the local state is persisted here; the session entry stays in the map.
    saveObjects();
  }

  protected List<ContactInfo> getPublicMembers(SessionInfo sessionInfo)
      throws Exception{
    Map params = new HashMap();
    params.put("dialogid", sessionInfo.getDialogId());
    List members = (List)sendCommand("getPublicMembers", params);
    List<ContactInfo> contacts = new ArrayList();
    for(int i=0; i<members.size(); i++)
      contacts.add(findContact((String)members.get(i)));
    return contacts;
  }

  public void setSessionProperty(SessionInfo sessionInfo, String key, Object value)
      throws Exception {
    // For dialog type 2, nodisturb maps to the public status with the value inverted, so true
    // signs the user out. The value must be a Boolean.
    if(key.equals("nodisturb")) {
      if(sessionInfo.getDialogType() == 2)
        setPublicStatus(sessionInfo, !((Boolean)value).booleanValue());
      else updateSessionProperty(sessionInfo, key, value);
    }
    else if(key.equals("messageTTL")) {
      // The TTL is changed locally only after the server accepts it, and the value must be an
      // Integer. Any other key stays local and is only persisted.
      Map params = new HashMap();
      params.put("sessionid", sessionInfo.getSessionId());
      params.put("messagettl", value);
      sendCommand("updateSession", params);
      sessionInfo.setMessageLifetime((Integer)value);
      saveObjects();
    }
    else {
      sessionInfo.setProperty(key, value);
      saveObjects();
    }
  }

  public void updateSessionProperty(SessionInfo sessionInfo, String key, Object value)
      throws Exception {
    // The old value is restored if the update fails, so local state matches the server.
    Object oldValue = sessionInfo.getProperty(key);
    try {
      sessionInfo.setProperty(key, value);
      sendSessionUpdate(sessionInfo, -1, null, false);
    }
    catch(Exception e) {
      sessionInfo.setProperty(key, oldValue);
      throw e;
    }
  }

  /**
   * Creates instance of session info object.
   *
   * @param response server response
   * @param parties list of parties
   * @param name session name
   * @param status session status
   * @return SessionInfo
   */
  private SessionInfo createSessionInfo(Map response, Collection<ContactInfo> parties,
      String name, int status) {
    String sessionId = (String)response.get("id");
    // The id is read from "id" and, failing that, from "sessionid".
    if(sessionId == null) sessionId = (String)response.get("sessionid");
    SessionInfo sessionInfo = new SessionInfo();
    sessionInfo.setSessionId(sessionId);
    String temp = (String)response.get("dialogid");//check if there's a change
    if(temp != null) sessionInfo.setDialogId(temp);
    Integer type = (Integer)response.get("type");
    if(type != null) sessionInfo.setDialogType(type);
    temp = (String)response.get("description");//check if there's a change
    if(temp != null) sessionInfo.setDescription(temp);
    temp = (String)response.get("subject");//check if there's a change
    if(temp != null) sessionInfo.setSubject(temp);
    if(name != null) sessionInfo.setName(name);
    sessionInfo.setStatus(status);
    long now = getServerTime();
    sessionInfo.setCreated(now);
    sessionInfo.setLastUpdated(now);

    List partyIDs = (List)response.get("parties");
    // Only given parties whose user id is in the response's list are added. An absent or empty
    // list adds none.
    if(partyIDs != null && !partyIDs.isEmpty()) {
      for(ContactInfo info : parties) {
        if(partyIDs.contains(info.getUserID()))
          sessionInfo.addParty(info);
      }
    }
    // Registering replaces any stored session with the same id. Writes lock on the map, as in
    // clearMissedCallsIndication.
    synchronized(sessions) {
      sessions.put(sessionInfo.getSessionId(), sessionInfo);
    }
    return sessionInfo;
  }

    /**
     * Updates session properties.
     *
     * @param sessionInfo SessionInfo
     * @param event event
     * @param parties list of parties
     * @param iconChanged needs to be updated or not
     * @throws Exception
     */
  public void sendSessionUpdate(SessionInfo sessionInfo, int event,
      Collection<ContactInfo> parties, boolean iconChanged) throws Exception {
    String imageId = null;
    if(iconChanged && sessionInfo.hasAvatar()) {
      // The avatar is uploaded under the session id. The image id becomes "<userId>-<sessionId>",
      // but it is stored locally only after updateSession returns.
      int status = putFile(sessionInfo.getSessionId(), getAvatar(sessionInfo));
      toLog("uploadIcon "+sessionInfo+" len="+sessionInfo.getImageFile().length()+" status="+status);
      imageId = getUserId() + "-" + sessionInfo.getSessionId();
    }
    // A session without an id is created on the server first. This may swap in the stored session
    // object, so the rest of the method works on that one.
    if(sessionInfo.getSessionId() == null)
      sessionInfo = getSessionInfo(sessionInfo, null);
    Map params = new HashMap();
    params.put("sessionid", sessionInfo.getSessionId());
    String name = sessionInfo.getName();
    if(name != null && name.length() > 0) params.put("name", name);
    if(imageId != null) params.put("image", imageId);
    String description = sessionInfo.getDescription();
    if(description != null) params.put("description", description);
    params.put("properties", sessionInfo.getProperties());
    List<String> admins = sessionInfo.getAdmins();
    if(admins != null) params.put("admins", admins);
    // Party changes are sent only when both a list and an event are given. Event 0 replaces the
    // whole list, 1 adds, and any other value removes.
    if(parties != null && event != -1) {
      List partyIds = new Vector();
      Iterator it = parties.iterator();
      while(it.hasNext()) {
        ContactInfo info = (ContactInfo)it.next();
        partyIds.add(info.getUserID());
      }
      params.put("event", event);
      if(event == 0) params.put("parties", partyIds);
      else if(event == 1) params.put("add", partyIds);
      else params.put("remove", partyIds);
    }
    sendCommand("updateSession", params);
    if(imageId != null) {
      sessionInfo.setImageId(imageId);
      sessionInfo.setImageTimestamp(getServerTime());
    }
    if(parties != null && event != -1) {
      if(event == 0) sessionInfo.getParties().clear();
      Iterator it = parties.iterator();
      while(it.hasNext()) {
        // Locally only event 2 removes parties. Events 0 and 1 add them, and 0 clears the list
        // first. This runs only after updateSession succeeded.
        if(event == 2)
          sessionInfo.removeParty(((ContactInfo)it.next()).getUserID());
        else sessionInfo.addParty((ContactInfo)it.next());
      }
    }
    toLog(sessionInfo+"("+sessionInfo.hashCode()+")"+
        " updateSession params="+params+" STATUS="+
        sessionInfo.getStatus()+" parties="+sessionInfo.getParties());
    saveObjects();
  }

    /**
     * Opens session.
     *
     * @param sessionInfo SessionInfo
     * @throws Exception
     */
  public void openSession(SessionInfo sessionInfo) throws Exception {
    if(sessionInfo.getSessionId() == null)
      sessionInfo = getSessionInfo(sessionInfo, null);
    Map params = new HashMap();
    params.put("sessionid", sessionInfo.getSessionId());
    sendCommand("openSession", params);
    sessionInfo.setStatus(0);
    saveObjects();
  }

    /**
     * Closes session.
     *
     * @param sessionInfo SessionInfo
     * @param sync delete the session as well
     * @throws Exception
     */
  public void closeSession(SessionInfo sessionInfo, boolean sync)
      throws Exception {
    // A session without an id exists only locally, so only the null key is dropped and nothing is
    // sent.
    if(sessionInfo.getSessionId() == null) {
      sessions.remove(null);
      return;
    }
    if(sync) sessionInfo.getStatus();
    Map params = new HashMap();
    params.put("sessionid", sessionInfo.getSessionId());
    // With sync the server deletes the session too, and it is removed locally through
    // sessionDeleted.
    params.put("delete", sync);
    sendIndication("closeSession", params);
    sessionInfo.setStatus(5);
    if(sync) sessionDeleted(sessionInfo.getSessionId());
  }

    /**
     * Returns message by id.
     *
     * @param messageId message id
     * @param sessionInfo SessionInfo
     * @return MessageInfo
     * @throws Exception
     */
  public MessageInfo getMessage(String messageId, SessionInfo sessionInfo) throws Exception {
    Map params = new HashMap();
    params.put("id", messageId);
    return getMessageInfo((Map)sendCommand("getMessage", params), sessionInfo);
  }

  public Map getMessageStatus(String messageId) throws Exception {
    Map params = new HashMap();
    params.put("messageid", messageId);
    List response = (List)sendCommand("getMessageStatus", params);
    Map status = new HashMap();
    for(int i=0; i<response.size(); i++) {
      Map map = (Map)response.get(i);
      String userId = (String)map.get("userid");
      // The current user's own entry is left out. Delivery times come back as longs keyed by user
      // id.
      if(!userId.equals(getUserId()))
        status.put(userId, ((Number)map.get("delivered")).longValue());
    }
    return status;
  }

  private void sendDeliveryReport(SessionInfo sessionInfo, MessageInfo message)
      throws Exception {
    // Reports are sent unless the property is explicitly false; a missing value counts as enabled.
    Boolean send = (Boolean)localProperties.get("senddeliveryreport");
    if(send != null && !send.booleanValue()) return;
    Map params = new HashMap();
    params.put("messageid", message.getId());
    params.put("sessionid", sessionInfo.getSessionId());
    sendIndication("messageDelivered", params);
    message.setDeliveryTime(getServerTime());
  }

    /**
     * Sends message delivered indication.
     *
     * @param sessionInfo SessionInfo
     * @param messages unread messages
     * @throws Exception
     */
  private void sendDeliveryReport(SessionInfo sessionInfo, List<MessageInfo> messages) throws Exception {
    Boolean send = (Boolean)localProperties.get("senddeliveryreport");
    if(send != null && !send.booleanValue()) return;
    List messageIds = new ArrayList();
    for(int i=0; i<messages.size(); i++)
      messageIds.add(messages.get(i).getId());
    toLog(sessionInfo+" sendDeliveryReport: messageIds="+messageIds);
    Map params = new HashMap();
    params.put("messageid", messageIds);
    params.put("sessionid", sessionInfo.getSessionId());
    sendIndication("messageDelivered", params);
    for(int i=0; i<messages.size(); i++)
      messages.get(i).setDeliveryTime(getServerTime());
  }

    /**
     * Sends message read indication.
     *
     * @param session SessionInfo
     */
  public void sendRead(final SessionInfo session) {
    // setRead marks messages read locally first and returns the newly read ones. The thread starts
    // only if there is something new or a pending read.
    final List messages = session.setRead(getServerTime());
    toLog(session+" sendRead messages="+messages.size());
    if(messages.isEmpty() && !session.hasRead()) return;
    (new Thread() {
      public void run() {
        try {
          // The network work runs off the caller's thread. readSent and saving happen only after
          // the indication goes out; a failure is logged and skips both.
          sendRead(session.getSessionId());
          session.readSent();
          if(!messages.isEmpty())
            saveSessionMessages(session, messages);
        }
        catch(Exception e) {
          toLog(session+" sendRead - "+e);
        }
      }
    }).start();
  }

  private void sendRead(String sessionId) throws Exception {
    Map params = new HashMap();
    params.put("sessionid", sessionId);
    sendIndication("messageRead", params);
  }

  public void clearMissedCallsIndication() {
    Map sessionMessages = new HashMap();
    // Missed calls are collected under the lock, and saving happens after it is released.
    synchronized(sessions) {
      for(SessionInfo sessionInfo : sessions.values()) {
        List<MessageInfo> missedCalls = sessionInfo.clearMissedCalls();
        if(!missedCalls.isEmpty())
          sessionMessages.put(sessionInfo, missedCalls);
      }
    }
    if(!sessionMessages.isEmpty()) {
      for(Object key : sessionMessages.keySet()) {
        saveSessionMessages((SessionInfo)key,
            (List<MessageInfo>)sessionMessages.get(key));
      }
      saveObjects();
    }
  }

   /**
   * Sends typing indication.
   *
   * @param sessionId session id
   * @param typing message typed or not
   * @throws Exception
   */
  public void sendTypingIndication(String sessionId, boolean typing)
      throws Exception {
    HashMap params = new HashMap();
    params.put("sessionid", sessionId);
    params.put("typing", typing);
    sendIndication("messageTyped", params);
  }

    /**
     * Updates message status and properties.
     *
     * @param sessionInfo SessionInfo
     * @param message MessageInfo
     * @throws Exception
     */
  public void updateMessage(SessionInfo sessionInfo, MessageInfo message) throws Exception {
    Map params = new HashMap();
    params.put("sessionid", sessionInfo.getSessionId());
    params.put("id", message.getId());
    int code = message.getCode();
    if(getUserId().equals(message.getSenderId())) {
      params.put("content", message.getContent());
      // For the sender's own message, the content is sent too and bit 0x200 is set in the code
      // sent. The local code is unchanged.
      code |= 0x200;
    }
    params.put("code", code);
    sendIndication("updateMessage", params);
  }

    /**
     * Deletes message.
     *
     * @param sessionInfo SessionInfo
     * @param message MessageInfo
     * @throws Exception
     */
  public void deleteMessage(SessionInfo sessionInfo, MessageInfo message) throws Exception {
    if(message.canBeDeleted()) {
      // Only messages with status above -1 are reported to the server; the rest are removed
      // locally only. Non-deletable messages go through removeMessages instead.
      if(message.getStatus() > -1) {
        Map params = new HashMap();
        params.put("id", message.getId());
        sendIndication("deleteMessage", params);
      }
      sessionInfo.removeMessage(message.getId());
      removeSessionMessage(sessionInfo, message);
    }
    else {
      List<MessageInfo> messages = new Vector();
      messages.add(message);
      removeMessages(sessionInfo, messages);
    }
  }

    /**
     * Deletes all messages in session.
     *
     * @param sessionInfo SessionInfo
     * @throws Exception
     */
  public void deleteMessages(SessionInfo sessionInfo)
      throws Exception {
    Map params = new HashMap();
    params.put("sessionid", sessionInfo.getSessionId());
    sendIndication("deleteMessages", params);
    sessionInfo.removeAllMessages();
    // Also deletes the session's file, named by its id, under filedir.
    new File(filedir, sessionInfo.getSessionId()).delete();
  }

    public void removeCalls(String sessionId) throws Exception {
        Map sessionCalls = new HashMap();
        // A null id collects calls from all sessions and sends the indication with a null
        // sessionid. Nothing is sent if there are no calls.
        if(sessionId != null) {
            SessionInfo sessionInfo = sessions.get(sessionId);
            sessionCalls.put(sessionInfo, sessionInfo.getCalls());
        }
        else {
            Iterator it = sessionsIterator();
            while(it.hasNext()) {
                SessionInfo sessionInfo = (SessionInfo)it.next();
                sessionCalls.put(sessionInfo, sessionInfo.getCalls());
            }
        }
        List messageIds = new ArrayList();
        Iterator it = sessionCalls.values().iterator();
        while(it.hasNext()) {
            List calls = (List)it.next();
            for(int i=0; i<calls.size(); i++)
                messageIds.add(((MessageInfo)calls.get(i)).getId());
        }
        if(messageIds.isEmpty()) return;
        Map params = new HashMap();
        params.put("messages", messageIds);
        params.put("sessionid", sessionId);
        sendIndication("removeMessages", params);
        it = sessionCalls.keySet().iterator();
        while(it.hasNext()) {
            SessionInfo sessionInfo = (SessionInfo)it.next();
            sessionInfo.removeCalls();
            removeSessionMessages(sessionInfo, (List<MessageInfo>)sessionCalls.get(sessionInfo));
        }
    }

  public void removeMessages(SessionInfo sessionInfo, List<MessageInfo> messages) throws Exception {
    Map params = new HashMap();
    // With no session, or a session in status -5, the owning group or channel is looked up by the
    // first message id only. If none matches, no sessionid is sent, and every local message is
    // removed after the indication.
    if((sessionInfo == null || sessionInfo.getStatus() == -5) &&
        messages != null && !messages.isEmpty()) {
      Iterator it = sessionsIterator();
      while(it.hasNext()) {
        SessionInfo _sessionInfo = (SessionInfo)it.next();
        if((_sessionInfo.isGroup() || _sessionInfo.isChannel()) &&
            _sessionInfo.getMessage(messages.get(0).getId()) != null) {
          sessionInfo = _sessionInfo;
          break;
        }
      }
    }
    if(sessionInfo != null) params.put("sessionid", sessionInfo.getSessionId());
    List messageIds = new Vector();
    if(messages != null) {
      for(int i=0; i<messages.size(); i++)
        messageIds.add(((MessageInfo)messages.get(i)).getId());
      params.put("messages", messageIds);
    }
    sendIndication("removeMessages", params);
    if(sessionInfo != null) {
      // A null message list removes all messages of the session.
      if(messages == null) sessionInfo.removeAllMessages();
      else {
        for(int i=0; i<messageIds.size(); i++)
          sessionInfo.removeMessage((String)messageIds.get(i));
      }
      removeSessionMessages(sessionInfo, messages);
    }
    else removeAllMessages();
  }

    /**
     * Marks message(s) with the given code.
     *
     * @param sessionInfo session, looked up by the first message if null
     * @param messages messages to mark
     * @param status code to set
     * @throws Exception
     */
  public void markMessages(SessionInfo sessionInfo,
      List<MessageInfo> messages, int status) throws Exception {
    Map params = new HashMap();
    // A null session is resolved through the first message of a group or channel, so messages must
    // then be non-empty.
    if(sessionInfo == null) {
      Iterator it = sessionsIterator();
      while(it.hasNext()) {
        SessionInfo _sessionInfo = (SessionInfo)it.next();
        if((_sessionInfo.isGroup() || _sessionInfo.isChannel()) &&
            _sessionInfo.getMessage(messages.get(0).getId()) != null) {
          sessionInfo = _sessionInfo;
          break;
        }
      }
    }
    params.put("sessionid", sessionInfo.getSessionId());
    params.put("code", status);
    if(messages != null) {
      // A single deletable message marked with code 1 is sent as updateMessage instead.
      if(status == 1 && messages.size() == 1 &&
          ((MessageInfo)messages.get(0)).canBeDeleted()) {
        MessageInfo message = (MessageInfo)messages.get(0);
        params.put("id", message.getId());
        sendIndication("updateMessage", params);
        return;
      }
      List messageIds = new Vector();
      for(int i=0; i<messages.size(); i++) {
        MessageInfo message = (MessageInfo)messages.get(i);
        messageIds.add(message.getId());
        // Code 128 also sets each message's local status to 2.
        if(status == 128)
          message.setStatus(2);
      }
      params.put("messages", messageIds);
    }
    sendIndication("markMessages", params);
  }

    /**
     * Removes call history.
     *
     * @param sessionId session id
     * @throws Exception
     */
  protected void removeCallHistory(String sessionId) throws Exception {
    // The session must be in the map. Nothing is sent when there is no call history.
    List messageIds = sessions.get(sessionId).removeCallHistory();
    if(messageIds.isEmpty()) return;
    Map params = new HashMap();
    params.put("sessionid", sessionId);
    params.put("messages", messageIds);
    sendIndication("removeMessages", params);
  }

    /**
     * Sets agent state.
     *
     * @param state agent state
     * @param note note text
     * @param timeout state timeout
     * @param termid terminal id
     * @throws Exception
     */
  public void sendState(int state, String note, int timeout, String termid) throws Exception {
    toLog("sendState "+state+" termid="+termid);
    // State 0 unregisters instead of sending a state.
    if(state == 0) unregister();
    else {
      if(!online) {
        // When offline and not already reconnecting, sign in and wait 500 ms. If still offline,
        // NotConnected is thrown.
        if(!server.isReconnecting()) {
          signIn(client.getServerAddress());
          //some pause
          try { Thread.sleep(500); } catch(Exception e) {}
        }
        if(!online && state != 0) {
          throw new Exception("NotConnected");
        }
      }
      // State 5 is sent as 4 and recorded as "callfromphone"; any other state clears that flag.
      boolean source = state == 5;
      sendStateIndication(source ? 4 : state, note, timeout, termid);
      localProperties.put("callfromphone", Boolean.valueOf(source));
      saveProperties();
    }
  }

  public void sendStateIndication(int state, String note, int timeout, String termid) throws Exception {
    Map params = new HashMap();
    params.put("state", state);
    params.put("note", note);
    params.put("termid", termid);
    // The timeout is sent only when positive, while note and termid are always sent, even if null.
    if(timeout > 0) params.put("timeout", timeout);
    sendIndication("setState", params);
  }

    protected SessionInfo getPostSession(Map params) {
        String sessionId = (String)params.get("sessionid");
        SessionInfo sessionInfo = sessions.get(sessionId);
        // An unknown session is built here with status -6 but is not added to the map. Its
        // description holds the "serviceid" value.
        if(sessionInfo == null) {
            sessionInfo = new SessionInfo();
            sessionInfo.setSessionId(sessionId);
            ContactInfo info = findContact((String)params.get("userid"));
            sessionInfo.setName((String)params.get("name"));
            sessionInfo.addParty(info);
            sessionInfo.setSubject((String)params.get("subject"));
            sessionInfo.setDescription((String)params.get("serviceid"));
            String owner = (String)params.get("owner");
            // The owner becomes a second party unless it is the current user.
            if(owner != null && !owner.equals(getUserId()))
                sessionInfo.addParty(findContact(owner));
            sessionInfo.setProperty("post", params.get("post"));
            sessionInfo.setProperty("postid", params.get("postid"));
            sessionInfo.setStatus(-6);
        }
        return sessionInfo;
    }

    protected SessionInfo getSession(ContactInfo contactInfo, Activity activity) {
        String sessionId = activity.getSessionId();
        SessionInfo sessionInfo = sessions.get(sessionId);
        if(sessionInfo == null) {
            sessionInfo = new SessionInfo();
            sessionInfo.setSessionId(sessionId);
            sessionInfo.setName(contactInfo.toString());
            sessionInfo.addParty(contactInfo);
            String owner = activity.getOwnerId();
            if(owner != null && !owner.equals(getUserId()))
                sessionInfo.addParty(findContact(owner));
            sessionInfo.setStatus(-6);
        }
        return sessionInfo;
    }

    protected SessionInfo getChatRequest(MessageInfo message) throws Exception{
        ContactInfo contactInfo = findContact(message.getSenderId());
        // Code 32 gives status -5, which removeMessages treats as needing a lookup; anything else
        // gives -6. The session has no id and is not registered.
        int status = message.getCode()==32 ? -5 : -6;
        SessionInfo sessionInfo = new SessionInfo();
        sessionInfo.addParty(contactInfo);
        sessionInfo.addMessage(message);
        sessionInfo.setStatus(status);
        return sessionInfo;
    }

}
