package smile.cti.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.Vector;
import smile.util.RedirectionException;
import smile.util.ResourceStore;

/**
 * Base class for Smile Service clients.
 *
 * Derived classes implement application specific functionality via the
 * ClientConnector interface.
*/
public abstract class ServiceManager
{
    private ContactInfo myInfo;
    private Map<String, ContactInfo> numbers;
    protected ServerConnector server;
    protected ClientConnector client;
    /**
     * Contacts are keyed by local id when they have one, otherwise by id. After export, a contact
     * may also sit under its global id, so one contact can appear under two keys.
     */
    private Map<String, ContactInfo> contacts;
    private Map<String, SessionInfo> sessions;
    private Map<String, Map> contactgroups;

    public void deleteSpeedDialContact(ContactInfo contact) throws Exception {
        // Feature entries are deleted outright. For other contacts, only the custom speed dial is
        // removed and the contact is kept.
        if(contact.isFeature())
            deleteContact(contact);
        else {
            contact.deleteCustomSpeedDial();
            updateContact(contact);
        }
    }

    /*-----------------------------------------------------------------------
     * Contact handling
     *-----------------------------------------------------------------------
     */

    class UploadContactsTask extends TimerTask
    {
        private java.util.Collection<ContactInfo> contactList;
        boolean shared;

        public void setContactList(java.util.Collection<ContactInfo> contactList, boolean shared) {
            this.contactList = contactList;
            this.shared = shared;
        }

        public void run() {
            java.util.Collection<ContactInfo> contactList = null;
            // Work is deferred while calls are active, or while offline with "exportContacts" set.
            // In that case contactList stays null, so the check below schedules a new attempt when
            // online.
            if(hasActiveCalls() || (!online &&
                                    Boolean.TRUE.equals(getProperty("exportContacts")))) {
            }
            else {
                contactList = this.contactList;
                try {
                    setContacts(contactList, shared);
                }
                catch(Exception x) {
                    ResourceStore.error("setContacts", x);
                    contactList = null;
                }
            }

            ucTask = null;
            // The reference comparison only matches when setContacts succeeded with this same
            // list. After a skip or a failure, the task retries another 500 ms later, but only
            // while online. ucTask is cleared first so that uploadContacts builds a fresh task
            // instead of reusing this one.
            if(online && !this.contactList.equals(contactList))
                uploadContacts(this.contactList, shared);
        }
    }

    private UploadContactsTask ucTask;

    /**
     * Uploads contacts to the server
     */
    protected void uploadContacts(
            java.util.Collection<ContactInfo> contactList, boolean shared)
    {
        // Only one task is pending at a time. Calls made within the 500 ms window replace the list
        // and flag, so a burst of updates results in one upload of the latest list.
        if(ucTask == null) {
            ucTask = new UploadContactsTask();
            new java.util.Timer().schedule(ucTask, 500);
        }
        ucTask.setContactList(contactList, shared);
    }

