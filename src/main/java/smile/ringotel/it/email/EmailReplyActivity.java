/*
 * Composes and sends an email: a reply, a reply-all, a forward of an existing message, or a new
 * message to an address passed in the intent. onCreate fills the From, To, Cc, Bcc and Subject
 * fields from the intent extras according to the reply mode. It also wires one shared text watcher
 * to an AddressesPopup for address suggestions and builds a popup menu of sender addresses.
 * Attachments are picked through a system chooser after a storage permission check, resolved to
 * files on a worker thread, then added on the main thread to both the attachments list and a row
 * in llAtachment, matched by absolute path. The send menu item runs ReplyAsyncTask, which hands
 * the field text, htmlBody and attachments to the client connector and closes the screen unless
 * the send threw.
 */
package smile.ringotel.it.email;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import smile.MainActivity;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.eventexecutor.EventThreadPoolManager;
import smile.cti.client.ContactInfo;
import smile.cti.client.EmailInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.email.emailaddresses.AddressesPopup;

public class EmailReplyActivity extends EmailBaseActivity implements MenuItem.OnMenuItemClickListener, View.OnClickListener {
    /**
     * Request code for the file chooser; onActivityResult acts only on results carrying this code.
     */
    private static final int PICK_GOOGLE_FILE = 40;
    /**
     * Request code that onRequestPermissionsResult matches before opening the file chooser.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1100;

    private LinearLayout llAtachment;
    /**
     * Files passed to sendMail; each entry added through getFile or setFileAttachments also gets a
     * row in llAtachment tagged with its absolute path, and removing a row removes every entry
     * with that path.
     */
    private List<File> attachments = new ArrayList<>();
    private AddressesPopup addressesPopup;
    private PopupMenu popup;
    private EditText etEmailBc;
    private EditText etEmailCopy;
    private EditText etEmailFrom;
    private EditText etEmailSubject;
    private EditText etEmailTo;
    private MyImageView ivArrow;
    /**
     * Worker-thread results are posted through this handler so that list and view changes happen
     * on the main thread.
     */
    private final Handler mHandler = new Handler();
    private final String TAG = getClass().getSimpleName();

