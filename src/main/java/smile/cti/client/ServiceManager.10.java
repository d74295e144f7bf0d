package smile.cti.client;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.calrora.client.ios.CallKitAdapter;

import org.json.smile.JSONObject;

import smile.cti.phone.Line;

abstract public class ServiceManager {

	protected ServerConnector server;
	protected ClientConnector client;
	private Map<String, ContactInfo> numbers;
	private Map<String, SessionInfo> sessions;

	private Map pushmessage;
	private ContactInfo myInfo;
	private boolean online;
	private LineEventListener lineEventListener;
	private List searhChatsResult;
	private List searhCallsResult;
	/**
	 * Page size sent as limit when findMessages asks the server.
	 */
	private int messagesByRequest = 25;

	public List<MessageInfo> findMessages(final SessionInfo sessionInfo, Map params)
			throws Exception {
		Vector<MessageInfo> list = new Vector<MessageInfo>();
		String text = (String) params.get("find");
		String orig = (String) params.get("orig");
		Integer code = (Integer) params.get("code");
		Integer type = (Integer) params.get("type");	
		Long t = (Long) params.get("since");
		long time = System.currentTimeMillis();
		if (t == null) {
			t = time;
		}
		
		// The cache bound is the earlier of t and the oldest held message. The merge loop stops at
		// the first cached message at or past it, so the cache must be sorted by time.
		MessageInfo firstMessage = sessionInfo.getFirstMessage();
		if (firstMessage != null) {
			time = Math.min(t, firstMessage.getTime());
		}
		
		// merge cached messages that are older than the bound
		List<MessageInfo> l = loadSessionMessages(sessionInfo);
		if (l != null) {
			List<MessageInfo> listOfCached = new ArrayList<MessageInfo>();
			for (int i = 0; i < l.size(); i++) {
				MessageInfo m = (MessageInfo) l.get(i);
				if (m.getTime() >= time) {
					break;
				}
				listOfCached.add(m);
			}
			sessionInfo.addMessages(listOfCached, false);
		}
		
		List<MessageInfo> sessionMessages = sessionInfo.getMessages();
		for (int i = 0; i < sessionMessages.size(); i++) {
			MessageInfo messageInfo = sessionMessages.get(i);
			// Relies on session messages being in ascending time order. Everything from t on is
			// skipped.
			if (messageInfo.getTime() >= t) {
				break;
			}
			// Only the first non-null filter applies, in the order find, type, orig, code. With
			// none given, no local message is added.
			if (text != null) {
				if (messageInfo.getContent().toLowerCase().contains(text.toLowerCase()))
					list.add(messageInfo);
			} else
			if (type != null) {
				if (messageInfo.getType() == type.intValue())
					list.add(messageInfo);
			} else
			if (orig != null) {
				if (messageInfo.getSenderId().equals(orig))
					list.add(messageInfo);
			} else
			if (code != null) {
				// code is a bit mask, and any shared bit matches: code 6 matches message codes 2,
				// 4 or 7 but not 1 or 8.
				if ((messageInfo.getCode() & code.intValue()) != 0)
					list.add(messageInfo);
			}
			
			// File messages are checked whether or not they matched the filter.
			if (messageInfo instanceof FileInfo) {
				FileInfo fileInfo = (FileInfo) messageInfo;
				checkFileInfo(fileInfo);
			}
		}
		
		// Goes to the server only when online and fewer than 20 local matches were found.
		if (online && list.size() < 20) {
			// Moves the server bound back to the oldest message held, so the server is asked only
			// for older messages.
			if (!sessionMessages.isEmpty() && t > sessionMessages.get(0).getTime()) {
				t = sessionMessages.get(0).getTime();
			}
			String sessionId = sessionInfo.getSessionId();
			// These entries are written into the caller's map, so params comes back changed.
			params.put("sessionid", sessionId);
			params.put("since", t);
			params.put("limit", messagesByRequest);
			List<Map> messages = getMessages(params);
			for (int i = 0; i < messages.size(); i++) {
				Map messageMap = messages.get(i);
				MessageInfo messageInfo = getMessageInfo(messageMap, sessionInfo);
				// Each server message is put at index 0 in turn, so the server batch ends up ahead
				// of the local matches and in reverse of the order it was returned.
				list.insertElementAt(messageInfo, 0);
			}
		}
		
		toLog("findMessages since="+t+" list="+list.size());
		
		return list;
	}

