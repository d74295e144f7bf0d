/*
 * Binds one contact to a row of the new public chat list and passes taps to the host. The adapter
 * sets mItem, then calls bind with the section letter and whether this row starts its section.
 * bind fills name, presence and avatar and sets the click handler. avatarOnAttach can be called
 * again later to redraw the avatar, since it posts its work to the UI thread.
 */
package smile.ringotel.it.fragments.fragment_sessions.ringophone.createpublicsession.sessionholder;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.createsession.sessionholder.OnSessionsListener;

/**
 * Row of the contact list of a new public chat: avatar, presence, name and the section letter.
 * A tap hands the contact to the host. mItem must be set before bind.
 */
public class ViewHolder extends RecyclerView.ViewHolder {
    private final OnSessionsListener mListener;
    public final View mView;
    public final TextView mSectionName;
    public final TextView tvUserName;
    public final MyImageView ivContactState;
    public final AvatarImageView ivAvatar;

    /**
     * Contact of this row; the click handler reads it at tap time, so a rebound row hands over its
     * newer contact.
     */
    public ContactInfo mItem;

    public ViewHolder(View view, OnSessionsListener listener) {
        super(view);
        mView = view;
        mListener = listener;
        mSectionName = view.findViewById(R.id.section_title);
        tvUserName = view.findViewById(R.id.tvUserName);
        ivContactState = view.findViewById(R.id.ivContactState);
        ivAvatar = view.findViewById(R.id.ivAvatar);
    }

    public void bind(String sectionName, boolean isSection, int position) {
        tvUserName.setText(mItem.toString());
        // Layouts without the state view skip presence; a state of -1 or no cached picture hides
        // the icon.
        if (ivContactState != null) {
            Bitmap state = MobileApplication.getImageCache().getResourceStateBitmap(mItem);
            if (mItem.getState() == -1 || state == null) {
                ivContactState.setVisibility(View.GONE);
            } else {
                ivContactState.setVisibility(View.VISIBLE);
                ivContactState.setImageBitmap(state);
            }
        }
        avatarOnAttach();
        // Set on each bind; the lambda reads mItem when tapped, not when set.
        mView.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onCreateSessionItem(mItem);
            }
        });
        mSectionName.setText(sectionName);
        // INVISIBLE rather than GONE keeps the header's space on every row, whether or not it
        // starts a section.
        mSectionName.setVisibility(isSection ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Redraws the avatar of the row's contact; callable from any thread.
     */
    public void avatarOnAttach() {
        // Posted to the UI thread and reads mItem only when it runs, so a row rebound in between
        // draws its newer contact.
        TimerExecutor.getInstance().runOnUiThread(() -> {
            if (ivAvatar != null) {
                ivAvatar.setObjectInfo(mItem);
            }
        });
    }
}
