/*
 * Displays a sorted list of contacts in a RecyclerView with letter section headers, single or
 * multiple selection, and debounced search. A full contact list arrives through updateContactsList
 * on a worker thread, where it is wrapped, sorted and diffed against a copy of the current list.
 * The new list and the diff are then queued to a main-looper Handler, whose callback hides the
 * progress bar and applies the diff or does a full refresh. Search queries go through an RxJava
 * subject that filters a snapshot of the full list, rebuilds the section and user-id position
 * maps, and replaces the shown list. The view holder binds the name, avatar, section title and
 * check state, and either reports clicks to the listener or toggles the shared list of checked
 * contacts.
 */
package smile.ringotel.it.fragments.fragment_contacts.importcontacts;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.ContactInfoObject;
import smile.android.api.util.diffutils.ContactsDiffUtilCallback;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.scrollrecyclerlistview.ObservableRecyclerView;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.android.api.util.threadpool.update.UpdateThreadPoolManager;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.OnListFragmentInteractionListener;

public class ContactsBookRecyclerViewAdapter extends RecyclerView.Adapter<ContactsBookRecyclerViewAdapter.ImportContactViewHolder> implements ObservableRecyclerView.SectionedAdapter {

    /**
     * The rows currently shown; getItemCount, getItem and the handler all read this list, and it
     * is replaced or refilled by contact updates and search results.
     */
    private List<ContactInfoObject> mValues = new ArrayList<>();
    /**
     * Copy of the full list taken on the first search after an update, so later queries filter
     * every contact rather than the last filtered result; it is emptied again when a new contact
     * list is diffed in.
     */
    private List<ContactInfoObject> mSearchValues = new ArrayList<>();
    /**
     * Section letter mapped to the first position where that letter appears, in insertion order;
     * it is filled only when search results are applied.
     */
    private final LinkedHashMap<String, Integer> mMapIndexMembers = new LinkedHashMap<>();
    /**
     * User id mapped to its row position in the last search result, read by getPosition.
     */
    private final Map<String, Integer> contactsIndexes = new HashMap<>();
    private final List<String> lineInfoMembers = new ArrayList<>();
    /**
     * Contacts ticked in multi-selection mode; its size is reported through iFrameAction after
     * each change.
     */
    private final List<ContactInfoObject> checkedContactInfo = new ArrayList<>();
    private View mView;
    private final OnListFragmentInteractionListener mListener;
    private final IFrameAction iFrameAction;

    private final CompositeDisposable disposables = new CompositeDisposable();
    private PublishSubject<String> mPublishSubject;
    /**
     * Compared with ContactBookImportActivity.SINGLE_SELECTION in bind to choose between
     * click-to-report and click-to-toggle.
     */
    private int selectionMode = 0;

    /**
     * Diff waiting to be dispatched by the handler; null means the handler falls back to
     * notifyDataSetChanged.
     */
    private DiffUtil.DiffResult productDiffResult;
    private ContactsDiffUtilCallback objectDiffUtilCallback;

    public ContactsBookRecyclerViewAdapter(IFrameAction listener, OnListFragmentInteractionListener mListener) {
        this.mListener = mListener;
        this.iFrameAction = listener;
        // Stable ids make RecyclerView use getItemId, which is derived from each item's hashCode.
        setHasStableIds(true);
        ClientSingleton.toLog(getClass().getSimpleName(), "mValues.size()=" + mValues.size());
    }

    public void setSelectionMode(int selectionMode) {
        this.selectionMode = selectionMode;
        // Selections from the previous mode are dropped and every row is rebound so checkboxes
        // appear or disappear.
        checkedContactInfo.clear();
        this.notifyDataSetChanged();
    }

