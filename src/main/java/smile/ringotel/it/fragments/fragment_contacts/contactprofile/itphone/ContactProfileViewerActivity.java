/*
 * Shows one contact's profile screen: avatar, name, user id, favorite star, typed phone, job and
 * address rows, free-form info rows and an about text, plus actions to call, chat, video call,
 * block, delete, send a request and share. onCreate takes the ContactInfo from the application
 * object, builds the toolbar and action buttons, then sorts the contact's details into typed
 * tables that feed a RecyclerView adapter. Most actions end the screen by setting a numeric result
 * code with a "contactId" extra and finishing, often after a short Handler delay, so the calling
 * screen carries out the action. Avatar and name edits only change pictureImagePath, newName and
 * the preview until update() sends them. Two broadcast receivers are registered and unregistered
 * with the lifecycle to refresh the avatar, the block label and the connection banner.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile.itphone;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.emoji.widget.EmojiTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.activity.PermissionRequestCallback;
import smile.ringotel.it.settings.webview.WebviewActivity;
import smile.android.api.audio.AudioCaller;
import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.android.api.client.SendRequest;
import smile.android.api.contactbook.ContactBookPhones;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.contactdetails.TypeConstantsIT;
import smile.android.api.util.files.FileLocation;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.images.ScalingUtilities;
import smile.android.api.util.menu.MenuItemValue;
import smile.android.api.util.menu.MyMenu;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.android.api.util.threadpool.eventexecutor.EventThreadPoolManager;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.CallInterface;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.Detail;

/**
 * Passes itself to ProfileDataAdapter together with the contact and the built rows. Its
 * CallInterface methods turn call, SMS and email requests into activity results, dialogs or
 * outgoing intents.
 */
public class ContactProfileViewerActivity extends PermissionRequestActivity implements View.OnClickListener, CallInterface, PermissionRequestCallback
{
    /**
     * Request code used by checkPhoneCallPermission when it asks for CALL_PHONE and
     * READ_PHONE_STATE; the user's answer comes back tagged with this value.
     */
    public static final int PERMISSIONS_REQUEST_CALL_STATE = 1151;

    /**
     * Created while the activity is constructed on the main thread, so the delayed finish()
     * runnables posted to it run on the main looper.
     */
    private final Handler mHandler = new Handler();
    /**
     * Taken from the application's parcel holder in onCreate, not from the intent. Every method
     * below uses it without a null check because onCreate finishes at once when it is null.
     */
    private ContactInfo contactInfo;
    private ImageCache imageCache;
    private AppBarLayout appBarLayout;
    private MyImageView imageViewAvatar;
    private FloatingActionButton fab;
    private ProfileDataAdapter profileDataAdapter;
    private MyMenu myMenu;
    private MenuItem settingsItem;
    /**
     * App bar size in pixels, -1 until the first global layout. The avatar tasks scale bitmaps to
     * these bounds, so a load started before layout passes -1 for both.
     */
    private int appWidth = -1;
    private int appHeight = -1;

    /**
     * Maps a type constant from TypeConstantsIT.CONTACT_TYPES to the phone values found for it,
     * newest distinct value first. jobs and addresses have the same shape, keyed by CONTACT_JOBS
     * and CONTACT_ADDRESSES.
     */
    public Hashtable<String, List> contacts = new Hashtable<String, List>();
    public Hashtable<String, List> jobs = new Hashtable<String, List>();
    public Hashtable<String, List> addresses = new Hashtable<String, List>();
    private String[] scontact_types;
    private String[] scontact_jobs;
    private String[] scontact_addresses;
    /**
     * Type constant to its localized caption from the contact_types string array, filled by
     * initInfoArrays; setData reads it for each row's caption. The typeBy...Label tables hold the
     * reverse mapping from caption to constant.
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

    private final SimpleDateFormat S1FMT = new SimpleDateFormat("dd.MM.yyyy");
    private final boolean takePhotoPressed = false;
    /**
     * Rows handed to ProfileDataAdapter, appended by setData in the order phones, jobs, addresses.
     */
    private final ArrayList<Detail> details = new ArrayList<>();
    private final String TAG = this.getClass().getSimpleName();
    private String contactId;
    /**
     * Phone number of the last call that fell back to the mobile-call dialog in onContactCall.
     */
    private String phoneRequested;
    private TextView tvConnectionLost;
    private MyImageView ivProfileDone;

    /**
     * A new receiver object is created on every registration, so each field holds the most recent
     * one, which is the one the lifecycle methods unregister.
     */
    private StateBroadcastReceiver stateBroadcastReceiver;
    private AvatarBroadcastReceiver avatarBroadcastReceiver;

