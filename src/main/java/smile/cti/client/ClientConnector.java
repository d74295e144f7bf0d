/*
 * Gives the user interface one object through which to drive the client. A single process-wide
 * instance, made by the synchronized getInstance methods, picks a ServiceManager subclass from the
 * mode it was created with and hands almost every public call straight to that service, adding its
 * own logic only in a few places. The instance also holds the local folder layout and terminal
 * details such as the id, device info, country code and server address, which it passes into
 * sign-in, device and state calls. init keeps a timestamp so sign-ins cannot overlap. The
 * protected callbacks pass events on to the registered ClientEventListener, and some of them also
 * clear that timestamp.
 */
package smile.cti.client;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.Vector;

import smile.cti.phone.PhoneDevice;
import smile.cti.phone.video.DisplayPane;
import smile.util.RedirectionException;
import smile.util.Utils;

public class ClientConnector {
    
    /**
     * Sign-in levels in rising order. signIn() counts any status equal to or above SIGNED_IN as
     * success, so these values must keep their order.
     */
    public static final int NEED_SIGNUP = 0;
    public static final int NEED_SIGNIN = 1;
    public static final int SIGNED_IN = 2;
    
    /**
     * Modes that choose the ServiceManager subclass in the constructor. getInstance(app) always
     * asks for SIP_TV_MODE, which reaches the constructor's final else branch.
     */
    public static final int SIP_TV_MODE = 0;
    public static final int IVIE_MODE = 1;
    public static final int PBX_MODE = 2;
        
    public static final String BILLING_BALANCE = "AccountBalance";
    public static final String BILLING_TARIFFS = "AccountTariffs";
    public static final String BILLING_HISTORY  = "AccountHistory";
    public static final String BILLING_PAYMENTS = "AccountPayments";
    
    /**
     * Time in milliseconds at which the current init began, or 0 when no sign-in is pending. It is
     * volatile because init reads and clears it on different threads from the callbacks, and the
     * background thread started by setIncomingCall also calls init.
     */
    private volatile long signingIn;
    
    /**
     * The one shared instance. It is set only once, by whichever getInstance call runs first, and
     * is never replaced afterwards.
     */
    private static ClientConnector connector;    
    /**
     * Chosen once in the constructor and never reassigned. Nearly every public method forwards to
     * it, so the mode fixed at creation decides how all later calls behave.
     */
    private ServiceManager service;
    /**
     * Receives the events relayed by the protected callbacks. It may be null, and then every
     * relayed event is dropped without error.
     */
    private ClientEventListener uiClient; 
    
    /**
     * Folder fields. The constructor points all of them except temp_dir at one cache folder, and
     * each setter changes only its own field.
     */
    private File cache_dir, temp_dir;
    private File files_dir;
    private File audio_dir;
    private File video_dir;
    private File images_dir;
    private File avatars_dir;
    private File docs_dir;    

    private String appname;
    private String productTitle;
    private String terminalInfo;
    private String terminalId;
    /**
     * Server address handed to sign-in, sign-up, code, reset and login lookups. It stays null
     * until setServerAddress is called, so set it before those calls.
     */
    private String serverAddress;
    private String countryCode;
    
    /**
     * Returns the shared instance, creating it in SIP_TV_MODE if none exists yet. Once an instance
     * exists, the app argument is ignored, even if it differs from the one used at creation.
     */
    public static synchronized ClientConnector getInstance(String app) throws Exception{
        if (connector == null)
            connector = new ClientConnector(app, SIP_TV_MODE);
        return connector;
    }
    
    /**
     * Like getInstance(app), but on first creation the title picks the mode. On later calls the
     * title is ignored, so the first caller fixes the mode for the whole process.
     */
    public static synchronized ClientConnector getInstance(String app, String title) throws Exception {
        if (connector == null) {
            // The check ignores case and looks only at the first character. For example, "Pbx
            // Phone" gives PBX_MODE, while "iVie" or an empty title gives IVIE_MODE. A null title
            // throws only when no instance exists yet.
            int mode = title.toLowerCase().startsWith("p")? PBX_MODE : IVIE_MODE;            
            connector = new ClientConnector(app, mode);
        }

        return connector;
    }

    /**
     * Private so that instances come only from getInstance. The service is built first because the
     * cache folder is placed under the service's home folder.
     */
    private ClientConnector(String app, int mode) throws Exception {
        this.appname = app;
        
        // Each branch sets the product title and a matching service manager, passing this
        // connector to the manager's constructor.
        if (mode == IVIE_MODE) {
            productTitle = "iVie";
            service = new IvieServiceManager(this);
        } else if (mode == PBX_MODE) {
            productTitle = "Ringotel";
            service = new PbxServiceManager(this);
        } else {
            productTitle = "Ringotel";
            service = new UnifiedServiceManager(this);
        }
        
        // mkdir creates only the last folder level and its result is ignored. If the service home
        // folder does not exist, cache_dir is still set but the folder is not created.
        cache_dir = new File(service.getHomeDir(), "cache");
        if (!cache_dir.exists()) {
            cache_dir.mkdir();
        }
        
        // Every content category starts out sharing the cache folder, so files of all kinds land
        // in one place until the matching setters are called.
        files_dir = cache_dir;
        audio_dir = cache_dir;
        video_dir = cache_dir;
        images_dir = cache_dir;
        avatars_dir = cache_dir;
        docs_dir = cache_dir;
    }
    
    protected String getApplicationName(){
        return appname;
    }

    public void setWritelog(boolean enable) {
        service.setWritelog(enable);
    }

    public File getFilesDir() {
        return files_dir;
    }

    protected File getVideoDir() {
        return video_dir;
    }

    protected File getAudioDir() {
        return audio_dir;
    }

    protected File getAvatarsDir() {
        return avatars_dir;
    }

    protected File getDocumentsDir() {
        return docs_dir;
    }

    public File getImagesDir() {
        return images_dir;
    }
            
    public File getCacheDir() {
        return cache_dir;
    }

    /**
     * Creates the folder "tmp" under the cache folder current at the first call and keeps it.
     * Calling setCacheDir later does not move a temp folder already chosen, and setTempDir(null)
     * makes the next call derive it again.
     */
    protected File getTempDir() {
        if (temp_dir == null) {
            temp_dir = new File(cache_dir, "tmp");
            if (!temp_dir.exists())
                temp_dir.mkdir();
        }

        return temp_dir;
    }
    
    /**
     * Picks a folder from the file's kind, checking audio, then video, then image, so a file
     * reporting more than one kind gets the first match. Anything else goes to files_dir; the
     * avatar and document folders are never returned here.
     */
    protected File getFileDir(FileInfo finfo) {
        File dir = files_dir;
        if (finfo.isAudio())
            dir = audio_dir;
        else if (finfo.isVideo())
            dir = video_dir;
        else if (finfo.isImage())
            dir = images_dir;
        
        return dir;
    }

    /**
     * Takes the given folder as is and does not create it, unlike the lazy path in getTempDir.
     */
    public void setTempDir(File dir) {
        temp_dir = dir;        
    }

    /**
     * Only cache_dir changes. The other category folders keep pointing at the old cache folder
     * unless they are set separately.
     */
    public void setCacheDir(File dir) {
        cache_dir = dir;
    }

    public void setFilesDir(File dir) {
        files_dir = dir;
    }

    public void setVideoDir(File dir) {
        video_dir = dir;
    }

    public void setAudioDir(File dir) {
        audio_dir = dir;
    }

    public void setImagesDir(File dir) {
        images_dir = dir;
    }

    public void setAvatarsDir(File dir) {
        avatars_dir = dir;
    }

    public void setDocumentsDir(File dir) {
        docs_dir = dir;
    }

    public void setSystemSoundsDir(String dir) {
        service.setSystemSoundsDir(dir);
    }

    public String getServerAddress() {
        return serverAddress;
    }
     
    /**
     * Read by codeRequest, resetPassword, findLogin, signUp, both signIn paths and init whenever
     * they are called, so a change affects only later calls.
     */
    public void setServerAddress(String server) {
        serverAddress = server;
    }
    
    /**
     * Replaces any earlier listener. Passing null silences all relayed events.
     */
    public void setClientEventListener(ClientEventListener listener){
        uiClient = listener;
    }

    /**
     * Joins title, terminal id and device info, for example "T (abc) info". It reads the
     * terminalId field directly rather than getTerminalId, so an id that was never set or
     * generated shows as the text null.
     */
    public String getProductTitle() {
        return productTitle + " (" + terminalId + ") " + terminalInfo;
    }

