/*
 * Shows the contacts of a group as tappable rows with avatar, label and state icon, and passes a
 * tap on a row to the IContactGroupInterface listener. setList feeds an RxJava pipeline, built
 * lazily, that debounces updates by 200 ms and applies each one on the main thread, either as a
 * DiffUtil diff or as a full refresh. setValues replaces the rows directly. searchInList filters
 * against a snapshot taken on its first call, and refreshList restores that snapshot. Detaching
 * from the RecyclerView disposes the pipeline, and the next setList builds a new one.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactsgroup.viewgroup;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.internal.disposables.ListCompositeDisposable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.ContactInfoObject;
import smile.android.api.util.diffutils.ContactsDiffUtilCallback;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.IContactGroupInterface;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.OnListFragmentInteractionListener;
import smile.ringotel.it.fragments.fragment_contacts.util.Utils;

public class ViewContactsRecyclerViewAdapter extends RecyclerView.Adapter<ViewContactsRecyclerViewAdapter.ContactViewHolder> {

    private View mView;
    private final List<ContactInfoObject> mValues = new ArrayList<>();
    private final List<ContactInfoObject> mSearchValues = new ArrayList<>();
    /**
     * initObservable creates the subject and the disposable container together, and an error or a
     * detach clears them together; setList rebuilds the pipeline if either is null.
     */
    private PublishSubject<List<ContactInfoObject>> mPublishSubject;
    private DiffUtil.DiffResult productDiffResult;
    private ContactsDiffUtilCallback objectDiffUtilCallback;
    private final IContactGroupInterface mListener;
    private ListCompositeDisposable disposables;

    public ViewContactsRecyclerViewAdapter(IContactGroupInterface listener) {
        this.mListener = listener;
    }

    public void setList(List<ContactInfoObject> objectList) {
        if (mPublishSubject == null || disposables == null) {
            initObservable();
        }
        // Lists sent less than 200 ms apart collapse into the last one, so only that list reaches
        // mValues.
        mPublishSubject.onNext(objectList);
    }

    public void setValues(List<ContactInfoObject> objectList) {
        mValues.clear();
        mValues.addAll(objectList);
        TimerExecutor.getInstance().runOnUiThread(() -> notifyDataSetChanged());
    }

    /**
     * Replaces the rows, then filters them by searchText; if mSearchValues already holds a
     * snapshot, the filter runs on that snapshot rather than on objectList.
     */
    public void setValues(List<ContactInfoObject> objectList, String searchText) {
        mValues.clear();
        mValues.addAll(objectList);
        searchInList(searchText);
    }

    private void initObservable() {
        mPublishSubject = PublishSubject.create();
        disposables = new ListCompositeDisposable();
        disposables.add(
                mPublishSubject
                        .debounce(200, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .switchMap(objectList -> {
                            // The old rows are copied before mValues is overwritten so that the
                            // diff can compare both lists.
                            List<ContactInfoObject> oldContacts = new ArrayList<>(mValues);
                            mValues.clear();
                            mValues.addAll(new ArrayList<>(objectList));
                            long startTime = System.currentTimeMillis();
                            ClientSingleton.toLog(this.getClass().getSimpleName(), "collectContacts mValues=" + mValues.size() + " oldContacts=" + oldContacts.size());
                            // A diff runs only when there were old rows and the count is unchanged
                            // and at most 2000. For example, 50 old and 50 new rows are diffed,
                            // while 50 to 51, 0 to 50 or 2500 to 2500 fall through to a full
                            // refresh.
                            if (!oldContacts.isEmpty() && mValues.size() == oldContacts.size() && mValues.size() <= 2000) {

                                objectDiffUtilCallback = new ContactsDiffUtilCallback(mValues, oldContacts);
                                productDiffResult = DiffUtil.calculateDiff(objectDiffUtilCallback);
                                // The diff sends fine-grained change notifications; returning
                                // Observable.empty() then lets nothing reach the subscriber, so
                                // notifyDataSetChanged isn't called as well.
                                productDiffResult.dispatchUpdatesTo(this);
                                ClientSingleton.toLog(this.getClass().getSimpleName(), "collectContacts RefreshHandlerCallback done " + (System.currentTimeMillis() - startTime) + " ms");
                                return Observable.empty();
                            } else {
                                objectDiffUtilCallback = null;
                                productDiffResult = null;
                                // Emitting true reaches the subscriber, which calls
                                // notifyDataSetChanged for a full refresh.
                                return Observable.just(true);
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(refresh -> {
                            notifyDataSetChanged();
                        }, error -> {
                            error.printStackTrace();
                            // An error ends the chain, so both fields are nulled and the next
                            // setList builds a fresh pipeline.
                            disposables = null;
                            mPublishSubject = null;
                        })
        );
    }


    @SuppressLint("SetTextI18n")
    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent,
                                                int viewType) {
        mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_contacts_item, parent, false);
        return new ContactViewHolder(mView, mListener);
    }

    @Override
    public void onBindViewHolder(final ContactViewHolder holder, int position) {
        ContactInfoObject contact = getItem(position);
        if (contact == null) return;
        holder.mItem = contact;
        holder.bind();
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    @Nullable
    public ContactInfoObject getItem(int position) {
         // Returns null only for an empty list; a position past the end of a non-empty list goes
         // to List.get unchanged.
         if (mValues.isEmpty()) return null;
         return mValues.get(position);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Disposing stops the pending debounce and the subscription, so no list reaches this
        // adapter after it is detached; the nulled fields make setList rebuild on its next call.
        if (disposables != null) {
            disposables.dispose();
            disposables.clear();
            disposables = null;
        }
        if (mPublishSubject != null)
            mPublishSubject = null;
    }

    @Override
    public void onViewAttachedToWindow(ContactViewHolder holder) {
        holder.updateAvatar();

        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(ContactViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    public synchronized void searchInList(String mSearchText) {
        try {
            // The snapshot is only filled while empty, so the first list a search sees stays the
            // source for every later search and for refreshList.
            if (mSearchValues.isEmpty())
                mSearchValues.addAll(mValues);

            List<ContactInfoObject> list = Utils.findContacts(mSearchValues, mSearchText);
            mValues.clear();
            mValues.addAll(list);
            this.notifyDataSetChanged();
        } catch (Exception error) {
            MobileApplication.errorToLog(error);
        }
    }

    public void refreshList() {
        mValues.clear();
        // Restores the snapshot taken by the first search; if no search has run, the list becomes
        // empty.
        mValues.addAll(mSearchValues);
        this.notifyDataSetChanged();
    }

    class ContactViewHolder extends RecyclerView.ViewHolder {
        private final AvatarImageView ivAvatar;
        private final MyImageView ivContactState;
        public boolean isEmpty = false;
        private final OnListFragmentInteractionListener mListener;
        private final TextView tvLabel;
        private final LinearLayout llContactState;
        private ContactInfoObject mItem;

        /**
         * The listener is stored in a field of the wider OnListFragmentInteractionListener type
         * and cast back to IContactGroupInterface when a row is tapped.
         */
        public ContactViewHolder(View view, IContactGroupInterface listener) {
            super(view);
            ivAvatar = (AvatarImageView) view.findViewById(R.id.ivAvatar);
            ivContactState = (MyImageView) view.findViewById(R.id.ivContactState);
            mListener = listener;
            tvLabel = (TextView) view.findViewById(R.id.tvLabel);
            llContactState = (LinearLayout) view.findViewById(R.id.llContactState);

            // mItem is read at tap time, so the listener gets the contact currently bound to this
            // holder, not the one bound when the holder was created.
            view.findViewById(R.id.llMainPanel).setOnClickListener(clicked -> {
                ((IContactGroupInterface) mListener).callContactsGroupAction(mItem);
            });
        }

        public void bind() {
            MyImageView ivChevron = (MyImageView) itemView.findViewById(R.id.ivMenuImportContacts);
            MobileApplication.setSvgToView(ivChevron, ClientSingleton.getClassSingleton().getRawResourceId("dark_chevron_right"));
            tvLabel.setText(mItem.toString());
            setState();
            updateAvatar();
        }

        public void setState() {
            if (ivContactState != null)
            TimerExecutor.getInstance().runOnUiThread(() -> {
                if (mItem != null) {
                    int type = mItem.getState();
                    // Because && binds tighter than ||, the state area is hidden when the contact
                    // info exists and the state is -1, or is 0 for a contact that isMemberOfList
                    // rejects; it is also hidden when the status is 1 or 2, or the contact is an
                    // admin.
                    if (mItem.getContactInfo() != null && (type == -1 || type == 0 && !ClientSingleton.getClassSingleton().isMemberOfList(mItem.getContactInfo())) || mItem.getStatus() == 1 || mItem.getStatus() == 2 || mItem.getContactInfo().isAdmin()) {
                        if (llContactState.getVisibility() == View.VISIBLE)
                            llContactState.setVisibility(View.INVISIBLE);
                    } else {
                        // Otherwise the image cache maps the contact info to a state resource: -1
                        // or a parking slot hides the area, and any other id is drawn at the icon
                        // view's current height.
                        int resId = MobileApplication.getImageCache().getResourceStateRID(mItem.getContactInfo());
                        if (resId != -1 && !mItem.isParkingSlot()) {
                            if (llContactState.getVisibility() == View.INVISIBLE)
                                llContactState.setVisibility(View.VISIBLE);

                            MobileApplication.setSvgToView(ivContactState, resId, ivContactState.getHeight());
                        } else {
                            if (llContactState.getVisibility() == View.VISIBLE)
                                llContactState.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            });
        }

        public void updateAvatar() {
            if (ivAvatar != null && mItem != null) {
                TimerExecutor.getInstance().runOnUiThread(() -> {
                    // Runs as a task on the UI thread through TimerExecutor, and invalidating
                    // itemView asks the whole row to redraw with the new avatar.
                    ivAvatar.setObjectInfo(mItem.getContactInfo());
                    itemView.invalidate();
                });
            }
        }
    }
}