    /**
     * The contacts from a client connector are copied to the service manager,
     * and exported to the service (ie. updated with the server version).
     *
     * @param contactList the contact list to set in the Service
     * @param shared true if this is a shared contact list
     */
    @SuppressWarnings("unchecked")
    protected void setContacts(Collection<ContactInfo> contactList, boolean shared) throws Exception {
        // A shared list is always exported, whatever the "exportContacts" property says.
        boolean exportList = Boolean.TRUE.equals(getProperty("exportContacts")) || shared;
        java.util.Collection<ContactInfo> exportedContacts = new java.util.HashSet();
        HashSet<String> localIds = new HashSet();
        for(ContactInfo contactInfo:contactList) {
            contactInfo.setCountryCode(client.getCountryCode());
            String localId = contactInfo.getLocalId();
            if(localId != null) {
                localIds.add(localId);
                ContactInfo contact = (ContactInfo)contacts.get(localId);
                if(contact != null) {
                    contact.setLocalId(localId);
                    // Custom details are copied only when the incoming hash differs. The stored
                    // contact is then rehashed so that the next call with the same data is a
                    // no-op.
                    if(contactInfo.calculateHash() != contact.getHash()){
                        contact.setCustomDetails(contactInfo.getCustomDetails());
                        contact.setHash();
                        if(exportList && contact.getGlobalId() != null)
                            exportedContacts.add(contact);
                    }
                    // When exporting, a known contact without a global id is sent again so that
                    // the server assigns one. When not exporting, only the image file is taken
                    // from the incoming entry.
                    if(exportList) {
                        if(contact.getGlobalId() == null)
                            exportedContacts.add(contact);
                    }
                    else
                        contact.setImageFile(contactInfo.getImageFile());
                }
                else {
                    contactInfo.setHash();
                    synchronized(contacts) {
                        contacts.put(localId, contactInfo);
                    }
                    if(exportList)
                        exportedContacts.add(contactInfo);
                    else
                        addContactInfo(contactInfo, false);
                }
            }
            else {
                contactInfo.setHash();
                if(exportList)
                    exportedContacts.add(contactInfo);
                else
                    addContactInfo(contactInfo, false);
                if(contactInfo.getId() != null) {
                    synchronized(contacts) {
                        contacts.put(contactInfo.getId(), contactInfo);
                    }
                }
            }
        }

        toLog("setContacts: contactList="+contactList.size() +
              " exported="+exportedContacts.size() +
              " localIds="+localIds.size());
        // The removal pass runs only if at least one incoming contact had a local id, or if the
        // list is empty. A list made only of contacts without local ids never deletes anything. An
        // empty list makes every entry not keyed by its own global id a removal candidate.
        if(!localIds.isEmpty() || contactList.isEmpty()) {
            //
            // Remove contacts not in the new contact list
            //
            Map<String, ContactInfo> deleteList = new HashMap();
            synchronized(contacts) {
                for(String localId:contacts.keySet()) {
                    ContactInfo contact = contacts.get(localId);
                    // Because && binds tighter than ||, entries with a null key are always
                    // candidates. Entries keyed by their own global id are kept, and so are
                    // entries whose local id is still in the new list.
                    if(localId == null || !localId.equals(contact.getGlobalId()) &&
                                          !localIds.contains(contact.getLocalId()))
                        deleteList.put(localId, contact);
                }
            }

            HashSet<ContactInfo> deletedContacts = new HashSet();
            for(String localId:deleteList.keySet()) {
                synchronized(contacts) {
                    contacts.remove(localId);
                }
                ContactInfo localContact = (ContactInfo)deleteList.get(localId);
                ContactInfo globalContact = (ContactInfo)contacts.get(localContact.getGlobalId());
                // The key is already removed here. The contact counts as deleted only with a
                // status of 0 or less, and only if no entry under its global id belongs to a
                // different local id. Otherwise the key is dropped but the contact survives.
                if(localContact.getStatus() <= 0 &&
                   (globalContact == null || localId == null || localId.equals(globalContact.getLocalId())))
                {
                    deletedContacts.add(localContact);
                }
            }
            List deleteIds = new ArrayList();
            for(ContactInfo contact:deletedContacts) {
                removeContactInfo(contact);
                String id = contact.getGlobalId();
                if(id != null)
                    deleteIds.add(id);
            }

            // The server is told about deletions only when exporting, and only for contacts that
            // have a global id.
            if(exportList && !deleteIds.isEmpty()) {
                Map params = new HashMap();
                params.put("id", deleteIds);
                sendIndication("deleteContacts", params);
            }
        }

        if(!exportedContacts.isEmpty()) {
            //
            // Upload the local contact list as the service contact list
            //
            List contactList1 = new Vector();
            List uploadList = new Vector();
            for(ContactInfo contact:exportedContacts) {
                Map contactInfo = new HashMap();
                contactInfo.put("id", contact.getGlobalId());
                contactInfo.put("name", contact.getName());
                contactInfo.put("extid", contact.getLocalId());
                contactInfo.put("userid", contact.getUserID());
                contactInfo.put("usinfo", contact.getCustomDetailsMap());
                contactInfo.put("info", contact.getUserDetailsMap());
                contactInfo.put("page", contact.getProperty("page"));
                contactInfo.put("serviceid", contact.getProperty("serviceid"));
                contactInfo.put("hash", contact.getHash());
                contactList1.add(contactInfo);
            }
            Map params = new HashMap();
            params.put("list", contactList1);
            params.put("shared", shared);
            params.put("country", client.getCountryCode());
            List contactList2 = (List)sendCommand("exportContacts", params);
            ContactInfo contactAdded = null;

            for(Iterator i4=contactList2.iterator(); i4.hasNext();) {
                Map contactInfo = (Map)i4.next();
                String localId = (String)contactInfo.get("extid");
                String id = (String)contactInfo.get("id");
                // The server echoes "extid" for contacts that came from a local entry. Entries
                // without it are looked up by their global id.
                ContactInfo contact = (ContactInfo)contacts.get(
                                            localId != null ? localId : id);

                if(contact != null) {
                    contact.updateProperties(contactInfo);
                    ContactInfo contact2 = (ContactInfo)contacts.get(id);
                    String dualLocalId = contact2 != null ? contact2.getLocalId() : null;
                    // When no entry under the global id carries a local id, the local-id key is
                    // dropped.
                    if(dualLocalId == null && localId != null) {
                        synchronized(contacts) {
                            contacts.remove(localId);
                        }
                    }
                    contactAdded = addContactInfo(contact, false);
                    toLog("contactInfo="+contact + " (" + contact.hashCode() + ") id="+contact.getGlobalId() + " localid="+contact.getLocalId() +
                          " contact="+contactAdded+" ("+contactAdded.hashCode()+") id="+contactAdded.getGlobalId()+" id="+id+" lid="+dualLocalId);
                    // When the entry under the global id still carries a different local id, that
                    // local-id key is removed and the contact returned by addContactInfo replaces
                    // it under the global id.
                    if(dualLocalId != null && !id.equals(dualLocalId)) {
                        synchronized(contacts) {
                            contacts.remove(dualLocalId);
                        }
                        synchronized(contacts) {
                            contacts.put(id, contactAdded);
                        }
                    }

                    // Upload the avatar image if the contact has a new image
                    //
                    if(contactAdded.getImageFile() != null &&
                       contact.getImageTimestamp() <= 0 &&
                       contactAdded.getImageFile().length() > 0)
                        uploadList.add(contactAdded);
                }
            }
            // Contacts are queued only when their image file is non-empty and their image
            // timestamp is not positive. The uploads run on a separate thread, so this does not
            // wait for them.
            if(!uploadList.isEmpty())
                uploadIcons(uploadList);

            // Only the last contact processed by the export is reported to the client.
            if(contactAdded != null)
                client.contactAdded(contactAdded);
        }

        // Objects are saved and the client is notified even when nothing was exported or removed.
        saveObjects();
        client.contactListUploaded();
    }