    public void setDeviceInfo(String info) {
        terminalInfo = info;
    }

    /**
     * Overrides the id that getTerminalId would otherwise generate lazily. setState and
     * deleteDevice() read this field directly.
     */
    public void setTerminalId(String tId) {
        this.terminalId = tId;
    }

    public void setCountryCode(String code) {
        countryCode = code;
    }

    public void applicationStateChanged(boolean state){
        service.applicationStateChanged(state);
    }
        
    /**
     * Does the same as reconnect(); any network change simply triggers a reconnect on the service.
     */
    public void networkConnectionChanged(){
        service.reconnect();
    }
    
    public List<Map> getDevices() throws Exception {
        return service.getDevices();
    }
    
    public String getConnectedDeviceInfo() {
        return service.getConnectedDeviceInfo();
    }
    
    /**
     * Deletes the entry for this terminal, using the terminalId field as it currently stands.
     */
    public void deleteDevice() throws Exception {
        service.deleteUser(terminalId);
    }

    public void deleteDevice(String deviceId) throws Exception {
        service.deleteUser(deviceId);
    }

    /**
     * Passes null as the id, in contrast to the device variants, which pass a terminal or device
     * id.
     */
    public void deleteUser() throws Exception {
        service.deleteUser(null);
    }

    public String getUserId() {
        return service.getUserId();
    }

    public int getUserState(){
        return service.getUserState();
    }
    
    /**
     * The no-argument form asks for copy=true. Permission checks such as canRecord ask for
     * copy=false.
     */
    public ContactInfo getUserInfo() {
        return getUserInfo(true);
    }
    
    public ContactInfo getUserInfo(boolean copy) {
        return service.getUserInfo(copy);
    }
    
    public void setUserInfo(ContactInfo uinfo, boolean notify) throws Exception {
        service.setUserInfo(uinfo, notify);
    }
    
    public List<LineInfo> getLines(){
        return service.getLines();
    }
    
    public List<String> getLineNames(){
        return service.getLineNames();
    }

    public LineInfo getLine(String line){
        return service.getLine(line);
    }
    
    public Collection getContactListNames() {
        return service.getContactGroupNames();
    }

    public String createContactList(String name, List userids) throws Exception {
        return service.createContactGroup(name, userids);
    }

    public void updateContactList(String id, String name, List userids) throws Exception {
        service.updateContactGroup(id, name, userids);
    }
    
    public void deleteContactList(String name) throws Exception {
        service.deleteContactGroup(name);
    }
    
    public String getContactListId(String name) {
        return service.getContactGroupId(name);
    }
    
    public List getContactList(String name) {
        return service.getContactGroupList(name);
    }

    public void addToContactList(ContactInfo cinfo, String name) {
        service.addToGroup(cinfo, name);
    }

    public void removeFromContactList(ContactInfo cinfo, String name) {
        service.removeFromGroup(cinfo, name);
    }
        
    public List<ContactInfo> getContacts() {
        return service.getContacts();
    }
    
    public List getContacts(String key) {
        return service.getContacts(key);
    }
    
    /**
     * Unfiltered list: the service receives an empty filter string.
     */
    public List<SessionInfo> getSessions(){
        return service.getSessions("");
    }

    public List getSessions(String filter){
        return service.getSessions(filter);
    }
    
    public Object getServiceProperty(String name){
        return service.getServiceProperty(name);
    }

    public Map getProperties(){
        return service.getProperties();
    }
    
    public Object getProperty(String name){
        return service.getProperty(name);
    }

    /**
     * Single-property change: passes true as the third argument, while setProperties passes false
     * per key.
     */
    public void setProperty(String name, Object value) throws Exception {
        service.setProperty(name, value, true);
    }

    /**
     * Applies all entries with false as the third argument, then calls setDeviceProperties and
     * saveProperties once for the whole batch, rather than once per key as setProperty would.
     */
    public void setProperties(Map props) throws Exception {
        // The key set is cast to Set<String>, so every key must be a String or the loop throws
        // ClassCastException. An empty map still reaches the two calls below.
        for (String key: (Set<String>) props.keySet())
            service.setProperty(key, props.get(key), false);

        service.setDeviceProperties();
        service.saveProperties();
    }
    
    public void setOptions(Map props) throws Exception {
        service.setOwnerProperties(props);
    }

    public Map getOptions() {
        return service.getOwnerProperties();
    }

    public void setAssistentPhone(String pnumber) throws Exception {
        service.setAssistentPhone(pnumber);
    }
    
    public void getContactInfo(ContactInfo cinfo) throws Exception {
        service.getContactInfo(cinfo);
    }

    public ContactInfo getContactInfo(String userid) {
        return service.findContact(userid);
    }

    public ContactInfo getContact(String key, String value) throws Exception {
        return service.getContact(key, value);
    }

    public void changePassword(String oldPwd, String newPwd) throws Exception {
        service.changePassword(oldPwd, newPwd);
    }

    public void updateUserInfo(Map req) throws Exception {
        service.updatePersonalInfo(req);
    }

    public Map getQRCodeInfo(File file) throws Exception {
        return service.getQRCodeInfo(file);
    }

    /**
     * codeRequest, resetPassword, findLogin and signUp all send the current serverAddress along
     * with the caller's request.
     */
    public Map codeRequest(Map request) throws Exception {
        return service.codeRequest(serverAddress, request);
    }

    public Map resetPassword(Map request) throws Exception {
        return service.resetPassword(serverAddress, request);
    }

    public void addUserContact(Map contact) throws Exception {
        service.addUserContact(contact);
    }

    public void updateUserContact(Map contact) throws Exception {
        service.updateUserContact(contact);
    }
    
    public void removeUserContact(Map contact) throws Exception {
        service.removeUserContact(contact);
    }

    public Map findLogin(String userid) throws Exception {
        return service.findLogin(serverAddress, userid);
    }

    public Map signUp(Map request) throws Exception {        
        return service.signUp(serverAddress, request);
    }

    /**
     * Sign-in without credentials, against the current serverAddress.
     */
    public boolean signIn() throws Exception {        
        int status = service.signIn(serverAddress);
        // Success means a status of SIGNED_IN or above. For example, 2 returns true, while 0
        // (NEED_SIGNUP) or 1 (NEED_SIGNIN) returns false.
        return status >= SIGNED_IN;        
    }

    /**
     * Credential sign-in. The private overload below adds the server address and calls logIn,
     * which returns the boolean directly.
     */
    public boolean signIn(String userid, char[] password, String code, boolean remember) throws Exception {
        return signIn(serverAddress, userid, password, code, remember);
    }

    private boolean signIn(String auth, String userid, char[] password, String code, boolean remember) throws Exception {        
        return service.logIn(auth, userid, password, code, remember);
    }
        
    /**
     * Calls onExit with true as the first argument plus the force flag. Unlike onExit(boolean),
     * this does not clear the sign-in timestamp.
     */
    public boolean signOut(boolean force) {
        return service.onExit(true, force);
    }
    
    /**
     * Clears the sign-in timestamp before exiting, so the next init proceeds at once instead of
     * waiting out the 10 second window.
     */
    public boolean onExit(boolean inBackground) {
        signingIn = 0;
        return service.onExit(inBackground);
    }
    
    /**
     * Always passes true and leaves the sign-in timestamp untouched.
     */
    public boolean onExit() {
        return service.onExit(true);
    }
    
    public void reconnect() {
        service.reconnect();
    }

    /**
     * Passes -1 as the duration and reads terminalId as it currently stands.
     */
    public void setState(int state, String info) throws Exception {
        service.sendState(state, info, -1, terminalId);
    }

    public void setState(int state, String info, int duration) throws Exception {
        service.sendState(state, info, duration, terminalId);
    }

    /**
     * Starts a sign-in unless one began less than 10 seconds ago, in which case it returns 3
     * without calling the service.
     */
    public int init(boolean connect) throws Exception {
        long ts = System.currentTimeMillis();
        // Checking and setting the timestamp inside one synchronized block lets only one of
        // several concurrent callers pass. The service call itself runs outside the lock, so a
        // slow sign-in does not block other callers waiting on this monitor.
        synchronized (this) {
            // a sign-in started less than 10 seconds ago is treated as still in progress
            if (ts - signingIn < 10000) {
                return 3;
            }

            // Example: a first call at t=1000 stores 1000. A second call at t=5000 sees a gap of
            // 4000, which is under 10000, and returns 3. A call at t=12000 proceeds. A timestamp
            // of 0 always passes the check.
            signingIn = ts;
        }
        // Runs with the current serverAddress and the caller's connect flag.
        int status = service.signIn(serverAddress, connect);
        // A status of 3 leaves the timestamp set, so calls within the next 10 seconds keep
        // returning 3 until a callback such as connectionSet, initOk or initError clears it. Any
        // other status clears it at once.
        if (status != 3)
            signingIn = 0;

        return status;
    }

