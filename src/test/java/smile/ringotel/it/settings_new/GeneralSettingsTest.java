package smile.ringotel.it.settings_new;

import static org.junit.Assert.assertEquals;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smile.AppTestSupport;
import smile.android.api.mainclasses.ClientSingleton;
import smile.ringotel.it.R;

/**
 * The general settings page: the media autoload switch is kept after a restart of the app.
 */
@RunWith(RobolectricTestRunner.class)
public class GeneralSettingsTest {

	@Test
	public void autoloadMediaKeptAfterRestart() throws Exception {
		AppTestSupport.signedIn("alice");
		SettingsActivityNew settings = SettingsTestSupport.open(SettingsActivityNew.GENERAL_SETTINGS_FRAGMENT);
		SwitchCompat autoload = settings.findViewById(R.id.swLoadMedia);
		boolean before = autoload.isChecked();
		autoload.performClick();
		AppTestSupport.idle();
		assertEquals(!before, ClientSingleton.getClassSingleton().getBooleanProperty("autoloadmedia"));

		SettingsTestSupport.restart("alice");
		settings = SettingsTestSupport.open(SettingsActivityNew.GENERAL_SETTINGS_FRAGMENT);
		assertEquals(!before, ((SwitchCompat) settings.findViewById(R.id.swLoadMedia)).isChecked());
	}
}
