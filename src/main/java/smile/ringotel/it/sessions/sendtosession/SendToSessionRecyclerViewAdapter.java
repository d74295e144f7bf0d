/*
 * Builds a checkable, alphabetically sectioned list of the chat-capable sessions other than a
 * given one, for picking targets to send to. updateData loads and sorts the sessions on a
 * background task, then on the main thread replaces the values, clears the selection and rebuilds
 * both the first-row-per-letter index and the position map. The position map translates adapter
 * positions into indexes of the loaded values, so rows can be hidden through updateVisibleRows
 * without reloading. ViewHolder reads the shared selection list to draw check marks and toggles it
 * through setChecked.
 */
package smile.ringotel.it.sessions.sendtosession;

import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

public class SendToSessionRecyclerViewAdapter extends RecyclerView.Adapter<SendToSessionRecyclerViewAdapter.ViewHolder> {

    /**
     * Loaded session entries, kept sorted by CustomComparator; replaced as a whole on each load.
     */
    private final List mValues = new ArrayList<>();
    /**
     * Selected entries, matched by the entries themselves and not by row; emptied on every reload.
     */
    private final List checkedItems = new ArrayList<>();

    private LinkedHashMap<String, Integer> mMapIndex = new LinkedHashMap<>(); // Index по сожержимому ListView
    /**
     * Adapter position to index in mValues; its size is the item count. For example, [0, 2, 5]
     * shows the entries at indexes 0, 2 and 5 as rows 0 to 2.
     */
    private final Vector<Integer> visible_contacts = new Vector<Integer>();

    /**
     * When true, bind leaves the section header views untouched.
     */
    private final boolean isSearch;

    public SendToSessionRecyclerViewAdapter(boolean isSearch) {

        this.isSearch = isSearch;
    }

    public void updateData(String sessionId) {

        // The load runs in the background and ends in onPostExecute, so the rows change only after
        // that step has run.
        new AsyckTaskClass().execute(sessionId);
    }

    // With a null list all rows stay visible.
    public void updateVisibleRows(List<Integer> visibleRowIndexes ) {

        visible_contacts.clear();
        for( int i=0; i<mValues.size(); i++){
            // Indexes are checked against mValues positions, so this stays correct only while the
            // list matches the last load.
            if(visibleRowIndexes != null && visibleRowIndexes.contains(i) == false){
                continue;
            }
            visible_contacts.addElement(i);
        }

        notifyDataSetChanged();
    }

    private void fillSections() {

        // Maps each uppercase first letter to the first index in mValues that has it. For example,
        // "Anna", "alex", "Bob" give A to 0 and B to 2. Names of one character or fewer add no
        // key.
        mMapIndex = new LinkedHashMap<String, Integer>();
        for (int i = 0; i < mValues.size(); i++) {

            String ci = mValues.get(i).toString();
            if (ci.length() > 1) {

                String index = ci.substring(0, 1).toUpperCase();
                if (mMapIndex.containsKey(index) == false) {
                    mMapIndex.put(index, i);
                }
            }
        }

        Set<String> sectionLetters = mMapIndex.keySet();
        ArrayList<String> sectionList = new ArrayList<String>(
                sectionLetters);
        Collections.sort(sectionList);
        String sections[] = new String[sectionList.size()];
        sectionList.toArray(sections);
    }


    private String getSection(Object obj) {

        String ci = obj.toString();
        // An empty name gives the key "", which has no entry in mMapIndex, so its row gets no
        // header.
        if (ci.length() == 0) {
            return  "";
        }else {
            return ci.substring(0, 1).toUpperCase();
        }
    }

    public List getValues(){

        return mValues;
    }

    @Override
    public SendToSessionRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contactsaddtogroupitem, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        Object obj = getItem(position);
        String section = getSection(obj);

        holder.mItem = obj;

        Integer check = mMapIndex.get(section);
        int section_pos = -1;
        // With no entry, -1 never equals a position and the header stays hidden.
        if (check != null) {
            section_pos = check;
        }

