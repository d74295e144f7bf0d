package smile.cti.client;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimerTask;
import java.util.Vector;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import smile.cti.phone.PhoneDevice;
import smile.util.ResourceStore;
import smile.util.Utils;
import smile.web.client.HttpRequest;

public abstract class ServiceManager {

	protected ServerConnector server = null;
	protected ClientConnector client;
	
	private boolean online, writelog;
	protected FileLoader fileLoader;
	private boolean startedOnline;
		
	private UploadContactsTask ucTask;
	private Map<String, ContactInfo> contacts, numbers;
	
	private TimerTask logTask;
	private List providers;

	private ContactInfo myInfo;

	private Map<String, SessionInfo> sessions;

	private File filedir;

	private Map localProperties;
		
	class MyTimerTask extends TimerTask
	{
		private String key;

		MyTimerTask(String key)
		{
			this.key = key;
		}

		public void run() 
		{
			if(key.equals("Autoanswer On"))
			{
				Boolean autoanswer = (Boolean) localProperties.get("Autoanswer");
				
				if(autoanswer == null ? true : autoanswer)
					server.setAutoanswerMode(1);
			} 
			else if(key.equals("Autoanswer Off"))
				server.setAutoanswerMode(0);
		}
	}

	class UploadContactsTask extends TimerTask {

		boolean shared;

		private Collection<ContactInfo> contactList;

		public void setContactList(Collection<ContactInfo> list, boolean shared) {
			this.contactList = list;
			this.shared = shared;
		}
		
		public void run() {	
			Collection<ContactInfo> uploaded = null;
			
			if(!hasActiveCalls() && (online || !Boolean.TRUE.equals(getProperty("exportContacts")))) {
				uploaded = contactList;
				
				try {
					setContacts(uploaded, shared);
				} catch (Exception e) {
					ResourceStore.error("setContacts", e);
					uploaded = null;
				}
			}
			
			ucTask = null;
			
			// Retry while online if the list was not stored
			if(online && !contactList.equals(uploaded))
				uploadContacts(contactList, shared);
		}

	}	

	protected void sendContactAccept(String userid, String message) throws Exception {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("userid", userid);
		args.put("message", message);
		Map result = (Map)sendCommand("contactAccept", args);
		String sessionid = (String)result.remove("sessionid");
		String messageid = (String)result.remove("messageid");
		String messageText = (String)result.remove("message");
		ContactInfo contactInfo = new ContactInfo(result);
		contactInfo = addContactInfo(contactInfo, true);
		
		SessionInfo sessionInfo = (SessionInfo)sessions.get(sessionid);

		if(sessionInfo != null) {
			sessionInfo.getParties().clear();
			sessionInfo.addParty(contactInfo);
			sessionInfo.setStatus(0);
			
			if(message == null)
				message = messageText;
			
			MessageInfo msg = new MessageInfo(messageid, getUserId(), message, 1, 3, System.currentTimeMillis());
			sessionInfo.addMessage(msg);
			client.messageReceived(msg, sessionInfo);
		}
	}

	protected void sendContactReject(String userid) throws Exception {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("userid", userid);
		sendIndication("contactReject", args);
		ContactInfo ci = findContactByUserId(userid);
		
		if(ci != null) {
			ci.setStatus(3);
			contactStatusChanged(ci);
		}
	}

	private void contactRequested(Map args) {
		String fromUserId = (String)args.get("userid");
		String messageId = (String) args.get("messageid");
		ContactInfo contactInfo = findContactByUserId(fromUserId);
		
		if(contactInfo != null)
		{
			if(contactInfo.getStatus() == 3) {	
				try {
					sendContactReject(fromUserId);
				} catch (Exception e1) {
				}
				
				return;
			} else if(contactInfo.getStatus() >= 4) {
				try {
					sendContactAccept(fromUserId, null);
				} catch (Exception e1) {
				}
				
				return;
			}
		}
		else
		{
			contactInfo = new ContactInfo(args);
			contactInfo = addContactInfo(contactInfo, true);
		}
		
		contactInfo.setStatus(1);
		String message = (String) args.get("message");
		long time = (Long) args.get("time");
		String sessionId = (String) args.get("sessionid");
		SessionInfo sessionInfo = sessions.get(sessionId);
		if(sessionInfo == null) {
			sessionInfo = new SessionInfo();
			sessionInfo.setSessionId(sessionId);
			sessionInfo.setDialogId((String)args.get("dialogid"));
			sessionInfo.setStatus(0);
			sessionInfo.addParty(contactInfo);
			sessionInfo.setCreated(time);
			sessionInfo.setLastUpdated(time);
			String name = (String)args.get("name");

			if(name == null || name.length() == 0)
				name = contactInfo.toString();
			
			sessionInfo.setName(name);
			sessions.put(sessionId, sessionInfo);
			client.sessionCreated(sessionInfo);
		}
		
		MessageInfo msg = new MessageInfo(messageId, fromUserId, message, 1, 1, time);
		Integer lifetime = (Integer) args.get("lifetime");
			
		if(lifetime != null && lifetime > 0)
			msg.setLifetime(lifetime);
			
		sessionInfo.addMessage(msg);
		
		client.contactAdded(contactInfo);
		client.messageReceived(msg, sessionInfo);
		saveSessionMessage(sessionInfo, msg);
	}

