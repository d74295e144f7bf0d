package smile.ringotel.it.fragments.fragment_contacts;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import smile.AppTestSupport;
import smile.android.api.client.ClientSettings;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.ContactInfoObject;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.ContactCollector;
import smile.ringotel.it.fragments.fragment_contacts.contactsgroup.viewgroup.ViewContactsActivity;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;

/** alice signed in once per JVM, her contacts as the server keeps them, and what a screen shows. */
public final class ContactScreens {
	private static boolean signedIn;

	static ClientConnector alice() throws Exception {
		if (!signedIn || connector() == null) {
			// the sign-in screens clear the first-run flag when they sign in
			ClientSettings.setLocalParameter("newInstall", false);
			AppTestSupport.signedIn("alice");
			signedIn = true;
		}
		return connector();
	}

	static ClientConnector connector() {
		return ClientSingleton.getClassSingleton().getClientConnector();
	}

	/** Reloads everything from the server, then the contact of that name (null if none). */
	static ContactInfo reloaded(String name) throws Exception {
		connector().reloadObjects();
		AppTestSupport.idle();
		return named(name);
	}

	static ContactInfo named(String name) {
		for (ContactInfo c : connector().getContacts()) {
			if (name.equals(c.getName())) {
				return c;
			}
		}
		return null;
	}

	/** Runs the main looper, its clock going on, until the condition holds (at most ~10 s). */
	static void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
			Thread.sleep(200);
		}
		ShadowLooper.idleMainLooper();
	}

	/** The texts of all TextViews under the view. */
	static List<String> texts(View view) {
		List<String> list = new ArrayList<>();
		if (view instanceof TextView) {
			list.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				list.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return list;
	}

	static List<String> texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	/** The first view under root showing exactly this text. */
	public static View withText(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = withText(((ViewGroup) root).getChildAt(i), text);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}

	/** The texts the latest dialog shows. */
	static List<String> dialogTexts() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d == null ? new ArrayList<>() : texts(d.getWindow().getDecorView());
	}

	/** Clicks the row (the nearest clickable parent) that shows this text; false if none shows it. */
	static boolean clickRow(View root, String text) {
		View v = withText(root, text);
		while (v != null && !v.hasOnClickListeners()) {
			v = v.getParent() instanceof View ? (View) v.getParent() : null;
		}
		if (v == null) {
			return false;
		}
		v.performClick();
		ShadowLooper.idleMainLooper();
		return true;
	}

	/** Confirms the latest alert dialog with its positive button. */
	static void confirm() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d instanceof androidx.appcompat.app.AlertDialog) {
			((androidx.appcompat.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		} else {
			((android.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		}
		ShadowLooper.idleMainLooper();
	}

	/** The group row of the contact list, as the contacts tab gets it. */
	static ContactInfoObject groupRow(String name) throws Exception {
		for (ContactInfoObject o : ContactCollector.collect(0, false).second) {
			if (o.getMode() == 8 && name.equals(o.toString())) {
				return o;
			}
		}
		throw new AssertionError("no group row " + name);
	}

	/** Opens the group's screen the way the contacts tab does, once it lists its members. */
	static ViewContactsActivity view(String group) throws Exception {
		ClientSingleton.getClassSingleton().setObjectParsel(groupRow(group));
		ViewContactsActivity screen = Robolectric.buildActivity(ViewContactsActivity.class).setup().get();
		until(() -> withText(screen.getWindow().getDecorView(), "Carol Chen") != null);
		return screen;
	}
}