	/**
	 * A prefix under 2 chars clears the cached result. The first longer prefix runs a local
	 * search, plus a server search in the background when all is set. Later calls only narrow the
	 * cached sessions, so new text that does not extend the first prefix finds nothing new.
	 */
	public List findInChats(final String prefix, boolean all) {
		if (prefix.length() < 2) {
			searhChatsResult = null;
			return new ArrayList();
		}
		List list = null;
		if (searhChatsResult == null) {
			list = localSearchMessages(prefix);
			searhChatsResult = list;
			if (all) {
				new Thread() {
					public void run() {
						try {
							List result = serverSearchMessages(prefix);
							// Only sizes are compared, so a server result of the same length as
							// the local one is discarded.
							if (result.size() != searhChatsResult.size()) {
								searhChatsResult = result;
								client.searchUpdated();
							}
						} catch (Exception e) {
							toLog(e);
						}
					}
				}.start();
			}
			return searhChatsResult;
		}
		
		String search = prefix.toLowerCase();
		list = new ArrayList();
		for (SessionInfo sessionInfo : (List<SessionInfo>) searhChatsResult) {
			MessageInfo msg = sessionInfo.getFirstMessage();
			if (msg == null) {
				continue;
			}
			String text = msg.getText().toLowerCase();
			// Word-start match: "wo" matches "hello world" through " wo", but "lo" does not.
			if (!text.startsWith(search) && !text.contains(" "+search)) {
				continue;
			}
			list.add(sessionInfo);
		}
		return list;
	}

	protected List serverSearchMessages(String prefix) throws Exception {
		List list = new ArrayList();
		Map params = new HashMap();
		params.put("text", prefix);
		List l = (List)sendCommand("searchMessages", params);
		for (int i = 0; i < l.size(); i++) {
			Map map = (Map) l.get(i);
			String sessionId = (String) map.get("sessionid");
			String text = (String) map.get("content");
			Long time = (Long) map.get("created");
			Integer type = (Integer) map.get("type");
			Integer status = (Integer) map.get("status");
			String name = (String) map.get("name");
			// A result with no name takes the known session's name. With neither, it is dropped.
			if (name == null) {
				SessionInfo sessionInfo = getSession(sessionId);
				if (sessionInfo != null) {
					name = sessionInfo.toString();
				}
			}
			if (name == null) {
				continue;
			}
			SessionInfo sessionInfo = new SessionInfo();
			sessionInfo.setSessionId(sessionId);
			sessionInfo.setName(name);
			String messageId = (String) map.get("id");
			String orig = (String) map.get("orig");
			MessageInfo fileInfo = new MessageInfo(messageId, orig, text, type
					.intValue(), status.intValue(), time.longValue());
			fileInfo.setSessionId(sessionId);
			sessionInfo.addMessage(fileInfo);
			list.add(sessionInfo);
		}
		return list;
	}

	private List localSearchMessages(String prefix) {
		String search = prefix.toLowerCase();
		List list = new ArrayList();
		for (Iterator it = sessionsIterator(); it.hasNext();) {
			SessionInfo sessionInfo = (SessionInfo)it.next();
			// Sessions with status 10 are left out of search.
			if (sessionInfo.getStatus() == 10) {
				continue;
			}
			List<MessageInfo> messages = sessionInfo.getMessages();
			// A session yields one entry per matching message, so it can appear more than once.
			for (int n = 0; n < messages.size(); n++) {
				MessageInfo msg = messages.get(n);
				int type = msg.getType();
				if (type != 1 && type != 20) {
					continue;
				}
				String text = msg.getText().toLowerCase(); 
				if (!text.startsWith(search) && !text.contains(" "+search)) {
					continue;
				}
				SessionInfo newSessionInfo = new SessionInfo();
				newSessionInfo.setSessionId(sessionInfo.getSessionId());
				newSessionInfo.setName(sessionInfo.toString());
				newSessionInfo.addMessage(msg);
				// Sets the session id on the session's own message object, not on a copy.
				msg.setSessionId(sessionInfo.getSessionId());
				list.add(newSessionInfo);
			}
		}
		return list;
	}
	
