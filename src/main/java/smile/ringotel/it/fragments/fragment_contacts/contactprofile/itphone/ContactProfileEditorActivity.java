/*
 * Lets the signed-in user edit their own profile: display name, "About" text and avatar picture.
 * onCreate takes the user's ContactInfo from the ClientConnector and finishes at once if either is
 * missing; otherwise initComponents fills the views and waits for the first layout of the app bar
 * before SetCurrentAvatar loads the stored avatar at that size. Taking a photo, picking an image
 * or removing the picture each set pictureImagePath and avatarEdited, so a late server load does
 * not overwrite the user's choice. update() copies the edited fields into the ContactInfo, passes
 * pictureImagePath to setAvatar, sends everything with SendRequest.setContactInfo and finishes
 * with result code 20.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile.itphone;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.activity.PermissionRequestCallback;
import smile.android.api.audio.AudioCaller;
import smile.android.api.client.IntentConstants;
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.contactdetails.TypeConstantsIT;
import smile.android.api.util.files.FileLocation;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.images.ScalingUtilities;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

/**
 * Implements PermissionRequestCallback so the permission helpers of the base class can call back
 * into openCamera, openGallery and the call methods once access is granted.
 */
public class ContactProfileEditorActivity extends PermissionRequestActivity implements View.OnClickListener, PermissionRequestCallback {

    /**
     * Maps each TypeConstantsIT.CONTACT_TYPES entry to its label from R.array.contact_types, and
     * typeByPhoneLabel maps back. The job and address pairs below follow the same scheme. All are
     * filled in initComponents.
     */
    private final Hashtable<String, String> contact_names = new Hashtable<>();
    private final Hashtable<String, String> typeByPhoneLabel = new Hashtable<>();
    private final Hashtable<String, String> contact_jobs = new Hashtable<>();
    private final Hashtable<String, String> typeByJobLabel = new Hashtable<>();
    private final Hashtable<String, String> contact_addresses = new Hashtable<>();
    private final Hashtable<String, String> typeByAddressLabel = new Hashtable<>();

    private final Hashtable<Integer, View> phoneViews = new Hashtable<>();
    private final Hashtable<Integer, View> addressViews = new Hashtable<>();
    private final Hashtable<Integer, View> jobViews = new Hashtable<>();

    public Hashtable<String, List> contacts = new Hashtable<>();
    public Hashtable<String, List> jobs = new Hashtable<>();
    public Hashtable<String, List> addresses = new Hashtable<>();

    private final int currentPhone = 1;
    private final int currentAddress = 1;
    private final int currentJob = 1;
    private LinearLayout llPhones;
    private LinearLayout llJobs;
    private LinearLayout llAddresses;


    private ContactInfo contactInfo;
    private String[] scontact_types;
    private String[] scontact_jobs;
    private String[] scontact_addresses;

    private TextView tvConnectionLost;

    private AppBarLayout appBarLayout;
    private MyImageView imageViewAvatar;

    /**
     * Read while the activity object is constructed, so the MobileApplication instance must
     * already exist by then.
     */
    private final ImageCache imageCache = MobileApplication.getInstance().getImageCache();

    /**
     * Request code passed to startActivityForResult in openFrontCamera and matched in
     * onActivityResult.
     */
    private final int PHOTO_SELECT_CODE = 41;
    private StateBroadcastReceiver stateBroadcastReceiver;


    /**
     * Dialog id that onCreateDialog answers with the birthday date picker.
     */
    private final int DIALOG_DATE = 41;
    /**
     * Same day.month.year layout that onCreateDialog parses and onDateSet writes into etBirthday.
     */
    private final SimpleDateFormat S1FMT = new SimpleDateFormat("dd.MM.yyyy");

    private final boolean namePoolDown = false;
    /**
     * Read from the "registrationMode" extra and echoed back in the result intent, so the caller
     * learns which flow it started.
     */
    private boolean isRegistrationMode;

    /**
     * Created during construction on the main thread, so the delayed finish runnables posted to it
     * run on the UI thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Set to true in onCreate before initComponents runs, so every branch below takes the
     * user-detail path rather than the custom-detail path.
     */
    private boolean isMyProfile = false;

    /**
     * Stays -1 until the ogl listener measures the app bar. All three avatar tasks use appWidth
     * and appHeight as the target bitmap size.
     */
    private int appWidth = -1;
    private int appHeight = -1;
    /**
     * Size, in pixels from dimension resources, that the avatar view is given whenever the default
     * vector placeholder is shown instead of a photo.
     */
    private int profile_def_height;
    private int profile_def_width;