    public List<MessageInfo> getMessages(SessionInfo sess) {
        return service.getMessages(sess);
    }

    public void loadPreviousMessages(SessionInfo sess) {
        // An anchor of 0 is passed when the caller gives none.
        loadPreviousMessages(sess, 0L);
    }

    public void loadPreviousMessages(SessionInfo sess, long anchor) {
        service.loadPreviousMessages(sess, anchor);
    }

    public List<MessageInfo> findMessages(SessionInfo sess, Map filter) throws Exception {
        return service.findMessages(sess, filter);
    }

    public List<FileInfo> getImages(SessionInfo sess) {
        return service.getImages(sess);
    }

    public SessionInfo getSession(ContactInfo cinfo) {
        return service.getSession(cinfo);
    }

    public SessionInfo getSession(Collection<ContactInfo> parties) throws Exception {
        return service.getSession(parties);        
    }

    public SessionInfo getSession(ContactGroup group) {
        return service.getSession(group);
    }

    public SessionInfo getSession(String sid) {
        return service.getSession(sid);
    }
        
    public SessionInfo getSessionForSMS(String number) {
        return service.getSessionForSMS(number);
    }

    public long getLocalTime(long serverTime) {
        return service.getLocalTime(serverTime);
    }

    public long getServerTime(){
        return service.getServerTime();
    }
    
    public long getLocalTimeOffset(){
        return service.getLocalTimeOffset();
    }
    
    public void setRecordingState(boolean enable) throws Exception {
        service.sendRecordingStateRequest(enable);
    }
    
    public void uploadContacts(Collection<ContactInfo> ids, boolean replace) {
        service.uploadContacts(ids, replace);
    }

    public void setContactInfo(ContactInfo cinfo, boolean sync) throws Exception {
        service.setContactInfo(cinfo, sync);
    }

    public void createContact(ContactInfo cinfo, boolean sync) throws Exception {
        service.createContact(cinfo, sync);
    }
    
    public void shareContact(ContactInfo cinfo) throws Exception {
        service.shareContact(cinfo);
    }
    
    /**
     * Deletes the one-to-one session with this contact, if one exists, before deleting the contact
     * itself.
     */
    public void deleteContact(ContactInfo cinfo) throws Exception {
        // The single-party list describes the one-to-one conversation that findSession looks up.
        List parties = new Vector();
        parties.add(cinfo);
        
        // When no session is found, only the contact is deleted.
        SessionInfo session = service.findSession(parties);
        if (session != null)
            deleteSession(session);
        
        // If deleting the session throws, this line is never reached and the contact is kept.
        service.deleteContact(cinfo);
    }

    /**
     * Blocks first, then closes the matching one-to-one session through closeSession, which keeps
     * its history, unlike the deleteSession used in deleteContact.
     */
    public void blockContact(ContactInfo cinfo) throws Exception {
        service.blockContact(cinfo);
        
        List parties = new Vector();
        parties.add(cinfo);
        
        SessionInfo session = service.findSession(parties);        
        if (session != null)
            closeSession(session);
    }

    /**
     * Unblocks, then tries to reopen the existing one-to-one session. If there is none, or
     * reopening throws, a new session is created with just this contact.
     */
    public void unblockContact(ContactInfo cinfo) throws Exception {
        service.unblockContact(cinfo);
        
        List parties = new Vector();
        parties.add(cinfo);
        
        SessionInfo session = service.findSession(parties);        
        if (session != null){
            try {
                // The early return skips createSession, so a contact whose old session reopens
                // does not get a second one.
                service.openSession(session);
                return;
            } catch (Exception x) {
                // The failure is only logged. Execution falls through to createSession below.
                service.toLog("openSession " + session + " - " + x);            
            }
        }
        
        // No message id is passed for the new session.
        createSession(parties, null);
    }

    public ContactInfo setSpeedDialContact(String num, String pos) throws Exception {
        return service.setSpeedDialContact(num, pos);
    }

    public void deleteSpeedDialContact(ContactInfo cinfo) throws Exception {
        service.deleteSpeedDialContact(cinfo);
    }
    
    public ContactInfo findContactByPhoneNumber(String phone) {
        return service.findContactByPhoneNumber(phone);
    }

    public List<ContactInfo> findContacts(Map filter) throws Exception {
        return service.findContacts(filter);
    }
    
    public List<ContactInfo> findContactsByTag(String tag){
        return service.findContactsByTag(tag);
    }

    public ContactInfo findContactByUserId(String userid) {
        return service.findContactByUserId(userid);
    }
    
    public ContactInfo getContact(String userid) {
        return service.findContactByUserId(userid);
    }

    public List<String> getTags() {
        return service.getTags();
    }   
    
    public List<String> getActivitySubjects(int group) {
        return service.getActivitySubjects(group);
    }
    
    public void getActivities(ContactInfo cinfo) throws Exception {
        service.getActivities(cinfo);
    }
            
    public void createActivity(ContactInfo cinfo, String name, String subject, long start) throws Exception {
        service.createActivity(cinfo, name, subject, start);        
    }

    /**
     * Call-type activities go through updateCallInfo, and all other types through updateActivity
     * with false. The type must not be null, since equals is called on it.
     */
    public void updateActivity(Activity act) throws Exception {
        String type = act.getType();
        // Example: type "missed" goes to updateCallInfo, while a type such as "task" goes to
        // updateActivity(act, false).
        if (type.equals("inbound") || type.equals("outbound") 
                || type.equals("missed") || type.equals("callback"))
            service.updateCallInfo(act);
        else
            service.updateActivity(act, false);
    }

    /**
     * Always goes through updateActivity with true, whatever the type, even for the call types
     * that updateActivity routes elsewhere.
     */
    public void closeActivity(Activity act) throws Exception {
        service.updateActivity(act, true);
    }

    public ContactGroup getGroup(String gid) {
        return service.getGroup(gid);
    }
    
    public void updateContactStatus(ContactInfo cinfo, int status) throws Exception {
        service.updateContactStatus(cinfo, status);
    }
    
    public void updateContactsStatus(Collection<ContactInfo> ids, int status) throws Exception {
        service.updateContactsStatus(ids, status);
    }
            
    /**
     * Clears the sign-in timestamp so the next init is not turned away; no listener event is sent.
     */
    protected void connectionSet() {
        signingIn = 0;
    }
    
    /**
     * Clears the timestamp before notifying, so a listener that calls init from its handler is not
     * refused.
     */
    protected void initOk() {
        signingIn = 0;        
        if (uiClient != null)
            uiClient.initOk();
    }

    /**
     * Clears the timestamp in the same way as initOk, then passes the error text on to the
     * listener.
     */
    protected void initError(String info) {
        signingIn = 0;        
        if (uiClient != null)
            uiClient.initError(info);
    }
    
    public boolean hasActiveCalls() {
        return service.hasActiveCalls();
    }
    
    /**
     * Like the other protected event methods that follow, this forwards to the listener when one
     * is set and otherwise drops the event.
     */
    protected void commandReceived(String cmd, Map params) {
        if (uiClient != null)
            uiClient.commandReceived(cmd, params);
    }
    
    protected void contactAdded(ContactInfo cinfo) {
        if (uiClient != null)
            uiClient.contactAdded(cinfo);
    }

    protected void contactStatusChanged(ContactInfo cinfo) {
        if (uiClient != null)
            uiClient.contactStatusChanged(cinfo);
    }

    protected void contactImageChanged(ContactInfo cinfo) {
        if (uiClient != null)
            uiClient.contactImageChanged(cinfo);
    }

    protected void stateChanged(int state) {
        if (uiClient != null)
            uiClient.stateChanged(state);
    }
    
    protected void assistantStateChanged(int state, String reminder) {
        if (uiClient != null)
            uiClient.assistantStateChanged(state, reminder);
    }

    protected void assistantCallState(int state) {
        if (uiClient != null)
            uiClient.assistantCallState(state);
    }

    protected void sessionCreated(SessionInfo sess) {
        if (uiClient != null)
            uiClient.sessionCreated(sess);
    }

    protected void sessionUpdated(SessionInfo sess) {
        if (uiClient != null)
            uiClient.sessionUpdated(sess);
    }    
    