    private void uploadIcons(List part) {
        new Thread() {
            public void run() {
                for(Iterator i=part.iterator(); i.hasNext();) {
                    ContactInfo contactInfo = (ContactInfo)i.next();
                    try {
                        int status = putContactImage(contactInfo);
                        ContactInfo contactInfo2 = (ContactInfo)contacts.get(contactInfo.getId());
                        // The image file is copied to the instance stored under this id when that
                        // is a different object. A failed upload is logged, and the rest are still
                        // tried.
                        if(contactInfo2 != null && contactInfo != contactInfo2)
                            contactInfo2.setImageFile(contactInfo.getImageFile());
                        toLog("uploadIcon "+contactInfo+" id="+contactInfo.getId()+" len="+contactInfo.getImageFile().length() + " status=" + status);
                    }
                    catch(Exception x) {
                        toLog("uploadIcon "+contactInfo +": "+x);
                    }
                }
            }
        }.start();
    }

    /**
     * Remove all contacts.
     */
    protected void removeContacts() throws Exception {
        // This goes straight to the server connector rather than through sendIndication.
        server.sendIndication("removeContacts", new HashMap());
    }

    /**
     * Set the current user's info.
     *
     * @param userInfo contains the user's property map
     */
    protected void setUserInfo(ContactInfo userInfo, boolean setImage) throws Exception {
        Map params = new HashMap();
        params.put("name", userInfo.getName());
        params.put("info", userInfo.getUserDetailsMap());
        sendIndication("setUserInfo", params);
        saveObjects();
        if(setImage)
            setAvatar(userInfo);
    }

