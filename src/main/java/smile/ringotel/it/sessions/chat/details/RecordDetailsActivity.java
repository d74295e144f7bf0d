/*
 * Shows one call-recording message as a dialog. It parses the message's JSON content for caller,
 * called, file and duration, then fills the labels, the subject and comment fields, an optional
 * action link, and the player. When the recording is not usable locally, it asks the client
 * connector for it and registers this dialog as the FileTransferListener. The transfer callbacks
 * close the wait dialog and then share or play the file, depending on the isShareFile and
 * isPlayAutostart flags set by the click that started the fetch. AudioPlayer reports back through
 * the AudiomessageListener callbacks. These update the shared PlayingFile, the seek bar, the time
 * labels and the play/pause icon, posting view work to main-looper handlers.
 */
package smile.ringotel.it.sessions.chat.details;

import static smile.android.api.mainclasses.ClientSingleton.APPLICATION_NAME;
import static smile.android.api.mainclasses.ClientSingleton.IS_DARK_THEME;
import static smile.android.api.mainclasses.ClientSingleton.getApplicationContext;
import static smile.android.api.mainclasses.ClientSingleton.getClassSingleton;
import static smile.android.api.mainclasses.ClientSingleton.getLifeTimeString;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import smile.ringotel.it.settings.webview.WebviewActivity;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.ClientUtils;
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.MyAction;
import smile.android.api.util.audiomessage.AudioPlayer;
import smile.android.api.util.audiomessage.AudiomessageListener;
import smile.android.api.util.files.FileLocation;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.eventexecutor.EventThreadPoolManager;
import smile.cti.client.Activity;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.utils.PlayingFile;
import smile.ringotel.it.utils.combobox.ComboBox;

/**
 * An AlertDialog that is also its own click handler, its own file-transfer listener and the
 * listener of the AudioPlayer it creates, so all playback and download events come back into this
 * instance.
 */
public class RecordDetailsActivity extends AlertDialog implements FileTransferListener, AudiomessageListener, View.OnClickListener {

    private TableLayout rlPlayer1;
    private TextView tvTime;
    private TextView tvCurrent;
    private MyImageView ivPlayStop;
    /**
     * Playback state shared by the player callbacks. It stays null until the first startPlaying,
     * so before any playback getCurrentPosition returns 0 and the play button starts playback
     * instead of stopping it.
     */
    private PlayingFile pf;
    private ComboBox cbtypes;
    private RelativeLayout rlSeekBarToolTip;
    /**
     * Created in onCreate with this dialog as its listener, before init runs, because init may
     * already ask it for the media duration.
     */
    private AudioPlayer audioPlayer;

    private ProgressDialog waitDialog; //диалог ожидания получения файла с сервера
    private boolean isShareFile; //признак того что нужно поделиться файлом

    private boolean isPlayAutostart; //признак того что нужно проигрывать после загрузки

    /**
     * Must be set before onCreate, since onCreate reads its code, JSON content, call caller
     * number, status and activity.
     */
    private MessageInfo messageInfo;
    private SessionInfo sessionInfo;

    /**
     * Built asynchronously by initMenu once the subjects arrive, so it is null until then and the
     * arrow click checks for that.
     */
    private PopupMenu menuSubjects;
    /**
     * Local copy of the recording. It is null when FileLocation has no entry for the file name,
     * and it is replaced by the connector's file in transferEnded.
     */
    private File fileRec;

    /**
     * Server-side record name from the JSON key "file"; an empty value hides the player and the
     * share button.
     */
    private String file = "";
    private int duration = 0;   //длительность записи
    /**
     * Localized call-type label, also used as the first part of the shared text.
     */
    private String message = "";
    /**
     * Number shown in the dialog. init replaces it with the called number for other statuses, or
     * with the conference label.
     */
    private String caller = "";
    private String called = "";

