/*
 * Opens the SIP accounts screen from the menu tab, picks the number provider by its label, and
 * checks the offer: price, number, tariff name and the SipTariffDetails dialog's lines. It then
 * ticks the terms and requests a number. It expects a refusal dialog, no ACTION_VIEW activity
 * started and an unchanged price. text() reads a TextView by id, returning null when it is absent.
 * find() searches a view tree for exact text. The waits poll these helpers until the screen
 * catches up.
 */
package smile.ringotel.it.settings.sipaccounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import smile.AppTestSupport;
import smile.MainActivity;
import smile.TabsTestSupport;
import smile.android.api.mainclasses.ClientSingleton;
import smile.ringotel.it.R;
import smile.ringotel.it.settings.sipaccounts.tariff_details.SipTariffDetails;

/**
 * From the menu tab's SIP accounts row: the stand-in's number provider is offered, its numbers and
 * tariffs are shown with a tariff's details, and requesting a number buys nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class NumberOfferTest {

	@Test
	public void offerShowsNumbersAndTariffDetailsAndNothingIsBought() throws Exception {
		MainActivity main = TabsTestSupport.launch("alice");
		TabsTestSupport.tab(main, R.id.tab_menu_indicator, MainActivity.MENU_TAB);
		TabsTestSupport.waitUntil("menu shown", () -> main.findViewById(R.id.llMenuSip) != null);
		TabsTestSupport.press(main.findViewById(R.id.llMenuSip));
		// The menu press may start other activities first, so started intents are consumed in
		// order until SipAccountsActivity's appears.
		Intent open = shadowOf(main).getNextStartedActivity();
		while (!SipAccountsActivity.class.getName().equals(open.getComponent().getClassName()))
			open = shadowOf(main).getNextStartedActivity();
		SipAccountsActivity accounts = Robolectric.buildActivity(SipAccountsActivity.class, open).setup().get();

		// no accounts yet: the list of providers, the stand-in's one first
		TabsTestSupport.waitUntil("providers listed", () -> find(accounts.findViewById(R.id.container_body), "Stand-in Numbers") != null);
		// The press goes to the label's parent view rather than to the label itself.
		TabsTestSupport.press((View) find(accounts.findViewById(R.id.container_body), "Stand-in Numbers").getParent());
		View body = accounts.findViewById(R.id.container_body);
		// The failure message is built by a supplier, so it lists the texts shown when the wait
		// gives up. While the price view is missing, text() returns null and the wait goes on.
		TabsTestSupport.waitUntil(() -> "offer shown: " + TabsTestSupport.texts(body), () -> "150 UAH".equals(text(accounts, R.id.tvTariffPrice)));
		List<String> texts = TabsTestSupport.texts(body);
		assertTrue(texts.toString(), texts.contains("+380441110001") && texts.contains("Basic"));

		TabsTestSupport.press(accounts.findViewById(R.id.tvTariffInfo));
		AppTestSupport.idle();
		Dialog details = ShadowDialog.getLatestDialog();
		assertTrue(details instanceof SipTariffDetails);
		List<String> shown = TabsTestSupport.texts(details.getWindow().getDecorView());
		// The currency word is looked up by resource name, so the expected lines follow the app's
		// own strings, for example "100 " plus that word.
		String ua = accounts.getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_tariff_ua"));
		assertTrue(shown.toString(), shown.contains("Basic") && shown.contains("100 " + ua) && shown.contains("50 " + ua)
			&& shown.contains("https://numbers.stand-in.test/basic"));
		// The dismissed dialog is still used below as an identity mark, to tell a newer dialog
		// from it.
		details.dismiss();

		// the request: the terms ticked, the number asked for; the stand-in refuses it unpaid, no payment page opens
		TabsTestSupport.press(accounts.findViewById(R.id.cbUssageInfo));
		TabsTestSupport.press(accounts.findViewById(R.id.bRequestNumber));
		String refused = "Unpaid: the stand-in takes no payment, nothing was bought";
		// The refusal counts only in a dialog other than the details dialog whose texts contain
		// the exact message.
		TabsTestSupport.waitUntil("the refusal shown", () -> ShadowDialog.getLatestDialog() != details
			&& TabsTestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(refused));
		Intent next;
		// Every activity started since then is drained, and none may be a view intent such as a
		// payment page. The intent's string is the failure message.
		while ((next = shadowOf(accounts).getNextStartedActivity()) != null)
			assertTrue(String.valueOf(next), !Intent.ACTION_VIEW.equals(next.getAction()));
		assertEquals("150 UAH", text(accounts, R.id.tvTariffPrice));
	}

	private static String text(SipAccountsActivity accounts, int id) {
		TextView view = accounts.findViewById(id);
		return view == null ? null : view.getText().toString();
	}

	/**
	 * Depth-first search, with exact equality on getText().toString(). The first match in child
	 * order wins, and null means nothing matched.
	 */
	private static TextView find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return (TextView) view;
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				TextView found = find(((android.view.ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}
}
