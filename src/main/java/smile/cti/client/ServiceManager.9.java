package smile.cti.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;
import smile.util.ResourceStore;
import smile.util.Utils;

public abstract class ServiceManager {
	
	private File filedir;
	private KeyStore keyStore;
	private ContactInfo myInfo;
	private Map<String,ContactInfo> numbers;
	private boolean online;
	private boolean startedOnline;
	private int messagesByRequest = 25;
	protected ClientConnector client;
	private Map<String,SessionInfo> sessions;
	private Map localProperties;
	
	public String getSIPDevice() {
		List list = (List)myInfo.getProperty("devices");
		if(list==null) return null;
		for(int i=0;i<list.size();++i) {
			Map map = (Map)list.get(i);
			int state = (Integer)map.get("state");
			// Returns the user agent of this user's own device entry with state 1.
			if(getUserId().equals(map.get("id")) && state==1) return (String)map.get("ua");
		}
		return null;
	}

	public List getTrunks() {
		if(myInfo==null) return new ArrayList();
		List trunks = (List)myInfo.getProperty("trunks");
		return trunks==null ? new ArrayList():trunks;
	}

	public List getTrunks(String dnis) {
		return getSIPTrunks(dnis);
	}
	
	public String getDefaultSIPTrunk() {
		String trunk = null;
		if(myInfo!=null) {
			List trunks = (List)myInfo.getProperty("trunks");
			if(trunks!=null) for(int i=0;i<trunks.size();++i) {
				Map map = (Map)trunks.get(i);
				// If several trunks are flagged default, the last one in the list wins.
				if(Boolean.TRUE.equals(map.get("default")))
					trunk = (String)map.get("name");
			}
		}
		return trunk==null ? (String)localProperties.get("serviceTrunkName") : trunk;
	}

	public void setDefaultSIPTrunk(String name) {
		List trunks = (List)myInfo.getProperty("trunks");
		if(trunks==null) return;
		for(int i=0;i<trunks.size();++i) {
			Map map = (Map)trunks.get(i);
			// Leaves exactly one trunk flagged when name matches, and none when it matches no
			// trunk.
			if(name.equals(map.get("name"))) map.put("default", true);
			else map.remove("default");
		}
		saveObjects();
	}
	
	public List getSIPTrunks(String dnis) {
		List trunks = new ArrayList();
		String stname = (String)getProperty("serviceTrunkName");
		if(stname!=null) trunks.add(stname);

		if(myInfo!=null) {
			String trunk_number = null;
			if(dnis!=null) {
				ContactInfo ci = numbers.get(dnis);
				if(ci!=null) {
					SessionInfo si = findSession(ci);
					if(si!=null) {
						MessageInfo smg = si.getLastCall(dnis);
						if(smg!=null) trunk_number = smg.getCallTrunkNumber();
					}
				}
			}
			List mtrunks = (List)myInfo.getProperty("trunks");
			if(mtrunks!=null) for(int i=0;i<mtrunks.size();++i) {
				Map map = (Map)mtrunks.get(i);
				Integer state = (Integer)map.get("state");
				if(state!=null && state.intValue()==1) {
					// A trunk whose number or user matches the trunk of the last call to dnis
					// replaces the whole list, including the service trunk. Only trunks with state
					// 1 are considered.
					if(trunk_number==null || (!trunk_number.equals(map.get("number")) && 
							!trunk_number.equals(map.get("user")))) {
						trunks.add(map.get("name"));
					}
					else {
						trunks.clear();
						trunks.add(map.get("name"));
						break;
					}
				}
			}
			toLog("getSIPTrunks number="+dnis+" trunkid="+trunk_number+" list="+trunks);
		}
		return trunks;
	}

	public List getSIPTrunksForSMS() {
		return getSIPTrunksForSMS(null);
	}

	public List getSIPTrunksForMMS() {
		return getSIPTrunksForMMS(null);
	}

	public List getSIPTrunksForSMS(SessionInfo si) {
		return getTrunksForSMS(si,"sms");
	}

	public List getSIPTrunksForMMS(SessionInfo si) {
		return getTrunksForSMS(si,"mms");
	}