	public List findInCalls(final String key, boolean all) {
		if (key.length() < 2) {
			searhCallsResult = null;
			return new ArrayList();
		}
		List list = null;
		if (searhCallsResult == null) {
			list = localSearchCalls(key);
			searhCallsResult = list;
			if (all) {
				new Thread() {
					public void run() {
						try {
							List result = serverSearchCalls(key);
							if (result.size() != searhCallsResult.size()) {
								searhCallsResult = result;
								client.searchUpdated();
							}
						} catch (Exception e) {
							toLog(e);
						}
					}
				}.start();
			}
			return searhCallsResult;
		}
		
		String search = key.toLowerCase();
		boolean numeric = true;
		try {
			Long.parseLong(key);
		} catch (Exception e) {
			numeric = false;
		}
		list = new ArrayList();
		for (SessionInfo sessionInfo : (List<SessionInfo>) searhCallsResult) {
			MessageInfo msg = sessionInfo.getFirstMessage();
			String text = msg.getContent().toLowerCase(); 
			// Numeric keys match anywhere in the content. Other keys match only after a space or a
			// double quote, which covers the start of a JSON string value: "an" matches
			// {"caller":"Anna"}.
			if ((numeric && text.contains(key)) || (!numeric && text.contains(" "+search))
					|| (text.contains('"'+search))) {
				list.add(sessionInfo);
			}
		}
		return list;
	}

	protected List serverSearchCalls(String key) throws Exception {
		List list = new ArrayList();
		Map params = new HashMap();
		params.put("text", key);
		List l = (List)sendCommand("searchCalls", params);
		for (int i = 0; i < l.size(); i++) {
			Map map = (Map) l.get(i);
			String sessionId = (String) map.get("sessionid");
			String text = (String) map.get("content");
			Long time = (Long) map.get("created");
			Integer status = (Integer) map.get("status");
			String messageId = (String) map.get("id");
			String name = (String) map.get("name");
			if (name == null) {
				SessionInfo sessionInfo = getSession(sessionId);
				if (sessionInfo != null) {
					name = sessionInfo.toString();
				}
			}
			if (name == null) {
				continue;
			}
			SessionInfo sessionInfo = new SessionInfo();
			sessionInfo.setSessionId(sessionId);
			sessionInfo.setName(name);
			MessageInfo fileInfo = new MessageInfo(messageId, null, text, 8, status
					.intValue(), time.longValue());
			fileInfo.setSessionId(sessionId);
			sessionInfo.addMessage(fileInfo);
			list.add(sessionInfo);
		}
		return list;
	}
	