    /**
     * Set the contact info for the specified contact.
     *
     * @param contactInfo contains the user's property map
     */
    protected void setContactInfo(ContactInfo contactInfo, boolean setImage) throws Exception {
        if(contactInfo.equals(myInfo)) {
            // For the current user, the detail map is sent as the indication itself, not wrapped
            // as in setUserInfo. Service contacts are written only for other contacts.
            sendIndication("setUserInfo", contactInfo.getUserDetailsMap());
            myInfo.setUserDetails(contactInfo.getUserDetails());
        }
        else {
            if(contactInfo.getGlobalId() != null)
                updateContact(contactInfo);
            else {
                // When there is no global id, an existing match by user id, then by local id,
                // supplies one. Without such a match, a new contact is created.
                ContactInfo contact = findContactByUserId(contactInfo.getUserID());
                if(contact == null)
                    contact = (ContactInfo)contacts.get(contactInfo.getLocalId());
                if(contact != null && contact.getGlobalId() != null) {
                    contactInfo.setGlobalId(contact.getGlobalId());
                    updateContact(contactInfo);
                }
                else
                    createContact(contactInfo, false);
            }
        }
        saveObjects();

        if(setImage)
            setAvatar(contactInfo);

        if(!contactInfo.equals(myInfo))
            setServiceContact(contactInfo);
    }

    /**
     * Set the contact avatar for the specified contact.
     *
     * @param contactInfo contains the contact's avatar image file
     */
    private void setAvatar(ContactInfo contactInfo) throws Exception {
        toLog("setAvatar "+contactInfo+" hasAvatar="+contactInfo.hasAvatar()+" my="+contactInfo.equals(myInfo));
        // Without an avatar, the current user's avatar is deleted. For other contacts, the file is
        // deleted only if they have a global id.
        if(contactInfo.hasAvatar()) {
            List l1 = new Vector();
            l1.add(contactInfo);
            uploadIcons(l1);
        }
        else if(contactInfo.equals(myInfo))
            deleteAvatar();
        else if(contactInfo.getGlobalId() != null)
            deleteFile(contactInfo.getGlobalId());
    }

    /** Get all contact services */
    protected List getServices() {
        List list = myInfo.getList("services");
        List list1 = new ArrayList();
        for(int i=0; i<list.size(); i++) {
            Map service = (Map)list.get(i);
            Integer types = (Integer)service.get("types");
            // Only services with any of the low four type bits set are returned, as maps rather
            // than names.
            if(types != null && (types.intValue() & 0x000f) != 0)
                list1.add(service);
        }
        return list1;
    }

    /** Get the names of the contact services of the given types */
    @SuppressWarnings("unchecked")
    protected List getServices(int type) {
        List list1 = new ArrayList();
        List list = myInfo.getList("services");
        if(list != null) {
            for(int i=0; i<list.size(); i++) {
                Map service = (Map)list.get(i);
                Integer types = (Integer)service.get("types");
                if(types != null && (types.intValue() & type) != 0)
                    list1.add(service.get("name"));
            }
        }
        return list1;
    }

    /** Get service identifier from name */
    protected String getServiceId(String service) {
        List list = myInfo.getList("services");
        if(list == null)
            return null;
        for(int i=0; i<list.size(); i++) {
            Map info = (Map)list.get(i);
            if(service.equals(info.get("name")))
                return (String)info.get("serviceid");
        }
        return null;
    }

