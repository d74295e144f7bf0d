/*
 * Shows one contact's profile, taken from the application's shared parcel object, and fills the
 * header, detail lists, activity history and avatar. Most user actions end the screen with a
 * result code and a "contactId" extra, so the caller acts on them. onCreate reads the contact and
 * intent flags, then runs init, initFab and setInfo. The toolbar menu is built later in
 * onCreateOptionsMenu, which stores the Menu that setShareMenuItem and setFavoriteItemBitmap rely
 * on. The history request and the debounced avatar stream share one CompositeDisposable, which
 * onDestroy disposes along with the broadcast receiver.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.emoji.widget.EmojiTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringEscapeUtils;

import smile.android.api.activity.PermissionRequestCallback;
import smile.android.api.client.IntentConstants;
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.contactdetails.DetailValue;
import smile.android.api.util.contactdetails.TypeConstantsRT;
import smile.android.api.util.diffutils.MyPairPlus;
import smile.android.api.util.files.FileLocation;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.menu.MenuItemValue;
import smile.android.api.util.menu.MyMenu;
import smile.android.api.util.menu.MyMenuItem;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.android.api.util.threadpool.eventexecutor.EventThreadPoolManager;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.email.EmailReplyActivity;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.CallInterface;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.ProfileDetailAdapter;
import smile.ringotel.it.fragments.fragment_contacts.sendcontact.SendContactActivity;

/**
 * На этом экране отображается контактная информация выбранного контакта.
 */

public class RingoContactProfileViewerActivity extends ServicesContact implements View.OnClickListener, CallInterface, PermissionRequestCallback {
    /**
     * Set once in onCreate by comparing the contact's user ID with the connected user's ID. It
     * hides the history list, the favourite, share and delete items, and sets the "my_profile"
     * title.
     */
    private boolean isMyProfile;
    private ImageCache imageCache;
    private MyImageView imageViewAvatar;
    private FloatingActionButton fab;
    private File pictureImagePath;
    private CompositeDisposable disposable;
    private PublishSubject<Boolean> publishSubject;
    private StatusBroadcastReceiver statusBroadcastReceiver;
    private ProfileDetailAdapter profileDataAdapter;
    private Menu currentMenu;
    private MyMenu addContact;
    private AppBarLayout appBarLayout;
    /**
     * Stays -1 until the ogl listener has measured the app bar. These sizes go to getProfileAvatar
     * as the target size of the avatar bitmap.
     */
    private int appWidth = -1;
    private int appHeight = -1;
    public Hashtable<String, List> contacts = new Hashtable<String, List>();
    public Hashtable<String, List> addresses = new Hashtable<String, List>();
    private MyMenu adShareContact;
    /**
     * Read from the intent with a default of true. When false, initFab hides the floating button
     * whatever the mode.
     */
    private boolean withDownLoad;
    /**
     * Read from the intent. It selects the empty menu, hides the history list, and makes the
     * floating button send this contact instead of creating or editing it.
     */
    private boolean isImportViewMode = false;