	private List localSearchCalls(String prefix) {
		String search = prefix.toLowerCase();
		List list = new ArrayList();
		for (Iterator it = sessionsIterator(); it.hasNext();) {
			SessionInfo sessionInfo = (SessionInfo)it.next();
			if (sessionInfo.getStatus() == 10) {
				continue;
			}
			List<MessageInfo> arr = sessionInfo.getMessages();
			// Walks from the end of the list and stops at the first match, so each session yields
			// at most one entry.
			for (int n = arr.size() - 1; n >= 0; n--) {
				MessageInfo msg = arr.get(n);
				int type = msg.getType();
				if (type != 8) {
					continue;
				}
				String caller = msg.getCallSubject(); 
				String callee = msg.getCallComment();
				String calleeNumber = msg.getCallPartyNumber();
				// The party number may match anywhere, the subject and comment only at a word
				// start. A call is skipped only when none of the three matches.
				if ((calleeNumber == null || !calleeNumber.contains(search)) 
					&& (caller == null || (!caller.toLowerCase().startsWith(search) && !caller.toLowerCase().contains(" "+search)))
					&& (callee == null || (!callee.toLowerCase().startsWith(search) && !callee.toLowerCase().contains(" "+search)))
				) {
					continue;
				}
				SessionInfo newSessionInfo = new SessionInfo();
				newSessionInfo.setSessionId(sessionInfo.getSessionId());
				newSessionInfo.setName(sessionInfo.toString());
				newSessionInfo.addMessage(msg);
				list.add(newSessionInfo);
				break;
			}
		}
		return list;
	}
	
	public List<FileInfo> getImages(SessionInfo sessionInfo) {
		Vector<FileInfo> images = new Vector<FileInfo>();
		Long t = System.currentTimeMillis();
		MessageInfo firstMessage = sessionInfo.getFirstMessage();
		if (firstMessage != null) {
			t = firstMessage.getTime();
		}

		List<MessageInfo> l = loadSessionMessages(sessionInfo);
		if (l != null) {
			List<MessageInfo> listOfCached = new ArrayList<MessageInfo>();
			for (int i = 0; i < l.size(); i++) {
				MessageInfo m = (MessageInfo) l.get(i);
				if (m.getTime() >= t) {
					break;
				}
				listOfCached.add(m);
			}
			sessionInfo.addMessages(listOfCached, false);
		}
		
		List<MessageInfo> sessionMessages = sessionInfo.getMessages();
		for (int i = 0; i < sessionMessages.size(); i++) {
			MessageInfo messageInfo = sessionMessages.get(i);
			if (messageInfo instanceof FileInfo) {
				FileInfo fileInfo = (FileInfo) messageInfo;
				if (fileInfo.isImage()) {
					checkFileInfo(fileInfo);
					images.add(fileInfo);
				}
			}
		}
		return images;
	}

	public void setAutoconnect(LineInfo conInfo) {
		ServerConnector server = this.server;
		server.setAutoconnect(conInfo.getName());
	}
	
	public String getTrunkName(String dialogId, boolean multi) {
		if (dialogId == null || dialogId.length() == 0) {
			return null;
		}
		List trunks = getTrunks();
		// With multi false, at least two trunks are needed before a name is returned. With multi
		// true, one is enough.
		if (trunks.size() <= (multi ? 0 : 1)) {
			return null;
		}
		for (int i = 0; i < trunks.size(); i++) {
			Map trunk = (Map) trunks.get(i);
			if (dialogId.equals(trunk.get("number"))
			|| dialogId.equals(trunk.get("user"))
			|| dialogId.equals(trunk.get("oid"))) {
				return (String) trunk.get("name");
			}
		}
		return null;
	}

	public void logGSMCall(String number, int duration) {
		toLog("logGSMCall number="+number+" t="+duration);
		// -1 only passes the number to CallKit; no call record is sent.
		if (duration == -1) {
			LineEventListener listener = lineEventListener;
			if (listener instanceof CallKitAdapter) {
				((CallKitAdapter)listener).setGSMCall(number);
			}
			return;
		}
		SessionInfo si = getSessionByPhoneNumber(number, null);
		String gsm_number = (String) getProperty("gsm_number");
		if (gsm_number == null) {
			List<ContactInfo.Detail> arr = myInfo.getUserDetails();
			for (int i = 0; i < arr.size(); i++) {
				ContactInfo.Detail detail = arr.get(i);
				String label = detail.getLabel().toLowerCase();
				// A "mobile" label wins and ends the scan, while for "phone" labels the last one
				// seen is kept. A label holding both words takes the "phone" branch, so the scan
				// goes on.
				if (label.contains("phone")) {
					gsm_number = detail.toString();
				} else
				if (label.contains("mobile")) {
					gsm_number = detail.toString();
					break;
				}
			}
		}
		
		if (gsm_number == null || gsm_number.length() == 0) {
			gsm_number = "GSM";
		}
		Map map = new HashMap();
		map.put("called", number);
		map.put("caller", gsm_number);
		map.put("duration", duration);
		map.put("channel", "GSM");
		MessageInfo messageInfo = new MessageInfo();
		// The call record is sent as a type 8 message with status 6 whose content is this map as
		// JSON.
		messageInfo.setContent(new JSONObject(map).toString(), 8);
		messageInfo.setStatus(6);
		sendMessage(messageInfo, si);
	}

