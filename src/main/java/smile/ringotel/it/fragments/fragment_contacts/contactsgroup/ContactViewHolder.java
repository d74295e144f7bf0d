/*
 * Backs a list row that shows either a contact or a group. The constructor looks up the state
 * indicator and the avatar views, and callers then drive them through setContactState and
 * updateAvatar. For a ContactInfo, the indicator shows a presence icon only when the contact
 * passes the availability checks and the image cache gives a state resource. Any other object is
 * treated as a SessionInfo and gets a channel or group icon. Visibility is changed only when it
 * differs from the target value.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactsgroup;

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

    protected View mView;
    private final MyImageView ivContactState;
    private final AvatarImageView ivAvatar;

    public ContactViewHolder(View view) {
        super(view);

        // Holders are made non-recyclable whenever the is_rtl boolean resource is true, so in that
        // layout direction each row keeps its own holder.
        super.setIsRecyclable(!ClientSingleton.getApplicationContext().getResources().getBoolean(R.bool.is_rtl));

        ivContactState = view.findViewById(R.id.ivContactState);
        ivAvatar = view.findViewById(R.id.ivAvatar);

        mView = view;
    }

    public void setLayoutsInvisible(){
        if(ivContactState.getVisibility()!=View.INVISIBLE) {
            ivContactState.setVisibility(View.INVISIBLE);
        }
    }

    // Работа со статусами контакта
    public void setContactState(Object anObject) {
        //Контакт или группа
        if (anObject instanceof ContactInfo) {
            ContactInfo contactInfo = (ContactInfo) anObject;
            int state = contactInfo.getState();
            //Статус доступности пользователя
            if(state==-1 || (state==0 && !ClientSingleton.getClassSingleton().isMemberOfList(contactInfo))
                    || contactInfo.getStatus()==1 || contactInfo.getStatus()==2 ||
                    contactInfo.isAdmin()){
                if(ivContactState.getVisibility()==View.VISIBLE) {
                    ivContactState.setVisibility(View.INVISIBLE);
                }
                return;
            }

            int resourceStateRID = MobileApplication.getImageCache().getResourceStateRID(contactInfo);
            // A state resource id of -1 means the cache has no icon for this contact, and slot
            // contacts also get no indicator, so both cases hide it.
            if(resourceStateRID==-1||contactInfo.isSlot()) {
                if(ivContactState.getVisibility()==View.VISIBLE) {
                    ivContactState.setVisibility(View.INVISIBLE);
                }
            } else {
                if(ivContactState.getVisibility()==View.INVISIBLE) {
                    ivContactState.setVisibility(View.VISIBLE);
                }
                // The SVG is rendered at the view's current height, which Android reports as 0
                // until the view has been laid out.
                MobileApplication.setSvgToView(ivContactState, resourceStateRID, ivContactState.getHeight());
            }
        } else {
            // Any object that is not a ContactInfo is cast here, so callers must pass either a
            // ContactInfo or a SessionInfo.
            SessionInfo groupInfo = (SessionInfo) anObject;
            String icon;
            // A public session gets the channel icon unless its dialog type is 3; that type, like
            // every private session, falls back to the generic group icon.
            if(groupInfo.isPublic()&&groupInfo.getDialogType()!= 3) {
                icon = "ic_channel";
            } else {
                icon = "ic_ava_group";
            }
            Bitmap svgBitmap = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId(icon));
            ivContactState.setImageBitmap(svgBitmap);

            if(ivContactState.getVisibility()!=View.VISIBLE){
                ivContactState.setVisibility(View.VISIBLE);
            }
        }
    }

    public void updateAvatar(Object anObject){
        // findViewById returns null when the inflated layout has no ivAvatar, so the avatar update
        // is skipped for such rows.
        if(ivAvatar!=null) {
            ivAvatar.setObjectInfo(anObject);
        }
    }

}
