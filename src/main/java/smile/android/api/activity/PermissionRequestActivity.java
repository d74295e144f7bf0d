/*
 * Collects Android runtime-permission requests for calls, video, camera, storage, media, location,
 * contacts, notifications and Bluetooth, and routes the outcome to the work that was waiting on
 * it. Most show methods check which permissions are missing and run the given action at once when
 * none are. Otherwise they show an explanation dialog, and its action stores the caller's action
 * in myAction and sends the system request with one of the request codes below.
 * onRequestPermissionsResult builds a map of results, switches on that code, and then runs
 * myAction or one of three callback interfaces set through setters. The activity also registers
 * single and multiple photo-picker launchers that pass each picked Uri to a consumer. It handles
 * the add-to-call activity result by joining numbers or contacts to a conference on TimerExecutor,
 * and tints the status bar with a color that changes while a call is connected.
 */
package smile.android.api.activity;

import static android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import smile.android.api.R;
import smile.android.api.audio.call.layouts.CallLayoutNew;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.MyAction;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.menu.MenuItemValue;
import smile.android.api.util.menu.MyMenu;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.android.api.util.threadpool.contentimages.MyImageView;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;

public class PermissionRequestActivity extends AppCompatActivity implements ChatInterface {

    /**
     * Each code selects one case in onRequestPermissionsResult, and a switch with two equal case
     * labels does not compile, so a new code needs a fresh value. Several flows share a code: the
     * photo-picker, image-media and file-storage requests all send REQUEST_WRITE_EXTERNAL_STORAGE,
     * and checkMobileCallPermission sends PERMISSIONS_REQUEST_CALL_LOG.
     */
    public static final int REQUEST_CAMERA_PERMISSION = 1111;
    public static final int REQUEST_LOCATION_PERMISSION = 1130;
    public static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1100;
    /**
     * Shares its result case with REQUEST_RECORD_PERMISSION. When a grant arrives and no action is
     * pending, only this code asks the request callback for an audio call.
     */
    public static final int REQUEST_OUT_RECORD_PERMISSION = 1125;
    public static final int REQUEST_RECORD_PERMISSION = 1120;
    public static final int REQUEST_VIDEO_PERMISSION = 1110;
    public static final int REQUEST_ADD_EXT_PERMISSION = 1141;
    public static final int REQUEST_CALL_EXT_PERMISSION = 1142;
    public static final int REQUEST_LOAD_CONTACTS_PERMISSION = 1143;
    public static final int REQUEST_READ_EXTERNAL_STORAGE = 1140;
    public static final int PERMISSIONS_REQUEST_CALL_LOG = 1150;
    public static final int PERMISSIONS_REQUEST_CALL_STATE = 1151;
    public static final int PERMISSIONS_REQUEST_SMS = 1152;
    public static final int PERMISSIONS_REQUEST_PHOTO_STATE = 1153;
    public static final int PERMISSIONS_REQUEST_CALL_PHONE = 1154;
    /**
     * Sent by requestFirstPermissions, which every showAudioPermissionMessage mode ends in,
     * whatever list was used to decide whether to ask.
     */
    public static final int PERMISSIONS_REQUEST_FIRST_PERMISSION = 1155;
    public static final int PERMISSIONS_REQUEST_CALL_PREV_PHONE = 1156;
    public static final int PERMISSIONS_REQUEST_POST_NOTIFICATION = 1158;
    /**
     * Used by the Bluetooth and phone-number requests; its case in onRequestPermissionsResult
     * takes no action.
     */
    private static final int REQUEST_BLUETOOTH_PERMISSION = 1157;

    /**
     * Final and holding an empty string, so the null tests on it in the audio and call-phone
     * result cases always pass, and makeAudioCall receives that string.
     */
    private final Object isAudioCall = "";
    private final Object videoCall = "";
    /**
     * Passed unchanged to makeCall by the PERMISSIONS_REQUEST_CALL_STATE result case, so that call
     * always gets an empty string.
     */
    private final String number = "";
    private final boolean isGalleryOpen = false;
    /**
     * Holds the menu that is currently shown so its click listener can dismiss it. The transfer
     * menu and the contact-export menu both write here, and the newer one replaces the reference.
     */
    private MyMenu adTransfer;
    /**
     * The action waiting for a grant, set inside a dialog action just before the system request
     * and read by onRequestPermissionsResult. Only the contact-book case resets it to null after
     * running it.
     */
    private MyAction myAction;
    /**
     * Called without a null test by the location, photo and call-phone result cases when no action
     * is pending, so it must be set before those requests complete.
     */
    private PermissionRequestCallback permissionRequestCallback;
    private PermissionCameraCallback permissionCameraCallback;
    /**
     * The contact-book result case does nothing at all while this is null, not even a pending
     * myAction.
     */
    private PermissionExtRequestCallback permissionExtRequestCallback;
    /**
     * Last authority handed to showPhotoPermission through a dialog action; the photo and storage
     * result cases pass it to FileUtils.setSaveFileOnExternalStore.
     */
    private String documentAuthority = "";
    /**
     * Stays at -1 until onCreate replaces it with the colorAccent resource id looked up through
     * the singleton.
     */
    protected int systemBarBackgroundsColor = -1;
    protected boolean isDarkColor = false;
    /**
     * Receives each Uri from both pickers. While it is null, picked items are dropped.
     */
    private Consumer<Uri> actionForPickMedia;

    /**
     * The pickers read this field when their result arrives, so the consumer set at that moment is
     * the one that gets the URIs.
     */
    public void setActionForPickMedia(Consumer<Uri> actionForPickMedia) {
        this.actionForPickMedia = actionForPickMedia;
    }

