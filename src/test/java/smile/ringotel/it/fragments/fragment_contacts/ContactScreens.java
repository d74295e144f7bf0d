package smile.ringotel.it.fragments.fragment_contacts;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import smile.AppTestSupport;
import smile.TabsTestSupport;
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

	/** Runs the main looper, its clock going on, until the condition holds; fails after ~10 s. */
	static void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
			Thread.sleep(200);
		}
		ShadowLooper.idleMainLooper();
		assertTrue("waited ~10 s in vain", condition.getAsBoolean());
	}

	/** The texts the user sees under the view. */
	static List<String> texts(View view) {
		return TabsTestSupport.texts(view);
	}

	static List<String> texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	/** The first view under root the user sees showing exactly this text. */
	public static View withText(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && TabsTestSupport.seen(root)) {
			return root;
		}
		if (root instanceof ViewGroup && root.isShown()) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = withText(((ViewGroup) root).getChildAt(i), text);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}

	/** The texts the latest dialog shows, while it shows. */
	static List<String> dialogTexts() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d == null || !d.isShowing() ? new ArrayList<>() : texts(d.getWindow().getDecorView());
	}

	/** Presses the row (the nearest clickable parent) that shows this text; false if the user sees none. */
	static boolean clickRow(View root, String text) throws InterruptedException {
		View v = withText(root, text);
		while (v != null && !v.hasOnClickListeners()) {
			v = v.getParent() instanceof View ? (View) v.getParent() : null;
		}
		if (v == null) {
			return false;
		}
		TabsTestSupport.press(v);
		ShadowLooper.idleMainLooper();
		return true;
	}

	/** Confirms the latest alert dialog with its positive button. */
	static void confirm() throws InterruptedException {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d instanceof androidx.appcompat.app.AlertDialog) {
			TabsTestSupport.press(((androidx.appcompat.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
		} else {
			TabsTestSupport.press(((android.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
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
		return viewController(group).get();
	}

	/** The same, its controller kept so the screen can be turned. */
	static ActivityController<ViewContactsActivity> viewController(String group) throws Exception {
		ClientSingleton.getClassSingleton().setObjectParsel(groupRow(group));
		ActivityController<ViewContactsActivity> controller = Robolectric.buildActivity(ViewContactsActivity.class).setup();
		until(() -> withText(controller.get().getWindow().getDecorView(), "Carol Chen") != null);
		return controller;
	}
}