	private void contactAccepted(Map args)
	{
		String userId = (String) args.get("userid");
		ContactInfo contactInfo = findContactByUserId(userId);
		
		if(contactInfo == null) 
			return;

		contactInfo.setStatus(4);
		Integer status = (Integer) args.get("state");
		contactInfo.setState(status);
		String contactId = (String) args.get("contactid");
		
		if(contactId != null)
			contactInfo.setGlobalId(contactId);
		
		contactStatusChanged(contactInfo);
		String sessionId = (String) args.get("sessionid");
		SessionInfo sessionInfo = sessions.get(sessionId);
		
		if(sessionInfo != null)
			sessionInfo.setStatus(0);
	}

	private void contactRejected(Map args)
	{		
		String userId = (String) args.get("userid");
		ContactInfo contactInfo = findContactByUserId(userId);
		
		if(contactInfo == null) 
			return;
		
		contactInfo.setStatus(-1);
		contactInfo.setState(0);
		
		contactStatusChanged(contactInfo);		
	}

	private void contactCreated(Map args) {
		ContactInfo contactInfo = new ContactInfo(args);
		contactInfo = addContactInfo(contactInfo, true);
	}
	
	private void contactUpdated(Map args) {
		ContactInfo contactInfo = new ContactInfo(args);
		contactInfo = addContactInfo(contactInfo, true);
	}
	
	protected void contactChanged(Map args, boolean unregister) {
		ContactInfo contactInfo = new ContactInfo(args);
		
		if(contactInfo.getStatus() == 3)
			removeContactInfo(contactInfo);
		else {
			contactInfo = addContactInfo(contactInfo, unregister);
		}
	}
	
	protected void contactDeleted(Map args)
	{
		String id = (String)args.get("id");
		
		if(id != null)
			removeContact(id);
		else {
			String userId = (String)args.get("userid");
				
			if(userId != null) {
				ContactInfo contactInfo = numbers.get(userId);
				
				if(contactInfo != null)
					removeContactInfo(contactInfo);
			}
		}
	}

	protected void removeContact(String id) {
		ContactInfo contactInfo = contacts.get(id);
		
		if(contactInfo != null)
			removeContactInfo(contactInfo);		
	}
	
	private void removeFromSessions(ContactInfo contactInfo) {
		String userID = contactInfo.getUserID();
		
		if(userID == null)
			return;
		
		for(Iterator it = sessionsIterator(); it.hasNext();) {
			SessionInfo si = (SessionInfo)it.next();
			
			if(si.getStatus() <= 0 && si.getParty(userID) != null) {
				sessionDeleted(si.getSessionId());
				break;
			}
		}
	}

	private void terminate(Map args) {
		String termid = (String) args.get("termid");
		
		toLog("terminate "+args+" tid="+client.getTerminalId());
		
		if(termid == null || termid.equals(client.getTerminalId())) {
			unregister();
			deleteCache();
			filedir.delete();			
			System.exit(0);
		}
	}
	
	protected void setLocation(double latitude, double longitude) throws Exception {
		Map<String, Object> args = new HashMap<String, Object>();
		
		if(latitude != -1)
			args.put("latitude", latitude);
		
		if(longitude != -1)
			args.put("longitude", longitude);

		args.put("termid", client.getTerminalId());
		sendIndication("setLocation", args);		
	}
	