    // Registers a photo picker activity launcher in multi-select mode.
    // The user can select up to 5 media files.
    private final ActivityResultLauncher<PickVisualMediaRequest> pickMultipleMedia =
            registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(5), uris -> {
                // Callback is invoked after the user selects media items or closes the
                // photo picker.
                if (!uris.isEmpty() && actionForPickMedia != null) {
                    // Runs only when at least one Uri came back and a consumer is set; with no
                    // consumer, picked items fall to the else branch and are logged as none
                    // selected.
                    Log.d("PhotoPicker", "Number of items selected: " + uris.size());
                    for (Uri uri : uris) {
                        try {
                            // Each Uri is handed over on its own. An exception from one is logged
                            // through errorToString and the loop goes on to the rest.
                            actionForPickMedia.accept(uri);
                            // Sleeps 50 ms after each item on the main thread, where activity
                            // results arrive, so five picked items hold it for about 250 ms.
                            Thread.sleep(50);
                        } catch (Exception e) {
                            ClientApplication.errorToString(e);
                        }
                    }
                } else {
                    Log.d("PhotoPicker", "No media selected");
                }
            });

    /**
     * Exposes the multi-select launcher so callers can launch it with their own request. Launching
     * it this way skips the read-permission step that showPicMultipleMediaChooser adds.
     */
    public ActivityResultLauncher<PickVisualMediaRequest> getPickMultipleMedia() {
        return pickMultipleMedia;
    }

    // Registers a photo picker activity launcher in single-select mode.
    private final ActivityResultLauncher<PickVisualMediaRequest> pickMedia =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
                // Callback is invoked after the user selects a media item or closes the
                // photo picker.
                if (uri != null && actionForPickMedia != null) {
                    // A null Uri means the picker closed without a choice; that case and a missing
                    // consumer both end with nothing logged.
                    try {
                        actionForPickMedia.accept(uri);
                    } catch (Exception e) {
                        ClientApplication.errorToString(e);
                    }
                }
            });

    /**
     * Goes through the read-image-media check, type 4. From API 33 no permission is listed, so the
     * picker opens at once. Older versions show the explanation dialog, and the picker opens only
     * after READ_EXTERNAL_STORAGE is granted through the REQUEST_WRITE_EXTERNAL_STORAGE result.
     */
    public void showPicMediaChooser() {
        showReadImageMediaPermission(()->{
            // Launch the photo picker and let the user choose images and videos.
            pickMedia.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE)
                    .build());
        });
    }
    /**
     * Same flow as showPicMediaChooser, but the launcher allows up to five items.
     */
    public void showPicMultipleMediaChooser() {
        showReadImageMediaPermission(()->{
            // Launch the photo picker and let the user choose images and videos.
            pickMultipleMedia.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE)
                    .build());
        });
    }

    /**
     * Takes the dark flag from the argument; the two overloads below use
     * ClientSingleton.IS_DARK_THEME instead. All three take the color from getColor.
     */
    public void setStatusBarColor(boolean isDarkColor) {
        ClientSingleton.getClassSingleton().setStatusBarColor(this, getColor(), isDarkColor);
    }

    public void setStatusBarColor() {
        setStatusBarColor( this);
    }

    /**
     * Colors another activity's bars with the color chosen by this activity.
     */
    public void setStatusBarColor(Activity activity) {
        ClientSingleton.getClassSingleton().setStatusBarColor(activity, getColor(), ClientSingleton.IS_DARK_THEME);
    }

    /**
     * Returns the stored bar color unless a connector and an active line both exist and the user
     * state matches. In that case the connected-call color id replaces it. Called before onCreate,
     * it returns -1.
     */
    private int getColor() {
        int themeColor = this.systemBarBackgroundsColor;
        ClientConnector clientConnector = ClientSingleton.getClassSingleton().getClientConnector();
        if (clientConnector != null && ClientSingleton.getClassSingleton().getActiveLine() != null) {
            // user state 8: a call is connected
            if (clientConnector.getUserState() == 8) {
                themeColor = ClientSingleton.getClassSingleton().getColorResourceId("has_connected_call");
            }
        }
        return themeColor;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ClientSingleton.toLog(getClass().getSimpleName(), "AppCompatDelegate.getDefaultNightMode()=" + AppCompatDelegate.getDefaultNightMode());
        // Phones are locked to portrait; when the image cache reports a tablet, rotation stays
        // free.
        if (!ClientSingleton.getClassSingleton().getImageCache().isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Set after super.onCreate, so any status bar call made before this point colors with -1.
        systemBarBackgroundsColor = ClientSingleton.getClassSingleton().getColorResourceId("colorAccent");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only request code ADD_CONTACT_TO_CALL is handled here. The early returns below also skip the super call at
     * the end.
     */
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (CallLayoutNew.ADD_CONTACT_TO_CALL == requestCode) {
            if (resultCode == Activity.RESULT_CANCELED) {
                // The selected line is restored only with more than one working line and a result
                // intent present. The line hash comes from the intent and defaults to 0 when the
                // extra is missing.
                if (ClientSingleton.getClassSingleton().getWorkingLines() > 1 && intent != null) {
                    int lineInfoHash = intent.getIntExtra(Constants.LINE_INFO_HASH,0);
                    LineInfo selectedLine = ClientSingleton.getClassSingleton().getLineInfo(lineInfoHash);
                    // line state 4: on conference
                    if (selectedLine.getState() == 4) {
                        ClientSingleton.getClassSingleton().setActiveLine(selectedLine);
                    }
                }
            } else if (resultCode == CallLayoutNew.ACTION_MAKE_CALL || resultCode == CallLayoutNew.ACTION_TRANSFER_CALL) {
                // Both the result intent and a live connector are needed before anything is
                // queued.
                if (intent == null || ClientSingleton.getClassSingleton().getClientConnector() == null) return;
                String number = intent.getStringExtra("callNumber");
                int lineHash = intent.getIntExtra(Constants.LINE_INFO_HASH,0);
                // The join runs as a TimerExecutor task. A callNumber extra wins over the
                // serialized contactId extra, and with neither, nothing is joined. The lambda
                // captures the intent, so the contact extra is read on the task's thread.
                TimerExecutor.getInstance().start(() -> {
                    if (number != null) {
                        ClientSingleton.getClassSingleton().getClientConnector().joinToConference(number);
                    } else {
                        ContactInfo contact = (ContactInfo) intent.getSerializableExtra("contactId");
                        if (contact != null) {
                            ClientSingleton.getClassSingleton().getClientConnector().joinToConference(contact);
                        }
                    }
                });
            } else if (resultCode == CallLayoutNew.ACTION_JOIN_GR_CALL) {
                // For a group join, the contacts come from the singleton's parsel list rather than
                // from the intent. A null or empty list returns early; otherwise each contact is
                // joined in list order inside one TimerExecutor task.
                List<ContactInfo> parsel = ClientSingleton.getClassSingleton().getParsel();
                if (parsel == null || parsel.isEmpty()) return;
                TimerExecutor.getInstance().start(() -> {
                    for (ContactInfo p : parsel) {
                        ClientSingleton.getClassSingleton().getClientConnector().joinToConference(p);
                    }
                });
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Offers attended and blind transfer. A click queues joinToConference on TimerExecutor,
     * preferring the callNumber extra over the contact, and then dismisses the menu kept in
     * adTransfer.
     */
    private void showTransferDialog(Intent intent) {
        List<MenuItemValue> items = Arrays.asList(new MenuItemValue(getString(R.string.call_transfer)),
                new MenuItemValue(getString(R.string.call_blind_transfer)));
        ContactInfo contact = (ContactInfo) intent.getSerializableExtra("contactId");
        adTransfer = MyMenu.getInstance(this)
                .setMenuTitleLabel(new MenuItemValue(contact != null ? contact.toString() : getString(R.string.action_call_transfer),
                        getString(R.string.action_call_transfer)))
                .setItemTitles(items)
                .setOnItemClickListener(v -> {
                    int index = ((MenuItemValue) v.getTag()).getIndex();
                    String number = intent.getStringExtra("callNumber");
                    TimerExecutor.getInstance().start(() -> {
                        if (number != null) {
                            ClientSingleton.getClassSingleton().getClientConnector().joinToConference(number);
                        } else if (contact != null) {
                            ClientSingleton.getClassSingleton().getClientConnector().joinToConference(contact);
                        }
                    });
                    adTransfer.dismiss();
                }).build().show();
    }

    /**
     * Held until replaced. onRequestPermissionsResult uses it for location, call log, call,
     * camera-opening and audio-call results.
     */
    public void setPermissionRequestCallback(PermissionRequestCallback permissionRequestCallback) {
        this.permissionRequestCallback = permissionRequestCallback;
    }

    /**
     * Notified only from a REQUEST_CAMERA_PERMISSION result with CAMERA granted.
     */
    public void setPermissionCameraCallback(PermissionCameraCallback permissionCameraCallback) {
        this.permissionCameraCallback = permissionCameraCallback;
    }

    /**
     * Used for adding and calling external contacts and for loading the contact book.
     */
    public void setPermissionExtRequestCallback(PermissionExtRequestCallback permissionExtRequestCallback) {
        this.permissionExtRequestCallback = permissionExtRequestCallback;
    }

    /**
     * Returns true when READ_PHONE_STATE is already held. Otherwise it sends the request straight
     * through ActivityCompat, without the property marking that requestAppPermissions does, and
     * returns false. The result arrives under PERMISSIONS_REQUEST_CALL_LOG, where CALL_PHONE and
     * READ_CONTACTS are seeded as granted, so getMobileCallLog runs when READ_PHONE_STATE is
     * granted and the callback is set.
     */
    public boolean checkMobileCallPermission() {
        int permissionReadPhone = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (permissionReadPhone != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this,
                    listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                    PERMISSIONS_REQUEST_CALL_LOG);
            return false;
        }
        return true;
    }

    /**
     * Below Android M, permissions are granted at install, so true is returned without a check. A
     * false return means a request is in flight, and permissionCameraCallback hears of a grant
     * later.
     */
    public boolean checkCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final int permissionCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            List<String> listPermissionsNeeded = new ArrayList<>();
            if (permissionCamera != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.CAMERA);
            }

            if (!listPermissionsNeeded.isEmpty()) {
                requestAppPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_CAMERA_PERMISSION);
                return false;
            }
        }
        return true;
    }

    /**
     * Asks for whichever of WRITE_CONTACTS, READ_CONTACTS and RECORD_AUDIO are missing. Its result
     * case calls makeExternalCall when READ_CONTACTS ends up granted. It hangs up the active line
     * when contacts were refused and RECORD_AUDIO is also not granted.
     */
    public boolean checkCallExternalContactPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final int permissionReadContacts = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
            final int permissionRecordAudio = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
            final int permissionWriteContact = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS);
            List<String> listPermissionsNeeded = new ArrayList<>();
            if (permissionWriteContact != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.WRITE_CONTACTS);
            }
            if (permissionReadContacts != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.READ_CONTACTS);
            }
            if (permissionRecordAudio != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
            }

            if (!listPermissionsNeeded.isEmpty()) {
                requestAppPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_CALL_EXT_PERMISSION);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every seeded permission starts at PERMISSION_GRANTED, so a permission
        // left out of the current request counts as granted below. For example, if
        // REQUEST_VIDEO_PERMISSION asked only for CAMERA, then CALL_PHONE, RECORD_AUDIO and
        // READ_PHONE_STATE still read as granted. Permissions that are not seeded here are null
        // unless they were part of this request. That is why each case tests for null before
        // unboxing with ==.
        Map<String, Integer> perms = new HashMap<>();
        perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);

        // Called here only for its log of the storage permissions still missing when the result
        // arrives.
        checkExternalStoragePermission();
        // Seeded storage keys depend on the version: READ_MEDIA_AUDIO from API 34, and the two
        // external-storage keys up to API 32. On API 33 neither is seeded, so those keys read as
        // null unless they were requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            perms.put(Manifest.permission.READ_MEDIA_AUDIO, PackageManager.PERMISSION_GRANTED);
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
        }
        perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
        perms.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
        perms.put(Manifest.permission.CALL_PHONE, PackageManager.PERMISSION_GRANTED);
        perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
        perms.put(Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);

        // Real results overwrite the seeds, which relies on grantResults being as long as
        // permissions. An interrupted request can deliver empty arrays, leaving only seeds, and
        // each case that acts tests grantResults.length first, so it then does nothing.
        for (int i = 0; i < permissions.length; i++)
            perms.put(permissions[i], grantResults[i]);

        ClientSingleton.toLog("Chat Permissions : ", "requestCode perms=" + perms);
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION:
                // CAMERA is seeded, so the null test always passes. The grant value comes from the
                // request when CAMERA was part of it.
                if ((grantResults.length > 0) && (perms.get(Manifest.permission.CAMERA) != null) &&
                        (perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
                    if (permissionCameraCallback != null) {
                        permissionCameraCallback.permissionGranted();
                    }
                }
                break;
            case REQUEST_ADD_EXT_PERMISSION:
                // Fires addExternalContact on a READ_CONTACTS grant. If a request under this code
                // left READ_CONTACTS out, its seeded value would count as granted.
                if ((grantResults.length > 0) && (perms.get(Manifest.permission.READ_CONTACTS) != null) &&
                        (perms.get(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)) {
                    if (permissionExtRequestCallback != null) {
                        permissionExtRequestCallback.addExternalContact();
                    }
                }
                break;
            case REQUEST_CALL_EXT_PERMISSION:
                if ((grantResults.length > 0) && (perms.get(Manifest.permission.RECORD_AUDIO) != null) &&
                        (perms.get(Manifest.permission.READ_CONTACTS) != null)) {
                    if (perms.get(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                        if (permissionExtRequestCallback != null) {
                            permissionExtRequestCallback.makeExternalCall();
                        }
                    } else {
                        // Reached when READ_CONTACTS was refused. If RECORD_AUDIO is not granted
                        // either, the active call is ended, and any error from the disconnect is
                        // swallowed.
                        if (perms.get(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            LineInfo lineInfo = ClientSingleton.getClassSingleton().getActiveLine();
                            if (lineInfo != null) {
                                try {
                                    ClientSingleton.getClassSingleton().disconnectCall(lineInfo);
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }
                }
                break;
            case REQUEST_LOAD_CONTACTS_PERMISSION:
                // WRITE_CONTACTS is not seeded, so this case acts only when WRITE_CONTACTS was
                // part of the request, and then both contact permissions must be granted. The ext
                // callback gates the whole branch, including a pending myAction.
                if ((grantResults.length > 0) && (perms.get(Manifest.permission.READ_CONTACTS) != null) &&
                        (grantResults.length > 0) && (perms.get(Manifest.permission.WRITE_CONTACTS) != null)) {
                    if ((perms.get(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) &&
                            (perms.get(Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED)) {
                        if (permissionExtRequestCallback != null) {
                            // After running, the action is cleared, so a later contact-book grant
                            // without a new action falls through to the upload choice.
                            if (myAction != null) {
                                myAction.execute();
                                myAction = null;
                            } else {
                                // The upload setting defaults to true, which shows the export
                                // dialog in loadContacts. Once the user ticks that dialog's
                                // checkbox the setting is stored as false, and the book loads
                                // directly from then on.
                                if (ClientSettings.getLocalBoolean("keyUploadContactsBook", true)) {
                                    loadContacts();
                                } else {
                                    permissionExtRequestCallback.loadContactBook();
                                }
                            }
                        }
                    }
                }
                break;
            case REQUEST_READ_EXTERNAL_STORAGE:
                // READ_EXTERNAL_STORAGE is seeded only up to API 32. On later versions the key is
                // null unless requested, so this case stays idle.
                if ((grantResults.length > 0) && (perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) != null) &&
                        (perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                    if (myAction != null) {
                        myAction.execute();
                    }
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE:
                // Runs only when every requested permission is granted. The read-image-media
                // request uses this code too, so the photo picker action also waits for the grant.
                // Without a pending action, external saving is switched on with the last stored
                // documentAuthority.
                if ((grantResults.length > 0) && Arrays.stream(grantResults).allMatch(r -> r == PackageManager.PERMISSION_GRANTED)) {
                    if (myAction != null) {
                        myAction.execute();
                    } else {
                        FileUtils.setSaveFileOnExternalStore(true, documentAuthority);
                    }
                }
                break;
            case REQUEST_LOCATION_PERMISSION:
                // ACCESS_FINE_LOCATION is seeded, so the outcome rests on the requested value.
                // With no pending action, the location is sent through permissionRequestCallback.
                if ((grantResults.length > 0) && (perms.get(Manifest.permission.ACCESS_FINE_LOCATION) != null) &&
                        (perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    if (myAction != null) {
                        myAction.execute();
                    } else {
                        permissionRequestCallback.sendLocation();
                    }
                }
                break;
            case REQUEST_RECORD_PERMISSION:
            case REQUEST_OUT_RECORD_PERMISSION:
                // RECORD_AUDIO is seeded, so the null test always passes. A grant runs the pending
                // action, or asks for an audio call under REQUEST_OUT_RECORD_PERMISSION. A refusal
                // hangs up the active line, and disconnect errors are swallowed.
                if ((grantResults.length > 0) && (perms.get(Manifest.permission.RECORD_AUDIO) != null)) {
                    if (perms.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        if (myAction != null) {
                            myAction.execute();
                        } else if (permissionRequestCallback != null && isAudioCall != null) {
                            if (requestCode == REQUEST_OUT_RECORD_PERMISSION) {
                                permissionRequestCallback.makeAudioCall(isAudioCall);
                            } else if (isAudioCall instanceof Boolean) {
                                boolean isit = ((Boolean) isAudioCall).booleanValue();
                            }
                        }
                    } else {
                        LineInfo lineInfo = ClientSingleton.getClassSingleton().getActiveLine();
                        if (lineInfo != null) {
                            try {
                                ClientSingleton.getClassSingleton().disconnectCall(lineInfo);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
                break;
            case REQUEST_VIDEO_PERMISSION:
                // All four keys compared below are seeded, so each unboxing finds a value. A full
                // grant runs the pending action. Otherwise a refused microphone hangs up the
                // active line, while other refusals still run it: with CAMERA refused and
                // RECORD_AUDIO granted, the inner else runs myAction.
                if ((grantResults.length > 0) && (perms.get(Manifest.permission.CAMERA) != null)) {
                    if ((perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) && (perms.get(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
                            && (perms.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) && (perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)) {

                        if (myAction != null) {
                            myAction.execute();
                        }

                    } else {
                        if (perms.get(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            LineInfo lineInfo = ClientSingleton.getClassSingleton().getActiveLine();
                            if (lineInfo != null) {
                                try {
                                    ClientSingleton.getClassSingleton().disconnectCall(lineInfo);
                                } catch (Exception ignored) {
                                }
                            }
                        } else {
                            if (myAction != null) {
                                myAction.execute();
                            }
                        }
                    }
                }
                break;
            case PERMISSIONS_REQUEST_POST_NOTIFICATION:
                // POST_NOTIFICATIONS is not seeded, so this case acts only when that permission
                // was in the request and was granted.
                if ((grantResults.length > 0) && (perms.get(Manifest.permission.POST_NOTIFICATIONS) != null) &&
                        (perms.get(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)) {
                    if (myAction != null) {
                        myAction.execute();
                    }
                }
                break;
            case PERMISSIONS_REQUEST_CALL_LOG:
                if ((grantResults.length > 0) && (perms.get(Manifest.permission.CALL_PHONE) != null)) {
                    if ((perms.get(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) &&
                            (perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)) {
                        if (permissionRequestCallback != null) {
                            permissionRequestCallback.getMobileCallLog();
                        }
                    }
                }
                break;
            case PERMISSIONS_REQUEST_CALL_STATE:
                if ((grantResults.length > 0) && (perms.get(Manifest.permission.CALL_PHONE) != null)) {
                    if (perms.get(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        if (permissionRequestCallback != null) {
                            permissionRequestCallback.makeCall(number);
                        }
                    }
                }
                break;
            case PERMISSIONS_REQUEST_PHOTO_STATE:
                // Up to API 32 the storage grant also matters. WRITE_EXTERNAL_STORAGE is seeded as
                // granted, so it blocks only when it was requested and refused. Example: CAMERA
                // and READ_EXTERNAL_STORAGE requested and granted with WRITE already held, the
                // seed passes and the action runs. With no pending action, the camera opens and
                // external saving is turned on with documentAuthority.
                if ((grantResults.length > 0) && (perms.get(Manifest.permission.CAMERA) != null)) {
                    if ((perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                            if ((perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != null) && (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                                if (myAction != null) {
                                    myAction.execute();
                                } else {
                                    permissionRequestCallback.openCamera();
                                    FileUtils.setSaveFileOnExternalStore(true, documentAuthority);
                                }
                            }
                        } else {
                            if (myAction != null) {
                                myAction.execute();
                            } else {
                                permissionRequestCallback.openCamera();
                                FileUtils.setSaveFileOnExternalStore(true, documentAuthority);
                            }
                        }
                    }
                }
                break;
            case PERMISSIONS_REQUEST_SMS:
                break;
            case PERMISSIONS_REQUEST_CALL_PHONE:
                // isAudioCall is never null, so a CALL_PHONE grant always reaches makeAudioCall on
                // the request callback.
                if ((grantResults.length > 0) && (perms.get(Manifest.permission.CALL_PHONE) != null)) {
                    if (perms.get(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        if (isAudioCall != null) {
                            permissionRequestCallback.makeAudioCall(isAudioCall);
                        }
                    }
                }
                break;
            case PERMISSIONS_REQUEST_FIRST_PERMISSION:
                // On API 31 exactly, READ_PHONE_NUMBERS decides, and since that key is not seeded
                // it must have been requested and granted. On every other version READ_PHONE_STATE
                // decides; it is seeded, so it counts as granted when it was not requested.
                boolean readNumbers = (Build.VERSION.SDK_INT ==Build.VERSION_CODES.S)?(perms.get(Manifest.permission.READ_PHONE_NUMBERS) != null) &&
                        (perms.get(Manifest.permission.READ_PHONE_NUMBERS) ==PackageManager.PERMISSION_GRANTED):
                        (perms.get(Manifest.permission.READ_PHONE_STATE) != null) &&
                                ((perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED));
                // CALL_PHONE and RECORD_AUDIO are seeded, so these unboxings cannot meet null.
                // Example on API 33: the request holds POST_NOTIFICATIONS and RECORD_AUDIO, both
                // granted. CALL_PHONE and READ_PHONE_STATE keep their seeds, readNumbers is true,
                // and the pending action or getMobileCallLog runs.
                if ((grantResults.length > 0) && ((perms.get(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) &&
                        (perms.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) && readNumbers)) {
                    ClientSingleton.toLog("Chat Permissions : ", "requestCode myAction=" + myAction + " permissionRequestCallback=" + permissionRequestCallback);
                    if (myAction != null) {
                        myAction.execute();
                    } else if (permissionRequestCallback != null) {
                        permissionRequestCallback.getMobileCallLog();
                    }
                }
                // Checked apart from the call grant. BLUETOOTH_CONNECT is not seeded, so
                // containsKey means it was part of this request. A grant lets the singleton
                // collect the already bonded devices.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if ((grantResults.length > 0) && (perms.containsKey(Manifest.permission.BLUETOOTH_CONNECT))
                            && perms.get(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                        ClientSingleton.getClassSingleton().collectOnInitBoundedDevices();
                    }
                }
                break;
            case REQUEST_BLUETOOTH_PERMISSION:
                break;
        }
    }

    /**
     * Starts the platform TTS data check from the given activity. The outcome arrives in that
     * activity's onActivityResult under ttsCode.
     */
    public void requestTTS(Activity activity, int ttsCode) {
        Intent checkIntent = new Intent();
        checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        activity.startActivityForResult(checkIntent, ttsCode);
    }

    /**
     * Uses -1 as the dialog message id.
     */
    public void showLocationPermission(MyAction action) {
        showLocationPermission(-1, action);
    }

    /**
     * Shows the explanation only when BLUETOOTH_CONNECT or READ_PHONE_NUMBERS is missing. When the
     * dialog runs its action, the system request is sent only if the platform says a rationale
     * should be shown for both; otherwise the app details settings screen opens.
     * shouldShowRequestPermissionRationale is false before the first request and after the user
     * chose not to be asked again, so on a first ask the settings screen opens.
     */
    public void showBluetoothAndPhoneNumbersPermission() {
        int perm = ContextCompat.checkSelfPermission(PermissionRequestActivity.this, Manifest.permission.BLUETOOTH_CONNECT);
        ClientSingleton.toLog(this.getClass().getSimpleName(), "showBluetoothPermission = " + perm);
        if ((perm != PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED)) {
            StringBuilder builder = new StringBuilder();
            builder.append(getString(R.string.microphone_request_m1100_1)).append(" ").append(ClientApplication.applicationName).append(" ").append(getString(R.string.microphone_request_m12_1));
            showPermissionView(-1, builder.toString(), () -> {
                if (shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT) &&
                        shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_NUMBERS)) {
                    requestAppPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.READ_PHONE_NUMBERS}, REQUEST_BLUETOOTH_PERMISSION);
                } else {
                    Intent intent = new Intent(ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Asks directly, with no explanation dialog and no stored action.
     */
    public void showBluetoothPermission() {
        int perm = ContextCompat.checkSelfPermission(PermissionRequestActivity.this, Manifest.permission.BLUETOOTH_CONNECT);
        ClientSingleton.toLog(this.getClass().getSimpleName(), "showBluetoothPermission = " + perm);
        if (perm != PackageManager.PERMISSION_GRANTED) {
            requestAppPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_BLUETOOTH_PERMISSION);
        }
    }

    /**
     * Before API 31, BLUETOOTH_CONNECT is not a runtime permission, so true is returned without a
     * check.
     */
    public boolean isBluetoothPermitted() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        return (ContextCompat.checkSelfPermission(PermissionRequestActivity.this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED);
    }
    /**
     * Asks only when READ_PHONE_NUMBERS is missing, and stores the action when the dialog runs its
     * action. The result goes to the REQUEST_BLUETOOTH_PERMISSION case.
     */
    public void showPhoneNumbersPermission(MyAction action) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED) {
            StringBuilder builder = new StringBuilder();
            builder.append(getString(R.string.microphone_request_m110)).append(" ").append(ClientApplication.applicationName).append(" ").append(getString(R.string.microphone_request_m12_2));
            showPermissionView(-1, builder.toString(), () -> {
                myAction = action;
                requestAppPermissions(new String[]{Manifest.permission.READ_PHONE_NUMBERS}, REQUEST_BLUETOOTH_PERMISSION);
            });
        }
    }
    /**
     * When the permission is held, the action runs at once on the calling thread. Otherwise the
     * action is stored inside the dialog's action, so it replaces myAction only when the dialog
     * runs that action.
     */
    public void showLocationPermission(int msgId, MyAction action) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            StringBuilder builder = new StringBuilder();
            builder.append(getString(R.string.location_request_m11)).append(" ").append(ClientApplication.applicationName).append(" ").append(getString(R.string.location_request_m12));
            showPermissionView(msgId, builder.toString(), () -> {
                myAction = action;
                requestAppPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
            });
        } else if (action != null) {
            action.execute();
        }
    }

    /**
     * Below API 33, lists whichever of READ and WRITE_EXTERNAL_STORAGE are missing. From API 33
     * the list is always empty, so storage flows run their action without asking.
     */
    private List<String> checkExternalStoragePermission() {
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            final int permissionReadStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permissionReadStorage != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            final int permissionWriteStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionWriteStorage != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
        Log.d(getClass().getSimpleName(), "checkExternalStoragePermission " + listPermissionsNeeded);
        return listPermissionsNeeded;
    }
    /**
     * Below API 33, lists READ_EXTERNAL_STORAGE when it is missing. From API 33 the list is empty
     * and the picker opens without a request.
     */
    private List<String> checkReadImageMediaPermission() {
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                int permissionReadStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
                if (permissionReadStorage != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                }
            }
        }
        Log.d(getClass().getSimpleName(), "checkPhotoPermission " + listPermissionsNeeded);
        return listPermissionsNeeded;
    }

    /**
     * Uses REQUEST_WRITE_EXTERNAL_STORAGE, so its result follows that case, which runs the action
     * when every requested permission is granted.
     */
    private void requestReadImageMediaPermission() {
        List<String> listPermissionsNeeded = checkReadImageMediaPermission();
        if (!listPermissionsNeeded.isEmpty()) {
            requestAppPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * The list is recomputed when the dialog runs its action, so a permission granted in the
     * meantime is left out of the request.
     */
    private void requestExternalStoragePermission() {
        List<String> listPermissionsNeeded = checkExternalStoragePermission();
        if (!listPermissionsNeeded.isEmpty()) {
            requestAppPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }

    // Types: 1 - photo, 2 - file, 3 - avatar image, 4 - read image media
    public void showPhotoPermission(MyAction action) {
        // These overloads fix the message id at -1 and choose the type listed above. Those without
        // a documentAuthority pass null, which replaces the stored authority when the dialog runs
        // its action.
        showPhotoPermission(-1, 1, action, null);
    }
    public void showPhotoPermission(MyAction action, String documentAuthrority) {
        showPhotoPermission(-1, 1, action, documentAuthrority);
    }

    public void showImageForAvatarPermission(MyAction action) {
        showPhotoPermission(-1, 3, action, null);
    }
    public void showReadImageMediaPermission(MyAction action) {
        showPhotoPermission(-1, 4, action, null);
    }

    public void showExternalStoragePermission(MyAction action) {
        showPhotoPermission(-1, 2, action, null);
    }
    public void showExternalStoragePermission(MyAction action,  String documentAuthrority) {
        showPhotoPermission(-1, 2, action, documentAuthrority);
    }

    /**
     * CAMERA is needed on every version; the storage pair only below API 33. Example on API 30
     * with only CAMERA held: the list is READ_EXTERNAL_STORAGE, then WRITE_EXTERNAL_STORAGE.
     */
    private List<String> checkPhotoPermission() {
        final int permissionCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (permissionCamera != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            int permissionReadStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permissionReadStorage != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            final int permissionWriteStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionWriteStorage != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
        Log.d(getClass().getSimpleName(), "checkPhotoPermission " + listPermissionsNeeded);
        return listPermissionsNeeded;
    }

    private void requestPhotoPermission() {
        List<String> listPermissionsNeeded = checkPhotoPermission();
        if (!listPermissionsNeeded.isEmpty()) {
            requestAppPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), PERMISSIONS_REQUEST_PHOTO_STATE);
        }
    }

    /**
     * Returns true only when a POST_NOTIFICATIONS request was sent. Below API 33, when the
     * permission is already granted, or when the request throws, it returns false and does not run
     * the action. The action is stored before the request and runs from the result case only on a
     * grant.
     */
    public boolean isPostNotificationPermissionRequested(MyAction action) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                myAction = action;
                try {
                    requestAppPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSIONS_REQUEST_POST_NOTIFICATION);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Types 2 and 3 share the storage check and request and differ only in message text. Type 1
     * results come back as PERMISSIONS_REQUEST_PHOTO_STATE, and all other types as
     * REQUEST_WRITE_EXTERNAL_STORAGE. Example on API 34 with type 4: the check list is empty, so
     * the action runs at once with no dialog.
     */
    private void showPhotoPermission(int messageId, int type, MyAction action, String documentAuthority) {
        boolean isPermition = false;
        if (type == 1) {
            isPermition = checkPhotoPermission().isEmpty();
        } else {
            isPermition = (type == 4) ? checkReadImageMediaPermission().isEmpty() : checkExternalStoragePermission().isEmpty();
        }
        Log.d(getClass().getSimpleName(), "showPhotoPermission isPermission = " + isPermition + " mode=" + type);
        if (!isPermition) {
            StringBuilder builder = new StringBuilder();
            if (type == 1) {
                builder.append(getString(R.string.storage_request_m11)).append(" ").append(ClientApplication.applicationName).append(" ").append(getString(R.string.storage_request_m12));
            } else if (type == 2) {
                builder.append(getString(R.string.storage_request_m21)).append(" ").append(ClientApplication.applicationName).append(" ").append(getString(R.string.storage_request_m22));
            } else if (type == 3) {
                builder.append(getString(R.string.storage_request_m31)).append(" ").append(ClientApplication.applicationName).append(" ").append(getString(R.string.storage_request_m32));
            } else if (type == 4) {
                builder.append(getString(R.string.storage_request_m31_)).append(" ").append(ClientApplication.applicationName).append(" ").append(getString(R.string.storage_request_m32));
            }
            showPermissionView(messageId, builder.toString(), () -> {
                myAction = action;
                this.documentAuthority = documentAuthority;
                if (type == 1) {
                    requestPhotoPermission();
                } else if (type == 4) {
                    requestReadImageMediaPermission();
                } else {
                    requestExternalStoragePermission();
                }
            });
        } else if (action != null) {
            action.execute();
        }
    }

    public void showAudioRecorderPermissionMessage(MyAction action) {
        showAudioRecorderPermissionMessage(-1, action);
    }

    /**
     * The missing list is computed once, before the dialog, and reused when the dialog runs its
     * action. The request goes through ActivityCompat directly, so no property is recorded. Its
     * REQUEST_RECORD_PERMISSION result needs only RECORD_AUDIO granted to run the action.
     */
    public void showAudioRecorderPermissionMessage(int messageId, MyAction action) {
        List<String> listPermissionsNeeded = checkAudioRecordPermission();
        Log.e(this.getClass().getSimpleName(), "showAudioRecorderPermissionMessage = " + listPermissionsNeeded);
        if (!listPermissionsNeeded.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            builder.append(getString(R.string.microphone_request_m10)).append(" ").append(ClientApplication.applicationName).append(" ").append(getString(R.string.microphone_request_m13));
            showPermissionView(messageId, builder.toString(), () -> {
                myAction = action;
                ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_RECORD_PERMISSION);
            });
        } else if (action != null) {
            action.execute();
        }
    }

    /**
     * Mode 2 picks the incoming text and mode 1 the outgoing text; any other mode leaves only the
     * app name and the closing text.
     */
    public void showIncomingVideoCallPermission(MyAction action) {
        showVideoPermissionMessage(2, action);
    }

    public void showOutgoingVideoCallPermission(MyAction action) {
        showVideoPermissionMessage(1, action);
    }

    public void showVideoPermissionMessage(int mode, MyAction action) {
        showVideoPermissionMessage(-1, mode, action);
    }

    /**
     * Unlike the recorder flow, the list is recomputed in requestVideoPermission when the dialog
     * runs its action.
     */
    private void showVideoPermissionMessage(int messageId, int mode, MyAction action) {
        List<String> listPermissionsNeeded = checkVideoPermission();
        if (!listPermissionsNeeded.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            if (mode == 1) {
                builder.append(getString(R.string.video_request_m12));
            } else if (mode == 2) {
                builder.append(getString(R.string.video_request_m11));
            }
            builder.append(" ").append(ClientApplication.applicationName).append(" ").append(getString(R.string.video_request_m13));
            showPermissionView(messageId, builder.toString(), () -> {
                myAction = action;
                requestVideoPermission();
            });
        } else {
            if (action != null) {
                action.execute();
            }
        }
    }
    /**
     * From API 26 ANSWER_PHONE_CALLS joins the list, and from API 31 BLUETOOTH_CONNECT and
     * READ_PHONE_NUMBERS join too. The result case compares only CAMERA, CALL_PHONE, RECORD_AUDIO
     * and READ_PHONE_STATE, so the extra permissions do not decide whether the action runs.
     */
    private List<String> checkVideoPermission() {
        final int permissionCamera = ContextCompat.checkSelfPermission(PermissionRequestActivity.this, Manifest.permission.CAMERA);
        final int permissionCall = ContextCompat.checkSelfPermission(PermissionRequestActivity.this, Manifest.permission.CALL_PHONE);
        final int permissionPhone = ContextCompat.checkSelfPermission(PermissionRequestActivity.this, Manifest.permission.READ_PHONE_STATE);
        final int permissionRecord = ContextCompat.checkSelfPermission(PermissionRequestActivity.this, Manifest.permission.RECORD_AUDIO);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (permissionPhone != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final int permissionPhoneAnswer = ContextCompat.checkSelfPermission(PermissionRequestActivity.this, Manifest.permission.ANSWER_PHONE_CALLS);
            if (permissionPhoneAnswer != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.ANSWER_PHONE_CALLS);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                int perm = ContextCompat.checkSelfPermission(PermissionRequestActivity.this, Manifest.permission.BLUETOOTH_CONNECT);
                if (perm != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(Manifest.permission.BLUETOOTH_CONNECT);
                }

                if (ContextCompat.checkSelfPermission(PermissionRequestActivity.this, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(Manifest.permission.READ_PHONE_NUMBERS);
                }
            }
        }
        if (permissionCall != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CALL_PHONE);
        }
        if (permissionRecord != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
        }
        if (permissionCamera != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }
        if (permissionRecord != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
        }
        return listPermissionsNeeded;
    }
    private void requestVideoPermission() {
        List<String> listPermissionsNeeded = checkVideoPermission();
        if (!listPermissionsNeeded.isEmpty()) {
            requestAppPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_VIDEO_PERMISSION);
        }
    }

    /**
     * Mode 3 checks and requests the full first-run set, with message text chosen by API level.
     */
    public void showFirstVideoCallPermission(MyAction action) {
        showAudioPermissionMessage(3, action);
    }

    /**
     * Incoming and outgoing calls both use mode 1, so they show the same text.
     */
    public void showIncomingCallPermission(MyAction action) {
        showAudioPermissionMessage(1, action);
    }

    public void showOutgoingCallPermission(MyAction action) {
        showAudioPermissionMessage(1, action);
    }

    /**
     * Lists RECORD_AUDIO on every version, plus READ_PHONE_NUMBERS from API 31. Only mode 1 of
     * showAudioPermissionMessage uses it, and only to decide whether to ask.
     */
    private List<String> checkOutgoingCallPermission() {
        final int permissionRecordAudio = ContextCompat.checkSelfPermission(PermissionRequestActivity.this, Manifest.permission.RECORD_AUDIO);
        List<String> listPermissionsNeeded = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(PermissionRequestActivity.this, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.READ_PHONE_NUMBERS);
            }
        }

        if (permissionRecordAudio != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
        }
        return listPermissionsNeeded;
    }

    /**
     * On API 33 exactly, READ_MEDIA_AUDIO is listed only when it is missing and the platform says
     * a rationale should be shown, which is false before the first ask. From API 34 it is listed
     * whenever missing. RECORD_AUDIO follows, then any storage permissions missing below API 33.
     */
    private List<String> checkAudioRecordPermission() {
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            final int permission = ContextCompat.checkSelfPermission(PermissionRequestActivity.this, Manifest.permission.READ_MEDIA_AUDIO);
            if(Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU){
                if ((shouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_AUDIO)) && (permission != PackageManager.PERMISSION_GRANTED)) {
                    listPermissionsNeeded.add(Manifest.permission.READ_MEDIA_AUDIO);
                }
            }else {
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(Manifest.permission.READ_MEDIA_AUDIO);
                }
            }
        }
        final int permissionAudio = ContextCompat.checkSelfPermission(PermissionRequestActivity.this, Manifest.permission.RECORD_AUDIO);
        if (permissionAudio != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
        }
        List<String> list = checkExternalStoragePermission();
        if (!list.isEmpty()) {
            listPermissionsNeeded.addAll(list);
        }
        return listPermissionsNeeded;
    }

    public void showAudioPermissionMessage(int mode, MyAction action) {
        showAudioPermissionMessage(-1, mode, action);
    }

    /**
     * Mode 1 decides whether to ask with the shorter outgoing-call list, but the dialog action
     * always calls requestFirstPermissions with the full set. Example on API 33, mode 1, with only
     * RECORD_AUDIO missing: the dialog appears, and the request also carries any missing
     * POST_NOTIFICATIONS, BLUETOOTH_CONNECT or ANSWER_PHONE_CALLS.
     */
    public void showAudioPermissionMessage(int messageId, int mode, MyAction action) {
        // checkFirstPermissions is evaluated here only to build the log line.
        ClientSingleton.toLog(getClass().getSimpleName(), "showAudioPermissionMessage mode=" + mode + " checkFirstPermissions()=" + checkFirstPermissions());
        List<String> listPermissionsNeeded = (mode == 2 || mode == 3) ? checkFirstPermissions() : checkOutgoingCallPermission();
        if (!listPermissionsNeeded.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            if (mode == 1) {
                builder.append(getString(R.string.microphone_request_m110));
            } else if(mode == 2) {
                builder.append(getString(R.string.microphone_request_m111));
            } else if(mode == 3) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    builder.append(getString(R.string.microphone_request_m1100_14));
                else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    builder.append(getString(R.string.microphone_request_m1100_));
                else
                    builder.append(getString(R.string.microphone_request_m1100));
            }
            builder.append(" ").append(ClientApplication.applicationName).append(" ");
            // Below API 31, mode 3 appends nothing after the app name.
            if (mode == 3) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    builder.append(getString(R.string.microphone_request_m12_14));
                else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    builder.append(getString(R.string.microphone_request_m12_));
            } else {
                builder.append(getString(R.string.microphone_request_m12));
            }
            showPermissionView(messageId, builder.toString(), () -> {
                myAction = action;
                requestFirstPermissions();
            });
        } else {
            if (action != null)
                action.execute();
        }
    }

    /**
     * Order: POST_NOTIFICATIONS from API 33, BLUETOOTH_CONNECT and READ_PHONE_NUMBERS from API 31,
     * READ_PHONE_STATE, ANSWER_PHONE_CALLS from API 26, CALL_PHONE, RECORD_AUDIO. Its result case
     * lets call work start on CALL_PHONE, RECORD_AUDIO and the phone-number check alone.
     */
    private List<String> checkFirstPermissions() {
        final int permissionReadCall = ContextCompat.checkSelfPermission(PermissionRequestActivity.this, Manifest.permission.CALL_PHONE);
        final int permissionAudio = ContextCompat.checkSelfPermission(PermissionRequestActivity.this, Manifest.permission.RECORD_AUDIO);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int perm = ContextCompat.checkSelfPermission(PermissionRequestActivity.this, Manifest.permission.BLUETOOTH_CONNECT);
            if (perm != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.BLUETOOTH_CONNECT);
            }

            if (ContextCompat.checkSelfPermission(PermissionRequestActivity.this, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.READ_PHONE_NUMBERS);
            }
        }
        final int permissionReadPhone = ContextCompat.checkSelfPermission(PermissionRequestActivity.this, Manifest.permission.READ_PHONE_STATE);
        if (permissionReadPhone != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final int permissionPhoneAnswer = ContextCompat.checkSelfPermission(PermissionRequestActivity.this, Manifest.permission.ANSWER_PHONE_CALLS);
            if (permissionPhoneAnswer != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.ANSWER_PHONE_CALLS);
            }
        }
        if (permissionReadCall != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CALL_PHONE);
        }
        if (permissionAudio != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
        }
        return listPermissionsNeeded;
    }

    private void requestFirstPermissions() {
        List<String> listPermissionsNeeded = checkFirstPermissions();
        ClientSingleton.toLog(getClass().getSimpleName(), "requestFirstPermissions listPermissionsNeeded " + listPermissionsNeeded);
        if (!listPermissionsNeeded.isEmpty()) {
            // Uses the framework requestPermissions directly, so these permissions are not marked
            // through setProperty.
            requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), PERMISSIONS_REQUEST_FIRST_PERMISSION);
        }
    }

    public void showContactPermissionMessage(int mode, MyAction action) {
        showContactPermissionMessage(-1, mode, action);
    }

    /**
     * Modes 1 and 2 pick different texts; any other mode gives an empty message. When nothing is
     * missing, the action runs without a null test, so callers must pass one.
     */
    public void showContactPermissionMessage(int messageId, int mode, MyAction action) {
        List<String> listPermissionsNeeded = checkContactBookPermission();
        if (!listPermissionsNeeded.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            if (mode == 1) {
                builder.append(getString(R.string.contacts_request_m11)).append(" ").append(ClientApplication.applicationName).append(" ").append(getString(R.string.contacts_request_m12));
            } else if (mode == 2) {
                builder.append(getString(R.string.contacts_request_m21)).append(" ").append(ClientApplication.applicationName).append(" ").append(getString(R.string.contacts_request_m22));
            }
            showPermissionView(messageId, builder.toString(), () -> {
                myAction = action;
                checkLoadContactBookPermission();
            });
        } else {
            action.execute();
        }
    }

    /**
     * May be called from any thread; the dialog itself is always shown on the main looper.
     */
    public void showPermissionView(int messageId, String message, MyAction action) {
        // wait up to about 10 seconds while the activity is finishing
        int count = 0;
        // Because of the post-increment, the loop sleeps at most 1001 times for 10 ms, about 10 s.
        // An activity still finishing exits with count 1002, and one that is not finishing exits
        // with count 1. On the main thread, this wait holds that thread.
        while (count++ <= 1000 && isFinishing()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        ClientSingleton.toLog(getClass().getSimpleName(), "PermissionRequestActivity.this.isFinishing()=" + isFinishing() + " count=" + count);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show(messageId, message, action);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> show(messageId, message, action));
        }
    }

    /**
     * Checked again on the main thread, because the activity may start finishing between the wait
     * and the posted run.
     */
    private void show(int messageId, String message, MyAction action) {
        if (!isFinishing())
            ClientSingleton.getClassSingleton().showDialog(PermissionRequestActivity.this, messageId, message, action);
    }

    /**
     * Lists WRITE_CONTACTS before READ_CONTACTS when both are missing.
     */
    private List<String> checkContactBookPermission() {
        final int permissionReadContacts = ContextCompat.checkSelfPermission(PermissionRequestActivity.this, Manifest.permission.READ_CONTACTS);
        final int permissionWriteContacts = ContextCompat.checkSelfPermission(PermissionRequestActivity.this, Manifest.permission.WRITE_CONTACTS);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (permissionWriteContacts != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_CONTACTS);
        }
        if (permissionReadContacts != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_CONTACTS);
        }
        return listPermissionsNeeded;
    }

    /**
     * Recomputes the list when the dialog runs its action and sends it under
     * REQUEST_LOAD_CONTACTS_PERMISSION.
     */
    private void checkLoadContactBookPermission() {
        List<String> listPermissionsNeeded = checkContactBookPermission();
        if (!listPermissionsNeeded.isEmpty()) {
            requestAppPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_LOAD_CONTACTS_PERMISSION);
        }
    }

    /**
     * Marks each permission as a true property on the singleton before the system prompt. A
     * failure for one permission is printed and the loop goes on, so the request is still sent.
     */
    private void requestAppPermissions(String[] permissions, int requestCode) {
        for (String perm : permissions) {
            try {
                ClientSingleton.getClassSingleton().setProperty(perm, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    /**
     * Builds a Yes/No dialog with a custom checkbox row. The answer sets the connector property
     * exportContacts, true for Yes; Yes also loads the contact book. The checkbox decides whether
     * the dialog appears again. Reached only from the contact-book result, after the ext callback
     * was found non-null.
     */
    private void loadContacts() {
        // An AtomicBoolean lets the two lambdas share and flip one flag, which a captured plain
        // local cannot do.
        AtomicBoolean checked = new AtomicBoolean(false);
        LinearLayout container = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Side margins use the start_button_hheight dimension, and top and bottom use
        // contat_empty.
        params.leftMargin = ClientSingleton.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.start_button_hheight);
        params.rightMargin = ClientSingleton.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.start_button_hheight);
        params.bottomMargin = ClientSingleton.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.contat_empty);
        params.topMargin = ClientSingleton.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.contat_empty);
        params.gravity = Gravity.LEFT;

        container.setLayoutParams(params);
        // Setting the focusable and clickable to true allows
        // the container to handle the click event
        container.setFocusable(true);
        container.setClickable(true);

        // ImageView is child 1
        MyImageView imageView = new MyImageView(this);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(ClientSingleton.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.image_width),
                ClientSingleton.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.image_width)));
        imageView.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.ic_check_off));
        container.addView(imageView);

        container.setOnClickListener(v -> {
            // Each tap flips the flag and swaps the icon between the on and off images.
            checked.set(!checked.get());
            imageView.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(checked.get() ? R.raw.ic_check_on_v2 : R.raw.ic_check_off));
        });
        // TextView is the text label of the checkbox
        TextView textView = new TextView(this);
        LinearLayout.LayoutParams paramsText = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        paramsText.gravity = Gravity.CENTER_VERTICAL;
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setLayoutParams(paramsText);
        textView.setText(getString(R.string.load_contacts_save));
        textView.setTextColor(ContextCompat.getColor(ClientSingleton.getApplicationContext(), R.color.date_start_background));
        container.addView(textView);
        adTransfer = MyMenu.getInstance(this).setMenuTitleLabel(new MenuItemValue(getString(R.string.load_contacts_title))).addExtraLabel(getString(R.string.load_contacts_subject))
                .setItemTitles(Arrays.asList(new MenuItemValue(getString(R.string.yes)), new MenuItemValue(getString(R.string.no)))).setTextCentreAlignment(true)
                .addExtraLabel(container).setOnItemClickListener(v -> {
                    MenuItemValue selected = (MenuItemValue) v.getTag();
                    int index = selected.getIndex();
                    try {
                        // Index 0 is the first item, Yes. A missing connector or a failed set is
                        // printed, and the rest still runs.
                        ClientSingleton.getClassSingleton().getClientConnector().setProperty("exportContacts", index == 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (index == 0) {
                        permissionExtRequestCallback.loadContactBook();
                    }
                    // Save the flag so the dialog is not shown next time
                    ClientSettings.setLocalParameter("keyUploadContactsBook", !checked.get());
                    // Example: ticking the box once and answering No stores false, so a later
                    // contact-book grant skips this dialog and goes straight to loadContactBook.
                    // Dismissal uses adTransfer, which this method just set to this menu.
                    adTransfer.dismiss();
                }).build(true).show();
    }

    /**
     * No behavior here; a subclass can override it.
     */
    @Override
    public void goToBottomOfList(String data) {
    }

    public void removeCallView() {

    }

//------------------------------Configuration changed----------------

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only landscape and portrait reach the hook; any other orientation value stops after the
        // super call.
        if ((newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            onConfigurationChangedAction(newConfig);
        }
    }

    /**
     * Empty by default; subclasses override it to react to a rotation.
     */
    public void onConfigurationChangedAction(Configuration newConfig) {
    }
}