    /** Get service name from identifier */
    protected String getServiceName(String id) {
        List list = myInfo.getList("services");
        if(list == null)
            return null;
        for(int i=0; i<list.size(); i++) {
            Map info = (Map)list.get(i);
            if(id.equals(info.get("serviceid")))
                return (String)info.get("name");
        }
        return null;
    }

    /* Hash of Maps representing the service contacts */
    private Map serviceContacts;
    /**
     * Last search prefix per service id, used to decide whether a narrower search can be served
     * from cache.
     */
    private Map serviceContactsSearch = new HashMap();
    /**
     * Service ids with a getServiceContacts request in flight.
     */
    private Set serviceContactsRequest = new HashSet();

    /**
     * Get all contacts matching the specified prefix in the specified
     * contacts service.
     *
     * @return the list of matching contacts
    */
    public List<ContactInfo> getServiceContacts(final String serviceid, String prefix,
                                                final ServiceContactsListener listener)
                                                throws Exception
    {
        if(serviceContacts == null) {
            try {
                // The cache is loaded once. A load failure is logged and replaced by an empty map.
                serviceContacts = (Map)loadObject("ServiceContacts");
            }
            catch(Exception x) {
                toLog("Loading ServiceContacts - " + x);
            }
            if(serviceContacts == null) {
                serviceContacts = new HashMap();
            }
        }

        // A one-character prefix filters the cache locally but is never sent to the server.
        boolean search = prefix != null && prefix.length() > 1;
        final Map params = new HashMap();
        params.put("serviceid", serviceid);
        if(search) 
            params.put("prefix", prefix);

        List serviceContacts1;
        Object contacts1 = serviceContacts.get(serviceid);
        if(contacts1 instanceof Map) {
            Map contacts2 = (Map)contacts1;
            final List serviceContacts2 = new ArrayList(contacts2.values());
            final int count = serviceContacts2.size();
            final long now = System.currentTimeMillis();
            String prefix0 = (String)serviceContactsSearch.get(serviceid);

            final Long time = (Long)serviceContacts.get(serviceid+"_ts");
                       
            // A search refreshes only when the prefix does not extend the previous search for this
            // service. For example, after "jo", "joh" is served from cache but "ja" is not. A
            // plain listing refreshes when the cache is older than 30 s or has no timestamp.
            if(search && (prefix0 == null || !prefix.startsWith(prefix0)) ||
               !search && (time == null || 
                           now - time.longValue() > 30000L
                          ))
            {
                // Refresh the cached contacts in the background
                new Thread() {
                    public void run() {
                        // This is an incremental fetch using "since". It applies with at least one
                        // cached contact and an age under 36,000,000 ms (10 h), or with more than
                        // 2000 contacts and an age under 360,000,000 ms (100 h). Otherwise the
                        // full list is downloaded, which clears deleted entries from the cache.
                        if(!search && time != null && 
                           (
                            count > 0 && now - time.longValue() < 36000000L ||
                            count > 2000 && now - time.longValue() < 360000000L
                           ))
                            params.put("since", time);
                        try {
                            List serviceContacts3 = getServiceContacts(serviceid, params);
                            listener.serviceContactsUpdated(serviceContacts3, serviceid);
                        }
                        catch(Exception e) {
                            // Forgetting the prefix makes the next search for this service retry
                            // the server. Failures other than redirects are not reported to the
                            // listener.
                            serviceContactsSearch.remove(serviceid);
                            if(e instanceof RedirectionException)
                                listener.serviceAuthenticationRedirect(((RedirectionException)e).getLocation(), serviceid);
                        }
                    }
                }.start();
            }

            boolean number = false;

            if(prefix != null && prefix.length() > 0) {
                serviceContacts1 = new ArrayList();
                try {
                    // A purely numeric prefix also matches phone numbers. Any prefix matches the
                    // start of the name, the start of any later word, or the start of the
                    // description.
                    Long.parseLong(prefix);
                    number = true;
                }
                catch(Exception _x) {
                }

                String lPrefix = prefix.toLowerCase();
                for(Iterator i=serviceContacts2.iterator(); i.hasNext();) {
                    ContactInfo contact = (ContactInfo)i.next();
                    String name = contact.toString().toLowerCase();
                    String dep  = contact.getDescription();
                    if(number && contact.findPhoneNumbers(lPrefix).length() > 0 ||
                       name.startsWith(lPrefix) ||
                       name.contains(" "+lPrefix) ||
                       dep != null && dep.toLowerCase().startsWith(lPrefix))
                    {
                        serviceContacts1.add(contact);
                    }
                }
            }
            else
                serviceContacts1 = serviceContacts2;
        }
        else
            serviceContacts1 = getServiceContacts(serviceid, params);

        // The prefix is recorded even when the refresh runs in the background. A non-search call
        // clears it, so the next search always refreshes.
        if(search)
            serviceContactsSearch.put(serviceid, prefix);
        else
            serviceContactsSearch.remove(serviceid);

        return serviceContacts1;
    }

