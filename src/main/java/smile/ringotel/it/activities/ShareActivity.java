/*
 * Lets the user pick contacts or sessions and sends them content shared in by another app: text,
 * one or more file URIs, or a call record named by "sessionId" and "messageId" extras. When no
 * client connector exists, it schedules a relaunch of the app carrying the share data and closes
 * itself; otherwise it hosts GetSelContactsFragment with a search box and waits for the OK menu
 * item. onMenuItemClick snapshots the selected targets into checked and dispatches on the intent's
 * action and type, and each handler resolves every target to a SessionInfo before sending. A call
 * record missing locally is downloaded with this activity as FileTransferListener; the non-null
 * waitDialog then keeps the OK handler's delayed finish from firing, and transferEnded sends the
 * file and finishes instead.
 */
package smile.ringotel.it.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import smile.MainActivity;
import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.activity.PermissionRequestCallback;
import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.files.FileLocation;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.getselected.GetSelContactsFragment;
import smile.ringotel.it.sessions.sendtosession.SendToSessionFragment;

/**
 * Takes the add-to-chat listener role but gives its call, camera, gallery and recorder actions
 * empty bodies, so only the selection and the OK item lead to sending.
 */
public class ShareActivity extends PermissionRequestActivity
        implements
        MenuItem.OnMenuItemClickListener,
        SendToSessionFragment.OnAddToChatListFragmentInteractionListener, FileTransferListener, PermissionRequestCallback
{
    /**
     * Created once by initBroadcastReceiver; a non-null value is what tells onDestroy that a
     * receiver was registered.
     */
    private ActivityBroadcastReceiver activityBroadcastReceiver;
    /**
     * Kept so onDestroy can unregister with the same filter that was used to register.
     */
    private IntentFilter intentFilter;
    /**
     * Snapshot of the chosen targets, each either a SessionInfo or a ContactInfo; read by every
     * send path, including transferEnded after a download.
     */
    private List checked;
    private GetSelContactsFragment getSelContactsFragment;
    /**
     * Non-null only between startReceiveFile and closeWaitDialog; the OK handler's delayed
     * runnable reads it to decide whether to finish.
     */
    private ProgressDialog waitDialog;
    /**
     * Taken from the "messageType" extra (0 when absent) and used only when sending a call record;
     * plain shared files go out with type 0.
     */
    private int currentMessageType;
    private final RelativeLayout rlPBContainer = null;
    private View mainScreen;
    private ListView lvCalls;
    private boolean isSearchLayoutVisibility;
    private EditText etSearch;
    /**
     * Written by the global layout listener on every layout pass and read by the back-press branch
     * of the receiver.
     */
    private boolean showKeyBoard = false;


    /**
     * Sets up the toolbar and header, logs the incoming extras, then either hands the share off to
     * a relaunch or builds the selection screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.callshistory);

        Toolbar toolbar = findViewById(R.id.toolbarShare);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mainScreen =findViewById(R.id.mainScreen);

        TextView tvUserName = findViewById(R.id.tvUserName);
        tvUserName.setText(getString(ClientSingleton.getClassSingleton().getStringResourceId("share_with")));

        MobileApplication.toLog(ShareActivity.class.getSimpleName(), "getIntent().getAction() " + getIntent().getAction());
        MobileApplication.toLog(ShareActivity.class.getSimpleName(), "getIntent().getType() " + getIntent().getType());
        // Passed to the fragment; it stays null when the intent carries no extras.
        String sessionId = null;
        if (getIntent().getExtras() != null)
        {
            sessionId = getIntent().getExtras().getString("sessionId");

            MobileApplication.toLog(ShareActivity.class.getSimpleName(), "getIntent().getExtras() " + getIntent().getExtras());

            for (String key : getIntent().getExtras().keySet())
            {
                MobileApplication.toLog(ShareActivity.class.getSimpleName(),
                        "Key: " + key + " Value: " + getIntent().getExtras().get(key));
            }
        }

        setPermissionRequestCallback(this);
        MobileApplication.toLog(ShareActivity.class.getSimpleName(), "ClientSingleton.getClassSingleton().getClientConnector() "
                + ClientSingleton.getClassSingleton().getClientConnector()
                + " isRegisterred = " + ClientSingleton.getClassSingleton().isRegisterred());
        try
        {
            // Without a connector nothing can be sent, so the share is re-delivered to the app's
            // launch activity by an alarm 500 ms out, and this activity closes after 200 ms.
            if (ClientSingleton.getClassSingleton().getClientConnector() == null)
            {

                scheduleRelaunchWithShare();

                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        finish();
                    }
                }, 200);

            }
            else
            {
                try
                {
                    currentMessageType = getIntent().getIntExtra("messageType", 0);

                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    getSelContactsFragment = GetSelContactsFragment.newInstance(
                            true, sessionId, false);
                    fragmentTransaction.replace(R.id.container_body, getSelContactsFragment);
                    // Allows the transaction to go through even if the activity state has already
                    // been saved.
                    fragmentTransaction.commitAllowingStateLoss();

                    etSearch = findViewById(R.id.etSearch);
                    etSearch.setOnEditorActionListener((v, actionId, event) ->
                    {
                        // A search action with empty text is consumed without filtering; any other
                        // editor action is left to the default handling.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH)
                        {
                            if(etSearch.getText().toString().isEmpty())
                                return true;

                            getSelContactsFragment.getAddToChatAdapter().updateData(null,
                                    etSearch.getText().toString());
                            return true;
                        }
                        return false;
                    });

                    etSearch.addTextChangedListener(new SearchTextWatcher());

                    findViewById(R.id.search_line).setVisibility(View.VISIBLE);
                    mainScreen.getViewTreeObserver().addOnGlobalLayoutListener(() ->
                    {
                        Rect r = new Rect();
                        mainScreen.getWindowVisibleDisplayFrame(r);
                        int screenHeight = mainScreen.getRootView().getHeight();

                        // r.bottom is the position above soft keypad or device button.
                        // if keypad is shown, the r.bottom is smaller than that before.
                        int keypadHeight = screenHeight - r.bottom;

                        // Treats the keyboard as open when the hidden strip exceeds 15% of the
                        // root height, e.g. root 2000 and r.bottom 1300 gives 700 > 300, true;
                        // r.bottom 1950 gives 50, false.
                        showKeyBoard = keypadHeight > screenHeight * 0.15;
                    });
                    etSearch.setHint(getString(ClientSingleton.getClassSingleton().getStringResourceId("search_contacts_or_sessions")));
                    findViewById(R.id.tvSearch).setVisibility(View.GONE);

                    MobileApplication.setSvgToView(findViewById(R.id.ibExitSearch),
                            !ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("toolpad_search") : ClientSingleton.getClassSingleton().getRawResourceId("toolpad_search_night"));

                    getWindow().getDecorView().setBackgroundColor(Color.BLACK);

                    ClientSingleton.getClassSingleton().setStatusBarColor(ShareActivity.this, MainActivity.statusBarColor, ClientSingleton.IS_DARK_THEME);

                    // When not registered yet, sendInit is sent; the receiver registered in
                    // onResume refreshes the list when REGISTERED_APP or NOT_REGISTERED_APP
                    // arrives.
                    if(!ClientSingleton.getClassSingleton().isRegisterred())
                        ClientSingleton.getClassSingleton().getConnector().sendInit();
                }
                catch (Exception e)
                {
                    // Any failure while building the screen closes the activity after the same 200
                    // ms delay used above.
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            finish();
                        }
                    }, 200);
                }
            }

        }
        catch (Exception e)
        {
            // Reached, for example, if scheduling the relaunch throws; the activity closes at
            // once.
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Registers the receiver (a no-op after the first time) and asks for the external-storage
     * permission, whose callback openGallery has an empty body here.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        initBroadcastReceiver();
        showExternalStoragePermission(this::openGallery);

    }

    /**
     * Builds the app's launch intent in a fresh task, copies the share action and type under
     * "actionStare" and "typeShare" plus all original extras, and fires it through an alarm.
     */
    private void scheduleRelaunchWithShare()
    {
        String pkgName = ClientSingleton.getApplicationContext().getPackageName();
        Intent intent = ClientSingleton.getApplicationContext().getPackageManager().getLaunchIntentForPackage(pkgName);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Intent prevIntent = getIntent();
        String action = prevIntent.getAction();
        String type = prevIntent.getType();
        intent.putExtra("actionStare", action);
        intent.putExtra("typeShare", type);
        intent.putExtras(getIntent().getExtras());
        // A fixed request code with FLAG_UPDATE_CURRENT means a second share before the alarm
        // fires replaces the pending extras rather than queueing another launch.
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 1234568668, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) ClientSingleton.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // Wall-clock time 500 ms ahead, later than the 200 ms finish posted by onCreate.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 500, pi);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {

            finish();
        }
        // Every item is reported as handled; only the home arrow closes the activity.
        return true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (activityBroadcastReceiver != null)
            ClientSingleton.getClassSingleton().unregisterMyReceiver(intentFilter);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

    }



    @Override
    public void getMobileCallLog()
    {

    }

    @Override
    public void makeAudioCall(Object contactInfo)
    {

    }

    @Override
    public void makeVideoCall(Object contactInfo)
    {

    }

    @Override
    public void openFileChooser()
    {

    }

    @Override
    public void openCamera()
    {

    }

    @Override
    public void openGallery()
    {

    }

    @Override
    public void sendLocation()
    {

    }

    @Override
    public void openMessageRecorder()
    {

    }

    @Override
    public void onAddToChatListFragmentInteraction(int type, boolean isVideoCall)
    {

    }

    @Override
    public void onAddToChatListFragmentInteraction(ContactInfo contactInfo)
    {

    }

    @Override
    public void makeCall(String searchString)
    {

    }

    @Override
    public void sendSms(String sender)
    {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        // The OK icon is drawn from an SVG chosen by theme, and clicks go to onMenuItemClick
        // through the listener set below.
        ImageCache imageCache = MobileApplication.getInstance().getImageCache();

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ok_menu, menu);
        MenuItem menuItem = menu.findItem(R.id.action_ok);
        Bitmap bitmap = imageCache.getSvgBitmap(!ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("nav_done") : ClientSingleton.getClassSingleton().getRawResourceId("nav_done_night"), false);
        menuItem.setIcon(new BitmapDrawable(getResources(), bitmap));
        menuItem.setVisible(true);
        menuItem.setOnMenuItemClickListener(this);
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        if (item.getItemId() == R.id.action_ok)
        {


            // This copies the fragment's static list, so the clear() after the send leaves checked
            // for a record that transferEnded sends later.
            checked = new ArrayList(GetSelContactsFragment.checkedItems);
            MobileApplication.toLog(getClass().getSimpleName(), "sendMessage selected=" + checked);

            if (!checked.isEmpty())
            {
                Intent intent = getIntent();
                String action = intent.getAction();
                String type = intent.getType();

                if (Intent.ACTION_SEND.equals(action) && type != null)
                {
                    if ("text/plain".equals(type) || "*/*".equals(type))
                    {
                        if (!getIntent().hasExtra(Intent.EXTRA_STREAM))
                        {
                            handleSendText(intent);
                        }
                        else
                        {
                            handleSendFile(intent);
                        }
                    }
                    else
                    {
                        handleSendFile(intent);
                    }
                }
                else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null)
                {
                    if (!getIntent().hasExtra(Intent.EXTRA_STREAM))
                    {
                        handleSendText(intent);
                    }
                    else
                    {
                        handleSendMultipleFiles(intent);
                    }
                }
            }

            GetSelContactsFragment.checkedItems.clear();
            // The activity finishes 200 ms later whether or not anything was sent, or whether any
            // contacts were selected. While a record loads under the wait dialog, transferEnded
            // finishes it instead.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (waitDialog == null)
                        finish();
                }
            }, 200);
        }
        // Returning false leaves the click unconsumed, so onOptionsItemSelected also runs and
        // returns true without closing.
        return false;
    }

    /**
     * EXTRA_TEXT may be a String or an ArrayList; list elements are joined with no separator, e.g.
     * ["a","b"] becomes "ab". Any other type leaves text empty and nothing is sent.
     */
    private void handleSendText(Intent intent)
    {
        Object data = intent.getExtras().get(Intent.EXTRA_TEXT);

        String text = "";
        if (data instanceof String)
            text = data.toString();
        else if (data instanceof ArrayList)
        {
            for (int i = 0; i < ((ArrayList) data).size(); i++)
                text += ((ArrayList) data).get(i);
        }

        if (text != null && !text.isEmpty())
        {
            for (Object contactInfo : checked)
            {
                sendMessage(text, contactInfo);
            }

        }
    }

    /**
     * A call record named by the intent takes priority; only when sendCallRecord declines is the
     * single EXTRA_STREAM URI sent to each target.
     */
    void handleSendFile(Intent intent)
    {
        if (sendCallRecord(intent))
            return;

        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        MobileApplication.toLog(getClass().getSimpleName(), "handleSendFile uri=" + uri);

        if (uri != null)
        {
            for (Object contactInfo : checked)
                sendFile(uri, contactInfo);
        }
    }

    /**
     * Returns true when the record path has taken over, whether the file was sent right away or a
     * download was started; returns false when the ids are absent, the message is unknown, or its
     * content is not valid JSON (file stays null), so the caller falls back to EXTRA_STREAM.
     */
    private boolean sendCallRecord(Intent intent)
    {
        if (intent.hasExtra("sessionId") && intent.hasExtra("messageId"))
        {
            MessageInfo messageInfo = ClientSingleton.getClassSingleton().getClientConnector().getMessageInfo(intent.getStringExtra("messageId"),
                    intent.getStringExtra("sessionId"));

            if (messageInfo != null)
            {
                String file = null;
                try
                {
                    JSONObject object = new JSONObject(messageInfo.getContent());
                    // The message content is a JSON object whose "file" entry names the record; a
                    // missing key yields an empty name, which still goes through the lookup below.
                    file = object.has("file") ? object.getString("file") : "";
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                if (file != null)
                {
                    File recFile = FileLocation.getFile(file, true);
                    // A missing or zero-length local copy is fetched first; the send then happens
                    // in transferEnded rather than here.
                    if (!recFile.exists() || recFile.length() == 0)
                    {
                        getRecord(file);
                    }
                    else
                    {
                        for (Object contactInfo : checked)
                        {
                            SendRequest.sendFile(recFile, getSessionInfo(contactInfo), currentMessageType);
                        }
                    }
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Posts the wait dialog to the UI thread before asking the connector for the record, and
     * passes this activity as the FileTransferListener that receives progress and completion.
     */
    private void getRecord(String file)
    {
        TimerExecutor.getInstance().runOnUiThread(this::startReceiveFile);
        ClientSingleton.getClassSingleton().getClientConnector().getRecord(file, this);
    }

    /**
     * Every target gets every URI, target by target: 2 targets and 3 URIs make 6 sendFile calls.
     */
    void handleSendMultipleFiles(Intent intent)
    {
        if (sendCallRecord(intent))
            return;

        ArrayList<Uri> fileUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (fileUris != null)
        {
            for (Object contactInfo : checked)
            {
                for (Uri uri : fileUris)
                    sendFile(uri, contactInfo);
            }
        }
    }

    /**
     * A target that yields no session is skipped silently.
     */
    private void sendFile(Uri uri, Object contactInfo)
    {
        SessionInfo sessionInfo = getSessionInfo(contactInfo);
        MobileApplication.toLog(getClass().getSimpleName(), "sendFile uri=" + uri);
        if (sessionInfo != null)
        {
            FileUtils.sendFile(uri, sessionInfo, 0);
        }
    }

    /**
     * A SessionInfo is used as is; anything else is cast to ContactInfo, mapped to an existing
     * session for that user, or given a new session created with that contact as its only member.
     */
    private SessionInfo getSessionInfo(Object contactInfo)
    {
        SessionInfo sessionInfo = null;
        if (contactInfo instanceof SessionInfo)
            sessionInfo = (SessionInfo) contactInfo;
        else
        {
            try
            {
                sessionInfo = ClientSingleton.getClassSingleton().getExistSessionInfoByUserId((ContactInfo) contactInfo);
                Log.e(getClass().getSimpleName(), "getSessionInfo sessionInfo=" + sessionInfo + " " + (sessionInfo != null && sessionInfo.isGroup()));

                if (sessionInfo == null)
                {
                    ContactInfo info = (ContactInfo) contactInfo;
                    List<ContactInfo> selectedList = new ArrayList<>();
                    selectedList.add(info);
                    sessionInfo = ClientSingleton.getClassSingleton().getClientConnector().createSession(selectedList, info.toString());
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return sessionInfo;
    }


    /**
     * One text message per target; targets whose session cannot be resolved are skipped.
     */
    private void sendMessage(String text, Object contactInfo)
    {
        SessionInfo sessionInfo = getSessionInfo(contactInfo);
        if (sessionInfo != null)
        {
            SendRequest.sendMessage(this, text, sessionInfo, -1, null);
        }

    }

    @Override
    public void onPause()
    {
        super.onPause();

    }

    /**
     * Filters the fragment's list as the user types, using the text captured before each edit to
     * skip calls where nothing changed.
     */
    class SearchTextWatcher implements TextWatcher
    {

        private String oldStr = "";

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
            oldStr = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {

        }

        @Override
        public void afterTextChanged(Editable s)
        {
            String userInput = s.toString().toLowerCase();

            // The old text is compared as typed while the new text is lowercased, so changing "Ab"
            // to "ab" still refreshes; typing "A" into an empty box filters with "a".
            if ((oldStr.isEmpty() && userInput.isEmpty()) || oldStr.equals(userInput))
                return;

            getSelContactsFragment.getAddToChatAdapter().updateData(null, userInput);
        }
    }

    /**
     * Showing the search line focuses the field at once and opens the keyboard 100 ms later;
     * hiding it clears the text, which fires the watcher and filters with an empty string, then
     * lowers the keypad.
     */
    private void setSearchVisibility(int visibility)
    {
        isSearchLayoutVisibility = visibility == View.VISIBLE;

        View view = ShareActivity.this.findViewById(R.id.search_line);
        if (isSearchLayoutVisibility)
        {
            etSearch.postDelayed(() ->
            {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                View contentView = ShareActivity.this.findViewById(R.id.etSearch);
                inputMethodManager.showSoftInput(contentView, InputMethodManager.SHOW_IMPLICIT);
            }, 100);

            etSearch.requestFocus();

        }
        else
        {
            if(etSearch != null)
            {
                etSearch.setText("");
            }

            ClientSingleton.getClassSingleton().moveKeyPadDown(mainScreen);
        }

        view.setVisibility(visibility);
    }

    /**
     * Runs on every onResume, but the null check keeps it to one registration per activity
     * instance.
     */
    private void initBroadcastReceiver()
    {
        if (activityBroadcastReceiver == null)
        {
            activityBroadcastReceiver = new ActivityBroadcastReceiver();
            intentFilter = new IntentFilter(IntentConstants.REGISTERED_APP);
            intentFilter.addAction(IntentConstants.NOT_REGISTERED_APP);
            intentFilter.addAction(Constants.ON_BACK_PRESSED);
            ClientSingleton.getClassSingleton().registerAppReceiver(activityBroadcastReceiver, intentFilter);
        }
    }

    /**
     * Refreshes the list when registration state changes and, on ON_BACK_PRESSED, closes the
     * keyboard if the layout listener saw it open.
     */
    class ActivityBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
           String action = intent.getAction();
            Log.d("ShareActivity", "onReceive action=" + action);

            if (action.equals(IntentConstants.REGISTERED_APP) || action.equals(IntentConstants.NOT_REGISTERED_APP))
            {
                Log.d("ShareActivity", "getSelContactsFragment=" + getSelContactsFragment + " "
                        + (getSelContactsFragment != null ? getSelContactsFragment.getAddToChatAdapter() : null));
                // Registration broadcasts can arrive before the fragment or its adapter exist, so
                // both are checked before refreshing.
                if (getSelContactsFragment != null && getSelContactsFragment.getAddToChatAdapter() != null)
                {
                    Log.d("ShareActivity", "updateData()");
                    getSelContactsFragment.getAddToChatAdapter().updateData();
                }
            }
            else if (action.equals(Constants.ON_BACK_PRESSED))
            {
                if (etSearch != null)
                {
                    etSearch.postDelayed(() ->
                    {
                        if (showKeyBoard)
                        {
                            // Reset first so a second back press within the same layout state does
                            // not toggle the keyboard open again.
                            showKeyBoard = false;
                            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                            etSearch.clearFocus();
                        }
                    }, 100);
                }
            }
        }
    }

    @Override
    public void transferStarted(FileInfo file)
    {
    }

    /**
     * May arrive off the UI thread; shows the dialog again if it was never shown or has been
     * dismissed, and does nothing while it is showing.
     */
    @Override
    public void transferProgress(FileInfo file)
    {
        if (waitDialog == null || !waitDialog.isShowing())
        {
            TimerExecutor.getInstance().runOnUiThread(this::startReceiveFile);
        }
    }

    /**
     * Closes the dialog, stops listening, resolves the downloaded file and sends it to every
     * selected target with currentMessageType, then closes the activity.
     */
    @Override
    public void transferEnded(FileInfo file)
    {
        TimerExecutor.getInstance().runOnUiThread(this::closeWaitDialog);
        file.removeTransfrerListener(this);
        Log.e(getClass().getSimpleName(), "transferEnded isShareFile=" + file.getFileName() + " " + file.getMediaDuration());
        try
        {
            File fileRec = ClientSingleton.getClassSingleton().getClientConnector().getFile(file);
            Log.e(getClass().getSimpleName(), "transferEnded fileRec=" + fileRec);
            // A missing or empty file sends nothing, but the activity still closes below.
            if (fileRec.exists() && fileRec.length() != 0)
            {
                for (Object contactInfo : checked)
                {
                    SendRequest.sendFile(fileRec, getSessionInfo(contactInfo), currentMessageType);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Also reached after an exception is printed, so a failed download never leaves the
        // activity open.
        TimerExecutor.getInstance().runOnUiThread(this::finish);
    }

    /**
     * Clearing the reference is what lets later checks, such as the delayed finish in
     * onMenuItemClick, see that no dialog is active.
     */
    private void closeWaitDialog()
    {
        if (waitDialog != null)
        {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }

    /**
     * Creates the dialog once and shows it only when hidden, so repeated progress callbacks do not
     * stack dialogs.
     */
    public void startReceiveFile()
    {

        if (waitDialog == null)
        {
            waitDialog = new ProgressDialog(ShareActivity.this, R.style.ProgressDialogStyle);
            waitDialog.setTitle(ClientSingleton.APPLICATION_NAME);
        }

        if (!waitDialog.isShowing())
        {
            waitDialog.setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId("wait_load_record")));
            waitDialog.show();
        }
    }
}
