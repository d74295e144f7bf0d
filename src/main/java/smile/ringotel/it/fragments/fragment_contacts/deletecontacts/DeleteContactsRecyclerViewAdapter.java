/*
 * Lists contacts on a multi-select delete screen and tracks which rows are checked. updateList
 * builds a filtered, sorted list on a worker pool thread and passes it to a main-looper handler.
 * The handler's RefreshHandlerCallback reports emptiness, hides the progress bar through
 * IFrameAction and then notifies the view. searchInList narrows mValues from a snapshot kept in
 * mSearchValues, and refreshList restores that snapshot. The selection lives in checkedInfo; rows
 * read it when bound and toggle it on click, and the new count is reported back through
 * IFrameAction.
 */
package smile.ringotel.it.fragments.fragment_contacts.deletecontacts;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.ContactInfoObject;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.scrollrecyclerlistview.ObservableRecyclerView;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.android.api.util.threadpool.update.UpdateThreadPoolManager;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.importcontacts.IFrameAction;
import smile.ringotel.it.fragments.fragment_contacts.util.ContactsComparator;
import smile.ringotel.it.fragments.fragment_contacts.util.Utils;

public class DeleteContactsRecyclerViewAdapter extends RecyclerView.Adapter<DeleteContactsRecyclerViewAdapter.ContactRowViewHolder>
implements ObservableRecyclerView.SectionedAdapter {
	/**
	 * Rows currently shown; getItem and getItemCount read only this list.
	 */
	private final List<ContactInfoObject> mValues = new ArrayList<>();
	/**
	 * Snapshot of the full list, taken on the first search and only when empty, so later searches
	 * and refreshList start from it again.
	 */
	private final List<ContactInfoObject> mSearchValues = new ArrayList<>();

	private View mView;
	/**
	 * When null, the handler callback falls back to notifyDataSetChanged; refreshList resets it to
	 * null.
	 */
	private DiffUtil.DiffResult productDiffResult;
	/**
	 * Handler bound to the main looper; updateList posts its changes to mValues here so they
	 * happen on the UI thread.
	 */
	final private Handler mServiceHandler;
	/**
	 * Selected contacts in the order they were checked; membership relies on ContactInfoObject
	 * equality through contains and remove.
	 */
	private final List<ContactInfoObject> checkedInfo = new ArrayList<>();
	private final int selectionMode = 0;
	private final IFrameAction iFrameAction;

	public DeleteContactsRecyclerViewAdapter(IFrameAction iFrameAction) {
		super();
		// Uses the application context's main looper, so messages are handled on the UI thread
		// whichever thread builds the adapter.
		mServiceHandler = new Handler(ClientSingleton.getApplicationContext().getMainLooper(), new RefreshHandlerCallback());
		this.iFrameAction = iFrameAction;
		// Stable ids let RecyclerView keep row identity across notifyDataSetChanged; the ids come
		// from getItemId.
		setHasStableIds(true);
	}

	@Override
	public long getItemId(int position) {
		// The id is the contact's hashCode; getItem returns null only when mValues is empty, and
		// then the current time is used instead.
		ContactInfoObject contactInfoObject = getItem(position);
		if (contactInfoObject == null) {
			return System.currentTimeMillis();
		}
		return contactInfoObject.hashCode();
	}

	public void refreshList(){
		// Clearing the diff makes the handler do a full notifyDataSetChanged.
		productDiffResult = null;
		mValues.clear();
		mValues.addAll(mSearchValues);
		// The empty message reaches RefreshHandlerCallback, which updates visibility and redraws.
		mServiceHandler.sendMessage(mServiceHandler.obtainMessage());

	}

	public void updateList(){
		// Collection runs off the UI thread on the shared update pool; results reach mValues only
		// through mServiceHandler.
		UpdateThreadPoolManager.getInstance().execute(() -> {
			if(ClientSingleton.getClassSingleton().getClientConnector()==null){
				// With no client connector, the list is emptied on the UI thread.
				mServiceHandler.post(() -> {
					mValues.clear();
					notifyDataSetChanged();
				});
			}else{
				// Keeps contacts with a non-empty name and text, a status other than 0 or 3, and
				// not flagged as feature, user or phone. Duplicates are dropped, then each contact
				// is wrapped in a new ContactInfoObject and sorted with ContactsComparator.
				List<ContactInfoObject> list = ClientSingleton.getClassSingleton().getContactInfosStream()
						.distinct()
						.filter(contactInfo -> contactInfo.getStatus() != 0
								&& !contactInfo.isFeature()
								&& !contactInfo.isUser()
								&& !contactInfo.isPhone()
								&& contactInfo.getName()!=null
								&& !contactInfo.getName().isEmpty()
								&& contactInfo.toString() !=null
								&& !contactInfo.toString().isEmpty()
								&& contactInfo.getStatus() != 3
								&& !"".equals(contactInfo.getName()))
						.map(ContactInfoObject::new)
						.sorted(new ContactsComparator())
						.collect(Collectors.toList());
				mServiceHandler.post(() -> {
					mValues.addAll(list);
					ClientSingleton.toLog(this.getClass().getSimpleName(),"SearchTaskClass updateList ContactInfoObjects="+mValues.size());
				});
			}
			// The refresh message and checkSelected are queued on the same looper after the post
			// above, so they run only once the new rows are in mValues.
			mServiceHandler.sendMessage(mServiceHandler.obtainMessage());
			mServiceHandler.post(this::checkSelected);
		});

	}

	/**
	 * Marks as checked each row whose user id matches the id IFrameAction reports as updated,
	 * skipping rows already checked, then reports the count; a null or empty id leaves the
	 * selection as it is.
	 */
	private void checkSelected(){
		String userId = iFrameAction.wasUpdated();
		if(userId == null || userId.isEmpty()){
			return;
		}
		for (ContactInfoObject contactInfoObject:mValues) {
			if(contactInfoObject.getUserID().equals(userId) && !checkedInfo.contains(contactInfoObject)){
				checkedInfo.add(contactInfoObject);
			}
		}
		iFrameAction.setSelectedObjectsCount(checkedInfo.size());
	}

	/**
	 * Returns the field itself, so callers see later selection changes.
	 */
	public List<ContactInfoObject> getSelectedContacts(){
		return checkedInfo;
	}

	/**
	 * Replaces the selection with all shown rows (only the filtered ones during a search) or
	 * empties it, then redraws every row.
	 */
	public void selectAll(boolean isSelected){
		checkedInfo.clear();
		if(isSelected){
			checkedInfo.addAll(mValues);
		}
		iFrameAction.setSelectedContactsCount(checkedInfo.size());
		notifyDataSetChanged();
	}

	/**
	 * Adds the contact without duplicates or removes it, reports the count and redraws only the
	 * row at position.
	 */
	private void setChecked(ContactInfoObject contactInfoObject, int position, boolean mode){
		if(mode){
			if( !checkedInfo.contains(contactInfoObject)){
				checkedInfo.add(contactInfoObject);
			}
		}else{
			checkedInfo.remove(contactInfoObject);
		}
		Log.e(this.getClass().getSimpleName(),"setChecked mode="+mode+" ContactInfoObject="+contactInfoObject+" "+checkedInfo);

		iFrameAction.setSelectedContactsCount(checkedInfo.size());
		notifyItemChanged(position);
	}

	public boolean isChecked(ContactInfoObject contactInfoObject){
		return checkedInfo.contains(contactInfoObject);
	}


	@Override
	public ContactRowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.delete_contacts_fragment_item, parent, false);
		return new ContactRowViewHolder(mView);
	}

	@Override
	public void onBindViewHolder(final ContactRowViewHolder holder, final int position) {
		ContactInfoObject contactInfoObject = getItem(position);
		//for safety
		if(contactInfoObject == null){
			return;
		}
		holder.mItem = contactInfoObject;
		holder.bind(position);
	}

   @Override
	public int getItemCount() {
		return this.mValues.size();
	}

   	/**
   	 * Returns null only for an empty list; an out-of-range position on a non-empty list throws
   	 * from List.get.
   	 */
   	public ContactInfoObject getItem(int position) {
		if(this.mValues.isEmpty()){
			return null;
		}
		return mValues.get(position);
   	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
	}

	@Override
	public void onViewAttachedToWindow(ContactRowViewHolder holder) {
		// The avatar is loaded when the row becomes visible rather than in bind.
		holder.updateAvatar();
		super.onViewAttachedToWindow(holder);
	}

	@Override
	public void onViewDetachedFromWindow(ContactRowViewHolder holder) {
		super.onViewDetachedFromWindow(holder);
	}

	/**
	 * Filters the snapshot with Utils.findContacts and replaces the shown rows, then reapplies
	 * checkSelected so rows matching the updated user id are checked.
	 */
	public synchronized void searchInList(String text){
		try {
			if (mSearchValues.isEmpty()){
				mSearchValues.addAll(mValues);
			}
			List<ContactInfoObject> list = Utils.findContacts(mSearchValues, text);
			mValues.clear();
			mValues.addAll(list);
			checkSelected();
			notifyDataSetChanged();
		}catch (Exception ex){
			MobileApplication.errorToLog(ex);
		}
	}

	public class ContactRowViewHolder extends RecyclerView.ViewHolder{
		public TextView tvContactName;
		public AvatarImageView ivAvatar;
		
		public ContactInfoObject mItem;
		public final View mView;
		private final MyImageView cbSelectItem;

		public ContactRowViewHolder(View view) {
			super(view);
			// Rows become non-recyclable when the is_rtl resource is true.
			super.setIsRecyclable(!ClientSingleton.getApplicationContext().getResources().getBoolean(R.bool.is_rtl));
			mView = view;
			tvContactName = (TextView) view.findViewById(R.id.tvContactName);
			ivAvatar = (AvatarImageView) view.findViewById(R.id.ivAvatar);
			cbSelectItem = view.findViewById(R.id.cbSelectItem);
		}

		public void bind(final int position) {
			nameChanged();
			avatarOnAttach();

			if(cbSelectItem.getVisibility()!=View.VISIBLE){
				cbSelectItem.setVisibility(View.VISIBLE);
			}
			boolean mode = isChecked(mItem);
			// Unchecked rows get a null bitmap rather than a hidden view, so the checkbox area
			// keeps its place.
			cbSelectItem.setImageBitmap(!mode ? null :
					ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_addcontact_check")));

			// The listener captures the position from bind time, and setChecked redraws that slot.
			mView.setOnClickListener(v -> {
				boolean modeFlag = isChecked(mItem);
				setChecked(mItem, position,  !modeFlag);

			});

		}

		private void avatarOnAttach(){
			ivAvatar.post(() -> {
			});
		}

		public void nameChanged(){
			tvContactName.post(() -> tvContactName.setText(mItem.toString()));
		}
		
		public void updateAvatar() {
			if (ivAvatar != null && this.mItem != null) {
				ivAvatar.post(() -> ivAvatar.setObjectInfo(mItem.getContactInfo()));
			}
		}

	}

	@Override
	public String getSectionName(int position) {
		if (mValues.isEmpty()) {
			return "";
		} else {			
			return "";
		}
	}

	class RefreshHandlerCallback implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			try {
				if (iFrameAction != null) {
					// Passes true when there are no rows to show.
					iFrameAction.setListViewVisibility(mValues.isEmpty());
					iFrameAction.setProgressBarVisibility(View.GONE);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			Log.e(this.getClass().getSimpleName(),"collectContacts mValues="+mValues.size());
			if (productDiffResult == null) {
				notifyDataSetChanged();
			} else {
				productDiffResult.dispatchUpdatesTo(DeleteContactsRecyclerViewAdapter.this);
			}
			return true;
		}
	}

}
