/*
 * Opens the privacy policy from the menu tab and checks that the web view's last loaded URL is the
 * url_privacy string, under the privacy_policy title.
 */
package smile.ringotel.it.settings.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import smile.AppTestSupport;
import smile.MainActivity;
import smile.TabsTestSupport;
import smile.android.api.util.viewers.web.LollipopFixedWebView;
import smile.ringotel.it.R;

/**
 * The privacy policy page the menu opens: the web view loads the app's policy address under its
 * title.
 */
@RunWith(RobolectricTestRunner.class)
public class WebviewTest {

	@Test
	public void policyPageLoads() throws Exception {
		MainActivity main = TabsTestSupport.launch("alice");
		TabsTestSupport.tab(main, R.id.tab_menu_indicator, MainActivity.MENU_TAB);
		TabsTestSupport.waitUntil("menu shown", () -> main.findViewById(R.id.llMenuPrivatePolicy) != null);
		TabsTestSupport.press(main.findViewById(R.id.llMenuPrivatePolicy));
		// The first activity started after the press is taken as the page's intent, without
		// draining other intents.
		WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		AppTestSupport.idle();
		LollipopFixedWebView web = page.findViewById(R.id.wvHtml);
		// The web view's shadow records the URL last passed to it for loading.
		assertEquals(page.getString(R.string.url_privacy), shadowOf(web).getLastLoadedUrl());
		assertTrue(TabsTestSupport.texts(page.findViewById(R.id.tvTitle)).contains(page.getString(R.string.privacy_policy)));
	}
}
