/*
 * Sets up a SIP account by hand on SipAccountsActivity: the manual entry is found by its resource
 * label and the form is filled. A first save without a domain must show the sip_warning_1 alert. A
 * second save with a domain must leave exactly one account in the client connector's list, with
 * the name, the domain and an oid.
 */
package smile.ringotel.it.settings.sipaccounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import smile.AppTestSupport;
import smile.TabsTestSupport;
import smile.android.api.mainclasses.ClientSingleton;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.ContactScreens;

/**
 * A SIP account set up by hand: left without a domain the screen shows the app's warning; with
 * one it is saved at the server.
 */
@RunWith(RobolectricTestRunner.class)
public class SipAccountTest {

	@Test
	public void manualAccountNeedsDomainAndIsSaved() throws Exception {
		AppTestSupport.signedIn("alice");
		// The activity is built without an intent, straight after sign-in.
		SipAccountsActivity accounts = Robolectric.buildActivity(SipAccountsActivity.class).setup().get();
		AppTestSupport.idle();
		// The entry's label is read from resources by name, so the lookup matches the text the app
		// actually shows.
		String manual = accounts.getString(ClientSingleton.getClassSingleton().getStringResourceId("create_sip_connect_b"));
		TabsTestSupport.waitUntil("the providers listed", () -> ContactScreens.withText(accounts.findViewById(R.id.container_body), manual) != null);
		// As with other provider rows, the press goes to the label's parent.
		TabsTestSupport.press((View) ContactScreens.withText(accounts.findViewById(R.id.container_body), manual).getParent());
		AppTestSupport.idle();
		((EditText) accounts.findViewById(R.id.etName)).setText("Office");
		((EditText) accounts.findViewById(R.id.etUser)).setText("201");
		((EditText) accounts.findViewById(R.id.etAuth)).setText("201");
		((EditText) accounts.findViewById(R.id.etPassword)).setText("secret");
		TabsTestSupport.press(accounts.findViewById(R.id.action_ok));
		AppTestSupport.idle();
		// The alert's message must equal the warning resource's text, read from the newest alert
		// dialog.
		assertEquals(accounts.getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_warning_1")),
			org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		((EditText) accounts.findViewById(R.id.etDomain)).setText("127.0.0.1");
		TabsTestSupport.press(accounts.findViewById(R.id.action_ok));
		// The do-while reads the list at least once. It stops as soon as the list is non-empty or
		// after 10000 ms of wall-clock time, and then requires exactly one account.
		List<Map> saved = null;
		long end = System.currentTimeMillis() + 10000;
		do {
			AppTestSupport.idle();
			saved = ClientSingleton.getClassSingleton().getClientConnector().getSIPAccounts();
		} while (saved.isEmpty() && System.currentTimeMillis() < end);
		assertEquals(1, saved.size());
		assertEquals("Office", saved.get(0).get("name"));
		assertEquals("127.0.0.1", saved.get(0).get("domain"));
		// Only the presence of an oid is checked, not its value.
		assertTrue(saved.get(0).get("oid") != null);
	}
}
