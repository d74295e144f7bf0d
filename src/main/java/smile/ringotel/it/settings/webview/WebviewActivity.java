/*
 * Shows a single web page in a WebviewFragment under the shared settings header, choosing the page
 * and title from the launching intent's extras. onCreate tests the extras onlineconnection,
 * onlinescore and title in that order and falls back to the privacy policy. It stores url and
 * title for the modes that use them, then setFragment builds the fragment and sets the header text
 * for that mode. The back arrow finishes the activity through onClick.
 */
package smile.ringotel.it.settings.webview;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import java.util.Locale;

import smile.MainActivity;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

public class WebviewActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView tvTitle;
    private MenuItem settingsItem;
    private WebviewFragment webviewFragment;

    /**
     * Mode codes passed from onCreate to setFragment; they only need to be distinct.
     */
    private final int ONLINE_CONNECT = 0;
    private final int SCORE_FRAGMENT = 1;
    private final int POLICY_FRAGMENT = 2;
    private final int CUSTOM_PAGES = 3;

    /**
     * Taken from the intent for ONLINE_CONNECT and CUSTOM_PAGES. POLICY_FRAGMENT sets it from a
     * string resource, and SCORE_FRAGMENT leaves it unused.
     */
    private String url;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        tvTitle = (TextView)findViewById(R.id.tvTitle);
        MyImageView ivHome = (MyImageView) findViewById(R.id.ivProfileHome);
        ImageCache imageCache = MobileApplication.getInstance().getImageCache();
        // With a null cache the back arrow has no image but still gets its click listener.
        if (imageCache!=null)
            ivHome.setImageBitmap(imageCache.getSvgBitmap(!ClientSingleton.IS_DARK_THEME? ClientSingleton.getClassSingleton().getRawResourceId("nav_back") : ClientSingleton.getClassSingleton().getRawResourceId("nav_back_night")));
        ivHome.setOnClickListener(this);
        MyImageView ivDone = (MyImageView)findViewById(R.id.ivProfileDone);
        ivDone.setVisibility(View.INVISIBLE);

        // Example: an intent carrying both onlinescore and title selects SCORE_FRAGMENT, because
        // onlinescore is tested first. An intent with none of the three extras selects
        // POLICY_FRAGMENT.
        int fragment = getIntent().hasExtra("onlineconnection")? ONLINE_CONNECT : getIntent().hasExtra("onlinescore")? SCORE_FRAGMENT : getIntent().hasExtra("title")? CUSTOM_PAGES: POLICY_FRAGMENT;
        if (fragment == ONLINE_CONNECT)
            url = getIntent().getStringExtra("url");
        else if (fragment == CUSTOM_PAGES) {
            url = getIntent().getStringExtra("url");
            title = getIntent().getStringExtra("title");
        }
        setFragment(fragment);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(MainActivity.statusBarColor));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each case builds the fragment only while webviewFragment is null, replaces content_body and
     * sets the header title. The single commit at the end applies whichever replace ran, and an
     * unknown code commits an empty transaction.
     */
    private void setFragment(int fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        switch (fragment) {
            case ONLINE_CONNECT:
                if (webviewFragment == null) {
                    // Without a url extra, the activation address is built from the connector's
                    // user id. A non-empty id adds a userid parameter before the test flag; a null
                    // or empty id leaves only the test flag. An exception from the connector falls
                    // back to the same address without an id.
                    if (url == null) {
                        try {
                            String trClientId = ClientSingleton.getClassSingleton().getClientConnector().getUserId();
                            url = "https://www.carrier.example/online_activation/?"+(trClientId != null && !trClientId.isEmpty() ? "userid="+trClientId : "")+"&test=yes";
                        } catch (Exception e)   {
                            url = "https://www.carrier.example/online_activation/?&test=yes";
                        }
                    }
                    webviewFragment = WebviewFragment.newInstance(url);
                    // The tracker event is sent only when the fragment is created.
                    ClientApplication.sendTrackerCustomEvent("it_number_action", "get_number");

                }
                transaction.replace(R.id.content_body, webviewFragment);
                tvTitle.setText(getString(ClientSingleton.getClassSingleton().getStringResourceId("menu_online_connection")));
                break;
            case SCORE_FRAGMENT:
                if (webviewFragment == null) {
                    // The uk path is used only when the device language is uk; every other
                    // language gets the ru path.
                    String scoreUrl = "uk".equals(Locale.getDefault().getLanguage()) ?  "https://payments.example/r3/uk/carrier/" : "https://payments.example/r3/ru/carrier/";
                    Log.e(this.getClass().getSimpleName(), "url=="+scoreUrl);
                    webviewFragment = WebviewFragment.newInstance(scoreUrl);
                }
                transaction.replace(R.id.content_body, webviewFragment);
                tvTitle.setText(getString(ClientSingleton.getClassSingleton().getStringResourceId("menu_online_score")));
                break;
            case POLICY_FRAGMENT:
                if (webviewFragment == null) {
                    url = getString(R.string.url_privacy);
                    webviewFragment = WebviewFragment.newInstance(url);
                }
                transaction.replace(R.id.content_body, webviewFragment);
                MobileApplication.toLog(this.getClass().getSimpleName(), "WebviewActivity url="+url);
                tvTitle.setText(getString(ClientSingleton.getClassSingleton().getStringResourceId("privacy_policy")));
                break;
            case CUSTOM_PAGES:
                if (webviewFragment == null) {
                    webviewFragment = WebviewFragment.newInstance(url);
                }
                transaction.replace(R.id.content_body, webviewFragment);
                // The header shows the title extra as given, not a string resource.
                tvTitle.setText(title);
                break;
            default:
                break;
        }
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onClick(View view) {
        // Both header icons lead to finish, but only ivProfileHome has this listener set here.
        switch (view.getId()) {
            case R.id.ivProfileHome:
            case R.id.ivProfileDone:
                finish();
                break;
            default:
                break;
        }
    }
}
