/*
 * Loads the URL given to newInstance into a WebView with JavaScript, DOM storage and caching
 * turned on. The URL travels in the argument bundle: onCreate reads it and onCreateView loads it.
 * The inner client keeps ordinary links in the same view, passes mailto: and tel: links to another
 * app, and hides the progress bar when a page finishes.
 */
package smile.ringotel.it.settings.webview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import smile.android.api.util.viewers.web.LollipopFixedWebView;
import smile.ringotel.it.R;

public class WebviewFragment extends Fragment {

    protected View mView;
    protected LollipopFixedWebView webView;
    private String url;

    /**
     * Keeping the URL in the arguments lets it survive when the system recreates the fragment.
     */
    public static WebviewFragment newInstance(String url) {
        WebviewFragment fragment = new WebviewFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework uses this public no-argument constructor to recreate the fragment. Callers
     * should use newInstance so the URL argument is set.
     */
    public WebviewFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getArguments() != null) {
            url = getArguments().getString("url");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If inflation throws InflateException, the exception is swallowed and mView keeps its
        // earlier value, which is null on first creation.
        try {
            mView = inflater.inflate(R.layout.settings_policy, container, false);
            webView = (LollipopFixedWebView) mView.findViewById(R.id.wvHtml);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setLoadsImagesAutomatically(true);
            // LOAD_CACHE_ELSE_NETWORK serves a cached copy even when it has expired and goes to
            // the network only when nothing is cached.
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            webView.getSettings().setAppCacheEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setSavePassword(true);
            webView.getSettings().setSaveFormData(true);

            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            webView.setScrollbarFadingEnabled(true);
            webView.setVerticalScrollBarEnabled(true);

            webView.setWebViewClient(new MyBrowser());
            webView.loadUrl(url);
        } catch (InflateException ignore) {

        }
        return mView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private class MyBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // mailto: and tel: links open in an external app through ACTION_VIEW, and are dropped
            // if no app can handle them. Returning true in every branch stops the WebView from
            // loading the link on its own.
            if (url != null && (url.startsWith("mailto:") || url.startsWith("tel:"))) {
                try {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException ignore) {
                }
                return true;
            }
            // Any other link is loaded into this same view.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs after every page load, including redirects and later link loads. Once hidden,
            // the bar stays hidden.
            mView.findViewById(R.id.progressBar).setVisibility(View.GONE);
        }

    }
}