    /**
     * Only stores the message and session; views are looked up and filled later in onCreate.
     */
    public RecordDetailsActivity(Context context, MessageInfo messageInfo, SessionInfo sessionInfo) {
        super(context);
        this.messageInfo = messageInfo;
        this.sessionInfo = sessionInfo;
    }

    /**
     * The labels are filled from messageInfo only once, in onCreate, so a later call affects the
     * save, star and share actions but not the text already shown.
     */
    public void setMessageInfo(MessageInfo messageInfo) {
        this.messageInfo = messageInfo;
    }

    public void setSessionInfo(SessionInfo sessionInfo) {
        this.sessionInfo = sessionInfo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AlertDialog windows carry these flags by default; clearing them lets the subject and
        // comment EditTexts take focus and bring up the soft keyboard.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // A transparent decor background, so only the layout's own background is visible around
        // the content.
        getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
        setContentView(R.layout.record_details_player);

        rlPlayer1 = findViewById(R.id.rlPlayer1);
        tvTime = findViewById(R.id.tvTime);
        tvCurrent = findViewById(R.id.tvCurrent);
        ivPlayStop = findViewById(R.id.ivPlayStop);
        ivPlayStop.setOnClickListener(this);

        // Assigned here, before init, because init sets its max and its change listener.
        seekBar = findViewById(R.id.seekBar);
        rlSeekBarToolTip = findViewById(R.id.rlSeekBarToolTip);
        ((TextView) rlSeekBarToolTip.findViewById(R.id.tvSeekBar)).setX(0);

        // The theme flag picks the light or dark variant of each icon loaded from the SVG cache.
        Bitmap bmp = MobileApplication.getInstance().getImageCache().getSvgBitmap(getClassSingleton().getRawResourceId(IS_DARK_THEME ? "ic_play_arrow_light" : "ic_play_arrow"), false);
        ivPlayStop.setImageBitmap(bmp);


        bmp = MobileApplication.getInstance().getImageCache().getSvgBitmap(getClassSingleton().getRawResourceId("chat_close"), false);
        ((MyImageView) findViewById(R.id.ivExit)).setImageBitmap(bmp);
        findViewById(R.id.ivExit).setOnClickListener(this);

        // The star icon starts blue only when the code is exactly 1; makeStarMessages later tests
        // just the low bit of the same code.
        bmp = MobileApplication.getInstance().getImageCache().getSvgBitmap(getClassSingleton().getRawResourceId(messageInfo.getCode() != 1 ? "mess_menu_star_night" : "profile_star_blue"), false);
        ((MyImageView) findViewById(R.id.ivStar)).setImageBitmap(bmp);
        findViewById(R.id.ivStar).setOnClickListener(this);

        bmp = MobileApplication.getInstance().getImageCache().getSvgBitmap(getClassSingleton().getRawResourceId("ic_profile_share"), false);
        ((MyImageView) findViewById(R.id.ivShare)).setImageBitmap(bmp);
        findViewById(R.id.ivShare).setOnClickListener(this);

        bmp = MobileApplication.getInstance().getImageCache().getSvgBitmap(getClassSingleton().getRawResourceId("nav_done_night"), false);
        ((MyImageView) findViewById(R.id.ivOk)).setImageBitmap(bmp);
        findViewById(R.id.ivOk).setOnClickListener(this);

        audioPlayer = new AudioPlayer(this);

        // Must run after the views and audioPlayer exist, since it fills the views and may call
        // audioPlayer.getMediaDuration.
        init();

        bmp = MobileApplication.getInstance().getImageCache().getSvgBitmap(getClassSingleton().getRawResourceId(IS_DARK_THEME ? "combobox_arrow_light" : "combobox_arrow"), false);
        ((MyImageView) findViewById(R.id.ivArrowDown)).setImageBitmap(bmp);
        // The popup is anchored on the arrow view, and the arrow click only shows it once initMenu
        // has finished building it.
        initMenu(findViewById(R.id.ivArrowDown));
        findViewById(R.id.ivArrowDown).setOnClickListener(this);

    }