    /**
     * Kept in a field so the dialog's own positive-button listener can dismiss it.
     */
    private AlertDialog permissionAlert;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_repform);
        // The keyboard stays hidden at start, even though the message field requests focus further
        // down.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        wvHtml = (WebView) findViewById(R.id.wvHtml);
        wvHtml.getSettings().setJavaScriptEnabled(true);
        wvHtml.getSettings().setLoadsImagesAutomatically(true);
        wvHtml.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        wvHtml.getSettings().setDomStorageEnabled(true);
        wvHtml.getSettings().setSavePassword(true);
        wvHtml.getSettings().setSaveFormData(true);
        wvHtml.getSettings().setUseWideViewPort(true);
        wvHtml.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        wvHtml.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        wvHtml.setScrollbarFadingEnabled(true);
        wvHtml.setVerticalScrollBarEnabled(true);
        wvHtml.getSettings().setLoadWithOverviewMode(true);
        wvHtml.getSettings().setUseWideViewPort(true);

        MyImageView ivDeleteHtml = (MyImageView) findViewById(R.id.ivDeleteHtml);
        ivDeleteHtml.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before API 18 the view is cleared with clearView; later versions load a blank
                // page instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    wvHtml.clearView();
                } else {
                    wvHtml.loadUrl("about:blank");
                }
                v.setVisibility(View.GONE);
                // Clearing htmlBody drops the HTML part from the mail, since ReplyAsyncTask passes
                // htmlBody straight to sendMail.
                htmlBody = null;
            }
        });
        ImageCache imageCache = MobileApplication.getInstance().getImageCache();
        ivDeleteHtml.setImageBitmap(imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_profile_delete")));

        pbcontaner = (LinearLayout) findViewById(R.id.pbcontaner);

        etEmailFrom = (EditText) findViewById(R.id.etFrom);
        etEmailTo = (EditText) findViewById(R.id.etTo);
        etEmailCopy = (EditText) findViewById(R.id.etCc);
        etEmailBc = (EditText) findViewById(R.id.etBc);
        etEmailSubject = (EditText) findViewById(R.id.etSubject);

        // One watcher instance serves all three recipient fields; it finds the field being edited
        // by checking focus.
        SearchTextWatcher searchTextWatcher = new SearchTextWatcher();
        etEmailTo.addTextChangedListener(searchTextWatcher);
        etEmailCopy.addTextChangedListener(searchTextWatcher);
        etEmailBc.addTextChangedListener(searchTextWatcher);

        ivArrow = (MyImageView) findViewById(R.id.ivArrow);
        imageCache = MobileApplication.getInstance().getImageCache();
        ivArrow.setImageBitmap(imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("email_arrow_down")));
        ivArrow.setOnClickListener(this);

        MyImageView ivOpenChat = (MyImageView) findViewById(R.id.ivOpenChat);
        ivOpenChat.setImageBitmap(imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_nav_menu")));
        ivOpenChat.setOnClickListener(this);

        // Cc and Bcc start collapsed; reply-all expands them below, and ivArrow toggles them in
        // onClick.
        findViewById(R.id.llDetails).setVisibility(View.GONE);

        etEmailMessage = findViewById(R.id.etEmailMessage);
        ((EditText) etEmailMessage).requestFocus();
        ((EditText) etEmailMessage).setOnTouchListener((v, event) -> {
            // this will disallow the touch request for parent scroll on touch of child view
            v.getParent().requestDisallowInterceptTouchEvent(true);
            // Masking strips the pointer-index bits, so only the action code is compared with
            // ACTION_UP.
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                // let the parent scroll again once the touch ends
                v.getParent().requestDisallowInterceptTouchEvent(false);
            }
            // Returning false leaves the event to the EditText's own handling, so cursor placement
            // and text scrolling still work.
            return false;
        });
        // initPopUp hides pbcontaner, so it must run after pbcontaner is looked up above.
        initPopUp();
        llAtachment = (LinearLayout) findViewById(R.id.llAttachments);

        Intent intent = getIntent();
        String replyMode = intent.getStringExtra(EMAIL_REPLY_MODE);
        Log.e(TAG, "intent.hasExtra(\"emailInfo\")=" + intent.hasExtra("emailInfo") + " replyMode=" + replyMode);
        if (intent.hasExtra("emailInfo")) {
            sessionInfo = (SessionInfo) intent.getSerializableExtra("sessionInfo");
            emailInfo = (EmailInfo) intent.getSerializableExtra("emailInfo");
            // The reply swaps the original addresses: To becomes the original sender and From the
            // original recipient, e.g. a mail from a@x to b@y is answered from b@y to a@x.
            etEmailTo.setText(emailInfo.getFrom());
            etEmailFrom.setText(emailInfo.getTo());
            etEmailSubject.setText("Re:" + emailInfo.getSubject());
            Log.e(TAG, "emailInfo.getFrom()=" + emailInfo.getFrom() + " emailInfo.getTo()=" + emailInfo.getTo());
            // Any intent with an emailInfo extra must also carry EMAIL_REPLY_MODE, because equals
            // is called on the value directly; a mode other than reply-all or forward keeps the
            // plain reply setup above.
            if (replyMode.equals(EMAIL_REPLY_ALL)) {
                etEmailCopy.setText(emailInfo.getCc());
                etEmailBc.setText(emailInfo.getBcc());
                ivArrow.setImageBitmap(imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("email_arrow_up")));
                findViewById(R.id.llDetails).setVisibility(View.VISIBLE);
            } else if (replyMode.equals(EMAIL_REPLY_FORWARD)) {
                // Forward clears the recipient but keeps the subject with its "Re:" prefix and
                // copies the original attachments.
                etEmailTo.setText("");
                setFileAttachments();
            }
        } else if (intent.hasExtra("emailAddress")) {
            // A new message to a given address prefills only To; From, Subject and the body stay
            // empty.
            String email = intent.getStringExtra("emailAddress");
            etEmailTo.setText(email);
        }

        ClientSingleton.getClassSingleton().setStatusBarColor(this, MainActivity.statusBarColor, ClientSingleton.IS_DARK_THEME);

        // The popup is created after every setText call above, so afterTextChanged sees a null
        // addressesPopup for those changes and shows no suggestions.
        this.addressesPopup = new AddressesPopup(this);

        toolbar.setTitle(getString(ClientSingleton.getClassSingleton().getStringResourceId("email_title")));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ImageCache imageCache = MobileApplication.getInstance().getImageCache();
        getMenuInflater().inflate(R.menu.email_menu, menu);

        // Send, delete and attach all route their clicks to onMenuItemClick; delete is inflated
        // but kept hidden.
        MenuItem action_replay = menu.findItem(R.id.action_replay);
        Bitmap menu_check = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("email_send"));
        action_replay.setIcon(new BitmapDrawable(getResources(), menu_check));
        action_replay.setVisible(true);
        action_replay.setOnMenuItemClickListener(this);

        MenuItem action_delete = menu.findItem(R.id.action_delete);
        Bitmap menu_delete = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_profile_delete"));
        action_delete.setIcon(new BitmapDrawable(getResources(), menu_delete));
        action_delete.setOnMenuItemClickListener(this);
        action_delete.setVisible(false);

        MenuItem action_attach = menu.findItem(R.id.action_attach);
        Bitmap menu_attach = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("email_attach"));
        action_attach.setIcon(new BitmapDrawable(getResources(), menu_attach));
        action_attach.setOnMenuItemClickListener(this);
        action_attach.setVisible(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Up hides the keyboard, then closes with RESULT_CANCELED; every item is reported as
            // handled.
            case android.R.id.home:
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(((EditText) etEmailMessage).getWindowToken(), 0);
                setResult(RESULT_CANCELED);
                finish();
        }
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.action_replay) {
            new ReplyAsyncTask().execute();
        } else if (itemId == R.id.action_delete) {
            finish();
        } else if (itemId == R.id.action_attach) {
            checkWriteExternalPermission();
        }

        // Returning false lets normal menu dispatch go on to onOptionsItemSelected, which has no
        // case for these ids.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked here; getFromGoogle returns early when data is null.
        if (requestCode == PICK_GOOGLE_FILE) {
            try {
                getFromGoogle(data);
            } catch (Exception e) {
                ClientApplication.errorToLog(e);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Appends a line break and then only the first string of the list, because the loop breaks
     * after one pass; an empty list leaves just the line break.
     */
    private void showTranslates(List<String> translates) {
        EditText editText = (EditText) etEmailMessage;
        editText.getText().append("\r\n");
        for (String translate : translates) {
            Log.d(TAG, "editText.getText()=" + editText.getText());
            editText.getText().append(translate);
            break;
        }
    }

    private void showFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Multiple selection is allowed, so results may come back as ClipData rather than a single
        // data URI.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setType("*/*");
        try {
            startActivityForResult(
                    Intent.createChooser(intent, getString(ClientSingleton.getClassSingleton().getStringResourceId("chooseafile"))),
                    PICK_GOOGLE_FILE);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    private void getFromGoogle(Intent data) {
        Log.e(TAG, "getFromGoogle data=" + data);
        if (data == null) return;
        Log.e(TAG, "getFromGoogle data.getClipData()=" + data.getClipData());
        // Multi-select results arrive in ClipData, which is read only above API 15; a single pick
        // comes in getData. Each URI is resolved separately by getFile.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && data.getClipData() != null) {
            ClipData mClipData = data.getClipData();
            Log.e(TAG, "getFromGoogle mClipData=" + mClipData);
            for (int i = 0; i < mClipData.getItemCount(); i++) {
                Uri mImageUri = mClipData.getItemAt(i).getUri();
                Log.e(TAG, "getFromGoogle mImageUri=" + mImageUri);
                getFile(mImageUri);
            }
        } else if (data.getData() != null) {
            getFile(data.getData());
        }
    }

    private void getFile(final Uri uri) {
        // Resolution runs on the thread pool because it may copy content into a local file.
        EventThreadPoolManager.getInstance().execute(() -> {
            Uri currentUri = uri;
            File file = null;
            try {
                // Google Photos content URIs are copied through an input stream into a file; all
                // other URIs try, in order, a real path from FileUtils.getPath, the URI string
                // used as a path, then loadFromDrive.
                if (currentUri.toString().startsWith("content://com.google.android.apps.photos.content")) {
                    try {
                        InputStream is = ClientSingleton.getApplicationContext().getContentResolver().openInputStream(currentUri);
                        file = FileUtils.getFileFromInputStream(is);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    final String path = FileUtils.getPath(EmailReplyActivity.this, currentUri);
                    if (path != null) {
                        final File tempFile = new File(path);
                        if (tempFile.exists()) {
                            file = tempFile;
                        }
                    }

                    if (file == null) {
                        File f = new File(currentUri.toString());
                        if (f.exists()) {
                            file = f;
                        }
                    }
                    if (file == null) {
                        file = FileUtils.loadFromDrive(EmailReplyActivity.this, currentUri);
                    }
                }
            } catch (Exception e) {
                // Any failure is logged and leaves file null, so nothing is attached for that URI.
                ClientApplication.errorToLog(e);
            }
            Log.d(TAG, "getFile file =" + file);
            if (file != null && file.exists()) {
                final File finalFile = file;
                // The list and the row are changed together on the main thread, which keeps
                // attachments and llAtachment in step.
                mHandler.post(() -> {
                    attachments.add(finalFile);
                    addAttach(finalFile);
                });
            }
        });

    }

    private void addAttach(File file) {
        if (file == null) return;
        Log.e(this.getClass().getSimpleName(), "addAttach file=" + file);
        LinearLayout linearOuter = new LinearLayout(this);
        LinearLayout.LayoutParams linearlayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        linearOuter.setLayoutParams(linearlayoutParams);
        linearOuter.setOrientation(LinearLayout.HORIZONTAL);
        linearOuter.setBackgroundResource(R.color.frame_background);
        MyImageView myImageView = new MyImageView(this);
        myImageView.setBackgroundResource(R.drawable.round_button);
        myImageView.setScaleType(ImageView.ScaleType.CENTER);
        // The width 60 is in pixels, as LayoutParams sizes are.
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(60, TableRow.LayoutParams.MATCH_PARENT);
        myImageView.setLayoutParams(layoutParams);
        Bitmap bitmap = MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("delete"));
        myImageView.setImageBitmap(bitmap);
        // The button's tag holds the same absolute path as the row's tag, which is the key the
        // delete handler matches on.
        myImageView.setTag(file.getAbsolutePath());

        myImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String path = v.getTag().toString();
                // Iterating backwards keeps indices valid while removing, and every entry with
                // that path is removed, so picking the same file twice removes both entries at
                // once.
                for (int j = attachments.size() - 1; j >= 0; j--) {
                    if (attachments.get(j).getAbsolutePath().equals(path)) {
                        attachments.remove(j);
                    }
                }
                View view;
                // Rows are found by their path tag, and only LinearLayout children are removed, so
                // the delete button's own tag never matches a removal.
                for (int j = llAtachment.getChildCount() - 1; j >= 0; j--) {
                    view = llAtachment.getChildAt(j);
                    if (view.getTag().toString().equals(path) && view instanceof LinearLayout) {
                        llAtachment.removeViewAt(j);
                    }
                }
            }
        });
        linearOuter.addView(myImageView);

        linearlayoutParams = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.MATCH_PARENT);
        TextView textView = new TextView(this);
        textView.setBackgroundColor(Color.TRANSPARENT);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setLayoutParams(linearlayoutParams);
        textView.setText(file.getName());
        textView.setTextColor(ContextCompat.getColor(this, R.color.item_title));
        linearOuter.addView(textView);

        // The row's tag is what the delete handler above uses to find and remove this row.
        linearOuter.setTag(file.getAbsolutePath());

        llAtachment.addView(linearOuter);
        Log.e(this.getClass().getSimpleName(), "addAttach done");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The arrow toggles the Cc/Bcc details and swaps its icon between up (shown) and down
        // (hidden).
        if (id == R.id.ivArrow) {
            if (findViewById(R.id.llDetails).getVisibility() == View.GONE) {
                ImageCache imageCache = MobileApplication.getInstance().getImageCache();
                ivArrow.setImageBitmap(imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("email_arrow_up")));
                findViewById(R.id.llDetails).setVisibility(View.VISIBLE);
            } else {
                ImageCache imageCache = MobileApplication.getInstance().getImageCache();
                ivArrow.setImageBitmap(imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("email_arrow_down")));
                findViewById(R.id.llDetails).setVisibility(View.GONE);
            }
        } else if (id == R.id.ivOpenChat) {
            // Opens the sender address menu built in initPopUp.
            popup.show();
        }
    }

    /**
     * Shows address suggestions as the user types in To, Cc or Bcc, using the whole field text or
     * a piece of it as the query.
     */
    class SearchTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable editable) {
            try {
                String text = editable.toString().toLowerCase(Locale.getDefault());
                if (addressesPopup != null) {
                    if (!text.isEmpty()) {
                        // A trailing space or newline ends the current address, so an open popup
                        // is closed instead of refreshed.
                        char lastChar = editable.toString().toCharArray()[editable.toString().length() - 1];
                        if ((lastChar == ' ' || lastChar == '\n') && addressesPopup.isShowing()) {
                            addressesPopup.dismiss();
                        } else {
                            if (addressesPopup.isShowing()) {
                                // While the popup is open and the text has a '<' past its first
                                // character, the query shrinks to the single character just before
                                // the last '<'; for "bob <" that index is 4, so the query is " ".
                                int ind = text.lastIndexOf("<");
                                if (ind > 0) {
                                    text = String.valueOf(text.toCharArray()[ind - 1]);
                                }
                                addressesPopup.collectAddresses(text);
                            } else {
                                // When closed, the whole lowercased field text is the query; the
                                // popup is then shown under the focused field only if
                                // collectAddresses did not already show it.
                                addressesPopup.collectAddresses(text);
                                if (!addressesPopup.isShowing()) {
                                    // Same field choice as insertAddress: To if focused, else
                                    // Cc if focused, else Bcc.
                                    EditText et = etEmailTo.hasFocus() ? etEmailTo : etEmailCopy.hasFocus() ? etEmailCopy : etEmailBc;
                                    addressesPopup.showAsDropDown(et);
                                }
                            }
                        }
                    } else {
                        // An emptied field clears the suggestions rather than querying with "".
                        addressesPopup.clear();
                    }
                }
            } catch (Exception ex) {
                // Errors are only logged, so a failure in suggestions never interrupts typing.
                ClientSingleton.errorToLog(ex);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }
    }

    @Override
    public void onBackPressed() {
        // The base call runs first, and only then are the popup and keyboard closed.
        super.onBackPressed();
        if (addressesPopup != null && addressesPopup.isShowing()) {
            addressesPopup.dismiss();
        }
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(((EditText) etEmailMessage).getWindowToken(), 0);
    }

    public void initPopUp() {
        MyImageView ivOpenChat = findViewById(R.id.ivOpenChat);
        popup = new PopupMenu(this, ivOpenChat);
        // Choosing an address sets From to it and, when the map has entries, appends that
        // address's mapped value to the message after a line break; e.g. choosing a@x with value
        // "Regards" adds "\r\nRegards".
        popup.setOnMenuItemClickListener(item -> {
            String address = item.toString();
            if (!MobileApplication.emailAddressesMap.isEmpty()) {
                String from = MobileApplication.emailAddressesMap.get(address);
                EditText editText = (EditText) etEmailMessage;
                editText.setText(editText.getText() + "\r\n" + from);
            }
            etEmailFrom.setText(address);
            return false;
        });


        List<String> addresses = new ArrayList<>();
        if (MobileApplication.emailAddressesMap != null && !MobileApplication.emailAddressesMap.isEmpty()) {
            for (String address : MobileApplication.emailAddressesMap.keySet()) {
                addresses.add(address);
            }
            Collections.sort(addresses);
        } else {
            // With no known addresses, the menu gets one blank item, and choosing it sets From to
            // an empty string.
            addresses.add("");
        }

        for (int i = 0; i < addresses.size(); i++) {
            String address = addresses.get(i);
            // Item id is the list index and order is index + 1, so the menu keeps the sorted
            // order.
            popup.getMenu().add(Menu.NONE, i, i + 1, address);
        }

        pbcontaner.setVisibility(View.GONE);
    }

    private void setFileAttachments() {
        // The original email's list becomes the attachment list; its rows are built on a later
        // pass of the main loop, after onCreate returns.
        attachments = emailInfo.getAttachments();
        mHandler.post(() -> {
            for (int i = 0; i < attachments.size(); i++) {
                File file = attachments.get(i);
                addAttach(file);
            }
        });
    }

    public void insertAddress(ContactInfo ci) {
        // Targets To if focused, else Cc if focused, else Bcc.
        EditText et = etEmailTo.hasFocus() ? etEmailTo : etEmailCopy.hasFocus() ? etEmailCopy : etEmailBc;
        String str = et.getText().toString();
        // Builds the entry as 'Name'<email>, with ci.toString() as the name.
        String address = "'" + ci.toString() + "'<" + ci.getPrimaryEmail() + ">, ";
        // The partly typed text after the last separator is replaced. With text "'Ann'<a@x>, bo",
        // the slice from ">, " is swapped for ">, " and the new entry is appended, giving
        // "'Ann'<a@x>, 'Bob'<b@y>, ". If there is no ">, " it falls back to "> ", then to the last
        // space. If none of these is found, the field is replaced outright.
        int ind = str.lastIndexOf(">, ");
        if (ind == -1) {
            ind = str.lastIndexOf("> ");
            if (ind == -1) {
                ind = str.lastIndexOf(" ");
                if (ind == -1) {
                    et.setText(address);
                } else {
                    et.getText().replace(ind, str.length(), ">, ").append(address);

                }
            } else {
                et.getText().replace(ind, str.length(), ">, ").append(address);
            }
        } else {
            et.getText().replace(ind, str.length(), ">, ").append(address);
        }

        Log.e(getClass().getSimpleName(), "str=" + str + "\naddress=" + address);
        // The popup closes and the cursor moves to the end, ready for the next address.
        addressesPopup.dismiss();
        et.setSelection(et.getText().length());
        et.requestFocus();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The map is seeded as granted and then overwritten by the real results, so a denial
        // records PERMISSION_DENIED. An empty result array, as when the request is interrupted,
        // fails the length check, and no chooser opens.
        Map<String, Integer> perms = new HashMap<>();
        // Initial
        perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

        for (int i = 0; i < permissions.length; i++) {
            perms.put(permissions[i], grantResults[i]);
        }
        // Check for Write External Storage Permissions
        Log.e("Permissions : ", "perms=" + perms);
        if (requestCode == PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
            if (grantResults.length > 0 && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != null && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // Permission granted.
                showFileChooser();
            }
        }
    }

    public void checkWriteExternalPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Without the permission, an explanation dialog is shown first; its Yes button makes the
        // request, and onRequestPermissionsResult opens the chooser once access is granted.
        // Cancelling the dialog does nothing.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setTitle("Permission necessary");
            builder.setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId("external_storage_permission")));
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(EmailReplyActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                    permissionAlert.dismiss();
                }
            });
            permissionAlert = builder.create();
            permissionAlert.show();
        } else {
            showFileChooser();
        }
    }

    /**
     * Shows the progress container, sends on a background thread, then either closes the screen or
     * reports the failure and stays open.
     */
    class ReplyAsyncTask extends AsyncTask<Void, Void, Void> {
        private boolean sendFailed;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                EditText editText = (EditText) etEmailMessage;
                // The field text is passed as is to the connector, along with htmlBody, null for
                // one argument, the attachment list and a listener whose callbacks do nothing, so
                // no transfer progress is shown.
                ClientSingleton.getClassSingleton().getClientConnector().sendMail(sessionInfo, etEmailTo.getText().toString(),
                        etEmailCopy.getText().toString(), etEmailBc.getText().toString(),
                        etEmailSubject.getText().toString(), editText.getText().toString(), htmlBody, null, attachments, new FileTransferListener() {
                            @Override
                            public void transferStarted(FileInfo transfer) {
                            }

                            @Override
                            public void transferProgress(FileInfo transfer) {
                            }

                            @Override
                            public void transferEnded(FileInfo transfer) {
                            }
                        });
            } catch (Exception e) {
                // A failed send keeps the screen open so onPostExecute can report it.
                e.printStackTrace();
                sendFailed = true;
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // The progress container stays visible until onPostExecute hides it after a failure;
            // on success the activity simply finishes.
            pbcontaner.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void result) {
            // The keyboard is hidden in both outcomes before the result is handled.
            if (etEmailMessage instanceof EditText) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(((EditText) etEmailMessage).getWindowToken(), 0);
            }
            // The activity closes only after a send attempt that did not throw.
            if (sendFailed) {
                pbcontaner.setVisibility(View.GONE);
                Toast.makeText(EmailReplyActivity.this, "Sending failed", Toast.LENGTH_LONG).show();
                return;
            }
            EmailReplyActivity.this.finish();
        }
    }
}
