/*
 * Lists contacts for import, taken either from the device phone book when serviceId is null or
 * from a remote service named by serviceId. onAttach stores the host activity, onCreateView builds
 * the adapter, the optional queue button and the search watcher, and onViewCreated clears the
 * list, shows the progress overlay and starts loading. Phone-book loading gets this fragment as
 * its IContactsObserver, while service loading runs on the thread pool. Both paths deliver their
 * lists through updateContactsList. A RedirectionException from the service opens a web view at
 * the redirect location instead of showing a list.
 */
package smile.ringotel.it.fragments.fragment_contacts.importcontacts;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import smile.ringotel.it.settings.webview.WebviewActivity;
import smile.android.api.contactbook.ContactBookPhones;
import smile.android.api.contactbook.IContactsObserver;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.ContactInfoObject;
import smile.android.api.util.diffutils.MyPair;
import smile.android.api.util.recylcerview.IndexLayoutManager;
import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.IContactFragmentInteractionWithSearchListener;
import smile.util.RedirectionException;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link IContactFragmentInteractionWithSearchListener} interface.
 */
public class ContactBookImportFragment extends Fragment implements IContactsObserver, IFrameAction {

	/**
	 * Only set in onCreateView, so setProgressBarVisibility depends on the view having been
	 * created.
	 */
	private RelativeLayout rlProgressBar;
	private RecyclerView recyclerView;
	/**
	 * Null selects the phone book. Non-null selects the service, and it also changes how
	 * updateContactsList and the search watcher behave.
	 */
	private String serviceId = null;
	/**
	 * Only passed on to the web view opened on a redirection.
	 */
	private String title = null;

	private ContactsBookRecyclerViewAdapter contactsRecyclerViewAdapter;
	private IContactFragmentInteractionWithSearchListener mListener;
	private IndexLayoutManager mIndexLayoutManager;
	private ContactBookImportActivity context;
	private FloatingActionButton fabC;
	private boolean withDownLoad;

	public RecyclerView getRecyclerView() {
		return recyclerView;
	}