	private List getTrunksForSMS(SessionInfo si, String field) {
		List trunks = new ArrayList();
		if(myInfo==null) return trunks;
		boolean phoneOnly = false;
		String rtrunk = null;
		if(si!=null) {
			MessageInfo mi = si.getLastMessage(20);
			if(mi!=null) rtrunk = mi.getTrunkId();
			List parties = si.getParties();
			phoneOnly = parties.size()==1 && ((ContactInfo)parties.get(0)).isPhone();
		}
		List vtrunks = (List)myInfo.getProperty("trunks");
		if(vtrunks!=null) for(int i=0;i<vtrunks.size();++i) {
			Map map = (Map)vtrunks.get(i);
			if(new Boolean(true).equals(map.get(field))) {
				// The trunk used by the session's last message is returned alone. For a single
				// phone party, only trunks that have a "user" entry qualify.
				if(rtrunk!=null && rtrunk.equals(map.get("oid"))) {
					trunks.clear();
					trunks.add(map.get("name"));
					break;
				}
				else if(!phoneOnly || map.containsKey("user")) trunks.add(map.get("name"));
			}
		}
		return trunks;
	}

	@SuppressWarnings("unchecked")
	public List getTrunksForSIPSimple() {
		List trunks = new ArrayList();
		List vtrunks = (List)myInfo.getProperty("trunks");
		if(vtrunks!=null) for(int i=0;i<vtrunks.size();++i) {
			Map map = (Map)vtrunks.get(i);
			if(new Boolean(true).equals(map.get("sms"))) {
				if(map.containsKey("user")) trunks.add(map.get("name"));
			}
		}
		return trunks;
	}

	@SuppressWarnings("unchecked")
	public List getSIPAccounts() throws Exception {
		Object o = sendCommand("getSIPAccounts",new HashMap());
		List ret = null;
		if(o instanceof List) {
			myInfo.setProperty("trunks",(List)o);
			ret = (List)o;
		}
		else ret = (List)myInfo.getProperty("trunks");
		return ret==null ? new ArrayList():ret;
	}

	public Map setSIPAccount(Map map) throws Exception {
		Map mi = (Map)sendCommand("setSIPAccount",map);
		if(mi==null) throw new Exception("CommunicationError");
		Integer state = (Integer)mi.get("state");
		// A state of -1 means the server refused the account. The caller's map is changed, kept in
		// the trunk list and saved.
		if(state!=null && state.intValue()!=-1) {
			map.put("oid",mi.get("id"));
			map.put("state",state);
			List trunks = (List)myInfo.getProperty("trunks");
			if(trunks==null) myInfo.setProperty("trunks", trunks = new ArrayList());
			trunks.add(map);
			saveObjects();
			return map;
		}
		else throw new Exception((String)mi.get("description"));
	}
	
	public void setSIPAccountState(String oid,int state) throws Exception {
		Map map = new HashMap();
		map.put("oid",oid);
		map.put("enabled",state!=0);
		// The local state changes only after the indication is sent. If sending throws, the stored
		// trunk list is left unchanged.
		sendIndication("setSIPAccountState",map);
		List trunks = (List)myInfo.getProperty("trunks");
		for(int i=0;i<trunks.size();++i) {
			map = (Map)trunks.get(i);
			if(oid.equals(map.get("oid"))) {
				map.put("state", state);
				break;
			}
		}
		saveObjects();
	}
	
	public void deleteSIPAccount(String oid) throws Exception {
		Map map = new HashMap();
		map.put("oid",oid);
		sendCommand("deleteSIPAccount",map);
		List trunks = (List)myInfo.getProperty("trunks");
		for(int i=0;i<trunks.size();++i) {
			map = (Map)trunks.get(i);
			if(oid.equals(map.get("oid"))) {
				// Only the first trunk with this oid is removed.
				trunks.remove(i);
				break;
			}
		}
		saveObjects();
	}

	public Map getSIPCredentials(boolean reset) throws Exception {
		Map map = new HashMap();
		map.put("reset",reset);
		return (Map)sendCommand("getSIPCredentials",map);
	}
	
	public List getEmailChannels() {
		List result = new Vector();
		String profileId = myInfo.getPrimaryEmail();
		boolean phc = profileId!=null && profileId.length()>0;
		if(online) try {
			
			Map intent = new HashMap();
			intent.put("type","Email");
			List l = (List)sendCommand("getChannels",intent);
			for(int i=0;i<l.size();++i) {
				Map map = (Map)l.get(i);
				result.add(map);
				// The private entry for the primary email is added only when the server returns no
				// channel with that profile id. It is also added when offline or when the request
				// fails.
				if(profileId!=null && profileId.equalsIgnoreCase((String)map.get("profileid")))
					phc = false;
			}
		}
		catch(Exception ex) {
			ResourceStore.error("getChannels",ex);
		}
		if(phc) {
			Map map = new HashMap();
			map.put("profileid",profileId);
			map.put("private",true);
			map.put("name",myInfo.toString());
			result.add(map);
		}
		return result;
	}
	
