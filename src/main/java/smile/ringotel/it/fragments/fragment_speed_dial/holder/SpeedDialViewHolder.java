/*
 * Holds one row of the speed-dial grid: either a text label row, or a row of up to three contact
 * slots, each with a regular avatar, a BLF avatar and a name. bind with an array walks the items,
 * maps each to its slot, and for each item picks BLF or regular styling, sets the row height and
 * wires taps. Taps on regular items log and forward the contact to the listener as a call, and
 * long presses on custom entries forward it to onLongPressSpeedDial. Listeners are cleared at the
 * start of each array bind because holders are reused.
 */
package smile.ringotel.it.fragments.fragment_speed_dial.holder;

import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import smile.android.api.mainclasses.ClientSingleton;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_speed_dial.utils.AvatarLabelView;
import smile.ringotel.it.fragments.fragment_speed_dial.utils.OnSpeedDialFragmentInteractionListener;
import smile.ringotel.it.fragments.fragment_speed_dial.utils.SpeedDialItem;

public class SpeedDialViewHolder extends RecyclerView.ViewHolder {

    private final View mView;
    private TextView tvLabel;
    private LinearLayout llAvatar0, llAvatar1, llAvatar2;
    private TextView tvUserName0, tvUserName1, tvUserName2;
    private AvatarLabelView alAvatar0, alAvatar1, alAvatar2;
    private AvatarLabelView alBlfAvatar0, alBlfAvatar1, alBlfAvatar2;

    /**
     * Defaults to -1 until setType is called.
     */
    private int type = -1;
    private SpeedDialItem mItem;
    private SpeedDialItem[] mItems;
    private boolean isEmpty = false;
    private String labelType;
    private OnSpeedDialFragmentInteractionListener mListener;

    /**
     * Label-row constructor: only tvLabel is looked up, so only bind(SpeedDialItem) may be used;
     * the slot fields stay null.
     */
    public SpeedDialViewHolder(View mView) {
        super(mView);
        this.mView = mView;
        tvLabel = mView.findViewById(R.id.tvLabel);
        isEmpty = true;
        this.mView.setWillNotDraw(false);
    }