	/**
	 * The title is stored only when serviceId is non-null, so phone-book instances always have a
	 * null title.
	 */
	public static ContactBookImportFragment newInstance(final String serviceId, String title, boolean withDownLoad) {
		ContactBookImportFragment fragment = new ContactBookImportFragment();
		Bundle args = new Bundle();
		if (serviceId != null) {
			args.putString("serviceId", serviceId);
			args.putString("title", title);
		}
		args.putBoolean("withDownLoad", withDownLoad);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public ContactBookImportFragment() {
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {

			serviceId = getArguments().getString("serviceId");
			title = getArguments().getString("title");
		}
		withDownLoad = getArguments().getBoolean("withDownLoad");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		ClientSingleton.toLog(getClass().getSimpleName(), "onCreateView");
		View view = inflater.inflate(R.layout.fragment_import_contacts_list, container, false);

		recyclerView = view.findViewById(R.id.contactsrecyclerC);
		// Uses the context stored in onAttach, which runs before onCreateView.
		recyclerView.setLayoutManager(new MyLinearLayoutManager(context));
		// Any setup exception is only printed, so fields assigned after the failing step stay
		// null.
		try {
			contactsRecyclerViewAdapter = new ContactsBookRecyclerViewAdapter(this, mListener);
			recyclerView.setAdapter(contactsRecyclerViewAdapter);
			fabC = view.findViewById(R.id.fabC);
			// Without download the button stays hidden. Otherwise a click switches the activity
			// and adapter to MULTI_SELECTION and hides the button until setSelectionMode()
			// restores SINGLE_SELECTION.
			if (!withDownLoad) {
				view.findViewById(R.id.fabC).setVisibility(View.GONE);
			} else {
				Bitmap bitmap = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_queue"));
				fabC.setImageBitmap(bitmap);
				fabC.setOnClickListener(view1 -> {
					context.setCurrentViewMode(ContactBookImportActivity.MULTI_SELECTION);
					contactsRecyclerViewAdapter.setSelectionMode(ContactBookImportActivity.MULTI_SELECTION);
					fabC.hide();
				});
			}
			// The search field belongs to the activity's layout, not to this fragment's view.
			EditText etSearch = context.findViewById(R.id.etSearch);
			etSearch.addTextChangedListener(new SearchTextWatcher());
			etSearch.setTextColor(getActivity().getResources().getColor(ClientSingleton.getClassSingleton().getColorResourceId("textColor")));

			mIndexLayoutManager = view.findViewById(R.id.index_layout);
			mIndexLayoutManager.attach(recyclerView);
			rlProgressBar = view.findViewById(R.id.rlProgressBar);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		ClientSingleton.toLog(getClass().getSimpleName(), "onViewCreated");
		// Clears the list before loading and needs the adapter created in onCreateView.
		clearItems();
		ClientSingleton.toLog(getClass().getSimpleName(), "onViewCreated " + contactsRecyclerViewAdapter.getItemCount());
		setProgressBarVisibility(View.VISIBLE);
		if (serviceId == null) {
			ContactBookPhones.getContactBookPhones(getActivity(), this);
		} else {
			// Loads with an empty filter, off the main thread.
			ThreadPoolManager.getInstance().execute(this::getServiceContacts);
		}
	}

	public void getServiceContacts() {
		getServiceContacts("");
	}

	public void getServiceContacts(String filter) {
		ClientSingleton.toLog(getClass().getSimpleName(), "updateServiceContacts start serviceId " + serviceId);
		// The pair carries an optional exception and, as its second element, the contact list.
		MyPair myPair = ClientSingleton.getClassSingleton().getServiceContacts(serviceId, filter);
		ClientSingleton.toLog(getClass().getSimpleName(), "addServicesContactsToList myPair = " + myPair.hasLastException());
		if (myPair.hasLastException()) {
			Exception ex = myPair.getLastException();
			// A redirection ends the load without touching the list. Other exceptions fall
			// through, and any non-null list is still shown.
			if (ex instanceof RedirectionException) {
				showException((RedirectionException) ex);

				return;
			}
		}
		List<ContactInfo> contactsInfo = (List<ContactInfo>) myPair.getSecond();
		if (contactsInfo != null) {
			updateContactsList(new ArrayList<>(contactsInfo));
		}
	}

	private void showException(RedirectionException redirectionException) {
		ClientSingleton.toLog(getClass().getSimpleName(), "updateServiceContacts redirectionException");
		Intent intent = new Intent(context, WebviewActivity.class);
		intent.putExtra("url", redirectionException.getLocation());
		intent.putExtra("title", title);
		// The activity starts the web view, so result code 10001 comes back to the activity, not
		// to this fragment.
		context.startActivityForResult(intent, 10001);
	}


	/**
	 * Returns to SINGLE_SELECTION and shows the button again, undoing the button's click.
	 */
	public void setSelectionMode() {
		// Guards against calls made before onCreateView has built the adapter.
		if (contactsRecyclerViewAdapter != null) {
			contactsRecyclerViewAdapter.setSelectionMode(ContactBookImportActivity.SINGLE_SELECTION);
			fabC.show();
		}
	}


	public void selectAll(boolean check) {
		contactsRecyclerViewAdapter.selectAll(check);
	}


	public List<ContactInfoObject> getSelectedContacts() {
		return contactsRecyclerViewAdapter.getSelectedContacts();
	}

	@Override
	public void setListViewVisibility(boolean hide) {
		// The index bar is visible exactly when the list is visible.
		recyclerView.setVisibility(hide ? View.GONE : View.VISIBLE);
		mIndexLayoutManager.setVisibility(!hide ? View.VISIBLE : View.GONE);
	}

	@Override
	public void setProgressBarVisibility(int visibility) {
		rlProgressBar.setVisibility(visibility);
	}

	@Override
	public void setSelectedObjectsCount(int size){

	}

	@Override
	public void setSelectedContactsCount(int size) {
		context.setSelectedContactsCount(size);
	}

	public void setContacts(String searchString) {
		contactsRecyclerViewAdapter.searchInList(searchString);
	}


	@Override
	public void updateContactsList(List<ContactInfo> contacts) {
		// An empty list is ignored and the current rows stay. For the phone book, only the first
		// non-empty batch fills the adapter, and later batches only reload avatars; for example, a
		// second batch of 120 when the adapter already holds 120 rows. For a service, every result
		// replaces the list.
		Log.e(getClass().getSimpleName(), "updateContactsList=" + contacts.size() + " contactsRecyclerViewAdapter.getItemCount()=" + contactsRecyclerViewAdapter.getItemCount());
		if (contacts.isEmpty()) {
			return;
		} else if (contactsRecyclerViewAdapter.getItemCount() == 0 || serviceId != null) {
			contactsRecyclerViewAdapter.updateContactsList(new ArrayList<>(contacts));
		} else {
			contactsRecyclerViewAdapter.reloadAvatars(recyclerView);
		}
	}

	@Override
	public String wasUpdated() {
		// Always returns null.
		return null;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof IContactFragmentInteractionWithSearchListener) {
			mListener = (IContactFragmentInteractionWithSearchListener) context;
		} else {
			throw new RuntimeException(context + " must implement OnListFragmentInteractionListener");
		}
		// Throws ClassCastException if the host is not a ContactBookImportActivity, even when it
		// implements the listener interface.
		this.context = (ContactBookImportActivity) context;

	}

	public void clearItems() {
		contactsRecyclerViewAdapter.clearItems();
	}


	@Override
	public void onDetach() {
		super.onDetach();

		// Stops the static icon loading in ContactBookPhones when the fragment leaves its
		// activity.
		ContactBookPhones.setStopLoadIcon();
		mListener = null;
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		if (contactsRecyclerViewAdapter != null) {
			// The null check covers fragments destroyed before onCreateView ran.
			contactsRecyclerViewAdapter.onDestroy();
		}
	}

	/**
	 * Filters on each text change, comparing lower-cased text before and after the edit.
	 */
	class SearchTextWatcher implements TextWatcher {
		String strOld = "";

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			strOld = s.toString().toLowerCase();
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
			String str = editable.toString().toLowerCase();
			// Skips edits where both texts are blank, and case-only edits such as "Ann" to "ann",
			// since both sides are lower-cased.
			if (strOld.trim().isEmpty() && str.trim().isEmpty()) {
				return;
			} else if (strOld.equals(str)) { // не было изменений
				return;
			}

			if (editable == null) {
				str = "";
			}
			// Only a truly empty string resets the list; a single space left after deleting "a" is
			// not trimmed and is searched as " ".
			if (str.isEmpty()) {
				contactsRecyclerViewAdapter.updateContactsList();
				return;
			}
			// Each change sends a new service request with the filter. Because serviceId is
			// non-null, the returned list replaces the rows through updateContactsList.
			if (serviceId != null) {
				final String filter = str;
				ThreadPoolManager.getInstance().execute(() -> getServiceContacts(filter));
			} else {
				// The phone-book source filters the adapter's own data on the main thread.
				contactsRecyclerViewAdapter.searchInList(str);
			}
		}
	}
}