    /**
     * Fills every text field from the message, shows the action link when present, and sets up the
     * player. It also starts fetching the record when the local copy is absent or empty.
     */
    private void init() {
        try {
            // Missing keys default to an empty string or 0. If the content is not valid JSON, the
            // exception is printed and all fields keep those defaults.
            JSONObject jo = new JSONObject(messageInfo.getContent());
            caller = jo.has("caller") ? jo.getString("caller") : "";
            called = jo.has("called") ? jo.getString("called") : "";
            file = jo.has("file") ? jo.getString("file") : "";
            // The duration arrives as a string of seconds, for example "42", which becomes 42 here
            // and 42000 after the conversion below.
            duration = jo.has("duration") ? Integer.parseInt(jo.getString("duration")) : 0;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A caller number of "Conference" shows the duration label and replaces the caller with
        // the conference text.
        if ("Conference".equals(messageInfo.getCallCallerNumber())) {
            message = MobileApplication.getApplicationResources().getString(getClassSingleton().getStringResourceId("call_duration"));
            caller = MobileApplication.getApplicationResources().getString(getClassSingleton().getStringResourceId("call_conference"));
        } else {
            // Statuses 5 and 13 keep the caller and use session_message1. Every other status uses
            // session_message2 and shows the called number instead.
            if (messageInfo.getStatus() == 5 || messageInfo.getStatus() == 13) {
                message = MobileApplication.getApplicationResources().getString(getClassSingleton().getStringResourceId("session_message1"));
            } else {
                message = MobileApplication.getApplicationResources().getString(getClassSingleton().getStringResourceId("session_message2"));
                caller = called;
            }
        }

        // Seconds to milliseconds, for example 42 to 42000. This value feeds the bracketed time,
        // the seek bar max and the total time label.
        duration *= 1000;
        ((TextView) findViewById(R.id.tvMessageTime)).setText("(" + getLifeTimeString(duration) + ")");
        ((TextView) findViewById(R.id.tvCallType)).setText(message);

        ((TextView) findViewById(R.id.tvCallNumber)).setText(caller);

        final Activity activity = messageInfo.getActivity();
        ((EditText) findViewById(R.id.etSubject)).setText(activity.getSubject());
        ((EditText) findViewById(R.id.etComments)).setText(activity.getComment());

        // The link block appears only for a non-empty URL that ClientUtils.isLink accepts;
        // otherwise llActivityLink keeps the visibility set in the layout.
        String actionLink = activity.getApplicationUrl();

        Log.e(getClass().getSimpleName(), "activity.getApplicationUrl() = " + actionLink );
        if (actionLink != null && actionLink.isEmpty() == false && ClientUtils.isLink(actionLink)){
            String serviceId= activity.getServiceId();
            // The title is the connector's service name for the activity's service id, or the
            // fixed text "Pop-up URL" when there is no id.
            String serviceName = serviceId!=null ? ClientSingleton.getClassSingleton().getClientConnector().getServiceName(serviceId) : "Pop-up URL";
            ((TextView) findViewById(R.id.tvActionLinkTitle)).setText(serviceName);

            TextView tvActivityLink = ((TextView) findViewById(R.id.tvActivityLink));
            tvActivityLink.setPaintFlags(tvActivityLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG );
            // getStringResourceId returns an int, so this calls setText(int), which loads the
            // string resource with that id.
            tvActivityLink.setText(ClientSingleton.getClassSingleton().getStringResourceId("open_activity"));
            // The URL is stored in the tag; both the open handler and the copy handler read it
            // back from there.
            tvActivityLink.setTag(actionLink);

            TextView tvCopyLink = ((TextView) findViewById(R.id.tvCopyLink));
            tvCopyLink.setPaintFlags(tvCopyLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG );
            tvCopyLink.setText(ClientSingleton.getClassSingleton().getStringResourceId("copy_link"));

            MobileApplication.setSvgToView((MyImageView) findViewById(R.id.ivActivityLink), ClientSingleton.getClassSingleton().getRawResourceId("open_url") );
            MobileApplication.setSvgToView((MyImageView) findViewById(R.id.ivCopyLink), ClientSingleton.getClassSingleton().getRawResourceId("copy_link") );

            findViewById(R.id.llBActivityLink).setOnClickListener(this);
            findViewById(R.id.llBCopyLink).setOnClickListener(this);
            findViewById(R.id.llActivityLink).setVisibility(View.VISIBLE);
        }

        // Each cursor colour is set in its own try, so a failure on the subject field still lets
        // the comment field get its colour.
        try {
            MobileApplication.getInstance().setCursorColor(((EditText) findViewById(R.id.etSubject)), getContext().getResources().getColor(R.color.cursorColor));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            MobileApplication.getInstance().setCursorColor(((EditText) findViewById(R.id.etComments)), getContext().getResources().getColor(R.color.cursorColor));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A conference entry gets neither player nor share button, whatever the JSON file value
        // is.
        if ("Conference".equals(messageInfo.getCallCallerNumber())) {
            findViewById(R.id.ivShare).setVisibility(View.GONE);

            rlPlayer1.setVisibility(View.GONE);
            ivPlayStop.setVisibility(View.GONE);
        } else {
            if (file == null || file.isEmpty())
                findViewById(R.id.ivShare).setVisibility(View.GONE);

            // Three cases. If there is no local location, the record is requested directly,
            // without a wait dialog. If the location exists but the file is missing or empty,
            // getRecord shows the wait dialog and disables autostart. If the file is present, the
            // player measures it and reports back through setMediaDuration.
            if (!file.isEmpty()) {
                fileRec = FileLocation.getFile(file, true);
                ClientSingleton.toLog(getClass().getSimpleName(), "Record file=" + file + " fileRec=" + fileRec);
                if (fileRec == null) {
                    getClassSingleton().getClientConnector().getRecord(file, this);
                } else {
                    ClientSingleton.toLog(getClass().getSimpleName(), "Record fileRec.exists=" + fileRec.exists() + " lenght=" + fileRec.length());
                    if (fileRec.exists() == false || fileRec.length() == 0) {
                        isPlayAutostart = false;
                        getRecord();
                    } else {
                        audioPlayer.getMediaDuration(fileRec);
                    }
                }
                rlPlayer1.setVisibility(View.VISIBLE);
                ivPlayStop.setVisibility(View.VISIBLE);
            } else {
                rlPlayer1.setVisibility(View.GONE);
                ivPlayStop.setVisibility(View.GONE);
            }

            // This max comes from the JSON duration in milliseconds; setMediaDuration and
            // startPlaying replace it with the player's value.
            seekBar.setMax(duration);
            seekBar.setProgress(0);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress changes from the user and from setCurrentPosition both move the
                    // tooltip text and its arrow.
                    updateTooltip(seekBar, getClassSingleton().getTimeString(progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // The tooltip is updated at once but made visible only after the delay, and
                    // only if it was hidden at the moment of touch.
                    if (rlSeekBarToolTip.getVisibility() == View.INVISIBLE) {
                        updateTooltip(seekBar, getClassSingleton().getTimeString(seekBar.getProgress()));

                        Handler h = new Handler(ClientSingleton.getApplicationContext().getMainLooper());
                        h.postDelayed(() -> {
                            rlSeekBarToolTip.setVisibility(View.VISIBLE);
                        }, 200); // здержка вывода
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The player is moved only when the touch is released, so dragging changes the
                    // bar without seeking until the finger lifts.
                    rlSeekBarToolTip.setVisibility(View.INVISIBLE);
                    if (audioPlayer != null) {
                        audioPlayer.setPlayerCurrentPosition(seekBar.getProgress());
                    }
                }
            });

            // The labels start at zero and at the JSON duration until the player reports its own
            // values.
            tvCurrent.setText(getClassSingleton().getTimeString(0L));
            tvTime.setText(getClassSingleton().getTimeString(duration));
        }
    }

    /**
     * No action on start; the wait dialog is shown by getRecord or by the progress events.
     */
    @Override
    public void transferStarted(FileInfo info) {

    }



    @Override
    public void transferProgress(FileInfo info) {
        // A progress event re-shows the wait dialog only while this dialog is shown and no wait
        // dialog is visible, so repeated events do not stack dialogs.
        if (isShowing() && (waitDialog == null || !waitDialog.isShowing())) {
            Handler h = new Handler(getContext().getMainLooper());
            h.post(this::startReceiveFile);
        }
    }

    /**
     * Closes the wait dialog and stops listening to this transfer. It then takes the downloaded
     * file from the connector and either shares it or plays it; any exception is only printed.
     */
    @Override
    public void transferEnded(FileInfo info) {
        // Posted to the main looper because the dialog is dismissed from a UI call, while this
        // callback may arrive from another thread.
        Handler h = new Handler(getContext().getMainLooper());
        h.post(this::closeWaitDialog);

        // Detaching here stops further events for this FileInfo from reaching the dialog.
        info.removeTransfrerListener(this);

        Log.e(getClass().getSimpleName(), "transferEnded isShareFile=" + isShareFile + " " + info.getMediaDuration());
        try {
            fileRec = getClassSingleton().getClientConnector().getFile(info);
            Log.e(getClass().getSimpleName(), "transferEnded fileRec=" + fileRec);
            // Sharing takes precedence, and the flag is reset first so a later download does not
            // share again.
            if (isShareFile) {
                //простой шаринг файла
                isShareFile = false;
                shareMessages();
            } else {
                // Playback starts only when the play button began the download. startPlaying is
                // called directly with the media duration the transfer reports, for example 42000
                // as an int.
                if (isPlayAutostart) {
                    audioPlayer.playWavFile(fileRec);
                    startPlaying("", (int) info.getMediaDuration());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the id of the clicked view; every branch here belongs to a view whose
        // listener was set in onCreate or init.
        switch (view.getId()) {
            case R.id.ivArrowDown:
                if (menuSubjects != null)
                    menuSubjects.show();
                break;

            case R.id.ivExit:
                audioPlayer.onExit();
                dismiss();
                break;
            case R.id.ivOk:
                if (audioPlayer != null)
                    audioPlayer.onExit();

                // Both texts are read on the UI thread before the background thread starts.
                final String comments = ((EditText) findViewById(R.id.etComments)).getText().toString();
                final String subject = ((EditText) findViewById(R.id.etSubject)).getText().toString();

                // When both fields are empty nothing is sent, so the stored activity keeps its
                // previous subject and comment.
                if (!comments.isEmpty() || !subject.isEmpty()) {
                    // updateActivity runs on a new thread, after the activity object has been
                    // changed in place with the new subject and comment.
                    new Thread(() -> {
                        final Activity activity = messageInfo.getActivity();
                        activity.setSubject(subject);
                        activity.setComment(comments);
                        try {
                            getClassSingleton().getClientConnector().updateActivity(activity);

                            final Activity updatedActivity = messageInfo.getActivity();
                            Log.e(getClass().getSimpleName(), "activity1=" + updatedActivity + " comment=" + updatedActivity.getComment());

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }).start();
                }
                // Dismissal comes 200 ms later on mHandler and does not wait for the update thread
                // to finish.
                mHandler.postDelayed(() -> {
                    dismiss();
                }, 200);

                break;
            case R.id.ivStar:
                makeStarMessages();
                break;
            case R.id.ivPlayStop:
                // Set before any fetch, so transferEnded plays the record once it arrives.
                isPlayAutostart = true;
                if (file.length() != 0 && fileRec == null) {
                    getRecord();
                    return;
                }
                // A missing or zero-length file is downloaded again. Otherwise the button stops
                // playback if pf says it is playing, and starts it if not; a failure to start
                // triggers a fresh download.
                if (fileRec.exists() == false || fileRec.length() == 0) {
                    getRecord();
                    return;
                } else if (pf != null && pf.playing) {
                    audioPlayer.stopPlay();
                } else {
                    try {
                        audioPlayer.playWavFile(fileRec);
                    } catch (Exception e) {
                        e.printStackTrace();
                        getRecord();
                    }
                }
                break;
            case R.id.ivShare:
                getMissingStoragePermissions(() -> {
                });
                // Marks the download as being for sharing and prevents it from being played when
                // transferEnded runs.
                isShareFile = true;
                isPlayAutostart = false;
                Log.e(getClass().getSimpleName(), "file.length()=" + file.length() + " fileRec=" + fileRec);

                if (file.length() != 0 && fileRec == null) {
                    getRecord();
                    return;
                }

                // A missing local file is downloaded first and shared by transferEnded; an
                // existing one is shared at once.
                if (fileRec.exists() == false) {
                    getRecord();
                } else shareMessages();
                break;

            case R.id.llBActivityLink: {
                Context context = getContext();
                // A stored local setting picks the external browser. Otherwise WebviewActivity
                // opens with the link title and the URL as extras.
                if (ClientSettings.getLocalBoolean("keyOpenUrlInExternalBrowser")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse((String) findViewById(R.id.tvActivityLink).getTag()));
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, WebviewActivity.class);
                    intent.putExtra("title", (((TextView) findViewById(R.id.tvActionLinkTitle)).getText()));
                    intent.putExtra("url", (String) findViewById(R.id.tvActivityLink).getTag());
                    context.startActivity(intent);
                }
                break;
            }
            case R.id.llBCopyLink:
                // Copies the URL kept in the link view's tag to the clipboard as plain text.
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied ContactInfoId Shell", (String) findViewById(R.id.tvActivityLink).getTag());
                clipboard.setPrimaryClip(clip);
                break;

        }
    }

    /**
     * Collects the permissions not yet granted; nothing is requested here. Camera is always
     * checked. Android 14 and above adds the three media read permissions and write storage.
     * Android 12L and below adds write and read storage. Android 13 checks only the camera.
     */
    private List<String> getMissingStoragePermissions(MyAction myAction) {
        List<String> permissionsStorage = new ArrayList<>();

        int checkIn = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.CAMERA);
        if (checkIn != PackageManager.PERMISSION_GRANTED) {
            permissionsStorage.add(Manifest.permission.CAMERA);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            int checkAudio = ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.READ_MEDIA_AUDIO);

            int checkImage = ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.READ_MEDIA_IMAGES);

            int checkVideo = ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.READ_MEDIA_VIDEO);

            if (checkAudio != PackageManager.PERMISSION_GRANTED) {
                permissionsStorage.add(Manifest.permission.READ_MEDIA_AUDIO);
            }

            if (checkImage != PackageManager.PERMISSION_GRANTED) {
                permissionsStorage.add(Manifest.permission.READ_MEDIA_IMAGES);
            }

            if (checkVideo != PackageManager.PERMISSION_GRANTED) {
                permissionsStorage.add(Manifest.permission.READ_MEDIA_VIDEO);
            }

            int checkReadWrite = ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (checkReadWrite != PackageManager.PERMISSION_GRANTED) {
                permissionsStorage.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionsStorage.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionsStorage.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

        }

        Log.d(getClass().getSimpleName(), "checkPhotoPermission " + permissionsStorage);
        return permissionsStorage;
    }

    /**
     * Shows the wait dialog on the main looper and then asks the connector for the record. The
     * result comes back through the transfer callbacks of this dialog.
     */
    private void getRecord() {
        Handler h = new Handler(getContext().getMainLooper());
        h.post(this::startReceiveFile);
        getClassSingleton().getClientConnector().getRecord(file, this);
    }

    /**
     * Created without a looper argument, so it is bound to the thread that constructs the dialog.
     * It carries the view updates from the player callbacks and the delayed dismiss.
     */
    private final Handler mHandler = new Handler();

    @Override
    public int getCurrentPosition(String path) {
        if (pf != null)
            return pf.current;

        return 0;
    }

    /**
     * Replaces the JSON-based duration with the player's value, for example 41870, and uses it as
     * the seek bar max. The label is updated through mHandler.
     */
    @Override
    public void setMediaDuration(long duration) {
        this.duration = (int)duration;
        seekBar.setMax(this.duration);


        mHandler.post(() -> {
            tvTime.setText(getClassSingleton().getTimeString(duration));
        });
    }

    @Override
    public void setCurrentPosition(String path, int current) {
        if (pf != null) {
            pf.current = current;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {

                seekBar.setProgress(current);
                tvCurrent.setText(getClassSingleton().getTimeString(current));
            }
        });
    }

