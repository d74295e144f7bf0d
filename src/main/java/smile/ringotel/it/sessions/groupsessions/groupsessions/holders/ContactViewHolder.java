/*
 * Shows one row of a contact or session list, with a small state badge and an avatar. The
 * constructor finds both views. setContactState picks the badge image and its visibility from the
 * item's type and status, and updateAvatar hands the same item to the avatar view.
 */
package smile.ringotel.it.sessions.groupsessions.groupsessions.holders;

import android.graphics.Bitmap;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

public class ContactViewHolder extends RecyclerView.ViewHolder {
    private final MyImageView ivContactState;
    private final AvatarImageView ivAvatar;
    protected View mView;
    public ContactViewHolder(final View itemView) {
        super(itemView);
        // Rows can't be recycled when the is_rtl boolean resource is true, and can be recycled
        // otherwise.
        super.setIsRecyclable(!ClientSingleton.
                getApplicationContext().
                getResources().
                getBoolean(R.bool.is_rtl));
        ivContactState = itemView.findViewById(R.id.ivContactState);
        ivAvatar = itemView.findViewById(R.id.ivAvatar);
        mView = itemView;
    }

    public void setLayoutsInvisible(){
        // The visibility is checked before it is set, so repeated calls on a bound row don't
        // change the view again; the other methods follow the same pattern.
        if (ivContactState.getVisibility() != View.INVISIBLE){
            ivContactState.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Callers must pass either a ContactInfo or a SessionInfo, because any other item goes to the
     * SessionInfo cast and fails there.
     */
    public void setContactState(Object item){
        if (item instanceof ContactInfo) {
            ContactInfo user = (ContactInfo) item;
            // The badge is removed (GONE) for state -1, contact status 0, 1 or 2, or an admin;
            // every other contact gets the cached state bitmap.
            if (user.getState() == -1 || MobileApplication.getContactStatus(user) == 0 || MobileApplication.getContactStatus(user) == 1 || MobileApplication.getContactStatus(user) == 2 || user.isAdmin()) {
                if (ivContactState.getVisibility() != View.GONE) {
                    ivContactState.setVisibility(View.GONE);
                }
            } else {
                Bitmap bitmap;

                bitmap = ClientSingleton.getClassSingleton().
                        getImageCache().getResourceStateBitmap(user);

                if (bitmap != null) {
                    if (ivContactState.getVisibility() != View.VISIBLE){
                        ivContactState.setVisibility(View.VISIBLE);
                    }
                    ivContactState.setImageBitmap(bitmap);
                } else {
                    // INVISIBLE, not GONE, keeps the badge's space in the layout when no state
                    // bitmap is cached.
                    if (ivContactState.getVisibility() != View.INVISIBLE){
                        ivContactState.setVisibility(View.INVISIBLE);
                    }
                }
            }
        } else {
            SessionInfo chat = (SessionInfo) item;
            // Sessions always show a badge: ic_channel for a public session, ic_ava_group
            // otherwise.
            Bitmap bitmap = ClientSingleton.getClassSingleton().
                    getImageCache().getSvgBitmap(chat.isPublic() ?
                            ClientSingleton.getClassSingleton().getRawResourceId("ic_channel") :
                            ClientSingleton.getClassSingleton().getRawResourceId("ic_ava_group"));
            ivContactState.setImageBitmap(bitmap);
            if (ivContactState.getVisibility() != View.VISIBLE) {
                ivContactState.setVisibility(View.VISIBLE);
            }
        }
    }

    public void updateAvatar(Object item){
        ivAvatar.setObjectInfo(item);
    }
}
