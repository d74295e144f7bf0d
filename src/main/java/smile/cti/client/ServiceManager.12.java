package smile.cti.client;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class ServiceManager
{
	protected ServerConnector server;
	protected ClientConnector client;

	private Map<String, ContactInfo> numbers;
	private Map<String, ContactInfo> contacts;
	private Map<String, SessionInfo> sessions;

	private ContactInfo myInfo;
	private boolean online;
	private File filedir;

	private Map localProperties;

	private void checkUpdateContent(SessionInfo session, MessageInfo msg)
	{
		if(msg instanceof FileInfo)
		{
			checkNeedLoadFile((FileInfo) msg, session);
		}
		else if(msg.getType() != 10)
		{
			int type = msg.getType();
			String text = "";
			if(type == 4)
			{
				String contacts = "";
				boolean stopped = false;
				String[] ids = msg.getContent().split(",");
				for(int i=0; i<ids.length; i++)
					if(ids[i].equals(getUserId()))
					{
						session.setStatus(4);
						text = myInfo.getName();
						client.sessionUpdated(session);
						stopped = true;
						break;
					}
					else
					{
						if(ids[i].equals(msg.getSenderId()))
						{
							// sender has left by himself - no names are shown
							session.removeParty(ids[i]);
							stopped = true;
							break;
						}
						ContactInfo c = session.removeParty(ids[i]);
						if(c == null)
							c = findContact(ids[i]);
						if(contacts.length() > 0)
							contacts += ", ";
						contacts += c.toString();
					}
				// If the loop stopped on our id, text is our name. If it stopped on the sender's
				// id, text is empty. Parties listed earlier have already been removed either way.
				if(!stopped)
					text = contacts;
				msg.setContent(text, 4);
				return;
			}
			if(msg.getType() == 3)
			{
				String[] ids = msg.getContent().split(",");
				for(int i=0; i<ids.length; i++)
				{
					// Once our own id is found, the text becomes just our name. Ids after it are
					// not added as parties, but earlier ones already were.
					if(ids[i].equals(getUserId()))
					{
						text = myInfo.getName();
						break;
					}
					ContactInfo c = findContact(ids[i]);
					session.addParty(c);
					if(text.length() > 0)
						text += ", ";
					text += c.toString();
				}
				msg.setContent(text, 3);
				return;
			}
			if(msg.getType() == 12)
			{
				String content = msg.getContent();
				// Requires both "added:" and " removed:" in the content. For "added:a,b
				// removed:c", addPos is 6 and remPos is 9, so the added ids are "a,b" and the
				// removed ids are "c".
				int addPos = content.indexOf("added:") + 6;
				int remPos = content.indexOf(" removed:");
				String remContacts = content.substring(remPos + 9);

				String addContacts = "";
				String removeContacts = "";
				// Removed ids are handled before added ids. If our own id is among them, the
				// message becomes type 4 with our name, and no added party is applied.
				String[] ids = remContacts.split(",");
				for(int i=0; i<ids.length; i++)
				{
					if(ids[i].equals(getUserId()))
					{
						// we have been removed from conversation - show special message
						msg.setContent(myInfo.getName(), 4);
						return;
					}
					ContactInfo c = session.removeParty(ids[i]);
					if(c == null)
						c = findContact(ids[i]);
					if(removeContacts.length() > 0)
						removeContacts += ",";
					removeContacts += c.toString();
				}

				ids = content.substring(addPos, remPos).split(",");
				for(int i=0; i<ids.length; i++)
				{
					if(ids[i].equals(getUserId()))
					{
						msg.setContent(myInfo.getName(), 3);
						return;
					}
					ContactInfo c = findContact(ids[i]);
					session.addParty(c);
					if(addContacts.length() > 0)
						addContacts += ",";
					addContacts += c.toString();
				}

				// The rebuilt content keeps both markers but carries names instead of ids. Names
				// are joined by "," with no space, unlike types 3 and 4, which use ", ".
				msg.setContent("added:"+addContacts+" removed:"+removeContacts, 12);
			}
		}
	}

	private void checkNeedLoadFile(FileInfo fileInfo, SessionInfo session)
	{
		// never download files in non-online state, or if file has been already loaded
		if(!online || fileInfo.isLoaded() || (fileInfo.getStatus() != 1) || hasActiveCalls())
			return;

		String filename = fileInfo.getFilename();
		if(filename == null)
			return;
		// Files without an extension are never downloaded.
		if(filename.lastIndexOf('.') == -1)
			return;

		if(fileInfo.isSound())
		{
			if(session.isAutoPlayback())
				fileInfo.addTransfrerListener(new FileTransferListener()
				{
					public void transferStarted(FileInfo info)
					{
					}

					public void transferProgress(FileInfo info)
					{
					}

					public void transferEnded(FileInfo info)
					{
						if(info.isLoaded())
							try
							{
								server.playFile(info.getFile());
							}
							catch(Exception e)
							{
								toLog("backplayFile: " + e);
							}
					}
				});
			fileInfo.setLoading(true);
			loadFile(fileInfo);
		}
		else if(fileInfo.isImage())
		{
			// images are downloaded only if "preview" local property is not false
			Boolean preview = (Boolean) localProperties.get("preview");
			// A missing "preview" property counts as enabled.
			if(preview == null || preview)
			{
				fileInfo.setLoading(true);
				// The image is stored under the original name plus ".jpg", so "photo.png" becomes
				// "photo.png.jpg".
				loadFile(fileInfo, filename + ".jpg");
			}
		}
	}

	private void messageRead(Map info)
	{
		String sessionId = (String) info.get("sessionid");
		SessionInfo session = sessions.get(sessionId);
		if(session != null)
		{
			List<MessageInfo> updated = session.messageRead(info);
			if(!updated.isEmpty())
			{
				saveSessionMessages(session, updated);
				client.sessionUpdated(session);
			}
		}
		else
		{
			// no context supplied, call to all
			for(SessionInfo s : sessions.values())
			{
				List<MessageInfo> updated = s.messageRead(info);
				if(!updated.isEmpty())
				{
					saveSessionMessages(s, updated);
					client.sessionUpdated(s);
				}
			}
		}
	}

	private void messageDelivered(Map info)
	{
		for(SessionInfo session : sessions.values())
		{
			// Stops at the first session that reports either a single message or a non-empty list.
			// Sessions that return an empty list are passed over.
			Object updated = session.messageDelivered(info);
			if(updated instanceof MessageInfo)
			{
				saveSessionMessage(session, (MessageInfo) updated);
				return;
			}
			else if(updated instanceof List)
			{
				List msgList = (List) updated;
				if(!msgList.isEmpty())
				{
					saveSessionMessages(session, msgList);
					return;
				}
			}
		}
	}

	private void messageUpdated(Map info)
	{
		Object id = info.get("id");
		String sessionId = (String) info.get("sessionid");
		SessionInfo session = (sessionId != null) ? sessions.get(sessionId) : null;
		if(session == null)
		{
			// With no known session, the search stops at the first session that reports an updated
			// message.
			for(Iterator it = sessionsIterator(); it.hasNext();)
			{
				session = (SessionInfo) it.next();
				if(id instanceof List)
				{
					List list = session.messageUpdated(info, (List) id);
					if(list.size() > 0)
					{
						for(int i=0; i<list.size(); i++)
						{
							MessageInfo message = (MessageInfo) list.get(i);
							// Messages whose code has bit 0x20 set (for example 33) or equals
							// exactly 128 go to the queue listener. All others go to the session
							// listener.
							if((message.getCode() & 0x20) != 0 || message.getCode() == 128)
								client.messageQueueUpdated(message);
							else
								client.messageUpdated(message, session);
						}
						saveSessionMessages(session, list);
						break;
					}
				}
				else
				{
					MessageInfo message = session.messageUpdated(info, (String) id);
					if(message != null)
					{
						if((message.getCode() & 0x20) != 0 || message.getCode() == 128)
							client.messageQueueUpdated(message);
						else
							client.messageUpdated(message, session);
						saveSessionMessage(session, message);
						break;
					}
				}
			}
		}
		else
		{
			if(id instanceof List)
			{
				List list = session.messageUpdated(info, (List) id);
				if(list.size() > 0)
				{
					for(int i=0; i<list.size(); i++)
					{
						MessageInfo message = (MessageInfo) list.get(i);
						if((message.getCode() & 0x20) != 0 || message.getCode() == 128)
							client.messageQueueUpdated(message);
						else
							client.messageUpdated(message, session);
					}
					saveSessionMessages(session, list);
				}
			}
			else
			{
				MessageInfo message = session.messageUpdated(info, (String) id);
				if(message != null)
				{
					if((message.getCode() & 0x20) != 0 || message.getCode() == 128)
						client.messageQueueUpdated(message);
					else
						client.messageUpdated(message, session);
					saveSessionMessage(session, message);
				}
			}
		}
	}

	private void messageDeleted(Map info)
	{
		Object id = info.get("id");
		SessionInfo session;
		MessageInfo message;
		if(id instanceof String)
		{
			String messageId = (String) id;
			for(Iterator it = sessionsIterator(); it.hasNext();)
			{
				session = (SessionInfo) it.next();
				// A single id is removed from the first session that holds it only.
				message = session.removeMessage(messageId);
				if(message != null)
				{
					if((message.getCode() & 0x20) != 0)
						client.messageQueueUpdated(message);
					removeSessionMessage(session, message);
					client.messageDeleted(message, session);
					break;
				}
			}
		}
		else if(id instanceof List)
		{
			List messages = (List) id;
			for(Iterator it = sessionsIterator(); it.hasNext();)
			{
				session = (SessionInfo) it.next();
				List<MessageInfo> removedMessages = new ArrayList<MessageInfo>();
				// Walks the id list backwards so that messages.remove(i) does not shift ids not
				// yet visited. This mutates the caller's list, and an id found in one session is
				// not looked for in later ones.
				for(int i = messages.size() - 1; i >= 0; i--)
				{
					message = session.removeMessage((String) messages.get(i));
					if(message != null)
					{
						removedMessages.add(message);
						messages.remove(i);
						if((message.getCode() & 0x20) != 0)
							client.messageQueueUpdated(message);
						client.messageDeleted(message, session);
					}
				}
				// Runs for every session, including those where nothing was removed and the list
				// is empty.
				removeSessionMessages(session, removedMessages);
			}
		}
		else
		{
			String sessionId = (String) info.get("sessionid");
			if(sessionId != null)
			{
				session = sessions.get(sessionId);
				if(session != null)
					session.removeAllMessages();
				// delete local data stored for this session
				File sessionFile = new File(filedir, sessionId);
				// The session file is deleted only if its canonical path lies inside filedir, so
				// an id such as "../x" cannot reach outside it.
				if(isInsideDir(filedir, sessionFile))
					sessionFile.delete();
			}
			else
			{
				// With neither message ids nor a session id, every message is removed.
				removeAllMessages();
			}
		}
	}

	private static boolean isInsideDir(File dir, File file)
	{
		try
		{
			String base = ((dir != null) ? dir : new File("")).getCanonicalPath();
			// The trailing separator stops a sibling such as "/data/files2" from matching the base
			// "/data/files". A path that resolves to the directory itself is rejected. With a null
			// dir, the working directory is the base.
			if(!base.endsWith(File.separator))
				base += File.separator;
			return file.getCanonicalPath().startsWith(base);
		}
		catch(IOException e)
		{
			// When canonical paths cannot be resolved, the file is treated as outside the
			// directory, so nothing is deleted.
			return false;
		}
	}

	private void messageTyped(Map info)
	{
		String userId = (String) info.get("userid");
		String sessionId = (String) info.get("sessionid");
		SessionInfo session = sessions.get(sessionId);
		if(session != null)
		{
			Boolean typing = (Boolean) info.get("typing");
			// A missing "typing" flag means the user is typing.
			session.messageTyped(userId, (typing != null) ? typing : true);
		}
	}

	private void processState(Map state)
	{
		toLog("processState: " + state);

		String uid = (String)state.get("userid");
		String termid = (String)state.get("termid");
		if(uid != null && uid.equals(getUserId()))
		{
			Integer ws = (Integer)state.get("state");
			if(ws == null)
				return;

			Integer prevState = 0;
			if(termid == null)
			{
				myStateChanged(state);
			}
			else
			{
				// a device of our own user changed its state:
				// for a remote device the 'devices' property is updated
				if(!termid.equals(client.getTerminalId()))
				{
					ContactInfo ci = this.myInfo;
					if(ci != null)
					{
						List devices = (List)ci.getProperty("devices");
						int i=0;
						boolean updated = false;
						for( ; i<devices.size(); i++)
						{
							Map m = (Map)devices.get(i);
							if(termid.equals(m.get("id")))
							{
								updated = true;
								// we already know that device and change its state
								prevState = (Integer)m.get("state");
								m.put("state", ws);
								m.put("ua", state.get("devinfo"));
								break;
							}
						}

						if(!updated)
						{
							// new device in list
							Map m = new HashMap();
							m.put("id", termid);
							m.put("ua", state.get("devinfo"));
							m.put("state", ws);
							devices.add(m);
						}
					}
				}

				// prevState stays 0 for a device not yet in the list. A first report of state 1
				// from a new device therefore notifies the assistant.
				if(termid.equals(getUserId()) && (ws.intValue() == 0 || (ws.intValue() == 1 && prevState.intValue() == 0)))
				{
					client.assistantStateChanged(ws, (String)state.get("devinfo"));
				}

				// State 8 on any of our own devices is also applied to our own state.
				if(ws.intValue() == 8)
				{
					myStateChanged(state);
				}
			}
		}
		else if(uid == null && termid != null && termid.equals(client.getTerminalId()))
		{
			myStateChanged(state);
		}
		else
			setContactState(state);
	}

	public void stateChanged(int state)
	{
		client.stateChanged(state);
		ContactInfo ci = this.myInfo;
		if(ci != null)
			ci.setState(state);
	}

	protected void myStateChanged(Map state)
	{
		Integer ws = (Integer)state.get("state");
		// States up to 5 may also carry a note. For higher states any note is ignored.
		if(ws.intValue() <= 5)
		{
			stateChanged(ws.intValue());

			String note = (String)state.get("note");
			if(note != null)
			{
				ContactInfo ci = this.myInfo;
				if(ci != null)
					ci.setNote(note);
			}
		}
		else
		{
			client.stateChanged(ws.intValue());
			ContactInfo ci = this.myInfo;
			if(ci != null)
				ci.setState(ws.intValue());
		}
	}

	protected String getConnectedDeviceInfo()
	{
		ContactInfo ci = this.myInfo;
		if(ci == null)
			return null;

		List devices = (List)ci.getProperty("devices");
		if(devices != null)
		{
			for(int i=0; i<devices.size(); i++)
			{
				Map m = (Map)devices.get(i);
				String ttid = client.getTerminalId();
				// Returns the "ua" of the first other device in state 8.
				if(!ttid.equals(m.get("id")) && ((Integer)m.get("state")).intValue() == 8)
					return (String)m.get("ua");
			}
		}

		return null;
	}

	private SessionInfo createNewSession(Map data) throws Exception
	{
		SessionInfo session = createSession(data);
		synchronized(sessions)
		{
			// The session is registered before listeners are told, so lookups made from
			// sessionCreated find it.
			sessions.put(session.getSessionId(), session);
		}
		client.sessionCreated(session);
		// Public sessions load their history from timestamp 0.
		if(session.isPublic())
			loadPreviousMessages(session, 0L);
		return session;
	}

	private SessionInfo createSession(Map data) throws Exception
	{
		SessionInfo session = new SessionInfo();
		String sessionId = (String)data.get("id");
		session.setSessionId(sessionId);
		session.setDialogId((String)data.get("dialogid"));

		Integer status = (Integer)data.get("status");
		if(status != null)
			session.setStatus(status.intValue());

		Integer dialogType = (Integer)data.get("type");
		if(dialogType != null)
			session.setDialogType(dialogType.intValue());

		List parties = (List)data.get("parties");
		if(parties != null && !parties.isEmpty())
		{
			for(int i=0; i<parties.size(); i++)
			{
				String p = (String)parties.get(i);
				// our own user is skipped unless it is the last entry of a dialog with no other party added yet
				if(p.equals(getUserId()) && !(session.getParties().isEmpty() && parties.size() <= 2 && i >= parties.size() - 1))
					continue;

				ContactInfo ci = findContactByUserId(p);
				if(ci == null)
					ci = getContactInfo(new ContactInfo(p));

				// If contact is not user and we don't know his name - we will try to get to know it from local contact list
				if(!ci.isUser() && ci.getStatus() == 0 && "".equals(ci.getName()))
				{
					String number = ci.getPrimaryPhoneNumber();
					if(number != null)
					{
						ContactInfo clientContact = client.findContact(number);
						if(clientContact != null)
						{
							ci.setName(clientContact.getName());
							updateContact(ci);
						}
					}
				}
				session.addParty(ci);
			}
		}

		Object props = data.get("properties");
		if(props != null)
			session.setProperties((Map)props);

		Number created = (Number)data.get("created");
		if(created != null)
			session.setCreated(created.longValue());

		String createdBy = (String)data.get("createdby");
		if(createdBy != null)
			session.setCreatedBy(createdBy);

		String desc = (String)data.get("description");
		if(desc != null)
			session.setDescription(desc);
		String subject = (String)data.get("subject");
		if(subject != null)
			session.setSubject(subject);

		// Last-updated falls back to the creation time.
		Number updated = (Number)data.get("updated");
		if(updated != null)
			session.setLastUpdated(updated.longValue());
		else if(created != null)
			session.setLastUpdated(created.longValue());

		String name = (String)data.get("name");
		if(name != null && name.length() > 0)
			session.setName(name);

		List admins = (List)data.get("admins");
		if(admins != null)
			session.setAdmins(admins);

		Object top = data.get("top");
		if(top != null)
		{
			MessageInfo message = getMessageInfo((Map)top, session);
			session.addMessage(message);
		}

		Number imgDate = (Number)data.get("imgdate");
		// A missing image date is stored as 0.
		long imgTimestamp = (imgDate != null) ? imgDate.longValue() : 0;
		session.setImageTimestamp(imgTimestamp);

		String imgFile = (String)data.get("imgfile");
		if(imgFile != null && imgFile.length() > 0)
		{
			session.setImageId(imgFile);
			// The session avatar is stored in the avatars directory under the session id.
			loadFile(imgFile, new File(client.getAvatarsDir(), sessionId), session);
		}

		Integer messageTtl = (Integer)data.get("messagettl");
		if(messageTtl != null)
			session.setMessageLifetime(messageTtl);

		Integer messagesCount = (Integer)data.get("tm");
		if(messagesCount != null)
			session.setMessagesCount(messagesCount);
		Integer newMessagesCount = (Integer)data.get("nm");
		if(newMessagesCount != null)
			session.setNewMessagesCount(newMessagesCount);
		Integer missedCallsCount = (Integer)data.get("mc");
		if(missedCallsCount != null)
			session.setMissesCallsCount(missedCallsCount);
		return session;
	}

	private ContactInfo setContactState(Map state)
	{
		String user = (String)state.get("userid");
		// A contact is looked up by user id, then by "ext", then by "oid" in the contacts map. An
		// unknown contact leaves the state unapplied and returns null.
		if(user == null)
			user = (String)state.get("ext");

		ContactInfo ci = null;
		if(user != null)
		{
			ci = findContactByUserId(user);
		}
		else
		{
			String oid = (String)state.get("oid");
			if(oid != null)
				ci = contacts.get(oid);
		}

		if(ci == null)
			return null;

		Integer stateObj = (Integer)state.get("state");
		int ws;
		if(stateObj != null)
			ws = stateObj.intValue();
		else
		{
			Boolean enabled = (Boolean)state.get("enabled");
			// Without an explicit state, the "enabled" flag maps to 1 and its absence or false
			// maps to 0.
			ws = (enabled != null && enabled.booleanValue()) ? 1 : 0;
		}

		String note = (String)state.get("note");
		Number stime = (Number)state.get("stime");
		// Falls back to the server clock when no state time is supplied.
		ci.setStateTime((stime != null) ? stime.longValue() : getServerTime());

		if(note != null)
			ci.setNote(note);

		if(ws == 0)
		{
			// reset location of a contact in state 0
			ci.setProperty("location", null);
		}

		Number imgDate = (Number)state.get("imgdate");
		if(imgDate != null)
		{
			ci.setImageTimestamp(imgDate.longValue());
			loadAvatar(ci);
		}

		ci.setState(ws);
		// Only slot contacts notify the listener here.
		if(ci.isSlot())
			client.contactStatusChanged(ci);

		return ci;
	}

	private ContactInfo addContactInfo(String contactId, boolean success)
	{
		ContactInfo ci = new ContactInfo(contactId);
		try
		{
			return getContactInfo(ci);
		}
		catch(Exception e)
		{
			toLog("getContactInfo: " + e);
			// If the full lookup fails, the bare contact is registered locally instead.
			return addContactInfo(ci, success);
		}
	}

	protected ContactInfo addContactInfo(ContactInfo ni, boolean success)
	{
		String globalId = ni.getId();
		String userId = ni.getUserID();
		String localId = ni.getLocalId();
		ni.getStatus();

		boolean exists = false;
		// A contact is matched by global id first. Otherwise it is matched by phone numbers when
		// it has no user id, or by user id when it has one.
		ContactInfo ci = (ContactInfo) contacts.get(globalId);
		if(ci != null)
		{
			if(ci != ni)
			{
				removeNumbers(ci); // so it will become registered again
				ci.update(ni);
				ni = ci;
			}
		}
		else
		{
			// update existing contact, if any
			if(userId == null)
			{
				List<String> phoneNumbers = getPhoneNumbers(ni);
				for(int i = 0; i < phoneNumbers.size(); i++)
				{
					ci = numbers.get(normalizePhoneNumber((String) phoneNumbers.get(i), client.getCountryCode()));
					if(ci != null)
						break;
				}
			}
			else
				ci = findContactByUserId(userId);

			// Our own info is never merged into.
			if(ci != null && ci != ni && ci != myInfo)
			{
				globalId = ci.getId();
				toLog("findContactByUserId " + ci + " (" + ci.getCustomDetailsMap() + ")" + " status=" + ci.getStatus() + " id=" + globalId);
				removeNumbers(ci);
				ci.update(ni);
				ci.setGlobalId(globalId);
				ni = ci;
			}

			if(ci == null && localId != null)
			{
				ci = (ContactInfo) contacts.get(localId);
				if(ci != null && ci != ni)
				{
					ci.update(ni);
					ni = ci;
				}
			}

			if(globalId != null)
			{
				synchronized(contacts)
				{
					contacts.put(globalId, ni);
				}
			}
		}

		toLog("addContactInfo " + ni + " (" + ni.getUserDetailsMap() + ", " + ni.getCustomDetailsMap() + ")" + " status=" + ni.getStatus() + " id=" + globalId + " userid=" + userId + " c=" + ci + " e=" + (ci == ni ? true : exists));

		setNumbers(ni);

		// save object with internal local identifier so we could find objects in local contacts later
		if(localId != null)
		{
			// The local id key is written only if it already exists or "exportContacts" is not
			// TRUE.
			if(contacts.containsKey(localId) || !Boolean.TRUE.equals(getProperty("exportContacts")))
				synchronized(contacts)
				{
					contacts.put(localId, ni);
				}
		}

		if(success)
		{
			if(ni.getId() == null)
			{
				// when adding contact from local phonebook we do not know its global id yet
				globalId = getUserId() + "-" + userId;
				ni.setGlobalId(globalId);
				synchronized(contacts)
				{
					contacts.put(globalId, ni);
				}
			}

			// contactAdded fires only when no existing contact was matched. A merge reports a
			// status change instead.
			if(ci == null)
				client.contactAdded(ni);
			else
				contactStatusChanged(ni);

			loadAvatar(ni);
			saveObjects();
		}

		return ni;
	}

	protected void removeContactInfo(ContactInfo contactInfo)
	{
		synchronized(contacts)
		{
			// Both keys are dropped, because a contact may be stored under its global id and its
			// local id.
			contacts.remove(contactInfo.getGlobalId());
			contacts.remove(contactInfo.getLocalId());
		}
		removeNumbers(contactInfo);
		removeFromSessions(contactInfo);
		client.contactRemoved(contactInfo);
		saveObjects();
	}

	protected ContactInfo findContact(String contactId)
	{
		ContactInfo ci = (ContactInfo) contacts.get(contactId);
		if(ci != null)
			return ci;
		if(contactId != null)
			ci = findContactByUserId(contactId);
		// An id found neither in contacts nor by user id creates and saves a new contact.
		if(ci == null)
			ci = addContactInfo(contactId, true);
		return ci;
	}

	/**
	 * Finds user contact by it's userId. userId should be global user name,
	 * in contrast to local contact's identifier
	 *
	 * @param userId global user name (userId parameter received from server)
	 * @return contact details
	 */
	public ContactInfo findContactByUserId(String userId)
	{
		// Returns null until the numbers map exists. Our own id maps to myInfo.
		if((userId == null) || (numbers == null))
			return null;

		if(userId.equals(getUserId()))
			return myInfo;

		return (ContactInfo) numbers.get(userId);
	}

	protected ContactInfo findContactByPhoneNumber(String number)
	{
		return findContactByPhoneNumber(number, null);
	}

	protected ContactInfo findContactByPhoneNumber(String number, String nameExtended)
	{
		// first, try to find in cached
		ContactInfo ci = null;
		ContactInfo mci = myInfo;
		if(mci != null)
		{
			String branch = (String)mci.getProperty("branch");
			// The branch-prefixed key is tried first. With branch "12" and number "305", the key
			// is "12305".
			if(branch != null)
				ci = (ContactInfo)numbers.get(branch+number);
		}
		if(ci == null)
		{
			ci = (ContactInfo)numbers.get(number);
			if(ci != null && !ci.isUser() && !ci.isPhone() && !ci.isFeature())
			{
				// A raw number entry that the contact no longer lists is dropped from the map.
				if(!getPhoneNumbers(ci).contains(number))
				{
					// incoming number has been registered for someone else - clean it
					numbers.remove(number);
					ci = null;
				}
			}
		}
		if(ci == null)
			ci = (ContactInfo)numbers.get(normalizePhoneNumber(number, client.getCountryCode()));

		// Contacts that are missing or have status 0 are refreshed from the local phonebook.
		if(ci == null || (ci.getStatus() == 0))
		{
			// update cached from local db
			ContactInfo lci = client.findContact(number);
			if(lci != null)
			{
				if(ci != null)
				{
					ci.update(lci);
				}
				else
				{
					// A local contact is used only if no extended name is given or the name ends
					// with the number.
					if((nameExtended == null) || nameExtended.endsWith(number))
						ci = lci;

				}
			}
		}

		if(ci == null)
		{
			// synthetic contact is returned if not found locally
			ci = ContactInfo.createContact(null);
			// Numbers containing '@' are stored as "sip" and all others as "phone".
			ci.addCustomDetail((number.indexOf('@') == -1) ? "phone" : "sip", number);
		}
		toLog("findContactByPhoneNumber" + " number=" + number + " name=" + nameExtended + " contact=" + ci + " status=" + ci.getStatus() + " valid=" + ci.isValid() + " global=" + ci.isGlobal() + " state=" + ci.getState());
		return ci;
	}

	public ContactInfo findContactInPhone(String number)
	{
		return client.findContact(number);
	}

	public ContactInfo setSpeedDialContact(String name, String speedDialNumber) throws Exception
	{
		ContactInfo ci = (ContactInfo) numbers.get(speedDialNumber);
		// A contact with status 3 is replaced by a new one.
		if((ci == null) || (ci.getStatus() == 3))
			ci = ContactInfo.createContact(null);

		// An existing name is kept, and the given name is used only when the name is empty.
		if("".equals(ci.getName()))
			ci.setName(name);
		ci.setSpeedDialNumber(speedDialNumber);
		if(ci.getGlobalId() != null)
			updateContact(ci);
		else
			createContact(ci, false);

		return ci;
	}

}