	protected List<ContactInfo> findNearbyUsers(double latitude, double longitude, int start, 
			int maxItems, int gender) throws Exception {

		List<ContactInfo> lst = new Vector<ContactInfo>();
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("termid", client.getTerminalId());
		
		if(start != -1)
			args.put("skip", start);
		
		if(maxItems > 0)
			args.put("limit", maxItems);
		
		if(gender != -1)
			args.put("gender", gender);
		
		if(latitude != -1)
			args.put("latitude", latitude);
		
		if(longitude != -1)
			args.put("longitude", longitude);
		
		List<Map> users = (List<Map>) sendCommand("findUsers", args);
		
		for(int i = 0; i < users.size(); i++) {
			ContactInfo contactInfo = new ContactInfo(users.get(i));
			ContactInfo existingContactInfo = findContactByUserId(contactInfo.getUserID());
			
			if(existingContactInfo != null) {
				existingContactInfo.updateProperties(contactInfo.getProperties());
				
				lst.add(existingContactInfo);
				loadAvatar(existingContactInfo);
			} else {
				contactInfo.setState(4);
				contactInfo.setStatus(0);
				lst.add(contactInfo);					
				loadAvatar(contactInfo);
			}
		}
		
		return lst;
	}

	protected void makeCall(SessionInfo sessionInfo, boolean withVideo) {
		if(sessionInfo.isGroup() && sessionInfo.getDialogType() != 3)
			makeConferenceCall(sessionInfo.getSessionId(), withVideo);
		else {
			String phoneNumber = (String)sessionInfo.getPartyNumbers().get(0);		
			MessageInfo msg = sessionInfo.getLastCall();
		
			if(msg != null) {
				String number = msg.getCallPartyNumber();
			
				if(number != null)
					phoneNumber = number;
				
				number = msg.getCallTrunkNumber();
				List trunks = (List)myInfo.getProperty("trunks");
				
				// Call back through the same trunk if it is active
				if(trunks != null && number != null)
					for(int i = 0; i < trunks.size(); i++) {
						Map map = (Map)trunks.get(i);
						
						if(new Integer(1).equals(map.get("state")) &&
							(number.equals(map.get("number")) || number.equals(map.get("user")))) {
							String countryCode = (String)map.get("country");
							
							if(countryCode == null)
								countryCode = client.getCountryCode();
							
							makeCall("TRUNK"+map.get("oid")+"*"+normalizePhoneNumber(phoneNumber, countryCode), withVideo);
							return;
						}
					}
			}

			if(sessionInfo.getStatus() == 0)
				makeCall((ContactInfo)sessionInfo.getParties().get(0), withVideo);
			else {
				if(sessionInfo.isExternal())
					phoneNumber = normalizePhoneNumber(phoneNumber, client.getCountryCode());
					
				makeCall(phoneNumber, withVideo);
			}
		}
	}
	
	protected boolean isTrunkEnabled(String from) {
		if(from != null && myInfo != null) {
			List trunks = (List)myInfo.getProperty("trunks");
			
			if(trunks != null)
				for(int i = 0; i < trunks.size(); i++) {
					Map map = (Map)trunks.get(i);
					
					if(new Integer(1).equals(map.get("state")) &&
							(from.equals(map.get("number")) || from.equals(map.get("user"))))
						return true;
				}
		}
		
		return false;
	}
	
	protected String createMeeting(SessionInfo sessionInfo, String userId) throws Exception {	
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("sessionid", sessionInfo.getSessionId());
		
		if(userId != null)
			args.put("serviceid", getServiceId(userId));
		
		Map map = (Map)sendCommand("createMeeting", args);

		return (String)map.get("url");
	}

	protected List<ContactInfo> getChannels(int start, int maxItems) throws Exception {
		List<ContactInfo> lst = new Vector<ContactInfo>();
		Map<String, Object> args = new HashMap<String, Object>();
		
		if(start != -1)
			args.put("skip", start);
		
		if(maxItems > 0)
			args.put("limit", maxItems);
		
		List<Map> channels = (List<Map>) sendCommand("getChannels", args);
		
		for(int i = 0; i < channels.size(); i++) {
			ContactInfo contactInfo = new ContactInfo(channels.get(i));
			contactInfo.setNumber(contactInfo.getUserID());
			contactInfo.setStatus(10);
			lst.add(contactInfo);	
			loadAvatar(contactInfo);
		}
		
		return lst;
	}
	
	protected List getComments(String postid) throws Exception {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("postid", postid);
		
		return (List)sendCommand("getComments", args);
	}
	
	private void setTerminalType(int type) throws Exception {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("type", type);
		args.put("termid", client.getTerminalId());
		sendIndication("setTerminalType", args);
		
		server.setAutoanswerMode(type < 2 ? 0 : 2);
	}
	