    @SuppressWarnings("unchecked")
    private List<ContactInfo> getServiceContacts(String serviceid, Map params)
                                                            throws Exception
    {
        toLog("getServiceContacts serviceid="+serviceid+" params="+params + " sr="+serviceContactsRequest);

        Object contacts1 = serviceContacts.get(serviceid);
        Map contacts = !(contacts1 instanceof Map) ? new HashMap() : (Map)contacts1;

        // Do not perform overlapping requests
        if(serviceContactsRequest.contains(serviceid))
            return new ArrayList();

        // The service is marked in flight until the command returns or throws. While it is marked,
        // other calls for it return an empty list without contacting the server.
        serviceContactsRequest.add(serviceid);
        Object list;
        try {
            // extra timeout at client side
            list = sendCommand("getServiceContacts", params, 60000);
            serviceContactsRequest.remove(serviceid);
        }
        catch(Throwable x) {
            serviceContactsRequest.remove(serviceid);
            throw x;
        }
        // A reply that is not a list is taken as a map carrying the redirect "location".
        if(!(list instanceof List)) {
            String location = (String)((Map)list).get("location");
            throw new RedirectionException(location);
        }

        // If this was a full contact list download, remove all deleted contacts from the cache
        if(!params.containsKey("prefix") && !params.containsKey("since"))
            contacts.clear();

        List serviceContacts2 = new ArrayList();
        List list1 = (List)list;

        for(int i=0; i<list1.size(); i++) {
            ContactInfo info = new ContactInfo((Map)list1.get(i));
            // An empty name marks a contact deleted on the server. It is dropped from the cache
            // and left out of the result.
            if("".equals(info.getName()))
                contacts.remove(info.getId()); // Remove from cache
            else {
                info.setProperty("serviceid", serviceid);
                contacts.put(info.getId(), info);
                serviceContacts2.add(info);
            }
        }
        serviceContacts.put(serviceid, contacts);
        // The timestamp is refreshed after every successful request, searches included. The cache
        // shares its map with these "_ts" entries.
        serviceContacts.put(serviceid+"_ts", System.currentTimeMillis());
        try {
            saveObject("ServiceContacts", serviceContacts);
        }
        catch(Exception x) {
            toLog("Saving ServiceContacts - " + x);
        }
        // A prefix search returns only this response's matches. Other requests return the whole
        // cached set for the service.
        return params.containsKey("prefix") ? serviceContacts2 : new ArrayList(contacts.values());
    }

    /**
     * Set the contact for this service
     *
     * @param serviceid is the targeted contacts service
     * @param contactInfo contains the contact's info
     * @throws RedirectionException if the service redirects the contact
     */
    protected void setServiceContact(String serviceid, ContactInfo contactInfo) throws Exception {
        Map params = new HashMap();
        params.put("serviceid", serviceid);
        params.put("id", contactInfo.getId());
        params.put("userid", contactInfo.getUserID());
        params.put("name", contactInfo.getName());
        params.put("usinfo", contactInfo.getCustomDetailsMap());
        Map rmap = (Map)sendCommand("setServiceContact", params);
        String location = (String)rmap.get("location");
        if(location != null)
            throw new RedirectionException(location);
    }

