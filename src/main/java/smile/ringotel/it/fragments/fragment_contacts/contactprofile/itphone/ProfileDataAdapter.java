/*
 * Shows a contact's profile details as a RecyclerView list in which each Detail is either a
 * divider row or a data row with a type label and a value. Data rows copy their value to the
 * clipboard on long press. Type 0 values with an '@' get an email button. Other type 0 values get
 * a call button, an SMS button when allowed, and a removable saved-trunk line read from
 * ClientSettings. Button taps go back to the CallInterface given to the constructor, which also
 * serves as the Context for inflating, resources and the clipboard.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile.itphone;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import smile.android.api.client.ClientSettings;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.CallInterface;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.Detail;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ViewHolder;

public class ProfileDataAdapter extends RecyclerView.Adapter<ViewHolder> {

    private final int TYPE_COUNT = 2; // The required number of view types.
    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder to pick the
     * row layout.
     */
    private final int DIVIDER_LINE = 0;  // A divider row.
    private final int DATA_LINE = 1;  // A data row.

    private ViewHolder holder;

    private final Context context;
    private final ContactInfo contactInfo;
    private final CallInterface mListener;
    /**
     * Filled once in the constructor, so entries added to the caller's list afterwards do not show
     * up in getItemCount or getItem.
     */
    private final ArrayList<Detail> details = new ArrayList<>();
    private final ImageCache imageCache;

    /**
     * The callInterface argument is cast to Context, so it must be a Context as well as a
     * CallInterface or construction throws ClassCastException.
     */
    public ProfileDataAdapter(CallInterface callInterface, ContactInfo contactInfo, ArrayList<Detail> details){
        this.context = (Context) callInterface;
        this.contactInfo = contactInfo;
        this.mListener = callInterface;
        this.details.addAll(details);
        imageCache = MobileApplication.getInstance().getImageCache();
        ClientSingleton.toLog(getClass().getSimpleName(), "details="+this.details.size());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemLayoutView;
        LinearLayout llContainer = new LinearLayout(context);
        // Divider rows inflate the empty layout and all other view types inflate the data layout,
        // yet both are wrapped in the same ViewHolder class.
        itemLayoutView = viewType == DIVIDER_LINE ?
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_empty_item, parent, false) :
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_data_item, parent, false);

        return new ViewHolder(itemLayoutView);
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry or a Detail with type -5 becomes a divider and anything else is a data row;
        // a Detail of type 0, for example, gives DATA_LINE.
        Detail object = (Detail) getItem(position);
        return (object == null || object.type == -5) ? DIVIDER_LINE : DATA_LINE;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Detail detail = (Detail) getItem(position);

        int type = getItemViewType(position);
        Log.e("DATA", detail == null ? "object=null" : "object.typeName="+detail.typeName+" object.value="+detail.value);
        // Holders are recycled, so each data-row bind resets visibility, icons, tags and listeners
        // instead of relying on what a previous row left behind.
        if (type == DATA_LINE) {
            holder.tvType.setText(detail.typeName);
            holder.tvValue.setText(detail.value);

            // Any failure while copying or alerting is swallowed, and returning false leaves the
            // long click unconsumed.
            holder.mView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Copied Contact Shell", detail.value);
                        clipboard.setPrimaryClip(clip);

                        ClientSingleton.showAlert(context, context.getString(ClientSingleton.getClassSingleton().getStringResourceId("value_copied")), context.getString(ClientSingleton.getClassSingleton().getStringResourceId("warning_info")));
                    }catch(Exception e){

                    }
                    return false;
                }
            });

            // Only type 0 details get the action icon and SMS area, and the trunk line starts
            // hidden so a recycled row cannot keep another number's trunk.
            holder.ivAction.setVisibility(detail.type == 0 ? View.VISIBLE : View.GONE);
            holder.llSendSmsTo.setVisibility(detail.type == 0 ? View.VISIBLE : View.GONE);
            holder.mView.findViewById(R.id.llTrunk).setVisibility(View.GONE);

            if (detail.type == 0) {
                // A value containing '@' is treated as an email: SMS is hidden and the action icon
                // sends mail to the address stored in its tag.
                if (detail.value.contains("@")) {
                    if(holder.llSendSmsTo.getVisibility() == View.VISIBLE)
                        holder.llSendSmsTo.setVisibility(View.GONE);

                    Bitmap bm = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("profile_email"), false);
                    holder.ivAction.setImageBitmap(bm);
                    holder.ivAction.setTag(detail.value);

                    holder.ivAction.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            String email = (String) v.getTag();
                            mListener.onSendEmail(email);
                        }
                    });
                }else{
                   
                    // Admin details never offer SMS, and neither do values starting with '*' or
                    // '#'.
                    if(detail.isAdmin){
                        if(holder.llSendSmsTo.getVisibility() == View.VISIBLE)
                            holder.llSendSmsTo.setVisibility(View.GONE);
                    }else{
                        if(!detail.value.startsWith("*") && !detail.value.startsWith("#")) {
                            if (holder.llSendSmsTo.getVisibility() == View.GONE)
                                holder.llSendSmsTo.setVisibility(View.VISIBLE);

                            Bitmap bm = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("profile_sms"), false);
                            holder.ivSendSmsTo.setImageBitmap(bm);
                            holder.ivSendSmsTo.setTag(detail.value);

                            holder.ivSendSmsTo.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    String phone = (String) v.getTag();
                                    mListener.onSendSms(phone);
                                }
                            });
                        } else {
                            holder.llSendSmsTo.setVisibility(View.GONE);
                        }
                    }

                    // With trunks available for calls the action button starts an audio call that
                    // also passes the contact's string form; otherwise it goes through
                    // onContactCall. Only the first path checks the listener for null.
                    if(ClientSingleton.getClassSingleton().hasTrunksForCalls()) {
                        Bitmap bm = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("chat_phone_comby"), false);
                        holder.ivAction.setImageBitmap(bm);
                        holder.ivAction.setTag(detail.value);
                        holder.ivAction.setOnClickListener(v -> {
                            if (mListener != null) {
                                String phone = (String) v.getTag();
                                mListener.makeAudioCall(phone, false, contactInfo.toString());
                            }
                        });
                    }else {
                        Bitmap bm = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("profile_custom_call"), false);
                        holder.ivAction.setImageBitmap(bm);
                        holder.ivAction.setTag(detail.value);

                        holder.ivAction.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                String phone = (String) v.getTag();
                                mListener.onContactCall(phone);
                            }
                        });
                    }

                    //setup trunk saved for call
                    String trunk = ClientSettings.getLocalString("keySaveTrunk"+detail.value);
                    Log.e(getClass().getSimpleName(), "trunk="+trunk);
                    // A null setting means no trunk was saved for this value. Otherwise the label
                    // is the call action text, " : ", and the stored string with any
                    // "keySaveTrunk" removed, so a stored "keySaveTrunkA" shows as "… : A".
                    if(trunk != null) {
                        if(holder.mView.findViewById(R.id.llTrunk).getVisibility() != View.VISIBLE)
                            holder.mView.findViewById(R.id.llTrunk).setVisibility(View.VISIBLE);

                        String trunkCall = context.getString(ClientSingleton.getClassSingleton().getStringResourceId("action_call_action"))+" : "+trunk.replace("keySaveTrunk", "");
                        ((TextView)holder.mView.findViewById(R.id.tvTrunk)).setText(trunkCall);

                        Bitmap bitmap = imageCache.getSvgBitmap(!ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("chat_close") : ClientSingleton.getClassSingleton().getRawResourceId("chat_close_night"), false);
                        holder.ivDeleteTrunk.setImageBitmap(bitmap);
                        holder.ivDeleteTrunk.setTag(detail.value);

                        // Deleting removes the saved setting and hides this row's trunk line
                        // directly, without notifying the adapter.
                        holder.ivDeleteTrunk.setOnClickListener(v -> {
                            ClientSettings.removeParameter("keySaveTrunk"+detail.value);
                            if(holder.mView.findViewById(R.id.llTrunk).getVisibility() != View.GONE)
                                holder.mView.findViewById(R.id.llTrunk).setVisibility(View.GONE);
                        });
                    }else{
                        if(holder.mView.findViewById(R.id.llTrunk).getVisibility() != View.GONE)
                            holder.mView.findViewById(R.id.llTrunk).setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Returns Object, so callers cast to Detail; a position outside the list throws
     * IndexOutOfBoundsException.
     */
    public Object getItem(int position) {
        return details.get(position);
    }

    @Override
    public int getItemCount() {
        return details.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

}