	public String setEmailChannel(Map map) throws Exception {
		Map intent = new HashMap();
		intent.put("type","Email");
		intent.put("name",map.get("name"));
		intent.put("profileid",map.get("username"));
		intent.put("enabled",map.get("enabled"));
		intent.put("properties",map);
		return (String)sendCommand("setChannel",intent);
	}
	
	public void deleteEmailChannel(String oid) throws Exception {
		Map map = new HashMap();
		map.put("oid",oid);
		sendCommand("deleteChannel",map);
	}
	
	public void setEmailSignature(String email, String text) {
		Map map = (Map)myInfo.getProperty("email_signatures");
		if(map==null) myInfo.setProperty("email_signatures", map=new HashMap());
		map.put(email, text);
		saveProperties();
		try {
			Map profile = new HashMap();
			profile.put("email_signatures", map);
			sendIndication("setProfile", profile);
		} catch (Exception e) {
			ResourceStore.error("setEmailSignature", e);
		}
	}
	
	public String getEmailSignature(String email) {
		Map map = (Map)myInfo.getProperty("email_signatures");
		return map==null ? null:(String)map.get(email);
	}
	
	public void mailRead(EmailInfo ei, SessionInfo si) {
		String sid = si.getSessionId();
		// Without its own session id, the session is resolved from the email.
		if(sid==null) {
			sid = ei.getSessionId();
			si = (SessionInfo)sessions.get(sid);
		}
		Map map = new HashMap();
		map.put("sessionid",sid);
		map.put("messageid",ei.getId());
		try {
			sendIndication("mailRead",map);
		}
		catch(Exception ex) {
			// When the indication cannot be sent, the read state is applied to the local session
			// and saved instead.
			saveSessionMessage(si,(MessageInfo)si.messageRead(map));
			client.sessionUpdated(si);
		}
	}

	public void adRead(MessageInfo mi,SessionInfo si) throws Exception {
		Map map = new HashMap();
		map.put("sessionid",si.getSessionId());
		List l = new ArrayList();
		l.add(mi.getId());
		map.put("messages",l);
		sendIndication("messageRead",map);
	}
	
	public void markSpam(MessageInfo mi) throws Exception {
		// The status is set locally before sending, so it stays set if sending throws.
		mi.setStatus(2);
		Map map = new HashMap();
		map.put("messageid",mi.getId());
		sendIndication("markSpam",map);
	}
	
	public void conferenceAddParty(String confid, String p) throws Exception {
		Map map = new HashMap();
		map.put("confid", confid);
		map.put("party",p);
		sendIndication("conferenceAddParty",map);
	}
	
	public void conferenceDropParty(String confid, String p) throws Exception {
		Map map = new HashMap();
		map.put("confid", confid);
		map.put("party",p);
		sendIndication("conferenceDropParty",map);
	}

	public void conferenceSetSpeaker(String confid, String p) throws Exception {
		Map map = new HashMap();
		map.put("confid", confid);
		map.put("party",p);
		sendIndication("conferenceSetSpeaker",map);
	}

	public void conferenceAddSpeaker(String confid, String p) throws Exception {
		Map map = new HashMap();
		map.put("confid", confid);
		map.put("party",p);
		sendIndication("conferenceAddSpeaker",map);
	}

	public void conferenceRemoveSpeaker(String confid, String p) throws Exception {
		Map map = new HashMap();
		map.put("confid", confid);
		map.put("party",p);
		sendIndication("conferenceRemoveSpeaker",map);
	}

	public void conferenceClose(String confid) throws Exception {
		Map map = new HashMap();
		map.put("confid", confid);
		sendIndication("conferenceClose",map);
	}

	public void conferenceSetOptions(Map opts) throws Exception {
		sendIndication("conferenceSetOptions",opts);
	}

	private Object loadObject(File f) throws Exception {
		return loadObject(new FileInputStream(f));
	}
	
