/*
 * Lists the user's email accounts in a RecyclerView. The list starts empty, and updateEmails
 * fetches the accounts from the client connector in an AsyncTask, then replaces the list and
 * refreshes on the main thread. Each row shows the account name, its address when that differs
 * from the name, and an icon that depends on the private flag. Tapping a row passes its settings
 * map to the list listener.
 */
package smile.ringotel.it.settings.emails;

import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

public class EmailsRecyclerViewAdapter extends RecyclerView.Adapter<EmailsRecyclerViewAdapter.ViewHolder> {

    /**
     * Changed only in onPostExecute, on the main thread, which keeps it in step with
     * notifyDataSetChanged.
     */
    private final List<Map> mValues;
    private final EmailListFragment.OnListFragmentInteractionListener mListener;

    class MyAsyncTask extends AsyncTask<String, Void, List> {

        MyAsyncTask() {
        }

        @Override
        protected List doInBackground(String... params) {
            final List items = new ArrayList();
            // Copied into a new list so that the adapter's own list is never touched off the main
            // thread.
            items.addAll(ClientSingleton.getClassSingleton().getClientConnector().getEmailChannels());

            Log.e(getClass().getSimpleName(), "Email items=" + items);
            return items;
        }

        @Override
        protected void onPostExecute(final List result) {
            super.onPostExecute(result);

            // A null result keeps the current rows.
            if (result == null) {
                return;
            }

            mValues.clear();
            mValues.addAll(result);
            notifyDataSetChanged();
        }
    }

    public void updateEmails(String query) {
        // Each call starts a new reload; if several run at once, the one that finishes last
        // decides the rows.
        new MyAsyncTask().execute(query);
    }

    public EmailsRecyclerViewAdapter(final EmailListFragment.OnListFragmentInteractionListener listener) {
        mValues = new ArrayList<>();
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.emails_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        final Map item = mValues.get(position);
        final String userName = (String)item.get("name");
        final String email = (String)item.get("profileid");
        // The map must hold a non-null Boolean under "private", and "name" must be non-null, or
        // binding throws.
        final boolean isPrivate = (Boolean)item.get("private");

        holder.tvUserName.setText(userName);
        holder.tvSummary.setVisibility(userName.equals(email) ? View.GONE : View.VISIBLE);
        holder.tvSummary.setText(email);

        holder.ivAvatar.setImageBitmap(MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId(isPrivate ? "profile_folder" : "profile_email")));

        holder.card_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Reads holder.mItem when the click happens, so a recycled holder reports the
                    // item it is bound to now.
                    mListener.onEditEmailSettings(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final MyImageView ivAvatar;
        public final TextView tvUserName;
        public final TextView tvSummary;
        public final LinearLayout card_view;
        public Map mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            ivAvatar = view.findViewById(R.id.ivAvatar);
            tvUserName = (TextView)view.findViewById(R.id.tvUserName);
            tvSummary = (TextView)view.findViewById(R.id.tvSummary);
            card_view = (LinearLayout) view.findViewById(R.id.card_view);
            // Visible by default; onBindViewHolder hides it per row when the name equals the
            // address.
            tvSummary.setVisibility(View.VISIBLE);
        }
    }
}
