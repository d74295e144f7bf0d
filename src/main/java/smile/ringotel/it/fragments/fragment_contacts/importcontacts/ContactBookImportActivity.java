/*
 * Hosts ContactBookImportFragment so the user can pick contacts and send them to the service.
 * onCreate builds the fragment from intent extras, starts in single-selection mode, and sets the
 * connector's exportContacts property to true when it is unset or false. setCurrentViewMode swaps
 * toolbar icons and click handlers between single and multi selection. In multi mode, llAll
 * toggles select-all on the fragment, and tvDone asks for confirmation, sends the fragment's
 * selected contacts on an event pool thread and finishes with result 20. While resumed, a
 * broadcast receiver passes updated service contact lists to the fragment, and tapping a contact
 * opens the profile viewer for a result.
 */
package smile.ringotel.it.fragments.fragment_contacts.importcontacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.activity.PermissionExtRequestCallback;
import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.ContactInfoObject;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.android.api.util.threadpool.eventexecutor.EventThreadPoolManager;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.IContactFragmentInteractionWithSearchListener;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.RingoContactProfileViewerActivity;

public class ContactBookImportActivity extends PermissionRequestActivity implements PermissionExtRequestCallback,
		IContactFragmentInteractionWithSearchListener,
		View.OnClickListener {

	/**
	 * setCurrentViewMode treats any value other than SINGLE_SELECTION as multi-selection.
	 */
	public static final int SINGLE_SELECTION = 0;
	public static final int MULTI_SELECTION = 1;
	private int currentViewMode = SINGLE_SELECTION;

	public int getCurrentViewMode() {
		return currentViewMode;
	}

	/**
	 * In single mode, ivHome is a back arrow that finishes the activity, llAll is disabled, the
	 * multi-select bar is hidden and select-all is reset. In multi mode, ivHomeMultiMode returns
	 * to single mode, ivHome shows a search icon without clicks, ivSearchButton becomes the
	 * check-all icon toggled through llAll, and tvDone is wired. Both modes reapply the status bar
	 * colour.
	 */
	public void setCurrentViewMode(int currentViewMode) {
		this.currentViewMode = currentViewMode;

		if (currentViewMode == SINGLE_SELECTION) {
				MyImageView ivHome = findViewById(R.id.ivHome);
				ivHome.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("nav_back_night")));
				ivHome.setOnClickListener(this);
				ivHome.setClickable(true);

				MyImageView ivSearchButton = findViewById(R.id.ivSearchButton);
				ivSearchButton.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("toolpad_search_night")));
			findViewById(R.id.llAll).setOnClickListener(null);
			findViewById(R.id.llAll).setClickable(false);
				if(findViewById(R.id.llMultiSelectMode).getVisibility() != View.GONE) findViewById(R.id.llMultiSelectMode).setVisibility(View.GONE);

				// Reset so the next multi-selection session starts with check-all off.
				selectAll = false;
				findViewById(R.id.tvAll).setVisibility(View.GONE);
				findViewById(R.id.llWithBackground).setBackgroundResource(0);
		}else{
			if(findViewById(R.id.llMultiSelectMode).getVisibility() != View.VISIBLE) findViewById(R.id.llMultiSelectMode).setVisibility(View.VISIBLE);
			findViewById(R.id.tvAll).setVisibility(View.VISIBLE);

			MyImageView ivHomeMultiMode = findViewById(R.id.ivHomeMultiMode);
			ivHomeMultiMode.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("nav_back_night")));
			ivHomeMultiMode.setOnClickListener(this);

			MyImageView ivHome = findViewById(R.id.ivHome);
			ivHome.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("search_darken")));
			ivHome.setOnClickListener(null);
			ivHome.setClickable(false);

			MyImageView ivSearchButton = findViewById(R.id.ivSearchButton);
			ivSearchButton.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("check_all_off")));

			findViewById(R.id.llAll).setOnClickListener(this);
			findViewById(R.id.llAll).setClickable(true);

				if(findViewById(R.id.llMultiSelectMode).getVisibility() != View.VISIBLE) findViewById(R.id.llMultiSelectMode).setVisibility(View.VISIBLE);
				TextView tvSelectedCount = (TextView) findViewById(R.id.tvSelectedCount);
				// Stays blank until the first count arrives through setSelectedContactsCount.
				tvSelectedCount.setText("");
			findViewById(R.id.tvDone).setOnClickListener(this);
			findViewById(R.id.llWithBackground).setBackgroundResource(R.drawable.search_button_grdn);
		}
		setStatusBarColor(true);
	}

	private ContactsBroadcastReceiver contactsBroadcastReceiver;
	private ContactBookImportFragment contactBookImportFragment;
	/**
	 * Select-all toggle state, flipped by each llAll click.
	 */
	private boolean selectAll;
	/**
	 * Read from the withDownLoad extra (default true) and forwarded to the fragment and the
	 * profile viewer.
	 */
	private boolean withDownLoad;


	/**
	 * Shows the count in parentheses; for example, 3 becomes "(3)".
	 */
	public void setSelectedContactsCount(int count) {
		String s = "(" + count + ")";
		TextView tvSelectedCount = (TextView) findViewById(R.id.tvSelectedCount);
		tvSelectedCount.setText(s);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.importcontactsactivity);
		setPermissionExtRequestCallback(this);
		try {
			withDownLoad = getIntent().getBooleanExtra("withDownLoad", true);
			String serviceId = getIntent().getStringExtra("serviceId");
			String title = getIntent().getStringExtra("title");
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			contactBookImportFragment = ContactBookImportFragment.newInstance(serviceId, title, withDownLoad);
			transaction.replace(R.id.container_body, contactBookImportFragment);
			// commitAllowingStateLoss lets the transaction proceed even if the activity state was
			// already saved.
			transaction.commitAllowingStateLoss();
		}catch (RuntimeException ex){
			ex.printStackTrace();
		}
		// Runs after setContentView so the findViewById calls in setCurrentViewMode find their
		// views.
		setCurrentViewMode(SINGLE_SELECTION);

		EditText etSearch = (EditText) findViewById(R.id.etSearch);
		// The Done action clears the search text, hides the keyboard and drops focus; returning
		// false leaves the default editor handling in place.
		etSearch.setOnEditorActionListener((v, actionId, event) -> {
			boolean handled = false;
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				etSearch.setText("");
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
				etSearch.clearFocus();
			}
			return handled;
		});

		Log.e(this.getClass().getSimpleName(), "ServiceManager.EXPORT_CONTACTS="+ ClientSingleton.getClassSingleton().getClientConnector().getProperty("exportContacts"));
		// The property is cast to a boolean, and a null or false value leads to setting it to
		// true.
		if(ClientSingleton.getClassSingleton().getClientConnector().getProperty("exportContacts")==null || !(boolean)ClientSingleton.getClassSingleton().getClientConnector().getProperty("exportContacts")) {
			try {
				ClientSingleton.getClassSingleton().getClientConnector().setProperty("exportContacts", true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Keeps the soft keyboard hidden when the window opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		// The receiver is registered here and unregistered in onPause, so broadcasts arrive only
		// while the activity is in the foreground.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.PUSH_CALL_DISCONNECTED);
		filter.addAction(IntentConstants.SERVICE_CONTACT_LIST_UPDATED);
		contactsBroadcastReceiver = new ContactsBroadcastReceiver();
		// From API 33 (TIRAMISU) registration takes an explicit export flag, and this receiver is
		// registered as exported.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
			registerReceiver(contactsBroadcastReceiver, filter, RECEIVER_EXPORTED);
		}else{
			registerReceiver(contactsBroadcastReceiver, filter);
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		this.unregisterReceiver(this.contactsBroadcastReceiver);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(findViewById(R.id.etSearch).getWindowToken(), 0);
	}

	@Override
	public void onDestroy() {
		// Clears the fragment's items before the activity is destroyed.
		contactBookImportFragment.clearItems();
		super.onDestroy();
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(this.getClass().getSimpleName(), "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		// For 10001, an OK result reloads the service contacts, and any other result hides the
		// progress bar after 2000 ms. For 10001 and 10004 (the profile viewer), any result code
		// other than 19 is passed on and the activity finishes; for example, 19 keeps it open.
		switch (requestCode) {
			case 10001:
				if (resultCode == RESULT_OK) {
					contactBookImportFragment.getServiceContacts();
				} else {
					new Handler(Looper.getMainLooper()).postDelayed(() -> contactBookImportFragment.setProgressBarVisibility(View.GONE), 2000);
				}
				if (resultCode != 19) {
					this.setResult(resultCode, data);
					this.finish();
				}
				break;
			case 10004:
				if (resultCode != 19) {
					this.setResult(resultCode, data);
					this.finish();
				}
		}
	}

	@Override
	public void onContactItemInteraction(ContactInfo item, boolean large) {
		// The contact is handed over through the application-level parcel holder rather than
		// intent extras.
		MobileApplication.getInstance().setObjectParsel(item);
		Intent ringoContactProfileViewerActivity = new Intent(this, RingoContactProfileViewerActivity.class);
		ringoContactProfileViewerActivity.putExtra("isImportViewMode", true);
		ringoContactProfileViewerActivity.putExtra("withDownLoad", withDownLoad);
		startActivityForResult(ringoContactProfileViewerActivity, 10004);
	}

	@Override
	public void onListLongClickFragmentInteraction(ContactInfo item) {

	}

	@Override
	public void onMakeCallInteraction(String phone) {

	}

	@Override
	public void loadContactBook() {

	}

	@Override
	public void addExternalContact() {

	}

	@Override
	public void makeExternalCall() {

	}

	@Override
	public void contactBookImportAction(ContactInfoObject item) {

	}

	@Override
	public void callContactsGroupAction(ContactInfoObject contactInfoObject) {

	}

	@Override
	public void onInviteContact() {

	}

	class ContactsBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Constants.IMAGE_LOAD.equals(action)) {
				finish();
			}
			if (IntentConstants.SERVICE_CONTACT_LIST_UPDATED.equals(action)) {
				List contactInfos;
				try {
					// The list comes from ClientSingleton's shared parcel slot; any exception is
					// swallowed, and the fragment keeps its current list.
					contactInfos = (List) ClientSingleton.getClassSingleton().getObjectParsel();
					contactBookImportFragment.updateContactsList(contactInfos);
				} catch (Exception ex) {
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ivHome:
				finish();
				break;
			case R.id.ivHomeMultiMode:
				setCurrentViewMode(SINGLE_SELECTION);
				break;
			case R.id.llAll:
				// Each click flips the flag, forwards it to the fragment and swaps the check-all
				// icon to match.
				selectAll = !selectAll;
				contactBookImportFragment.selectAll(selectAll);
				((ImageView) findViewById(R.id.ivSearchButton)).setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId(selectAll?"check_all_on":"check_all_off")));

				break;
			case R.id.tvDone:
				// The "$" in the message string is replaced by the app name.
				String message = getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_upload_all_contacts")).replace("$",
						getString(ClientSingleton.getClassSingleton().getStringResourceId("app_name")));
				AlertDialog dialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).setTitle(ClientSingleton.APPLICATION_NAME).setMessage(message)
						.setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("no")), (dialog1, which) -> {
						})
						.setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("yes")), (dialog1, which) -> {
							// The sending runs on the event pool thread; setProgressBarVisibility
							// moves to the UI thread itself, so it can be called from here.
							EventThreadPoolManager.getInstance().execute(() -> {
								setProgressBarVisibility(View.VISIBLE);
								List<ContactInfoObject> selectedContacts = contactBookImportFragment.getSelectedContacts();
								List<ContactInfo> contactInfos = new ArrayList<>();
								// Converts each selection to a ContactInfo with a 20 ms pause per
								// contact; for example, 50 contacts add about one second.
								for (ContactInfoObject contactInfoObject : selectedContacts) {
									contactInfos.add(contactInfoObject.getContactInfo());
									try {
										Thread.sleep(20L);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								// Nothing is sent for an empty selection, but the activity still
								// finishes with result 20.
								if (!contactInfos.isEmpty()) {
									SendRequest.sendContacts(this, contactInfos);
								}
								setProgressBarVisibility(View.GONE);

								setResult(20);
								finish();
							});
						}).create();

				dialog.show();
				break;
		}
	}

	public void preventClicks(View view) {

	}

	/**
	 * Runs the visibility change on the UI thread through TimerExecutor, so any thread may call
	 * it.
	 */
	private void setProgressBarVisibility(final int visibility) {
		TimerExecutor.getInstance().runOnUiThread(() -> {
			RelativeLayout relativeLayout = ContactBookImportActivity.this.findViewById(R.id.mainProgressBar);
			relativeLayout.setVisibility(visibility);
		});
	}

	@Override
	public String getInputText() {
		EditText etSearch = (EditText) findViewById(R.id.etSearch);
		return etSearch.getText().toString();
	}

}