    @Override
    public void startPlaying(String path, int duration) {
        if (pf == null) {
            pf = new PlayingFile();
            pf.current = 0;
        }

        pf.playing = true;
        pf.duration = duration;
        this.duration = duration;
        seekBar.setMax(duration);

        mHandler.post(() -> {
            tvTime.setText(getClassSingleton().getTimeString(duration));

            Bitmap bmp = MobileApplication.getInstance().getImageCache().getSvgBitmap(pf.playing ? ClientSingleton.getClassSingleton().getRawResourceId(IS_DARK_THEME ? "ic_pause_arrow_light" : "ic_pause") : ClientSingleton.getClassSingleton().getRawResourceId(IS_DARK_THEME ? "ic_play_arrow_light" : "ic_play_arrow"), false);
            ivPlayStop.setImageBitmap(bmp);

        });
    }

    @Override
    public void stopPlaying(String path) {

        if (pf != null) {
            pf.playing = false;
        }

        mHandler.post(() -> {

            Bitmap bmp = MobileApplication.getInstance().getImageCache().getSvgBitmap(getClassSingleton().getRawResourceId(IS_DARK_THEME ? "ic_play_arrow_light" : "ic_play_arrow"), false);

            ivPlayStop.setImageBitmap(bmp);

        });
    }