	protected void setIncomingCall(Map params) {
		String name = (String) params.get("name");
		String number = (String) params.get("number");
		if (number == null) {
			LineEventListener listener = lineEventListener;
			if (listener instanceof CallKitAdapter) {
				((CallKitAdapter)listener).reportIncomingCall("unknown");
			}
			return;
		}
		if (name == null) {
			name = number;
		}
		
		String userinfo = number;
		// Lookup order is exact number, then branch plus number, then a session whose dialog id
		// equals the number, which sets the name only. An empty number skips all lookups.
		if (numbers != null && number.length() > 0) {
			ContactInfo info = numbers.get(number);
			if (info == null && myInfo != null) {
				String branch = (String) myInfo.getProperty("branch");
				if (branch != null) {
					info = numbers.get(branch+number);
				}
			}
			if (info == null) {
				for (Iterator it = sessionsIterator(); it.hasNext();) {
					SessionInfo session = (SessionInfo)it.next();
					if (number.equals(session.getDialogId())) {
						name = session.toString();
						break;
					}
				}
			} else {
				name = info.toString();
				userinfo = (String) info.getProperty("extension");
				if (userinfo == null) {
					userinfo = (String) info.getProperty("ext");
				}
				// Without an extension, the shown party is the name when the number is the
				// contact's own user id, otherwise the number.
				if (userinfo == null) {
					if (number.equals(info.getUserID())) {
						userinfo = name;
					} else {
						userinfo = number;
					}
				}
			}

		}
		Line line = server.setIncomingCall(null, number, new HashMap());
		if (line != null) {
			LineInfo lineInfo = (LineInfo) line.getLinePane();
			lineInfo.setConnectedNumber(userinfo);
			lineInfo.setStateDescription(name);
			LineEventListener listener = lineEventListener;
			if (listener instanceof CallKitAdapter) {
				((CallKitAdapter)listener).incomingCall(lineInfo);
			}
		} else {
			LineEventListener listener = lineEventListener;
			if (listener instanceof CallKitAdapter) {
				((CallKitAdapter)listener).reportIncomingCall(number);
			}
		}
		toLog("setIncomingCall params="+params+" line="+line);
	}

	protected void setIncomingMessage(Map message) {
		String sessionId = (String) message.get("sessionid");
		SessionInfo sessionInfo = (SessionInfo) sessions.get(sessionId);
		if (sessionInfo != null) {
			// Status 1 is used unless the map carries an event, which takes precedence in
			// getMessageInfo.
			message.put("status", 1);
			MessageInfo messageInfo = getMessageInfo(message, sessionInfo);
			sessionInfo.addMessage(messageInfo);
			client.messageReceived(messageInfo, sessionInfo);
			toLog("setIncomingMessage "+messageInfo+" sessionInfo="+sessionInfo);
			try {
				// Blocks the calling thread for one second before the delivery report. A failure
				// here is only logged.
				Thread.sleep(1000);
				sendDeliveryReport(sessionInfo, messageInfo);
			} catch (Exception e) {
				toLog(sessionInfo+" sendDeliveryReport: "+e.toString());
			}
		} else
		if (numbers == null) {
			pushmessage = message;
		}
	}

	private MessageInfo getMessageInfo(Map map, SessionInfo sessionInfo) {
		return getMessageInfo(map, sessionInfo, null, 0, null);
	}

