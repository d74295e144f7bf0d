package smile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.LinearLayout;
import java.util.Optional;

import smile.android.api.activity.PermissionCameraCallback;
import smile.android.api.activity.PermissionExtRequestCallback;
import smile.android.api.activity.PermissionRequestCallback;
import smile.android.api.audio.interfaces.AudioCallInterface;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.Constants;
import smile.android.api.client.Foreground;
import smile.android.api.client.IntentConstants;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.push.firebase.PushLineInfo;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.ClientConnector;
import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.IContactGroupInterface;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.ServicesContact;
import smile.ringotel.it.fragments.fragment_dial.DialFragment;
import smile.ringotel.it.fragments.fragment_sessions.SessionsFragment;
import smile.ringotel.it.fragments.fragment_speed_dial.utils.OnSpeedDialFragmentInteractionListener;
import smile.ringotel.it.registration.ringophone.LoginFragment;
import smile.ringotel.it.search.SearchEditViewController;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;

public class MainActivity extends ServicesContact implements
		SessionsFragment.OnListFragmentInteractionListener,
		IContactGroupInterface,
		PermissionExtRequestCallback, PermissionRequestCallback,
		PermissionCameraCallback, AudioCallInterface,
		LoginFragment.OnFragmentInteractionListener,
		OnSpeedDialFragmentInteractionListener {

	/**
	 * The hash code separates log lines from different instances of this activity.
	 */
	private final String TAG = "MainActivity hc." + hashCode();

	private LoginFragment loginBlankFragment;
	private SearchEditViewController searchEditViewController;
	private boolean isSearchLayoutVisibility;

	private int currentFilterMode;
	private MyViewPager myViewPager;
	private boolean isFirstCallPermission;

	class SwitchTabHandlerCallback implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {
			getCurrentTab();
			makeAction(msg);
			return true;
		}

		public void makeAction(Message msg) {
			final int currentTab = getCurrentTab();
			MobileApplication.toLog(getClass().getSimpleName(), "makeAction current action =" + msg.arg1);
			final int actionValue = msg.arg2;
			switch (msg.arg1) {
				case 0: {
					String text;
					if (msg.obj != null) {
						text = msg.obj.toString();
					} else {
						text = "";
					}
					onSwitchTabsAction(actionValue, text);
					break;
				}
				case 1: {
					setupTabIcons(actionValue);
					break;
				}
				// This case has no break, so it continues into case 2. A case 6 message is
				// therefore also treated as a call, and its obj is cast to LineInfo.
				case 6: {
					getCallLayout().setCallInfo(actionValue);
				}
				// falls through
				case 2: {
					LineInfo lineInfo = (LineInfo) msg.obj;
					onHasCall(lineInfo);
					break;
				}
				case 3: {
					isGotVideoCall = false;
					Log.e(TAG, "ACTION_REFRESH_AFTER_DISCONNECT " +
							"isOldStateInBackground=" + ClientSingleton.getClassSingleton().isOldActivityStateInBackground() +
							" getCurrentTab()=" + getCurrentTab() +" assistantLine.getVisibility " + findViewById(R.id.assistantLine).getVisibility());
					findViewById(R.id.callLayoutLine).setVisibility(View.GONE);
					MobileApplication.lastCallViewVisibility = View.GONE;

					try {
						LineInfo lineInfo = null;
						if(msg.obj != null) lineInfo = (LineInfo)msg.obj;
						Log.e(TAG, "ACTION_REFRESH_AFTER_DISCONNECT " +
								"lineInfo=" + lineInfo +
								" ClientSingleton.getClassSingleton().getActiveLine()=" + ClientSingleton.getClassSingleton().getActiveLine());
						// The call screen is torn down only when no line is active or a push
						// placeholder line is involved. If another real line is still active, the
						// call layout stays up.
						if(ClientSingleton.getClassSingleton().getActiveLine() == null ||
								lineInfo instanceof PushLineInfo ||
								ClientSingleton.getClassSingleton().getActiveLine() instanceof PushLineInfo) {
							if(orientationEventListener != null) {
								if (orientationEventListener.canDetectOrientation()) {
									orientationEventListener.disable();
								}
							}

							findViewById(R.id.llCallLayout).setVisibility(View.GONE);
							findViewById(R.id.llMainActivityLayout).setVisibility(View.VISIBLE);
							setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);

							Log.e(TAG, "ACTION_REFRESH_AFTER_DISCONNECT findViewById(R.id.llCallLayout) = " + findViewById(R.id.llCallLayout).getVisibility());
							// If the app was in the background before the call, the flag is
							// cleared and the task is sent back after 50 ms. The pending chat is
							// not opened in that path.
							if(ClientSingleton.getClassSingleton().isOldActivityStateInBackground()) {
								ClientSingleton.getClassSingleton().setOldActivityStateInBackground(false);
								findViewById(R.id.llMainActivityLayout).postDelayed(() -> {
									moveTaskToBack(false);
									resumeFrames();
								}, 50);
							} else {
								resumeFrames();
								// The chat saved during the call opens only if a chat screen is
								// not already in front. Clearing it afterwards makes it open once.
								if(callSessionInfo != null && !(Foreground.currentResumedActivity instanceof RingotelChatActivity)) {
									openChatWithSessionInfo(callSessionInfo);
									callSessionInfo = null;
								}
								MobileApplication.showLastCalledActivity();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						refreshSessionLayout();
					}
					break;
				}
				case 4: {
					onUpdateTabsAction(currentTab);
					break;
				}
				case 10: {
					onSwitchTabsAction(actionValue);
					onUpdateTabsAction(currentTab);
					break;
				}
				case 7: {
					actionUpdateFrames();
					break;
				}
				case 8: {
					int mode = actionValue;
					setSearchVisibility(mode);
					break;
				}
				case 9: {
					Log.e(getClass().getSimpleName(), "getVisibility=" + findViewById(R.id.llFilter).getVisibility());
					((LinearLayout)findViewById(R.id.llFilter)).setVisibility((((LinearLayout)findViewById(R.id.llFilter)).getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
					// A filter mode of -1 means none is chosen, so the first filter (0) is
					// selected.
					selectCurrentFilter(currentFilterMode != -1 ? currentFilterMode : 0);
					Log.e(getClass().getSimpleName(), "getVisibility=" + findViewById(R.id.llFilter).getVisibility());
					break;
				}
				// This opens the system "insert contact" screen, prefilled with the typed number
				// when the dial tab (4) is current. If that cannot start, it falls back to picking
				// an existing contact. Results arrive under request codes 10011 and 10009.
				case 11:{
					try {
						Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
						if(getCurrentTab() == 4) {
							final Optional<DialFragment> dialFragmentOption = getDialTab();
							if(dialFragmentOption.isPresent() && dialFragmentOption.get().getKeyboard() != null) {
								String dialFragmentText = dialFragmentOption.get().getKeyboard().getEditText().getText().toString();
								if(!dialFragmentText.isEmpty()) {
									intent.putExtra(ContactsContract.Intents.Insert.PHONE, dialFragmentText);
								}
							}
						}
						startActivityForResult(intent, 10011);
					} catch (Exception e) {
						Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
						startActivityForResult(intent, 10009);
					}
					break;
				}
			}
		}

		/**
		 * The search text is reapplied only to the list on tab 1, 2 or 3. Other tabs are left
		 * unchanged.
		 */
		private void onUpdateTabsAction(int currentTab) {
			String text = searchEditViewController.getText();

			MobileApplication.toLog(getClass().getSimpleName(), "makeAction ACTION_UPDATE_TABS ="
					+ currentTab + " text=" + text + "]");

			if (currentTab == 1) {
				getContactsTab().ifPresent((fragment) -> {
					fragment.updateContactList(text);
				});
			} else if (currentTab == 2) {
				getSessionsTab().ifPresent((fragment) -> {
					fragment.updateSessionInfoList(text);
				});

			} else if (currentTab == 3) {
				getCallsTab().ifPresent((fragment) -> {
					fragment.setCallsItems(text);
				});
			}
		}
	}

	private OrientationEventListener orientationEventListener;
	private SessionInfo callSessionInfo;
	private boolean isGotVideoCall;
	private class myOrientationEventListener extends OrientationEventListener {
		
		/**
		 * The cached value is taken at construction, so the first callback does not count as a
		 * change.
		 */
		private int currentOrientation = ClientSingleton.getClassSingleton().getDisplayOrientation();
		public myOrientationEventListener(Context context, int rate) {
			super(context, rate);
			ClientSingleton.toLog(TAG, "OrientationEventListener currentOrientation = "+currentOrientation
					+ " display rotation = " + (getWindowManager().getDefaultDisplay().getRotation())+
					" screen size = "+ ClientApplication.SCREEN_WIDTH +"x"+ ClientApplication.SCREEN_HEIGHT);
		}

		/**
		 * This callback fires on small sensor changes. Screen sizes and the call layout are
		 * refreshed only when the display orientation actually differs from the cached value.
		 */
		@Override
		public void onOrientationChanged(int orientation) { 
			int newOrientation = ClientSingleton.getClassSingleton().getDisplayOrientation();
			if(currentOrientation != newOrientation) {
				currentOrientation = newOrientation;
				ClientApplication.initScreenSizes();
				getCallLayout().screenOrientationChanged();
				ClientSingleton.toLog(TAG, "OrientationEventListener onOrientationChanged orientation = "+orientation
						+" currentOrientation = "+currentOrientation
						+ " display rotation = " + (getWindowManager().getDefaultDisplay().getRotation())+
						" screen size = "+ ClientApplication.SCREEN_WIDTH +"x"+ ClientApplication.SCREEN_HEIGHT);
			}
		} 
	} 

	class MainActivityBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			final ClientConnector clientConnector = ClientSingleton.getClassSingleton().getClientConnector();

			if (IntentConstants.NOT_REGISTERED_APP.equals(action)
					|| IntentConstants.INIT_ERROR.equals(action)) {

				// A missing "newInstall" setting counts as a first start, so the login frame is
				// not shown then. The error alert below is shown either way.
				boolean isFirstStart = ClientSettings.getLocalBoolean("newInstall", true);
				MobileApplication.toLog(TAG, "action="+action+" loginBlankFragment="+loginBlankFragment+" newInstall=" +isFirstStart);
				if(!isFirstStart) {
					if (loginBlankFragment == null) {
						initLoginFrame();
					}
					hideMainProgressBar(View.GONE);
				}
				if(IntentConstants.INIT_ERROR.equals(action)) {
					onInitError(intent);
				}
			} else if (IntentConstants.INIT_OK.equals(action)
					|| IntentConstants.REGISTERED_APP.equals(action)) {
				MobileApplication.toLog(TAG, "action="+action+" loginBlankFragment=" + loginBlankFragment
						+ " isShimmerLayoutVisible()=" + isMainProgressBarVisible()+" myViewPager="+myViewPager);
				// The screens are resumed when a login frame or the progress bar is showing, or on
				// every INIT_OK. The login fragment is removed only once a line is active.
				if (loginBlankFragment != null
						|| isMainProgressBarVisible()
					|| IntentConstants.INIT_OK.equals(action)) {
					if(ClientSingleton.getClassSingleton().getActiveLine() != null && loginBlankFragment != null) {
						removeLoginFragment();
					}
					resumeFrames();
					refreshTabs();
				} else {
					// This is reached only for REGISTERED_APP with no login frame and no progress
					// bar. On Android 12 and later, the Bluetooth and phone number permission
					// prompt is shown after 2 s, at most once per activity instance.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && IntentConstants.REGISTERED_APP.equals(action)) {
						TimerExecutor.getInstance().setMyAction(() -> {
							if (!isFirstCallPermission) {
								isFirstCallPermission = true;
								showBluetoothAndPhoneNumbersPermission();
							}
						}).startWithDelay(2000L);
					}
					MobileApplication.startGoogleAnalytics(MainActivity.this);
				}

				setStatusBarColor();
				initiate(action);

				// The progress bar is hidden 500 ms later on the UI thread, whichever branch ran
				// above.
				TimerExecutor.getInstance().setMyAction(() -> hideMainProgressBar(View.GONE)).startWithDelayInGUIThread(500L);
			} else if (IntentConstants.SEARCH_UPDATED.equals(action)
					|| IntentConstants.GROUP_LIST_CHANGED.equals(action)) {
				makeAction(4);

			} else if (IntentConstants.CLIENT_STATE_CHANGED.equals(action)) {
				try {
					initTitle();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The "contactId" extra carries the previous state here. The frames are rebuilt
				// only when it differs from the current user id.
				String oldState = intent.getStringExtra("contactId");
				if (oldState !=null &&
						!oldState.equals(clientConnector.getUserId())) {
					makeAction(7);
				}

			} else if ("add_assistant_line".equals(action)) {
				View assistantLine = findViewById(R.id.assistantLine);
				if(assistantLine != null && assistantLine.getVisibility() != View.VISIBLE) {
					visibilityAssistantLine(View.VISIBLE);
				}
			} else if ("remove_assistant_line".equals(action)) {
				if(findViewById(R.id.assistantLine) != null) {
					visibilityAssistantLine(View.GONE);
				}
			} else if (Constants.CHECK_NEW_MESSAGES.equals(action)) {

				checkForNewMessages(intent);

			} else if (Constants.OPEN_SESSION.equals(action)) {
				String userId = intent.getStringExtra("contactId");
				MobileApplication.toLog(TAG, "action="+action+" userId="+userId+" sessionId="+intent.getStringExtra("sessionId"));
				// A contact id without a session id opens a chat by user. Otherwise an empty or
				// missing session id ends handling here.
				if(userId != null && !intent.hasExtra("sessionId")) {
					openChatByUserId(userId, intent.getBooleanExtra(Constants.IS_CREATE_SESSION, false));
				} else {
					String sessionIdText = intent.getStringExtra("sessionId");
					if(sessionIdText == null || sessionIdText.isEmpty()) {
						return;
					}
					// A chat screen showing a different session is closed before the requested one
					// opens.
					if (Foreground.currentResumedActivity != null
							&& Foreground.currentResumedActivity instanceof RingotelChatActivity) {
						SessionInfo sessionInfo = ((RingotelChatActivity) Foreground.currentResumedActivity).getSessionInfo();
						if(sessionInfo == null || (sessionInfo.getSessionId() == null ||!sessionInfo.getSessionId().equals(sessionIdText))) {
							Foreground.currentResumedActivity.finish();
						}
					}
					SessionInfo sessionInfo = clientConnector.getSessionInfo(sessionIdText);
					MobileApplication.toLog(TAG, "action="+action+" sessionInfo="+sessionInfo);
					// An unknown session, or a public one with status 5, opens an empty chat
					// screen under request code 10005.
					if (sessionInfo == null || (sessionInfo.isPublic() && sessionInfo.getStatus() == 5)) {
						Intent intentSession = new Intent(MainActivity.this, RingotelChatActivity.class);
						startActivityForResult(intentSession, 10005);
					} else {
						openChatWithSessionInfo(sessionInfo);
					}
				}
			} else if ("switchToSessions".equals(action)) {
				String userId = intent.getStringExtra("contactId");
				openChatByUserId(userId);
			} else if (Constants.VIDEOCALL_OFF.equals(action)) {
				if(orientationEventListener != null) {
					orientationEventListener.disable();
				}
			} else if (Constants.ON_SET_CALL_INFO.equals(action)) {
				// -1 marks a missing extra, and such broadcasts are ignored.
				int mode = intent.getIntExtra("lineName", -1);
				if (mode != -1) {
					makeAction(6, mode);
				}
			} else if(Constants.ON_BACK_PRESSED.equals(action)) {
				hideSearchKeyPad();
			} else {
				// A contact reload while search is open hides the search first. Every action not
				// handled above is passed on to the actions thread.
				if(Constants.RELOAD_CONTACTS.equals(action) && isSearchLayoutVisibility) {
					makeAction(8, View.GONE);
				}
				getActionsThread().addAction(action, intent);
			}
		}

		/**
		 * No alert is shown without a "mode" extra. -1 and -2 have their own messages. Any other
		 * value gets the generic message with the server name in quotes.
		 */
		private void onInitError(Intent intent) {
			String errorText = "";
			if(intent.hasExtra("mode")) {
				int error = intent.getIntExtra("mode", -4);
				if(error == -1) {
					errorText = getString(ClientSingleton.getClassSingleton().getStringResourceId("connect_forbidden_warning"));
				} else if (error == -2) {
					errorText = getString(ClientSingleton.getClassSingleton().getStringResourceId("connect_reg_limit_warning"));
				} else {
					String currentHost = ClientSingleton.getClassSingleton()
							.getStringProperty("server","");
					errorText = getString(ClientSingleton.getClassSingleton()
							.getStringResourceId("connect_connected_warning"))
							+ " \"" + currentHost + "\"" + getString(ClientSingleton.getClassSingleton()
							.getStringResourceId("connect_connected_warning1"));
				}
				ClientSingleton.showAlert(MainActivity.this, errorText, "Error"
						, false, true);
			}
		}
	}
}
