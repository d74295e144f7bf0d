package smile.ringotel.it.settings_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import smile.AppTestSupport;
import smile.MainActivity;
import smile.TabsTestSupport;
import smile.android.api.mainclasses.ClientSingleton;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

/**
 * The dark theme switch: the settings close for the theme to change, and the app restarted by
 * the app's own reload comes up dark.
 */
@RunWith(RobolectricTestRunner.class)
public class DarkThemeTest {

	@Test
	public void darkThemeKeptAfterRestart() throws Exception {
		AppTestSupport.signedIn("alice");
		assertFalse(ClientSingleton.IS_DARK_THEME);
		SettingsActivityNew settings = SettingsTestSupport.open(SettingsActivityNew.GENERAL_SETTINGS_FRAGMENT);
		TabsTestSupport.press(settings.findViewById(R.id.swChangeTheme));
		AppTestSupport.idle();
		org.robolectric.shadows.ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertTrue(settings.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

		// a new process starts with the flag cleared; the reload reads the stored choice
		ClientSingleton.IS_DARK_THEME = false;
		MobileApplication.reloadApp();
		assertTrue(ClientSingleton.IS_DARK_THEME);
		Robolectric.buildActivity(MainActivity.class).setup();
		AppTestSupport.idle();
		assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
	}
}