	private MessageInfo getMessageInfo(Map map, SessionInfo sessionInfo,
			Map dialogMsgMap, int level, Map loading) {
		MessageInfo messageInfo;
		// time and type are unboxed directly, so both must be present.
		Integer status = (Integer) map.get("event");
		if (status == null) {
			status = (Integer) map.get("status");
		}
		long time = ((Long) map.get("time")).longValue();
		String id = (String) map.get("id");
		if (id == null) {
			id = (String) map.get("mid");
		}
		String orig = (String) map.get("orig");
		// Defaults to empty so the getUserId comparisons below never meet null.
		if (orig == null) {
			orig = "";
		}
		int messageType = ((Integer) map.get("type")).intValue();
		String content = (String) map.get("content");
		// These types become FileInfo. Type 20 does so only when its content embeds a "content"
		// key, plain or escaped.
		if (messageType == 2 || messageType == 13 || 
				messageType == 6 || messageType == 7) {
			FileInfo fileInfo = new FileInfo(id, orig, content, messageType, status
					.intValue(), time);
			messageInfo = fileInfo;
			Number length = ((Number) map.get("length"));
			if (length != null) {
				fileInfo.setFileLength(length.longValue());
			}
		} else
		if (messageType == 5) {
			EmailInfo emailInfo = new EmailInfo(id, orig, content, messageType, status
				.intValue(), time);
			messageInfo = emailInfo;
			Number length = ((Number) map.get("length"));
			if (length != null) {
				emailInfo.setFileLength(length.longValue());
			}
		} else
		if (messageType == 17) {
			messageInfo = new MenuInfo(id, orig, content, messageType, status
					.intValue(), time);
		} else
		if (messageType == 20 && (content.contains("\"content\":\"") || content.contains("\\\"content\\\":\\\""))) {
			messageInfo = new FileInfo(id, orig, content, messageType, status
					.intValue(), time);
		} else {
			messageInfo = new MessageInfo(id, orig, content, messageType, status
					.intValue(), time);
		}
		messageInfo.setSessionId(sessionInfo.getSessionId());
		Integer t = (Integer) map.get("lifetime");
		if (t != null && t.intValue() > 0) {
			messageInfo.setLifetime(t.intValue());
		}
		t = (Integer) map.get("code");
		if (t != null) {
			messageInfo.setCode(t);
		}
		Number d = (Number) map.get("delivery");
		if (d != null) {
			messageInfo.setDeliveryTime(d.longValue());
		}
		List dest = (List) map.get("dest");
		if (dest != null) {
			messageInfo.setRecepients(dest);
		}
		List mentions = (List) map.get("mentions");
		if (mentions != null) {
			messageInfo.setMentions(mentions);
		}
		// File messages skip checkUpdateContent when sent by this user or built at level 100 or
		// above.
		if (!(messageInfo instanceof FileInfo) || (!orig.equals(getUserId())
				&& level < 100)) {
			checkUpdateContent(sessionInfo, messageInfo);
		}
		if (!orig.equals(getUserId())) {
			String extId = (String) map.get("extid");
			if (extId != null) {
				messageInfo.setChannel(extId);
			}
		}
		String subjid = (String) map.get("subjid");
		if (subjid != null) {
			messageInfo.setSubjectId(subjid);
		}
		String replied = (String) map.get("replied");
		// The replied message is looked up in dialogMsgMap, then by id. Failing both, the message
		// is queued in loading for one batch fetch, or fetched on its own thread with notification
		// only at level 0.
		if (replied != null) {
			MessageInfo msg = null;
			if (dialogMsgMap != null)
				msg = (MessageInfo) dialogMsgMap.get(replied);
			if (msg == null) {
				msg = getMessageInfo(replied, sessionInfo);
			}
			if (msg != null) {
				messageInfo.setRepliedMessage(msg);
			} else
			if (loading != null) {
				// collect messages waiting for the same replied message
				List list = (List) loading.get(replied);
				if (list == null) {
					list = new ArrayList<MessageInfo>();
					loading.put(replied, list);
				}
				list.add(messageInfo);
			} else {
				loadRepliedMessage(messageInfo, replied, sessionInfo, level == 0);
			}
		}
		return messageInfo;
	}
	
