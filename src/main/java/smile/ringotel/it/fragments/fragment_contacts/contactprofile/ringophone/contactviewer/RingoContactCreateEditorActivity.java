/*
 * Lets the user build a new contact from a display name, detail lines added through the dialog
 * inherited from ServicesContact, tags, an about text and an avatar photo. The avatar comes from
 * one of two sources: a camera capture written to pictureImagePath and decoded by SetPhotoAvatar
 * from onActivityResult, or a picked media Uri decoded by SetUriAvatar. Both decode off the main
 * thread and fall back to the profile_ava placeholder. Saving goes through update(), which builds
 * a fresh ContactInfo from the filled detail lines, tags, about text, avatar file and name, then
 * calls setContactInfo(). On success it hands the contact over and finishes with RESULT_OK.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import smile.android.api.activity.PermissionRequestCallback;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.MyPair;
import smile.android.api.util.diffutils.MyPairPlus;
import smile.android.api.util.files.FileLocation;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.images.ScalingUtilities;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

public class RingoContactCreateEditorActivity extends ServicesContact
        implements View.OnClickListener, PermissionRequestCallback {

    /**
     * Shared image cache that supplies the SVG icons and the placeholder avatar bitmaps used
     * across the screen.
     */
    private final ImageCache imageCache = MobileApplication.getInstance().getImageCache();

    /**
     * Request code for the camera capture. It shares the value 41 with DIALOG_DATE, but request
     * codes and dialog ids are matched in separate callbacks, so they never meet.
     */
    private final int PHOTO_SELECT_CODE = 41;
    /**
     * Request code whose successful result makes onActivityResult push the inherited contactInfo
     * to the client connector.
     */
    private final int SERVICE_CONTACT_CODE = 42;
    /**
     * Dialog id that onCreateDialog answers with the birthday date picker.
     */
    private final int DIALOG_DATE = 41;

    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    private final boolean namePoolDown = false;
    private final Handler mHandler = new Handler();

    private AppBarLayout appBar;
    private MyImageView imageViewAvatar;
    private AlertDialog tagsPopup;
    /**
     * Target size for decoded avatars, taken from the app bar. Both values stay -1 until the first
     * layout pass runs appBarVto.
     */
    private int appWidth = -1;
    private int appHeight = -1;
    /**
     * File holding the chosen avatar, where null means no avatar. The camera path, SetUriAvatar
     * and rotation set it, and a cancelled capture or removeUserIcon clears it. update() uploads
     * it, and makeAvatarDialog offers Remove only when it is set.
     */
    private File pictureImagePath = null;
    /**
     * Kept current by the layout listener in initComponents. softKeyDown hides the keyboard only
     * while this is true.
     */
    private boolean showKeyBoard;
    private LinearLayout llContacts;

    /**
     * One-shot layout listener. It records the app bar size, shows the placeholder avatar, then
     * unregisters itself so later layouts do not reset a chosen photo.
     * removeOnGlobalLayoutListener exists only from API 16, so older releases use the deprecated
     * name.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener appBarVto = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            appWidth = appBar.getWidth();
            appHeight = appBar.getHeight();
            ImageCache mImageCache = MobileApplication.getInstance().getImageCache();
            Bitmap logo = mImageCache.getSvgBitmap(
                    ClientSingleton.getClassSingleton().getRawResourceId("profile_ava"));
            imageViewAvatar.setImageBitmap(logo);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                appBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            else
                appBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    };

    private final List<String> tags = new ArrayList<>();
    /**
     * Maps each added detail line to its root view. Lines are added by the inherited
     * makeDataDialog/addContactLine and by state restore, and updateDetails reads them back.
     */
    private final Hashtable<String, View> views = new Hashtable<>();

    /**
     * The detail lines and the avatar path go into the bundle, so a photo taken while this screen
     * was recreated is still shown and sent. Name, tags and about are not stored here.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // getStateList reads the current detail lines out of llContacts. A later onCreate turns
        // them back into views.
        outState.putSerializable("StateList", getStateList(llContacts));
        outState.putSerializable("pictureImagePath", pictureImagePath);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile_edit_contactinfo_activity);
        initComponents();

        // Restore runs after initComponents, because the restored lines are added into llContacts,
        // which must already be looked up.
        if (savedInstanceState != null) {
            pictureImagePath = (File) savedInstanceState.getSerializable("pictureImagePath");
            // The bundle value is cast without a type check. A missing key yields null, which the
            // next test skips.
            ArrayList<MyPairPlus<String, String, Integer>> stateList = (ArrayList<MyPairPlus<String, String, Integer>>) savedInstanceState.getSerializable("StateList");
            if(stateList != null){

                setContactInfoSavedDetails(stateList);
            }
        }
    }


    /**
     * Finds the views, wires the click and layout listeners, loads the theme-specific icons, and
     * registers the media-pick callback. onCreate must call it before restoring state.
     */
    private void initComponents() {
        appBar = findViewById(R.id.app_bar);
        imageViewAvatar = findViewById(R.id.ivProfileAvatar);
        // Registered before the first layout so appBarVto sees the real app bar size.
        appBar.getViewTreeObserver().addOnGlobalLayoutListener(appBarVto);
        setProgressBar((RelativeLayout) findViewById(R.id.progressBar));

        ((TextView) findViewById(R.id.tvTitle))
                .setText(getString(ClientSingleton.getClassSingleton().getStringResourceId("profile_create")));

        MyImageView ivHome = findViewById(R.id.ivProfileHome);

        Bitmap profileIco = imageCache.getSvgBitmap(
                !ClientSingleton.IS_DARK_THEME
                ? ClientSingleton.getClassSingleton().getRawResourceId("nav_back")
                : ClientSingleton.getClassSingleton().getRawResourceId("nav_back_night"));

        ivHome.setImageBitmap(profileIco);
        ivHome.setOnClickListener(this);

        // Lets the inherited permission helpers call back into this activity, for example from
        // showPhotoPermission in makeAvatarDialog.
        setPermissionRequestCallback(this);

        // fab pick photo click listener
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(this);
        Bitmap fabIcon = MobileApplication.getInstance().getImageCache().getSvgBitmap(
                ClientSingleton.getClassSingleton().getRawResourceId("fab_photo"),
                false);
        fab.setImageBitmap(fabIcon);
        fab.show();

        View mainView = findViewById(R.id.llBackground);

        // Detects the soft keyboard by comparing the visible frame with the root height. With a
        // root of 2000 px and r.bottom at 1200, keypadHeight is 800, above the 300 px threshold
        // (15%), so the keyboard counts as shown. With r.bottom at 1950 the gap is only 50 px,
        // such as a navigation bar, so it does not count.
        mainView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                Rect r = new Rect();

                findViewById(R.id.llBackground).getWindowVisibleDisplayFrame(r);
                int screenHeight = findViewById(R.id.llBackground).getRootView().getHeight();

                // r.bottom is the position above soft keypad
                // or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;

                showKeyBoard = keypadHeight > screenHeight * 0.15;
            }
        });

        // The arrow view is hidden, yet it still gets a bitmap further down.
        findViewById(R.id.ivArrowDown).setVisibility(View.GONE);
        llContacts = findViewById(R.id.llContacts);
        findViewById(R.id.llAddDetails).setOnClickListener(this);
        findViewById(R.id.tvSave).setOnClickListener(this);
        findViewById(R.id.ivProfileHome).setOnClickListener(this);

        Bitmap arrow = MobileApplication.getInstance().getImageCache().getSvgBitmap(
                !ClientSingleton.IS_DARK_THEME
                        ? ClientSingleton.getClassSingleton().getRawResourceId("combobox_arrow")
                        : ClientSingleton.getClassSingleton().getRawResourceId("combobox_arrow_night"),
                false);
        ((MyImageView) findViewById(R.id.ivArrowDown)).setImageBitmap(arrow);

        Bitmap plus = MobileApplication.getInstance().getImageCache().getSvgBitmap(
                ClientSingleton.getClassSingleton().getRawResourceId("ic_plus_white"),
                false);
        ((MyImageView) findViewById(R.id.ivPlus)).setImageBitmap(plus);

        // The inherited colour field must be set before setStatusBarColor reads it.
        systemBarBackgroundsColor = ClientSingleton.getClassSingleton().getColorResourceId("chatAppBarColor");
        super.setStatusBarColor(true);

        // A Uri returned by the inherited media picker, started via openGallery, is decoded and
        // stored by SetUriAvatar.
        super.setActionForPickMedia(uri -> new SetUriAvatar().execute(uri));
    }


    /**
     * Rebuilds detail lines from saved state. For each valid entry, the second and third values
     * recreate the line through addContactLine, and the first value, the typed text, is written
     * into every EditText found among the new line's descendants. Entries for which isValid() is
     * false are skipped.
     */
    private void setContactInfoSavedDetails(ArrayList<MyPairPlus<String, String, Integer>> details) {

        details.forEach(myPairPlus -> {
            MyPair<String, Integer> pair = new MyPair<>(myPairPlus.getSecond(), myPairPlus.getThird());
            Log.e(getClass().getSimpleName(), "setContactInfoSavedDetails myPairPlus = " + myPairPlus + " " + myPairPlus.isValid());
            if (myPairPlus.isValid()){
                View view = addContactLine(views, llContacts, pair, false);
                ArrayList<View> children = MobileApplication.getInstance().getAllChildren(view);
                for(int i = 0, size = children.size(); i < size; i++){
                    View child = children.get(i);
                    if(child instanceof EditText){
                        ((EditText)child).setText(myPairPlus.getFirst());
                    }
                }
            }
        });


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Each case handles one request code, and super still receives every result afterwards.
        switch (requestCode) {
            case PHOTO_SELECT_CODE:
                // The camera has written into pictureImagePath. On cancel the path is cleared, so
                // the empty temp file is neither uploaded nor offered for removal.
                if (resultCode == RESULT_OK)
                    new SetPhotoAvatar().execute();
                else
                    pictureImagePath = null;

                break;
            case SERVICE_CONTACT_CODE:
                if (resultCode == RESULT_OK) {
                    // Pushed on a pool thread because it goes through the client connector. Any
                    // exception is dropped silently.
                    ThreadPoolManager.getInstance().execute(() -> {
                        try {
                            ClientSingleton.getClassSingleton().getClientConnector().setServiceContact(contactInfo);
                        } catch (Exception exception) {
                        }
                    });
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Puts focus in the name field and forces the soft keyboard open each time the screen
        // resumes.
        findViewById(R.id.etDisplayName).requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivProfileHome:
                softKeyDown();
                // The finish is delayed 100 ms so the keyboard hide started just before can
                // complete.
                TimerExecutor.getInstance().setMyAction(() -> finish()).startWithDelay(100);
                break;
            case R.id.fab:
                makeAvatarDialog();
                break;
            case R.id.llAddDetails:
                makeDataDialog(views, llContacts);
                break;
            // Save hides the keyboard, then starts the delayed save in update().
            case R.id.tvSave:
                softKeyDown();
                update();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        softKeyDown();
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // Seeds the picker from the birthday text, read as day.month.year. For example,
        // "07.03.1990" gives day 7, month 2 (DatePickerDialog months are zero-based) and year
        // 1990. Missing tokens give 0. A non-numeric token makes Integer.parseInt throw
        // NumberFormatException.
        if (id == DIALOG_DATE) {
            final int year, month, day;
            String date = ((TextView) findViewById(R.id.etBirthday)).getText().toString();
            StringTokenizer tokenizer = new StringTokenizer(date, ".");
            day = tokenizer.hasMoreElements() ? Integer.parseInt(tokenizer.nextToken()) : 0;
            month = tokenizer.hasMoreElements() ? Integer.parseInt((String) tokenizer.nextElement()) - 1 : 0;
            year = tokenizer.hasMoreElements() ? Integer.parseInt((String) tokenizer.nextElement()) : 0;

            DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
                    // Writes the date back as dd.MM.yyyy with two-digit padding. Picker values
                    // month 2 and day 7 become "07.03.1990".
                    String mMonthS, mDayS;
                    mMonthS = String.valueOf(month + 1);
                    if (mMonthS.length() == 1)
                        mMonthS = "0" + mMonthS;

                    mDayS = String.valueOf(dayOfMonth);
                    if (mDayS.length() == 1)
                        mDayS = "0" + mDayS;

                    ((TextView) findViewById(R.id.etBirthday)).setText(mDayS + "." + mMonthS + "." + year);
                }
            };

            return new DatePickerDialog(this, myCallBack, year, month, day);
        }

        return super.onCreateDialog(id);
    }

    /**
     * Shows the progress bar, then runs the save once on a Timer thread after 200 ms. The task
     * cancels its own timer first, so the thread does not linger. Every exit path either hides the
     * progress bar or finishes the activity.
     */
    public void update() {
        setProgressBarVisibility(View.VISIBLE);

        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                timer.purge();

                String name = ((EditText) findViewById(R.id.etDisplayName)).getText().toString();
                // An empty name stops the save before any contact is built. The progress bar is
                // hidden and a warning alert is shown.
                if (name.isEmpty()) {
                    runOnUiThread(() -> setProgressBarVisibility(View.GONE));
                    ClientSingleton.showAlert(RingoContactCreateEditorActivity.this,
                            getString(ClientSingleton.getClassSingleton().getStringResourceId("search_label2")),
                            "Warning");
                    return;
                }

                // A new ContactInfo is created on each save, so values from a failed earlier
                // attempt do not carry over.
                contactInfo = ContactInfo.createContact(null);

                // все данные
                updateDetails();

                MobileApplication.toLog(getClass().getSimpleName(),
                        "update pictureImagePath=" + pictureImagePath);
                // аватар
                if(pictureImagePath != null)
                    try {
                        ClientSingleton.getClassSingleton().getClientConnector().setAvatar(contactInfo, pictureImagePath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                // имя
                contactInfo.setName(name);

                // Inherited call whose boolean result decides between finishing with RESULT_OK and
                // staying on the screen with the progress bar hidden.
                boolean setContctInfo = setContactInfo();
                MobileApplication.toLog(getClass().getSimpleName(),
                        "update setContctInfo=" + setContctInfo + " contactInfo.getCustomDetails()=" + contactInfo.getCustomDetails());
                if (setContctInfo) {
                    // The contact is handed over through the singleton before finishing. finish is
                    // posted to the main looper 50 ms later, because this code runs on the Timer
                    // thread.
                    ClientSingleton.getClassSingleton().setObjectParsel(contactInfo);
                    setResult(RESULT_OK);
                    new Handler(Looper.getMainLooper()).postDelayed(() -> finish(), 50);
                } else {
                    runOnUiThread(() -> setProgressBarVisibility(View.GONE));
                }
            }
        }, 200);
    }

    /**
     * Copies each detail line into contactInfo. For every line it takes the text of the last
     * EditText and the tag of the last other TextView among its descendants. A line whose label
     * tag is K and whose field holds V becomes setCustomDetail(K, V). Lines with an empty value,
     * or a null or empty key, are skipped.
     */
    private void updateDetails() {
        MobileApplication.toLog(getClass().getSimpleName(), "update views.size()=" + views.size());
        String key = "";
        String value = "";
        // все данные из layout
        for (Enumeration<View> e = views.elements(); e.hasMoreElements(); ) {
            View view = e.nextElement();

            ArrayList<View> children = MobileApplication.getInstance().getAllChildren(view);
            key = "";
            value = "";
            for (int i = 0; i < children.size(); i++) {
                View child = children.get(i);
                // EditText is tested first because it is itself a TextView. The else branch
                // therefore sees only plain labels.
                if (child instanceof EditText) {
                    value = ((EditText) child).getText().toString();
                }else
                if(child instanceof TextView) {
                    key = (String)child.getTag();
                }
            }
            Log.e(getClass().getSimpleName(), "key=" + key + " value=" + value);
            if (!value.isEmpty() && key != null && !key.isEmpty())
                addDetail(key, value);
        }
        // теги
        if (findViewById(R.id.etTags) != null) {
            String tags = ((EditText) findViewById(R.id.etTags)).getText().toString();
            if (!tags.isEmpty()) {
                // Tags are split on single spaces, so "work friends" gives two tags, while a
                // double space yields an empty tag between them. List.of builds an unmodifiable
                // list.
                String[] tagsArray = tags.split(" ");
                contactInfo.setCustomTags(List.of(tagsArray));
            }
        }

        // о себе
        String about = ((TextView) findViewById(R.id.etAbout)).getText().toString();
        if (!about.isEmpty()) {
            // The about text is stored as an ordinary custom detail under the key "About".
            contactInfo.setCustomDetail("About", about);
        }
    }

    private void softKeyDown() {
        if (showKeyBoard) {
            InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(findViewById(R.id.llBackground).getWindowToken(), 0);
        }
    }

    /**
     * Builds the avatar menu with take-photo, choose-image and, when pictureImagePath is set,
     * remove actions. The dialog is kept in the inherited menuAlertDialog field.
     */
    private void makeAvatarDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.menu_avatar,
                (ViewGroup) findViewById(R.id.llMenuAvatar));

        dialogView.findViewById(R.id.tvMenuTakePhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera opens 100 ms later, and only after the inherited photo permission
                // check passes.
                mHandler.postDelayed(() -> showPhotoPermission(() -> openFrontCamera(), "null.ringotel.it.documents"), 100);
                if (menuAlertDialog != null || menuAlertDialog.isShowing())
                    menuAlertDialog.dismiss();
            }
        });

        dialogView.findViewById(R.id.tvMenuChooseImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuAlertDialog != null)
                    menuAlertDialog.dismiss();

                openGallery();
            }
        });

        Log.e(getClass().getSimpleName(), "pictureImagePath=" + pictureImagePath);
        if (pictureImagePath == null) {
            dialogView.findViewById(R.id.tvMenuRemoveImage).setVisibility(View.GONE);
        } else {
            dialogView.findViewById(R.id.tvMenuRemoveImage).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeUserIcon();
                    if (menuAlertDialog != null)
                        menuAlertDialog.hide();
                }
            });
        }

        // The dialog width is set to ImageCache.maxImageSize after show(), and the height wraps
        // its content.
        menuAlertDialog = new AlertDialog.Builder(this, R.style.RoundedAlertDialogStyle)
                .setView(dialogView).create();

        menuAlertDialog.show();

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(menuAlertDialog.getWindow().getAttributes());
        lp.width = ImageCache.maxImageSize;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        menuAlertDialog.getWindow().setAttributes(lp);
    }

    /**
     * Creates an empty temp JPEG named from IMG_ plus the timestamp, asks a camera app to write
     * into it through a Uri from getUriFromFile, and waits for PHOTO_SELECT_CODE. On API 29 and
     * above the file goes in the app's external Pictures directory; below that it goes in shared
     * external storage.
     */
    public void openFrontCamera() {
        String imageFileName = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

//  В зависимости от версии файл создаётся в каталоге приложения или в общем внешнем хранилище
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                pictureImagePath = File.createTempFile(
                        imageFileName,
                        ".jpg",
                        getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                );
                Log.e(getClass().getSimpleName(), "showPhotoCapture openBackCamera 0= " + pictureImagePath);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } else {
            try {
                pictureImagePath = File.createTempFile(
                        imageFileName,  /* prefix */
                        ".jpg",  /* suffix */
                        Environment.getExternalStorageDirectory()  /* directory */
                );
            } catch (IOException e) {
                e.printStackTrace();
            }

        }


        // If the first directory failed, the cache directory is tried. If that fails too, no
        // camera is started and pictureImagePath stays null.
        if (pictureImagePath == null)
            try {
                pictureImagePath = File.createTempFile(
                        imageFileName,  /* prefix */
                        ".jpg",  /* suffix */
                        FileLocation.getCacheDirectory() /* directory */
                );
            } catch (IOException e) {
                e.printStackTrace();
            }

        if (pictureImagePath == null) return;

        Log.e(getClass().getSimpleName(), "openBackCamera pictureImagePath " + pictureImagePath);
        Log.e(getClass().getSimpleName(), "openBackCamera pictureImagePath.exists() " + pictureImagePath.exists());
        try {
            Uri fileUri = ClientSingleton.getClassSingleton().getUriFromFile(pictureImagePath);

            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // These extras ask for the front camera. They are hints that a camera app may ignore.
            cameraIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
            cameraIntent.putExtra("android.intent.extras.LENS_FACING_FRONT", 0);
            cameraIntent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);

            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            startActivityForResult(cameraIntent, PHOTO_SELECT_CODE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The inherited camera entry point is routed to the front-camera capture.
     */
    @Override
    public void openCamera() {
        openFrontCamera();
    }

    /**
     * These interface callbacks have no action on this screen.
     */
    @Override
    public void sendLocation() {

    }

    @Override
    public void openMessageRecorder() {

    }

    @Override
    public void openFileChooser() {

    }

    @Override
    public void makeCall(String contact) {

    }

    @Override
    public void makeVideoCall(Object object) {

    }

    @Override
    public void makeAudioCall(Object object) {

    }

    @Override
    public void getMobileCallLog() {

    }

    @Override
    public void sendSms(String number) {

    }

    /**
     * Opens the inherited media chooser. Its result arrives through the callback registered in
     * initComponents.
     */
    @Override
    public void openGallery() {
        showPicMediaChooser();
    }

    /**
     * Restores the placeholder avatar and clears pictureImagePath, so update() uploads no photo.
     * The image view change is posted to mHandler so it runs on the main thread.
     */
    private void removeUserIcon() {
        Thread mThread = new Thread(() -> {
            mHandler.post(() -> {
                ImageCache mImageCache = MobileApplication.getInstance().getImageCache();
                Bitmap logo = mImageCache.getSvgBitmap(
                        ClientSingleton.getClassSingleton().getRawResourceId("profile_ava"));
                imageViewAvatar.setImageBitmap(logo);
                pictureImagePath = null;
            });
            pictureImagePath = null;
        });
        mThread.start();
    }

    /**
     * Stores one line as a custom detail on the contactInfo being built by update().
     */
    private void addDetail(String key, String value) {
        contactInfo.setCustomDetail(key, value);
    }


    /**
     * Decodes the camera capture after a successful result. FileUtils.rotatePhoto may return a
     * different file, which replaces pictureImagePath so the upload uses the rotated copy. A
     * missing file or a decode error falls back to the placeholder, so a non-null bitmap normally
     * reaches onPostExecute.
     */
    class SetPhotoAvatar extends AsyncTask<Void, Void, Bitmap> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            Bitmap bitmap = null;
            if (pictureImagePath != null) {
                if (pictureImagePath.exists()) {

                    try {
                        pictureImagePath = FileUtils.rotatePhoto(pictureImagePath);

                        bitmap = MobileApplication.getInstance().getImageCache().getProfileAvatar(pictureImagePath, appWidth, appHeight);
                    } catch (Exception e) {
                        try {
                            e.printStackTrace();
                        } catch (Exception exception) {
                            ClientApplication.errorToLog(exception);
                        }
                    }
                }
            }

            // если ничего не вернулось
            if (bitmap == null) {
                bitmap = MobileApplication.getInstance().getImageCache().getSvgBitmap(
                        ClientSingleton.getClassSingleton().getRawResourceId("profile_ava"));
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bm) {
            if (bm != null) {
                imageViewAvatar.setImageBitmap(bm);
            }
        }
    }


    /**
     * Turns a picked Uri into both a bitmap and a file path for upload. For two content providers,
     * the thumbnail is read from the Uri and the stream is copied into a file. Other content Uris
     * are resolved through the DATA column, file Uris through their path, and FileUtils.getPath is
     * the last fallback.
     */
    class SetUriAvatar extends AsyncTask<Uri, Void, Bitmap> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Bitmap doInBackground(Uri... uri) {
            Bitmap bm = null;
            Uri mUri = uri[0];
            String file = null;

            if (mUri.toString().startsWith("content://com.google.android.apps.photos.content") || mUri.toString().startsWith("content://com.google.android.apps.docs.storage")) {
                bm = ScalingUtilities.extractThumbnail(mUri, appWidth, appHeight);
                try {
                    InputStream is = getContentResolver().openInputStream(mUri);

                    pictureImagePath = FileUtils.getFileFromInputStream(is);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else {

                if ("content".equalsIgnoreCase(mUri.getScheme())) {
                    Cursor cursor = null;
                    try {
                        String columnName = MediaStore.Images.Media.DATA;
                        String[] projection = {columnName};
                        // Query errors are swallowed and file stays null, which hands over to the
                        // FileUtils.getPath fallback. The cursor is always closed in finally.
                        cursor = getContentResolver().query(mUri, projection, null, null, null);
                        if (cursor != null) {
                            int columnIndex = cursor.getColumnIndexOrThrow(columnName);
                            if (cursor.moveToFirst())
                                file = cursor.getString(columnIndex);
                        }
                    } catch (Exception e) {
                    } finally {
                        if (cursor != null) cursor.close();
                    }
                } else if ("file".equalsIgnoreCase(mUri.getScheme())) {
                    file = mUri.getPath();
                }

                if (file == null)
                    try {
                        file = FileUtils.getPath(RingoContactCreateEditorActivity.this, mUri);
                    } catch (Exception ex) {
                        ClientSingleton.toLog(getClass().getSimpleName(), "Error in SetUriAvatar. file: " + file + "\nex: " + ClientApplication.errorToString(ex));
                    }


                if (file != null) {
                    try {
                        bm = ScalingUtilities.extractThumbnail(file, appWidth, appHeight);

                        // pictureImagePath is set only after the thumbnail decode returns without
                        // throwing.
                        pictureImagePath = new File(file);
                    } catch (Exception e) {
                        ClientSingleton.toLog(getClass().getSimpleName(), "Error in SetUriAvatar. file: " + file + "\nex: " + ClientApplication.errorToString(e));
                    }
                }
            }

            // Rotation applies to whichever file is now set. When no file was resolved,
            // pictureImagePath keeps whatever value it had before this task.
            try {
                if (pictureImagePath != null)
                    pictureImagePath = FileUtils.rotatePhoto(pictureImagePath);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // если ничего не вернулось
            if (bm == null) {
                bm = MobileApplication.getInstance().getImageCache().getSvgBitmap(
                        ClientSingleton.getClassSingleton().getRawResourceId("profile_ava"));
            }

            return bm;
        }

        @Override
        protected void onPostExecute(Bitmap bm) {
            // Runs on the main thread, replacing the avatar view's image with the decoded bitmap
            // or the placeholder.
            if (bm != null) {
                imageViewAvatar.setImageBitmap(bm);
            }
        }
    }
}
