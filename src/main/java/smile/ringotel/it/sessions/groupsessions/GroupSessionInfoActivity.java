/*
 * Shows and edits a group chat session: it loads the session named by the "sessionId" extra, fills
 * in its name, a creation label, a do-not-disturb switch and a member list, and lets the user pick
 * a new group avatar. Member and admin edits come back from AddContactToSession through
 * onActivityResult and are written straight into the shared SessionInfo. Snapshots of the starting
 * admins and parties let the back button put them back. The done button runs updateSession on a
 * worker thread, which sends update requests and uploads a picked avatar before finishing. Avatar
 * loading waits for the app bar's first layout so thumbnails can be sized to it.
 */
package smile.ringotel.it.sessions.groupsessions;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.client.IntentConstants;
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.MyParsel;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.images.ScalingUtilities;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

/**
 * Implements AddMembers so the member list can ask for the contact picker. The public getters
 * below read the live SessionInfo, so any caller sees edits from onActivityResult as soon as they
 * are applied.
 */
public class GroupSessionInfoActivity extends PermissionRequestActivity implements View.OnClickListener, AddMembers {

    private FloatingActionButton fab, fabAvatar;
    private AppBarLayout appBarLayout;
    private LinearLayout llFabs;
    /**
     * Both stay at -1 until the global layout listener records the app bar size; setUserIcon and
     * getAvatar pass them to thumbnail scaling, so a size is only known once that first layout has
     * run.
     */
    private int appWidth = -1, appHeight = -1;
    private SessionInfo sessionInfo;
    /**
     * newMembers is replaced as a whole on each member pick. newAdmins is reassigned to the list
     * the picker returned, and being non-empty marks that admins were edited, which both the back
     * button and updateSession check.
     */
    private final List<String> newMembers = new ArrayList<String>();
    private  List<String> newAdmins = new ArrayList<String>();
    /**
     * oldMembers is a copy filled with addAll in onCreate. oldAdmins holds the list getAdmins
     * returned there; onActivityResult installs a different list with setAdmins instead of
     * changing that one, so it still serves as the restore point.
     */
    private final List<ContactInfo> oldMembers = new ArrayList<ContactInfo>();
    private List<String> oldAdmins = new ArrayList<String>();

    /**
     * Request code for AddContactToSession; onActivityResult reacts only to results carrying it.
     */
    private final int ADD_CONTACT_ACTIVITY = 46001;

    private RecyclerView recyclerView;
    private GroupSessionInfoAdapter sessionsRecyclerViewAdapter;