        // The header shows when the first mValues index for this letter equals the adapter
        // position being bound.
        holder.bind(section, section_pos == position, position);
    }

    @Override
    public int getItemCount() {

        return visible_contacts.size();
    }

    private int getItemPosition(int position){

        int index = position;
        // Positions beyond the visible map are used as they are; the result is then capped at the
        // last index of mValues.
        if( position < visible_contacts.size()){
            index = visible_contacts.get(position);
        }

        return index < mValues.size() ? index : mValues.size() - 1;
    }

    public Object getItem(int position){

        return mValues.get(getItemPosition(position));
    }
    public void setChecked(int position, boolean checked){

        Object item = getItem(position);
        // Removing drops one match and adding does not check for one already there; the click
        // handler in bind only adds an entry that is not yet checked.
        if(checked == false) {
            checkedItems.remove(item);
        }else{
            checkedItems.add(item);
        }

        // Rebinding the row redraws its check mark from checkedItems.
        notifyItemChanged(position);
    }

    public List getCheckedContacts(){

        return checkedItems;
    }

    class CustomComparator implements Comparator<Object> {

        private String getName(Object obj){

            return obj instanceof ContactInfo ? ((ContactInfo) obj).getName() : obj.toString();
        }

        @Override
        public int compare(Object o1, Object o2) {
            // Compares with String.compareTo, so the order is case-sensitive and uppercase names
            // come before lowercase ones.
            return getName(o1).compareTo(getName(o2));
        }
    }

    class AsyckTaskClass extends AsyncTask<String, Void, Void> {

        private List loadedValues;

        @Override
        protected Void doInBackground(String... strings) {

            // Only the first argument is read; sessions with this id, or that cannot chat, are
            // left out.
            String sessionId = strings[0];
            List list = new ArrayList<>();
            list.addAll(ClientSingleton.getClassSingleton().getSessiontInfosStream()
                    .filter(sessionInfo -> sessionId.equals(sessionInfo.getSessionId()) == false && sessionInfo.canChat())
                    .collect(Collectors.toList()));

            Collections.sort(list, new CustomComparator());
            // Saved in a field for onPostExecute, so mValues is changed only on the main thread.
            loadedValues = list;

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            mValues.clear();
            mValues.addAll(loadedValues);
            checkedItems.clear();

            visible_contacts.clear();
            for( int i=0; i<mValues.size(); i++){
                visible_contacts.addElement(i);
            }

            fillSections();
            // Rebuilds the position map and calls notifyDataSetChanged, which redraws the list.
            updateVisibleRows(null);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final MyImageView ivContactState;
        public final TextView tvUserName;
        public final TextView mSectionName;
        public final MyImageView cbSelectItem;
        public final AvatarImageView ivAvatar;

        /**
         * Set by onBindViewHolder before bind, which reads it for the name, avatar and check
         * state.
         */
        public Object mItem;

        public ViewHolder(View view) {

            super(view);

            mView = view;
            ivContactState = (MyImageView) view.findViewById(R.id.ivContactState);
            tvUserName = (TextView) view.findViewById(R.id.tvUserName);
            mSectionName = (TextView) view.findViewById(R.id.section_title);
            cbSelectItem = view.findViewById(R.id.cbSelectItem);
            ivAvatar = view.findViewById(R.id.ivAvatar);
        }

        public void bind(final String section, boolean visible, int position) {

            tvUserName.setText(mItem.toString());
            // Posted to the view's queue, so the avatar is set after this bind returns.
            ivAvatar.post(() -> {
                ivAvatar.setObjectInfo(mItem);
            });

            boolean checked = checkedItems.contains(mItem);
            try {
                // A checked row gets the cached check-mark SVG bitmap and an unchecked one gets
                // none; a failed lookup is printed and leaves the image unchanged.
                cbSelectItem.setImageBitmap(checked ? MobileApplication.getInstance().getImageCache().
                        getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_addcontact_check")) : null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    boolean checked = checkedItems.contains(mItem);
                    // The position is the one captured at bind time, and notifyItemChanged in
                    // setChecked rebinds the row so it gets a fresh listener.
                    setChecked(position, checked == false);
                }
            });

            /*
            Set visibility of header
             */
            if (isSearch) {

                return;
            }

            mSectionName.setText(section);
            mSectionName.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public String toString() {

            return super.toString();
        }
    }
}