	/**
	 * Runs in the background and drops errors. The replied field is set even to null, but
	 * listeners are told only when a message was found.
	 */
	private void loadRepliedMessage(final MessageInfo messageInfo, final String replied, final SessionInfo sessionInfo, final boolean notify) {
		new Thread() {
			public void run() {
				try {
					MessageInfo repliedMessage = getMessage(replied, sessionInfo);
					messageInfo.setRepliedMessage(repliedMessage);
					if (repliedMessage != null && notify) {
						sessionInfo.notifyMessageUpdated(messageInfo);
					}
				} catch (Exception e) {
				}
			}
		}.start();
	}

	/**
	 * map holds replied id to the list of messages waiting for it, with one request per id and
	 * failed ids skipped. Fetched messages are built at level 1 with no loading map, so their own
	 * replies are fetched singly without notification.
	 */
	private void loadRepliedMessages(final Map map, final SessionInfo sessionInfo) {
		new Thread() {
			public void run() {
				List<MessageInfo> repliedMessages = new ArrayList<MessageInfo>();
				for (Iterator it = map.keySet().iterator(); it.hasNext();) {
					String replied = (String) it.next();
					try {
						Map message = new HashMap();
						message.put("id", replied);
						message = (Map) sendCommand("getMessage", message);
						MessageInfo msg = getMessageInfo(message, sessionInfo, null, 1, null);
						if (msg != null) {
							List list = (List) map.get(replied);
							for (int i = 0; i < list.size(); i++)
								((MessageInfo)list.get(i)).setRepliedMessage(msg);
							repliedMessages.add(msg);
						}
					} catch (Exception e) {
					}
				}
				if (!repliedMessages.isEmpty()) {
					repliedMessages = sessionInfo.addMessages(repliedMessages, true);
					// Sessions with status -6 are not saved.
					if (sessionInfo.getStatus() != -6) {
						saveSessionMessages(sessionInfo, repliedMessages);
					}
				}
			}
		}.start();
	}

	protected void loadAvatar(ContactInfo contact) {
		long ts = contact.getImageTimestamp();
		// A non-positive timestamp means there is no avatar to fetch.
		if (ts <= 0) {
			return;
		}
		File imageFile = contact.getImageFile();
		if (imageFile == null)
			imageFile = new File(client.getAvatarsDir(), contact.getImageId());
		toLog(contact+" loadAvatar file="+imageFile.getName()+" ex="+imageFile.exists()+" len="+imageFile.length()
			+" mod="+imageFile.lastModified()+" ts="+ts
			+" t="+(contact.getImageFile()==null?"":contact.getImageFile().lastModified())
			+" imageFile="+contact.getImageFile()
			+" contact.isCustom()="+contact.isCustom()+
			" id="+contact.getGlobalId()+" online="+online);
		// The local file counts as current when modified no earlier than the avatar timestamp.
		// Otherwise it is downloaded, but only while online.
		if (imageFile.exists() && imageFile.lastModified() >= ts) {
			if (!imageFile.equals(contact.getImageFile()))
				contact.setImageFile(imageFile);
			return;
		}
		if (!online)
			return;
		String filename;
		if (contact.isUser() || contact.isChannel() || contact.isPhone()) {
			String uid = contact.getUserID();
			if (contact.isChannel()) {
				uid = uid.substring(7);
			}
			filename = "$AVATAR$?userid="+uid;
		} else {
			// Contacts that are not users, channels or phones need a global id. Their file name is
			// then userId-globalId.
			if (contact.getGlobalId() == null)
				return;
			filename = getUserId()+"-"+contact.getGlobalId();
		}
		loadFile(filename, imageFile, contact);
	}
}