	private Object loadObject(InputStream is) throws Exception {
		// The whole stream is read into memory and closed before deserializing.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for(int r=is.read(buf);r!=-1;r=is.read(buf)) {
	  		baos.write(buf,0,r);
	  	}
		is.close();
		ObjectInputStream ois = new ObjectInputStream(
			new ByteArrayInputStream(baos.toByteArray()));
		Object o = ois.readObject();
		ois.close();
		return o;
	}
	
	public void saveObject(File f, Object o) throws Exception {
		saveObject(new FileOutputStream(f), o);
	}
	
	public void saveObject(OutputStream os, Object o) throws Exception {
		// Holding the object's monitor keeps writers that lock the same object from changing it
		// during serialization. The given stream is closed afterwards.
		synchronized(o) {
			ObjectOutputStream oos = new ObjectOutputStream(
				new BufferedOutputStream(os,2000000));
			oos.writeObject(o);
			oos.flush();
			oos.close();
		}
	}

    public Object loadObject(File f, String t) throws Exception {
        InputStream is = new BufferedInputStream(new FileInputStream(f));
        // t is a Cipher transformation name, and null means plain data. Reading needs the same
        // transformation that was used for writing.
        if(t!=null) is = new CipherInputStream(is, getCipher(Cipher.DECRYPT_MODE,t));
        return loadObject(is);
    }

    public void saveObject(File f, Object o, String t) throws Exception {
        OutputStream os = new FileOutputStream(f);
        if(t!=null) os = new CipherOutputStream(os, getCipher(Cipher.ENCRYPT_MODE,t));
        saveObject(os, o);
    }

    public Object loadObject(String filename) throws Exception {
        // The encrypt_data property selects the transformation. Changing it makes files written
        // under the old value unreadable.
        return loadObject(new File(filedir, filename), (String)localProperties.get("encrypt_data"));
    }

    public void saveObject(String filename, Object o) throws Exception {
        saveObject(new File(filedir, filename), o, (String)localProperties.get("encrypt_data"));
    }

    protected Cipher getCipher(int t, String m) throws Exception {
        // The key entry is protected by the terminal id, not by the keystore password. A different
        // terminal id cannot recover "fkey".
        KeyStore.ProtectionParameter protParam =
            new KeyStore.PasswordProtection(client.getTerminalId().toCharArray());
        KeyStore.SecretKeyEntry entry =
            (KeyStore.SecretKeyEntry)keyStore.getEntry("fkey", protParam);
        Cipher c = Cipher.getInstance(m);
        c.init(t, entry.getSecretKey());
        return c;
    }

    protected void loadKeyStore(char chars[]) throws Exception {
        String t = KeyStore.getDefaultType();
        // JKS cannot hold secret key entries, so JCEKS is used in its place.
        if(t.equalsIgnoreCase("JKS"))
            t = "JCEKS";
        toLog("loadKeyStore type=" + t + " def=" + KeyStore.getDefaultType());
        keyStore = KeyStore.getInstance(t);
        // The first run creates ".k" with a fresh key. Losing this file makes all encrypted data
        // files unreadable.
        File f = new File(filedir, ".k");
        if(f.exists())
            loadKeystore(f, chars);
        else
            createKeyStore(f, chars);
    }

    private void loadKeystore(File f, char chars[]) throws Exception {
        InputStream is = new FileInputStream(f);
        keyStore.load(is, chars);
        is.close();
    }

    private void createKeyStore(File f, char chars[]) throws Exception {
        keyStore.load(null, chars);
        byte key[] = Utils.generateCryptoKey(128);
        SecretKeySpec sks = new SecretKeySpec(key, "AES");
        KeyStore.SecretKeyEntry entry = new KeyStore.SecretKeyEntry(sks);
        KeyStore.ProtectionParameter protParam = new KeyStore.PasswordProtection(client.getTerminalId().toCharArray());
        keyStore.setEntry("fkey", entry, protParam);
        saveKeystore(f, chars);
    }

    private void saveKeystore(File file, char chars[]) throws Exception {
        FileOutputStream fos = new FileOutputStream(file);
        keyStore.store(fos, chars);
        fos.close();
    }

	private void loadAvatars() {
		List l = getSorted(sessionsIterator());
		for(int i=0;i<l.size();++i) {
			SessionInfo si = (SessionInfo)l.get(i);
			checkAvatar(si);
			// Avatar load failures are ignored so that one bad entry does not stop the rest.
			try {loadAvatar(si);} catch(Exception e) {}
		}
		l = getSorted(contactsIterator());
		for(int i=0;i<l.size();++i) {
			ContactInfo c = (ContactInfo)l.get(i);
			checkAvatar(c);
			try {loadAvatar(c);} catch(Exception e) {}
		}
	}
	
	public void loadMessages(SessionInfo si, long time) {
		// With a target time, the count is not limited and the time bound stops loading instead;
		// otherwise one page of messagesByRequest is loaded.
		int count = time>0 ? Integer.MAX_VALUE : messagesByRequest;
		loadMessages(si, count, time);
	}

	public void loadMessages(SessionInfo si, int count, long time) {
		loadMessages(si, count, false, time);
	}

	@SuppressWarnings("unchecked")
	private void loadMessages(SessionInfo si, int count, boolean unread, long time) {
		long messageTime = 0;
		List list = loadSessionMessages(si);
		int arrived = 0;
		// start from the locally stored messages
		if(list!=null && list.size()>0) {
			try {
				List toInsert = new Vector();
				long now = System.currentTimeMillis();	
				MessageInfo mi;
				// load the last count messages, then the unread ones before them
				if(unread) {
					int s = list.size();
					// The newest count stored messages are taken, newest first. With 40 stored and
					// count 25, start is 15, so indices 39 down to 15 are scanned.
					int start = Math.max(s-count,0);
					int i;
					for(i=s-1;i>=start;--i) {
						mi = (MessageInfo)list.get(i);
						if(mi.getType()!=14 && mi.getExpired()-now>0) {
							if(mi instanceof FileInfo) {
								checkFileInfo((FileInfo)mi);
							}
							toInsert.add(mi);
						}
					}
					// Continues below start only while messages have status 1 or 12. The first
					// message with any other status ends the scan.
					for(;i>=0;--i) {
						mi = (MessageInfo)list.get(i);
						int status = mi.getStatus();
						if(status==1 || status==12) {
							if(mi.getExpired()-now>0) {
								if(mi instanceof FileInfo) {
									checkFileInfo((FileInfo)mi);
								}
								toInsert.add(mi);
							}
						}
						else break;
					}
					// previous initial messages inserted/updated
					arrived = si.addMessages(toInsert,false).size();
					// Uses the accepted time of the newest stored message, not the oldest, even
					// when older messages were added.
					messageTime = ((MessageInfo)list.get(list.size()-1)).getAcceptedTime();
				}
				else {
					MessageInfo first = si.getFirstMessage();
					if(first==null) messageTime = System.currentTimeMillis();
					else if(first.getTime()>((MessageInfo)list.get(0)).getTime()) {
						int s = list.size();
						int start = 0;
						// Finds the stored messages older than the first shown one. With stored
						// times 10, 20, 30, 40 and the first shown at 35, start is 3, so the walk
						// begins at index 2.
						for(start=s;start>0;--start)
							if(first.getTime()>((MessageInfo)list.get(start-1)).getTime()) break;
						int end = 0;
						for(end=start-1;end>=0;--end) {
							mi = (MessageInfo)list.get(end);
							if(mi.getType()!=14) {
								if(mi.getExpired()-now>0) {
									if(mi instanceof FileInfo) {
										checkFileInfo((FileInfo)mi);
									}
									toInsert.add(mi);
								}
								// The message older than time is still added before stopping, so
								// one message before the requested time is included.
								if(mi.getTime()<time) break;
								// With no target time, one local batch is capped at 100 messages.
								if(time==0L && toInsert.size()>=100) break;
							}
						}
						arrived = si.addMessages(toInsert,true).size();
						// Older stored messages remain below end, so the server is not asked. end
						// is -1 when the scan reaches the start of the list, and 0 when it stops
						// at the oldest message; in both cases the server is asked.
						if(end>0) return;
						messageTime = ((MessageInfo)list.get(0)).getTime();
					}
					else messageTime = first.getTime();
				}
			} catch(Exception e) {
				toLog(si+" loadMessages - "+e.getMessage());
				toLog(e);
				messageTime = 0;
			}
		}
		else messageTime = 0;
		// Covers no stored messages, a failed local load, and the unread branch when it leaves
		// messageTime at 0. Server paging then starts at the first shown message, or at the
		// current time.
		if(messageTime==0) {
			MessageInfo first = si.getFirstMessage();
			messageTime = first==null ? System.currentTimeMillis():first.getTime();
		}
		// fetch older messages from the server when online
		if(!unread) {
			if(startedOnline && online) {
				try {
					arrived = loadMessages(si, messageTime, time, count);
				}
				catch(Exception ex) {
					toLog(ex);
				}
			}
			// Also reached when offline or after a server error, since arrived then holds only the
			// local count.
			if(arrived==0) si.messageNotLoaded();
		}
	}

	private void checkFileInfo(FileInfo fi) {
		File f = fi.getFile();
		if((f==null || !f.exists()) && fi.getFilename()!=null) {
			String name = f!=null ? f.getName():fi.getFilename();
			f = new File(client.getFileDir(fi), name);
			// Looks in the file directory first, then in the cache directory. The file is replaced
			// only when one of them exists.
			if(!f.exists()) f = new File(client.getCacheDir(), name);
			if(f.exists()) fi.setFile(f);
			toLog("checkFileInfo "+f+" exists="+f.exists());
		}
	}

	
}