    /**
     * Created with the activity on the main thread, so worker threads use it to post view updates
     * and the delayed finish.
     */
    private final Handler mHandler = new Handler();

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_session_scrolling_activity);
        Intent intent = getIntent();
        String chatId = intent.getStringExtra("sessionId");


        // Everything below dereferences sessionInfo with no null check, so the extra has to name a
        // session that already exists in the client.
        sessionInfo = ClientSingleton.getClassSingleton().getExistSession(chatId);
        final ImageCache imageCache = MobileApplication.getInstance().getImageCache();

        MobileApplication.toLog(this.toString(), "status="+this.sessionInfo.getStatus());
        fabAvatar = (FloatingActionButton) findViewById(R.id.fabAvatar);
        fabAvatar.setImageBitmap(imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("cam_blue"), false));
        fabAvatar.setOnClickListener(this);
        fabAvatar.show();

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.hide();

        MyImageView ivAction = (MyImageView) findViewById(R.id.ivAction);
        ivAction.setImageBitmap(imageCache.getSvgBitmap(ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("nav_done_night") : ClientSingleton.getClassSingleton().getRawResourceId("nav_done")));
        ivAction.setOnClickListener(this);
        ivAction.setVisibility(View.VISIBLE);

        MyImageView ivHome = (MyImageView) findViewById(R.id.ivHome);
        ivHome.setImageBitmap(imageCache.getSvgBitmap(ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("nav_back_night") : ClientSingleton.getClassSingleton().getRawResourceId("nav_back")));
        ivHome.setOnClickListener(this);

        MyImageView ivDefaultAvattar = (MyImageView) findViewById(R.id.ivDefaultAvattar);
        ivDefaultAvattar.setImageBitmap(imageCache.svgBitmapSmallLogo(ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("ic_ava_group") : ClientSingleton.getClassSingleton().getRawResourceId("ava_group"), 250));

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        llFabs = findViewById(R.id.llFabs);
        appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
        // Runs once after the app bar is laid out, to capture its size and start the avatar load.
        appBarLayout.getViewTreeObserver().addOnGlobalLayoutListener(ogl);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Hides the camera button when the button row's top is 0 or within twice its own
                // height of the top. For example, with a height of 56 a top of 100 (≤ 112) hides
                // it and a top of 200 shows it.
                if (llFabs.getTop() == 0 || ((llFabs.getTop() != 0 && (llFabs.getHeight() != 0 && llFabs.getTop() <= llFabs.getHeight() * 2)))) {
                    fabAvatar.hide();
                } else {
                    fabAvatar.show();
                }
            }
        });
        findViewById(R.id.group_members_info).setVisibility(View.VISIBLE);
        recyclerView = (RecyclerView) findViewById(R.id.group_member_info);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        sessionsRecyclerViewAdapter = new GroupSessionInfoAdapter(this);
        recyclerView.setAdapter(sessionsRecyclerViewAdapter);

        findViewById(R.id.tvState).setVisibility(View.VISIBLE);




            // Kept so updateSession can tell whether the user renamed the group.
            oldName = this.sessionInfo.getName();
            ((EditText) findViewById(R.id.etGroupName)).setText(this.sessionInfo.getName());
        try {
            // Joins group_label8, then group_label9 only when the status is 3, then the formatted
            // creation date. For any other status the middle part is empty, leaving two spaces.
            // Any failure is only logged, and the label stays blank.
            String text = getString(ClientSingleton.getClassSingleton().getStringResourceId("group_label8")) + " "
                    + (this.sessionInfo.getStatus() == 3 ? getString(ClientSingleton.getClassSingleton().getStringResourceId("group_label9")) : "")
                    + " " + getDateWMonthString(this.sessionInfo.getCreated());
            ((TextView) findViewById(R.id.tvState)).setText(text);
        } catch (Exception ignore) {
            MobileApplication.errorToLog(ignore);
        }

        swLabel2 = (SwitchCompat) findViewById(R.id.swLabel2);

        // A missing "nodisturb" property counts as off; otherwise the stored value is unboxed as a
        // boolean.
        boolean isNoDisturb = sessionInfo.getProperty("nodisturb") == null ? false : (boolean) sessionInfo.getProperty("nodisturb");
        swLabel2.setChecked(isNoDisturb);
        swLabel2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Applied at once on each toggle, so the choice is neither held for the done
                // button nor undone by back.
                MobileApplication.getInstance().noDisturb(sessionInfo, isChecked);
            }
        });


        Boolean isAutoanswer = ClientSingleton.getClassSingleton().getBooleanProperty("Autoanswer");
        if(isAutoanswer != null) {
            isAutoanswer.booleanValue();
        }

        super.setStatusBarColor(true);

        // Snapshots are taken before any picker result can change the session, so back restores
        // the state the screen opened with.
        oldAdmins = this.sessionInfo.getAdmins();
        oldMembers.addAll(this.sessionInfo.getParties());


        // Registers setUserIcon as the handler for the inherited pick-media flow that the camera
        // button starts through showPicMediaChooser.
        setActionForPickMedia(this::setUserIcon);

        Log.e(getClass().getSimpleName(), "GROUP name="+sessionInfo);
        Log.e(getClass().getSimpleName(), "GROUP sessionInfo.hasAvatar()="+sessionInfo.hasAvatar());
        Log.e(getClass().getSimpleName(), "GROUP oldAdmins="+oldAdmins);
        Log.e(getClass().getSimpleName(), "GROUP oldMembers="+oldMembers);
	}

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears the application's child-activity reference when this screen goes away.
        MobileApplication.setChildActivity(null);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivHome:
                // Back reports RESULT_CANCELED. Because picker results were already written into
                // the shared SessionInfo, the snapshots are put back whenever either list was
                // edited. The do-not-disturb switch and the name field are not touched here.
                setResult(RESULT_CANCELED );
                if(!newAdmins.isEmpty() || !newMembers.isEmpty()) {
                    sessionInfo.setAdmins(oldAdmins);
                    sessionInfo.setParties(oldMembers);
                }
                finish();
                break;
            case R.id.fabAvatar: {
                showPicMediaChooser();

            }
            break;
            case R.id.ivAction:
                try {
                    // updateSession only starts a thread, so this catch sees just failures in
                    // starting it; errors inside the thread's run are not caught here.
                    updateSession();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        MobileApplication.toLog(this.toString(), "AddContact requestCode="+requestCode+ " resultCode="+resultCode+ " data="+data);
        // Any other request code, or a cancelled picker, falls straight through to the super call.
        if(requestCode == ADD_CONTACT_ACTIVITY && resultCode == RESULT_OK) {
            if(data == null) {
                return;
            }
            boolean admins = data.getBooleanExtra("admins", false);
            // The picker returns the selected user IDs wrapped in a MyParsel. An empty selection
            // leaves the session untouched.
            List<String> list = ((MyParsel<String>)data.getSerializableExtra("parties")).getList();
            MobileApplication.toLog(this.toString(), "GROUP list="+list);
            if(list.isEmpty()) {
                return;
            }

            MobileApplication.toLog(this.toString(), "GROUP admins="+admins+" list="+list);
            // In admin mode the current user's own ID is appended, so saving admins never drops
            // the editor from the admin list.
            if(admins) {
                list.add(ClientSingleton.getClassSingleton().getClientConnector().getUserId());
                newAdmins = list;
                sessionInfo.setAdmins(list);
            }
            else if(list.size() > 0){
                // In member mode the new party list is built in three passes: the chosen contacts,
                // then current admins who were not chosen, then existing parties for which
                // isMemberOfList returns false. For example, choosing A while B is an admin gives
                // A, then B, then any such remaining parties.
                newMembers.clear();
                newMembers.addAll(list);
                List<String> currentAdmins = sessionInfo.getAdmins();
                List<ContactInfo> checked = new ArrayList<ContactInfo>();


                for(int i = 0, l = newMembers.size(); i < l; i++) {
                    String member = newMembers.get(i);
                    try {
                        // An ID whose contact lookup throws is logged and left out of the new
                        // party list.
                        checked.add(ClientSingleton.getClassSingleton().getClientConnector().getContact(member));
                    } catch (Exception ex) {
                        MobileApplication.errorToLog(ex);
                    }
                }

                for(int i = 0, l = currentAdmins.size(); i < l; i++) {
                    String adminId = currentAdmins.get(i);
                    try {
                        ContactInfo contact = ClientSingleton.getClassSingleton().getClientConnector().getContact(adminId);
                        String user_id = ClientSingleton.getClassSingleton().getUserID(contact);
                        // Admins are compared by user ID, so an admin who was also picked is not
                        // added a second time.
                        if(!newMembers.contains(user_id)) {
                            checked.add(contact);
                        }
                    } catch (Exception ex) {
                        MobileApplication.errorToLog(ex);
                    }
                }

                for(ContactInfo contactInfo:sessionInfo.getParties()){
                    if(ClientSingleton.getClassSingleton().isMemberOfList(contactInfo)){
                        continue;
                    }
                    checked.add(contactInfo);
                }

                MobileApplication.toLog(this.toString(), "GROUP checked="+checked);
                sessionInfo.setParties(checked);
            } else {
                showAlert();
            }
            MobileApplication.toLog(this.toString(), "GROUP admins="+ sessionInfo.getAdmins()+" parties="+sessionInfo.getParties());
            // Rebuilds the adapter's rows from the session lists that were just changed.
            sessionsRecyclerViewAdapter.loadItems();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showAlert() {
        // Warning dialog whose only button just dismisses it.
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_title1")))
                .setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId("group_warning")))
                .setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("start_help_button")), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();

        // Button styling is done in the show listener because getButton returns null until the
        // dialog has been shown.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                AlertDialog alertDialog = (AlertDialog) dialog;
                Button btn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                int margin = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                buttonLayoutParams.setMargins(margin, 0, margin, 0);
                btn.setLayoutParams(buttonLayoutParams);

                btn.setTextColor(ContextCompat.getColor(GroupSessionInfoActivity.this, R.color.item_title));
            }
        });
        alertDialog.show();

    }
    /**
     * Resolves the picked image on a background thread into a preview bitmap and a local file,
     * currenticon, that updateSession later uploads. The path taken depends on the URI's provider
     * and scheme.
     */
    private void setUserIcon(final Uri uri) {
        Runnable task = new Runnable() {
            public void run() {
                Bitmap bmp = null;
                String path = null;
                // Cloud-backed URIs have no local path; copy the stream into a file instead
                if (uri.toString().startsWith("content://com.google.android.apps.photos.content") ||
                        uri.toString().startsWith("content://com.google.android.apps.docs.storage")) {
                    // Here the thumbnail is read straight from the URI, and the stream is copied
                    // into a file to serve as the upload source.
                    bmp = ScalingUtilities.extractThumbnail(uri, appWidth, appHeight);
                    try {
                        InputStream inputStream = getContentResolver().openInputStream(uri);
                        currenticon = FileUtils.getFileFromInputStream(inputStream);
                    }catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {

                    // For other content URIs the file path is read from the media DATA column. Any
                    // query failure is ignored and leaves path null, which triggers the fallback
                    // below.
                    if("content".equalsIgnoreCase(uri.getScheme())){
                        try {
                            String[] projection = {
                                    MediaStore.Images.Media.DATA
                            };
                            Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
                            if (cursor != null) {
                                try {
                                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                                    if (cursor.moveToFirst()) {
                                        path = cursor.getString(column_index);
                                    }
                                } finally {
                                    cursor.close();
                                }
                            }
                        } catch (Exception ignore) {
                        }
                    } else if("file".equalsIgnoreCase(uri.getScheme())) {
                        path = uri.getPath();
                    }

                    // Fallback when neither the media query nor a file URI gave a path.
                    if(path == null)
                        try {
                            path = FileUtils.getPath(GroupSessionInfoActivity.this, uri);
                        } catch (Exception e) {
                            ClientSingleton.toLog(getClass().getSimpleName(), "Error in SetUriAvatar. file: "+path+"\nex: "+ClientApplication.errorToString(e));
                        }

                    if(path != null)
                        try {
                            // If the thumbnail throws, currenticon is not set from this pick.
                            bmp = ScalingUtilities.extractThumbnail(path, appWidth, appHeight);
                            currenticon = new File(path);
                        } catch (Exception e) {
                            ClientSingleton.toLog(getClass().getSimpleName(), "Error in SetUriAvatar. file: "+path+"\nex: "+ClientApplication.errorToString(e));
                        }
                }
                try {
                    // Rotation runs whichever route set the file. If it throws, currenticon keeps
                    // the value it had before this call.
                    currenticon = FileUtils.rotatePhoto(currenticon);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The preview changes only when a bitmap was made, and the change is posted to the
                // main thread. currenticon can still be set when no preview could be built.
                if(bmp != null) {
                    final Bitmap bitmap = bmp;
                    mHandler.post(new Runnable() {
                        public void run() {
                            ((MyImageView)findViewById(R.id.ivAvattar)).setImageBitmap(bitmap);
                            ((MyImageView)findViewById(R.id.ivDefaultAvattar)).setImageBitmap(null);
                            findViewById(R.id.llShadow).setBackground(null);
                        }
                    });
                }
            }
        };
        new Thread(task).start();
    }

    /**
     * Records the app bar size and then starts the avatar load, so the image is scaled to the real
     * header size rather than -1.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener ogl = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            appWidth = GroupSessionInfoActivity.this.appBarLayout.getWidth();
            appHeight = GroupSessionInfoActivity.this.appBarLayout.getHeight();
            getAvatar();

            // The listener removes itself so it runs only once; API 16 and later use
            // removeOnGlobalLayoutListener, older versions the earlier
            // removeGlobalOnLayoutListener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                GroupSessionInfoActivity.this.appBarLayout.getViewTreeObserver().removeOnGlobalLayoutListener (this);
            } else {
                GroupSessionInfoActivity.this.appBarLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        }
    };
    /**
     * Loads the session's existing avatar on a worker thread, only when hasAvatar is true. It
     * fetches the file through the client connector, scales it to the app bar size, and posts the
     * result to the main thread. Any failure is logged and leaves the default group image in
     * place.
     */
    private void getAvatar() {
        Runnable task = new Runnable() {
            public void run() {
                Bitmap bmp = null;
                if(sessionInfo.hasAvatar())
                    try {
                        File file = MobileApplication.getInstance().getClientConnector().getAvatar(sessionInfo);
                        bmp = MobileApplication.getInstance().getImageCache().getProfileAvatar(file, appWidth, appHeight);
                    } catch (Exception e) {
                        MobileApplication.errorToLog(e);
                    }
                if(bmp != null) {
                    final Bitmap bitmap = bmp;
                    mHandler.post(new Runnable() {
                        public void run() {
                            ((MyImageView)findViewById(R.id.ivAvattar)).setImageBitmap(bitmap);
                            ((MyImageView)findViewById(R.id.ivDefaultAvattar)).setImageBitmap(null);
                            findViewById(R.id.llShadow).setBackground(null);
                        }
                    });
                }
            }
        };
        new Thread(task).start();
    }

    /**
     * Status of the live session, the same value that chooses the group_label9 text in onCreate.
     */
    public int getSessionStatus() {
        return sessionInfo.getStatus();
    }

    /**
     * Live party list, which onActivityResult may already have replaced.
     */
    public List<ContactInfo> getItems() {
        return sessionInfo.getParties();
    }

    /**
     * Live admin list, replaced by onActivityResult in admin mode.
     */
    public List<String> getAdmins() {
        return sessionInfo.getAdmins();
    }

    /**
     * Opens AddContactToSession with the mode flag, the session ID, the current admin IDs, and the
     * party user IDs, each list wrapped in a MyParsel. Its reply is handled in onActivityResult
     * under ADD_CONTACT_ACTIVITY.
     */
    @Override
    public void onListFragmentInteraction(boolean admins) {
        try {
            Intent intent = new Intent(this, AddContactToSession.class);
            intent.putExtra("mode", admins);
            intent.putExtra("sessionId", sessionInfo.getSessionId());

            MyParsel<String> admins_forparce = new MyParsel<String>();
            for(String admin:sessionInfo.getAdmins())
                admins_forparce.addObject(admin);
            intent.putExtra("admins", admins_forparce);
            MyParsel<String> parties_forparce = new MyParsel<String>();
            for(ContactInfo party:sessionInfo.getParties()){
                parties_forparce.addObject(ClientSingleton.getClassSingleton().getUserID(party));
            }
            intent.putExtra("parties", parties_forparce);
            startActivityForResult(intent, ADD_CONTACT_ACTIVITY);
        } catch (Exception e) {
            MobileApplication.errorToLog(e);
        }
    }


    /**
     * oldName is set in onCreate. currenticon is written by setUserIcon's worker thread and read
     * by updateSession's worker thread.
     */
    private String oldName;
    private File currenticon;

    /**
     * Runs the save on a worker thread. A blank name stops it with an alert. Otherwise it sends a
     * full update with the current parties, then either uploads the picked avatar or sends at most
     * one more update for an admin or name change. Finally it posts finish to the main thread.
     */
    private void updateSession() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String name = ((EditText) findViewById(R.id.etGroupName)).getText().toString();
                // An empty name shows the warning and returns, so nothing is sent and the screen
                // stays open.
                if(name.length() == 0){
                    ClientSingleton.showAlert(GroupSessionInfoActivity.this,
                            GroupSessionInfoActivity.this.getString(ClientSingleton.getClassSingleton().getStringResourceId("group_warning1")),
                            GroupSessionInfoActivity.this.getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")));
                    return;
                }
                if(!oldName.equals(name)){
                    sessionInfo.setName(name);
                }
                // Always sent when the name is non-empty, carrying 0 and a set built from the
                // current parties.
                SendRequest.updateSession(GroupSessionInfoActivity.this, sessionInfo,
                        0,
                        new HashSet<>(sessionInfo.getParties()), false);

                boolean needupdate = false;

                Log.e(toString(), "file="+currenticon);
                // A picked file that still exists is uploaded and followed by an update carrying
                // -1, an empty set, and true. The SESSIONS_EVENT broadcast with event 3 still goes
                // out if the upload threw, because the catch falls through to it.
                if(currenticon != null && currenticon.exists()) {
                    try {
                        MobileApplication.getInstance().getClientConnector().setAvatar(sessionInfo, currenticon);
                        SendRequest.updateSession(GroupSessionInfoActivity.this,
                                sessionInfo,
                                -1,
                                new HashSet<>(),
                                true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Intent broadcastIntent = new Intent(IntentConstants.SESSIONS_EVENT);
                    broadcastIntent.putExtra("event", 3);
                    broadcastIntent.putExtra("sessionId", sessionInfo.getSessionId());
                    sendBroadcast(broadcastIntent);
                } else {
                    // Without a new avatar at most one extra update is sent: for an admin edit, or
                    // else for a rename. If both changed, the admin update covers them, since
                    // sessionInfo already holds the new name.
                    needupdate = !newAdmins.isEmpty();
                    if(needupdate)
                        SendRequest.updateSession(GroupSessionInfoActivity.this,
                                sessionInfo,
                                -1, new HashSet<>(), false);
                    if(!needupdate && !oldName.equals(name))
                        SendRequest.updateSession(GroupSessionInfoActivity.this,
                                sessionInfo,
                                -1,
                                new HashSet<>(), false);
                }
                // Finish is posted to the main thread 150 ms later instead of being called on this
                // worker thread.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        GroupSessionInfoActivity.this.finish();
                    }
                }, 150);
            }
        }).start();

    }

    /**
     * Patterns used by getDateWMonthString: S1FMT gives the time and S3FMT the day of the month.
     */
    final SimpleDateFormat S1FMT = new SimpleDateFormat("HH:mm");
    final SimpleDateFormat S2FMT = new SimpleDateFormat("dd.MM HH:mm");
    final SimpleDateFormat S3FMT = new SimpleDateFormat("dd");

    Handler handler = new Handler();
    private SwitchCompat swLabel2;

    /**
     * Builds "day, short month, group_label10, time". The month is the full default-locale name
     * cut to at most three characters, so 5 March 14:07 becomes "05 Mar", then the label text,
     * then "14:07".
     */
    public String getDateWMonthString(long date) {
        String month = new SimpleDateFormat("MMMM").format(date);

        return S3FMT.format(date) + " "+month.substring(0, Math.min(3, month.length())) +" "+getString(ClientSingleton.getClassSingleton().getStringResourceId("group_label10"))+" "+S1FMT.format(date);
    }
    /**
     * Gives other code access to the member list view.
     */
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
