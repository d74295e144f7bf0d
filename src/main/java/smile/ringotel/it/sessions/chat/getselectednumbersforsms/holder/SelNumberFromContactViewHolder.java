/*
 * Binds one contact row in the picker of numbers for an SMS chat. It shows the contact's name and
 * avatar, and marks the row with a check icon when the fragment's shared checkedItems map holds a
 * number for that contact's user ID. It shows that number under the name unless it duplicates the
 * extension or the display name. A row click asks the fragment's adapter to flip the selection, so
 * checkedItems is the state that both bind and the click read. mItem must be assigned before bind
 * is called.
 */
package smile.ringotel.it.sessions.chat.getselectednumbersforsms.holder;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.getselectednumbersforsms.GetSelNumberFromContactsFragment;
import smile.ringotel.it.sessions.chat.getselectednumbersforsms.GetSelNumberFromContactsRecyclerViewAdapter;

public class  SelNumberFromContactViewHolder extends RecyclerView.ViewHolder{
    /**
     * Must be set before bind; the click listener reads it when the click happens, so it refers to
     * whatever contact was last bound to this row.
     */
    public ContactInfo mItem;

    public final TextView tvUserName;
    public final TextView tvUserNumber;
    public final View mView;
    private final MyImageView cbSelectItem;
    public final AvatarImageView ivAvatar;
    private final GetSelNumberFromContactsFragment fragment;


    public SelNumberFromContactViewHolder(
            GetSelNumberFromContactsFragment fragment
            , View view) {
        super(view);
        this.mView = view;
        this.fragment = fragment;

        tvUserName = view.findViewById(R.id.tvContactDisplayName);
        tvUserNumber = view.findViewById(R.id.tvContactNumber);
        cbSelectItem = view.findViewById(R.id.cbSelectItem);
        ivAvatar = view.findViewById(R.id.ivAvatar);
    }
    public void bind(){
        tvUserName.setText(mItem.toString());
        updateAvatar();

        // Selected number for this contact, or null when it is not checked; it is held in a
        // reference so the later steps can clear it.
        AtomicReference<String> number = new AtomicReference<>(getContainNumber(mItem));

        ImageCache cache = MobileApplication.getInstance().getImageCache();
        try {
            // A null bitmap clears the icon, so a reused row that showed a check loses it. A
            // failure to load the SVG is only logged and the row still binds.
            cbSelectItem.setImageBitmap(number != null && number.get()!=null ? cache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_addcontact_check")):null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reads the extension property first and falls back to ext; the result is empty when both
        // are missing.
        Optional<String> ext = Optional.ofNullable(Optional.ofNullable((String) mItem.getProperty("extension")).orElse((String) mItem.getProperty("ext")));
        Log.e(getClass().getSimpleName(),"GetSelNumberFromContacts 1 mItem="+mItem
                +" number="+number
                +" ext = "+ext);
        // Hides the number when it is only the extension, e.g. ext 101 with selected number 101
        // leaves no second line.
        if(ext.isPresent()
                && number.get()!=null
                && number.get().equals(ext.get())) {
            number.set(null);
        }
        Log.e(getClass().getSimpleName(),"GetSelNumberFromContacts 2 mItem="+mItem
                +" number="+number
                +" ext = "+ext);
        // The number is also hidden when it equals the display name, so the same text never shows
        // twice in one row.
        if (number.get() != null && !mItem.toString().equals(number.get())) {
            if (tvUserNumber.getVisibility() != View.VISIBLE) {
                tvUserNumber.setVisibility(View.VISIBLE);
            }
            tvUserNumber.setText(number.get());
        }else{
            if (tvUserNumber.getVisibility() != View.GONE) {
                tvUserNumber.setVisibility(View.GONE);
            }
            tvUserNumber.setText("");
        }

        // The number is looked up again at click time: true is passed when the contact has no
        // selected number yet and false when it has one, so each click flips the state.
        mView.setOnClickListener(v ->
                fragment.getAddToChatAdapter()
                        .setChecked(mItem, getContainNumber(mItem)==null));
    }

    public String toString() {
        return super.toString();
    }

    /**
     * The key is the contact's user ID, so contacts with the same ID share one selection.
     */
    private String getContainNumber(ContactInfo contactInfo){
        return GetSelNumberFromContactsFragment.checkedItems.get(ClientSingleton.getClassSingleton()
                .getUserID(contactInfo)
        );
    }


    /**
     * Runs through TimerExecutor's runOnUiThread so it can be called off the UI thread; mItem is
     * read when the task runs, not when it is queued.
     */
    public void updateAvatar(){
        TimerExecutor.getInstance().runOnUiThread(()->{
            ivAvatar.setObjectInfo(mItem);
        });
    }
}
