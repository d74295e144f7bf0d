/*
 * Shows one email passed in through the launching intent and offers actions on it. onCreate fills
 * the header fields, sets up the WebView and the reply, reply-all and forward icons, and refreshes
 * the session from the client connector. Menu items open the sender's contact profile or delete
 * the message. Connector calls for delete and reply run on plain worker threads, and their results
 * come back to the UI through mHandler. The inherited emailInfo and the sessionInfo field are the
 * state these paths share: emailInfo is read by the menu, delete and reply code, and sessionInfo
 * is needed only by delete.
 */
package smile.ringotel.it.email;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import smile.MainActivity;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.EmailInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.RingoContactProfileViewerActivity;

/**
 * Handles toolbar menu clicks and clicks on the details toggle and action icons itself, instead of
 * using separate listener objects.
 */
public class EmailFormActivity extends EmailBaseActivity implements MenuItem.OnMenuItemClickListener, View.OnClickListener {


    /**
     * Attachment rows built by addAttach are appended here, one per file.
     */
    private LinearLayout llAtachment;
    private TextView tvDetails;
    /**
     * Set from the "sessionInfo" extra and then swapped for the connector's instance with the same
     * id. Delete needs it to be non-null, and it stays null when the extra is absent.
     */
    private SessionInfo sessionInfo;
    /**
     * Created with no arguments while the activity is built, so it is bound to that thread's
     * looper, the main thread. Worker threads post to it to touch views.
     */
    private final Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        System.currentTimeMillis();
        setContentView(R.layout.activity_email_form);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        Intent intent = getIntent();

        etEmailMessage = findViewById(R.id.etEmailMessage);
        llAtachment = findViewById(R.id.llAttachments);
        pbcontaner = findViewById(R.id.pbcontaner);

        // Only whether the "view" extra is present matters, not its value. The same test shows or
        // hides the llCMHeader block on the next line.
        setViewMode(intent.hasExtra("view"));

        findViewById(R.id.llCMHeader).setVisibility(intent.hasExtra("view") ? View.VISIBLE : View.GONE);
        intent.getBooleanExtra("isQueue", false);
        // All header and WebView setup depends on this extra. Without it emailInfo is not assigned
        // here, and the menu items depend on it being non-null.
        if (intent.hasExtra("emailInfo")) {
            emailInfo = (EmailInfo) intent.getSerializableExtra("emailInfo");
            Log.e(getClass().getSimpleName(), "emailInfo " + emailInfo.getSenderId());
            tvDetails = findViewById(R.id.tvDetail);
            // The underline makes the label look like a link. It starts with the "hide details"
            // text, and onClick compares against that exact text to decide which way to toggle.
            tvDetails.setPaintFlags(tvDetails.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            tvDetails.setText(getString(ClientSingleton.getClassSingleton().getStringResourceId("email_hide_details")));
            tvDetails.setOnClickListener(this);
            // The email time is converted to local time through the connector before formatting.
            // If anything fails, the stack trace is printed and the time view keeps its layout
            // text.
            try {
                ((TextView) findViewById(R.id.tvMessageTime)).setText(ClientSingleton.getClassSingleton().getDateTimeString(ClientSingleton.getClassSingleton().getClientConnector().getLocalTime(emailInfo.getTime())));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The Cc row is made visible only for a non-empty Cc value. Otherwise its visibility
            // is left as the layout sets it.
            if (emailInfo.getCc() != null && emailInfo.getCc().length() != 0) {
                findViewById(R.id.llCc).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tvCc)).setText(emailInfo.getCc());
            }
            ((TextView) findViewById(R.id.tvEmailTo)).setText(emailInfo.getTo());


            ((TextView) findViewById(R.id.tvEmailFrom)).setText(emailInfo.getFrom());
            // The literal text "null" is treated the same as a missing subject. For example, a
            // subject of "null" is shown as an empty string.
            if (emailInfo.getSubject() != null && emailInfo.getSubject().length() > 0 && !"null".equals(emailInfo.getSubject())) {
                ((TextView) findViewById(R.id.tvEmailSubject)).setText(emailInfo.getSubject());
            } else {
                ((TextView) findViewById(R.id.tvEmailSubject)).setText("");
            }
            // JavaScript is off, and cached copies are used before the network.
            wvHtml = (WebView) findViewById(R.id.wvHtml);
            wvHtml.getSettings().setJavaScriptEnabled(false);
            wvHtml.getSettings().setLoadsImagesAutomatically(true);
            wvHtml.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            wvHtml.getSettings().setDomStorageEnabled(true);
            wvHtml.getSettings().setSavePassword(true);
            wvHtml.getSettings().setSaveFormData(true);
            wvHtml.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            wvHtml.setScrollbarFadingEnabled(true);
            wvHtml.setVerticalScrollBarEnabled(true);
            wvHtml.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            // The wide viewport together with overview mode lays the page out at its own width and
            // then fits it to the screen. Pinch zoom works, but the on-screen zoom buttons are
            // hidden.
            wvHtml.getSettings().setUseWideViewPort(true);
            wvHtml.getSettings().setLoadWithOverviewMode(true);
            wvHtml.getSettings().setSupportZoom(true);
            wvHtml.getSettings().setBuiltInZoomControls(true);
            wvHtml.getSettings().setDisplayZoomControls(false);

            Log.e(getClass().getSimpleName(), "POINT3");


        }
        // The deserialized extra is a copy, so it is used only for its id. The live session is
        // then fetched from the connector by that id.
        sessionInfo = (SessionInfo) intent.getSerializableExtra("sessionInfo");
        if (sessionInfo != null) {
            sessionInfo = ClientSingleton.getClassSingleton().getClientConnector().getSessionInfo(sessionInfo.getSessionId());
        }