    protected void messageReceived(MessageInfo msg, SessionInfo sess) {
        if (uiClient != null)
            uiClient.messageReceived(msg, sess);
    }

    protected void messageDeleted(MessageInfo msg, SessionInfo sess){
        if (uiClient != null)
            uiClient.messageDeleted(msg, sess);
    }

    protected void messageUpdated(MessageInfo msg, SessionInfo sess){
        if (uiClient != null)
            uiClient.messageUpdated(msg, sess);
    }
    
    protected void messageQueueUpdated(MessageInfo msg) {
        if (uiClient != null)
            uiClient.messageQueueUpdated(msg);
    }
            
    protected void fileLoaded(FileInfo finfo) {
        if (uiClient != null)
            uiClient.fileLoaded(finfo);
    }

    protected void groupAdded(ContactGroup group) {
        if (uiClient != null)
            uiClient.groupAdded(group);
    }

    protected void contactRemoved(ContactInfo cinfo) {
        if (uiClient != null)
            uiClient.contactRemoved(cinfo);
    }

    protected void groupRemoved(ContactGroup group) {
        if (uiClient != null)
            uiClient.groupRemoved(group);
    }

    protected void contactGroupsListChanged() {
        if (uiClient != null)
            uiClient.contactGroupsListChanged();
    }
    
    protected void contactListUploaded() {
        if (uiClient != null)
            uiClient.contactListUploaded();
    }

    protected void sessionDeleted(SessionInfo sess) {
        if (uiClient != null)
            uiClient.sessionDeleted(sess);
    }

    protected void searchUpdated(){
        if (uiClient != null)
            uiClient.searchUpdated();
    }

    /**
     * Resolves a key through the UI listener. It returns null when no listener is set or the
     * listener finds nothing.
     */
    protected ContactInfo findContact(String key) {
        return (uiClient != null)? uiClient.findContact(key) : null;
    }
    
    /**
     * A key starting with "#" is treated as a tag search. The whole key, including the "#", is
     * passed as the tag. A null key throws.
     */
    public List<ContactInfo> findContacts(String key) throws Exception {
        if (key.startsWith("#"))
            return findContactsByTag(key);
        
        // Text search with limit -1 and position 0, passed unchanged to the service.
        return findContacts(key, -1, 0);        
    }

    public List<ContactInfo> findContacts(String key, int limit, int pos) throws Exception {
        return service.findContacts(key, limit, pos);        
    }

    public int inviteContact(ContactInfo cinfo, String msg) throws Exception {
        return service.inviteContact(cinfo, msg);
    }

    public void sendContactAccept(String rid, String id) throws Exception {
        service.sendContactAccept(rid, id);
    }

    public void sendContactReject(String rid) throws Exception {
        service.sendContactReject(rid);
    }
            
    public List findInChats(String key, boolean start) {
        return service.findInChats(key, start);
    }

    public List findInCalls(String key, boolean start) {
        return service.findInCalls(key, start);
    }
    
    public List findInChatsExt(String key) throws Exception {
        return service.serverSearchMessages(key);
    }

    public List findInCallsExt(String key) throws Exception {
        return service.serverSearchCalls(key);
    }

    public void sendReminder(SessionInfo sess, String msg, long time){
        service.sendReminder(sess, msg, time);
    }
    
    /**
     * Plain text with no flags, no mentions and no reply.
     */
    public void sendMessage(String cont, SessionInfo sess) {
        sendMessage(cont, sess, 0, null);
    }
    
    public void sendMessage(String cont, SessionInfo sess, int flags, Collection recip){
        sendMessage(cont, sess, flags, recip, null);
    }
    
    /**
     * Builds a new MessageInfo from the text and options and sends it on the given session.
     */
    public void sendMessage(String cont, SessionInfo sess, int flags, Collection recip, MessageInfo reply){
        MessageInfo msg = new MessageInfo();
        // Content type 1, the same type for every text message built here.
        msg.setContent(cont, 1);
        
        // content that looks like a link is flagged for link handling
        if (cont.indexOf("://") != -1 || cont.indexOf("www.") != -1)
            flags |= 8;
        
        if (flags > 0)
            msg.setCode(flags);
        
        if (reply != null)
            msg.setRepliedMessage(reply);
        
        // Mentions are set even when recip is null.
        msg.setMentions(recip);

        service.sendMessage(msg, sess);
    }
    
    public void sendMessage(MessageInfo msg, SessionInfo sess) {
        service.sendMessage(msg, sess);
    }

    /**
     * Looks up or creates the session for the contact with getSession(cinfo), then sends the
     * prepared message on it.
     */
    public void sendMessage(MessageInfo msg, ContactInfo cinfo) {
        SessionInfo sess = getSession(cinfo);
        service.sendMessage(msg, sess);
    }
    
    /**
     * Same session lookup as above, but builds the message from text, with flags chosen from the
     * session's message lifetime.
     */
    public void sendMessage(String cont, ContactInfo cinfo) {
        SessionInfo sess = getSession(cinfo);
        // A positive lifetime gives flags -1. Through the positive-only check in the full
        // sendMessage, that means no code is set; a lifetime of 0 or less gives flags 0.
        int flags = sess.getMessageLifetime() > 0? -1 : 0;
        sendMessage(cont, sess, flags, null);
    }
    
    /**
     * Builds its own message with content type 19. It sets only a link code and never mentions or
     * a reply.
     */
    public void sendAdminMessage(String st, SessionInfo sess) {
        MessageInfo msg = new MessageInfo();
        msg.setContent(st, 19);
        
        int flags = 0;
        if (st.contains("://") || st.contains("www."))                    
            flags = 8;

        if (flags > 0)
            msg.setCode(flags);

        service.sendMessage(msg, sess);
    }
    
    public void sendContact(ContactInfo cinfo, SessionInfo sess, int flags) throws Exception {
        service.sendContact(cinfo, sess, flags);
    }

    /**
     * Wraps the file in a FileInfo with the listener attached and uploads it through putFile.
     */
    public void sendFile(File file, FileTransferListener listener) throws Exception {
        FileInfo finfo = new FileInfo();
        finfo.setFile(file);
        finfo.addTransfrerListener(listener);        
        service.putFile(finfo);
    }

    public int sendFile(String path, File file) throws Exception {
        return service.putFile(path, file);
    }

    /**
     * Same wrapping as sendFile, but uploads under the fixed path "$AVATAR$".
     */
    public void sendAvatar(File file, FileTransferListener listener) throws Exception {
        FileInfo finfo = new FileInfo();
        finfo.setFile(file);
        finfo.addTransfrerListener(listener);
        
        service.putFile("$AVATAR$", file, finfo);
    }

    public void sendFile(File file, SessionInfo sess, int flags) {
        service.sendFile(file, sess, flags);
    }    

    public void setVoicemailPrompt(File file) throws Exception {
        service.setVoicemailPrompt(file); 
    }

    /**
     * Sends a FileInfo as a message. Its content is the file's name with type 13, and the caller's
     * flags become its code with no positive-only check.
     */
    public void sendVoiceMessage(File file, SessionInfo sess, int flags) throws Exception {
        FileInfo finfo = new FileInfo();
        finfo.setFile(file);
        finfo.setContent(file.getName(), 13);
        finfo.setCode(flags);
        service.sendMessage(finfo, sess);
    }

    /**
     * Shares a link by sending a FileInfo whose content is the URL with type 7.
     */
    public void shareFile(String url, SessionInfo sess) {
        FileInfo msg = new FileInfo();        
        msg.setContent(url, 7);
        service.sendMessage(msg, sess);
    }

    /**
     * Forwards an existing file as a new message of type 7, working on a clone so the original
     * FileInfo is left unchanged.
     */
    public void shareFile(FileInfo finfo, SessionInfo sess) throws Exception {
        FileInfo msg = finfo.clone();
        // The clone gets an empty recipient list and code 0, so recipients and flags from the
        // original are not carried over.
        msg.setRecepients(new ArrayList());
        msg.setCode(0);

        String cont = finfo.getContent();
        // For type 20, the SMS file URL replaces the content when one is present. Otherwise, and
        // for every other type, the original content is used.
        if (msg.getType() == 20){
            String sms_url = finfo.getSMSFile();
            if (sms_url != null)
                cont = sms_url;
        }
        
        msg.setContent(cont, 7);
        service.sendMessage(msg, sess);
    }
    
    public void sendRead(SessionInfo sess) {
        service.sendRead(sess);
    }

    public void clearMissedCallsIndication() {
        service.clearMissedCallsIndication();
    }