    /**
     * Current avatar file. SetCurrentAvatar sets it to the stored copy, openFrontCamera to an
     * empty temp file the camera fills, SetPhotoAvatar and SetUriAvatar to a rotated copy, and
     * removeUserIcon clears it. update() uploads whatever it holds, and shareContactInfo embeds
     * the avatar only when it is non-null.
     */
    private File pictureImagePath = null;
    /**
     * Name confirmed in the change-name dialog. Stays null until a non-empty value is entered, and
     * is applied to contactInfo only in update().
     */
    private String newName = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_viewer_activity);

        contactId = getIntent().getStringExtra("contactId");
        // The ContactInfo is handed over through the application object rather than the intent. A
        // null here means nothing was staged, and the else branch finishes the screen without
        // drawing anything.
        contactInfo = (ContactInfo) MobileApplication.getInstance().getObjectParsel();
        if(contactInfo != null)
        {
            ClientSingleton.toLog(this.getClass().getSimpleName(), contactInfo.hashCode() + " contactInfo " + contactInfo.toString() + " contactInfo.getUserID= " + ClientSingleton.getClassSingleton().getUserID(contactInfo) +
                    "\ncontactInfo.getName= " + contactInfo.getName() + " contactInfo.hashCode()=" + contactInfo.hashCode() + "  state=" + contactInfo.getState() + " status=" + MobileApplication.getContactStatus(contactInfo) +
                    "\ncontactInfo.getNumber()=" + contactInfo.getNumber() + "\ncontactInfo.getPhoneNumbers()=" + contactInfo.getPhoneNumbers() +
                    "\ncontactInfo.getPrimaryPhoneNumber()=" + contactInfo.getPrimaryPhoneNumber() +
                    "\ncontactInfo.isAdmin()=" + contactInfo.isAdmin() +
                    "\ncontactInfo.getGlobalId()=" + contactInfo.getGlobalId() + " contactInfo.getLocalId()=" + contactInfo.getLocalId() +
                    "\ncontactId=" + contactInfo.getCustomDetail("cursorId") +"\ncontactInfo.hasAvatar=" + contactInfo.hasAvatar());

            TextView tvTitle = findViewById(R.id.tvTitle);
            tvTitle.setText(contactInfo.toString());

            systemBarBackgroundsColor = ClientSingleton.getClassSingleton().getColorResourceId("profileTabColor");
            setStatusBarColor();
            imageCache = MobileApplication.getInstance().getImageCache();
            imageViewAvatar = findViewById(R.id.ivAvatar);

            appBarLayout = findViewById(R.id.app_bar);
            // The listener fires after the app bar is laid out, when its real size is known, and
            // reloads the avatar at that size.
            appBarLayout.getViewTreeObserver().addOnGlobalLayoutListener(ogl);

            // init() has to run before setInfo(): it calls initInfoArrays, which fills the caption
            // tables that setData reads when it builds the rows.
            init();
            initFab();

            setInfo();

            findViewById(R.id.cvBlock).setOnClickListener(this);
            findViewById(R.id.cvDelete).setOnClickListener(this);
            findViewById(R.id.tvChangeName).setOnClickListener(this);

            // Long-press on the user id copies getUserID(contactInfo) to the clipboard and
            // confirms with an alert. Returning false leaves the long-click unconsumed.
            findViewById(R.id.tvNumber).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Copied ContactInfoId Shell", ClientSingleton.getClassSingleton().getUserID(contactInfo));
                    clipboard.setPrimaryClip(clip);

                    ClientSingleton.showAlert(ContactProfileViewerActivity.this,
                            getString(ClientSingleton.getClassSingleton().getStringResourceId("user_id_copied")),
                            "Warning");
                    return false;
                }
            });

            // Registers this activity as the callback for permission prompts started through the
            // base class, such as showPhotoPermission in the avatar menu.
            setPermissionRequestCallback(this);

            // The avatar receiver is registered here and in onRestart and unregistered in onStop,
            // so it is live only while the activity is visible.
            initReceivers();
            // A URI picked through the media chooser (showPicMediaChooser, reached from
            // openGallery) is decoded off the main thread by SetUriAvatar.
            setActionForPickMedia(uri -> {
                new SetUriAvatar().execute(uri);
            });

        }
        else
        {
            ClientSingleton.toLog(this.getClass().getSimpleName(), "contactInfo " + contactInfo);
            finish();
        }

    }

    /**
     * Reads the app bar size after its first layout, reloads the avatar scaled to that size, and
     * then removes itself so it fires only once. Below API 16 only the older
     * removeGlobalOnLayoutListener name exists.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener ogl = new ViewTreeObserver.OnGlobalLayoutListener()
    {
        @Override
        public void onGlobalLayout()
        {
            appWidth = appBarLayout.getWidth();
            appHeight = appBarLayout.getHeight();

            new SetCurrentAvatar().execute();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                appBarLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                appBarLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        }
    };

    @Override
    public void onStop() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the exception is ignored so onStop always reaches super.onStop().
        try{ unregisterReceiver(avatarBroadcastReceiver); }catch (Exception ignored){}
        super.onStop();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // onRestart always follows onStop, so this re-registers the avatar receiver removed there.
        initReceivers();
    }

    /**
     * Sorts the contact's details into the phone, job and address tables, builds the adapter rows,
     * fills the about text and the per-language info rows, and hides sections that end up empty.
     * It runs once, from onCreate, after init() has filled the caption tables.
     */
    private void setInfo()
    {
        // tvNumber shows the user id only when the contact has a name, so a nameless contact gets
        // an empty number line. tvBlock shows one of two menu strings, picked by whether the
        // status equals STATUS_DISABLED.
        TimerExecutor.getInstance().runOnUiThread(() ->
        {
            TextView tvNumber = findViewById(R.id.tvNumber);
            tvNumber.setText(contactInfo.getName().isEmpty() ? "" : ClientSingleton.getClassSingleton().getUserID(contactInfo));

            TextView tvBlock = findViewById(R.id.tvBlock);
            tvBlock.setText(MobileApplication.getContactStatus(contactInfo) == ContactInfo.STATUS_DISABLED ? ClientSingleton.getClassSingleton().getStringResourceId("chat_menu_item6_") : ClientSingleton.getClassSingleton().getStringResourceId("chat_menu_item6"));
        });

        // Custom details are preferred; the user detail list is used only when the custom list is
        // null or empty.
        List mContactDetails = contactInfo.getCustomDetails();
        if(mContactDetails == null || mContactDetails.isEmpty())
        {
            mContactDetails = contactInfo.getUserDetails();
            ClientSingleton.toLog(this.getClass().getSimpleName(), "contactInfo.getUserDetailList()=" + mContactDetails);
        }

        ContactInfo.Detail aboutDetail = null;

        // Admin contacts never get typed rows: their details are skipped and the list section is
        // hidden exactly as for a contact with no details.
        if(mContactDetails != null && !mContactDetails.isEmpty() && !contactInfo.isAdmin())
        {
            ClientSingleton.toLog(this.getClass().getSimpleName(), "contactInfo.getNumber()=" + contactInfo.getNumber());
            ClientSingleton.toLog(this.getClass().getSimpleName(), "contactInfo.getCustomDetails()=" + contactInfo.getCustomDetails());

            // Values already seen across all labels. Strings are stored with all whitespace
            // removed, so "12 34" under one label and "1234" under another count as the same value
            // and only the first is kept. Other value types are compared with equals().
            List<Object> foundDetails = new ArrayList<>();

            for (ContactInfo.Detail detail : (List<ContactInfo.Detail>) mContactDetails)
            {
                String label = detail.getLabel();
                Object detailValue = detail.getValue();

                // Only the exact labels "About" and "about" are taken as the about text. They are
                // held in aboutDetail and never become a phone, job or address row.
                if(label.equals("About") || label.equals("About".toLowerCase()))
                {
                    aboutDetail = detail;
                    continue;
                }

                // Duplicates are removed before the label is classified, so a detail whose label
                // matches no type still claims its value and hides a later typed detail that has
                // the same value.
                if(detailValue instanceof String)
                {
                    String text = detailValue.toString().replaceAll("\\s+", "");
                    if(foundDetails.contains(text))
                        continue;
                    else
                        foundDetails.add(text);
                }
                else
                {
                    if(foundDetails.contains(detailValue))
                        continue;
                    else
                        foundDetails.add(detailValue);
                }

                // TypeConstantsIT.contains returns the matching type constant or null. A label is
                // tried against phone types, then address types, then job types, and the first
                // match wins.
                String phoneType = TypeConstantsIT.contains(label, TypeConstantsIT.CONTACT_TYPES);

                if(phoneType != null)
                {
                    Object v = detail.getValue();
                    // A Map value contributes its "value" entry; any other value is used through
                    // toString(). The stored value keeps its original whitespace, since only the
                    // dedup key was stripped.
                    String val = v instanceof Map ? (String) ((Map)v).get("value") : detail.getValue().toString();
                    setPhone(phoneType, val);
                }
                else
                {
                    String addressType = TypeConstantsIT.contains(label, TypeConstantsIT.CONTACT_ADDRESSES);
                    if (addressType != null)
                    {
                        setAddress(addressType, detail.getValue().toString());
                    }
                    else
                    {
                        String jobType = TypeConstantsIT.contains(label, TypeConstantsIT.CONTACT_JOBS);
                        if (jobType != null)
                        {
                            setJob(jobType, detail.getValue().toString());
                        }
                    }
                }
            }
        }
        else
        {
            // Also reached when neither the custom nor the user detail list has entries.
            findViewById(R.id.llDetailList).setVisibility(View.GONE);
        }

        // Per-language user info exists only when getUserInfoDetails returns non-null for the
        // device_lang string; initLabels then adds the free-form rows and hides llNumber.
        if(contactInfo.getUserInfoDetails(getString(ClientSingleton.getClassSingleton().getStringResourceId("device_lang"))) != null)
        {
            initLabels();
        }

        // Calling with 0, 1 and 2 in this order puts all phones first, then jobs, then addresses
        // in the details list.
        setData(0);
        setData(1);
        setData(2);

        ClientSingleton.toLog(this.getClass().getSimpleName(), "devs about=" + aboutDetail);
        // Falls back to a custom detail labeled exactly "About" when the loop found none, which is
        // the only source for admin contacts because their loop is skipped.
        if(aboutDetail == null)
            aboutDetail = contactInfo.getCustomDetail("About");

        if(aboutDetail != null && aboutDetail.getValue() != null)
        {
            TextView etAbout = findViewById(R.id.etAbout);
            etAbout.setText(aboutDetail.getValue().toString());
        }
        else
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    findViewById(R.id.llAbout).setVisibility(View.GONE);
                }
            });
        }

        RecyclerView recyclerView = findViewById(R.id.detailList);
        // With no rows the list and its surrounding container are hidden and no adapter is
        // created, so profileDataAdapter stays null and onResume skips its refresh.
        if(details.isEmpty())
        {
            recyclerView.setVisibility(View.GONE);
            findViewById(R.id.llProfileNumbers).setVisibility(View.GONE);
        }
        else
        {
            profileDataAdapter = new ProfileDataAdapter(this, contactInfo, details);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(profileDataAdapter);
        }
    }

    /**
     * Ignored while user state is 0, the state in which init shows the connection-lost banner. A
     * contact with status -1, state -1 and no IT trunks gets the mobile-call dialog and the number
     * is kept in phoneRequested. Every other case returns result 25 with the phone as contactId
     * through makeCall.
     */
    @Override
    public void onContactCall(String phone)
    {
        if(MobileApplication.getUserState() == 0)
            return;

        if(MobileApplication.getContactStatus(contactInfo) == -1 &&
                contactInfo.getState() == -1 &&
                AudioCaller.getTrunksForIT(contactInfo).isEmpty())
        {
            phoneRequested = phone;
            makeMobileCall();
        }
        else
        {
            makeCall(phone, false);
        }
    }

    @Override
    public void getMobileCallLog()
    {

    }

    /**
     * Same connection check as onContactCall. The phone goes to makeCall with isVideo true, which
     * returns result 21 with contactId set from phone.toString().
     */
    @Override
    public void onContactVideoCall(String phone)
    {
        if(MobileApplication.getUserState() == 0)
            return;

        makeVideoCall(phone);
    }

    /**
     * With no IT trunks the mobile-call dialog opens even while disconnected; with trunks the
     * connection check applies and the SMS compose dialog opens.
     */
    @Override
    public void onSendSms(String phone)
    {
        if(AudioCaller.getTrunksForIT(contactInfo).isEmpty())
        {
            makeMobileCall();
        }
        else
        {
            if(MobileApplication.getUserState() == 0)
                return;

            sendSmsTo(phone);
        }
    }

    /**
     * Uri.encode escapes the address so characters such as spaces or '?' cannot change the mailto
     * URI; the chooser lets the user pick the mail app.
     */
    @Override
    public void onSendEmail(String email)
    {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:" + Uri.encode(email)));
        startActivity(Intent.createChooser(intent, getString(ClientSingleton.getClassSingleton().getStringResourceId("send_email_via"))));
    }

    @Override
    public void openCamera()
    {
        openFrontCamera();
    }

    @Override
    public void openGallery()
    {
        showPicMediaChooser();
    }

    @Override
    public void openFileChooser()
    {

    }

    @Override
    public void openMessageRecorder()
    {

    }

    @Override
    public void sendLocation()
    {

    }

    /**
     * Returns result 25 with the phone as contactId plus isLongClick and title extras, then
     * finishes at once; the calling screen places the call.
     */
    @Override
    public void makeAudioCall(String phone, boolean isLongCLick, String itPhoneName)
    {
        Intent intent = new Intent();
        intent.putExtra("contactId", phone);
        intent.putExtra("isLongClick", isLongCLick);
        intent.putExtra("title", itPhoneName);
        setResult(25, intent);
        finish();
    }

    /**
     * Offers to open WebviewActivity with onlineconnection set to true; the negative button only
     * closes the dialog. Tapping outside the dialog does not dismiss it.
     */
    private void makeMobileCall()
    {
        String msg = getString(ClientSingleton.getClassSingleton().getStringResourceId("mobile_call_message"));

        AlertDialog d = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(ClientSingleton.getClassSingleton().getStringResourceId("mobile_call_title")))
                .setMessage(msg)
                .setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_change_name_no")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_title1")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        Intent intent = new Intent(ContactProfileViewerActivity.this, WebviewActivity.class);
                        intent.putExtra("onlineconnection", true);
                        startActivity(intent);
                    }
                })
                .create();

        d.setCanceledOnTouchOutside(false);
        // Dialog buttons exist only once the dialog is shown, so the negative button is restyled
        // in onShow: wrap-content size, side margins from alertdialog_margin and the item_title
        // color. changeName, sendSmsTo and showMobileSmsInfo repeat this same step.
        d.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                Button negativeButton = ( (AlertDialog) dialog ).getButton(DialogInterface.BUTTON_NEGATIVE);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                int margin = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                layoutParams.setMargins(margin, 0, margin, 0);
                negativeButton.setLayoutParams(layoutParams);
                negativeButton.setTextColor(ContextCompat.getColor(ContactProfileViewerActivity.this, R.color.item_title));
            }
        });
        d.show();
    }

    private AlertDialog menuAlertDialog;
    /**
     * Returns true below API 23 or when CALL_PHONE and READ_PHONE_STATE are both granted.
     * Otherwise it requests only the missing ones under PERMISSIONS_REQUEST_CALL_STATE and returns
     * false at once; the user's answer arrives later through onRequestPermissionsResult.
     */
    public boolean checkPhoneCallPermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            int hasPermCall = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
            int hasreadPhoneStatePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);

            List<String> permissions = new ArrayList<String>();

            if (hasPermCall != PackageManager.PERMISSION_GRANTED)
                permissions.add(Manifest.permission.CALL_PHONE);
            if (hasreadPhoneStatePermission != PackageManager.PERMISSION_GRANTED)
                permissions.add(Manifest.permission.READ_PHONE_STATE);

            if (!permissions.isEmpty())
            {
                String[] params = permissions.toArray(new String[permissions.size()]);
                ActivityCompat.requestPermissions(this,params, PERMISSIONS_REQUEST_CALL_STATE);
                return false;
            }
        }

        return true;
    }

    /**
     * Picks one of four layouts. Admin contacts get a single call button (fabCall1) and no action
     * row. Contacts with state -1 and either status -1 or list membership get the photo FAB. Other
     * list members get the chat, audio and video row. Remaining non-members get the photo FAB
     * unless their status is 0.
     */
    private void initFab()
    {
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(this);

        if(contactInfo.isAdmin())
        {
            fab.hide();
            setActionRowVisibility(View.GONE);
            FloatingActionButton fabCall1 = findViewById(R.id.fabCall1);
            Bitmap icon0 = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("profile_audio_call"));
            findViewById(R.id.fabCall1).setVisibility(View.VISIBLE);
            fabCall1.setImageBitmap(icon0);
            fabCall1.setOnClickListener(this);
        }
        else
        {
            if  ((MobileApplication.getContactStatus(contactInfo) == -1 && contactInfo.getState() == -1) ||
                    (ClientSingleton.getClassSingleton().isMemberOfList(contactInfo) && contactInfo.getState() == -1))
            {
                Bitmap icon1 = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("fab_photo"));
                fab.setImageBitmap(icon1);
                fab.setOnClickListener(this);
                fab.show();
                setActionRowVisibility(View.GONE);
            }
            else
            {
                if(ClientSingleton.getClassSingleton().isMemberOfList(contactInfo))
                {
                    setActionRowVisibility(View.VISIBLE);
                    fab.hide();

                    // Each action icon switches to its off variant when the contact cannot receive
                    // that kind of contact, and the click listener is attached only when it can,
                    // so a disabled icon does nothing when tapped.
                    MyImageView chat = findViewById(R.id.ivChat);
                    Bitmap icon0 = imageCache.getSvgBitmap(contactInfo.canReceiveMessages() ? ClientSingleton.getClassSingleton().getRawResourceId("profile_caht") : ClientSingleton.getClassSingleton().getRawResourceId("profile_chat_off"));
                    chat.setImageBitmap(icon0);
                    if(contactInfo.canReceiveMessages())
                        findViewById(R.id.llChat).setOnClickListener(this);

                    // State 0 counts as blocked here and disables only the video action; the chat
                    // and audio actions do not check it.
                    boolean isBlocked = contactInfo.getState() == 0;

                    MyImageView audio = findViewById(R.id.ivAudioCall);
                    Bitmap icon1 = imageCache.getSvgBitmap(contactInfo.canReceiveCalls() ? ClientSingleton.getClassSingleton().getRawResourceId("profile_custom_call") : ClientSingleton.getClassSingleton().getRawResourceId("profile_call_off"));
                    audio.setImageBitmap(icon1);

                    if(contactInfo.canReceiveCalls())
                        findViewById(R.id.llAudioCall).setOnClickListener(this);

                    MyImageView video = findViewById(R.id.ivVideoCall);
                    // When the app cannot do video at all, the video icon is removed from the row
                    // instead of being shown in its off variant.
                    if(MobileApplication.canVideo())
                    {
                        Bitmap icon2 = imageCache.getSvgBitmap(contactInfo.canReceiveVideoCalls() && !isBlocked ? ClientSingleton.getClassSingleton().getRawResourceId("profile_video_call") : ClientSingleton.getClassSingleton().getRawResourceId("profile_video_off"));
                        video.setImageBitmap(icon2);

                        if(contactInfo.canReceiveVideoCalls() && !isBlocked)
                            findViewById(R.id.llVideoCall).setOnClickListener(this);

                        if(video.getVisibility() != View.VISIBLE)
                            video.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        if(video.getVisibility() != View.GONE)
                            video.setVisibility(View.GONE);
                    }
                }
                else
                {
                    setActionRowVisibility(View.GONE);

                    // Status 0 hides the FAB; it is also the status for which init shows the Send
                    // Request card.
                    if(MobileApplication.getContactStatus(contactInfo) == 0)
                    {
                        fab.hide();
                    }
                    else
                    {
                        Bitmap icon1 = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("fab_photo"));
                        fab.setImageBitmap(icon1);
                        fab.setOnClickListener(this);
                        fab.show();
                    }
                }
            }
        }
    }

    /**
     * Favorites get the filled star; others get an outline star matching the dark or light theme.
     * Called from init and again after each toggle.
     */
    private void setFavoriteBitmap()
    {
        MyImageView ivFavorite = findViewById(R.id.ivFavorite);

        Bitmap favorite =  imageCache.getSvgBitmap(contactInfo.isFavorite() ?
                ClientSingleton.getClassSingleton().getRawResourceId("star_send") :
                ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("filter_star_dark_night") : ClientSingleton.getClassSingleton().getRawResourceId("filter_star_dark"));
        ivFavorite.setImageBitmap(favorite);
    }

    private void setActionRowVisibility(int visibility)
    {
        findViewById(R.id.llAction).setVisibility(visibility);
    }

    /**
     * type 0 reads phones, 1 jobs, any other value addresses. Rows follow the order of the
     * TypeConstantsIT array, not the order of the details, and within one type the newest distinct
     * value comes first. Each row's caption comes from the table filled by initInfoArrays, and
     * each row records whether the contact is an admin.
     */
    private void setData(int type)
    {
        Hashtable<String, List> valuesByType = type == 0 ? contacts : type == 1 ? jobs : addresses;
        Hashtable<String, String> labelsByType = type == 0 ? contact_names : type == 1 ? contact_jobs : contact_addresses;
        String[] types = type == 0 ? TypeConstantsIT.CONTACT_TYPES : type == 1 ? TypeConstantsIT.CONTACT_JOBS : TypeConstantsIT.CONTACT_ADDRESSES;
        if(!valuesByType.isEmpty())
        {
            for(int i = 0; i < types.length; i++)
            {
                String c = types[i];

                List<String> values = valuesByType.get(c);
                String name = labelsByType.get(c);
                if(values != null)
                {
                    for (String value : values)
                    {
                        Detail item = new Detail(type, name, value);
                        item.isAdmin = contactInfo.isAdmin();
                        details.add(item);
                    }
                }
            }
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The first value of a type creates its list; each later value not already present is inserted
     * at index 0. Example: values "A", then "B", then "A" give [B, A]. setAddress and setJob work
     * the same way on their own tables.
     */
    private void setPhone(String type, String value)
    {
        List values = contacts.get(type);
        if(values != null)
        {
            if(!values.contains(value))
                values.add(0, value);
        }
        else
        {
            values = new ArrayList();
            values.add(value);
            contacts.put(type, values);
        }
    }

    private void setAddress(String type, String value)
    {
        List values = addresses.get(type);
        if(values != null)
        {
            if(!values.contains(value))
                values.add(0, value);
        }
        else
        {
            values = new ArrayList();
            values.add(value);
            addresses.put(type, values);
        }
    }

    private void setJob(String type, String value)
    {
        List values = jobs.get(type);
        if(values != null)
        {
            if(!values.contains(value))
                values.add(0, value);
        }
        else
        {
            values = new ArrayList();
            values.add(value);
            jobs.put(type, values);
        }
    }

    /**
     * Sets up the toolbar icons and the action cards and decides which are visible from the admin
     * flag, the name, the status and the cursorId detail. It also starts a first avatar load and
     * fills the caption tables.
     */
    private void init()
    {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        tvConnectionLost = findViewById(R.id.tvConnectionLost);
        tvConnectionLost.setVisibility(MobileApplication.getUserState() == 0 ? View.VISIBLE : View.GONE);

        MyImageView ivProfileHome = findViewById(R.id.ivProfileHome);
        ivProfileHome.setImageBitmap(imageCache.getSvgBitmap(!ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("nav_back") : ClientSingleton.getClassSingleton().getRawResourceId( "nav_back_night")));
        ivProfileHome.setOnClickListener(this);

        // Edit Profile is offered only for contacts with a cursorId custom detail; profileEdit
        // then searches the device address book with that contact's custom details.
        if(contactInfo.getCustomDetail("cursorId") == null)
        {
            findViewById(R.id.tvEditProfile).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.tvEditProfile).setOnClickListener(this);
        }

        // A negative status hides the favorite star entirely and leaves it without a click
        // listener.
        if(contactInfo.getStatus() < 0)
        {
            findViewById(R.id.ivFavorite).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.ivFavorite).setOnClickListener(this);
            setFavoriteBitmap();
        }

        MyImageView ivShare = findViewById(R.id.ivProfileFavorite);
        MobileApplication.setSvgToView(ivShare, ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("ic_profile_share") :  ClientSingleton.getClassSingleton().getRawResourceId("menu_share"));
        ivShare.setOnClickListener(this);

        findViewById(R.id.ivProfileDone).setVisibility(View.GONE);
        ivProfileDone = findViewById(R.id.ivProfileDone);
        Bitmap bitmap = imageCache.getSvgBitmap(!ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("nav_done") : ClientSingleton.getClassSingleton().getRawResourceId("nav_done_night"));
        ivProfileDone.setImageBitmap(bitmap);
        ivProfileDone.setOnClickListener(this);
        // The Done button, which runs update(), is hidden for admin contacts.
        ivProfileDone.setVisibility(contactInfo.isAdmin() ? View.GONE : View.VISIBLE);

        if(contactInfo.isAdmin())
        {
            findViewById(R.id.tvChangeName).setVisibility(View.GONE);
            findViewById(R.id.cvBlock).setVisibility(View.GONE);
            findViewById(R.id.cvDelete).setVisibility(View.GONE);
            findViewById(R.id.llNumber).setVisibility(View.GONE);
        }
        else
        {
            // A nameless contact, or one with status -1, gets the rename link and loses the number
            // line.
            if(contactInfo.getName().isEmpty() || MobileApplication.getContactStatus(contactInfo) == -1)
            {
                findViewById(R.id.tvChangeName).setVisibility(View.VISIBLE);
                findViewById(R.id.llNumber).setVisibility(View.GONE);
            }
        }

        // The Send Request card appears only for non-admin contacts with status 0; its listener is
        // attached either way.
        findViewById(R.id.cvSendRequest).setVisibility(MobileApplication.getContactStatus(contactInfo) == 0 && !contactInfo.isAdmin() ? View.VISIBLE : View.GONE );
        findViewById(R.id.cvSendRequest).setOnClickListener(this);

        // This first load runs before layout, with appWidth and appHeight still -1; the global
        // layout listener loads the avatar again with the real sizes.
        new SetCurrentAvatar().execute();

        initInfoArrays();
    }

    /**
     * Entry i of each resource array is paired with entry i of the matching TypeConstantsIT array,
     * in both directions. A resource array must not be longer than its constants array or the
     * indexing throws; a shorter one leaves the remaining types without a caption.
     */
    private void initInfoArrays()
    {
        scontact_types = this.getResources().getStringArray(R.array.contact_types);
        for (int i = 0; i < scontact_types.length; i++) {
            contact_names.put(TypeConstantsIT.CONTACT_TYPES[i], scontact_types[i]);
            typeByPhoneLabel.put(scontact_types[i], TypeConstantsIT.CONTACT_TYPES[i]);
        }
        scontact_jobs = this.getResources().getStringArray(R.array.contact_jobs);
        for (int i = 0; i < scontact_jobs.length; i++) {
            contact_jobs.put(TypeConstantsIT.CONTACT_JOBS[i], scontact_jobs[i]);
            typeByJobLabel.put(scontact_jobs[i], TypeConstantsIT.CONTACT_JOBS[i]);
        }
        scontact_addresses = this.getResources().getStringArray(R.array.contact_addresses);
        for (int i = 0; i < scontact_addresses.length; i++) {
            contact_addresses.put(TypeConstantsIT.CONTACT_ADDRESSES[i], scontact_addresses[i]);
            typeByAddressLabel.put(scontact_addresses[i], TypeConstantsIT.CONTACT_ADDRESSES[i]);
        }
    }

    /**
     * The home item finishes without setting a result; the item is still passed on to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
        {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy()
    {

        super.onDestroy();
    }

    /**
     * The connection-state receiver is registered here and unregistered in onPause, so the banner
     * follows state changes only while the screen is in front. notifyDataSetChanged rebinds the
     * existing rows each time the screen returns.
     */
    @Override
    public void onResume()
    {
        initReceiver();
        if(profileDataAdapter != null)
        {
            ClientSingleton.toLog(this.getClass().getSimpleName(), "profileDataAdapter.notifyDataSetChanged()");
            profileDataAdapter.notifyDataSetChanged();
        }

        super.onResume();
    }

    @Override
    public void onPause()
    {

        unregisterReceiver(stateBroadcastReceiver);

        super.onPause();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * While user state is 0 every click except the back arrow is ignored. finish() does not
     * return, so the back arrow then still falls through to its case below and sets result 20.
     */
    @Override
    public void onClick(View v)
    {
        if(MobileApplication.getUserState() == 0)
        {
            if(v.getId() == R.id.ivProfileHome)
                finish();
            else
                return;
        }

        switch (v.getId())
        {
            case R.id.fab:
                // Status -1 or lower together with state -1 opens the avatar menu; a listed
                // contact whose state is anything but -1 only hides the button; every other case
                // also opens the menu.
                if (MobileApplication.getContactStatus(contactInfo) <= -1 && contactInfo.getState() == -1)
                {
                    makeAvatarMenu();
                }
                else if(contactInfo != null && ClientSingleton.getClassSingleton().isMemberOfList(contactInfo) && contactInfo.getState() != -1)
                {
                    fab.hide();
                }
                else
                {
                    makeAvatarMenu();
                }
                return;
            case R.id.fabCall1:
            case R.id.llAudioCall:
                // The admin call button and the audio action both return result 22 with the
                // contact's user id.
                makeCall(contactInfo, false);
                break;
            case R.id.ivFavorite:
                // Toggles the flag locally, redraws the star, schedules a finish with result 19
                // after 50 ms, then sends the new favorite flag with the unchanged status; the
                // send runs before the delayed finish.
                contactInfo.setFavorite(!contactInfo.isFavorite());
                setFavoriteBitmap();
                makeAction(19);
                SendRequest.updateContactStatus(contactInfo, contactInfo.getStatus());
                break;
            case R.id.ivProfileDone:
                update();
                break;
            // Exports the contact as a vCard file and opens the share sheet.
            case R.id.ivProfileFavorite:
                shareContactInfo();
                break;
            // Result 20 with the user id, the same code update() returns after saving.
            case R.id.ivProfileHome:
                Intent intent = new Intent();
                intent.putExtra("contactId", ClientSingleton.getClassSingleton().getUserID(contactInfo));
                setResult(20, intent);
                finish();
                break;
            // Result 24 carries the user id for the chat; the activity closes 50 ms after the
            // click.
            case R.id.llChat:
                Intent intent1 = new Intent();
                intent1.putExtra("contactId", ClientSingleton.getClassSingleton().getUserID(contactInfo));
                setResult(24, intent1);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        ContactProfileViewerActivity.this.finish();
                    }
                }, 50);
                break;
            // The video call is placed only when showOutgoingVideoCallPermission runs its
            // callback, and then returns result 21.
            case R.id.llVideoCall:
                showOutgoingVideoCallPermission(() -> makeCall(contactInfo, true));
                break;
            case R.id.tvChangeName:
                changeName();
                break;
            case R.id.tvEditProfile:
                profileEdit();
                break;
            // Deletion happens only on the positive button of the confirmation; the screen closes
            // 200 ms after the delete request is sent.
            case R.id.cvDelete:
                AlertDialog deleteDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                        .setTitle(ClientSingleton.APPLICATION_NAME)
                        .setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId("removeContactWarning")))
                        .setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("no")), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                        .setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("yes")), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                SendRequest.deleteContact(ContactProfileViewerActivity.this, contactInfo);
                                mHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        ContactProfileViewerActivity.this.finish();
                                    }
                                }, 200);
                            }
                        })
                        .create();

                deleteDialog.show();
                break;
            // STATUS_DISABLED is treated as blocked, so this toggles between unblock and block. The
            // activity closes 500 ms later in either case. A thrown request is logged and leaves
            // the activity open.
            case R.id.cvBlock:
                try
                {
                    if(MobileApplication.getContactStatus(contactInfo) == ContactInfo.STATUS_DISABLED)
                    {
                        SendRequest.unblockContact(this, contactInfo);
                    }
                    else
                    {
                        SendRequest.blockContact(this, contactInfo);
                    }
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            ContactProfileViewerActivity.this.finish();
                        }
                    }, 500);

                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            // sendRequest posts its own 200 ms finish with RESULT_OK; the 100 ms finish posted
            // here runs first.
            case R.id.cvSendRequest:
                sendRequest(false);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        ContactProfileViewerActivity.this.finish();
                    }
                }, 100);
                break;
        }
    }

    /**
     * Runs on a pool thread: builds a vCard 2.1 string, writes it to a file named after the
     * contact in the documents directory, replacing any earlier file of that name, and opens the
     * share intent for it. The avatar is embedded only when pictureImagePath is set, and the
     * bitmap is taken from the image view's current drawable, so that drawable must then be a
     * BitmapDrawable.
     */
    private void shareContactInfo()
    {
        EventThreadPoolManager.getInstance().execute(() ->
        {
            String vCard = ClientSingleton.getClassSingleton().profileToVCard2_1(contactInfo,
                    pictureImagePath != null ? ((BitmapDrawable) imageViewAvatar.getDrawable()).getBitmap() : null);

            File file = new File(FileLocation.getDocumentsStoreDirectory(), contactInfo.toString() + ".vcf");

            try (FileOutputStream fos = new FileOutputStream(file))
            {
                try (OutputStreamWriter out = new OutputStreamWriter(fos))
                {
                    out.append(vCard);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // A missing or empty file means writing failed, and nothing is shared.
            if (file.exists() && file.length() > 0)
            {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/x-vcard");

                try
                {
                    // getUriFromFile produces the URI passed to the receiving app; failures there
                    // or in starting the share are printed and dropped.
                    Uri value = ClientSingleton.getClassSingleton().getUriFromFile(file);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, value);
                    startActivity(shareIntent);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns the given code as the result with contactId set to the user id and finishes 50 ms
     * later, so the rest of the calling click handler still runs before the activity closes.
     */
    private void makeAction(final int action)
    {
        Intent intent = new Intent();
        intent.putExtra("contactId", ClientSingleton.getClassSingleton().getUserID(contactInfo));
        setResult(action, intent);
        mHandler.postDelayed(new Runnable() {
        public void run() {
            ContactProfileViewerActivity.this.finish();
        }
        }, 50);
    }

    /**
     * The delayed finish is posted before the network work, so the screen closes with RESULT_OK
     * after 200 ms even if the invite throws. The status from sendInviteContact picks the
     * follow-up: 0 shows the blocked warning, 1 sends an accept with the contact_accept text, any
     * other value adds nothing.
     */
    public void sendRequest(boolean showSendRequest)
    {
        mHandler.postDelayed(new Runnable() {
            public void run() {
                setResult(RESULT_OK);
                mHandler.removeCallbacks(this);
                ContactProfileViewerActivity.this.finish();
            }
        }, 200);

        String about = getString(ClientSingleton.getClassSingleton().getStringResourceId("contact_request"));

        try
        {

            MobileApplication.toLog(this.getClass().getSimpleName(), "ContactProfileActivity sendRequest :" + contactInfo.hashCode() + " contactInfo=" + contactInfo + contactInfo.getCustomDetail("lookupKey"));
            int status = SendRequest.sendInviteContact(ContactProfileViewerActivity.this, contactInfo, about);
            MobileApplication.toLog(this.getClass().getSimpleName(), "ContactProfileActivity sendInviteContact status :" + status);
            if(status == 0)
            {
                ClientSingleton.showAlert(this, getString(ClientSingleton.getClassSingleton().getStringResourceId("user_blocked")), getString(ClientSingleton.getClassSingleton().getStringResourceId("warning_warning")));
            }
            else if(status == 1)
            {
                SendRequest.sendContactAccept(ContactProfileViewerActivity.this, contactInfo, getString(ClientSingleton.getClassSingleton().getStringResourceId("contact_accept")));
            }

            // Sent for every invite status, including 0, but skipped when an exception was thrown
            // above.
            Intent i = new Intent(Constants.RELOAD_CONTACTS);
            i.putExtra("contactId", ClientSingleton.getClassSingleton().getUserID(contactInfo));
            sendBroadcast(i);
        }
        catch (Exception e)
        {
            MobileApplication.errorToLog(e);
        }

    }

    /**
     * The superclass receives every result as well; SetPhotoAvatar reads the file that
     * openFrontCamera prepared before launching the camera.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 44: photo taken with the camera
        if(requestCode == 44 && resultCode == RESULT_OK)
        {
            new SetPhotoAvatar().execute();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A new receiver object is created on each call. From API 33 a receiver registered at runtime
     * must state whether it is exported, so RECEIVER_EXPORTED is passed there.
     */
    private void initReceivers()
    {
        final IntentFilter imageFilter = new IntentFilter(Constants.IMAGE_LOAD);
        imageFilter.addAction(IntentConstants.CONTACT_IMAGE_CHANGED);
        imageFilter.addAction(IntentConstants.CONTACT_STATUS_CHANGED);
        avatarBroadcastReceiver = new AvatarBroadcastReceiver();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(avatarBroadcastReceiver, imageFilter, Context.RECEIVER_EXPORTED);
        else
            registerReceiver(avatarBroadcastReceiver, imageFilter);
    }

    /**
     * Image broadcasts are not checked against a contact: any IMAGE_LOAD or CONTACT_IMAGE_CHANGED
     * hides the loader and reloads this contact's avatar. A status change refreshes the block
     * label only when the contactId extra equals this contact's user id.
     */
    class AvatarBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (Constants.IMAGE_LOAD.equals(action) || IntentConstants.CONTACT_IMAGE_CHANGED.equals(action))
            {
                findViewById(R.id.avatar_loader).setVisibility(View.GONE);
                new SetCurrentAvatar().execute();
            }
            else if (IntentConstants.CONTACT_STATUS_CHANGED.equals(action))
            {
                String contactId = intent.getStringExtra("contactId");

                if(contactId != null && ClientSingleton.getClassSingleton().getUserID(contactInfo) != null && ClientSingleton.getClassSingleton().getUserID(contactInfo).equals(contactId))
                {
                    TextView tvBlock = findViewById(R.id.tvBlock);
                    tvBlock.setText(MobileApplication.getContactStatus(contactInfo) == ContactInfo.STATUS_DISABLED ? ClientSingleton.getClassSingleton().getStringResourceId("chat_menu_item6_") : ClientSingleton.getClassSingleton().getStringResourceId("chat_menu_item6"));
                }
            }
        }
    }

    /**
     * Registration failures are swallowed, which leaves the connection banner unchanged until the
     * next onResume.
     */
    private void initReceiver()
    {
        IntentFilter filter = new IntentFilter(IntentConstants.CLIENT_STATE_CHANGED);
        stateBroadcastReceiver = new StateBroadcastReceiver();
        try
        {
            // Same API 33 export-flag rule as in initReceivers.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                registerReceiver(stateBroadcastReceiver, filter, Context.RECEIVER_EXPORTED);
            else
                registerReceiver(stateBroadcastReceiver, filter);
        }
        catch (Exception ignored){}
    }

    class StateBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(IntentConstants.CLIENT_STATE_CHANGED.equals(action))
            {
                // Same rule as in init: the banner is visible exactly while user state is 0.
                tvConnectionLost.setVisibility(MobileApplication.getUserState() == 0 ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Index 0 takes a photo once showPhotoPermission grants access, 1 opens the media chooser, and
     * any other index removes the avatar; the menu closes after each choice. None of these uploads
     * anything until update() runs.
     */
    private void makeAvatarMenu()
    {
        List<MenuItemValue> values = Arrays.asList(
                new MenuItemValue(getString(ClientSingleton.getClassSingleton().getStringResourceId("menu_takephoto"))),
                new MenuItemValue(getString(ClientSingleton.getClassSingleton().getStringResourceId("menu_chooseimage"))),
                new MenuItemValue(getString(ClientSingleton.getClassSingleton().getStringResourceId("menu_removeimage")))
        );

        myMenu = MyMenu.getInstance(this).setMenuTitleLabel(new MenuItemValue(getString(ClientSingleton.getClassSingleton().getStringResourceId("menu_setavatar"))))
                .setItemTitles(values)
                .setOnItemClickListener(v ->
                {
                    int res = ((MenuItemValue)v.getTag()).getIndex();

                    if(res == 0)
                    {
                        showPhotoPermission(() ->
                        {
                            openFrontCamera();
                        }, "null.ringotel.it.documents");
                    }
                    else if(res == 1)
                    {
                        openGallery();
                    }
                    else
                    {
                        removeUserIcon();
                    }
                    myMenu.dismiss();
                }).build().show();
    }

    /**
     * createTempFile inserts random digits between the IMG_ timestamp prefix and .jpg, so repeated
     * captures get distinct files. API 29 and later use the app's own Pictures directory, older
     * versions the external storage root. EXTRA_OUTPUT makes the camera write the full image into
     * that file, which SetPhotoAvatar reads after request 44 returns.
     */
    public void openFrontCamera()
    {
        String timeStamp = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            try {
                pictureImagePath = File.createTempFile(timeStamp, ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
                Log.e(getClass().getSimpleName(), "showPhotoCapture openBackCamera 0= " + pictureImagePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else
        {

            try {
                pictureImagePath = File.createTempFile(timeStamp, ".jpg", Environment.getExternalStorageDirectory());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The cache directory is tried only when pictureImagePath is still null after the first
        // attempt.
        if(pictureImagePath == null)
        {
            try {
                pictureImagePath = File.createTempFile(timeStamp, ".jpg", FileLocation.getCacheDirectory());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            Uri photoURI = ClientSingleton.getClassSingleton().getUriFromFile(pictureImagePath);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
            intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
            intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            startActivityForResult(intent, 44);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows the placeholder at once and clears pictureImagePath, so a later update() hands a null
     * file to setAvatar and shareContactInfo leaves the photo out.
     */
    private void removeUserIcon()
    {
        TimerExecutor.getInstance().runOnUiThread(() ->
        {
            ImageCache ch = MobileApplication.getInstance().getImageCache();
            Bitmap icon = ch.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("profile_ava"));
            imageViewAvatar.setImageBitmap(icon);
        });

        pictureImagePath = null;
    }

    /**
     * Applies a confirmed new name, hands the current avatar file (null after removal) to the
     * connector, then sends the contact with its hasAvatar flag. A failing setAvatar is printed
     * and does not stop the contact update. Result 20 with the user id is set 200 ms later, just
     * before finishing.
     */
    private void update()
    {

        Log.e(this.getClass().getSimpleName(), "update newName" + newName);
        if(newName != null)
            contactInfo.setName(newName);

        try
        {
            ClientSingleton.getClassSingleton().getClientConnector().setAvatar(contactInfo, pictureImagePath);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        SendRequest.setContactInfo(this, contactInfo, contactInfo.hasAvatar());

        mHandler.postDelayed(new Runnable() {
            public void run() {
                Intent intent = new Intent();
                intent.putExtra("contactId", ClientSingleton.getClassSingleton().getUserID(contactInfo));
                setResult(20, intent);
                ContactProfileViewerActivity.this.finish();
            }
        }, 200);
    }

    /**
     * Loads the stored avatar off the main thread. For a contact with an avatar the connector
     * supplies the file, which also becomes pictureImagePath, and the image cache scales it to the
     * app bar size. No avatar or any failure yields null, and onPostExecute then shows the
     * profile_ava placeholder.
     */
    class SetCurrentAvatar extends AsyncTask<Void, Void, Bitmap>
    {

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected Bitmap doInBackground(Void... params)
        {
            if(contactInfo.hasAvatar())
            {
                try {

                    pictureImagePath = ClientSingleton.getClassSingleton().getClientConnector().getAvatar(contactInfo);
                    return MobileApplication.getInstance().getImageCache().getProfileAvatar(pictureImagePath, appWidth, appHeight);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    return null;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result)
        {
            imageViewAvatar.setImageBitmap(null);
            if(result != null)
            {
                imageViewAvatar.setImageBitmap(result);
            }
            else
            {
                ImageCache ch = MobileApplication.getInstance().getImageCache();
                Bitmap icon = ch.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("profile_ava"));
                imageViewAvatar.setImageBitmap(icon);
            }

            imageViewAvatar.invalidate();
        }
    }

    /**
     * Runs after a successful capture. rotatePhoto may return a different file, which replaces
     * pictureImagePath so that update() uploads the rotated image; a missing file or any failure
     * shows the placeholder.
     */
    class SetPhotoAvatar extends AsyncTask<Void, Void, Bitmap>
    {

        @Override
        protected void onPreExecute()
        {

        }

        @Override
        protected Bitmap doInBackground(Void... params)
        {
            Bitmap bitmap = null;
            if(pictureImagePath.exists())
            {
                try {
                    pictureImagePath = FileUtils.rotatePhoto(pictureImagePath);
                    bitmap = MobileApplication.getInstance().getImageCache().getProfileAvatar(pictureImagePath, appWidth, appHeight);
                } catch (Exception ex)
                {
                    try {
                        ex.printStackTrace();
                    } catch (Exception e) {
                        ClientApplication.errorToLog(e);
                    }
                }
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result)
        {
            imageViewAvatar.setImageBitmap(null);

            if(result != null)
            {
                imageViewAvatar.setImageBitmap(result);
            }
            else
            {
                ImageCache ch = MobileApplication.getInstance().getImageCache();
                Bitmap icon = ch.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("profile_ava"));
                imageViewAvatar.setImageBitmap(icon);
            }

            imageViewAvatar.invalidate();
        }
    }

    /**
     * Turns a picked URI into a preview bitmap and a local file in pictureImagePath. URIs from two
     * specific content provider authorities are read as streams and copied to a file; other URIs
     * are resolved to a file path, first from the file scheme or the MediaStore DATA column, then
     * through FileUtils.getPath. Failures are swallowed or logged and end with the placeholder.
     */
    class SetUriAvatar extends AsyncTask<Uri, Void, Bitmap>
    {
        @Override
        protected void onPreExecute()
        {
            findViewById(R.id.avatar_loader).setVisibility(View.VISIBLE);
        }

        @Override
        protected Bitmap doInBackground(Uri... params)
        {
            Bitmap bitmap = null;
            Uri imageUri = params[0];
            // For these two authorities the bitmap is cut from the URI itself and the file comes
            // from copying its stream; no path lookup is tried.
            if(imageUri.toString().startsWith("content://com.google.android.apps.photos.content") || imageUri.toString().startsWith("content://com.google.android.apps.docs.storage"))
            {
                bitmap = ScalingUtilities.extractThumbnail(imageUri, appWidth, appHeight);
                try {
                    InputStream is = getContentResolver().openInputStream(imageUri);
                    pictureImagePath = FileUtils.getFileFromInputStream(is);
                } catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {

                String file = null;
                if ("file".equalsIgnoreCase(imageUri.getScheme()))
                {
                    file = imageUri.getPath();
                }
                else if ("content".equalsIgnoreCase(imageUri.getScheme()))
                {
                    // When the query fails, returns no row or lacks the DATA column, file stays
                    // null and the FileUtils.getPath fallback below is tried.
                    String[] projection = { MediaStore.Images.Media.DATA };
                    Cursor cursor = null;

                    try
                    {
                        cursor = getContentResolver().query(imageUri, projection, null, null, null);
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        if (cursor.moveToFirst())
                        {
                            file = cursor.getString(column_index);
                        }
                    }
                    catch (Exception e)
                    {

                    }
                    finally
                    {
                        try {
                            cursor.close();
                        } catch (Exception ex)
                        {

                        }
                    }
                }

                if(file == null)
                {
                    try
                    {
                        // Last resort for URIs the direct lookups could not map; an exception
                        // leaves file null, so no bitmap is made and the placeholder is shown.
                        file = FileUtils.getPath(ContactProfileViewerActivity.this, imageUri);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }

                if(file != null)
                {
                    try {
                        bitmap = ScalingUtilities.extractThumbnail(file, appWidth, appHeight);
                        // The thumbnail is cut from the original file, then pictureImagePath is
                        // replaced by the rotated copy that update() will upload.
                        pictureImagePath = new File(file);
                        pictureImagePath = FileUtils.rotatePhoto(pictureImagePath);
                    } catch (Exception ex)
                    {
                        ClientSingleton.toLog(this.getClass().getSimpleName(), "Error in SetUriAvatar. file: " + file  + "\nex: " +  ClientApplication.errorToString(ex));
                    }
                }
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result)
        {
            // The loader shown in onPreExecute is hidden whatever the outcome.
            findViewById(R.id.avatar_loader).setVisibility(View.GONE);

            imageViewAvatar.setImageBitmap(null);

            if(result != null)
            {
                imageViewAvatar.setImageBitmap(result);
            }
            else
            {
                ImageCache ch = MobileApplication.getInstance().getImageCache();
                Bitmap icon = ch.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("profile_ava"));
                imageViewAvatar.setImageBitmap(icon);
            }

            imageViewAvatar.invalidate();
        }
    }

    /**
     * Prefills the editor with the current title. A non-empty answer is stored in newName and
     * shown in the title at once, but reaches the server only when the Done button runs update();
     * an empty answer changes nothing.
     */
    private void changeName()
    {
        LinearLayout container=new LinearLayout(this);
        container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final AppCompatEditText etName= new AppCompatEditText(this);
        try
        {
            MobileApplication.getInstance().setCursorColor(etName, getResources().getColor(R.color.cursorColor));
        }catch (Exception e){e.printStackTrace();}

        container.addView(etName);
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins and padding here are raw pixel values, so their size on screen varies with
        // display density.
        lp.setMargins(0, 30, 0, 30);
        etName.setPadding(30, 20, 30, 20);
        etName.setLayoutParams(lp);
        etName.setMinHeight(ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.item_dbline_height_dp));
        TextView tvTitle = findViewById(R.id.tvTitle);
        etName.setText(tvTitle.getText());
        etName.setTextColor(getResources().getColor(R.color.textColor));

        AlertDialog dialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_change_name_title")))
                .setView(container)
                .setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_change_name_yes")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        String value = etName.getText().toString();
                        if(value.length() > 0)
                        {
                            newName = value;
                            TextView tvTitle = findViewById(R.id.tvTitle);
                            tvTitle.setText(newName);
                        }
                    }
                })
                .setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_change_name_no")), null)
                .create();

        dialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                Button negativeButton = ( (AlertDialog) dialog ).getButton(DialogInterface.BUTTON_NEGATIVE);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                int margin = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                layoutParams.setMargins(margin, 0, margin, 0);
                negativeButton.setLayoutParams(layoutParams);
                negativeButton.setTextColor(ContextCompat.getColor(ContactProfileViewerActivity.this, R.color.item_title));
            }
        });
        dialog.show();
    }

    /**
     * The positive button hands the typed text and the phone to sendsms; the negative button only
     * closes the dialog.
     */
    private void sendSmsTo(String phone)
    {
        LinearLayout container=new LinearLayout(this);
        container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final AppCompatEditText etMessage= new AppCompatEditText(this);
        try
        {
            MobileApplication.getInstance().setCursorColor(etMessage, getResources().getColor(R.color.cursorColor));
        }catch (Exception e){e.printStackTrace();}

        container.addView(etMessage);
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 30, 0, 30);
        etMessage.setPadding(30, 20, 30, 20);
        etMessage.setLayoutParams(lp);
        etMessage.setHint(getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_update_message_hint")));
        etMessage.setTextColor(getResources().getColor(R.color.textColor));

        etMessage.setHint(getString(ClientSingleton.getClassSingleton().getStringResourceId("typeinYourMessage")));

        AlertDialog dialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(ClientSingleton.getClassSingleton().getStringResourceId("send_sms_message")))
                .setView(container)
                .setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("send_sms")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        sendsms(etMessage.getText().toString(), phone);
                    }
                })
                .setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_change_name_no")), null)
                .create();


        dialog.setOnShowListener( new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                Button negativeButton = ( (AlertDialog) dialog ).getButton(DialogInterface.BUTTON_NEGATIVE);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                int margin = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                layoutParams.setMargins(margin, 0, margin, 0);
                negativeButton.setLayoutParams(layoutParams);
                negativeButton.setTextColor(ContextCompat.getColor(ContactProfileViewerActivity.this, R.color.item_title));
            }
        });
        dialog.show();
    }

    /**
     * Shown for sendSms; it sends nothing and offers only a dismiss button, and tapping outside
     * does not close it.
     */
    private void showMobileSmsInfo(String phone)
    {
        String msg = getString(ClientSingleton.getClassSingleton().getStringResourceId("mobile_sms_"));

        AlertDialog d = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_title1")))
                .setMessage(msg)
                .setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_change_name_no")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {

                    }
                })
                .create();
        d.setCanceledOnTouchOutside(false);
        d.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                Button negativeButton = ( (AlertDialog) dialog ).getButton(DialogInterface.BUTTON_NEGATIVE);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                int margin = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                layoutParams.setMargins(margin, 0, margin, 0);
                negativeButton.setLayoutParams(layoutParams);
                negativeButton.setTextColor(ContextCompat.getColor(ContactProfileViewerActivity.this, R.color.item_title));
            }
        });
        d.show();
    }

    /**
     * Empty text is dropped. The SMS goes out through the contact's SessionInfo; with no session
     * nothing is sent and no message is shown, and errors are only printed.
     */
    private void sendsms(String value, String phone)
    {
        if(value.length() > 0)
        {
            try {

                final SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getSessionInfo(contactInfo);
                if(sessionInfo != null)
                    AudioCaller.sendSMS(ContactProfileViewerActivity.this, sessionInfo, phone, value);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks for the contact in the device address book through its phone-typed custom details; the
     * first number for which getContactKeys returns keys wins. keys[0] is the lookup key and
     * keys[1] must parse as a long id; together they form the lookup URI opened in the system
     * editor. With no match the insert screen opens instead. Either way the activity closes 100 ms
     * later.
     */
    private void profileEdit()
    {
        List<ContactInfo.Detail> mContactDetails = contactInfo.getCustomDetails();
        List<String> numbers = new ArrayList<>();

        for(ContactInfo.Detail detail : mContactDetails)
        {
            String label = detail.getLabel();
            ClientSingleton.toLog(this.getClass().getSimpleName(), "label=" + label + " detail.getValue()=" + detail.getValue());
            // Only details whose label matches a phone type are collected; other custom details
            // play no part in the lookup.
            String ct = TypeConstantsIT.contains(label,  TypeConstantsIT.CONTACT_TYPES);
            if(ct != null)
            {
                numbers.add(detail.getValue().toString());
            }
        }

        String[] keys = null;

        if(!numbers.isEmpty())
        {
            for(String number : numbers)
            {
                keys = ContactBookPhones.getContactKeys(number);
                ClientSingleton.toLog(this.getClass().getSimpleName(), "phone=" + number + " keys=" + keys);
                if(keys != null)
                    break;
            }

            if(keys != null)
            {
                String mCurrentLookupKey = keys[0];
                long mCurrentId = Long.parseLong(keys[1]);

                Uri mSelectedContactUri = ContactsContract.Contacts.getLookupUri(mCurrentId, mCurrentLookupKey);
                ClientSingleton.toLog(this.getClass().getSimpleName(), "mCurrentLookupKey=" + mCurrentLookupKey +" mCurrentId=" + mCurrentId);

                ClientSingleton.toLog(this.getClass().getSimpleName(), "mSelectedContactUri=" + mSelectedContactUri);

                Intent intent = new Intent(Intent.ACTION_EDIT);
                intent.setDataAndType(mSelectedContactUri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                startActivity(intent);

                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    public void run() {
                        ContactProfileViewerActivity.this.finish();
                    }
                }, 100);
            }
        }

        if(keys == null)
        {
            Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
            intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
            intent.putExtra(ContactsContract.Intents.Insert.NAME, contactInfo.toString());

            ArrayList<ContentValues> data = new ArrayList<ContentValues>();
            ContentValues row = new ContentValues();
            row.put("_id", ClientSingleton.getClassSingleton().getUserID(contactInfo));
            data.add(row);

            intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA,data);

            if(!mContactDetails.isEmpty())
            {
                for(ContactInfo.Detail detail : mContactDetails)
                {
                    String label = detail.getLabel();
                    ClientSingleton.toLog(this.getClass().getSimpleName(), "label=" + label + " detail.getValue()=" + detail.getValue());
                    String ct = TypeConstantsIT.contains(label,  TypeConstantsIT.CONTACT_TYPES);
                    if(ct != null)
                    {
                        int type = ContactBookPhones.getType(label);

                        // A value containing '@' is passed as an email, anything else as a phone,
                        // each with the type ContactBookPhones.getType derives from the label. The
                        // data row above carries only the user id under _id.
                        if(detail.toString().contains("@"))
                        {
                            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, detail.toString())
                                    .putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, type);
                        }
                        else
                        {
                            intent.putExtra(ContactsContract.Intents.Insert.PHONE, detail.toString())
                                    .putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, type);
                        }
                    }
                }
            }

            startActivity(intent);

            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                public void run() {
                    ContactProfileViewerActivity.this.finish();
                }
            }, 100);
        }
    }

    /**
     * Builds one horizontal row per per-language user info detail and appends it to R.id.container
     * on the UI thread: a fixed-width label cell (profile_line_height wide, 18 sp, centered) and a
     * value cell that takes the remaining width. Each row's tag holds its value text. Without
     * details the container is hidden.
     */
    private void initLabels()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                findViewById(R.id.llNumber).setVisibility(View.GONE);

                int width = getResources().getDimensionPixelSize(R.dimen.profile_line_height);
                int height = getResources().getDimensionPixelSize(R.dimen.reg1_black_line);

                if(contactInfo.getUserInfoDetails(getString(ClientSingleton.getClassSingleton().getStringResourceId("device_lang"))) != null)
                {
                    List<ContactInfo.Detail> details = contactInfo.getUserInfoDetails(getString(ClientSingleton.getClassSingleton().getStringResourceId("device_lang")));
                    if(details != null)
                    {
                        for(ContactInfo.Detail detail : details)
                        {
                            String label = detail.getLabel();
                            String value = detail.getValue().toString();
                            ClientSingleton.toLog(this.getClass().getSimpleName(), "devs label=" + label + " detail.getValue()=" + value);
                            LinearLayout topColumn = new LinearLayout(ContactProfileViewerActivity.this);
                            // The reg1_black_line dimension is used as the minimum row height, and
                            // profile_line_height as the label cell's width.
                            topColumn.setMinimumHeight(height);
                            TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                            lp.setMargins(0, 0, 15, 5);

                            topColumn.setLayoutParams(lp);
                            topColumn.setOrientation(LinearLayout.HORIZONTAL);

                            try {
                                EmojiTextView labelView = new EmojiTextView(ContactProfileViewerActivity.this);
                                TableRow.LayoutParams labelParams = new TableRow.LayoutParams(width, TableRow.LayoutParams.MATCH_PARENT);

                                labelView.setLayoutParams(labelParams);

                                labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                                labelView.setGravity(Gravity.CENTER);
                                // labels like "U+1F4DE" are shown as the emoji with that code point
                                if (label.startsWith("U+"))
                                {
                                    label = label.replace("U+", "");
                                    // Four hex digits map to a single UTF-16 char, as "2764" gives
                                    // the one char U+2764; longer code points go through
                                    // getSurrogatePair.
                                    String x = label.length() == 4 ? StringEscapeUtils.unescapeJava("\\u" + label) : getSurrogatePair(label);
                                    labelView.setText(x);
                                } else
                                    labelView.setText(label);

                                topColumn.addView(labelView);
                            }
                            catch (Exception e){}

                            // A failure while building the label cell drops only that cell; the
                            // value cell below is still added to the row.
                            TableRow.LayoutParams valueParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT, 1);
                            TextView valueView = new TextView(ContactProfileViewerActivity.this);
                            valueView.setPadding(0, 0, 30, 0);
                            valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            valueView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                            valueView.setLayoutParams(valueParams);
                            valueView.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                            valueView.setSingleLine(false);

                            // Values that look like web addresses become an underlined link; all
                            // others are plain text.
                            if(isLink(value))
                            {
                                setTextViewHTML(valueView, value);
                            }
                            else
                            {
                                valueView.setText(value);
                            }
                            topColumn.addView(valueView);
                            topColumn.setClickable(true);
                            topColumn.setFocusable(true);
                            topColumn.setTag(value);

                            ((LinearLayout)findViewById(R.id.container)).addView(topColumn);
                        }
                    }
                }
                else
                {
                    findViewById(R.id.container).setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * Splits a code point above U+FFFF into its high and low UTF-16 surrogates. Example "1F4DE":
     * 0x1F4DE - 0x10000 = 0xF4DE; 0xF4DE / 0x400 = 0x3D, plus 0xD800 gives 0xD83D; 0xF4DE % 0x400
     * = 0xDE, plus 0xDC00 gives 0xDCDE; the two escapes are unescaped into a two-char string.
     * Input that is not hex is printed and the result stays empty.
     */
    private String getSurrogatePair(String x)
    {
        x = x.trim();
        String charStr = "";
        try
        {
            double h = Math.floor((Long.parseLong(x, 16) - 0x10000) / 0x400) + 0xD800;
            double l = (Long.parseLong(x, 16) - 0x10000) % 0x400 + 0xDC00;
            charStr = StringEscapeUtils.unescapeJava("\\u" + Long.toHexString((int) h).toUpperCase()) + StringEscapeUtils.unescapeJava("\\u" + Long.toHexString((int) l).toUpperCase());
        }
        catch (Exception e){e.printStackTrace();}
        return charStr;
    }

    private boolean isLink(String value)
    {
        return !value.startsWith(ClientSingleton.LOCATION_PREFIX) && (value.indexOf("http://") != -1 || value.indexOf("https://") != -1 || value.indexOf("www.") != -1);
    }

    protected void setTextViewHTML(TextView text, String html)
    {
        CharSequence sequence = Html.fromHtml("<a href='" + TextUtils.htmlEncode(html.contains("://") ? html : "http://" + html) + "'><u>" + TextUtils.htmlEncode(html) + "</u></a>");
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);

        for(URLSpan span : strBuilder.getSpans(0, sequence.length(), URLSpan.class))
        {
            MobileApplication.toLog(toString(), "span=" + span);
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Adds a ClickableSpan over the URLSpan's exact range with the same flags; its click only
     * writes a log line, and the URLSpan itself stays in the text.
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
    {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                MobileApplication.toLog(toString(), "cklick");
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
    }

    /**
     * Unlike onSendSms, this path only shows the mobile SMS notice and sends nothing.
     */
    @Override
    public void sendSms(String phone)
    {
        showMobileSmsInfo(phone);
    }

    @Override
    public void makeAudioCall(Object contact)
    {
        makeCall(contact, false);
    }

    /**
     * Result codes: 21 for any video call, 25 for a plain phone string, 22 for a ContactInfo;
     * contactId carries the phone or the contact's user id. Any other object type with isVideo
     * false sets no result, and the activity finishes in every case.
     */
    private void makeCall(Object contact, boolean isVideo)
    {
        Intent intent = new Intent();
        if(isVideo)
        {
            if(contact instanceof ContactInfo)
                intent.putExtra("contactId", ((ContactInfo) contact).getUserID());
            else
                intent.putExtra("contactId", contact.toString());
            setResult(21, intent);
        }
        else if(contact instanceof String)
        {
            intent.putExtra("contactId", (String) contact);
            setResult(25, intent);
        }
        else if(contact instanceof ContactInfo)
        {
            intent.putExtra("contactId", ((ContactInfo) contact).getUserID());
            setResult(22, intent);
        }
        finish();
    }

    @Override
    public void makeVideoCall(Object contact)
    {
        makeCall(contact, true);
    }

    @Override
    public void makeCall(String phone)
    {

    }
}