    /**
     * Avatar file that update() hands to setAvatar. SetCurrentAvatar sets it to the stored avatar,
     * the camera and picker paths set it to the new image, and removeUserIcon sets it to null.
     */
    private File pictureImagePath = null;
    /**
     * True once the user takes, picks or removes a picture. SetCurrentAvatar then leaves the view
     * and pictureImagePath alone, even if its load finishes later.
     */
    private boolean avatarEdited = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_editor_activity);
        final Intent intent = getIntent();
        // The registration flag defaults to false when there is no intent or no extra.
        if (intent != null){
            isRegistrationMode = intent.getBooleanExtra("registrationMode", false);
        }
        isMyProfile = true;
        ClientConnector clientConnector = ClientSingleton.getClassSingleton().getClientConnector();
        Log.e(getClass().getSimpleName(), "isRegistrationMode=" + isRegistrationMode + " clientConnector=" + clientConnector);
        // Everything after this point dereferences the connector and the user's ContactInfo, so
        // the screen closes instead when either is unavailable.
        if (clientConnector == null){

            finish();
        } else {

            contactInfo = clientConnector.getUserInfo(false);
            if (contactInfo == null) {
                finish();
            } else {

                Log.e(getClass().getSimpleName(), "clientConnector.getUserInfo(false).getUserDetails()=" + clientConnector.getUserInfo(false).getUserDetails());

                // Runs only when a ContactInfo exists, because initComponents and setInfo read it
                // throughout.
                initComponents();

                // The media picker hands back the chosen Uri. SetUriAvatar then decodes it off the
                // UI thread and records it as the new avatar.
                setActionForPickMedia((Uri uri) -> new SetUriAvatar().execute(uri)
                );
            }
        }
    }

    /**
     * Binds the toolbar buttons and the floating button, builds the label tables, shows the user's
     * id and number, and registers layout listeners. One of those listeners measures the app bar,
     * which starts the avatar load; the other tracks the soft keyboard.
     */
    private void initComponents() {

        appBarLayout = findViewById(R.id.app_bar);
        profile_def_width = getResources().getDimensionPixelSize(R.dimen.profile_def_width);
        profile_def_height = getResources().getDimensionPixelSize(R.dimen.profile_def_height);
        imageViewAvatar = findViewById(R.id.ivAvatar);
        // Avatar loading has to wait for this listener, because the app bar has no width or height
        // before its first layout.
        appBarLayout.getViewTreeObserver().addOnGlobalLayoutListener(ogl);

        MobileApplication.toLog("Viewer", "isMyProfile = " + isMyProfile + " contactInfo.toString() " + contactInfo.toString()
                + " name=" + contactInfo.getName()
                + " userid=" + ClientSingleton.getClassSingleton().getUserID(contactInfo)
                + " state=" + contactInfo.getState()
                + " status=" + MobileApplication.getContactStatus(contactInfo)
                + " contactInfo.hasAvatar()=" + contactInfo.hasAvatar()
                + " isRegistrationMode=" + isRegistrationMode);
        MyImageView ivProfileHome = (MyImageView) findViewById(R.id.ivProfileHome);
        // Picks the night variant of the back icon when the dark theme is active. The done icon
        // below follows the same rule.
        ivProfileHome.setImageBitmap(imageCache.getSvgBitmap(!ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("nav_back") : ClientSingleton.getClassSingleton().getRawResourceId("nav_back_night")));
        ivProfileHome.setOnClickListener(this);
        MyImageView ivProfileDone = (MyImageView) findViewById(R.id.ivProfileDone);
        ivProfileDone.setImageBitmap(imageCache.getSvgBitmap(!ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("nav_done") : ClientSingleton.getClassSingleton().getRawResourceId("nav_done_night")));
        ivProfileDone.setOnClickListener(this);
        ((TextView)this.findViewById(R.id.tvTitle)).setText(getString(ClientSingleton.getClassSingleton().getStringResourceId("my_profile")));

        setPermissionRequestCallback(this);
        ((TextView) this.findViewById(R.id.tvProfileName)).setText(ClientSingleton.getClassSingleton().getUserID(contactInfo));
        // A long press copies the user id to the clipboard and shows a confirmation. Returning
        // false leaves the event unconsumed.
        this.findViewById(R.id.tvProfileName).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied ContactInfoId Shell", ClientSingleton.getClassSingleton().getUserID(contactInfo));
                clipboard.setPrimaryClip(clip);

                ClientSingleton.showAlert(ContactProfileEditorActivity.this, getString(ClientSingleton.getClassSingleton().getStringResourceId("user_id_copied")), "Warning");
                return false;
            }
        });
        // State -1 shows the user's number and a floating button with the delete icon; any other
        // state gets the photo icon. Because isMyProfile is true, onClick opens the avatar menu
        // from this button in both cases.
        if (contactInfo.getState() == -1) {
            if (isMyProfile) {
                ((TextView) findViewById(R.id.tvProfileNumber)).setText(contactInfo.getNumber());
            } else {
                ((TextView) findViewById(R.id.tvProfileNumber)).setText(getString(ClientSingleton.getClassSingleton().getStringResourceId("title_profile1")));
            }

            FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
            fab.setOnClickListener(this);

            fab.setImageBitmap(MobileApplication.getInstance().getImageCache().getSvgBitmap(
                    ClientSingleton.getClassSingleton().getRawResourceId("delete"), false));
            fab.show();

        } else if (isMyProfile) {


            FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
            fab.setOnClickListener(this);

            fab.setImageBitmap(MobileApplication.getInstance().getImageCache().getSvgBitmap(
                    ClientSingleton.getClassSingleton().getRawResourceId("fab_photo"), false));
            fab.show();
        }

        // The phone loop stops at the shorter of CONTACT_TYPES and the string array. The job and
        // address loops are bounded only by their string arrays, so CONTACT_JOBS and
        // CONTACT_ADDRESSES must be at least as long as those arrays, or indexing throws.
        scontact_types = getResources().getStringArray(R.array.contact_types);
        for (int i = 0; i < TypeConstantsIT.CONTACT_TYPES.length; i++) {
            if (i >= scontact_types.length) {
                break;
            }

            contact_names.put(TypeConstantsIT.CONTACT_TYPES[i], scontact_types[i]);
            typeByPhoneLabel.put(scontact_types[i], TypeConstantsIT.CONTACT_TYPES[i]);
        }

        scontact_jobs = getResources().getStringArray(R.array.contact_jobs);
        for (int i = 0; i < scontact_jobs.length; i++) {
            contact_jobs.put(TypeConstantsIT.CONTACT_JOBS[i], scontact_jobs[i]);
            typeByJobLabel.put(scontact_jobs[i], TypeConstantsIT.CONTACT_JOBS[i]);
        }

        scontact_addresses = getResources().getStringArray(R.array.contact_addresses);
        for (int i = 0; i < scontact_addresses.length; i++) {
            contact_addresses.put(TypeConstantsIT.CONTACT_ADDRESSES[i], scontact_addresses[i]);
            typeByAddressLabel.put(scontact_addresses[i], TypeConstantsIT.CONTACT_ADDRESSES[i]);
        }

        final View llBackground = this.findViewById(R.id.llBackground);
        // Recomputed on every layout pass. For example, a 2000 px root with a visible frame ending
        // at 1200 px gives an 800 px keypad height, which is above 300, so showKeyBoard becomes
        // true and softKeyDwon will hide the keyboard.
        llBackground.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                Rect r = new Rect();
                findViewById(R.id.llBackground).getWindowVisibleDisplayFrame(r);
                int screenHeight = findViewById(R.id.llBackground).getRootView().getHeight();

                // the soft keyboard counts as shown when it covers more than 15% of the screen
                int keypadHeight = screenHeight - r.bottom;
                showKeyBoard = (keypadHeight > screenHeight * 0.15);
            }
        });

        // Only details labelled email or phone are considered. A Map value contributes its "value"
        // entry and a String is used as is. Each match overwrites the header text, so the last
        // matching detail wins.
        List<ContactInfo.Detail> details = contactInfo.getUserDetails();
        MobileApplication.toLog(getClass().getSimpleName(), "details=" + details);
        for (ContactInfo.Detail detail : details) {

            String label = detail.getLabel();
            Object value = detail.getValue();
            MobileApplication.toLog(getClass().getSimpleName(), "label=" + label + " key=" + value);
            if (!"email".equalsIgnoreCase(label) && !"phone".equalsIgnoreCase(label)) {
                continue;
            }

            if (detail.getValue() instanceof Map) {
                final Map valueMap = (Map) detail.getValue();
                Object shellValue = valueMap.get("value");
                MobileApplication.toLog(getClass().getSimpleName(), "values=" + valueMap + " value=" + shellValue);
                ((TextView) this.findViewById(R.id.tvProfileNumber)).setText(shellValue.toString());
            }else if (detail.getValue() instanceof String){
                ((TextView) this.findViewById(R.id.tvProfileNumber)).setText(value.toString());
            }

        }

        // Fallback used only when no email or phone user detail filled the header. Each primary
        // phone detail with a value overwrites the text, so the last primary one is shown.
        if (((TextView) this.findViewById(R.id.tvProfileNumber)).getText().toString().isEmpty()) {
            List<ContactInfo.Detail> p_details = contactInfo.getPhoneDetails();
            for (int i = 0; i < p_details.size(); i++) {
                ContactInfo.Detail detail = p_details.get(i);
                MobileApplication.toLog(getClass().getSimpleName(), "detail.getLabel().toString()=" + detail.getLabel() + " detail.getValue().toString()=" + detail.getValue() + " detail.isChecked()= " + detail.isChecked());

                if (detail.isPrimary()) {
                    if (detail.getValue() != null) {
                        if (detail.getValue() instanceof Map) {
                            Map values = (Map) detail.getValue();
                            String value = (String) values.get("value");
                            ((TextView) findViewById(R.id.tvProfileNumber)).setText(value);
                        } else {
                            ((TextView) findViewById(R.id.tvProfileNumber)).setText(detail.getValue().toString());
                        }
                    }
                }
            }

        }

        // Keeps the keyboard closed when the screen opens, even though etDisplayname is an
        // editable field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        tvConnectionLost = findViewById(R.id.tvConnectionLost);
        // User state 0 is treated as disconnected here, in the receiver and in onClick. It shows
        // the banner and limits the screen to the back button.
        tvConnectionLost.setVisibility(MobileApplication.getUserState() == 0 ? View.VISIBLE : View.GONE);
        setInfo();
        setStatusBarColor(true);
    }

    /**
     * Posts to the UI thread so it can also be called from other threads. The display name field
     * gets contactInfo.toString(). The birthday detail is looked up but only logged. The About
     * field is filled only when a value exists, and it is enabled or disabled according to the
     * detail's isEditable flag.
     */
    public void setInfo() {
        ContactProfileEditorActivity.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                ((EditText) findViewById(R.id.etDisplayname)).setText(contactInfo.toString());

                ContactInfo.Detail bd;
                if (isMyProfile) {
                    bd = contactInfo.getUserDetail("Birthday");
                } else {
                    bd = contactInfo.getCustomDetail("Birthday");
                }
                ClientSingleton.toLog(getClass().getSimpleName(), "BIRTHDAY fn=" + bd);

                ContactInfo.Detail about;
                if (isMyProfile) {
                    about = contactInfo.getUserDetail("About");
                } else {
                    about = contactInfo.getCustomDetail("About");
                }

                if (about != null && about.getValue() != null) {
                    findViewById(R.id.etAbout).setEnabled(about.isEditable());
                    ((EditText) findViewById(R.id.etAbout)).setText(about.getValue().toString());
                }


            }
        });
    }

    /**
     * Captures the measured app bar size, starts the one-time load of the stored avatar and then
     * removes itself. Without the removal, every later layout pass would start another load.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener ogl = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            appWidth = appBarLayout.getWidth();
            appHeight = appBarLayout.getHeight();
            new SetCurrentAvatar().execute();

            // removeOnGlobalLayoutListener exists from API 16, which is the first level above
            // ICE_CREAM_SANDWICH_MR1; older levels only have the deprecated
            // removeGlobalOnLayoutListener.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                appBarLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                appBarLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }

        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the camera request is handled. The returned intent is ignored because the camera
        // writes into the file given as EXTRA_OUTPUT. On cancel nothing is decoded, but
        // pictureImagePath still names the temp file from openFrontCamera.
        switch (requestCode) {

            case PHOTO_SELECT_CODE:
                if (resultCode == RESULT_OK) {
                    new ContactProfileEditorActivity.SetPhotoAvatar().execute();
                }
                break;

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // The receiver is created lazily in onResume, so it may be null here if the activity never
        // resumed.
        if (stateBroadcastReceiver != null) {
            unregisterReceiver(stateBroadcastReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {

        // The null check inside initReceiver means repeated resumes register the receiver only
        // once. It stays registered until onDestroy.
        initReceiver();
        super.onResume();
    }

    private void initReceiver() {
        if (stateBroadcastReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(IntentConstants.CLIENT_STATE_CHANGED);
            // receiver for connection state
            stateBroadcastReceiver = new StateBroadcastReceiver();
            // From API 33 the overload that takes an export flag is used; older levels only have
            // the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ContactProfileEditorActivity.this.registerReceiver(stateBroadcastReceiver, intentFilter, Context.RECEIVER_EXPORTED);
            } else {
                ContactProfileEditorActivity.this.registerReceiver(stateBroadcastReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Hides the keyboard first, then finishes through the default back handling without
        // setting a result, unlike the home button.
        softKeyDwon();
        super.onBackPressed();
    }

    private boolean showKeyBoard;

    @Override
    public void onClick(View v) {
        // While disconnected, the home button finishes without setting a result and every other
        // click is ignored.
        if (MobileApplication.getUserState() == 0) {
            switch (v.getId()) {

                case R.id.ivProfileHome:
                    finish();
                    return;

                default:
                    return;
            }
        }

        Intent intent;
        switch (v.getId()) {
            case R.id.fab:

                // isMyProfile is always true after onCreate, so this opens the avatar menu and the
                // delete branch is not reached.
                if (isMyProfile) {
                    makeAvatarDialog();
                } else {
                    SendRequest.deleteContact(this, contactInfo);
                    this.finish();
                }

                break;
            case R.id.ibAudioCall:
                if (contactInfo.getNumber() == null || contactInfo.getNumber().length() == 0) {
                    break;
                }
                // A number containing "@" is called after the outgoing-call permission check. Any
                // other number is put as the recipient of a plain-text ACTION_SEND intent. Both
                // paths close this screen 300 ms later.
                if(contactInfo.getNumber().contains("@")) {
                    showOutgoingCallPermission(() -> MobileApplication.makeAudioCall(this, contactInfo, false));
                }else {
                    Intent email = new Intent(Intent.ACTION_SEND);
                    email.setType("text/plain");
                    email.putExtra(Intent.EXTRA_EMAIL, new String[]{contactInfo.getNumber()});
                    email.putExtra(Intent.EXTRA_TEXT, "Log file attached.");
                    startActivity(email);
                }

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ContactProfileEditorActivity.this.finish();
                    }
                }, 300);
                break;

            case R.id.ibVideoCall:
                // The video call starts only after the permission prompt succeeds, while the
                // delayed finish below is scheduled right away.
                showOutgoingVideoCallPermission(() -> AudioCaller.makeVideoCall(ContactProfileEditorActivity.this, contactInfo));

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ContactProfileEditorActivity.this.finish();
                    }
                }, 300);
                break;
            case R.id.ivProfileDone:
                update();
                break;

            case R.id.ivProfileHome:
                // Hides the keyboard, then returns result code 20 with the user id and the
                // registration flag. Nothing typed here is saved on this path.
                softKeyDwon();

                intent = new Intent();
                intent.putExtra("contactId", ClientSingleton.getClassSingleton().getUserID(contactInfo));
                intent.putExtra("registrationMode", isRegistrationMode);
                setResult(20, intent);

                TimerExecutor.getInstance().setMyAction(() ->
                        ContactProfileEditorActivity.this.finish()).startWithDelay(50);
                break;

            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Seeds the picker from etBirthday in day.month.year form. For example, "05.03.1990" gives
        // day 5, month 2 (DatePicker months start at 0) and year 1990. Missing parts stay 0, and a
        // non-numeric part throws NumberFormatException.
        if (id == DIALOG_DATE) {
            String bd_value = ((TextView) findViewById(R.id.etBirthday)).getText().toString();

            StringTokenizer stringTokenizer = new StringTokenizer(bd_value, ".");

            int day = 0;
            if (stringTokenizer.hasMoreElements()) {
                day = Integer.parseInt(stringTokenizer.nextToken());
            }
            int month = 0;
            if (stringTokenizer.hasMoreElements()) {
                month = Integer.parseInt((String) stringTokenizer.nextElement()) - 1;
            }
            int year = 0;
            if (stringTokenizer.hasMoreElements()) {
                year = Integer.parseInt((String) stringTokenizer.nextElement());
            }

            DatePickerDialog.OnDateSetListener mDateSetListener =
                    new DatePickerDialog.OnDateSetListener() {

                        public void onDateSet(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {

                            // Pads month and day to two digits, so picking month index 2 and day 5
                            // of 1990 writes "05.03.1990", the same form that is parsed above.
                            String mm_str = String.valueOf(monthOfYear + 1);
                            if (mm_str.length() == 1) {
                                mm_str = "0" + mm_str;
                            }

                            String dd_str = String.valueOf(dayOfMonth);
                            if (dd_str.length() == 1) {
                                dd_str = "0" + dd_str;
                            }
                            ((TextView) findViewById(R.id.etBirthday)).setText(dd_str + "." + mm_str + "." + year);

                        }
                    };

            return new DatePickerDialog(this, mDateSetListener, year, month, day);

        }

        return super.onCreateDialog(id);
    }

    /**
     * Copies the edited fields into contactInfo, attaches the avatar file, sends the update and
     * finishes after 200 ms with result code 20.
     */
    private void update() {
        Log.e(getClass().getSimpleName(), "update");
        String dn = ((EditText) findViewById(R.id.etDisplayname)).getText().toString().trim();

        String fn = "";
        String ln = "";
        // An empty display name leaves the name fields and setName untouched.
        if (!dn.isEmpty()) {


            // Splits at the first space; dn is already trimmed, so the indexes into dn and
            // dn.trim() agree. For example, "Alpha Beta Gamma" gives first name "Alpha" and last
            // name "Beta Gamma", while a single word gives that word and an empty last name.
            if (dn.trim().indexOf(" ") != -1) {
                fn = dn.substring(0, dn.trim().indexOf(" "));
                ln = dn.substring(dn.trim().indexOf(" ") + 1);
            } else {
                fn = dn;
            }

            if (isMyProfile) {

                contactInfo.setUserDetail("FirstName", fn);
                contactInfo.setUserDetail("LastName", ln);
            } else {

                contactInfo.setCustomDetail("FirstName", fn);
                contactInfo.setCustomDetail("LastName", ln);

            }

            contactInfo.setName(dn);

        }

        // Written even when empty, so clearing the field clears the stored About text.
        String about = ((EditText) findViewById(R.id.etAbout)).getText().toString().trim();


        if (isMyProfile) {

            contactInfo.setUserDetail("About", about);
        } else {

            contactInfo.setCustomDetail("About", about);
        }


        List<ContactInfo.Detail> details = contactInfo.getUserDetails();
        MobileApplication.toLog(getClass().getSimpleName(), "setContactInfo details=" + details);

        try {
            // Receives null after removeUserIcon or when there is no stored avatar. An exception
            // here is only printed, so the contact details are still sent below.
            MobileApplication.getInstance().getClientConnector().setAvatar(contactInfo, pictureImagePath);
            ClientSingleton.toLog(getClass().getSimpleName(), "updatea avatarFile =" + pictureImagePath + " contactInfo.hasAvatar()=" + contactInfo.hasAvatar());
        } catch (Exception rex) {
            rex.printStackTrace();
        }

        // The avatar flag is read after setAvatar, so it reflects what setAvatar left on
        // contactInfo.
        SendRequest.setContactInfo(this, contactInfo, contactInfo.hasAvatar());
        // The 200 ms delay lets the request be queued before the activity closes with the same
        // result as the home button.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.putExtra("contactId", ClientSingleton.getClassSingleton().getUserID(contactInfo));
                intent.putExtra("registrationMode", isRegistrationMode);
                setResult(20, intent);
                ContactProfileEditorActivity.this.finish();
            }
        }, 200);
    }

    private void softKeyDwon() {
        // Relies on the flag from the layout listener. When the keyboard was not judged open,
        // nothing is hidden.
        if (showKeyBoard) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(findViewById(R.id.llBackground).getWindowToken(), 0);
        }
    }

    /**
     * Kept as a field so the item handlers and the close button can dismiss the menu they belong
     * to.
     */
    private AlertDialog menuAlertDialog;

    /**
     * Builds the avatar menu with three actions. Take photo asks for the photo permission after
     * 100 ms and then calls openFrontCamera. Choose image goes through openGallery to the media
     * chooser, whose result reaches SetUriAvatar. Remove image calls removeUserIcon.
     */
    private void makeAvatarDialog() {
        View view = getLayoutInflater().inflate(R.layout.menu_avatar,
                (ViewGroup) findViewById(R.id.llMenuAvatar));
        view.findViewById(R.id.tvMenuTakePhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mHandler.postDelayed(() -> showPhotoPermission(
                        () -> openFrontCamera(), "null.ringotel.it.documents"), 100);
                if (menuAlertDialog != null || menuAlertDialog.isShowing()) menuAlertDialog.dismiss();

            }
        });
        view.findViewById(R.id.tvMenuChooseImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (menuAlertDialog != null || menuAlertDialog.isShowing()) menuAlertDialog.dismiss();
                openGallery();
            }
        });
        view.findViewById(R.id.tvMenuRemoveImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                removeUserIcon();
                if (menuAlertDialog != null || menuAlertDialog.isShowing()) menuAlertDialog.dismiss();

            }
        });


        menuAlertDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setView(view)
                .setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("close")),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (menuAlertDialog != null || menuAlertDialog.isShowing()) menuAlertDialog.dismiss();
                            }
                        }
                )
                .create();

        menuAlertDialog.show();
    }

    /**
     * Marks the avatar as edited, creates an empty JPEG temp file and starts the camera writing
     * into it. createTempFile uses "IMG_" plus a yyyyMMdd_HHmmss stamp as the prefix and adds its
     * own random characters before ".jpg".
     */
    public void openFrontCamera() {

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "IMG_" + timeStamp;
        avatarEdited = true;


        // From Android Q the file goes in the app's own Pictures directory, and before that in the
        // external storage root. If creation fails, the block below retries in the cache
        // directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                pictureImagePath = File.createTempFile(
                        imageFileName,  /* prefix */
                        ".jpg",         /* suffix */
                        getExternalFilesDir(Environment.DIRECTORY_PICTURES)      /* directory */
                );
                Log.e(getClass().getSimpleName(), "showPhotoCapture openBackCamera 0= " + pictureImagePath);
            } catch (IOException e) {
                e.printStackTrace();
            }



        } else {
            try {
                pictureImagePath = File.createTempFile(
                        imageFileName,  /* prefix */
                        ".jpg",         /* suffix */
                        Environment.getExternalStorageDirectory()        /* directory */
                );
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (pictureImagePath == null) {
            try {
                pictureImagePath = File.createTempFile(
                        imageFileName,  /* prefix */
                        ".jpg",         /* suffix */
                        FileLocation.getCacheDirectory()     /* directory */
                );
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // If every location failed, the camera is not started. avatarEdited remains true.
        if (pictureImagePath == null) {

            return;
        }

        Log.e(getClass().getSimpleName(), "openBackCamera pictureImagePath " + pictureImagePath);
        Log.e(getClass().getSimpleName(), "openBackCamera pictureImagePath.exists() " + pictureImagePath.exists());
        try {

            // The camera app receives a content Uri for the temp file, not a raw path. The facing
            // extras ask for the front camera.
            final Uri fileUri = ClientSingleton.getClassSingleton().getUriFromFile(pictureImagePath);

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            intent.putExtra("android.intent.extras.CAMERA_FACING",
                    1);
            intent.putExtra("android.intent.extras.LENS_FACING_FRONT",
                    0);
            intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);

            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            startActivityForResult(intent, PHOTO_SELECT_CODE);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void makeAudioCall(Object obj) {
        MobileApplication.makeAudioCall(this, contactInfo, false);
    }

    @Override
    public void makeVideoCall(Object obj) {
        AudioCaller.makeVideoCall(ContactProfileEditorActivity.this, contactInfo);
    }

    /**
     * Permission callback for the camera; it reuses the same front-camera flow as the menu item.
     */
    @Override
    public void openCamera() {
        openFrontCamera();
    }

    @Override
    public void openGallery() {

        showPicMediaChooser();
    }

    @Override
    public void openFileChooser() {

    }

    @Override
    public void openMessageRecorder() {

    }

    @Override
    public void getMobileCallLog() {

    }

    @Override
    public void sendSms(String text) {

    }

    @Override
    public void sendLocation() {

    }

    @Override
    public void makeCall(String number) {

    }

    /**
     * Decodes the photo the camera wrote to pictureImagePath. A missing file or a failed decode
     * yields null, which shows the default placeholder at its default size.
     */
    class SetPhotoAvatar extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Bitmap doInBackground(Void... args) {
            Bitmap bitmap_avatar;
            if (pictureImagePath == null) {
                bitmap_avatar = null;
            } else if (pictureImagePath.exists()) {
                try {

                    // Replaces pictureImagePath with the file returned by rotatePhoto, so the
                    // upload in update() uses that file.
                    pictureImagePath = FileUtils.rotatePhoto(pictureImagePath);

                    bitmap_avatar = MobileApplication.getInstance().getImageCache().getProfileAvatar(pictureImagePath, appWidth, appHeight);
                } catch (Exception ex) {
                    try {
                        ex.printStackTrace();
                    } catch (Exception exx) {
                        ClientApplication.errorToLog(exx);
                    }
                    bitmap_avatar = null;
                }
            } else {
                bitmap_avatar = null;
            }
            return bitmap_avatar;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap_avatar) {

            if (bitmap_avatar != null) {
                imageViewAvatar.getLayoutParams().width = appWidth;
                imageViewAvatar.getLayoutParams().height = appHeight;
                imageViewAvatar.setImageBitmap(bitmap_avatar);
            } else {

                imageViewAvatar.getLayoutParams().width = profile_def_width;
                imageViewAvatar.getLayoutParams().height = profile_def_height;
                Bitmap b = MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("profile_ava"));
                imageViewAvatar.setImageBitmap(b);
            }

        }
    }

    /**
     * Turns a picked Uri into a preview bitmap and a local file for upload. The loader view is
     * shown from onPreExecute until onPostExecute.
     */
    class SetUriAvatar extends AsyncTask<Uri, Void, Bitmap> {

        @Override
        protected void onPreExecute() {

            // Set before the background work starts, so a SetCurrentAvatar load still running
            // cannot replace the picked image.
            avatarEdited = true;
            findViewById(R.id.avatar_loader).setVisibility(View.VISIBLE);
        }

        @Override
        protected Bitmap doInBackground(Uri... args) {
            Bitmap bitmap_avatar = null;
            Uri uri = args[0];

            // For these two content authorities, the preview is decoded straight from the Uri and
            // the stream is copied into a file, because no filesystem path is looked up for them.
            if (uri.toString().startsWith("content://com.google.android.apps.photos.content") || uri.toString().startsWith("content://com.google.android.apps.docs.storage")) {

                bitmap_avatar = ScalingUtilities.extractThumbnail(uri, appWidth, appHeight);

                try {
                    InputStream is = getContentResolver().openInputStream(uri);
                    pictureImagePath = FileUtils.getFileFromInputStream(is);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

            } else {
                String photoPath = null;


                // Other Uris are resolved to a filesystem path: a content Uri through the media
                // DATA column, a file Uri through its path, and anything still unresolved through
                // FileUtils.getPath.
                if ("content".equalsIgnoreCase(uri.getScheme())) {
                    String[] projection = {
                            MediaStore.Images.Media.DATA
                    };


                    Cursor cursor = null;
                    try {
                        cursor = getContentResolver().query(uri, projection, null, null, null);
                        if (cursor != null) {
                            // getColumnIndexOrThrow throws when the provider has no DATA column.
                            // The outer catch then closes the cursor, and photoPath stays null for
                            // the fallback below.
                            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            if (cursor.moveToFirst()) {
                                photoPath = cursor.getString(column_index);
                            }
                            try {
                                cursor.close();
                            } catch (Exception eee) {

                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                   photoPath = uri.getPath();
                }


                if (photoPath == null) {
                    try {
                        photoPath = FileUtils.getPath(ContactProfileEditorActivity.this, uri);
                    } catch (Exception e) {
                        ClientSingleton.toLog(getClass().getSimpleName(), "Error in SetUriAvatar. file: " + photoPath + "\nex: " + ClientApplication.errorToString(e));
                    }
                }

                // pictureImagePath changes only when a path was found and the thumbnail decode did
                // not throw. Otherwise it keeps its earlier value.
                if (photoPath != null) {
                    try {
                        bitmap_avatar = ScalingUtilities.extractThumbnail(photoPath, appWidth, appHeight);
                        pictureImagePath = new File(photoPath);
                    } catch (Exception e) {
                        ClientSingleton.toLog(getClass().getSimpleName(), "Error in SetUriAvatar. file: " + photoPath + "\nex: " + ClientApplication.errorToString(e));
                    }
                }
            }
            // Applied to whichever file ended up in pictureImagePath, including one left from an
            // earlier selection.
            try {
                if (pictureImagePath != null) {
                    pictureImagePath = FileUtils.rotatePhoto(pictureImagePath);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return bitmap_avatar;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap_avatar) {
            findViewById(R.id.avatar_loader).setVisibility(View.GONE);
            if (bitmap_avatar != null) {
                imageViewAvatar.getLayoutParams().width = appWidth;
                imageViewAvatar.getLayoutParams().height = appHeight;
                imageViewAvatar.setImageBitmap(bitmap_avatar);
            } else {

                imageViewAvatar.getLayoutParams().width = profile_def_width;
                imageViewAvatar.getLayoutParams().height = profile_def_height;
                Bitmap b = MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("profile_ava"));
                imageViewAvatar.setImageBitmap(b);
            }

        }
    }

    /**
     * Shows the placeholder, clears pictureImagePath so update() passes null to setAvatar, and
     * marks the avatar as edited so a pending SetCurrentAvatar result is dropped.
     */
    private void removeUserIcon() {

        TimerExecutor.getInstance().runOnUiThread(() -> {

            imageViewAvatar.getLayoutParams().width = profile_def_width;
            imageViewAvatar.getLayoutParams().height = profile_def_height;
            Bitmap b = MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("profile_ava"));
            imageViewAvatar.setImageBitmap(b);

            avatarEdited = true;
            pictureImagePath = null;

        });
    }

    /**
     * Loads the stored avatar file once the app bar has been measured. If the user has not edited
     * the picture by then, it shows the avatar and keeps the file as pictureImagePath, so saving
     * without changes sends it back unchanged.
     */
    class SetCurrentAvatar extends AsyncTask<Void, Void, Bitmap> {

        private File currentAvatar;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Bitmap doInBackground(Void... args) {
            Bitmap bitmap_avatar = null;
            // Without an avatar, or when fetching or decoding fails, the bitmap stays null and the
            // placeholder is shown. currentAvatar may still be set if only the decode failed.
            if (contactInfo.hasAvatar()) {

                try {
                    currentAvatar = MobileApplication.getInstance().getClientConnector().getAvatar(contactInfo);

                    bitmap_avatar = MobileApplication.getInstance().getImageCache().getProfileAvatar(currentAvatar, appWidth, appHeight);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return bitmap_avatar;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap_avatar) {

            // Any take, pick or remove action made before this load finished takes priority over
            // the stored avatar.
            if (avatarEdited) {
                return;
            }
            pictureImagePath = currentAvatar;

            if (bitmap_avatar != null) {
                imageViewAvatar.getLayoutParams().width = appWidth;
                imageViewAvatar.getLayoutParams().height = appHeight;
                imageViewAvatar.setImageBitmap(bitmap_avatar);
            } else {

                imageViewAvatar.getLayoutParams().width = profile_def_width;
                imageViewAvatar.getLayoutParams().height = profile_def_height;
                Bitmap b = MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("profile_ava"));
                imageViewAvatar.setImageBitmap(b);
            }


        }
    }


    /**
     * Updates the connection-lost banner from the current user state on each CLIENT_STATE_CHANGED
     * broadcast, using the same state test as initComponents.
     */
    class StateBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (IntentConstants.CLIENT_STATE_CHANGED.equals(action)) {
                tvConnectionLost.setVisibility(MobileApplication.getUserState() == 0 ? View.VISIBLE : View.GONE);
            }
        }
    }

}
