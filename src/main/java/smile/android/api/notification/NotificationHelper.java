/*
 * Answers power-state and notification-permission questions and builds settings Intents that let
 * the user change them. Each check first compares SDK_INT and returns an enum marker on platforms
 * that lack the API, instead of calling it. System services come from ClientSingleton. The
 * battery-optimization check decides which settings screen
 * prepareIntentForWhiteListingOfBatteryOptimization opens. goToNotificationSettings may create the
 * notification channel before pointing at that channel's page. No state is kept between calls
 * apart from the log tag.
 */
package smile.android.api.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import java.util.List;

import smile.android.api.mainclasses.ClientSingleton;

public class NotificationHelper {
  private static final String TAG = NotificationHelper.class.getSimpleName() ; 

  public enum PowerSaveState { ON, OFF, ERROR_GETTING_STATE, IRRELEVANT_OLD_ANDROID_API }
  public enum DozeState { NORMAL_INTERACTIVE, DOZE_TURNED_ON_IDLE, NORMAL_NON_INTERACTIVE, ERROR_GETTING_STATE, IRRELEVANT_OLD_ANDROID_API, UNKNOWN_TOO_OLD_ANDROID_API_FOR_CHECKING }
  public enum WhiteListedInBatteryOptimizations { WHITE_LISTED, NOT_WHITE_LISTED, ERROR_GETTING_STATE, UNKNOWN_TOO_OLD_ANDROID_API_FOR_CHECKING, IRRELEVANT_OLD_ANDROID_API }