    /**
     * Refreshes avatars only in holders that are currently laid out; positions with no bound
     * holder return null and are skipped.
     */
    public void reloadAvatars(RecyclerView recyclerView) {
        IntStream.range(0, mValues.size()).forEach(i -> {
            ImportContactViewHolder viewHolder = (ImportContactViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
            if (viewHolder != null)
                viewHolder.updateAvatar();
        }
        );
    }

    public void clearItems() {
        mValues.clear();
    }

    @Override
    public long getItemId(int position) {
        // getItem returns null only when the list is empty, in which case the current time is used
        // as the id.
        ContactInfoObject item = getItem(position);
        if (item == null)
            return System.currentTimeMillis();
        return item.hashCode();
    }

    // Non-Latin names are placed before Latin ones
    private void sort(List<ContactInfoObject> mValues) {
        // Names are compared with a primary-strength collator, which ignores case and accent
        // differences, once both names fall in the same Latin or non-Latin group.
        Collections.sort(mValues, new Comparator() {
            final Collator usCollator = Collator.getInstance();

            @Override
            public int compare(Object lhs, Object rhs) {
                usCollator.setStrength(Collator.PRIMARY);
                if (isLatin(((ContactInfoObject) lhs).toString()) && !isLatin(((ContactInfoObject) rhs).toString()))
                    return 1;
                if (!isLatin(((ContactInfoObject) lhs).toString()) && isLatin(((ContactInfoObject) rhs).toString()))
                    return -1;
                else
                    return usCollator.compare(((ContactInfoObject) lhs).toString(), ((ContactInfoObject) rhs).toString());
            }
        });
    }

    /**
     * Only the first character is checked, and ASCII '!' through '9' (punctuation and digits)
     * counts as Latin. An empty name counts as non-Latin.
     */
    private boolean isLatin(String name) {
        if (name.isEmpty()) return false;
        char ch = name.charAt(0);
        return ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z' || ch >= '!' && ch <= '9';
    }

    /**
     * Restores the search snapshot as the shown list and queues a refresh; productDiffResult is
     * cleared first so the handler does a full notifyDataSetChanged instead of replaying an old
     * diff.
     */
    public void updateContactsList() {
        productDiffResult = null;
        ClientSingleton.toLog(getClass().getSimpleName(), "SearchTaskClass Contacts updateContactsList=" + mSearchValues.size());
        addToValues(mSearchValues);
        mServiceHandler.sendMessage(mServiceHandler.obtainMessage());
    }

    public void updateContactsList(List<ContactInfo> contacts) {
        // Wrapping, sorting and diffing run on a pool thread; mValues is read here only to copy it
        // for the diff.
        UpdateThreadPoolManager.getInstance().execute(() -> {
            // With no client connector the list is cleared on the main thread instead of being
            // rebuilt.
            if (ClientSingleton.getClassSingleton().getClientConnector() == null) {
                mServiceHandler.post(() -> {
                    productDiffResult = null;
                    mValues.clear();
                    notifyDataSetChanged();
                });
            } else {
                try {
                    Log.e(getClass().getSimpleName(), "updateContactsList contacts=" + contacts.size() + " mValues=" + mValues);
                    List<ContactInfoObject> oldObjectList = new ArrayList<>();
                    oldObjectList.addAll(mValues);
                    List<ContactInfoObject> objectList = new ArrayList<>();
                    for (int i = 0; i < contacts.size(); i++) {
                        ContactInfo contactInfo = contacts.get(i);
                        ContactInfoObject contactInfoObject = new ContactInfoObject(contactInfo);
                        objectList.add(contactInfoObject);
                    }

                    sort(objectList);

                    // A fresh list is built before filling, so oldObjectList and the new
                    // values are separate lists when the diff is computed.
                    List<ContactInfoObject> newValues = new ArrayList<>();
                    newValues.addAll(objectList);
                    objectDiffUtilCallback = new ContactsDiffUtilCallback(oldObjectList, newValues);
                    DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(objectDiffUtilCallback);
                    // The swap is posted to the same main-looper handler that receives the message
                    // sent below, so it runs before handleMessage dispatches this diff against the
                    // new list.
                    mServiceHandler.post(() -> {
                        mValues = newValues;
                        productDiffResult = diffResult;
                    });

                    // Emptying the snapshot makes the next search copy the new mValues instead of
                    // filtering stale contacts.
                    if (!mSearchValues.isEmpty())
                        mSearchValues = new ArrayList<>();
                } catch (Exception e) {
                    Log.e(getClass().getSimpleName(), "updateContactsList failed", e);
                    // On failure no diff is kept, so the handler message below still triggers a
                    // full refresh.
                    mServiceHandler.post(() -> productDiffResult = null);
                }

            }
            mServiceHandler.sendMessage(mServiceHandler.obtainMessage());
        });
    }

    /**
     * Positions exist only for contacts in the last applied search result; any other id gives -1.
     */
    public int getPosition(String userId) {
        if (contactsIndexes.get(userId) == null) return -1;
        else return contactsIndexes.get(userId);
    }

    public List<ContactInfoObject> getSelectedContacts() {
        return checkedContactInfo;
    }

    /**
     * Selecting all copies every shown item; deselecting only clears the list. Either way the
     * count is reported and all rows are rebound.
     */
    public void selectAll(boolean select) {
        checkedContactInfo.clear();
        if (select) {
            checkedContactInfo.addAll(mValues);
        }
        iFrameAction.setSelectedContactsCount(checkedContactInfo.size());
        notifyDataSetChanged();
    }

    /**
     * The contains check keeps a contact from being added twice; only the tapped row is rebound to
     * redraw its check mark.
     */
    private void setChecked(ContactInfoObject obj, int pos, boolean checked) {
        if (checked) {
            if (!checkedContactInfo.contains(obj)) checkedContactInfo.add(obj);
        } else {
            checkedContactInfo.remove(obj);
        }
        iFrameAction.setSelectedContactsCount(checkedContactInfo.size());
        notifyItemChanged(pos);
    }

    public boolean isChecked(ContactInfoObject obj) {
        return checkedContactInfo.contains(obj);
    }

    public List<ContactInfoObject> getValues() {
        return mValues;
    }

    /**
     * The section is the first character of the display string in upper case, for example "anna"
     * gives "A"; an empty name gives an empty section.
     */
    private String getSection(ContactInfoObject infoObject) {
        String value = infoObject.toString();
        if (value.length() == 0) return "";
        return value.substring(0, 1).toUpperCase();
    }

    @Override
    public ImportContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_importcontacts_item, parent, false);
        return new ImportContactViewHolder(mView);
    }

    @Override
    public void onBindViewHolder(ImportContactViewHolder holder, int position) {

        ContactInfoObject contactInfoObject = getItem(position);
        if (contactInfoObject == null) return;

        holder.mItem = contactInfoObject;
        // The header is shown only when this position is the first index recorded for its letter
        // in mMapIndexMembers.
        holder.bind(position, isContainsKey(getSection(contactInfoObject), position));
    }

    @Override
    public void onBindViewHolder(ImportContactViewHolder holder, int position, List<Object> payloads) {

        // An empty payload list means a full rebind; otherwise only the parts named by each
        // integer payload are refreshed, and unknown values are ignored.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            ContactInfoObject contactInfoObject = getItem(position);
            ClientSingleton.toLog(getClass().getSimpleName(), "contactInfoObject=" + contactInfoObject + " " + payloads);
            if (contactInfoObject == null) return;

            ContactInfo contactInfo = contactInfoObject.getContactInfo();
            if (contactInfo != null) {
                holder.mItem = contactInfoObject;
                getSection(holder.mItem);
                // Payloads: 0 - avatar, 9 - name, 11 - name and search result
                for (int payload : (List<Integer>) (List<?>) payloads) {
                    switch (payload) {
                        case 9:
                            holder.setName();
                            break;
                        case 11:
                            holder.setName();
                            holder.updateSearchResultText();
                            break;
                        case 0:
                            holder.updateAvatar();
                            break;
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Returns null only for an empty list; any other out-of-range position is passed straight to
     * List.get.
     */
    public ContactInfoObject getItem(int pos) {
        if (mValues.isEmpty())
            return null;
        return mValues.get(pos);
    }

    /**
     * The parameter shadows the field: the field is cleared and then filled from the argument, so
     * the field keeps its identity.
     */
    private void addToValues(List<ContactInfoObject> mValues) {
        this.mValues.clear();
        this.mValues.addAll(mValues);
    }

    /**
     * Supplies the letter for the scroll section indicator; negative positions and items without
     * contact info give an empty string.
     */
    @Override
    public String getSectionName(int position) {
        if (position < 0) return "";
        ContactInfoObject contactInfoObject = getItem(position);
        if (contactInfoObject != null && contactInfoObject.getContactInfo() != null)
            return getSection(contactInfoObject);
        return "";
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onViewAttachedToWindow(ImportContactViewHolder holder) {
        // Avatars are refreshed each time a row is attached, so a row scrolled back into view
        // loads its image again.
        holder.updateAvatar();
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(ImportContactViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    /**
     * The subject and its pipeline are created lazily on the first query; the method is
     * synchronized so concurrent first calls create only one subject.
     */
    public synchronized void searchInList(String searchQuery) {
        if (mPublishSubject == null) initObservable();
        mPublishSubject.onNext(searchQuery);
    }

    private void initObservable() {
        mPublishSubject = PublishSubject.create();
        disposables.add(mPublishSubject
                .debounce(200, TimeUnit.MILLISECONDS)
                .switchMap(s -> {
                    // The snapshot is taken only when empty, so it holds the full list and not a
                    // previous search result.
                    if (mSearchValues.isEmpty())
                        mSearchValues.addAll(mValues);
                    List<ContactInfoObject> list = MobileApplication.getInstance().getContactInfoObjectList(mSearchValues, s);
                    Collections.sort(list);
                    return Observable.just(list);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        list -> {
                            // Both index maps are rebuilt from the sorted result: each letter
                            // keeps its first index, and each user id gets its row position.
                            mMapIndexMembers.clear();
                            for (int i = 0; i < list.size(); i++) {
                                ContactInfoObject contactInfoObject = list.get(i);
                                String section = getSection(contactInfoObject);
                                if (!isContainsKey(section, i))
                                    mMapIndexMembers.put(section, i);
                                contactsIndexes.put(ClientSingleton.getClassSingleton().getUserID(contactInfoObject), i);
                            }
                            addToValues(list);
                            notifyDataSetChanged();
                        },
                        Throwable::printStackTrace));
    }

    /**
     * Disposing ends the search subscription; the subject stays set, so later searchInList calls
     * reach no subscriber and produce no results.
     */
    public void onDestroy() {
        disposables.dispose();
        disposables.clear();
    }

    /**
     * Returns true only when the letter's recorded first position equals the given position; a
     * letter with no entry maps to -1 and gives false.
     */
    private boolean isContainsKey(String letter, int position) {
        try {
            return (mMapIndexMembers.get(letter) != null ? mMapIndexMembers.get(letter) : -1) == position;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Bound to the main looper, so handleMessage and posted runnables always run on the UI thread
     * whichever thread sends them.
     */
    private final Handler mServiceHandler = new Handler(ClientSingleton.getApplicationContext().getMainLooper(), new RefreshHandlerCallback());

    class RefreshHandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message message) {

            try {
                if (iFrameAction != null) {
                    // Passes whether the list is empty, so the fragment can switch between the
                    // list and its empty state.
                    iFrameAction.setListViewVisibility(mValues.isEmpty());
                    iFrameAction.setProgressBarVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.e(getClass().getSimpleName(), "collectContacts mValues=" + mValues.size());
            // Runs after any earlier-posted swap of mValues, so a non-null diff is dispatched
            // against the list it was computed for.
            if (productDiffResult == null)
                ContactsBookRecyclerViewAdapter.this.notifyDataSetChanged();
            else
                productDiffResult.dispatchUpdatesTo(ContactsBookRecyclerViewAdapter.this);


            return true;
        }
    }

    class ImportContactViewHolder extends RecyclerView.ViewHolder {
        public boolean isEmpty = false;
        public View mView;
        public AvatarImageView ivAvatar;
        private final TextView tvUserNameSingle;
        private final TextView tvUserName;
        private final TextView mSectionName;
        private final MyImageView cbSelectItem;
        private final LinearLayout llUserNameSingle;
        private final LinearLayout llUserNameDouble;
        private final TextView tvUserGroup;
        private ContactInfoObject mItem;
        private int position;

        public ImportContactViewHolder(View view) {
            super(view);
            // Holders are made non-recyclable when the is_rtl resource is true, and recyclable
            // otherwise.
            super.setIsRecyclable(ClientSingleton.getApplicationContext().getResources().getBoolean(R.bool.is_rtl) ? false : true);
            mView = view;
            ivAvatar = mView.findViewById(R.id.ivAvatar);
            tvUserNameSingle = mView.findViewById(R.id.tvUserNameSingle);
            tvUserName = mView.findViewById(R.id.tvUserName);
            mSectionName = (TextView) mView.findViewById(R.id.section_title);
            cbSelectItem = mView.findViewById(R.id.cbSelectItem);
            llUserNameSingle = mView.findViewById(R.id.llUserNameSingle);
            llUserNameDouble = mView.findViewById(R.id.llUserNameDouble);
            tvUserGroup = mView.findViewById(R.id.tvUserGroup);

        }

        /**
         * The position is stored so the click listener and setSectionName use the row this holder
         * was last bound to.
         */
        public void bind(int position, boolean isExist) {
            this.position = position;

            setName();

            updateAvatar();

            setSectionName(isExist);
            // In single selection a click reports the contact and no checkbox is shown; otherwise
            // the checkbox shows the check bitmap when selected, or a null bitmap to clear it.
            if (selectionMode == ContactBookImportActivity.SINGLE_SELECTION) {
                mView.setOnClickListener(e -> mListener.onContactItemInteraction(mItem.getContactInfo(), false));
                // Visibility is changed only when it differs, which avoids redundant layout
                // requests when rows are rebound.
                if (cbSelectItem.getVisibility() != View.GONE)
                    cbSelectItem.setVisibility(View.GONE);
            } else {
                if (cbSelectItem.getVisibility() != View.VISIBLE)
                    cbSelectItem.setVisibility(View.VISIBLE);
                boolean checked = isChecked(mItem);
                Bitmap bitmap = null;
                if (checked)
                    bitmap = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_addcontact_check"));
                cbSelectItem.setImageBitmap(bitmap);

                mView.setOnClickListener(e -> {
                    // The check state is read at click time, so the toggle follows the current
                    // selection and not the state at bind time.
                    boolean myc = isChecked(mItem);
                    setChecked(mItem, this.position, !myc);
                });
            }

            updateSearchResultText();
        }

        public void setName() {
            // Both the single-line and the two-line name views get the same text, so switching
            // layouts in updateSearchResultText needs no extra update.
            TimerExecutor.getInstance().runOnUiThread(() -> {
                tvUserNameSingle.setText(mItem.toString());
                tvUserName.setText(mItem.toString());
            });
        }

        public void setSectionName(boolean isExist) {
            this.mSectionName.setText(getSectionName(position));
            // INVISIBLE keeps the header's space when it is hidden, so rows keep the same height
            // whether or not they start a section.
            mSectionName.setVisibility(isExist ? View.VISIBLE : View.INVISIBLE);
        }

        public void updateAvatar() {
            if (ivAvatar != null) {
                // The runnable reads mItem when it runs, so it uses the item bound at that moment.
                TimerExecutor.getInstance().runOnUiThread(() -> {
                    ivAvatar.setObjectInfo(mItem.getContactInfo());
                });
            }
        }

        /**
         * An empty search string shows the single-line layout; any other string shows the two-line
         * layout and is passed to tvUserGroup together with a supplier of the item's input text.
         */
        public void updateSearchResultText() {
            String str = mItem.getSearchData();
            if (str.isEmpty()) {
                if (llUserNameDouble.getVisibility() == View.VISIBLE)
                    llUserNameDouble.setVisibility(View.GONE);
                if (llUserNameSingle.getVisibility() == View.GONE)
                    llUserNameSingle.setVisibility(View.VISIBLE);
            } else {
                if (llUserNameDouble.getVisibility() == View.GONE)
                    llUserNameDouble.setVisibility(View.VISIBLE);
                if (llUserNameSingle.getVisibility() == View.VISIBLE)
                    llUserNameSingle.setVisibility(View.GONE);
            }
            MobileApplication.setText(() -> mItem.getInputText(), tvUserGroup, str);
        }
    }
}