    /**
     * Slot-row constructor for bind(SpeedDialItem[]); tvLabel stays null here, which the
     * single-item bind tolerates through its null check.
     */
    public SpeedDialViewHolder(View mView, OnSpeedDialFragmentInteractionListener mListener) {
        super(mView);
        this.mView = mView;
        llAvatar0 = mView.findViewById(R.id.llAvatar0);
        llAvatar1 = mView.findViewById(R.id.llAvatar1);
        llAvatar2 = mView.findViewById(R.id.llAvatar2);
        alAvatar0 = mView.findViewById(R.id.alAvatar0);
        alAvatar1 = mView.findViewById(R.id.alAvatar1);
        alAvatar2 = mView.findViewById(R.id.alAvatar2);
        alBlfAvatar0 = mView.findViewById(R.id.alBlfAvatar0);
        alBlfAvatar1 = mView.findViewById(R.id.alBlfAvatar1);
        alBlfAvatar2 = mView.findViewById(R.id.alBlfAvatar2);
        tvUserName0 = mView.findViewById(R.id.tvUserName0);
        tvUserName1 = mView.findViewById(R.id.tvUserName1);
        tvUserName2 = mView.findViewById(R.id.tvUserName2);
        this.mListener = mListener;
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void bind(SpeedDialItem mItem) {
        this.mItem = mItem;
        if (tvLabel != null) tvLabel.setText(mItem.toString());
    }

    /**
     * Precondition: the holder was built by the two-argument constructor, since removeListeners
     * and the slot lookups touch the slot views.
     */
    public void bind(SpeedDialItem[] mItems) {
        this.mItems = mItems;

        // Clearing first matters because a recycled holder's slot may now get a BLF or null item,
        // which sets no listeners and would otherwise keep calling the previous contact.
        removeListeners();

        LinearLayout llAvatar = null;
        AvatarLabelView alAvatar = null;
        AvatarLabelView alBlfAvatar = null;
        TextView tvUserName = null;

        // Indexes 0 and 1 map to their own slots and every later index falls into slot 2, so with
        // four items the fourth overwrites the third.
        for (int i = 0; i < mItems.length; i++) {
            switch (i) {
                case 0: {
                    llAvatar = llAvatar0;
                    alAvatar = alAvatar0;
                    alBlfAvatar = alBlfAvatar0;
                    tvUserName = tvUserName0;
                    break;
                }

                case 1: {
                    llAvatar = llAvatar1;
                    alAvatar = alAvatar1;
                    alBlfAvatar = alBlfAvatar1;
                    tvUserName = tvUserName1;
                    break;
                }

                default: {
                    llAvatar = llAvatar2;
                    alAvatar = alAvatar2;
                    alBlfAvatar = alBlfAvatar2;
                    tvUserName = tvUserName2;
                    break;
                }
            }

            // An empty slot hides its avatars and name but leaves llAvatar and its foreground as
            // they were.
            if (mItems[i] == null) {
                alAvatar.setVisibility(View.GONE);
                alBlfAvatar.setVisibility(View.GONE);
                tvUserName.setVisibility(View.GONE);
            } else {
                SpeedDialItem item = mItems[i];

                if (tvUserName.getVisibility() != View.VISIBLE) {
                    tvUserName.setVisibility(View.VISIBLE);
                }

                // BLF entries get the subject colour, the BLF avatar, the alternate row height and
                // no touch foreground; no listener is attached to their avatar or name here, so
                // the cleared listeners stay cleared.
                if (item.isBlf()) {

                    alBlfAvatar.setVisibility(View.VISIBLE);
                    alAvatar.setVisibility(View.GONE);

                    tvUserName.setText(item.toString());
                    tvUserName.setTextColor(ContextCompat.getColor(ClientSingleton.getApplicationContext(), ClientSingleton.getClassSingleton().getColorResourceId("item_subject")));
                    alBlfAvatar.setObjectInfo(item.getContactInfo());

                    // Row height is set per item, so in a row mixing BLF and regular entries the
                    // last non-null item decides which of the two heights the row gets.
                    mView.getLayoutParams().height = ClientSingleton.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.con_item_speed_dial_height_);

                    llAvatar.setForeground(null);

                } else {
                    alBlfAvatar.setVisibility(View.GONE);
                    setViewPairs(mItems[i], alAvatar, tvUserName);

                    mView.getLayoutParams().height = ClientSingleton.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.con_item_speed_dial_height);

                    // Resolves the theme's selectableItemBackground to a drawable id so regular
                    // slots show the standard touch feedback over the avatar.
                    TypedValue outValue = new TypedValue();
                    ClientSingleton.getApplicationContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                    llAvatar.setForeground(ContextCompat.getDrawable(ClientSingleton.getApplicationContext(), outValue.resourceId));
                }
            }
        }

    }

    private void removeListeners() {
        alAvatar0.setOnClickListener(null);
        alAvatar1.setOnClickListener(null);
        alAvatar2.setOnClickListener(null);

        tvUserName0.setOnClickListener(null);
        tvUserName1.setOnClickListener(null);
        tvUserName2.setOnClickListener(null);

        alAvatar0.setOnLongClickListener(null);
        alAvatar1.setOnLongClickListener(null);
        alAvatar2.setOnLongClickListener(null);

        tvUserName0.setOnLongClickListener(null);
        tvUserName1.setOnLongClickListener(null);
        tvUserName2.setOnLongClickListener(null);
    }

    /**
     * Shows the regular avatar and the name in title colour, then wires a tap to call; the long
     * press is attached only for custom speed-dial entries and explicitly cleared otherwise.
     */
    private void setViewPairs(SpeedDialItem item, AvatarLabelView alAvatar, TextView tvUserName) {
        if (alAvatar.getVisibility() != View.VISIBLE) {
            alAvatar.setVisibility(View.VISIBLE);
        }

        tvUserName.setText(item.toString());
        tvUserName.setTextColor(ContextCompat.getColor(ClientSingleton.getApplicationContext(), ClientSingleton.getClassSingleton().getColorResourceId("item_title")));
        alAvatar.setObjectInfo(item.getContactInfo());

        // Both lambdas capture this item, so a rebind must replace them, which removeListeners and
        // this method do.
        alAvatar.setOnClickListener(v -> makeCall(item));
        tvUserName.setOnClickListener(v -> makeCall(item));

        if (item.isCustomSpeedDial()) {
            alAvatar.setOnLongClickListener(v -> onLongPressSpeedDial(item));
            tvUserName.setOnLongClickListener(v -> onLongPressSpeedDial(item));
        } else {
            alAvatar.setOnLongClickListener(null);
            tvUserName.setOnLongClickListener(null);
        }

    }

    /**
     * Returning true consumes the long press, so the click handler does not run on release.
     */
    private boolean onLongPressSpeedDial(SpeedDialItem item) {
        if (mListener != null) {
            mListener.onLongPressSpeedDial(item.getContactInfo());
        }
        return true;
    }

    /**
     * Does nothing without a listener; the log line and the call run inside one try, so an
     * exception from either, such as a null contact info, is logged through errorToLog and the
     * call is skipped.
     */
    private void makeCall(SpeedDialItem item) {
        if (mListener != null) {
            try {
                ClientSingleton.toLog(getClass().getSimpleName(), "onMakeSpeedDialCall speedDialItem=" + item.getContactInfo() + " getSpeedDialNumber=" + item.getSpeedDialNumber() + " isSpeedDial=" + item.getContactInfo().isSpeedDial() + " isBlf=" + item.getContactInfo().isBlf());
                mListener.onMakeSpeedDialCall(item.getContactInfo());
            } catch (Exception ex) {
                MobileApplication.errorToLog(ex);
            }
        }
    }

    public View getView() {
        return mView;
    }
}
