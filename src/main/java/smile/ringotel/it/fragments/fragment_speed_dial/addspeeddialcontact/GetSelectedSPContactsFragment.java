/*
 * Shows the speed-dial picker's searchable contact list together with a row for saving a typed
 * number. onAttach takes the host as OnAddContactListener, and onCreateView builds the list with a
 * GetSelectedContactsAdapter wired to that listener, then starts an empty speed-dial load. The
 * host drives searching through setContacts and the second-line methods. A tap on the second line
 * sends its shown text back to the host as a new number.
 */
package smile.ringotel.it.fragments.fragment_speed_dial.addspeeddialcontact;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import smile.MainActivity;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.recylcerview.IndexLayoutManager;
import smile.android.api.util.scrollrecyclerlistview.ObservableRecyclerView;
import smile.ringotel.it.R;

public class GetSelectedSPContactsFragment extends Fragment {

    /**
     * Set in onAttach only when the host implements the interface, otherwise null; it is passed to
     * the adapter in onCreateView, which the fragment lifecycle runs after onAttach.
     */
    private OnAddContactListener mListener;

    private ObservableRecyclerView recyclerView;
    private GetSelectedContactsAdapter addToChatAdapter;
    private Activity activity;
    private TextView tvSecondLineName;
    private View mView;

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public static GetSelectedSPContactsFragment newInstance() {
        return new GetSelectedSPContactsFragment();
    }

    @Override
    public void onCreate(Bundle svInstState) {
        super.onCreate(svInstState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.getsel_contacts_fragment_list, container, false);

        recyclerView = mView.findViewById(R.id.recyclerview);
        // The activity stored in onAttach serves as the layout manager's context.
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setThumbColor(getResources().getColor(R.color.colorPrimary));
        recyclerView.setPopupBgColor(getResources().getColor(R.color.colorPrimary));
        recyclerView.setPopupTextColor(getResources().getColor(R.color.listsColor));

        addToChatAdapter = new GetSelectedContactsAdapter(mListener);
        recyclerView.setAdapter(addToChatAdapter);
        IndexLayoutManager indexLayout = mView.findViewById(R.id.index_layout);
        indexLayout.attach(recyclerView);

        // The first load uses FILTER_SPEED_DIAL with an empty query. Later searches use it too.
        addToChatAdapter.setContacts(MainActivity.FILTER_SPEED_DIAL);

        MyImageView secondLinePhoto = mView.findViewById(R.id.ivSecondLineImage);
        secondLinePhoto.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getDefaultExtPhoneImage());
        secondLinePhoto.setVisibility(View.VISIBLE);

        ((TextView) mView.findViewById(R.id.tvSecondLiteTitle)).setText(ClientSingleton.getClassSingleton().getStringResourceId("speed_dial_new_number"));

        ((LinearLayout) mView.findViewById(R.id.llSecondLineEdit)).removeView(mView.findViewById(R.id.etSecondLineName));

        tvSecondLineName = new TextView(getContext());
        tvSecondLineName.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        tvSecondLineName.setTextColor(ContextCompat.getColor(getContext(), R.color.textColor));
        tvSecondLineName.setTextSize(16);
        tvSecondLineName.setPadding(25, 0, 15, 0);

        ((LinearLayout) mView.findViewById(R.id.llSecondLineEdit)).addView(tvSecondLineName, 1);

        MyImageView secondLineAction = mView.findViewById(R.id.ivSecondLineAction);
        secondLineAction.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().
                getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("dark_chevron_right")));

        // Resolves the theme's selectable background and sets it as the row's foreground for touch
        // feedback.
        TypedValue outValue = new TypedValue();
        ClientSingleton.getApplicationContext().getTheme().
                resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

        mView.findViewById(R.id.llSecondLineEdit).setForeground(ContextCompat.getDrawable(ClientSingleton.getApplicationContext(), outValue.resourceId));

        // Sends the shown query text to the host, which ignores empty text and otherwise opens the
        // add-number dialog.
        mView.findViewById(R.id.llSecondLineEdit).setOnClickListener(v -> {
            mListener.onAddNewContact(tvSecondLineName.getText().toString());
        });

        return mView;
    }

    /**
     * This and the next two methods use mView or tvSecondLineName, so they work only after
     * onCreateView has run.
     */
    public void setSecondLineVisibility(int visibility) {
        mView.findViewById(R.id.llSecondLine).setVisibility(visibility);
    }

    public int getSecondLineVisibility() {
        return mView.findViewById(R.id.llSecondLine).getVisibility();
    }

    public void setSecondLineText(String secondLineText) {
        tvSecondLineName.setText(secondLineText);
    }

    /**
     * Searches through the adapter's debounced stream, always with FILTER_SPEED_DIAL.
     */
    public void setContacts(String filerName) {
        addToChatAdapter.setContacts(filerName, MainActivity.FILTER_SPEED_DIAL);
    }

    public GetSelectedContactsAdapter getAddToChatAdapter() {
        return addToChatAdapter;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnAddContactListener) {
            mListener = (OnAddContactListener) context;
            activity = (Activity) context;
        }
    }

    /**
     * Only the fragment's own reference is cleared; the adapter keeps the listener it received at
     * construction.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

}
