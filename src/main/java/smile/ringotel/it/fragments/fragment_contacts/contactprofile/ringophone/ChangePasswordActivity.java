/*
 * Screen where the signed-in user changes their password. onCreate wires the back and done icons,
 * chains focus across the old, new and confirm fields, colors the confirm field while it is typed,
 * and shows a connection-lost banner based on the ClientConnector state. Done runs changePassword,
 * which checks the input locally and then calls ClientConnector.changePassword. On success a
 * dialog closes the screen; on an exception an alert is shown. A broadcast receiver, registered in
 * onResume and unregistered in onPause, updates the banner when the client state changes and asks
 * for battery-optimization whitelisting when the device idle mode changes.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import smile.MainActivity;
import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.client.IntentConstants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.notification.NotificationHelper;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

public class ChangePasswordActivity extends PermissionRequestActivity implements View.OnClickListener {

	private EditText etOldPassword;
	private EditText etNewPassword;
	private EditText etConfPassword;

	private MyImageView ivDone;
	private TextView tvConnectionLost;
	/**
	 * The instance is kept so that onPause unregisters the same receiver that onResume registered.
	 */
	private StateBroadcastReceiver stateBroadcastReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.change_password);

		ImageCache imageCache = MobileApplication.getImageCache();

		MyImageView ivProfileHome = (MyImageView) findViewById(R.id.ivProfileHome);
		// The icon variant follows ClientSingleton.IS_DARK_THEME; the done icon below uses the
		// same rule.
		Bitmap bHome = imageCache.getSvgBitmap(!ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("nav_back")
				: ClientSingleton.getClassSingleton().getRawResourceId("nav_back_night"));
		ivProfileHome.setImageBitmap(bHome);
		ivProfileHome.setOnClickListener(this);

		ivDone = (MyImageView) findViewById(R.id.ivProfileDone);
		Bitmap bDone = imageCache.getSvgBitmap(
				!ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("nav_done") : ClientSingleton.getClassSingleton().getRawResourceId("nav_done_night"));
		ivDone.setImageBitmap(bDone);
		ivDone.setOnClickListener(this);

		etOldPassword = (EditText) findViewById(R.id.etOldPassword);
		etNewPassword = (EditText) findViewById(R.id.etNewPassword);
		etConfPassword = (EditText) findViewById(R.id.etConfPassword);
		tvConnectionLost = (TextView) findViewById(R.id.tvConnectionLost);

		ClientSingleton.getClassSingleton().setCursorColor(etOldPassword, ContextCompat.getColor(this,  R.color.white));
		ClientSingleton.getClassSingleton().setCursorColor(etNewPassword, ContextCompat.getColor(this,  R.color.white));
		ClientSingleton.getClassSingleton().setCursorColor(etConfPassword, ContextCompat.getColor(this,  R.color.white));

		ClientConnector clientConnector = ClientSingleton.getClassSingleton().getClientConnector();
		// The banner shows when there is no connector, no user info, or a user state of 0.
		if (clientConnector == null) {
			tvConnectionLost.setVisibility(View.VISIBLE);
		} else {
			ContactInfo userInfo = clientConnector.getUserInfo(false);
			tvConnectionLost.setVisibility(userInfo == null || userInfo.getState() == 0 ? View.VISIBLE : View.GONE);
		}

		// GO on the old-password field moves focus to the new one; returning true consumes the
		// action, and returning false leaves other actions to default handling.
		etOldPassword.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_GO) {
				etNewPassword.requestFocus();
				return true;
			} else {
				return false;
			}
		});

		// The confirm field has no such listener, so GO there gets the keyboard's default
		// handling.
		etNewPassword.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_GO) {
				etConfPassword.requestFocus();
				return true;
			} else {
				return false;
			}
		});

		setConfirmTextWatcher();

		// --------------------------
		// Status Bar
		// --------------------------
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(MainActivity.statusBarColor));
        }

		// show the keyboard
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		etOldPassword.requestFocus();
	}

	@Override
	public void onResume() {
		// A new receiver is created and registered on every resume, and its matching unregister
		// happens in onPause.
		initReceiver();
		super.onResume();
	}

	@Override
	public void onPause() {
		if (stateBroadcastReceiver != null) {
			unregisterReceiver(stateBroadcastReceiver);
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ivProfileHome:
			finish();
			break;
		case R.id.ivProfileDone:
			changePassword();
			break;

		default:
			break;
		}
	}

	/**
	 * Input that fails a check returns silently, with no message. The checks reject a new password
	 * equal to the old one, a blank old or new password, and a confirmation that differs from the
	 * new one. For example, old "abc" with new "abc" does nothing.
	 */
	private void changePassword() {
		String password = etNewPassword.getText().toString();
		String oldpassword = etOldPassword.getText().toString();
		Log.e(getClass().getSimpleName(), "password change requested");
		if (password.equals(oldpassword) || password.trim().isEmpty() || oldpassword.trim().isEmpty()
				|| !password.equals(etConfPassword.getText().toString())) {
			return;
		}
		try {
			// An exception from this call, including a null connector, skips the success dialog
			// and goes to the failure alert.
			ClientSingleton.getClassSingleton().getClientConnector().changePassword(oldpassword, password);
			new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).setTitle(ClientSingleton.APPLICATION_NAME)
					.setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId("change_password")))
					.setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("yes")), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Closing happens only when the user confirms the success dialog.
							finish();
						}

					}).create().show();
		} catch (Exception ex) {
			ClientSingleton.showAlert(this, getString(ClientSingleton.getClassSingleton().getStringResourceId("change_no_password")), getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")));
			ex.printStackTrace();
		}
	}

	private void initReceiver() {
		IntentFilter filter = new IntentFilter(IntentConstants.CLIENT_STATE_CHANGED);
		filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
		stateBroadcastReceiver = new StateBroadcastReceiver();
		registerReceiver(stateBroadcastReceiver, filter);
	}

	class StateBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.e(getClass().getSimpleName(), "onReceive action=" + action);
			// Unlike onCreate, a missing connector or user info here leaves the banner as it was.
			if (IntentConstants.CLIENT_STATE_CHANGED.equals(action)) {
				ClientConnector clientConnector = ClientSingleton.getClassSingleton().getClientConnector();
				if (clientConnector != null) {
					ContactInfo userInfo = clientConnector.getUserInfo(false);
					if (userInfo != null) {
						tvConnectionLost.setVisibility(userInfo.getState() == 0 ? View.VISIBLE : View.GONE);
					}
				}
			} else if (PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED.equals(action)) {
				// The helper may return null, in which case no activity is started.
				Intent battInt = NotificationHelper.prepareIntentForWhiteListingOfBatteryOptimization();
				if (battInt != null) {
					startActivity(battInt);
				}
			}
		}
	}

	private void setConfirmTextWatcher() {
		etConfPassword.addTextChangedListener(new ConfirmPasswordWatcher());
	}

	/**
	 * Colors the confirm field while it is typed, checking whether its text is still a prefix of
	 * the new password. With "secret" as the new password, "sec" stays in the title color, "sex"
	 * turns red, and empty text returns to the title color. The color is set only when it differs
	 * from the current one.
	 */
	private class ConfirmPasswordWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(final Editable editable) {
			String text = editable.toString();
			String newPassword = etNewPassword.getText().toString();
			if (text.isEmpty() && etConfPassword.getCurrentTextColor() != ContextCompat.getColor(ChangePasswordActivity.this, R.color.item_title)) {
				etConfPassword.setTextColor(ContextCompat.getColor(ChangePasswordActivity.this, R.color.item_title));
			} else if (!newPassword.startsWith(text)) {
				if (etConfPassword.getCurrentTextColor() != ContextCompat.getColor(ChangePasswordActivity.this, R.color.item_red_field)) {
					etConfPassword.setTextColor(ContextCompat.getColor(ChangePasswordActivity.this, R.color.item_red_field));
				}
			} else {
				if (etConfPassword.getCurrentTextColor() != ContextCompat.getColor(ChangePasswordActivity.this, R.color.item_title)) {
					etConfPassword.setTextColor(ContextCompat.getColor(ChangePasswordActivity.this, R.color.item_title));
				}
			}
		}

		/**
		 * These callbacks are required by TextWatcher and do nothing here.
		 */
		@Override
		public void beforeTextChanged(final CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(final CharSequence s, int start, int before, int count) {

		}
	}
}
