/*
 * Shows one email's body and attachments, and serves as the base for email screens whose
 * subclasses fill in setAttachments and setViewMode. On the first resume that has both a WebView
 * and an email set, onResume installs the web clients and then picks a path. If no local copy
 * exists it downloads the email through the client connector (loadData); otherwise it runs
 * ShowContent directly. ShowContent reads the HTML, text and attachment list in the background.
 * Its onPostExecute renders HTML in the WebView, or falls back to setText for plain text.
 * pbcontaner is the progress view shared by every path, and cancelPB marks a transfer that has
 * been requested but not yet started or finished.
 */
package smile.ringotel.it.email;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.StringTokenizer;

import smile.MainActivity;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.files.FileUtils;
import smile.ringotel.it.R;

public class EmailBaseActivity extends AppCompatActivity {

    protected WebView wvHtml;
    protected LinearLayout pbcontaner;
    private final Handler mHandler = new Handler();

    public static String EMAIL_REPLY_MODE="emailmode";

    /**
     * Must be an EditText (reply or compose mode, where the text is quoted) or a TextView (read
     * mode), because setText casts it to one of these two.
     */
    protected Object etEmailMessage;
    protected smile.cti.client.SessionInfo sessionInfo;
    protected smile.cti.client.EmailInfo emailInfo=null;

    protected String htmlBody=null;

    private static final String CSS="p{padding: 0; margin: 0;} blockquote{border-left: 2px solid #ddd; margin-left: 5px; padding-left: 10px;}.reply-cont {padding: 10px; background: white; background: transparent; }";

    protected java.util.List<File> attachments=new ArrayList<>();

    public static String EMAIL_REPLY="reply";
    public static String EMAIL_REPLY_FORWARD="reply_forward";
    public static String EMAIL_REPLY_ALL="reply_all";
    public static String EMAIL_REPLY_ASSIGN="reply_assign";

    /**
     * Set true when a download is requested and cleared when the transfer starts or ends. The
     * delayed check in MyFileLoadAsyncTask hides the progress view only if the flag is still true
     * after 3 seconds.
     */
    private boolean cancelPB=false;

    private Map contentMap;

    /**
     * Becomes true only after content loading has started without an exception, so later resumes
     * skip reloading and just hide the progress view.
     */
    private boolean isLoaded =false;

    @Override
    public void onResume() {
        Log.e(getClass().getSimpleName(), "onResume isLoaded= wv=" + wvHtml + " emailInfo=" + emailInfo);
        // Phones are locked to portrait, while tablets keep the orientation the system chooses.
        if (!ClientSingleton.getClassSingleton().getImageCache().isTablet())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if(!isLoaded) {
            if ( wvHtml != null && emailInfo != null) {
                try {
                    // Looks for an already downloaded copy of the email. A null result or a
                    // missing file sends control to loadData, which downloads it first.
                    File file = ClientSingleton.getClassSingleton().getClientConnector().getFile(emailInfo);
                    Log.e(getClass().getSimpleName(), "onResume emailInfo=" + file);
                    wvHtml.setWebViewClient(new MyBrowser());
                    wvHtml.setWebChromeClient(new WebChromeClient() {
                        @Override
                        public void onProgressChanged(WebView view, int newProgress) {
                            Log.d(getClass().getSimpleName(), "WebChromeClient onProgressChanged " + newProgress);

                        }

                        @Override
                        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                            Log.d(getClass().getSimpleName(), "WebChromeClient onCreateWindow");
                            return false;
                        }

                        @Override
                        @Deprecated
                        public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
                            Log.d(getClass().getSimpleName(), "WebChromeClient onShowCustomView");
                        }

                    });
                    if (file == null || !file.exists())
                        loadData();
                    else {
                        new ShowContent().execute();
                    }
                    isLoaded =true;
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        } else {
            pbcontaner.setVisibility(View.GONE);
        }
        ClientSingleton.getClassSingleton().setStatusBarColor(this, MainActivity.statusBarColor, ClientSingleton.IS_DARK_THEME);
        super.onResume();
    }