    /**
     * Set the contact in services with write capabilities.
     *
     * @param contactInfo contains the contact's info
     */
    protected void setServiceContact(ContactInfo contactInfo) throws Exception {
        // The stored instance is preferred over the one passed in.
        ContactInfo contact = (ContactInfo)contacts.get(contactInfo.getId());
        if(contact != null)
            contactInfo = contact;

        List services = getServices();
        for(int i=0; i<services.size(); i++) {
            Map info = (Map)services.get(i);
            String options = (String)info.get("options");
            if(options != null && options.contains("write")) {
                try {
                    setServiceContact((String)info.get("serviceid"), contactInfo);
                }
                catch(RedirectionException x) {
                    // A redirect stops the loop and reaches the caller. Other failures are logged,
                    // and the remaining writable services are still tried.
                    throw x;
                }
                catch(Exception x) {
                    toLog(x);
                }
            }
        }
    }

    /**
     * Delete the contact from this service
     *
     * @param serviceid is the targeted contacts service
     * @param contactInfo contains the contact's info
     * @throws RedirectionException if the service redirects the contact
     */
    protected void deleteServiceContact(String serviceid, ContactInfo contactInfo) throws Exception {
        Map params = new HashMap();
        params.put("serviceid", serviceid);
        params.put("id", contactInfo.getId());
        params.put("userid", contactInfo.getUserID());
        Map rmap = (Map)sendCommand("deleteServiceContact", params);
        String location = (String)rmap.get("location");
        if(location != null)
            throw new RedirectionException(location);
    }

    /**
     * Delete the contact in services with delete capabilities.
     *
     * @param contactInfo contains the contact's info
     */
    protected void deleteServiceContact(ContactInfo contactInfo) throws Exception {
        List services = getServices();
        for(int i=0; i<services.size(); i++) {
            Map info = (Map)services.get(i);
            String options = (String)info.get("options");
            // Unlike setServiceContact, any failure here stops the loop.
            if(options != null && options.contains("delete"))
                deleteServiceContact((String)info.get("serviceid"), contactInfo);
        }
    }

    protected void serviceContactDeleted(Map indication) {
        // Nothing is cached before the first getServiceContacts call, so there is nothing to
        // remove.
        if(serviceContacts == null)
            return;

        String serviceid = (String)indication.get("serviceid");
        String contactId = (String)indication.get("contact_id");
        Map contacts = (Map)serviceContacts.get(serviceid);
        if(contacts != null) {
            try {
                // The cache is written only when an entry was actually removed.
                if(contacts.remove(contactId) != null)
                    saveObject("ServiceContacts", serviceContacts);
            }
            catch(Exception x) {
                toLog("Saving ServiceContacts - " + x);
            }
        }
    }

    public List getContacts() {
        // The set removes duplicates of a contact stored under more than one key. Contacts with an
        // empty name and the current user are left out.
        HashSet list = new HashSet();
        for(Iterator i=contactsIterator(); i.hasNext();) {
            ContactInfo contact = (ContactInfo)i.next();
            if(contact.getName().length() > 0 && !this.getUserId().equals(contact.getUserID()))
                list.add(contact);
        }
        return new ArrayList(list);
    }

