/*
 * Connects a number alice already has as her SIP account. With phone permissions granted, the menu
 * opens RegistrationOldNumberActivity, where she enters the number, ticks the terms and requests a
 * code. The test waits until the server holds a one-time code for the number and the
 * RegisterOldNumberFragment has its view. It then types a wrong code, expecting the reg5_warning3
 * alert with the screen still open. Finally it types the right code, waits for the screen to
 * finish and checks the single account's phone and provider. type() spreads a code over four
 * single-character boxes.
 */
package smile.ringotel.it.settings.sipaccounts.registration_it_old_number;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.EditText;
import androidx.fragment.app.Fragment;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import smile.AppTestSupport;
import smile.MainActivity;
import smile.TabsTestSupport;
import smile.android.api.mainclasses.ClientSingleton;
import smile.ringotel.it.R;
import smile.ringotel.it.settings.sipaccounts.registration_it_old_number.fragments.RegisterOldNumberFragment;

/**
 * The menu tab's "own number" row: alice enters a number she has, the stand-in sends it a one-time
 * code; a wrong code shows the app's error, the right one connects the number as her SIP account.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectOldNumberTest {

	@Test
	public void existingNumberConnectsWithTheCode() throws Exception {
		// These permissions are granted before the app is launched.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE,
			Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);
		MainActivity main = TabsTestSupport.launch("alice");
		TabsTestSupport.tab(main, R.id.tab_menu_indicator, MainActivity.MENU_TAB);
		TabsTestSupport.waitUntil("menu shown", () -> main.findViewById(R.id.llMenuOldSip) != null);
		TabsTestSupport.press(main.findViewById(R.id.llMenuOldSip));
		Intent open = shadowOf(main).getNextStartedActivity();
		// Started intents are consumed until the registration activity's intent appears.
		while (!RegistrationOldNumberActivity.class.getName().equals(open.getComponent().getClassName()))
			open = shadowOf(main).getNextStartedActivity();
		RegistrationOldNumberActivity screen = Robolectric.buildActivity(RegistrationOldNumberActivity.class, open).setup().get();
		AppTestSupport.idle();

		String number = "+380501234567";
		((EditText) screen.findViewById(R.id.etData)).setText(number);
		TabsTestSupport.press(screen.findViewById(R.id.cbUssageInfo));
		TabsTestSupport.press(screen.findViewById(R.id.bRequestNumber));
		// The condition needs both the code at the server and the code screen's view ready. Any
		// exception from the lookup is rethrown unchecked.
		TabsTestSupport.waitUntil("the code sent and its screen", () -> {
			try {
				Fragment f = screen.getSupportFragmentManager().findFragmentById(R.id.content_body);
				return AppTestSupport.server().oneTimeCode(number) != null && f instanceof RegisterOldNumberFragment && f.getView() != null;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		String code = AppTestSupport.server().oneTimeCode(number);

		// The wrong code always differs from the real one: "1111" if the real code is "0000",
		// otherwise "0000".
		type(screen, code.equals("0000") ? "1111" : "0000");
		String wrong = screen.getString(ClientSingleton.getClassSingleton().getStringResourceId("reg5_warning3"));
		// Before any alert exists, the newest alert dialog is null, which the first test guards.
		// String.valueOf turns a null message into "null" instead of throwing.
		TabsTestSupport.waitUntil("the wrong code refused", () -> ShadowAlertDialog.getLatestAlertDialog() != null
			&& wrong.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// A wrong code must leave the screen open for another try.
		assertTrue(!screen.isFinishing());

		type(screen, code);
		TabsTestSupport.waitUntil("the screen closing", screen::isFinishing);
		List<Map> accounts = ClientSingleton.getClassSingleton().getClientConnector().getSIPAccounts();
		assertEquals(1, accounts.size());
		assertEquals(number, accounts.get(0).get("phone"));
		assertEquals("intertelecom", accounts.get(0).get("provider"));
	}

	/**
	 * Puts one character of the code into each of the four boxes, in order. "4821" becomes "4",
	 * "8", "2", "1". The code needs at least four characters, because substring throws for shorter
	 * ones, and any extra characters are ignored.
	 */
	private static void type(RegistrationOldNumberActivity screen, String code) throws Exception {
		int[] boxes = {R.id.et1, R.id.et2, R.id.et3, R.id.et4};
		for (int i = 0; i < 4; i++)
			((EditText) screen.findViewById(boxes[i])).setText(code.substring(i, i + 1));
		AppTestSupport.idle();
	}
}
