/*
 * Presses the notifications page's messages row and checks that it opens the system channel
 * settings for STR_ONGOING_NOTIFICATION_ID in this app's package.
 */
package smile.ringotel.it.settings_new;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smile.AppTestSupport;
import smile.TabsTestSupport;
import smile.android.api.notification.NotificationsUtils;
import smile.ringotel.it.R;

/**
 * The notifications page: the messages row opens the system settings of the app's message
 * channel.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest {

	@Test
	public void messagesRowOpensChannelSettings() throws Exception {
		AppTestSupport.signedIn("alice");
		// The notification channel is created before the page is opened.
		NotificationsUtils.createNotificationChannel();
		SettingsActivityNew settings = SettingsTestSupport.open(SettingsActivityNew.NOTIFICATION_SETTINGS_FRAGMENT);
		TabsTestSupport.press(settings.findViewById(R.id.llMessages));
		AppTestSupport.idle();
		Intent opened = shadowOf(settings).getNextStartedActivity();
		// All three are checked: the action, the channel id extra and the package extra, which
		// together select one channel's settings.
		assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, opened.getAction());
		assertEquals(NotificationsUtils.STR_ONGOING_NOTIFICATION_ID, opened.getStringExtra(Settings.EXTRA_CHANNEL_ID));
		assertEquals(settings.getPackageName(), opened.getStringExtra(Settings.EXTRA_APP_PACKAGE));
	}
}
