/*
 * Lets the user list, add, edit, enable and delete SIP accounts by swapping four screens in one
 * container, tracked in currentFragment and shaped by the launch mode read from the intent. On
 * start it shows the list at once, then LoadSipTrunks fetches the accounts in the background and
 * stays on the list or moves to the provider chooser; in new-phone mode it jumps straight to a
 * number request. Fragment callbacks come back into displayView, and the toolbar's ok and delete
 * items pass the edited trunk map to MyAsyncTask, which saves or deletes it and then returns to
 * the list. A broadcast receiver registered in onResume and removed in onPause keeps the
 * connection-lost banner and the list in step with the client state.
 */
package smile.ringotel.it.settings.sipaccounts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import smile.MainActivity;
import smile.android.api.client.IntentConstants;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.settings.sipaccounts.fragments.EditSipAccountFragment;
import smile.ringotel.it.settings.sipaccounts.fragments.add_provider.CreateSipProviderFragment;
import smile.ringotel.it.settings.sipaccounts.fragments.add_provider.NumberRequestFragment;
import smile.ringotel.it.settings.sipaccounts.fragments.classes.ProviderHeader;
import smile.ringotel.it.settings.sipaccounts.fragments.group_trunks.CustomExpandableListAdapter;
import smile.ringotel.it.settings.sipaccounts.fragments.group_trunks.GroupTrunkFragment;

