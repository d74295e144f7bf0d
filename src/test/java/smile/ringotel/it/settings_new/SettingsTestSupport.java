package smile.ringotel.it.settings_new;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;

import smile.AppTestSupport;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ClientConnector;

/**
 * The settings screen as the signed-in user opens it, and a restart of the client: the connector
 * signs out and a new one starts, reading what the last one stored, as on the next launch.
 */
final class SettingsTestSupport {

	static SettingsActivityNew open(int page) throws Exception {
		SettingsActivityNew settings = Robolectric.buildActivity(SettingsActivityNew.class).setup().get();
		AppTestSupport.idle();
		if (page != SettingsActivityNew.TOP_FRAGMENT) {
			int row = page == SettingsActivityNew.GENERAL_SETTINGS_FRAGMENT ? smile.ringotel.it.R.id.llGeneralSettings
				: page == SettingsActivityNew.PERMISSIONS_FRAGMENT ? smile.ringotel.it.R.id.llPermission
				: smile.ringotel.it.R.id.llNotificationSettings;
			settings.findViewById(row).performClick();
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