	protected void setDeviceToken(String service, String token, int type) throws Exception {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("service", service);
		args.put("termid", client.getTerminalId());
		args.put("token", token);
		args.put("type", type);
		sendIndication("setDeviceToken", args);
	}
	
	// HMAC-SHA256 of the value keyed with the terminal id, Base64 encoded
	public String hash(String value) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		SecretKeySpec secretKeySpec = new SecretKeySpec(client.getTerminalId().getBytes("UTF-8"), "HmacSHA256");
		mac.init(secretKeySpec);
		mac.update(value.getBytes());
		byte[] digest = new byte[32];
		mac.doFinal(digest, 0);
		return Utils.encodeBase64String(digest);
	}
	
	public PhoneDevice getDevice() {
		return server.getDevice();
	}
	
	public List getProviders() {
		return providers;
	}
	
	public Map getOffer(String provider) throws Exception
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("provider", provider);
		Locale locale = Locale.getDefault();
		args.put("language", locale.getLanguage());
		args.put("country", locale.getCountry());
		return (Map)sendCommand("getOffer", args);
	}
	
	public Collection getPackagesList(String provider) throws Exception
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("provider", provider);
		return (Collection)sendCommand("getPackagesList", args);
	}
	
	public Collection getPhoneNumbers(String provider, String country, String city) throws Exception
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("provider", provider);
		args.put("country", country);
		args.put("city", city);
		return (Collection)sendCommand("getPhoneNumbers", args);
	}
	
	public Map getPhoneNumber(String provider, String number, String packageid) throws Exception
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("provider", provider);
		args.put("package_id", packageid);
		args.put("phone_number", number);
		return (Map)sendCommand("getPhoneNumber", args);
	}
	
	public Map connectPhoneNumber(String provider, String number, String packageid, String code) throws Exception
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("provider", provider);
		args.put("package_id", packageid);
		args.put("phone_number", number);
		args.put("code", code);
		return (Map)sendCommand("connectPhoneNumber", args);
	}
	
	public Map getPhoneNumberBalance(String provider, String number) throws Exception
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("provider", provider);
		args.put("phone_number", number);
		return (Map)sendCommand("getPhoneNumberBalance", args);
	}
	
	public void toLog(Throwable e) {
		String errorstr = e.getLocalizedMessage();
		StackTraceElement[] st = e.getStackTrace();
		
		for(int i = 0; i < st.length; i++)
			errorstr += "\n"+st[i].toString();
		
		toLog(errorstr);
	}
	
	public void toLog(String data) {		
		synchronized(ResourceStore.LOG_FILE) {
			ResourceStore.toLog(data);
		}
	}
	
	public void sendLogFile() {
		if(writelog && ResourceStore.LOG_FILE.length() > 2500 && logTask == null) {
			toLog("sendLogFile");
			logTask = new TimerTask() {
				public void run() {		
					new Thread() {
						public void run() {
							sendLog();
							logTask = null;
						}
					}.start();
				}
			};
			
			try {
				Utils.getTimer().schedule(logTask, 3000);
			} catch (Exception e) {}
		}
	}
	
	private void sendLog() {
		if(online && startedOnline && !hasActiveCalls()) {
			File f = ResourceStore.getLog();

			if(f == null) {
				toLog("sending log "+f);
				return;
			}
			
			String userid = getUserId();
			String path = "bugreport/"+userid+"-"+client.getTerminalId()+".txt";
			
			try {
				toLog("sending log "+path+" ("+f.length()+" bytes)");
				fileLoader.putFile(path, f, null);
				toLog("sendLog "+f.length()+" bytes OK");
			} catch (Exception e) {
				toLog("sendLog: "+e);
			}
			
			f.delete();
		}
	}
	
	public boolean sendLog(String url) throws Exception {
		File f = ResourceStore.getLog();
		HttpRequest req = new HttpRequest("https://"+url);
		int responseCode = req.put(f);    		
		return responseCode == 200;
	}
	
	protected List<ContactGroup> getGroups() {
		return new ArrayList<ContactGroup>();
	}
	
	public List<String> checkUpdates(File filesdir) throws Exception {
		return checkUpdates(filesdir, null);
	}
	
	public List<String> checkUpdates(File filesdir, String group) throws Exception {
		String os = System.getProperty("os.name").toLowerCase();
		
		if(os.indexOf("windows") != -1)
			os = "windows";
       
		String arch = System.getProperty("os.arch").toLowerCase();
		List<String> lst = new Vector<String>();
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("os", os);
		args.put("arch", arch);
		
		if(group != null)
			args.put("version", group);
		
		List<Map<String, Object>> list = (List<Map<String, Object>>)sendCommand("checkUpdates", args);
		
		for(int i = 0; i < list.size(); i++) {
			Map<String, Object> map = list.get(i);
			String file = (String)map.get("file");
			long date = (Long)map.get("date");
			File f = new File(filesdir, new File(file).getName());
			
			if(!f.exists() || f.lastModified() < date) {
				lst.add(file);
				toLog("checkUpdates: file="+file+" date="+date+" localModified="+f.lastModified());
			}
		}
		
		return lst;
	}
	
	public boolean loadUpdates(List<String> list, File filesdir, String userid) {
		return loadUpdates(list, filesdir, userid, null);
	}

	public boolean loadUpdates(List<String> list, File filesdir, String userid, String group) {
		toLog("loadUpdates: "+list);
		
		boolean success = false;
		
		try {
			String folder = "updates/";
			
			if(group != null)
				folder += group+"/";
			
			for(int i = 0; i < list.size(); i++) {
				String filename = list.get(i);
				File file = new File(filename);
				File localFile = File.createTempFile("xxx", ".tmp");
				int responseCode = fileLoader.getFile(folder+filename, localFile, null, new HashMap());
        	
				if(responseCode != 200)
					throw new Exception("Error status="+responseCode);
				
				File f = new File(filesdir, file.getName());
				File bakFile = File.createTempFile("xxx", ".bak");
				
				if(f.exists() && !f.renameTo(bakFile))
						ResourceStore.error("Could not rename "+f+" to "+bakFile);
				
				FileOutputStream fos = null;
								
				try {
					FileInputStream fis = new FileInputStream(localFile);
					byte[] data = new byte[fis.available()];
					fis.read(data);
					fis.close();
					
					fos = new FileOutputStream(f);
					fos.write(data);
					fos.close();
					success = true;
				} catch (Exception e) {
					ResourceStore.error(e.toString());
					
					if(fos != null)
						fos.close();
				}
				
				// Restore the backup if the new file could not be written
				if(!f.exists() && bakFile.exists())
					bakFile.renameTo(f);
				else
					f.setLastModified(localFile.lastModified());					
			
				localFile.delete();
				toLog("Save "+f+" lastModified="+f.lastModified());
			}
		} catch (Exception e) {			
			ResourceStore.error("loadUpdates", e);		
		}
	
		return success;
	}

	public String normalizePhoneNumber(String number, String countryCode) {
		if(number.contains("@"))
			return number;
		
		return Utils.normalizePhoneNumber(number, countryCode);
	}
	
	public List<String> getPhoneNumbers(ContactInfo contactInfo) {
		List<String> lst = new ArrayList<String>();
		List<ContactInfo.Detail> details = contactInfo.getPhoneDetails();
		
		for(int i = 0; i < details.size(); i++)
			lst.add(details.get(i).getValue());
		
		return lst;
	}
	
	public void addTestCall(SessionInfo sessionInfo) {
		sessions.put(sessionInfo.getSessionId(), sessionInfo);
	}
	
	// Describes the call release cause given in its low 7 bits
	public static String getCauseDescription(int cause) {
		switch(cause & 0x7F) {
		case 0:
			return "";
			
		case 1:
			return "UserAbsent";
			
		case 2:
			return "NoRouteToNetwork";
			
		case 3:
			return "NoRouteToDestination";
			
		case 16:
			return "NoAnswer";
			
		case 17:
			return "UserBusy";
			
		case 19:
			return "NoAnswer";
			
		case 20:
			return "SubscriberAbsent";
			
		case 21:
			return "CallRejected";
			
		case 22:
		case 23:
			return "NumberChanged";
			
		case 26:
			return "AnsweredElsewhere";
			
		case 27:
			return "DestinationOutOfOrder";
			
		case 28:
			return "InvalidNumberFormat";
			
		case 31:
			return "UserAbsent";
			
		case 34:
			return "NoChannelAvailable";
			
		case 55:
			return "UserBusy";
			
		case 63:
			return "ServiceNotAvailable";

		default:
			return "CommunicationError";
		}
	}
	
	protected ContactGroup getGroup(String name) {
		return null;
	}
}
