/*
 * Holds the views of one contact row in the create-session list and fills them from the
 * ContactInfo kept in mItem. The caller assigns mItem and then calls bind, which sets the name,
 * state icon, avatar, click handler and section title. A tap on the row hands the bound contact to
 * the OnSessionsListener. updateAttach refreshes only the avatar, on the UI thread.
 */
package smile.ringotel.it.sessions.createsession.sessionholder;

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

public class ViewHolder extends RecyclerView.ViewHolder {
    private final OnSessionsListener mListener;
    public final View mView;
    public final TextView mSectionName;
    public final MyImageView ivAction;
    public final MyImageView ivContactState;
    public final TextView tvUserName;
    public View vTopBorder;
    public AvatarImageView ivAvatar;

    /**
     * bind and updateAttach both read this field, so it must be assigned before either is called.
     */
    public ContactInfo mItem;

    public ViewHolder(View view, OnSessionsListener mListener) {
        super(view);
        // When the is_rtl boolean resource is true, this holder is marked not recyclable and keeps
        // its own view instead of being reused for another row.
        super.setIsRecyclable(!ClientSingleton.getApplicationContext().getResources().getBoolean(R.bool.is_rtl));
        mView = view;
        this.mListener = mListener;

        mSectionName = view.findViewById(R.id.section_title);
        ivAction = view.findViewById(R.id.ivAction);
        ivContactState = view.findViewById(R.id.ivContactState);
        tvUserName = view.findViewById(R.id.tvUserName);
        vTopBorder = view.findViewById(R.id.vTopBorder);
        ivAvatar = view.findViewById(R.id.ivAvatar);
    }

    public void bind(String sectionName, boolean isSticky, int position) {
        tvUserName.setText(mItem.toString());
        Bitmap stateIcon = MobileApplication.getImageCache().getResourceStateBitmap(mItem);
        // The state icon is hidden when the contact's state is -1 or the image cache has no bitmap
        // for it. Otherwise it is shown.
        if (mItem.getState() == -1 || stateIcon == null) {
            ivContactState.setVisibility(View.GONE);
        } else {
            ivContactState.setImageBitmap(stateIcon);
            ivContactState.setVisibility(View.VISIBLE);
        }

        updateAttach();

        // Each bind installs a fresh listener. It reads mItem at click time, so it reports
        // whichever contact is bound then.
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onCreateSessionItem(mItem);
            }
        });

        mSectionName.setText(sectionName);
        // INVISIBLE rather than GONE keeps the title's space in the layout on non-sticky rows.
        mSectionName.setVisibility(isSticky ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public String toString() {
        return super.toString();
    }

    public void updateAttach() {
        // The avatar update is posted to the UI thread, so this method can be called from any
        // thread. mItem is read when the task runs, not when it is posted.
        TimerExecutor.getInstance().runOnUiThread(() -> {
            ivAvatar.setObjectInfo(mItem);
        });
    }
}