    @SuppressWarnings("unchecked")
    public List getContacts(String name) {
        List list = new ArrayList();
        for(Iterator i=contactgroups.values().iterator(); i.hasNext(); ) {
            Map group = (Map)i.next();
            if(name.equals(group.get("name"))) {
                // Members are resolved through numbers, and unknown members are skipped. Groups
                // sharing the same name contribute all their members.
                for(Iterator j=((List)group.get("members")).iterator(); j.hasNext();) {
                    ContactInfo contact = (ContactInfo)numbers.get(j.next());
                    if(contact != null)
                        list.add(contact);
                }
            }
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    public List getSessions(String filter) {
        int p = filter.length();
        String e0 = null;
        String e1 = null;
        if(p > 0) {
            // support for two word filters
            filter = filter.toLowerCase();
            // A single trailing space is dropped, so "ann " matches like "ann". Only the first
            // space splits the filter; for example, "ann sm" gives "ann" and "sm", which together
            // match "anna smith".
            p = filter.indexOf(' ');
            if(p == filter.length()-1) {
                filter = filter.substring(0, p);
            }
            else if(p > 0) {
                e0 = filter.substring(0, p);
                e1 = filter.substring(p+1);
            }
        }

        List list = new ArrayList();
        for(Iterator i=sessionsIterator(); i.hasNext();) {
            SessionInfo session = (SessionInfo)i.next();
            // Sessions with status 10 are never listed, even with an empty filter.
            if(session.getStatus() == 10)
                continue;
            if(filter.length() == 0) {
                list.add(session);
                continue;
            }
            String name = session.toString().toLowerCase();
            if(name.startsWith(filter) || name.contains(" "+filter))
                list.add(session);
            else if(e0 != null) {
                p = name.indexOf(' ');
                if(p > 0) {
                    String f0 = name.substring(0, p);
                    String f1 = name.substring(p+1);
                    if(f0.startsWith(e0) && f1.startsWith(e1))
                        list.add(session);
                }
            }
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    private List getSorted(Iterator i) {
        List list = new ArrayList();
        for(;i.hasNext();) {
            Object o = i.next();
            // Duplicates are found by equals. If the elements cannot be compared, the list keeps
            // its insertion order.
            if(!list.contains(o))
                list.add(o);
        }
        try {
            Collections.sort(list);
        }
        catch(Exception x) {
        }
        return list;
    }

    /**
     * Invite contact.
     *
     * @param destInfo the destination info
     * @param message message sent with the invitation
     *
     * @return invitation status
     */
    @SuppressWarnings("unchecked")
    public int inviteContact(ContactInfo destInfo, String message) throws Exception {
        Map params = new HashMap();
        params.put("userid", destInfo.getUserID());
        params.put("destname", destInfo.getName());
        params.put("origname", getOwner().getName());
        if(message != null)
            params.put("message", message);
        Map info = (Map)sendCommand("inviteContact", params);
        Integer status = (Integer)info.get("status");
        String contactId = (String)info.get("contactid");

        // Without a contact identifier the operation is complete
        if(contactId == null)
            return status;

        // These keys are removed before updateProperties so that they are not copied into the
        // contact.
        String sessionId = (String)info.remove("sessionid");
        String msgId = (String)info.remove("messageid");
        String message2 = (String)info.remove("message");

        destInfo.updateProperties(info);
        ContactInfo contactInfo = addContactInfo(destInfo, true);

        // The invitation resulted in a session invitation message
        //
        // Some invitations are not associated with a session
        if(sessionId != null) {
            Long created = (Long)info.get("created");
            // A missing creation time falls back to the server time.
            if(created == null)
                created = getServerTime();
            Long expired = (Long)info.get("expired");
            SessionInfo sessionInfo = (SessionInfo)sessions.get(sessionId);
            // An existing session is only reset to status 0. It is not announced to the client
            // again.
            if(sessionInfo != null)
                sessionInfo.setStatus(0);
            else {
                sessionInfo = new SessionInfo();
                sessionInfo.setSessionId(sessionId);
                sessionInfo.setStatus(0);
                sessionInfo.addParty(contactInfo);
                sessionInfo.setCreated(created);
                sessions.put(sessionId, sessionInfo);
                client.sessionCreated(sessionInfo);
            }
            if(msgId != null) {
                // The caller's message takes precedence over the text the server returned.
                String text = message == null ? message2 : message;
                MessageInfo msgInfo = new MessageInfo(msgId, getUserId(), text, 1, 3, created.longValue());
                if(expired != null)
                    msgInfo.setExpired(expired);

                sessionInfo.addMessage(msgInfo);
                client.messageReceived(msgInfo, sessionInfo);
            }
        }
        
        return status;
    }
}
