/*
 * Supplies the list for the @-mention popup in a chat. updateStaff rebuilds the list from a
 * session's parties, and each row shows a party as @name and hands the tapped contact back to the
 * chat activity through setMention. The adapter owns the list and replaces its contents on every
 * update.
 */
package smile.ringotel.it.sessions.chat.mention;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;

/**
 * {@link RecyclerView.Adapter} that can display a {@link ContactInfo}.
 */
public class MentionAdapter extends RecyclerView.Adapter<MentionAdapter.ViewHolder> {
    private final RingotelChatActivity context;
    private final List<ContactInfo> mentions = new ArrayList<>();

    public MentionAdapter(RingotelChatActivity context) {
        this.context = context;
    }

    /**
     * filter must not be null, since isEmpty is called on it; an empty string selects every party
     * of the session.
     */
    public void updateStaff(SessionInfo sessionInfo, String filter) {
        mentions.clear();

        if (filter.isEmpty()){//Если ничего не введено после @ то выводим весь список участников из сессии
            mentions.addAll(sessionInfo.getParties());
        } else {//если что-то введено после @ то отфильтровываем не сотрудников и ненужные строки
            List<ContactInfo> parties  = sessionInfo.getParties();
            // User IDs of all staff contacts, built once per call so each party can be matched by
            // ID rather than by object.
            List<?> staff = ClientSingleton.getClassSingleton().getStaffContacts().stream()
                    .map(staffContact -> ClientSingleton.getClassSingleton().getUserID(staffContact))
                    .collect(Collectors.toList());
            for (ContactInfo party: parties) {
                // Keeps a party only if its display text contains the filter, case-sensitively,
                // and its user ID is a staff ID; e.g. filter An keeps Anna but drops anna.
                if (party.toString().contains(filter) && staff.contains(ClientSingleton.getClassSingleton().getUserID(party)))
                    mentions.add(party);
            }
        }
        // The whole list may change, so a full refresh is signalled rather than per-item changes.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.mentions_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = getItem(position);
        holder.tvMentionsItem.setText ("@" + holder.mItem.toString());
    }

    public ContactInfo getItem (int position) {
        return (mentions.get (position));
    }

    @Override
    public int getItemCount() {
        return mentions.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Inner rather than static so the click listener can reach the adapter's activity.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvMentionsItem;
        public ContactInfo mItem;
        public View mView;

        public ViewHolder(View view) {
            super (view);
            mView = view;
            tvMentionsItem = view.findViewById(R.id.tvMentionsItem);
            // The listener is set once per holder and reads mItem at tap time, so a reused holder
            // reports the contact it currently shows.
            tvMentionsItem.setOnClickListener(v->context.setMention(mItem));
        }
    }
}
