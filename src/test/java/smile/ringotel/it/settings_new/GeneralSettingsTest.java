package smile.ringotel.it.settings_new;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import smile.AppTestSupport;
import smile.TabsTestSupport;
import smile.android.api.mainclasses.ClientSingleton;
import smile.ringotel.it.R;

/**
 * The general settings page: the media autoload switch and the ringtone picked in the system's
 * picker are kept after a restart of the app.
 */
@RunWith(RobolectricTestRunner.class)
public class GeneralSettingsTest {

	/** Taps the Ringtone row and returns the picker request the page made. */
	private static ShadowActivity.IntentForResult ringtonePicker(SettingsActivityNew settings) throws Exception {
		TabsTestSupport.press(settings.findViewById(R.id.llRingtone));
		ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
		return picker;
	}

	@Test
	public void autoloadMediaAndRingtoneKeptAfterRestart() throws Exception {
		AppTestSupport.signedIn("alice");
		SettingsActivityNew settings = SettingsTestSupport.open(SettingsActivityNew.GENERAL_SETTINGS_FRAGMENT);
		SwitchCompat autoload = settings.findViewById(R.id.swLoadMedia);
		boolean before = autoload.isChecked();
		TabsTestSupport.press(autoload);
		AppTestSupport.idle();
		assertEquals(!before, ClientSingleton.getClassSingleton().getBooleanProperty("autoloadmedia"));
		// The system's picker answers with the tone the user chose.
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		ShadowActivity.IntentForResult picker = ringtonePicker(settings);
		shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));

		SettingsTestSupport.restart("alice");
		settings = SettingsTestSupport.open(SettingsActivityNew.GENERAL_SETTINGS_FRAGMENT);
		assertEquals(!before, ((SwitchCompat) settings.findViewById(R.id.swLoadMedia)).isChecked());
		assertEquals(tone, ringtonePicker(settings).intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
	}
}