    private SeekBar seekBar;


    /**
     * Sends the opposite of the code's low bit: a code of 3 has low bit 1 and sends 0, and a code
     * of 2 sends 1. After 250 ms the icon is redrawn from whatever code messageInfo holds at that
     * moment.
     */
    private void makeStarMessages() {
        int star = (messageInfo.getCode() & 1) == 1 ? 0 : 1;
        SendRequest.markMessage(ClientSingleton.getApplicationContext(), sessionInfo, messageInfo, star);

        Handler h = new Handler();

        h.postDelayed(() -> {
                    ImageCache ic = MobileApplication.getInstance().getImageCache();

                    ((MyImageView) findViewById(R.id.ivStar)).setImageBitmap(ic.getSvgBitmap(getClassSingleton().getRawResourceId(((messageInfo.getCode() & 1) == 1) ? "mess_menu_star" : "mess_menu_star_night")));


                }
                , 250 // value in milliseconds
        );
    }

    /**
     * The text is the call-type label, " : ", the caller and a newline, for example "Incoming :
     * 101\n", followed by the subject id when it is non-empty. It is shared together with fileRec.
     */
    private void shareMessages() {
        String shareText = message + " : " + caller + "\n";
        if (messageInfo.getSubjectId() != null && messageInfo.getSubjectId().length() > 0) {
            shareText += messageInfo.getSubjectId();
        }

        ClientSingleton.getClassSingleton().shareIntentSpecificApps(sessionInfo.getSessionId(), messageInfo.getId(), fileRec, shareText);
    }

