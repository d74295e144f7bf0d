/*
 * Shows the contact list for deletion inside DeleteContactsActivity and carries selection state
 * between that activity and a DeleteContactsRecyclerViewAdapter. The adapter is created in
 * onCreateView with this fragment as its callback target and loaded in onViewCreated. The activity
 * queries it through selectAll and getSelectedContacts, and count changes come back through the
 * IFrameAction methods, which forward them to the activity's header. The activity's search field
 * drives filtering through SearchTextWatcher. onAttach has to run first, because it stores the
 * host that onCreateView and the callbacks use.
 */
package smile.ringotel.it.fragments.fragment_contacts.deletecontacts;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.ContactInfoObject;
import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.OnListFragmentInteractionListener;
import smile.ringotel.it.fragments.fragment_contacts.importcontacts.IFrameAction;

public class DeleteContactsFragment extends Fragment implements IFrameAction
{
    /**
     * The host activity, set in onAttach; it is used to reach the activity's views and its count
     * display.
     */
    private DeleteContactsActivity context;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private DeleteContactsRecyclerViewAdapter deleteContactsRecyclerViewAdapter;

    public DeleteContactsFragment()
    {
        // Required empty public constructor
    }

    public RecyclerView getRecyclerView()
    {
        return recyclerView;
    }

    /**
     * Creates the fragment with an empty arguments bundle, so no state is passed in.
     */
    public static DeleteContactsFragment newInstance()
    {
        final DeleteContactsFragment fragment = new DeleteContactsFragment();
        final Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Reuses the calls-tab layout, so views that do not belong on this screen are hidden
        // below.
        final View view = inflater.inflate(R.layout.fragment_tab_calls, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        // context is already set here, because onAttach runs before onCreateView.
        recyclerView.setLayoutManager(new MyLinearLayoutManager(context));
        recyclerView.setHasFixedSize(true);

        try
        {
            deleteContactsRecyclerViewAdapter = new DeleteContactsRecyclerViewAdapter(this);
            recyclerView.setAdapter(deleteContactsRecyclerViewAdapter);

            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

            FloatingActionButton fabKeyPad = (FloatingActionButton) view.findViewById(R.id.fabKeyPad);
            if (fabKeyPad != null)
            {
                fabKeyPad.setVisibility(View.GONE);
            }

            // The search field belongs to the activity's layout, not this fragment's, so it is
            // found through the host.
            final EditText editTextSearch = (EditText) context.findViewById(R.id.etSearch);
            editTextSearch.addTextChangedListener(new SearchTextWatcher());
            editTextSearch.setTextColor(getActivity().getResources().getColor(ClientSingleton.getClassSingleton().getColorResourceId("textColor")));

            view.findViewById(R.id.keyboard).setVisibility(View.GONE);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        // Shows the spinner before the adapter starts loading the list.
        setProgressBarVisibility(View.VISIBLE);
        deleteContactsRecyclerViewAdapter.updateList();
    }

    public void selectAll(boolean isSelectAll)
    {
        deleteContactsRecyclerViewAdapter.selectAll(isSelectAll);
    }

    public List<ContactInfoObject> getSelectedContacts()
    {
        return deleteContactsRecyclerViewAdapter.getSelectedContacts();
    }

    /**
     * The meaning is inverted: true hides the list (GONE), and false shows it.
     */
    @Override
    public void setListViewVisibility(final boolean visibility)
    {
        recyclerView.setVisibility(visibility ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setProgressBarVisibility(final int value)
    {
        if (progressBar != null)
        {
            progressBar.setVisibility(value);
        }
    }

    /**
     * setSelectedContactsCount and setSelectedObjectsCount both update the same activity title.
     */
    @Override
    public void setSelectedContactsCount(int count)
    {
        context.setSelectedContactsCount(count);
    }

    @Override
    public String wasUpdated()
    {
        return context.wasUpdated();
    }

    @Override
    public void setSelectedObjectsCount(int selectedCount)
    {
        context.setSelectedContactsCount(selectedCount);
    }

    public void setContacts(String str)
    {
        deleteContactsRecyclerViewAdapter.searchInList(str);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Hosts that do not implement OnListFragmentInteractionListener are rejected with a
        // RuntimeException. A host that does is then cast to DeleteContactsActivity.
        if (context instanceof OnListFragmentInteractionListener)
        {
            this.context = (DeleteContactsActivity) context;
        } else
        {
            throw new RuntimeException(context + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    class SearchTextWatcher implements TextWatcher
    {
        /**
         * Lowercased text from before the latest edit, compared in afterTextChanged.
         */
        String oldStr = "";

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
            oldStr = s.toString().toLowerCase();
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            // Nothing is searched when the text is blank both before and after the edit, or when
            // the lowercased text did not change. For example, "Ann" to "ann" and " " to "" are
            // both skipped. "a" to " " still searches for " ".
            String str = s.toString().toLowerCase();

            if ((oldStr.trim().isEmpty() && str.trim().isEmpty()) || oldStr.equals(str))
                return;

            if (s == null)
            {
                str = "";
            }

            // Clearing the field restores the full list through refreshList. Any other text is
            // passed lowercased to searchInList.
            if (str.isEmpty())
            {
                deleteContactsRecyclerViewAdapter.refreshList();
            }
            else
            {
                deleteContactsRecyclerViewAdapter.searchInList(str);
            }
        }
    }
}
