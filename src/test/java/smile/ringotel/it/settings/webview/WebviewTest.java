package smile.ringotel.it.settings.webview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import smile.AppTestSupport;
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
		AppTestSupport.signedIn("alice");
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), WebviewActivity.class);
		intent.putExtra("policy", true);
		intent.putExtra("isWithCustomClient", true);
		WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
		AppTestSupport.idle();
		LollipopFixedWebView web = page.findViewById(R.id.wvHtml);
		assertEquals(page.getString(R.string.url_privacy), shadowOf(web).getLastLoadedUrl());
		assertEquals(page.getString(R.string.privacy_policy), ((TextView) page.findViewById(R.id.tvTitle)).getText().toString());
	}
}
