/*
 * Holds the views of one row in the contact and session picker list and fills them from an
 * AddItemObject. The two constructors serve two row layouts: the one that takes a listener is for
 * pickable rows with an avatar, a chevron and a state icon, and the other is for label rows with a
 * separator line. The caller must set mItem before calling either bind method or updateAttach.
 * Clicking a pickable row passes its contact or session to the listener.
 */
package smile.ringotel.it.fragments.fragment_sessions.createsession.sessionholder;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_sessions.createsession.AddItemObject;

public class ViewHolder extends RecyclerView.ViewHolder {

    public final TextView mSectionName;
    public final TextView tvUserName;
    public final View mView;
    private OnSessionsListener mListener;
    /**
     * Assigned by the adapter just before binding; bind, the click handler and updateAttach all
     * dereference it, so a null value throws.
     */
    public AddItemObject mItem;
    public MyImageView cbSelectItem;
    public MyImageView ivContactState;
    public View vTopBorder;
    private LinearLayout llLine;
    public AvatarImageView ivAvatar;

    /**
     * Holders built here never set llLine, so they suit only bind(String, boolean).
     */
    public ViewHolder(View view, OnSessionsListener listener) {
        super(view);
        mView = view;
        mListener = listener;
        mSectionName = view.findViewById(R.id.section_title);
        cbSelectItem = view.findViewById(R.id.cbSelectItem);
        ivContactState = view.findViewById(R.id.ivContactState);
        tvUserName = view.findViewById(R.id.tvUserName);
        vTopBorder = view.findViewById(R.id.vTopBorder);
        ivAvatar = (AvatarImageView) view.findViewById(R.id.ivAvatar);
    }
    /**
     * Holders built here leave the icon views, avatar and listener null, so they suit only bind().
     * The section title is made INVISIBLE rather than GONE, so it still takes its space and the
     * label keeps its position.
     */
    public ViewHolder(View view) {
        super(view);
        mView = view;
        mSectionName = view.findViewById(R.id.section_title);
        tvUserName = view.findViewById(R.id.tvLabel);
        llLine = view.findViewById(R.id.llLine);
        view.findViewById(R.id.section_title).setVisibility(View.INVISIBLE);
    }

    public void bind(){
        tvUserName.setText(mItem.toString());
        // The separator shows only when getEmptyMode() is non-zero; 0 removes it from the layout.
        llLine.setVisibility(mItem.getEmptyMode() != 0 ? View.VISIBLE :
                View.GONE);
    }
    public void bind(final String seactionName, boolean isFirstInSection){
        tvUserName.setText(mItem.toString());
        ImageCache imageCache = MobileApplication.getImageCache();
        // The chevron is set on every bind, so a recycled holder never keeps an image from its
        // previous row.
        Bitmap bitmap = imageCache.svgToBitmap(ClientSingleton.getClassSingleton().getRawResourceId("dark_chevron_right"), false);
        cbSelectItem.setImageBitmap(bitmap);
        // State -1 always shows the call icon and skips the state-bitmap lookup.
        if(mItem.getState() == -1){
            bitmap = MobileApplication.getImageCache().svgToBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_call_white"), false);
            if(ivContactState.getVisibility() != View.VISIBLE)
                ivContactState.setVisibility(View.VISIBLE);
            ivContactState.setImageBitmap(bitmap);
        }
        else {
            // A contact gets its icon from its own data; any other item is looked up by its
            // numeric state.
            if(mItem.getItem() instanceof ContactInfo)
                bitmap = (MobileApplication.getImageCache().getResourceStateBitmap((ContactInfo) mItem.getItem()));
            else
                bitmap = (MobileApplication.getImageCache().getResourceStateBitmap(mItem.getState()));
            // With no bitmap for the state, the icon is hidden with GONE so it frees its space;
            // the visibility checks only skip calls that would change nothing.
            if(bitmap == null){
                if(ivContactState.getVisibility() != View.GONE)
                    ivContactState.setVisibility(View.GONE);
            }
            else {
                if(ivContactState.getVisibility() != View.VISIBLE)
                    ivContactState.setVisibility(View.VISIBLE);
                ivContactState.setImageBitmap(bitmap);
            }
        }
        updateAttach();
        // A new listener is set on every bind. It reads mItem when clicked, so it follows whatever
        // item the holder holds at that moment. Any item that is not a ContactInfo is cast to
        // SessionInfo.
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mItem.getItem() instanceof ContactInfo)
                    mListener.onCreateSessionItem((ContactInfo) mItem.getItem());
                else
                    mListener.onCreateSessionItem((SessionInfo) mItem.getItem());
            }
        });
        mSectionName.setText(seactionName);
        // The header shows only on the first row of its letter. INVISIBLE keeps the header's width
        // on the other rows so that their names stay aligned.
        mSectionName.setVisibility(isFirstInSection ? View.VISIBLE : View.INVISIBLE);
    }
    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * Posts the avatar update to the UI thread. mItem is read when the task runs, not when it is
     * posted.
     */
    public void updateAttach(){
        TimerExecutor.getInstance().runOnUiThread(() -> ivAvatar.setObjectInfo(mItem.getItem()));
    }
}