    /**
     * Sends the typing indication on a new thread, so the caller never waits on the network. Each
     * call starts its own thread.
     */
    public void sendTypingIndication(SessionInfo sess, boolean start) {
        // The session id is read now on the caller's thread, so later changes to the session do
        // not affect what is sent.
        final String sid = sess.getSessionId();
        final boolean state = start;
        Thread thr = new Thread(){
            public void run(){
                try {                    
                    service.sendTypingIndication(sid, state);                    
                } catch (Exception e){
                    e.printStackTrace();
                }
            }                                    
        };

        thr.start();
    }
    
    public void updateMessage(SessionInfo sess, MessageInfo msg) throws Exception {
        service.updateMessage(sess, msg);
    }

    public void deleteMessage(SessionInfo sess, MessageInfo msg) throws Exception {
        service.deleteMessage(sess, msg);
    }
    
    public void deleteMessages(SessionInfo sess) throws Exception {
        service.deleteMessages(sess);
    }

    public void removeMessages(SessionInfo sess, List<MessageInfo> msgs) throws Exception {
        service.removeMessages(sess, msgs);
    }
    
    public void markMessages(SessionInfo sess, List<MessageInfo> msgs, int flags) throws Exception {
        service.markMessages(sess, msgs, flags);
    }
    
    public void removeCallHistory(String calls) throws Exception {
        service.removeCallHistory(calls);
    }

    public Map getMessageStatus(String msgId) throws Exception {
        return service.getMessageStatus(msgId);
    }

    public SessionInfo createSession(Collection<ContactInfo> recipients, String msg_id) throws Exception {
        return service.createSession(recipients, msg_id);
    }

    public SessionInfo createSession(Collection<ContactInfo> recipients, String msg_id, int code) throws Exception {
        return service.createSession(recipients, msg_id, code);
    }

    public SessionInfo createPublic(String name, Collection<ContactInfo> recipients, String msg_id, File avatar) throws Exception {
        return service.createPublic(name, recipients, msg_id, avatar);
    }

    public List<SessionInfo> getPublicSessions() throws Exception {
        return service.getPublicSessions();
    }

    public List<ContactInfo> getPublicMembers(SessionInfo sess) throws Exception {
        return service.getPublicMembers(sess);
    }

    public void setSessionProperty(SessionInfo sess, String name, Object value) throws Exception {
        service.setSessionProperty(sess, name, value);
    }

    /**
     * Decides between creating, updating or replacing a session, and returns the session the
     * caller should use from then on, which may be a new object.
     */
    public SessionInfo updateSession(SessionInfo sess, int action, Collection<ContactInfo> comp, boolean force) throws Exception {
        // With no session or no session id, the action and force flag are ignored, and a session
        // for comp is looked up or created.
        if ((sess == null) || (sess.getSessionId() == null)){
            sess = getSession(comp);
        } else if ((sess.getStatus() > 0) || ((action != 0) && (action != 1))){            
            service.sendSessionUpdate(sess, action, comp, force);
        } else {
            // adding parties to an inactive session starts a new session with all of them
            List prt = new Vector();
            // The new party list starts with the current parties, so none of them are lost when
            // the session is replaced.
            Iterator it = sess.getParties().iterator();
            while (it.hasNext())
                prt.add(it.next());

            it = comp.iterator();
            while (it.hasNext()){
                ContactInfo ent = (ContactInfo)it.next();
                // Duplicates are skipped using ContactInfo equality. Example: parties A,B with
                // comp B,C give A,B,C.
                if (!prt.contains(ent))
                    prt.add(ent);
            }

            // Code 3 and no message id are passed, and the new session replaces sess as the return
            // value.
            sess = service.createSession(prt, null, 3);
        }

        return sess;
    }

    /**
     * Closes with false, while deleteSession uses true for the same service call.
     */
    public void closeSession(SessionInfo sess) throws Exception {
        service.closeSession(sess, false);
    }

    public void deleteSession(SessionInfo sess) throws Exception {
        service.closeSession(sess, true);
    }

    public void openSession(SessionInfo sess) throws Exception {
        service.openSession(sess);
    }

    public String createMeeting(SessionInfo sess, String code) throws Exception {
        return service.createMeeting(sess, code);
    }

    public void makePushCall(SessionInfo sess) {
        service.makePushCall(sess);
    }

    /**
     * Passes the push request to the service at once, and starts a sign-in on a separate thread
     * after a 250 ms pause.
     */
    public void setIncomingCall(Map req, final boolean opaque) {
        Thread thr = new Thread(){
            public void run(){
                try {
                    // Because of the pause, setIncomingCall below almost always reaches the
                    // service before init starts. The 10 second guard in init still applies.
                    sleep(250);                    
                    init(opaque);                    
                } catch (Exception e){
                    // Sign-in failures on this thread are only logged.
                    service.toLog(e);
                }
            }
        };

        thr.start();
        service.setIncomingCall(req);
    }

    /**
     * Line-based call methods pass only the line's name to the service.
     */
    public void answerCall(LineInfo linfo, boolean video) {
        service.answerCall(linfo.getName(), video);
    }

    public void answerCall(String key, boolean video) {
        service.answerCall(key, video);
    }

    public void dropCall(LineInfo linfo) {
        service.dropCall(linfo);
    }

    public void dropCall(LineInfo linfo, String num) {
        service.dropCall(linfo, num);
    }

    public void makeCall(String number) {
        service.makeCall(number);
    }

    public void makeVideoCall(String number) {
        service.makeVideoCall(number);
    }

    /**
     * Calls through a given key. The video variant differs only in passing true.
     */
    public void makeCall(String key, String number) {
        service.makeCall(key, number, false);
    }

    public void makeVideoCall(String key, String number) {
        service.makeCall(key, number, true);
    }

    public void makeCall(ContactInfo cinfo) {
        service.makeCall(cinfo, false);
    }
    
    public void makeVideoCall(ContactInfo cinfo) {
        service.makeCall(cinfo, true);
    }    
    
    public void transferCall(LineInfo slinfo, LineInfo tlinfo){
        service.transferCall(slinfo.getName(), tlinfo.getName());
    }

    public void transferCall(String skey, String tkey){
        service.transferCall(skey, tkey);
    }
    
    public void transferCall(String skey, LineInfo tlinfo){
        service.transferCall(skey, tlinfo);
    } 

    public void transferCall(LineInfo linfo){
        service.transferCall(linfo);
    }

    public void transferCall(String number){
        service.transferCall(number);
    }

    public void transferCall(ContactInfo cinfo){
        service.transferCall(cinfo);
    }

    public void holdCall(LineInfo linfo){
        service.holdCall(linfo.getName());
    }
    
    public void holdCall(){
        service.holdCall();
    }
    
    public void resumeCall(LineInfo linfo){
        service.resumeCall(linfo.getName());
    }
        
    public void resumeCall(){
        service.resumeCall();
    }

    public void makeCall(SessionInfo sess, boolean video){
        service.makeCall(sess, video);
    }

    public void joinToConference(LineInfo linfo) {
        service.joinToConference(linfo.getName());
    }

    /**
     * Unlike the other joinToConference overloads, this one calls callToConference with the id.
     */
    public void joinToConference(String id) {
        service.callToConference(id);
    }

    public void joinToConference(ContactInfo cinfo) {
        service.joinToConference(cinfo);
    }

    public void dropFromConference(ContactInfo cinfo) throws Exception {
        service.dropFromConference(cinfo);
    }

    public void addToConference(ContactInfo cinfo) throws Exception {
        service.addToConference(cinfo);
    }

    public boolean isConferenceOwner() {
        return service.isConferenceOwner();
    }
    
    /**
     * The permission checks below each read one flag from the user's properties, and only
     * Boolean.TRUE disables the feature. A missing flag, or any other value such as the string
     * "true", leaves it allowed.
     */
    public boolean canRecord(){
        return !Boolean.TRUE.equals(getUserInfo(false).getProperty("norec"));
    }

    public boolean canChat(){
        return !Boolean.TRUE.equals(getUserInfo(false).getProperty("nochats"));
    }

    public boolean canVideo(){
        return !Boolean.TRUE.equals(getUserInfo(false).getProperty("novideo"));
    }

    public boolean canChangeState(){
        return !Boolean.TRUE.equals(getUserInfo(false).getProperty("nostates"));
    }
    
    public boolean canSetPBXOptions() {
        return !Boolean.TRUE.equals(getUserInfo(false).getProperty("noptions"));
    }
    
    public boolean canSeeUsers() {
        return !Boolean.TRUE.equals(getUserInfo(false).getProperty("nousers"));
    }