    /**
     * Получение размера панели приложения и загрузка аватара
     */
    private final ViewTreeObserver.OnGlobalLayoutListener ogl = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            appWidth = appBarLayout.getWidth();
            appHeight = appBarLayout.getHeight();
            // The listener removes itself so this measurement and avatar load happen once. Later
            // reloads come from image broadcasts and updateProfile.
            appBarLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            loadAvatar();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_viewer_contactinfo_activity);
        // Both flags must be read before inflateMenu, initFab and onCreateOptionsMenu, because
        // those methods branch on them.
        isImportViewMode = getIntent().getBooleanExtra("isImportViewMode", false);
        withDownLoad = getIntent().getBooleanExtra("withDownLoad", true);
        inflateMenu();

        // The caller must store the contact in the shared parcel object before starting this
        // screen. A null value takes the else branch, which cancels and finishes.
        contactInfo = (ContactInfo) MobileApplication.getInstance().getObjectParsel();
        if (contactInfo != null) {
            systemBarBackgroundsColor = ClientSingleton.getClassSingleton().getColorResourceId("profileTabColor");
            super.setStatusBarColor(true);
            imageCache = MobileApplication.getInstance().getImageCache();
            imageViewAvatar = (MyImageView) findViewById(R.id.ivProfileAvatar);
            appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
            // This is registered before the first layout so ogl sees the measured app bar size.
            appBarLayout.getViewTreeObserver().addOnGlobalLayoutListener(ogl);
            String userId = ClientSingleton.getClassSingleton().getClientConnector().getUserId();
            // Calls equals on the value from getUserID(contactInfo), and the result controls which
            // menu items, history and title are shown.
            isMyProfile = ClientSingleton.getClassSingleton().getUserID(contactInfo).equals(userId);

            IntentFilter filter = new IntentFilter(IntentConstants.CONTACT_IMAGE_LOAD);
            filter.addAction(IntentConstants.CONTACT_IMAGE_CHANGED);
            statusBroadcastReceiver = new StatusBroadcastReceiver();
            // From Android 13 registerReceiver takes an export flag. On those versions the
            // receiver is registered as exported, and older versions use the two-argument call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(statusBroadcastReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(statusBroadcastReceiver, filter);
            }
            ClientSingleton.toLog(this.getClass().getSimpleName(), "contactInfo " + contactInfo.toString() +
                    " isMyProfile=" + isMyProfile + "\ncontactInfo.getUserID= " + ClientSingleton.getClassSingleton().getUserID(contactInfo) +
                    "\ncontactInfo.getName= " + contactInfo.getName() + "\ncontactInfo.hasAvatar= " + contactInfo.hasAvatar() + "\ncontactInfo.hashCode()=" + contactInfo.hashCode() +
                    "  state=" + contactInfo.getState() + " status=" + MobileApplication.getContactStatus(contactInfo) +
                    "\nisMemberOfList=" + ClientSingleton.getClassSingleton().isMemberOfList(contactInfo) +
                    "\ncontactInfo.getNumber()=" + contactInfo.getNumber() + "\ncontactInfo.getPhoneNumbers()=" + contactInfo.getPhoneNumbers() +
                    "\ncontactInfo.canReceiveCalls()=" + contactInfo.canReceiveCalls() + "\ncontactInfo.getPrimaryPhoneNumber()=" + contactInfo.getPrimaryPhoneNumber() +
                    "\ncontactInfo.isAdmin()=" + contactInfo.isAdmin() + "\ncontactInfo.getGlobalId()=" + contactInfo.getGlobalId() +
                    " contactInfo.getLocalId()=" + contactInfo.getLocalId() + "\n isImportViewMode=" + isImportViewMode);
            // init runs before setInfo and starts the history load. initFab needs imageCache,
            // which is assigned above.
            init();
            initFab();
            // An empty list is passed here. The body of setInfo shown below never reads its
            // argument.
            setInfo(new ArrayList<MyPairPlus<String, String, Integer>>());
            setPermissionRequestCallback(this);
        } else {
            ClientSingleton.toLog(this.getClass().getSimpleName(), "contactInfo " + contactInfo);
            // RESULT_CANCELED tells the caller that no contact was shown and no action was taken.
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /*
    Заполнение экрана данными контакта
    */
    @Override
    public void setInfo(ArrayList<MyPairPlus<String, String, Integer>> info) {
        // An empty name hides the tags row. A null name does not equal "", so it takes the visible
        // branch and calls setTags.
        if (("").equals(contactInfo.getName())) {
            findViewById(R.id.llTags).setVisibility(View.GONE);
        } else {
            findViewById(R.id.llTags).setVisibility(View.VISIBLE);
            if (!(findViewById(R.id.llUserName).getVisibility() == View.VISIBLE)) {
                findViewById(R.id.llUserName).setVisibility(View.VISIBLE);
            }
            setTags();
        }

        ((TextView) findViewById(R.id.tvUserName)).setText(contactInfo.toString());
        // The "extension" property wins when present, and "ext" is only used when it is null. When
        // both are null the whole extension row is hidden.
        Optional<String> containerExt = Optional.ofNullable(Optional.ofNullable((String) contactInfo.getProperty("extension"))
                .orElse((String) contactInfo.getProperty("ext")));
        if (containerExt.isPresent()) {
            ((TextView) findViewById(R.id.tvExtension)).setText(containerExt.get());
        } else {
            findViewById(R.id.llExtension).setVisibility(View.GONE);
        }

        List<DetailValue> userDetails = TypeConstantsRT.getDetails(contactInfo.getUserDetails(), contactInfo);
        userDetails.forEach(detailValue -> Log.e(this.getClass().getSimpleName(), "detailValue users  key = " + detailValue.getKey() +
                " label = " + detailValue.getLabel() + " value = " + detailValue.getValue()));

        // The list returned by the connector is changed in place by the add below. If the contact
        // has no links but has a "page" property, one entry is built from it, using "serviceid" as
        // the title.
        List pages = ClientSingleton.getClassSingleton().getClientConnector().getContactLinks(contactInfo);
        if (pages.isEmpty() && contactInfo.getProperty("page") != null) {
            Map item = new HashMap<>();
            item.put("title", contactInfo.getProperty("serviceid"));
            item.put("url", contactInfo.getProperty("page"));
            pages.add(item);
        }

        // Each link is inserted at index 0, so links come before all ordinary details and appear
        // in reverse order. For example, pages [A, B] become [B, A, detail1, ...].
        for (int i = 0; i < pages.size(); i++) {
            Map item = (Map) pages.get(i);
            DetailValue value = new DetailValue((String) item.get("title"));
            value.setValue((String) item.get("url"));
            // Every page entry gets detail type LINK_DETAIL so that ProfileDetailAdapter can tell it
            // apart from the ordinary details.
            value.setDetailType(ProfileDetailAdapter.LINK_DETAIL);
            if (userDetails == null)
                userDetails = new ArrayList<>();
            userDetails.add(0, value);
        }

        RecyclerView recyclerView = findViewById(R.id.listUserDetail);
        // When neither links nor user details exist, the list is hidden and no adapter is created.
        if (userDetails.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            ProfileDetailAdapter profileDetailAdapter = new ProfileDetailAdapter(this, userDetails, contactInfo);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(profileDetailAdapter);
        }

        List<DetailValue> customDetails = TypeConstantsRT.getDetails(contactInfo.getCustomDetails(), contactInfo);
        recyclerView = findViewById(R.id.detailList);
        if (customDetails.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            // This adapter is kept in a field, unlike the user-details adapter above, so onResume
            // can ask it to rebind.
            profileDataAdapter = new ProfileDetailAdapter(this, customDetails, contactInfo);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(profileDataAdapter);
        }

        // The "About" custom detail fills the note only when its value is non-null and non-empty.
        // Otherwise tvNote keeps whatever text it already has.
        ContactInfo.Detail userAbout = contactInfo.getCustomDetail("About");
        TextView tvNote = findViewById(R.id.tvNote);
        if (userAbout != null && userAbout.getValue() != null && !userAbout.getValue().toString().isEmpty()) {
            tvNote.setText(userAbout.getValue().toString());
        }
    }

    /**
     * Makes the toolbar the action bar with an up arrow and no title, and tints the overflow icon
     * with toolbarTitleColor. It is called from onCreate, initFab and the favourite toggle.
     */
    private void inflateMenu() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.getOverflowIcon().setColorFilter(ContextCompat.getColor(this, R.color.toolbarTitleColor), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Keeps the Menu in currentMenu because setShareMenuItem and setFavoriteItemBitmap look items
     * up there, so they only work after this has run. New or imported contacts get the empty menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        currentMenu = menu;
        if (isNewContact() || isImportViewMode) {
            getMenuInflater().inflate(R.menu.empty_menu, currentMenu);
        } else {
            getMenuInflater().inflate(R.menu.profile_menu, currentMenu);
            MenuItem item = currentMenu.findItem(R.id.action_favorite);
            // && binds tighter than ||, so this reads as isMyProfile || (speed dial && not custom
            // speed dial). For example, a non-custom speed-dial contact loses the favourite item.
            if (isMyProfile || contactInfo.isSpeedDial() && !contactInfo.isCustomSpeedDial()) {
                item.setVisible(false);
            }
            // Edit is hidden for contacts that are members of the list, unless the profile is the
            // user's own.
            if (!isMyProfile && ClientSingleton.getClassSingleton().isMemberOfList(contactInfo)) {
                currentMenu.findItem(R.id.action_edit).setVisible(false);
            }
            setShareMenuItem();
            // Uses the same test as the favourite item. When delete is hidden, the favourite icon
            // is not set either, since that item is hidden too.
            if (isMyProfile || (contactInfo.isSpeedDial() && !contactInfo.isCustomSpeedDial())) {
                currentMenu.findItem(R.id.action_delete).setVisible(false);
            } else {
                setFavoriteItemBitmap();
            }
        }
        return true;
    }

    /**
     * Reacts to broadcasts about this contact. A status change whose contactId matches opens the
     * editor, and an image load or change whose contactId matches reloads the avatar.
     */
    class StatusBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (IntentConstants.CONTACT_STATUS_CHANGED.equals(action)) {
                setShareMenuItem();
                String userId = intent.getStringExtra("contactId");
                if (userId != null && contactInfo.getUserID().equals(userId)) {
                    // Unregisters here and clears the field so onDestroy skips its own unregister.
                    // Unregistering the same receiver twice throws IllegalArgumentException.
                    unregisterReceiver(statusBroadcastReceiver);
                    statusBroadcastReceiver = null;
                    // The no-argument Handler binds to the main looper, where onReceive runs for
                    // this registration. It opens the editor after 200 ms, with the contact placed
                    // back in the shared parcel object.
                    new Handler().postDelayed(() -> {
                        ClientSingleton.getClassSingleton().setObjectParsel(contactInfo);
                        Intent intent1 = new Intent(RingoContactProfileViewerActivity.this, RingoContactProfileEditorActivity.class);
                        startActivityForResult(intent1, UPDATE_CONTACT_INFO);
                    }, 200);
                }
            } else if (IntentConstants.CONTACT_IMAGE_LOAD.equals(action) ||
                    IntentConstants.CONTACT_IMAGE_CHANGED.equals(action)) {
                String userId = intent.getStringExtra("contactId");
                // The match here uses ClientSingleton.getUserID(contactInfo), while the status
                // branch uses contactInfo.getUserID().
                if (userId != null && ClientSingleton.getClassSingleton().getUserID(contactInfo).equals(userId)) {
                    loadAvatar();
                }
            }
        }
    }

    /**
     * Sets the share item and the "shared" marker under the name. It needs currentMenu, so it can
     * only run after onCreateOptionsMenu.
     */
    private void setShareMenuItem() {
        MenuItem shareItem = currentMenu.findItem(R.id.action_share);
        // Share is hidden for the user's own profile and for list members. Everyone else gets the
        // share_grey icon.
        if (isMyProfile || ClientSingleton.getClassSingleton().isMemberOfList(contactInfo)) {
            shareItem.setVisible(false);
        } else {
            Bitmap bitmap = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("share_grey"));
            shareItem.setIcon(new BitmapDrawable(getResources(), bitmap));
        }

        shareItem = currentMenu.findItem(R.id.action_share);
        MyImageView sharedView = findViewById(R.id.ivShared);
        // A contact counts as shared when another user owns it. Then the links icon (chosen by
        // dark theme) and the lower-cased "share_shared" label are shown. Otherwise the label is
        // cleared and the icon hidden.
        if (isSharedContact(contactInfo)) {
            int resourceId = !ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("filter_links_dark") :
                    ClientSingleton.getClassSingleton().getRawResourceId("filter_links_dark_night");
            MobileApplication.setSvgToView(sharedView, resourceId);
            if (sharedView.getVisibility() != View.VISIBLE) {
                sharedView.setVisibility(View.VISIBLE);
            }
            String sharedType = getString(ClientSingleton.getClassSingleton().getStringResourceId("share_shared")).toLowerCase();
            ((TextView) findViewById(R.id.tvShared)).setText(sharedType);
        } else {
            ((TextView) findViewById(R.id.tvShared)).setText("");
            if (sharedView.getVisibility() != View.GONE) {
                sharedView.setVisibility(View.GONE);
            }
        }

        // The icon is set again here whether or not the item was hidden above.
        Bitmap bitmap = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("share_grey"));
        shareItem.setIcon(new BitmapDrawable(getResources(), bitmap));
    }

    /**
     * Decides whether "share with all users" is offered. It is true when the contact has no owner,
     * or when the current user owns it and the low four bits of the status are at least 4. For
     * example, status 0x14 gives 4 (true) and 0x13 gives 3 (false).
     */
    public boolean canShareContact(ContactInfo contactInfo) {
        ClientSingleton.toLog(this.getClass().getSimpleName(), "canShareContact contactInfo=" + contactInfo +
                " getOwnerId = " + contactInfo.getOwnerId() +
                " getUserID = " + ClientSingleton.getClassSingleton().getClientConnector().getUserId());
        return contactInfo.getOwnerId() == null || (contactInfo.getOwnerId().equals(ClientSingleton.getClassSingleton().getClientConnector().getUserId()) && (contactInfo.getStatus() & 0x0f) >= 4);
    }

    /**
     * True only when an owner is set and differs from the current user, so a contact without an
     * owner is never marked shared.
     */
    public boolean isSharedContact(ContactInfo contactInfo) {
        ClientSingleton.toLog(this.getClass().getSimpleName(), "isSharedContact contactInfo=" + contactInfo +
                " getOwnerId = " + contactInfo.getOwnerId() +
                " getUserID = " + ClientSingleton.getClassSingleton().getClientConnector().getUserId());
        return (contactInfo.getOwnerId() != null && !contactInfo.getOwnerId().equals(ClientSingleton.getClassSingleton().getClientConnector().getUserId()));
    }

    /**
     * Chooses the blue star for favourites and the plain star otherwise. onCreateOptionsMenu calls
     * it only when the favourite item can be visible.
     */
    private void setFavoriteItemBitmap() {
        MenuItem menuItem = currentMenu.findItem(R.id.action_favorite);
        int resourceId = contactInfo.isFavorite() ? ClientSingleton.getClassSingleton().getRawResourceId("profile_star_blue") :
                ClientSingleton.getClassSingleton().getRawResourceId("profile_star_off");
        Bitmap bitmap = imageCache.getSvgBitmap(resourceId, false);
        menuItem.setIcon(new BitmapDrawable(getResources(), bitmap));
    }

    @Override
    public void onResume() {
        // Rebinds the custom-details list each time the screen returns to the foreground. It is
        // skipped when that list was empty and no adapter was created.
        if (profileDataAdapter != null) {
            profileDataAdapter.notifyDataSetChanged();
        }
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Up navigation does not just finish. It returns result code 19 with the contact's
                // ID via makeAction.
                makeAction(19);
                break;

            case R.id.action_edit:
                // For a new contact, edit offers the create-or-add menu instead of the editor,
                // like the floating button does.
                if (isNewContact()) {
                    createOrAddContactMenu();
                } else {
                    requestEditor();
                }
                break;

            case R.id.action_share:
                shareContact();
                break;

            case R.id.action_delete:
                // The "no" button has an empty listener, so it only closes the dialog.
                AlertDialog deleteDialog = new AlertDialog.Builder(
                        this, R.style.AppCompatAlertDialogStyle)
                        .setTitle(ClientSingleton.APPLICATION_NAME)
                        .setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId("removeContactWarning")))
                        .setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("no")), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("yes")), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The progress bar appears at once. Deletion runs 200 ms later on
                                // the Timer's thread, and finish is posted to the main looper only
                                // when deleteContactInfo returns true.
                                setProgressBarVisibility(View.VISIBLE);
                                Timer timer = new Timer();
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        // Each Timer owns a thread, so the one-shot task cancels
                                        // and purges its own Timer to let that thread end.
                                        timer.cancel();
                                        timer.purge();
                                        if (deleteContactInfo()) {
                                            Handler handler = new Handler(Looper.getMainLooper());
                                            handler.post(() -> finish());
                                        }
                                    }
                                }, 200);
                            }
                        })
                        .create();
                deleteDialog.show();
                break;
            case R.id.action_favorite:
                try {
                    // Flips the favourite flag. If setFavorite throws, the flag is forced to false
                    // before the status update is sent.
                    contactInfo.setFavorite(!contactInfo.isFavorite());
                } catch (Exception e) {
                    ClientSingleton.toLog(getClass().getSimpleName(), "Error setFavorite : " + e.getMessage());
                    contactInfo.setFavorite(false);
                }
                inflateMenu();
                // Sends the contact's current status together with the new favourite flag, then
                // closes the screen with result code 19.
                SendRequest.updateContactStatus(contactInfo, contactInfo.getStatus());
                makeAction(19);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Ends the screen with the given result code and the contact's user ID under "contactId", so
     * the caller knows which contact it concerns.
     */
    private void makeAction(int result) {
        Intent intent = new Intent();
        intent.putExtra("contactId", ClientSingleton.getClassSingleton().getUserID(contactInfo));
        setResult(result, intent);
        finish();
    }

    /**
     * Puts the number, not a contact ID, under "contactId" and finishes with code 25. The caller
     * places the call.
     */
    @Override
    public void onContactCall(String number) {
        Intent intent = new Intent();
        intent.putExtra("contactId", number);
        setResult(25, intent);
        finish();
    }

    /**
     * Same as onContactCall, but with result code 21 for a video call.
     */
    @Override
    public void onContactVideoCall(String number) {
        Intent intent = new Intent();
        intent.putExtra("contactId", number);
        setResult(21, intent);
        finish();
    }

    /**
     * Returns result 24 for messaging. It tries the number as a user ID or extension, then as a
     * contact name. A match sends that contact's user ID. Otherwise the raw number is sent with
     * createSession=true.
     */
    @Override
    public void onSendSms(String number) {
        try {
            Intent intent = new Intent();
            Optional<ContactInfo> findContact = Optional.empty();
            try {
                findContact = ClientSingleton.getClassSingleton().getContactInfoByUserIdOrExt(number);
            } catch (Exception ignored) {
            }
            // Lookup failures are swallowed, so any error here just leaves contact null and falls
            // through to the raw-number path.
            ContactInfo contact = findContact.isPresent() ? findContact.get() : null;
            if (!findContact.isPresent()) {
                try {
                    contact = ClientSingleton.getClassSingleton().getContactByName(number);
                } catch (Exception ignored) {
                }
            }
            if (contact != null) {
                intent.putExtra("contactId", contact.getUserID());
            } else {
                intent.putExtra("contactId", number);
                intent.putExtra("createSession", true);
            }
            setResult(24, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // finish runs even if building the result threw. setResult is then never called, and the
        // caller gets the default RESULT_CANCELED.
        finish();
    }

    @Override
    public void sendSms(String contactId) {

    }

    /**
     * With channels enabled, the address goes to the in-app EmailReplyActivity. Otherwise a
     * mailto: ACTION_SENDTO chooser is opened with the encoded address.
     */
    @Override
    public void onSendEmail(String emailAdress) {
        if (ClientSingleton.getClassSingleton().isWithChannels()) {
            Intent intent = new Intent(this, EmailReplyActivity.class);
            intent.putExtra("emailAddress", emailAdress);
            startActivity(intent);
        } else {
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:" + Uri.encode(emailAdress)));
            startActivity(Intent.createChooser(emailIntent,
                    getString(ClientSingleton.getClassSingleton().getStringResourceId("send_email_via"))));
        }
    }

    /**
     * Returns result 25 like onContactCall, and also sends isLongClick and title so the caller can
     * tell how the call was started.
     */
    @Override
    public void makeAudioCall(String number, boolean isLongClick, String title) {
        Intent intent = new Intent();
        intent.putExtra("contactId", number);
        intent.putExtra("isLongClick", isLongClick);
        intent.putExtra("title", title);
        setResult(25, intent);
        finish();
    }

    /**
     * The floating button is shown only when the contact is new or imported and withDownLoad is
     * true. For example, import mode with withDownLoad=false hides it.
     */
    private void initFab() {
        inflateMenu();
        fab = (FloatingActionButton) findViewById(R.id.fab);
        if ((!isNewContact() && !isImportViewMode) || !withDownLoad) {
            findViewById(R.id.fab).setVisibility(View.GONE);
        } else {
            // Import mode takes precedence, so an imported contact that is also new gets the queue
            // icon, not the plus icon.
            Bitmap bitmap = (isImportViewMode) ? imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_queue")) :
                    (isNewContact()) ? imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_plus_white")) :
                            imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("profile_fab_edit"));
            fab.setImageBitmap(bitmap);
            fab.setOnClickListener(this);
            fab.show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(getClass().getName(), "back button pressed keyCode=" + keyCode);
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Keeps the soft keyboard hidden and registers the progress bar used by delete and create. It
     * also starts the history load unless this is the user's own or an imported profile.
     */
    private void init() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setProgressBar((RelativeLayout) findViewById(R.id.progressBar));
        if (isMyProfile || isImportViewMode) {
            findViewById(R.id.llHistoryList).setVisibility(View.GONE);
            if (!isImportViewMode) {
                ((TextView) findViewById(R.id.tvTitle)).setText(ClientSingleton.getClassSingleton().getStringResourceId("my_profile"));
            }
        } else {
            loadActivities();
        }
    }

    /**
     * Fetches the contact's activities on the client scheduler, swallowing any error. The history
     * adapter is then built on the main thread whether or not the fetch succeeded.
     */
    private void loadActivities() {
        if (disposable == null) {
            disposable = new CompositeDisposable();
        }
        disposable.add(Observable.just(true)
                .observeOn(ClientSingleton.getClassSingleton().getMyScheduler())
                .doOnNext(aBoolean -> {
                    try {
                        ClientSingleton.getClassSingleton().getClientConnector().getActivities(contactInfo);
                    } catch (Exception e) {
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    CallHistoryWithActivityItemAdapter itemAdapter = new CallHistoryWithActivityItemAdapter(contactInfo);
                    RecyclerView listView = findViewById(R.id.historyList);
                    listView.setItemViewCacheSize(40);
                    // Nested scrolling is off so the history scrolls with the surrounding layout.
                    // The 40-view cache avoids rebinding rows while scrolling.
                    listView.setNestedScrollingEnabled(false);
                    listView.setLayoutManager(new LinearLayoutManager(this));
                    listView.setAdapter(itemAdapter);
                }));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fab) {
            // In import mode the contact is sent as a one-item list, and the screen closes after
            // 200 ms.
            if (isImportViewMode) {
                List<ContactInfo> contactInfoList = new ArrayList<>();
                contactInfoList.add(this.contactInfo);
                SendRequest.sendContacts(this, contactInfoList);
                new Handler().postDelayed(() -> finish(), 200);
            } else if (isNewContact()) {
                createOrAddContactMenu();
            } else {
                requestEditor();
            }
        }
    }

    /**
     * Offers two choices. Index 0 creates the contact and opens the editor, and any other index
     * calls requestContactsList. The work runs on a pool thread, and the menu closes at once.
     */
    private void createOrAddContactMenu() {
        String menuTitle = getString(ClientSingleton.getClassSingleton().getStringResourceId("phone_number"));
        String itemTitle = contactInfo.toString();
        List<MenuItemValue> items = Arrays.asList(new MenuItemValue[]{
                new MenuItemValue(getString(ClientSingleton.getClassSingleton().getStringResourceId("contact_info_create"))),
                new MenuItemValue(getString(ClientSingleton.getClassSingleton().getStringResourceId("contact_info_add")))
        });
        addContact = MyMenu.getInstance(this)
                .setMenuTitleLabel(new MenuItemValue(menuTitle, itemTitle))
                .setItemTitles(items)
                .setItemType(MyMenuItem.MENU_ITEM_WITHOUT_BORDER)
                .setOnItemClickListener(v -> {
                    MenuItemValue value = (MenuItemValue) v.getTag();
                    ThreadPoolManager.getInstance().execute(() -> {
                        if (value.getIndex() == 0) {
                            createContactInfo();
                        } else {
                            requestContactsList();
                        }
                    });
                    addContact.dismiss();
                })
                .build(true);
        try {
            // Errors from show are swallowed, so no menu appears and nothing else happens.
            addContact.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Reloads the contact from the shared parcel object, refills the details, reloads the avatar
     * and resets the floating button icon. The icon is plus for a new contact and edit otherwise.
     */
    @Override
    public void updateProfile() {
        contactInfo = (ContactInfo) MobileApplication.getInstance().getObjectParsel();
        MobileApplication.toLog(this.getClass().getSimpleName(), "onActivityResult updateProfile contactInfo =" + contactInfo);
        setInfo(new ArrayList<MyPairPlus<String, String, Integer>>());
        loadAvatar();
        Bitmap bitmap = isNewContact() ? imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_plus_white")) :
                imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("profile_fab_edit"));
        fab.setImageBitmap(bitmap);
    }

    /**
     * Creates the avatar stream on first use, then pushes a tick into it. Loading is debounced, so
     * several calls close together cause one load.
     */
    private void loadAvatar() {
        if (publishSubject == null) {
            initAvatarObserver();
        }
        MobileApplication.toLog(this.getClass().getSimpleName(), "loadAvatar contactInfo.hasAvatar() =" + contactInfo.hasAvatar());
        publishSubject.onNext(true);
    }

    private void initAvatarObserver() {
        // A CompositeDisposable is created here only if loadActivities has not created one yet, so
        // both share the same field. onDestroy disposes everything this field holds.
        if (disposable == null) {
            disposable = new CompositeDisposable();
        }
        publishSubject = PublishSubject.create();
        // Debounce waits 500 ms after the last tick. For example, ticks at 0 ms and 300 ms cause
        // one load at about 800 ms. The flatMap then runs on the client scheduler's thread.
        disposable.add(publishSubject
                .debounce(500, TimeUnit.MILLISECONDS, ClientSingleton.getClassSingleton().getMyScheduler())
                .flatMap(value -> {
                    MobileApplication.toLog(this.getClass().getSimpleName(), "SetCurrentAvatar contactInfo.hasAvatar()=" + contactInfo.hasAvatar());
                    Bitmap bitmap = null;
                    // Only contacts with an avatar hit the connector. The file path is kept in
                    // pictureImagePath, which shareContactInfoVCF later checks to decide whether
                    // to attach the picture.
                    if (contactInfo.hasAvatar()) {
                        try {
                            pictureImagePath = ClientSingleton.getClassSingleton().getClientConnector().getAvatar(contactInfo);
                            MobileApplication.toLog(this.getClass().getSimpleName(), "SetCurrentAvatar pictureImagePath=" + pictureImagePath);
                            ImageCache imageCache = MobileApplication.getInstance().getImageCache();
                            // The bitmap is fitted to the app bar size measured by ogl. Any
                            // failure leaves bitmap null, and the default "profile_ava" image is
                            // used instead.
                            bitmap = imageCache.getProfileAvatar(pictureImagePath, appWidth, appHeight);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    MobileApplication.toLog(this.getClass().getSimpleName(), "SetCurrentAvatar bitmap 1=" + bitmap);
                    if (bitmap == null) {
                        bitmap = MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("profile_ava"));
                    }
                    MobileApplication.toLog(this.getClass().getSimpleName(), "SetCurrentAvatar bitmap 2=" + bitmap);
                    if (bitmap != null) {
                        return Observable.just(bitmap);
                    } else {
                        // When even the default image is missing, the view is cleared and nothing
                        // is emitted, so the subscriber below does not run.
                        imageViewAvatar.setImageBitmap(null);
                        return Observable.empty();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    imageViewAvatar.setImageBitmap(result);
                    imageViewAvatar.invalidate();
                }));
    }

    /**
     * Adds one row to the container for each user info detail in the device language. Each row has
     * a fixed-width key cell (profile_line_height) and a weighted value cell. Link values become
     * tappable. A null list hides the container.
     */
    private void initLabels() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int need_charheight = getResources().getDimensionPixelSize(R.dimen.profile_line_height);
                int reg1_black_line = getResources().getDimensionPixelSize(R.dimen.reg1_black_line);
                int container_width = need_charheight;
                List<ContactInfo.Detail> infoDetails = contactInfo.getUserInfoDetails(getString(ClientSingleton.getClassSingleton().getStringResourceId("device_lang")));
                if (infoDetails != null) {
                    for (ContactInfo.Detail detail : infoDetails) {
                        String label = detail.getLabel();
                        String value = detail.getValue().toString();
                        LinearLayout personalInfoField = new LinearLayout(RingoContactProfileViewerActivity.this);
                        personalInfoField.setMinimumHeight(reg1_black_line);
                        TableRow.LayoutParams layoutPrams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutPrams.setMargins(0, 0, 15, 5);
                        personalInfoField.setLayoutParams(layoutPrams);
                        personalInfoField.setOrientation(LinearLayout.HORIZONTAL);
                        EmojiTextView keyView = new EmojiTextView(RingoContactProfileViewerActivity.this);
                        keyView.setLayoutParams(new TableRow.LayoutParams(container_width, ViewGroup.LayoutParams.MATCH_PARENT));
                        keyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        keyView.setGravity(Gravity.CENTER);
                        // Метка вида "U+XXXX" превращается в символ эмодзи
                        if (label.startsWith("U+")) {
                            String emoji = label.replace("U+", "");
                            if (emoji.length() == 4) {
                                emoji = StringEscapeUtils.unescapeJava("\\u" + emoji);
                            } else {
                                emoji = getSurrogatePair(emoji);
                            }
                            keyView.setText(emoji);
                        } else {
                            keyView.setText(label);
                        }
                        personalInfoField.addView(keyView);
                        TableRow.LayoutParams valueParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
                        TextView valueView = new TextView(RingoContactProfileViewerActivity.this);
                        valueView.setPadding(0, 0, 30, 0);
                        valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        valueView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        valueView.setLayoutParams(valueParams);
                        valueView.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                        valueView.setSingleLine(false);

                        if (isLink(value)) {
                            setTextViewHTML(valueView, value);
                        } else {
                            valueView.setText(value);
                        }
                        personalInfoField.addView(valueView);
                        personalInfoField.setClickable(true);
                        personalInfoField.setFocusable(true);
                        personalInfoField.setTag(value);
                        ViewGroup containerLayout = findViewById(R.id.container);
                        containerLayout.addView(personalInfoField);
                    }
                } else {
                    findViewById(R.id.container).setVisibility(View.GONE);
                }
            }
        });

    }

    // Кодовая точка вне BMP раскладывается на суррогатную пару UTF-16
    private String getSurrogatePair(String uCode) {
        // Uses the UTF-16 formula. For "1F600", 0x1F600 - 0x10000 = 0xF600. 0xF600 / 0x400 = 0x3D,
        // so the high unit is 0xD83D. 0xF600 % 0x400 = 0x200, so the low unit is 0xDE00. Text that
        // is not hex is caught and returns "".
        String result = "";
        uCode = uCode.trim();
        try {
            int first = (int) (Math.floor((Long.parseLong(uCode, 16) - 0x10000L) / 0x400L) + 0xD800);
            int second = (int) (((Long.parseLong(uCode, 16) - 0x10000L) % 0x400) + 0xDC00);
            result = StringEscapeUtils.unescapeJava("\\u" + Long.toHexString(first).toUpperCase());
            result += StringEscapeUtils.unescapeJava("\\u" + Long.toHexString(second).toUpperCase());
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return result;
    }

    private boolean isLink(String messageValue) {
        boolean containsLink = false;
        if (messageValue.startsWith(ClientSingleton.LOCATION_PREFIX)) {
            return containsLink;
        }

        int indexHttp = messageValue.indexOf("http://");
        int indexHttps = messageValue.indexOf("https://");
        int indexWww = messageValue.indexOf("www.");
        if (indexHttp != -1 || indexHttps != -1 || indexWww != -1) {
            containsLink = true;
        }
        return containsLink;
    }

    protected void setTextViewHTML(TextView text, String html) {
        java.lang.CharSequence htmlString = Html.fromHtml("<a href='" + (html.contains("://") ? html : "http://" + html) + "'><u>" + html + "</u></a>");
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(htmlString);
        int length = htmlString.length();
        URLSpan[] urls = strBuilder.getSpans(0, length, URLSpan.class);
        for (URLSpan span : urls) {
            MobileApplication.toLog(this.toString(), "span=" + span);
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
        // Without LinkMovementMethod the spans would be drawn but taps on them would not be
        // delivered.
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Lays a ClickableSpan over the same range and flags as the URLSpan, which stays in place. The
     * added span's onClick only logs.
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                MobileApplication.toLog(this.toString(), "cklick");
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
    }

    /**
     * Called on a pool thread from the create-or-add menu, so the progress bar is shown via
     * runOnUiThread. The display name becomes the stored name, and a status of 0 becomes 4, so
     * isNewContact turns false once the name is non-empty.
     */
    private void createContactInfo() {
        runOnUiThread(() -> {
            setProgressBarVisibility(View.VISIBLE);
        });
        contactInfo.setName(contactInfo.toString());
        if (contactInfo.getStatus() == 0) {
            contactInfo.setStatus(4);
        }
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                timer.purge();
                // setContactInfo(true) runs on the Timer thread 200 ms later. The editor opens
                // only if it returns true.
                if (RingoContactProfileViewerActivity.this.setContactInfo(true)) {
                    requestEditor();
                }
            }
        }, 200);
    }

    /**
     * A contact is new when its name is exactly "" or its status is 0. This test selects the empty
     * menu, the floating button icon and the create-or-add path.
     */
    private boolean isNewContact() {
        Log.e(this.getClass().getSimpleName(), "isNewContact()=" + (("".equals(contactInfo.getName()) || contactInfo.getStatus() == 0)));
        return "".equals(contactInfo.getName()) || contactInfo.getStatus() == 0;
    }

    @Override
    public void onDestroy() {
        // The field is null when the status branch of the receiver has already unregistered it,
        // which avoids a second unregister.
        if (statusBroadcastReceiver != null) {
            unregisterReceiver(statusBroadcastReceiver);
        }
        if (disposable != null) {
            // Disposing stops both the history load and the avatar stream. Clearing the fields
            // makes a later loadAvatar build a new subject and container.
            disposable.dispose();
            disposable.clear();
        }
        disposable = null;
        publishSubject = null;
        super.onDestroy();
    }

    /**
     * This and the following overrides have empty bodies, so calls reaching them do nothing on
     * this screen.
     */
    @Override
    public void getMobileCallLog() {

    }

    @Override
    public void makeVideoCall(Object parsel) {

    }

    @Override
    public void makeAudioCall(Object parsel) {

    }

    @Override
    public void makeCall(final String phoneNumber) {

    }

    /**
     * Builds the share menu. "All users" is offered only when canShareContact allows it, and the
     * other two choices are always present.
     */
    private void shareContact() {
        String shareAllUsersText = getString(ClientSingleton.getClassSingleton()
                .getStringResourceId("share_all_users"));
        String shareSelectedUsersText = getString(ClientSingleton.getClassSingleton()
                .getStringResourceId("share_selected_users"));
        String shareOtherAppsText = getString(ClientSingleton.getClassSingleton()
                .getStringResourceId("share_other_apps"));

        List<MenuItemValue> items = new ArrayList<>();
        if (canShareContact(contactInfo)) {
            items.add(new MenuItemValue(shareAllUsersText));
        }
        items.add(new MenuItemValue(shareSelectedUsersText));
        items.add(new MenuItemValue(shareOtherAppsText));
        String tag = getClass().getName();
        adShareContact = MyMenu.getInstance(this)
                .setMenuTitleLabel(new MenuItemValue(getString(ClientSingleton.getClassSingleton()
                        .getStringResourceId("message_share")) + ": " + contactInfo.toString()))
                .setItemTitles(items)
                .setItemType(MyMenuItem.MENU_ITEM_WITH_BLUE_BORDER)
                .withBottom(false)
                .setOnItemClickListener(v -> {
                    MenuItemValue value = (MenuItemValue) v.getTag();
                    // The choice is found by comparing item text with the three labels, so the
                    // "else" branch covers "other apps".
                    if (value.getValue().equals(shareAllUsersText)) {
                        ThreadPoolManager.getInstance().execute(() -> {
                            try {
                                // Sharing with all users runs on a pool thread, and failures are
                                // only logged.
                                ClientSingleton.getClassSingleton().getClientConnector().shareContact(contactInfo);
                            } catch (Exception e) {
                                ClientSingleton.toLog(tag, "Error shareContact: " + e.getMessage());
                            }
                        });
                    } else if (value.getValue().equals(shareSelectedUsersText)) {
                        // The chosen-users screen receives the contact through the shared parcel
                        // object, not through intent extras.
                        ClientSingleton.getClassSingleton().setObjectParsel(contactInfo);
                        Intent intent = new Intent(this, SendContactActivity.class);
                        startActivity(intent);
                    } else {
                        shareContactInfoVCF();
                    }
                    adShareContact.dismiss();
                })
                .build(true);
        try {
            adShareContact.show();
        } catch (Exception e) {
            ClientSingleton.toLog(tag, "Error shareContact: " + e.getMessage());
        }
    }

    /**
     * Writes the contact as a vCard file on an event pool thread, then offers it through an
     * ACTION_SEND chooser-free intent. Sending happens only when the file exists and is not empty,
     * so a failed write shares nothing.
     */
    private void shareContactInfoVCF() {
        EventThreadPoolManager.getInstance().execute(() -> {
            String vcf = ClientSingleton.getClassSingleton().profileToVCard2_1(contactInfo,
                    pictureImagePath != null ? ((BitmapDrawable) imageViewAvatar.getDrawable()).getBitmap() : null);
            // Slashes and backslashes in the display name become "_" so the name is a single file
            // name. For example, "A/B" is saved as "A_B.vcf" in the documents directory.
            File vcfFile = new File(FileLocation.getDocumentsStoreDirectory(), contactInfo.toString().replaceAll("[\\\\/]", "_") + ".vcf");

            try (FileOutputStream os = new FileOutputStream(vcfFile)) {
                try (OutputStreamWriter out = new OutputStreamWriter(os)) {
                    out.append(vcf);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (vcfFile.exists() && vcfFile.length() > 0) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/x-vcard");
                try {
                    // The file is shared through the Uri that getUriFromFile returns. Errors from
                    // building it or starting the activity are printed and skipped.
                    intent.putExtra(Intent.EXTRA_STREAM, ClientSingleton.getClassSingleton().getUriFromFile(vcfFile));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * This and the following overrides are empty, so gallery, camera, recorder, file chooser and
     * location requests do nothing here.
     */
    @Override
    public void openGallery() {

    }

    @Override
    public void openCamera() {

    }

    @Override
    public void openMessageRecorder() {

    }

    @Override
    public void openFileChooser() {

    }

    @Override
    public void sendLocation() {

    }
}
