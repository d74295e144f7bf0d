/*
 * Supplies a searchable list of contacts that have an email to a RecyclerView, and hands a tapped
 * contact back to the reply screen. The constructor takes a snapshot once: every contact whose
 * primary email is non-null and non-empty, sorted case-insensitively by toString. updateAddresses
 * rebuilds the visible list from that snapshot and refreshes the view. Each row shows the name
 * with double quotes removed, followed by the email in angle brackets. Tapping a row passes its
 * contact to insertAddress on the activity.
 */
package smile.ringotel.it.email.emailaddresses;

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
import smile.ringotel.it.R;
import smile.ringotel.it.email.EmailReplyActivity;

public class AddressesAdapter extends RecyclerView.Adapter<AddressesAdapter.ViewHolder> {

    private final EmailReplyActivity context;
    /**
     * Visible subset rebuilt by updateAddresses; it stays empty until the first call, so no rows
     * appear before then.
     */
    private final List<ContactInfo> addresses = new ArrayList<>();
    /**
     * Filled only in the constructor, so contacts that arrive later are not offered by this
     * adapter instance.
     */
    private final List<ContactInfo> allAddresses = new ArrayList<>();

    public AddressesAdapter(EmailReplyActivity context){
        this.context = context;
        allAddresses.addAll(ClientSingleton.getClassSingleton().getContactInfosStream().filter(contactInfo -> contactInfo.getPrimaryEmail() != null && !contactInfo.getPrimaryEmail().isEmpty())
                .sorted((o, o1) -> o.toString().compareToIgnoreCase(o1.toString())).collect(Collectors.toList()));
    }

    public void updateAddresses(String prefix){
        // Null is treated as the empty filter, which keeps every contact; otherwise the text is
        // lowercased for a case-insensitive match.
        if(prefix == null)
            prefix = "";
        else
            prefix = prefix.toLowerCase();

        addresses.clear();
        for(ContactInfo contactInfo : allAddresses) {
            // The text is matched anywhere in the email or the name, not only at the start: "ann"
            // keeps a contact with email "joanna@x". getPrimaryEmail is non-null here because the
            // constructor dropped contacts without one.
            if(prefix.isEmpty() || contactInfo.getPrimaryEmail().toLowerCase().contains(prefix) || contactInfo.toString().toLowerCase().contains(prefix))
                addresses.add(contactInfo);
        }
        notifyDataSetChanged();
    }


    @Override
    public AddressesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mentions_item, parent, false);
        return new AddressesAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AddressesAdapter.ViewHolder holder, int position) {
        holder.mItem = getItem(position);
        String address = "'" + holder.mItem.toString().replace("\"", "") + "'<" + holder.mItem.getPrimaryEmail() + ">";
        holder.tvMentionsItem.setText(address);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    public ContactInfo getItem(int position) {
        return addresses.get(position);
    }


    @Override
    public int getItemCount() {
        return addresses.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public View mView;
        public ContactInfo mItem;
        private final TextView tvMentionsItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            tvMentionsItem = mView.findViewById(R.id.tvMentionsItem);
            // mItem is read when the tap happens, so the callback gets the contact most recently
            // bound to this recycled holder.
            tvMentionsItem.setOnClickListener(v -> context.insertAddress(mItem));
        }
    }

}