    /**
     * Both sides must allow it: the contact's own setting and the owner's ability. Barge-in and
     * monitoring follow the same pattern.
     */
    public boolean canPickup(ContactInfo cinfo) {
        return (cinfo.callPickupAllowed()) && service.getOwner().canCallPickup();
    }

    public boolean canBargein(ContactInfo cinfo) {
        return (cinfo.callBargeinAllowed()) && service.getOwner().canCallBargein();
    }

    public boolean canMonitor(ContactInfo cinfo) {
        return (cinfo.callMonitorAllowed()) && service.getOwner().canCallMonitor();
    }
    
    /**
     * Acts only when the service is a PbxServiceManager. In the other modes these call controls
     * silently do nothing.
     */
    public void callPickup(ContactInfo cinfo) {
        if (service instanceof PbxServiceManager)
            ((PbxServiceManager)service).callPickup(cinfo);
    }
    
    public void callBargein(ContactInfo cinfo) {
        if (service instanceof PbxServiceManager)
            ((PbxServiceManager)service).callBargein(cinfo);
    }
    
    public void callMonitor(ContactInfo cinfo) {
        if (service instanceof PbxServiceManager)
            ((PbxServiceManager)service).callMonitor(cinfo);
    }
    
    public void setActiveLine(LineInfo linfo){
        service.setActiveLine(linfo.getName());
    }
            
    public void sendDigit(char d){
        service.processActionKey(d);
    }
    
    public void onWakeUp() throws Exception {
        service.onWakeUp();
    }

    public void setAudioSessionState(boolean active) {
        service.setAudioSessionState(active);
    }

    public void setAudioPlaybackChannel(String channel) throws Exception {
        service.setAudioPlaybackChannel(channel);
    }

    public String getAudioPlaybackChannel() {
        return service.getAudioPlaybackChannel();
    }
    
    public void setAudioPagingChannel(String channel) throws Exception {
        service.setAudioPagingChannel(channel);
    }
    
    public String getAudioPagingChannel() {
        return service.getAudioPagingChannel();
    }
    

    public void setAudioCaptureChannel(String channel) throws Exception {
        service.setAudioCaptureChannel(channel);
    }

    public String getAudioCaptureChannel() {
        return service.getAudioCaptureChannel();
    }

    public boolean playFile(File file, int format, int audio, String trunk) throws Exception {
        return service.playFile(file, format, audio, trunk);
    }
            
    /**
     * Plays the tone named "Call Waiting" with false as the second argument, while playTone(key)
     * passes true.
     */
    public void callWaiting(){        
        service.playTone("Call Waiting", false);
    }
    
    public void playTone(String key){
        service.playTone(key, true);
    }

    public void stopPlay(String key) {
        service.stopPlay(key);
    }
    
    public void stopPlayRing() {
        service.stopPlayRing();
    }
    
    public void startRecord(OutputStream oss) {
        service.startRecord(oss);
    }

    public void stopRecord() {
        service.stopRecord();
    }
    
    public void startVideo() {
        service.startVideo();
    }

    public void stopVideo() {
        service.stopVideo();
    }

    public boolean isCapturing() {
        return service.isCapturing();
    }

    /**
     * Logs the requested mode before changing it.
     */
    public void setCapturing(boolean vc) {
        service.toLog("setCapturing mode=" + vc);
        service.setCapturing(vc);
    }

    public void setVideoMode(int mode) {
        service.setVideoMode(mode);
    }

    public int getVideoMode() {
        return service.getVideoMode();
    }
    
    public void setMute(boolean mute){
        service.setMute(mute);
    }

    public boolean getMute(){
        return service.getMute();
    }
    
    public void setVAD(boolean state){
        service.setVAD(state);
    }

    public void setPlaybackLevel(float l) {
        service.setPlaybackLevel(l);
    }

    public float getPlaybackLevel() {
        return service.getPlaybackLevel();
    }

    public float getRingLevel() {
        return service.getRingLevel();
    }

    public void setRingLevel(float l) {
        service.setRingLevel(l);
    }
    
    public void setRecordLevel(float l) {
        service.setRecordLevel(l);
    }

    public float getRecordLevel() {
        return service.getRecordLevel();
    }
        
    public void setDisplayChannel(DisplayPane pane) {
        service.setDisplayChannel(pane);
    }

    public void setLocalView(DisplayPane pane) {
        service.setLocalView(pane);
    }

    public List getCameraFormats(String name) {
        return service.getCameraFormats(name);
    }
    
    public String getCaptureFormat() {
        return service.getCaptureFormat();
    }

    public String setCaptureChannel(String name, boolean nice) throws Exception {
        return service.setCaptureChannel(name, nice);
    }
    
    public void setCaptureChannel(String name, String format, String rate) throws Exception {
        service.setCaptureChannel(name, format, rate);
    }

    public List getFiles(String folder, String[] exts)  throws Exception {
        return service.getFiles(folder, exts);
    }

    public List<SessionInfo> getChats(String key){
        return service.getChats(key);
    }
    
    public List<SessionInfo> getCalls(String key){
        return service.getCalls(key);
    }

    public List<SessionInfo> getExternalSessions(int type, String key){
        return service.getExternalSessions(type, key);
    }
    
    /**
     * Gets a recording by name, from the audio folder if it is already there, or from the server
     * after a 3 second second check.
     */
    public void getRecord(final String fname, final FileTransferListener lsn) {
        String name = fname;
        // Only the part after the last "/" is kept. For example, "a/b/rec.wav" becomes "rec.wav",
        // stored as audio_dir/rec.wav.
        int ind = fname.lastIndexOf("/");
        if (ind != -1)
            name = name.substring(ind + 1);
        
        final File file = new File(audio_dir, name);
        final FileInfo finfo = new FileInfo();
        finfo.addTransfrerListener(lsn);
        
        // A local copy counts only if it exists, is not empty and is not currently being loaded.
        // Then it is marked loaded at once on the caller's thread.
        if (file.exists() && (file.length() > 0) && !service.isLoading(file)) {
            finfo.setFile(file);
            finfo.setLoaded();
        } else {
            final String resource = "records/" + name;
            // check again after a delay before loading the record from the server
            TimerTask task = new TimerTask(){
                // Runs on the shared timer thread, where it checks the local copy again before
                // fetching. This avoids a second download if another load finished during the
                // delay.
                public void run() {
                    if (file.exists() && (file.length() > 0) && !service.isLoading(file)) {
                        finfo.setFile(file);
                        finfo.setLoaded();
                    } else {
                        // The FileInfo's name becomes the server resource "records/" plus the
                        // stripped name, while the download target stays the local file.
                        finfo.setFileName(resource);
                        service.loadFile(resource, file, finfo);
                    }
                }
            };

            // The delay is 3000 ms on the timer from Utils, so the listener is never called back
            // before then on this path.
            Utils.getTimer().schedule(task, 3000);
        }
    }

    /**
     * For a CloudFile, the load path is its resource name; for any other File, it is just the file
     * name without the folder.
     */
    public void loadFile(File file, FileTransferListener listener) {
        FileInfo finfo = new FileInfo();
        String path;
        if (file instanceof CloudFile)
            path = ((CloudFile)file).getResourceName();
        else
            path = file.getName();

        finfo.setFileName(path);
        finfo.addTransfrerListener(listener);
        service.loadFile(finfo, path);
    }

    public void loadFile(FileInfo finfo) {        
        service.loadFile(finfo);
    }
    
    /**
     * For a CloudFile, the server copy is deleted first. If that throws, the local file is kept,
     * and the result of the local delete is ignored.
     */
    public void deleteFile(File file) throws Exception {
        if (file instanceof CloudFile)
            service.deleteFile(((CloudFile)file).getResourceName());

        file.delete();
    }

    /**
     * Same order as the File variant. The FileInfo must hold a file, since delete is called on it.
     */
    public void deleteFile(FileInfo finfo) throws Exception {
        File file = finfo.getFile();
        if (file instanceof CloudFile) 
            service.deleteFile(((CloudFile) file).getResourceName());

        file.delete();
    }
    
    public File getFile(FileInfo finfo) throws Exception {
        return service.getFile(finfo);
    }

    public void setAvatar(ContactInfo cinfo, File file) throws Exception {
        service.setAvatar(cinfo, file);
    }

    public void setAvatar(SessionInfo sess, File file) throws Exception {
        service.setAvatar(sess, file);
    }

    public File getAvatar(ContactInfo cinfo){
        return service.getAvatar(cinfo);
    }