    /**
     * Keeps page navigation inside the email WebView and hides the progress view when a page
     * finishes.
     */
    private class MyBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // mailto and tel links go to whatever app handles them. If no app does, the exception
            // is ignored, but the URL still counts as handled, so the WebView does not try to load
            // it.
            if (url != null && (url.startsWith("mailto:") || url.startsWith("tel:"))) {
                try {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException ignore) {
                }
                return true;
            }
            // Any other link is loaded in this same WebView instead of an external browser.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {

        }

        @Override
        public void onPageFinished(WebView view, String url) {

            pbcontaner.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCod,
                                    String description, String failingUrl) {
            Log.e(getClass().getSimpleName(), "onReceivedError errorCod=" + errorCod + " description=" + description);
        }
    }

    /**
     * Shows progress, registers a listener on emailInfo, then asks the connector to download it.
     * The listener removes itself when the transfer ends. If the file now exists it starts
     * ShowContent, which manages progress itself; otherwise it hides progress through mHandler.
     */
    private void loadData() {
        if (pbcontaner.getVisibility() != View.VISIBLE)
            pbcontaner.setVisibility(View.VISIBLE);
        final smile.cti.client.FileTransferListener listener = new smile.cti.client.FileTransferListener() {
            @Override
            public void transferStarted(smile.cti.client.FileInfo info) {
                cancelPB = false;
            }

            @Override
            public void transferProgress(smile.cti.client.FileInfo info) {

            }

            @Override
            public void transferEnded(smile.cti.client.FileInfo info) {
                info.removeTransfrerListener(this);
                boolean showing = false;
                try {
                    File file = ClientSingleton.getClassSingleton().getClientConnector().getFile(info);
                    if (file != null && file.exists()) {
                        new ShowContent().execute();
                        showing = true;
                    }

                } catch (Exception e) {
                    e.printStackTrace();

                }
                // Copied to a final local so the posted lambda can read it; progress is hidden
                // only when nothing is going to be rendered.
                final boolean hide = !showing;
                mHandler.post(() -> {
                    if (hide)
                        pbcontaner.setVisibility(View.GONE);
                    cancelPB = false;
                });
            }
        };
        emailInfo.addTransfrerListener(listener);
        try {
            // Set before the request, so a transfer that never reports a start leaves the flag
            // raised.
            cancelPB = true;
            ClientSingleton.getClassSingleton().getClientConnector().loadFile(emailInfo);
        } catch (Exception e1) {
            e1.printStackTrace();
            // Unregisters the listener so a failed request leaves no callback attached to
            // emailInfo.
            emailInfo.removeTransfrerListener(listener);
            cancelPB = false;
            pbcontaner.setVisibility(View.GONE);
        }
    }

    /*
     Set email text when there is no html body
     */
    private void setText(final String content) {
        if (content != null) {
            // Temporary marker that replaces every line break so all the break forms can be split
            // in one pass.
            String line_sep="<}{>";

            // The first two passes match real CR and LF characters, and the third matches escaped
            // two-character text such as a backslash followed by n. CRLF is listed before CR, so a
            // pair becomes one marker: "hi\r\nyo" becomes "hi<}{>yo".
            String content_ = content.replaceAll("(\r\n|\n\r|\r|\n)", line_sep)
                    .replaceAll("(\\r\\n|\\n\\r|\\r|\\n)", line_sep)
                    .replaceAll("(\\\\r\\\\n|\\\\n\\\\r|\\\\r|\\\\n)", line_sep);

            // The marker is quoted because its braces are regex metacharacters. A limit of -1
            // keeps trailing empty strings, so blank lines at the end survive.
            String[] lines = content_.split(java.util.regex.Pattern.quote(line_sep), -1);

            StringBuffer buff=new StringBuffer();

            for (String line : lines) {
                // In an editable field each line is prefixed with ">" to mark it as quoted text,
                // except when the email code is 32.
                if (etEmailMessage instanceof EditText && emailInfo.getCode()!=32)
                    buff.append(">");
                buff.append(line).append("\r\n");
            }

            final String body =buff.toString();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (etEmailMessage instanceof EditText) {
                        EditText editText = ((EditText) etEmailMessage);
                        editText.setTextColor(ContextCompat.getColor(EmailBaseActivity.this, R.color.item_title));
                        // Two empty lines are placed ahead of the quoted body.
                        editText.setText("\r\n\r\n" + body);
                    } else {
                        TextView textView = ((TextView) etEmailMessage);
                        textView.setTextColor(ContextCompat.getColor(EmailBaseActivity.this, R.color.item_title));
                        textView.setText(body);
                    }
                    pbcontaner.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Loads the email parts off the UI thread and renders them afterwards. Result slots are 0 for
     * HTML, 1 for text and 2 for attachments.
     */
    class ShowContent extends AsyncTask<Void, Void, Object[]> {

        @Override
        protected Object[] doInBackground(Void... voids) {
            Object[] param;
            String htmlBody= emailInfo.getHtml();
            String txtBody="";
            // Plain text is fetched only when there is no HTML body.
            if(htmlBody==null || htmlBody.isEmpty())
                txtBody= emailInfo.getText();



            java.util.List<File> files=emailInfo.getAttachments();
            // Nulls are replaced with "" or an empty list so onPostExecute can cast each slot
            // without a null check.
            param=new Object[] {htmlBody!=null ? htmlBody : "", txtBody!=null ? txtBody : "",
                    files==null ? new ArrayList<>() : files};
            return param;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbcontaner.post(new Runnable() {
                @Override
                public void run() {
                    pbcontaner.setVisibility(View.VISIBLE);
                }
            });
        }

        @Override
        protected void onPostExecute(Object[] result) {
            super.onPostExecute(result);
            String htmlBody = (String) result[0];
            // Without HTML the WebView is hidden and the text goes to etEmailMessage. The htmlBody
            // field is then left holding the empty string.
            if (htmlBody == null || htmlBody.isEmpty()) {

                if(wvHtml.getVisibility()!=View.GONE)
                    wvHtml.setVisibility(View.GONE);

                String txtBody = (String) result[1];
                if (txtBody != null) {
                    EmailBaseActivity.this.htmlBody=htmlBody;
                    setText(txtBody);
                }
            } else {
                EmailBaseActivity.this.htmlBody = htmlBody;

                if(wvHtml.getVisibility()!=View.VISIBLE)
                    wvHtml.setVisibility(View.VISIBLE);
                // A "file:" base URL makes relative references in the message resolve against
                // local files. The progress view is hidden later by MyBrowser.onPageFinished.
                wvHtml.loadDataWithBaseURL("file:", htmlBody, "text/html",
                        "UTF-8", null);

                // This view exists only in some layouts, so it is looked up and shown only when
                // present.
                if(findViewById(R.id.ivDeleteHtml)!=null)
                    findViewById(R.id.ivDeleteHtml).setVisibility(View.VISIBLE);
            }

            java.util.List<File> files =(java.util.List<File>) result[2];

            // The attachment list is replaced only when the email has attachments. Exceptions
            // thrown from a subclass's setAttachments are swallowed.
            if (files!=null && !files.isEmpty()) {
                EmailBaseActivity.this.attachments.clear();
                EmailBaseActivity.this.attachments.addAll(files);
                try {
                    setAttachments();

                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Rewrites inline CSS values. Each rule holds a start marker, an end marker and a replacement.
     * Every span between a start marker and the next end marker is replaced, so "font-size:12px;"
     * becomes "font-size:xx-large;". Null or empty input returns "".
     */
    private  String  parse(String content) {
        if (content != null && !content.isEmpty()) {
            java.util.List<String[]> items = new ArrayList<>();
            items.add(new String[]{"font-size:", ";", "xx-large"});
            items.add(new String[]{"background-color:rgb(", ")", "37,43,64"});
            items.add(new String[]{"rgb(0", ")", "255,255,255"});
            items.add(new String[]{" color: rgb(", ")", "255,255,255"});
            items.add(new String[]{" color:rgb(", ")", "255,255,255"});
            items.add(new String[]{"color:#", ";", "ffffff"});
            items.add(new String[]{"line-height:", ";", "xx-large"});
            java.util.List<Pair<Integer, Integer>> ids = new ArrayList<>();
            for (String[] row : items) {
                // Lowercased again for each rule, because the previous rule may have changed the
                // content and shifted indexes. Matching is case-insensitive while the replacements
                // go into the original text.
                String contentLower = content.toLowerCase();
                Log.e(getClass().getSimpleName(), "row[0]=" + row[0]);
                int idx = 0;

                while (idx != -1) {
                    idx = contentLower.indexOf(row[0], idx);

                    if (idx != -1) {
                        int idxEnd = contentLower.indexOf(row[1], idx + 1);
                        ids.add(Pair.create(idx + row[0].length(), idxEnd));
                        idx = idxEnd;
                    }
                }
                if (!ids.isEmpty()) {
                    StringBuilder stringBuilder = new StringBuilder(content);
                    // Replacing from the last span to the first keeps the indexes of earlier spans
                    // valid after lengths change.
                    for (int i = ids.size() - 1; i >= 0; i--) {
                        Pair<Integer, Integer> idPair = ids.get(i);
                        stringBuilder.replace(idPair.first, idPair.second, row[2]);
                    }
                    content = stringBuilder.toString();
                    ids.clear();
                }
            }
        } else
            return "";
        return content;
    }

    /**
     * Downloads one attachment file and opens it with FileUtils once the transfer ends. The caller
     * must pass the file as the first parameter.
     */
    class MyFileLoadAsyncTask extends AsyncTask<File, Void, Void> {

        @Override
        protected Void doInBackground(File... params) {
            try {
                File file = params[0];
                ClientSingleton.getClassSingleton().getClientConnector().loadFile(file, new smile.cti.client.FileTransferListener() {

                    @Override
                    public void transferStarted(smile.cti.client.FileInfo info) {

                    }

                    @Override
                    public void transferProgress(smile.cti.client.FileInfo info) {

                    }

                    @Override
                    public void transferEnded(smile.cti.client.FileInfo info) {
                        try {

                            File file = ClientSingleton.getClassSingleton().getClientConnector().getFile(info);
                            if (file != null && file.exists()) {
                                FileUtils.openFile(EmailBaseActivity.this, file);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                });
                // A 3-second timer hides the progress view if cancelPB has not been cleared by
                // then.
                cancelPB =true;
                mHandler.postDelayed(() ->{
                    if(cancelPB) {
                        pbcontaner.setVisibility(View.GONE);
                    }
                    cancelPB =false;
                },3000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            pbcontaner.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            pbcontaner.setVisibility(View.GONE);
        }
    }

    /**
     * Hook for subclasses to show the attachments list. ShowContent calls it after refreshing
     * attachments.
     */
    protected void setAttachments() {

    }

    /**
     * Returns the activity itself as its context.
     */
    public Context getContext() {
        return this;
    }

    /**
     * Hook for subclasses to switch between view and edit modes; it does nothing here.
     */
    public void setViewMode(boolean flag) {

    }
}