    /**
     * Loads the activity subjects on a pool thread, passing 0 when the session status is
     * non-negative and 1 otherwise. The popup is built on the main looper; choosing an item
     * replaces the subject text.
     */
    private void initMenu(View view) {
        EventThreadPoolManager.getInstance().execute(() -> {
            List<String> subjects = getClassSingleton().getClientConnector().getActivitySubjects(sessionInfo.getStatus() >= 0 ? 0 : 1);
            new android.os.Handler(Looper.getMainLooper()).post(() -> {
                ContextThemeWrapper wrapper = new ContextThemeWrapper(getContext(), R.style.PopupMenu);
                menuSubjects = new PopupMenu(wrapper, view);

                // Each subject becomes one menu item titled with its text, in list order; an empty
                // list gives an empty menu.
                for (int i = 0; i < subjects.size(); ++i) {
                    menuSubjects.getMenu().add(subjects.get(i));

                }

                menuSubjects.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem item) {
                        ((EditText) findViewById(R.id.etSubject)).setText(item.getTitle());

                        return true;
                    }
                });
            });
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Playback stops whenever the dialog stops, and a record still loading is not played when
        // it arrives.
        isPlayAutostart = false;
        if (audioPlayer != null)
            audioPlayer.onExit();
    }


    /**
     * Resetting the field to null makes the next startReceiveFile build a fresh progress dialog.
     */
    public void closeWaitDialog() {
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
        waitDialog = null;
    }

    /**
     * Creates the progress dialog once and shows it only if it is not already showing, so repeated
     * calls do not stack dialogs. A BadTokenException, thrown when the window cannot host the
     * dialog, is swallowed and no wait dialog appears.
     */
    public void startReceiveFile() {
        if (waitDialog == null) {
            waitDialog = new ProgressDialog(getContext(), R.style.ProgressDialogStyle);
            waitDialog.setTitle(APPLICATION_NAME);
        }
        if (!waitDialog.isShowing()) {
            waitDialog.setMessage(getContext().getString(getClassSingleton().getStringResourceId("wait_load_record")));
            try {
                waitDialog.show();
            } catch (WindowManager.BadTokenException e) {
            }
        }
    }

    /**
     * Places the tooltip over the thumb. The usable track width is scaled by progress divided by
     * the max plus 10 dp in pixels. With width 1000, left padding 20, max 60000 and an offset of
     * 26, a progress of 30000 gives 1000*30000/60026 = 499, so thumbPos is 519.
     */
    private void updateTooltip(SeekBar seekBar, String message) {
        TextView tvProg = ((TextView) rlSeekBarToolTip.findViewById(R.id.tvSeekBar));
        View vLine = rlSeekBarToolTip.findViewById(R.id.vArrow);

        int addOffset = Math.round(convertDpToPixel(10, getApplicationContext()));
        int maxStroke = seekBar.getMax() + addOffset;
        int width = seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
        int thumbPos = seekBar.getPaddingLeft() + ((width * seekBar.getProgress()) / (maxStroke == 0 ? 1 : maxStroke));

        tvProg.setText(message);
        // Posted so that tvProg's width is measured after the new text has been laid out.
        tvProg.post(new Runnable() {
            @Override
            public void run() {
                WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point size = new Point();

                display.getSize(size);
                int widthScreen = size.x;

                vLine.setX(thumbPos - seekBar.getThumbOffset());
                // Near the left edge the text starts 20 px left of the arrow. Near the right edge
                // of the screen it ends 20 px past the arrow. Otherwise it is centred on the
                // thumb.
                if (thumbPos - (tvProg.getWidth() / 2) - seekBar.getPaddingLeft() < 0) {
                    tvProg.setX(vLine.getX() - 20);
                } else if ((thumbPos + (tvProg.getWidth() / 2) + seekBar.getPaddingRight()) > widthScreen) {
                    tvProg.setX(vLine.getX() - tvProg.getWidth() + 20 + vLine.getWidth());
                } else {
                    tvProg.setX((thumbPos - tvProg.getWidth() / 2.0F));
                }
            }
        });
    }

    /**
     * Multiplies dp by densityDpi/160; for example 10 dp at 480 dpi gives 30 px, and at 420 dpi
     * gives 26.25, which updateTooltip rounds to 26.
     */
    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }
}