    public File getAvatar(SessionInfo sess) {
        return service.getAvatar(sess);
    }

    public void loadAvatar(ContactInfo cinfo){
        service.loadAvatar(cinfo);
    }
    
    public void loadAvatar(SessionInfo sess) {
        service.loadAvatar(sess);
    }

    public void deleteAvatar() throws Exception {
        service.deleteAvatar();
    }

    public void deleteFiles() throws Exception {
        service.deleteFiles();
    }
    
    public SessionInfo getSessionInfo(String sid){
        return service.getSessionInfo(sid);
    }
    
    public SessionInfo getSessionInfoByMessageId(String mid){
        return service.getSessionInfoByMessageId(mid);
    }
    
    public MessageInfo getMessageInfo(String mid) {
        return service.getMessageInfo(mid);
    }
    
    public MessageInfo getMessageInfo(String mid, String key) {
        return service.getMessageInfo(mid, key);
    }

    public void removeMessageInfo(String mid) {
        service.removeMessageInfo(mid);
    }

    public SessionInfo getPostSession(Map pdata){
        return service.getPostSession(pdata);
    }
    
    public SessionInfo getSession(ContactInfo cinfo, Activity act){
        return service.getSession(cinfo, act);
    }

    public List<MessageInfo> getMessageQueue(String sid){
        return service.getMessageQueue(sid);
    }
    
    public SessionInfo getChatRequest(MessageInfo msg) throws Exception {
        return service.getChatRequest(msg);
    }

    public SessionInfo acceptChatRequest(MessageInfo msg) throws Exception {
        return service.acceptChatRequest(msg);
    }
    
    public SessionInfo getActivitySession(MessageInfo msg) throws Exception {
        return service.getActivitySession(msg);
    }
                    
    public void transferSession(SessionInfo sess, ContactInfo cinfo) throws Exception {
        service.transferSession(sess, cinfo);
    }
    
    public SessionInfo sendMail(SessionInfo sess, String key, String to, String cc, String subject, String text, String html, String sign,
            List<File> files, FileTransferListener lsn) throws Exception {
        return service.sendMail(sess, key, to, cc, subject, text, html, sign, files, lsn);
    }

    public String startSelectorConference(String key, boolean video){
        return service.startSelectorConference(key, video);
    }
    
    public void conferenceAddParty(String key, String pkey) throws Exception {
        service.conferenceAddParty(key, pkey);
    }
    
    public void conferenceDropParty(String key, String pkey) throws Exception {
        service.conferenceDropParty(key, pkey);
    }
    
    public void conferenceSetSpeaker(String key, String skey) throws Exception {
        service.conferenceSetSpeaker(key, skey);
    }
    
    public void conferenceAddSpeaker(String key, String pkey) throws Exception {
        service.conferenceAddSpeaker(key, pkey);
    }
        
    public void conferenceRemoveSpeaker(String key, String pkey) throws Exception {
        service.conferenceRemoveSpeaker(key, pkey);
    }
    
    public void conferenceClose(String key) throws Exception {
        service.conferenceClose(key);
    }
        
    public void conferenceSetOptions(Map params) throws Exception {
        service.conferenceSetOptions(params);
    }
    
    public void addConferenceSpeaker(String key, String spID){
        service.addConferenceSpeaker(key, spID);
    }

    public void removeConferenceSpeaker(String key, String spID){
        service.removeConferenceSpeaker(key, spID);
    }

    public void setConferenceMainSpeaker(String key, String spID){
        service.setConferenceMainSpeaker(key, spID);
    }

    public void setConferenceSpeakersMode(int mode, String key){
        service.setConferenceSpeakersMode(mode, key);
    }

    public void setConferencePromptMode(int mode, String key){
        service.setConferencePromptMode(mode, key);
    }

    public void setConferenceLayoutMode(int mode, String key){
        service.setConferenceLayoutMode(mode, key);
    }
    
    public void setConferenceViewMode(int mode, String key){
        service.setConferenceViewMode(mode, key);
    }
    
    public void setConferenceLayout(int mode, String key){
        service.setConferenceLayout(mode, key);
    }

    public int getConferenceControlActions(int mode, int aparty, String key){
        return service.getConferenceControlActions(mode, aparty, key);
    }
    
    public void setConferenceControl(int mode, String key){
        service.setConferenceControl(mode, key);
    }

    public void setConferenceBitrate(int mode, String key){
        service.setConferenceBitrate(mode, key);
    }
    
    public void conferenceUpdateRequest(String key, String action) throws Exception {
        service.sendConferenceUpdateRequest(key, action);
    }
    
    public void sendLineControl(String key, String action){
        service.processActionCommand(key, action);
    }
        
    public List getTrunks(){
        return service.getTrunks();
    }
    
    public List getTrunks(String prot){
        return service.getTrunks(prot);
    }
    
    public boolean isTrunkEnabled(String key){
        return service.isTrunkEnabled(key);    
    }
    
    /**
     * Same as makeCall(key, number): the trunk is used as the key, with video off.
     */
    public void makeSIPCall(String sip_trunk, String number){
        makeCall(sip_trunk, number);
    }
    
    public String getDefaultSIPTrunk(){
        return service.getDefaultSIPTrunk();    
    }

    public void setDefaultSIPTrunk(String key){
        service.setDefaultSIPTrunk(key);    
    }
        
    /**
     * Passes null to getSIPTrunks.
     */
    public List<String> getSIPTrunks(){
        return service.getSIPTrunks(null);
    }
    
    public List<Map> getSIPAccounts() throws Exception {
        return service.getSIPAccounts();    
    }
    
    public Map setSIPAccount(Map props) throws Exception {
        return service.setSIPAccount(props);
    }

    public void setSIPAccountState(String alias, int state) throws Exception {
        service.setSIPAccountState(alias, state);
    }

    public void deleteSIPAccount(String alias) throws Exception {
        service.deleteSIPAccount(alias);
    }    
        
    public List getSIPTrunksForSMS(){
        return service.getSIPTrunksForSMS();
    }

    public List getSIPTrunksForMMS(){
        return service.getSIPTrunksForMMS();
    }
    
    public List getSIPTrunksForSMS(SessionInfo sess){
        return service.getSIPTrunksForSMS(sess);
    }
    
    public List getSIPTrunksForMMS(SessionInfo sess){
        return service.getSIPTrunksForMMS(sess);
    }
    
    public Map getSIPCredentials(boolean instant) throws Exception {
        return service.getSIPCredentials(instant);
    }
    
    public List getEmailChannels(){
        return service.getEmailChannels();
    }
    
    public String setEmailChannel(Map config) throws Exception {
        return service.setEmailChannel(config);
    }
    
    public void deleteEmailChannel(String key) throws Exception {
        service.deleteEmailChannel(key);
    }

    public void setEmailSignature(String key, String sign) {
        service.setEmailSignature(key, sign);
    }

    public String getEmailSignature(String key) {
        return service.getEmailSignature(key);
    }
    
    /**
     * Saves on a new thread so the caller does not wait. Failures are only logged.
     */
    public void saveMessage(final MessageInfo msg, final SessionInfo sess){
        Thread thr = new Thread(){
            public void run(){
                try {
                    service.saveMessage(msg, sess);
                } catch (Exception ex){
                    service.toLog("saveMessage - " + ex);
                }
            }
        };

        thr.start();
    }

    public SessionInfo sendMail(SessionInfo sess, EmailInfo minfo) throws Exception {
        return service.sendMail(sess, minfo);
    }
    
    /**
     * Reports the mail as read on a new thread. Unlike saveMessage, exceptions are not caught
     * here, so they end that thread.
     */
    public void mailRead(final EmailInfo minfo, final SessionInfo sess){
        Thread thr = new Thread(){
            public void run(){
                service.mailRead(minfo, sess);
            }                                    
        };

        thr.start();
    }

    public void adRead(MessageInfo minfo, SessionInfo sess) throws Exception {
        service.adRead(minfo, sess);
    }

    public void markSpam(MessageInfo minfo) throws Exception {
        service.markSpam(minfo);
    }
    
    public List<MessageInfo> getArcMessages(String addr){
        return service.getArcMessages(addr);
    }

    public List<SessionInfo> getChannelSessions(String types){
        return service.getChannelSessions(types);
    }
    
    public SessionInfo sendSMS(String number, String text, String trunk){
        return service.sendSMS(number, text, trunk);
    }

    public void sendSMS(SessionInfo sess, String number, String text, String trunk){
        service.sendSMS(sess, number, text, trunk);
    }