  /**
   * Returns the device's Doze state: idle, interactive or non-interactive.
   * @return see above. The power save mode can be checked separately with {@link #getPowerSaveState}.
   */
  public static DozeState getDozeState() {
    // Below Lollipop there is no Doze at all. Lollipop and Lollipop MR1 lack isDeviceIdleMode (API
    // 23), so they are reported as unknown rather than queried.
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) return DozeState.IRRELEVANT_OLD_ANDROID_API;
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) return DozeState.UNKNOWN_TOO_OLD_ANDROID_API_FOR_CHECKING;

    PowerManager pm = (PowerManager)  ClientSingleton.getClassSingleton().getSystemService(Context.POWER_SERVICE);

    if (pm == null) return DozeState.ERROR_GETTING_STATE;
    // Idle takes precedence: a dozing device reports DOZE_TURNED_ON_IDLE whatever its interactive
    // state. Otherwise isInteractive splits interactive from non-interactive.
    return pm.isDeviceIdleMode() ? DozeState.DOZE_TURNED_ON_IDLE : (pm.isInteractive() ? DozeState.NORMAL_INTERACTIVE : DozeState.NORMAL_NON_INTERACTIVE);
  }

  /**
   * Returns whether the device's power save mode is on.
   * @return See above. ERROR_GETTING_STATE is returned if the power service is unavailable.
   */
  public static PowerSaveState getPowerSaveState() {
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) return PowerSaveState.IRRELEVANT_OLD_ANDROID_API;

    PowerManager pm = (PowerManager)  ClientSingleton.getClassSingleton().getSystemService(Context.POWER_SERVICE);
    if (pm == null) return PowerSaveState.ERROR_GETTING_STATE;

    return pm.isPowerSaveMode() ? PowerSaveState.ON : PowerSaveState.OFF;
  }

  /**
   * Boolean form of the whitelist check. Old platforms and a missing power service both yield
   * false, so false cannot tell "not exempt" apart from "cannot tell".
   * getIfAppIsWhiteListedFromBatteryOptimizations keeps those cases separate.
   */
  public static boolean isIgnoringBatteryOptimizations() {
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) return false;
    PowerManager pm = (PowerManager)  ClientSingleton.getClassSingleton().getSystemService(Context.POWER_SERVICE);
    if (pm != null) {
      return pm.isIgnoringBatteryOptimizations(ClientSingleton.getApplicationContext().getPackageName());
    }
    return false;
  }

  /**
   * Lollipop gets a different marker from pre-Lollipop. ERROR_GETTING_STATE is returned only when
   * the power service lookup gives null.
   */
  public static WhiteListedInBatteryOptimizations getIfAppIsWhiteListedFromBatteryOptimizations() {
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) return WhiteListedInBatteryOptimizations.IRRELEVANT_OLD_ANDROID_API;
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) return WhiteListedInBatteryOptimizations.UNKNOWN_TOO_OLD_ANDROID_API_FOR_CHECKING;

    PowerManager pm = (PowerManager)  ClientSingleton.getClassSingleton().getSystemService(Context.POWER_SERVICE);
    if (pm == null) return WhiteListedInBatteryOptimizations.ERROR_GETTING_STATE;

    return pm.isIgnoringBatteryOptimizations(ClientSingleton.getApplicationContext().getPackageName()) ? WhiteListedInBatteryOptimizations.WHITE_LISTED : WhiteListedInBatteryOptimizations.NOT_WHITE_LISTED;
  }

	public static Intent prepareIntentForWhiteListingOfBatteryOptimization() {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) return null;

		Intent intent = null;
		// Only WHITE_LISTED and NOT_WHITE_LISTED have cases. ERROR_GETTING_STATE and the
		// Lollipop/Lollipop MR1 UNKNOWN result leave intent null, so callers must handle a null
		// return as well as the pre-Lollipop one.
		switch (getIfAppIsWhiteListedFromBatteryOptimizations()) {
			case WHITE_LISTED:
				// The app is already exempt, so there is nothing to request; the general
				// optimization list is opened instead.
				intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
				break;
			case NOT_WHITE_LISTED:
				intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
				// The request action needs a package: URI naming this app to know which app the
				// exemption prompt is for.
				intent.setData(Uri.parse("package:" + ClientSingleton.getApplicationContext().getPackageName()));
				break;
		}

		// NEW_TASK lets the Intent be started from the application context rather than from an
		// Activity.
		if (intent != null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		return intent;
	}


  /**
   * Registers the receiver for the broadcast sent when the device enters or exits Doze (idle) mode.
   */
  public static boolean registerDeviceIdleModeReceiver (Context context, BroadcastReceiver receiver) {
    IntentFilter filter = new IntentFilter();
    filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
    // From API 33 registerReceiver must be given an export flag; here the receiver is registered
    // as exported.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    } else {
      context.registerReceiver(receiver, filter);
    }
    // The result is true on every return path; a failing registerReceiver surfaces as an
    // exception, not as false.
    return true;
  }
 
  /**
   * Builds, but does not start, an Intent for the notification settings screen. On O+, if no
   * channel with channelId is registered, NotificationsUtils.createNotificationChannel is called
   * first so the channel page has something to open.
   */
  public static Intent goToNotificationSettings(String channelId) {
    Context applicationContext = ClientSingleton.getApplicationContext();
    Intent intent = new Intent();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager notificationManager = (NotificationManager)ClientSingleton.getClassSingleton().getSystemService(Context.NOTIFICATION_SERVICE); 
      NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
      if (channel == null) {
        NotificationsUtils.createNotificationChannel(); //Creating the channel
      }
    }

    // P+ adds NEW_TASK, while O and O_MR1 build the same channel Intent without it. Below O there
    // are no channels, so the app-level page is used with "app_package", plus "app_uid" before
    // N_MR1.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
      intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
      intent.putExtra(Settings.EXTRA_APP_PACKAGE, applicationContext.getPackageName());
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
      intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
      intent.putExtra(Settings.EXTRA_APP_PACKAGE, applicationContext.getPackageName());
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
      intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
      intent.putExtra("app_package", applicationContext.getPackageName());
    } else {
      intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
      intent.putExtra("app_package", applicationContext.getPackageName());
      intent.putExtra("app_uid", applicationContext.getApplicationInfo().uid);
    }

    return intent;
  }

  /**
   * A null id makes every channel count, see below.
   */
  public static boolean areNotificationsEnabled() {
    return areNotificationsEnabled(null);
  }

  /**
   * On O+ the result is false if the app-wide switch is off or if a matching channel has
   * IMPORTANCE_NONE. Example with channels A (default) and B (none): areNotificationsEnabled("A")
   * is true, while areNotificationsEnabled() is false because B matches. An id matching no channel
   * yields true.
   */
  public static boolean areNotificationsEnabled(String notificationID) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager notificationManager = (NotificationManager)ClientSingleton.getClassSingleton().getSystemService(Context.NOTIFICATION_SERVICE); 
      ClientSingleton.toLog(TAG, "areNotificationsEnabled " + notificationManager.areNotificationsEnabled());
      if (!notificationManager.areNotificationsEnabled()) {
        return false;
      } 

      List<NotificationChannel> channels = notificationManager.getNotificationChannels();
      for (NotificationChannel channel : channels) {
        ClientSingleton.toLog(TAG, "notification channel: " + channel + " channel.getImportance()=" + channel.getImportance());
        if ((notificationID == null || notificationID.equals(channel.getId())) &&  
            channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
          return false;
        }
      }
    } else {
      // Before O there are no channels, so only the app-wide flag from the compat library is
      // checked and notificationID is ignored.
      NotificationManagerCompat  notificationManagerCompat =  NotificationManagerCompat.from(ClientSingleton.getApplicationContext());
      return notificationManagerCompat.areNotificationsEnabled();
    }

    return true;
  }

  public static boolean isCarUiMode() {
    UiModeManager uiManager = (UiModeManager)ClientSingleton.getApplicationContext().getSystemService(Context.UI_MODE_SERVICE);
    // Only UI_MODE_TYPE_CAR counts; any other mode type, such as desk or television, returns
    // false. Both outcomes are logged.
    if (uiManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR) {
      ClientSingleton.toLog(TAG, "Running in Car mode");
      return true;
    } else {
      ClientSingleton.toLog(TAG, "Running on a non-Car mode");
      return false;
    }
  }
}
