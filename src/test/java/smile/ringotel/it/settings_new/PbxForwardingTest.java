package smile.ringotel.it.settings_new;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smile.AppTestSupport;
import smile.ringotel.it.R;

/**
 * The PBX call settings: forwarding of all calls to a number is saved at the server and shown
 * again after a restart of the app.
 */
@RunWith(RobolectricTestRunner.class)
public class PbxForwardingTest {

	private static SettingsActivityNew pbxPage() throws Exception {
		SettingsActivityNew settings = SettingsTestSupport.open(SettingsActivityNew.TOP_FRAGMENT);
		settings.onTopFragmentInteraction(SettingsActivityNew.PBX_CALL_SETTINGS_FRAGMENT);
		AppTestSupport.idle();
		AppTestSupport.idle();
		return settings;
	}

	@Test
	public void forwardingKeptAtServer() throws Exception {
		AppTestSupport.signedIn("alice");
		SettingsActivityNew settings = pbxPage();
		settings.findViewById(R.id.tvSett1).performClick();
		((EditText) settings.findViewById(R.id.etSett1)).setText("+15550199");
		settings.findViewById(R.id.ivProfileDone).performClick();
		AppTestSupport.idle();
		AppTestSupport.idle();

		SettingsTestSupport.restart("alice");
		settings = pbxPage();
		assertEquals("+15550199", ((EditText) settings.findViewById(R.id.etSett1)).getText().toString());
		assertEquals(1, settings.findViewById(R.id.tvSett1).getTag());
	}
}