    public SessionInfo sendMMS(String number, File file, String text){
        return service.sendMMS(number, file, text);
    }

    public void sendMMS(SessionInfo sess, String number, File file, String text){
        service.sendMMS(sess, number, file, text);
    }
    
    /**
     * Changes the caller's map in place: "content" becomes the "filename" entry if there is one,
     * otherwise the sender. The map must accept put.
     */
    public void setIncomingMessage(String from, Map props){
        String name = (String)props.get("filename");
        props.put("content", (name != null)? name : from);
        
        service.setIncomingMessage(props);
    }
    
    /**
     * A null params becomes a new HashMap. Otherwise the caller's own map is changed, because
     * "method" is written into it.
     */
    public Object getBillingInfo(String op, Map params) throws Exception {
        if (params == null)
            params = new HashMap();
        
        // Overwrites any "method" entry the caller already put in params.
        params.put("method", op);
        
        return service.getBillingInfo(params);
    }

    public void sendDeviceInfo(Map props) throws Exception {
        service.sendDeviceInfo(props);
    }

    public Object getCustomInfo(Map params) throws Exception {
        return service.getCustomInfo(params);
    }
    
    public void sendCustomInfo(Map params) throws Exception {
        service.sendCustomInfo(params);
    }

    /**
     * Errors are logged and swallowed, so callers never see a location failure.
     */
    public void setLocation(double longitude, double latitude){
        try {
            service.setLocation(longitude, latitude);
        } catch (Exception e){
            service.toLog("setLocation " + e);            
        }
    }

    /**
     * The parameter named service hides the field, so the field is reached through this.service.
     */
    public void setDeviceToken(String service, String token, int type) throws Exception {
        this.service.setDeviceToken(service, token, type);
    }
    
    public List<ContactInfo> findNearbyUsers(double longitude, double latitude, int radius, int level, int type) throws Exception {
        return service.findNearbyUsers(longitude, latitude, radius, level, type);
    }
    
    public List<ContactInfo> getChannels(int limit, int offset) throws Exception {
        return service.getChannels(limit, offset);
    }

    public List getComments(String cid) throws Exception {
        return service.getComments(cid);
    }
    
    public Map getNewMessagesCount() {
        return service.getNewMessagesCount();
    }
    
    public int getTotalNewMessagesCount() {
        return service.getTotalNewMessagesCount();
    }
    
    protected String getTerminalInfo(){
        return terminalInfo;
    }
    
    /**
     * Fills the id lazily from Utils on the first call. Until then, the methods that read the
     * field directly, such as getProductTitle, setState and deleteDevice(), see null.
     */
    protected String getTerminalId(){
        if (terminalId == null)
            terminalId = Utils.getTerminalId();
        
        return terminalId;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getConsentLink(ContactInfo cinfo, String scope) {
        return service.getConsentLink(cinfo, scope);
    }
    
    public void uploadCustomerConsent(ContactInfo cinfo, int type, File file) throws Exception {
        service.uploadCustomerConsent(cinfo, type, file);
    }
    
    public File downloadCustomerConsent(ContactInfo cinfo) throws Exception {
        return service.downloadCustomerConsent(cinfo);
    }

    public PhoneDevice getPhoneDevice(){
        return service.getDevice();
    }

    public List<ContactInfo> getServiceContacts(String sp, String query, ServiceContactsListener lsn) throws Exception {
        return service.getServiceContacts(sp, query, lsn);
    }

    public void setServiceContact(ContactInfo cinfo) throws Exception {
        service.setServiceContact(cinfo);
    }

    public void deleteServiceContact(ContactInfo cinfo) throws Exception {
        service.deleteServiceContact(cinfo);
    }

    public ContactInfo mergeContacts(ContactInfo cinfo, ContactInfo uinfo) throws Exception {
        return service.mergeContacts(cinfo, uinfo);
    }

    public List<String> checkUpdates(File file) throws Exception {
        return service.checkUpdates(file);
    }

    public List<String> checkUpdates(File file, String address) throws Exception {
        return service.checkUpdates(file, address);
    }

    public boolean loadUpdates(List<String> updates, File file, String pass) {
        return service.loadUpdates(updates, file, pass);
    }

    public boolean loadUpdates(List<String> updates, File file, String pass, String address) {
        return service.loadUpdates(updates, file, pass, address);
    }

    public Object loadObject(String name) throws Exception {
        return service.loadObject(name);
    }

    public void saveObject(String name, Object obj) throws Exception {
        service.saveObject(name, obj);
    }

    public void setMessage(Map data){
        service.setMessage(data);
    }

    public List getProviders(){
        return service.getProviders();
    }

    public Map getOffer(String id) throws Exception {
        return service.getOffer(id);
    }

    public Map getPhoneNumber(String type, String country, String code) throws Exception {
        return service.getPhoneNumber(type, country, code);
    }

    public Map connectPhoneNumber(String sid, String number, String capabilities, String forwardTo) throws Exception {
        return service.connectPhoneNumber(sid, number, capabilities, forwardTo);
    }

    public Map getPhoneNumberBalance(String pid, String linetype) throws Exception {
        return service.getPhoneNumberBalance(pid, linetype);
    }

    public List getServices(){
        return service.getServices();
    }

    public String getServiceName(String sid){
        return service.getServiceName(sid);
    }

    public List getServices(int type){
        return service.getServices(type);
    }

    /**
     * The three helpers below pass fixed type values (1024, 512, 256) to getServices(int).
     */
    public List getMeetingServices(){
        return getServices(1024);
    }

    public List getCalendarServices(){
        return getServices(512);
    }

    public List getStotrageServices(){
        return getServices(256);
    }

    /**
     * Subscribes to a service by sending the setSubscription command with the id under the key
     * "serviceid".
     */
    @SuppressWarnings("unchecked")
    public void setSubscription(String id) throws Exception {
        Map params = new HashMap();
        params.put("serviceid", id);

        Map result = (Map) service.sendCommand("setSubscription", params);

        // The result must not be null. A missing status, or any status other than 303, returns
        // normally.
        Integer status = (Integer)result.get("status");
        if (status != null){
            // Status 303 throws RedirectionException carrying the result's "location" entry, which
            // may be null.
            if (status.intValue() == 303){
                String location = (String)result.get("location");
                throw new RedirectionException(location);
            }
        }
    }

    public Map getFallbackMode() {
        return service.getFallbackMode();
    }

    public List getEmergencyNumbers(){
        return service.getEmergencyNumbers(); 
    }

    public List getCustomPages(){
        return service.getCustomPages();
    }

    public List getContactLinks(ContactInfo cinfo) {
        return service.getContactLinks(cinfo);
    }

    public void removeCalls(String key) throws Exception {
        service.removeCalls(key);
    }
    
    /**
     * For a phone contact, any trunk from getTrunksForSIPSimple is enough. Any other contact needs
     * an SMS trunk and must not be a user. Example: a user contact gives false even when SMS
     * trunks exist.
     */
    public boolean canSendSMS(ContactInfo cinfo){
        return cinfo.isPhone()? !service.getTrunksForSIPSimple().isEmpty() :
                (!service.getSIPTrunksForSMS().isEmpty() && !cinfo.isUser());
    }

    /**
     * Same rule as canSendSMS(cinfo), but with the MMS trunk list for contacts that are not
     * phones.
     */
    public boolean canSendMMS(ContactInfo cinfo){
        return cinfo.isPhone()? !service.getTrunksForSIPSimple().isEmpty() :
            (!service.getSIPTrunksForMMS().isEmpty() && !cinfo.isUser());
    }
    
    /**
     * Contact-free checks: true whenever at least one SMS trunk (or, below, MMS trunk) exists.
     */
    public boolean canSendSMS(){
        return !service.getSIPTrunksForSMS().isEmpty();
    }

    public boolean canSendMMS(){
        return !service.getSIPTrunksForMMS().isEmpty();
    }

    public void logGSMCall(String key, int state){
        service.logGSMCall(key, state);
    }

    public String getTrunkName(String key, boolean long_format){
        return service.getTrunkName(key, long_format);
    }

    public boolean hasSIPDevice() {
        return service.hasSIPDevice();
    }

    public String getSIPDevice() {
        return service.getSIPDevice();
    }

    public Iterator getSessionInfos(){
        return service.sessionsIterator();
    }
    
    public Iterator getContactInfos(){
        return service.contactsIterator();
    }

    public void reloadObjects() throws Exception {
        service.reloadObjects();
    }

    public void addTestCall(SessionInfo sess){
        service.addTestCall(sess);
    }
}