public class SipAccountsActivity extends AppCompatActivity
	implements
		GroupTrunkFragment.OnAccountEnabledFragmentInteractionListener,
		CreateSipProviderFragment.OnProviderClickListener,
		NumberRequestFragment.OnNumberRequestClickListener,
		MenuItem.OnMenuItemClickListener
{
	/**
	 * Screen ids stored in currentFragment and passed to displayView; they are compared by value,
	 * so each must stay distinct.
	 */
	private final int VIEW_SIP_ACCOUNTS = 0;
	private final int EDIT_SIP_ACCOUNTS = 1;
	private final int CREATE_SIP_ACCOUNTS = 2;
	private final int NUMBER_REQUEST_ACCOUNTS = 3;

	/**
	 * Launch modes read from the "CurrentSIPEditMode" extra; any other value, including the
	 * default 0, gives the normal mode, where back navigation returns to the account list.
	 */
	public final static int CREATE_NEW_CONNECTION_MODE = 1;
	public final static int BY_NEW_PHONE_MODE = 2;

	/**
	 * -1 matches no screen, so the first displayView call always runs; later calls whose position
	 * equals this value return early.
	 */
	private int currentFragment = -1;

	private final String TAG = "SipAccountsActivity";

	private FloatingActionButton fab;

	private AlertDialog alertDialog;
	private CreateSipProviderFragment createSipProviderFragment;
	private NumberRequestFragment numberRequestFragment;
	private GroupTrunkFragment groupTrunkFragment;
	private EditSipAccountFragment editSipAccountFragment;

	private MenuItem okItem;
	private MenuItem deleteItem;

	private final Handler mHandler = new Handler();
	private RelativeLayout rlProgressBar;
	private TextView tvConnectionLost;
	private StateBroadcastReceiver stateBroadcastReceiver;

	/**
	 * Replaced by LoadSipTrunks on a background thread; back navigation reads it, and null or
	 * empty means there is no list to go back to, so the provider chooser is shown instead.
	 */
	private List trunks = new ArrayList();
	private int currentMode = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sip_account_activity);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		tvConnectionLost = findViewById(R.id.tvConnectionLost);

		// A null user or a user state of 0 counts as offline; the banner, the add button and the
		// ok/delete items all use this same test.
		ContactInfo user = null;
		try
		{
			user = ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false);
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		currentMode = getIntent().getIntExtra("CurrentSIPEditMode", VIEW_SIP_ACCOUNTS);

		tvConnectionLost.setVisibility((user != null && MobileApplication.getUserState() != 0) ? View.GONE : View.VISIBLE);

		fab = findViewById(R.id.fab);

		Bitmap addUserIcon = MobileApplication.getInstance().getImageCache().getSvgBitmap(
				ClientSingleton.getClassSingleton().getRawResourceId("ic_plus_white"));
		fab.setImageBitmap(addUserIcon);

		fab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Re-checked at click time because the connection may have dropped since onCreate.
				if (ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false) != null
						&& MobileApplication.getUserState() != 0){
					try
					{
						displayView(CREATE_SIP_ACCOUNTS, null);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		});

		rlProgressBar = findViewById(R.id.progressBar);
		// The list is shown first so the container is not empty while the load runs; LoadSipTrunks
		// may switch to another screen once the accounts arrive.
		displayView(VIEW_SIP_ACCOUNTS, new HashMap());
		new LoadSipTrunks().execute();
		ClientSingleton.getClassSingleton().setStatusBarColor(this, MainActivity.statusBarColor,
				ClientSingleton.IS_DARK_THEME);
		// Phones are locked to portrait; onResume repeats this.
		if (!ClientSingleton.getClassSingleton().getImageCache().isTablet()){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	public void onResume()
	{
		if (!ClientSingleton.getClassSingleton().getImageCache().isTablet()){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// A new receiver is made on each resume and unregistered in onPause, so each registration
		// is paired with one pause.
		initReceiver();
		super.onResume();
	}

	@Override
	public void onPause()
	{
		if (stateBroadcastReceiver != null)
			unregisterReceiver(stateBroadcastReceiver);

		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		ImageCache imageCache = MobileApplication.getInstance().getImageCache();
		getMenuInflater().inflate(R.menu.sip_account_menu, menu);
		// The items are kept in fields because displayView toggles them. displayView may run
		// before the menu exists, which is why it null-checks okItem, and the visibility set below
		// catches the menu up with the screen already shown.
		okItem = menu.findItem(R.id.action_ok);
		Bitmap okBitmap =
				imageCache.getSvgBitmap((!ClientSingleton.IS_DARK_THEME) ?
						ClientSingleton.getClassSingleton().getRawResourceId("nav_done") :
						ClientSingleton.getClassSingleton().getRawResourceId("nav_done_night"), false);
		okItem.setIcon(new BitmapDrawable(getResources(), okBitmap));
		okItem.setOnMenuItemClickListener(this);

		deleteItem = menu.findItem(R.id.action_delete);
		Bitmap deleteBitmap =
				imageCache.getSvgBitmap((!ClientSingleton.IS_DARK_THEME) ?
						ClientSingleton.getClassSingleton().getRawResourceId("delete") :
						ClientSingleton.getClassSingleton().getRawResourceId("delete_night"), false);
		deleteItem.setIcon(new BitmapDrawable(getResources(), deleteBitmap));
		deleteItem.setOnMenuItemClickListener(this);

		if (currentFragment == EDIT_SIP_ACCOUNTS){
			okItem.setVisible(true);
			deleteItem.setVisible(true);
		}else{
			okItem.setVisible(false);
			deleteItem.setVisible(false);
		}
		return true;
	}

	/**
	 * Only the number-request screen reads the provider header, so other screens pass null.
	 */
	public void displayView(int position, Map trunk)
	{
		displayView(position, trunk, null);
	}

	/**
	 * Shows the fragment for the given position; does nothing if it is already shown.
	 *
	 * @param position
	 * @param trunk
	 * @param providerHeader
	 */
	public void displayView(int position, Map trunk, ProviderHeader providerHeader)
	{
		ClientSingleton.toLog(TAG, "displayView position=" + position);
		// The check ignores the arguments, so a repeat call for the screen already shown does not
		// hand the edit fragment a new trunk.
		if (currentFragment == position) return;

		currentFragment = position;

		ClientSingleton.toLog(TAG, "displayView currentFragment=" + currentFragment + " trunk keys=" + (trunk != null ? trunk.keySet() : null));

		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

		switch (position)
		{
			case VIEW_SIP_ACCOUNTS:
				ClientSingleton.toLog(TAG, "displayView VIEW_SIP_ACCOUNTS");
				if (groupTrunkFragment == null)
				{
					groupTrunkFragment = GroupTrunkFragment.newInstance();
				} else
				{
					// A reused list fragment is refreshed after five seconds on the main thread
					// rather than right away.
					new Handler(Looper.getMainLooper()).postDelayed(() -> groupTrunkFragment.updateTrunks(), 5000);
				}

				((TextView) findViewById(R.id.tvUserName))
						.setText(getString(ClientSingleton.getClassSingleton().getStringResourceId("drawer_sip_accounts")));

				showFab();

				if (okItem != null)
				{
					okItem.setVisible(false);
					deleteItem.setVisible(false);
				}
				// Hides the soft keyboard, which may still be open from the edit form.
				downKey();

				fragmentTransaction.replace(R.id.container_body, groupTrunkFragment);
				fragmentTransaction.commitAllowingStateLoss();
				// Cleared so the next edit builds a new fragment; the ok and delete handlers read
				// this field.
				editSipAccountFragment = null;

				break;

			case EDIT_SIP_ACCOUNTS:
				if (editSipAccountFragment == null)
				{
					editSipAccountFragment = EditSipAccountFragment.newInstance();
				}
				// The trunk must be non-null here because isEmpty is called on it; an empty map
				// means a new account, so the title reads "create" and delete stays hidden.
				editSipAccountFragment.setTrunk(trunk);

				((TextView) findViewById(R.id.tvUserName)).setText(getString(
						(trunk.isEmpty()) ?
								ClientSingleton.getClassSingleton().getStringResourceId("create_sip_accounts") :
								ClientSingleton.getClassSingleton().getStringResourceId("edit_sip_accounts")));

				fab.hide();

				if (okItem != null)
				{
					okItem.setVisible(true);
					if (!trunk.isEmpty()) deleteItem.setVisible(true);
				}

				fragmentTransaction.replace(R.id.container_body, editSipAccountFragment);
				fragmentTransaction.commitAllowingStateLoss();

				break;

			// The title depends on the launch mode: the connection-creation mode gets its own
			// heading, every other mode gets the plain create title.
			case CREATE_SIP_ACCOUNTS:
				if (createSipProviderFragment == null)
				{
					createSipProviderFragment = CreateSipProviderFragment.newInstance();
				}
				((TextView) findViewById(R.id.tvUserName)).setText(getString((currentMode == CREATE_NEW_CONNECTION_MODE) ?
						ClientSingleton.getClassSingleton().getStringResourceId("create_sip_connect_b") :
						ClientSingleton.getClassSingleton().getStringResourceId("create_sip_accounts")));

				if (okItem != null)
				{
					okItem.setVisible(false);
					deleteItem.setVisible(false);
				}

				downKey();

				fab.hide();

				fragmentTransaction.replace(R.id.container_body, createSipProviderFragment);
				fragmentTransaction.commitAllowingStateLoss();
				editSipAccountFragment = null;

				break;

			// providerHeader must be non-null here, since its toString becomes the title.
			case NUMBER_REQUEST_ACCOUNTS:
				// A new fragment is built for each call, so it always holds the header shown in
				// the title.
				numberRequestFragment = NumberRequestFragment.newInstance(providerHeader);
				((TextView) findViewById(R.id.tvUserName)).setText(providerHeader.toString());

				fab.hide();

				if (okItem != null)
				{
					okItem.setVisible(false);
					deleteItem.setVisible(false);
				}

				fragmentTransaction.replace(R.id.container_body, numberRequestFragment);
				fragmentTransaction.commitAllowingStateLoss();

				break;

			default:
				break;
		}
	}

	private void showFab()
	{
		// In both special launch modes the add button is hidden, because those flows only create
		// one connection.
		if (fab.isShown() || currentMode == CREATE_NEW_CONNECTION_MODE || currentMode == BY_NEW_PHONE_MODE){
			fab.hide();
		}else{
			fab.show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		ClientSingleton.toLog(TAG, "onOptionsItemSelected id=" + id + " currentFragment=" + currentFragment + " currentMode=" + currentMode);
		if (id == android.R.id.home)
		{
			ClientSingleton.toLog(TAG, "onOptionsItemSelected currentFragment=" + currentFragment);
			// Home navigation per mode. New-phone closes the activity; connection-creation goes
			// back to the chooser, then closes. In normal mode with no accounts, edit and number
			// request lead to the chooser and the chooser closes; with accounts, number request
			// leads to the chooser and any other screen to the list.
			if (currentMode == BY_NEW_PHONE_MODE)
			{
				finish();
			} else if (currentMode == CREATE_NEW_CONNECTION_MODE)
			{
				if (currentFragment != CREATE_SIP_ACCOUNTS){
					displayView(CREATE_SIP_ACCOUNTS, null);
				} else
				{
					finish();
				}
			} else
			{
				if (currentFragment != VIEW_SIP_ACCOUNTS){
					try
					{
						if (trunks == null || trunks.isEmpty()){
							if (currentFragment == CREATE_SIP_ACCOUNTS){
								finish();
							}else if (currentFragment == EDIT_SIP_ACCOUNTS){
								displayView(CREATE_SIP_ACCOUNTS, null);
							}else if (currentFragment == NUMBER_REQUEST_ACCOUNTS){
								displayView(CREATE_SIP_ACCOUNTS, null);
							}
						} else {
							if (currentFragment == NUMBER_REQUEST_ACCOUNTS)
							{
								try
								{
									displayView(CREATE_SIP_ACCOUNTS, null);
								} catch (Exception e)
								{
									e.printStackTrace();
								}
							} else {
								displayView(VIEW_SIP_ACCOUNTS, null);
							}
						}
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				} else {
					finish();
				}
			}
		}
		// Every item is reported as handled, including ids not tested above.
		return true;
	}

	@Override
	public void onBackPressed()
	{
		// Back follows home navigation, except that in normal mode the chooser screen closes the
		// activity even when accounts exist.
		if (currentMode == BY_NEW_PHONE_MODE)
		{
			super.onBackPressed();
		} else if (currentMode == CREATE_NEW_CONNECTION_MODE)
		{
			if (currentFragment != CREATE_SIP_ACCOUNTS){
				displayView(CREATE_SIP_ACCOUNTS, null);
			} else {
				super.onBackPressed();
			}
		} else
		{
			if (currentFragment == CREATE_SIP_ACCOUNTS){
				super.onBackPressed();
			} else {
				if (currentFragment != VIEW_SIP_ACCOUNTS){
					try
					{
						if (trunks == null || trunks.isEmpty()){
							if (currentFragment == CREATE_SIP_ACCOUNTS){
								super.onBackPressed();
							}else {
								displayView(CREATE_SIP_ACCOUNTS, null);
							}
						} else {
							displayView(VIEW_SIP_ACCOUNTS, null);
						}
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				} else {
					super.onBackPressed();
				}
			}
		}
	}

	@Override
	public void onAccountEnabledFragmentInteractionListener(final Map trunk, boolean isEnabled,
	                                                        CustomExpandableListAdapter.ViewHolder trunkHolder)
	{
		// The server call runs on a pool thread. The holder is refreshed from the map's "state"
		// value 200 ms later on the main thread, after success or failure alike, so that value
		// must be an Integer.
		ThreadPoolManager.getInstance().execute(() -> {
			try
			{
				ClientSingleton.getClassSingleton().getClientConnector()
						.setSIPAccountState((String) trunk.get("oid"), (isEnabled) ? 1 : 0);
			} catch (Exception e)
			{
				// On failure the map's state becomes -2 for the row to show, an alert explains the
				// cause, and the server is asked to disable the account.
				trunk.put("state", -2);
				// The exception message text picks the alert: "ServiceNotAvailable" gets its own
				// wording, anything else the generic SIP warning.
				if ("ServiceNotAvailable".equals(e.getMessage()))
					ClientSingleton.showAlert(this,
							getString(ClientSingleton.getClassSingleton().getStringResourceId("ServiceNotAvailable")),
							getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")));
				else
					ClientSingleton.showAlert(this,
							getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_warning_2")),
							getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")));

				try
				{
					ClientSingleton.getClassSingleton().getClientConnector()
							.setSIPAccountState((String) trunk.get("oid"), 0);
				} catch (Exception e1)
				{
					e1.printStackTrace();
				}
				e.printStackTrace();
			}
			new Handler(getMainLooper()).postDelayed(() -> trunkHolder.setState((Integer) trunk.get("state")), 200);
		});
	}

	@Override
	public void onAccountEditFragmentInteractionListener(Map trunk)
	{
		try
		{
			displayView(EDIT_SIP_ACCOUNTS, trunk);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		// Taps are ignored while offline. Returning false leaves the item to
		// onOptionsItemSelected, which acts only on the home id.
		if (MobileApplication.getUserState() == 0) return false;

		int id = item.getItemId();
		if (id == R.id.action_ok)
		{
			try
			{
				// editSipAccountFragment is set only while the edit screen is shown, the only
				// screen where these items are visible.
				Map trunk = editSipAccountFragment.getTrunk();
				Log.d("SipAccountsActivity", "onMenuItemClick send trunk to registration name="
						+ (trunk != null ? trunk.get("name") : null));
				// A missing or empty name does nothing; a name without a domain shows a warning;
				// both present start the save.
				if (trunk != null && trunk.get("name") != null && trunk.get("name").toString().length() != 0)
				{
					if (trunk.get("domain") != null && !trunk.get("domain").toString().isEmpty())
					{
						// The Boolean argument selects the task's branch: true saves the trunk.
						new MyAsyncTask().execute(trunk, true);
					} else
					{
						ClientSingleton.showAlert(this,
								getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_warning_1")),
								getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")));
					}
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		} else if (id == R.id.action_delete)
		{
			try
			{
				Map trunk = editSipAccountFragment.getTrunk();
				// false selects deletion by the trunk's "oid".
				if (trunk != null) new MyAsyncTask().execute(trunk, false);
			} catch (RuntimeException re)
			{
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Only a focused view carries the window token needed to close the keyboard; with no focus
	 * nothing happens.
	 */
	private void downKey()
	{
		View view = SipAccountsActivity.this.getCurrentFocus();
		if (view != null)
		{
			InputMethodManager imm = (InputMethodManager) SipAccountsActivity.this.getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	@Override
	public void onProviderClickListener(ProviderHeader providerHeader)
	{
		// A provider id of "-1" opens an empty edit form for manual entry; any other provider
		// leads to its number request.
		if (providerHeader.id.equals("-1")){
			try
			{
				displayView(EDIT_SIP_ACCOUNTS, new HashMap());
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			return;
		}
		try
		{
			displayView(NUMBER_REQUEST_ACCOUNTS, new HashMap(), providerHeader);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onCloseClickListener()
	{
		try
		{
			// A fresh empty map is passed, but the list screen does not read it.
			displayView(VIEW_SIP_ACCOUNTS, new HashMap());
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Shows the progress overlay while the accounts are fetched, then picks the first screen. If
	 * the fetch throws, trunks keeps its earlier value, at first an empty list, so the chooser
	 * opens.
	 */
	class LoadSipTrunks extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... args)
		{
			try
			{
				trunks = ClientSingleton.getClassSingleton().getClientConnector().getSIPAccounts();
				ClientSingleton.toLog(TAG, "SIPS currentMode=" + currentMode + " getSIPAccounts t = " + trunks);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPreExecute()
		{
			rlProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Void v)
		{
			rlProgressBar.setVisibility(View.GONE);
			ClientSingleton.toLog(TAG, "SIPS onPostExecute=" + rlProgressBar.getVisibility());

			// New-phone mode scans the providers for one fixed id and opens its number request; if
			// none matches, the list stays on screen.
			if (currentMode == BY_NEW_PHONE_MODE)
			{
				try
				{
					List providers = ClientSingleton.getClassSingleton().getClientConnector().getProviders();
					for (int i = 0; i < providers.size(); i++)
					{
						Map map = (Map) providers.get(i);
						ProviderHeader ph = new ProviderHeader(map);
						if ("intertelecom".equals(ph.id)){
							displayView(NUMBER_REQUEST_ACCOUNTS, new HashMap(), ph);
							break;
						}
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			} else
			{
				if (trunks == null || trunks.isEmpty()){
					displayView(CREATE_SIP_ACCOUNTS, null);
				} else {
					// onCreate already showed the list, so this call usually returns early in
					// displayView.
					displayView(VIEW_SIP_ACCOUNTS, new HashMap());
				}
			}
		}
	}

	/**
	 * Takes exactly two arguments, a trunk Map and a Boolean that is true to save and false to
	 * delete. It returns 1 on success, 2 on failure and -1 for a wrong argument count.
	 */
	class MyAsyncTask extends AsyncTask<Object, Void, Integer>
	{
		int MY_ASYNC_OK = 1;
		int MY_ASYNC_ERROR = 2;

		@Override
		protected Integer doInBackground(Object... params)
		{
			if (params == null || params.length != 2) return -1;

			boolean isSetSip = ((Boolean) params[1]);
			Map trunk = (Map) params[0];
			if (isSetSip)
			{
				try
				{
					// A null or empty "pass" entry is removed, so the map sent to the server never
					// carries an empty password.
					if (trunk.containsKey("pass")){
						String pass = (String) trunk.get("pass");
						if (pass == null || pass.isEmpty())
							trunk.remove("pass");
					}
					ClientSingleton.toLog(TAG, "setSIPAccount isSetSip =" + isSetSip + " trunk name=" + trunk.get("name"));
					ClientSingleton.getClassSingleton().getClientConnector().setSIPAccount(trunk);
					ClientApplication.sendTrackerCustomEvent("it_trunkAction", "add_sip_trunk");
				} catch (Exception e)
				{
					e.printStackTrace();
					String message = e.getMessage();
					ClientSingleton.toLog(TAG, "setSIPAccount message=" + message);
					// Substrings of the exception message choose the alert: "Forbidden" and
					// "InvalidParameters" have their own warnings, and anything else, including a
					// null message, is treated as a communication error.
					if (message != null && message.contains("Forbidden"))
						ClientSingleton.showAlert(SipAccountsActivity.this,
								getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_warning_3")),
								getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")));
					else if (message != null && message.contains("InvalidParameters"))
						ClientSingleton.showAlert(SipAccountsActivity.this,
								getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_warning_2")),
								getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")));
					else
						ClientSingleton.showAlert(SipAccountsActivity.this,
								getString(ClientSingleton.getClassSingleton().getStringResourceId("CommunicationError")),
								getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")));

					return MY_ASYNC_ERROR;
				}
			} else
			{
				try
				{
					ClientSingleton.getClassSingleton().getClientConnector().deleteSIPAccount((String) trunk.get("oid"));
					ClientApplication.sendTrackerCustomEvent("it_trunkAction", "delete_sip_trunk");
				} catch (Exception e)
				{
					// Any failure to delete is reported as a communication error.
					ClientSingleton.showAlert(SipAccountsActivity.this,
							getString(ClientSingleton.getClassSingleton().getStringResourceId("CommunicationError")),
							getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")));
					return MY_ASYNC_ERROR;
				}
			}
			return MY_ASYNC_OK;
		}

		@Override
		protected void onPreExecute()
		{
			rlProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Integer rc)
		{
			rlProgressBar.setVisibility(View.GONE);
			// Only success goes back to the list, after one second on the GUI thread; on error the
			// edit screen stays open with the user's input.
			if (rc == MY_ASYNC_OK)
			{
				TimerExecutor.getInstance().setMyAction(() -> displayView(VIEW_SIP_ACCOUNTS, null))
						.startWithDelayInGUIThread(1000);
			}
		}
	}

	private void initReceiver()
	{
		// Listens only for client-state changes; onReceive checks the action again.
		IntentFilter iStateBrdInt = new IntentFilter(IntentConstants.CLIENT_STATE_CHANGED);
		stateBroadcastReceiver = new StateBroadcastReceiver();
		// On API 33 and later the overload taking a receiver-export flag is used; older versions
		// lack that overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(stateBroadcastReceiver, iStateBrdInt, Context.RECEIVER_EXPORTED);
		} else
		{
			registerReceiver(stateBroadcastReceiver, iStateBrdInt);
		}
	}

	class StateBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (IntentConstants.CLIENT_STATE_CHANGED.equals(action))
			{
				ContactInfo user = ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false);
				tvConnectionLost.setVisibility((user != null && MobileApplication.getUserState() != 0) ? View.GONE : View.VISIBLE);
				// The list reloads only when the client is online and the list fragment has been
				// created.
				if (user != null && MobileApplication.getUserState() != 0 && groupTrunkFragment != null)
				{
					groupTrunkFragment.updateTrunks();
				}
			}
		}
	}
}
