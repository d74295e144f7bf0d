package smile.ringotel.it.settings_new;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;

import smile.AppTestSupport;
import smile.MainActivity;
import smile.TabsTestSupport;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ClientConnector;
import smile.ringotel.it.R;

/**
 * The settings screen as the signed-in user opens it, and a restart of the client: the connector
 * signs out and a new one starts, reading what the last one stored, as on the next launch.
 */
final class SettingsTestSupport {

	/** The settings row of the menu tab opens the settings, whose row opens the page. */
	static SettingsActivityNew open(int page) throws Exception {
		MainActivity main = TabsTestSupport.launch(ClientSingleton.getClassSingleton().getClientConnector().getUserId());
		TabsTestSupport.tab(main, R.id.tab_menu_indicator, MainActivity.MENU_TAB);
		TabsTestSupport.waitUntil("menu shown", () -> main.findViewById(R.id.llMenuSettings) != null);
		TabsTestSupport.press(main.findViewById(R.id.llMenuSettings));
		SettingsActivityNew settings = Robolectric.buildActivity(SettingsActivityNew.class, TabsTestSupport.started(main, SettingsActivityNew.class)).setup().get();
		AppTestSupport.idle();
		if (page != SettingsActivityNew.TOP_FRAGMENT) {
			int row = page == SettingsActivityNew.GENERAL_SETTINGS_FRAGMENT ? R.id.llGeneralSettings
				: page == SettingsActivityNew.PERMISSIONS_FRAGMENT ? R.id.llPermission
				: R.id.llNotificationSettings;
			TabsTestSupport.press(settings.findViewById(row));
			AppTestSupport.idle();
		}
		return settings;
	}

	/** the app exits and starts again: a new connector reads the stored settings and signs in */
	static void restart(String user) throws Exception {
		ClientSingleton.getClassSingleton().getClientConnector().signOut(true);
		clear(ClientConnector.class, null, "connector");
		clear(ClientSingleton.getClassSingleton().getConnector().getClass(), ClientSingleton.getClassSingleton().getConnector(), "clientConnector");
		AppTestSupport.signIn(user);
	}

	private static void clear(Class<?> c, Object o, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, null);
	}
}