        ClientSingleton.getClassSingleton().setStatusBarColor(this, MainActivity.statusBarColor, ClientSingleton.IS_DARK_THEME);
        toolbar.setTitle(getString(ClientSingleton.getClassSingleton().getStringResourceId("email_title")));

        ImageCache ic = MobileApplication.getInstance().getImageCache();

        ((MyImageView) findViewById(R.id.ivReply)).setImageBitmap(ic.getSvgBitmap(ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("dark_reply") : ClientSingleton.getClassSingleton().getRawResourceId("email_reply_view")));
        findViewById(R.id.ivReply).setOnClickListener(this);

        ((MyImageView) findViewById(R.id.ivReplyAll)).setImageBitmap(ic.getSvgBitmap(ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("dark_reply_all") : ClientSingleton.getClassSingleton().getRawResourceId("email_reply_all_view")));
        findViewById(R.id.ivReplyAll).setOnClickListener(this);

        ((MyImageView) findViewById(R.id.ivForward)).setImageBitmap(ic.getSvgBitmap(ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("dark_forward") : ClientSingleton.getClassSingleton().getRawResourceId("email_forward_view")));
        findViewById(R.id.ivForward).setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both items get their icons from SVG resources and are visible only when emailInfo is set
        // and its code is not 32. Their clicks go to onMenuItemClick through the listener set on
        // each item.
        ImageCache ic = MobileApplication.getInstance().getImageCache();
        getMenuInflater().inflate(R.menu.email_menu, menu);
        MenuItem item = menu.findItem(R.id.action_replay);
        Bitmap src = ic.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("numpad_activity"));
        BitmapDrawable icon = new BitmapDrawable(getResources(), src);
        item.setIcon(icon);
        item.setOnMenuItemClickListener(this);

        item.setVisible(this.emailInfo != null && this.emailInfo.getCode() != 32);
        item.setOnMenuItemClickListener(this);

        item = menu.findItem(R.id.action_delete);
        src = ic.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("delete_night"));
        icon = new BitmapDrawable(getResources(), src);
        item.setIcon(icon);
        item.setOnMenuItemClickListener(this);
        item.setVisible(this.emailInfo != null && this.emailInfo.getCode() != 32);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home/up button is acted on: it finishes with RESULT_CANCELED. Every item is
        // reported as handled.
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
        }
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        Log.e(getClass().getSimpleName(), "onMenuItemClick id=" + id + " R.id.action_delete=" + R.id.action_delete);
        // The sender is looked up by sender id and handed to the profile screen through the
        // application object, not through intent extras. If no contact is found, nothing happens.
        if (id == R.id.action_replay) {
            ContactInfo contactInfo = ClientSingleton.getClassSingleton().getClientConnector().getContactInfo(this.emailInfo.getSenderId());
            if (contactInfo != null) {

                MobileApplication.getInstance().setObjectParsel(contactInfo);
                Intent intent = new Intent(EmailFormActivity.this, RingoContactProfileViewerActivity.class);
                startActivity(intent);
            }

        } else if (id == R.id.action_delete) {
            try {
                // The progress indicator is shown before the thread starts. Each path below either
                // hides it again or finishes the activity.
                pbcontaner.setVisibility(View.VISIBLE);
                // removeMessages is a connector call, so it runs off the UI thread. If sessionInfo
                // is null, the thread only hides the progress indicator and the activity stays open.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (sessionInfo != null) {
                            List<MessageInfo> infoList = new ArrayList<>();
                            infoList.add(emailInfo);
                            try {
                                // A failed removal is printed, the progress indicator is hidden
                                // and the activity stays open.
                                ClientSingleton.getClassSingleton().getClientConnector().removeMessages(sessionInfo, infoList);
                            } catch (Exception e) {
                                e.printStackTrace();
                                mHandler.post(() -> pbcontaner.setVisibility(View.GONE));
                                return;
                            }

                            // After a successful removal, the result is set and the activity
                            // finishes 500 ms later. The result code 1 equals RESULT_FIRST_USER,
                            // which lets the caller tell a deletion apart from RESULT_CANCELED
                            // (0).
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    setResult(1);
                                    finish();
                                }
                            }, 500);
                        } else {
                            mHandler.post(() -> pbcontaner.setVisibility(View.GONE));
                        }
                    }
                }).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }


    @Override
    protected void setAttachments() {

        // Rows are created inside a post to mHandler, so this method can be called from any thread
        // while the views are still built on the main thread. Each file in attachments gets one
        // row, in list order.
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                for (File file : attachments) {
                    addAttach(file);
                }

            }
        });


    }

    /**
     * Builds one horizontal row with a round download button and the file name. The button, the
     * text and the row are all tagged with the file's absolute path, and clicking the button or
     * the text calls downLoadAttachment with that path.
     */
    private void addAttach(File file) {

        LinearLayout parenLayout = new LinearLayout(this);
        parenLayout.setLayoutParams(new LinearLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
        parenLayout.setOrientation(LinearLayout.HORIZONTAL);
        parenLayout.setClickable(true);
        parenLayout.setFocusable(true);
        MyImageView ivDownload = new MyImageView(this);
        ivDownload.setBackgroundResource(R.drawable.round_button);
        ivDownload.setScaleType(ImageView.ScaleType.CENTER);
        // The width of 60 is in raw pixels, so the button's physical size changes with screen
        // density.
        ivDownload.setLayoutParams(new TableRow.LayoutParams(60, TableRow.LayoutParams.MATCH_PARENT));
        ivDownload.setImageBitmap(MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("arrowdown_grey")));
        ivDownload.setTag(file.getAbsolutePath());
        ivDownload.setOnClickListener(view -> downLoadAttachment(view.getTag().toString()));
        parenLayout.addView(ivDownload);

        TableRow.LayoutParams tvDestinationLP = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);

        TextView tvDestination = new TextView(this);
        tvDestination.setBackgroundColor(Color.TRANSPARENT);
        tvDestination.setGravity(Gravity.CENTER_VERTICAL);
        tvDestination.setLayoutParams(tvDestinationLP);
        tvDestination.setTag(file.getAbsolutePath());

        tvDestination.setText(file.getName());
        tvDestination.setTextColor(ContextCompat.getColor(EmailFormActivity.this, R.color.item_subject));


        tvDestination.setOnClickListener(v -> downLoadAttachment(v.getTag().toString()));

        // Uses the theme's selectableItemBackground so the file name gives the standard touch
        // feedback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            TypedValue outValue = new TypedValue();
            getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            tvDestination.setBackgroundResource(outValue.resourceId);
        }
        parenLayout.addView(tvDestination);

        parenLayout.setTag(file.getAbsolutePath());
        llAtachment.addView(parenLayout);

    }

    /**
     * Matches the path against attachments by absolute path. A file that exists is opened through
     * FileUtils, and a file that is missing is fetched by MyFileLoadAsyncTask. Every matching
     * entry is handled, so two entries with the same path trigger the action twice. A path with no
     * match does nothing.
     */
    private void downLoadAttachment(String path) {
        Log.e(getClass().getSimpleName(), "downLoadAttachment path=" + path);
        Log.e(getClass().getSimpleName(), "downLoadAttachment attachments=" + attachments.size());
        for (File file : this.attachments) {
            Log.e(getClass().getSimpleName(), "downLoadAttachment file=" + path);
            if (file.getAbsolutePath().equals(path)) {
                Log.e(getClass().getSimpleName(), "downLoadAttachment file.exists()=" + file.exists());
                if (file.exists()) {
                    try {
                        FileUtils.openFile(EmailFormActivity.this, file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    new MyFileLoadAsyncTask().execute(new File(path));

                }
            }

        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvDetail:
                // The toggle state is kept only in the label text. For example, while the label
                // reads "hide details", a click hides llDetails and switches the label to "view
                // details"; the next click reverses both.
                if (tvDetails.getText().toString().equals(getString(ClientSingleton.getClassSingleton().getStringResourceId("email_hide_details")))) {
                    findViewById(R.id.llDetails).setVisibility(View.GONE);
                    tvDetails.setText(getString(ClientSingleton.getClassSingleton().getStringResourceId("email_view_details")));
                } else {
                    findViewById(R.id.llDetails).setVisibility(View.VISIBLE);
                    tvDetails.setText(getString(ClientSingleton.getClassSingleton().getStringResourceId("email_hide_details")));
                }
                break;

            case R.id.ivReply: {

                // The numbers passed to reply are 0, 1 and 2 for reply, reply all and forward;
                // reply maps them to the EMAIL_REPLY_MODE values.
                reply(0);

            }
            break;
            case R.id.ivReplyAll: {
                reply(1);

            }
            break;

            case R.id.ivForward: {

                reply(2);

            }
            break;

        }
    }

    // mode: 0 - reply, 1 - reply all, anything else - forward
    private void reply(int mode){
        // Session lookup can call into the connector, so it runs on a new thread. An exception
        // anywhere in it is only printed, and the activity stays open.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.e(getClass().getSimpleName(), "emailInfo.getCode()=" + emailInfo.getCode());
                    SessionInfo session = null;
                    // When the code is 32, a session is obtained through acceptChatRequest on the
                    // application. Otherwise the existing session holding this message is found by
                    // message id.
                    if (emailInfo.getCode() == 32) {
                        session = MobileApplication.getInstance().acceptChatRequest(emailInfo);
                    } else {
                        session = ClientSingleton.getClassSingleton().getSessionInfoByMessageId(emailInfo.getId());
                    }

                    Log.e(getClass().getSimpleName(), "session=" + session);

                    // A null session ends the attempt silently and the activity stays open. A
                    // non-null session is copied into a final local so the posted Runnable can
                    // capture it.
                    if (session != null) {

                        SessionInfo finalSession = session;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(EmailFormActivity.this, EmailReplyActivity.class);
                                intent.putExtra("sessionInfo", finalSession);
                                intent.putExtra("emailInfo", emailInfo);
                                // Any mode other than 0 or 1 falls through to forward. For
                                // example, mode 2 puts EMAIL_REPLY_FORWARD into the intent.
                                if (mode == 0){
                                    intent.putExtra(EMAIL_REPLY_MODE, EMAIL_REPLY);
                                } else if (mode == 1){
                                    intent.putExtra(EMAIL_REPLY_MODE, EMAIL_REPLY_ALL);
                                } else {
                                    intent.putExtra(EMAIL_REPLY_MODE, EMAIL_REPLY_FORWARD);
                                }

                                startActivity(intent);
                                // This screen finishes right after starting the reply screen, so
                                // pressing back from the reply does not come back to this email
                                // view.
                                EmailFormActivity.this.finish();
                            }
                        });


                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

}
