package smile.ringotel.it.settings_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smile.AppTestSupport;
import smile.TabsTestSupport;
import smile.android.api.mainclasses.ClientSingleton;
import smile.ringotel.it.MobileApplication;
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
		TabsTestSupport.press(settings.findViewById(R.id.ivSett1));
		((EditText) settings.findViewById(R.id.etSett1)).setText("+15550199");
		TabsTestSupport.press(settings.findViewById(R.id.ivProfileDone));
		AppTestSupport.idle();
		AppTestSupport.idle();

		SettingsTestSupport.restart("alice");
		settings = pbxPage();
		assertEquals("+15550199", ((EditText) settings.findViewById(R.id.etSett1)).getText().toString());
		// The all-calls toggle shows the check mark (the app's image cache hands out one bitmap an image).
		Bitmap checked = MobileApplication.getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_check"));
		assertSame(checked, ((BitmapDrawable) ((ImageView) settings.findViewById(R.id.ivSett1)).getDrawable()).getBitmap());
	}
}
