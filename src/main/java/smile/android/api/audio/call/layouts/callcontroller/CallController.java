/*
 * Renders the in-call screen as a view: the active-line panel, one on-hold panel for each extra
 * line, an incoming-call notification panel, a keypad and several action buttons. onCall and
 * setCallInfo hand a line update to refreshLines on the UI thread. refreshLines hides the whole
 * view, lays out the panels by the line's state and the working-line count, then shows the view
 * again through a debounced subject. activeLineHandler is shared by most methods. publishSubject
 * and disposable are created lazily and torn down by gotDisconnect. The audio, microphone, title
 * and timer calls are forwarded to activeLineHandler, and the static finishActivity turns a line's
 * end description into a localized toast.
 */
package smile.android.api.audio.call.layouts.callcontroller;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.List;
import java.util.concurrent.TimeUnit;

import smile.android.api.R;
import smile.android.api.audio.call.callactivity.CallDetailsActivity;
import smile.android.api.audio.call.fragments.ToneKeypadFragment;
import smile.android.api.audio.call.layouts.IActiveLineInterface;
import smile.android.api.audio.call.layouts.activeline.ActiveLineHandler;
import smile.android.api.audio.call.layouts.incomingcallnotification.IncomingCallNotificationHandler;
import smile.android.api.audio.call.layouts.lineonhold.LineOnHoldHandler;
import smile.android.api.audio.call.layouts.numpadinterfaces.ICallControllerInterface;
import smile.android.api.audio.call.phonecallnative.PhoneCallManager;
import smile.android.api.audio.call.removefromconference.RemoveFromConferenceActivity;
import smile.android.api.client.CallConstants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.function.Consumer;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.LineInfo;

public class CallController extends IActiveLineInterface implements View.OnClickListener, ICallControllerInterface {
    /**
     * Created once in the constructor and never replaced in this class, yet several delegates
     * below still check it for null.
     */
    private ActiveLineHandler activeLineHandler;
    private final IncomingCallNotificationHandler incomingCallNotificationHandler;
    private final MyImageView ivBackArrow, ivProfile, ivCallActivity,ivRemoveParticipant;
    private final MyImageView ivInSpeaker;

    private ToneKeypadFragment numpad;
    private final LinearLayout llCallNotification;

    /**
     * When true, gotDisconnect stops video through the client connector and resets it to false.
     */
    private boolean videoStarted;
    /**
     * Created lazily by makeLayoutVisibility(true) through initObserver and set to null by
     * gotDisconnect, so the next show after a disconnect builds a fresh subject and subscription.
     */
    private PublishSubject<Boolean> publishSubject;
    private CompositeDisposable disposable;

    public CallController() {
        // Uses the application context rather than an activity context, and inflates the container
        // layout directly into this view.
        super(ClientSingleton.getApplicationContext());
        LayoutInflater inflater = (LayoutInflater) ClientSingleton.getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.call_line_container, this);

        ivBackArrow = findViewById(R.id.ivBackArrow);
        ivProfile = findViewById(R.id.ivProfile);


        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(ivProfile,R.raw.call_profile);

        // The line is read from activeLineHandler when the click happens, not when the listener is
        // set, so the profile shown always follows the latest refresh.
        ivProfile.setOnClickListener(view -> ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_OPEN_PROFILE, activeLineHandler.getLineInfo()));
        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(ivBackArrow,R.raw.ic_num_back_arrow);
        ivBackArrow.setOnClickListener(this);

        ivCallActivity = findViewById(R.id.ivCallActivity);
        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(ivCallActivity,R.raw.comments_edit);
        ivCallActivity.setOnClickListener(view -> {
            // Opens the details window only while an active line exists; a BadTokenException from
            // showing the window is logged and swallowed so the click cannot crash the call
            // screen.
            LineInfo lineInfo = ClientSingleton.getClassSingleton().getActiveLine();
            if(lineInfo!=null) {
                try {
                    new CallDetailsActivity(lineInfo).show();
                } catch (WindowManager.BadTokenException e) {
                    ClientSingleton.toLog(getClass().getSimpleName(), "Error : " + e.getMessage());
                }
            } });

        ivRemoveParticipant=findViewById(R.id.ivRemoveParticipant);
        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView( ivRemoveParticipant,R.raw.conf_remove);
        ivRemoveParticipant.setOnClickListener(view -> {
            // Same guard as the call-details button: no active line means nothing opens, and a
            // window-token failure is only logged.
            LineInfo lineInfo = ClientSingleton.getClassSingleton().getActiveLine();
            ClientSingleton.toLog(getClass().getSimpleName(),"ivRemoveParticipant clicked : " + lineInfo);
            if(lineInfo!=null) {
                try {
                    new RemoveFromConferenceActivity(lineInfo).show();
                } catch (WindowManager.BadTokenException e) {
                    ClientSingleton.toLog(getClass().getSimpleName(), "Error : " + e.getMessage());
                }
            } });

        ivInSpeaker = findViewById(R.id.ivInSpeaker);
        // A tap switches the speakerphone on through the image cache and also silences the
        // ringtone.
        ivInSpeaker.setOnClickListener(view ->{
            ClientSingleton.getClassSingleton().getImageCache().setSpeakerphoneOn(ivInSpeaker, true, true);
            ClientSingleton.getClassSingleton().stopRingtone();
        } );

        activeLineHandler = new ActiveLineHandler(this);


        incomingCallNotificationHandler = new IncomingCallNotificationHandler();

        List<LineInfo> lines = ClientSingleton.getClassSingleton().getClientConnector().getLines();
        // Adds one hold panel per line beyond the first, so 3 lines give 2 panels; an empty list
        // gives a bound of -1 and no panels. The panel count is fixed here, and
        // setLineInfoToHoldLines never fills more than this count.
        for (int i = 0; i < lines.size() - 1; i++) {
            ((LinearLayout) findViewById(R.id.llCallOnHoldLines))
                    .addView(new LineOnHoldHandler(this));
        }

        ((LinearLayout) findViewById(R.id.llActiveLineLayout))
                .addView(activeLineHandler);
        llCallNotification = findViewById(R.id.llCallNotification);
        llCallNotification.addView(incomingCallNotificationHandler);
    }


    @Override
    public void onCall(LineInfo lineInfo_) {
        ClientSingleton.toLog(getClass().getSimpleName(), "onCall lineInfo_=" + lineInfo_
                + ((lineInfo_ == null) ? "nill" :
                " hashCode = " + lineInfo_.hashCode() + " state = " + lineInfo_.getState())
                + " getWorkingLines=" + ClientSingleton.getClassSingleton().getWorkingLines());
        if (lineInfo_ == null) {
            gotDisconnect();
            return;
        }
        TimerExecutor.getInstance().runOnUiThread(() -> refreshLines(lineInfo_));
    }

    /**
     * debounce(300 ms) merges a burst of show requests into one: two refreshes 100 ms apart make
     * the view visible once, 300 ms after the second. Alpha is reset to 1 along with visibility.
     */
    private void initObserver() {
        disposable = new CompositeDisposable();
        publishSubject = PublishSubject.create();
        disposable.add(publishSubject
                .debounce(300, TimeUnit.MILLISECONDS)
                .switchMap(o -> Observable.just(o))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(place -> {
                    setVisibility(View.VISIBLE);
                    setAlpha(1.0f);
                }));
    }

    private void refreshLines(LineInfo lineInfo_) {
        // The view is hidden before the rebuild and shown again by makeLayoutVisibility(true) at
        // the end; the early return for states 0, 8 and 18 on a single line skips that reshow, so
        // the view stays hidden.
        makeLayoutVisibility(false);
        printLineStates();
        // For state 2 the speaker button is shown only while an active line exists and at most one
        // line is working; speakerphone is first set off through the image cache, then the button
        // appears after a 300 ms delay on the GUI thread.
        if (lineInfo_.getState() == 2) {
            if (ClientSingleton.getClassSingleton().getActiveLine() != null && ClientSingleton.getClassSingleton().getWorkingLines() <= 1) {
                if (ivInSpeaker.getVisibility() != VISIBLE) {

                    ClientSingleton.getClassSingleton().getImageCache().setSpeakerphoneOn(ivInSpeaker, false, true);
                    TimerExecutor.getInstance().setMyAction(()->{
                        ivInSpeaker.setVisibility(VISIBLE);
                    }).startWithDelayInGUIThread(300);
                }
            }
            // The keypad is closed whenever any line is working, so it never stays open over a
            // state-2 update.
            if (ClientSingleton.getClassSingleton().getWorkingLines() != 0) {
                LinearLayout lvKeypad = findViewById(R.id.llKeypad);
                if (lvKeypad.getVisibility() != View.GONE)
                    lvKeypad.setVisibility(View.GONE);
            }
            ClientSingleton.toLog(getClass().getSimpleName(), "onCall ivInSpeaker.getVisibility() : VISIBLE");
        } else {
            // For every state other than 2 the speaker button is removed.
            if (ivInSpeaker.getVisibility() != GONE) {
                ivInSpeaker.setVisibility(GONE);
            }
            ClientSingleton.toLog(getClass().getSimpleName(), "onCall ivInSpeaker.getVisibility() : GONE");
        }

        setCallActivityButtonVisible(lineInfo_);
        // The back arrow shows only for states other than 2 and 1; the profile button shows only
        // when more than one line is working.
        ivBackArrow.setVisibility(lineInfo_.getState() != 2 && lineInfo_.getState() != 1 ? View.VISIBLE : View.GONE);
        ivProfile.setVisibility(ClientSingleton.getClassSingleton().getWorkingLines() > 1 ? View.VISIBLE : View.GONE);

        // Three cases: no push line and zero working lines clears everything; no push line and any
        // other count except 1 takes the several-lines layout; anything else, including any push
        // line, is handled as a single line.
        if (!ClientSingleton.getClassSingleton().hasPushLineInfo() && ClientSingleton.getClassSingleton().getWorkingLines() == 0) {
            // no working lines
            clearLinesLayouts();
            // A failure while disconnecting the handler is printed and ignored, so the method
            // still reaches the reshow at the end.
            try {
                activeLineHandler.onDisconnect();
                activeLineHandler.setLineInfo(null);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (!ClientSingleton.getClassSingleton().hasPushLineInfo() && ClientSingleton.getClassSingleton().getWorkingLines() != 1) { // several working lines
            LineInfo lineInfoActive;
            // A state-2 update goes into the notification panel, and the container copies the
            // visibility the handler set for itself.
            if (lineInfo_.getState() == 2) {
                incomingCallNotificationHandler.setLineInfo(lineInfo_);
                llCallNotification.setVisibility(incomingCallNotificationHandler.getVisibility());
            } else {

                // The notification is removed only when no line is ringing any more and the panel
                // is still shown.
                if (ClientSingleton.getClassSingleton().getRingingLine() == null && llCallNotification.getVisibility() == View.VISIBLE) {
                    incomingCallNotificationHandler.setLineInfo(null);
                    llCallNotification.setVisibility(View.GONE);
                }

                // Chooses the line for the main panel: the updated line itself when it is in state
                // 3 or 9, otherwise the dialing or connected line, and failing that the line the
                // panel already shows.
                if (lineInfo_.getState() == 3 || lineInfo_.getState() == 9) {
                    lineInfoActive = lineInfo_;
                } else {
                    lineInfoActive = ClientSingleton.getClassSingleton().getDialingOrConnectedLine();
                    if (lineInfoActive == null)
                        lineInfoActive = activeLineHandler.getLineInfo();
                }
                // Updates in states 0, 18 and 8 leave the main panel's line unchanged, but the
                // hold panels are still refilled below.
                if (lineInfo_.getState() != 0 && lineInfo_.getState() != 18 && lineInfo_.getState() != 8)
                    activeLineHandler.setLineInfo(lineInfoActive);
                setLineInfoToHoldLines(lineInfoActive);
            }
        } else { // single working line or push line
            if (lineInfo_.getState() == 0 || lineInfo_.getState() == 8 || lineInfo_.getState() == 18)
                return;

            refreshSingleLine(lineInfo_);
        }

        makeLayoutVisibility(true);

    }

    /**
     * When the given line is in state 5, 9 or 3, or a GSM call exists, every other line in state
     * 3, 9 or 10 is sent holdCall; lines are matched by hashCode, not by equals.
     */
    private void checkForHoldState(LineInfo lineInfo) {
        if (lineInfo.getState() == 5
                || lineInfo.getState() == 9
                || lineInfo.getState() == 3
                || PhoneCallManager.getInstance().hasGSMCall()) {
            List<LineInfo> lineInfoList = ClientSingleton.getClassSingleton().getClientConnector().getLines();
            ClientSingleton.toLog(getClass().getSimpleName(), "checkForHoldState line : " + lineInfo + " state = " + lineInfo.getState() + " hasGSMCall() = " + PhoneCallManager.getInstance().hasGSMCall());
            for (LineInfo lineInfo1 : lineInfoList) {
                if ((lineInfo1.hashCode() != lineInfo.hashCode())
                        && (lineInfo1.getState() == 3 || lineInfo1.getState() == 9 || lineInfo1.getState() == 10)
                        && lineInfo1.getState() != 4) {
                    ClientSingleton.toLog(getClass().getSimpleName(), "checkForHoldState move to hold line : " + lineInfo1);
                    ClientSingleton.getClassSingleton().getClientConnector().holdCall(lineInfo1);
                }
            }
        }
    }

    private void makeLayoutVisibility(boolean visible) {
        // Showing is asynchronous through the debounced subject, so it lands at least 300 ms later
        // and follows the hide posted by the same refresh.
        if (visible) {
            if (publishSubject == null)
                initObserver();

            publishSubject.onNext(true);
        } else {
            // The hide is posted only when the view is not already GONE.
            if (getVisibility() != GONE)
                TimerExecutor.getInstance().runOnUiThread(() -> setVisibility(GONE));
        }

    }

    private void refreshSingleLine(LineInfo lineInfo_) {
        // Clears the hold and notification panels before the single line is put into the main
        // panel.
        clearLinesLayouts();
        activeLineHandler.setLineInfo(lineInfo_);
    }

    private void clearLinesLayouts() {
        // Avatar size 0 is the same value setLineInfoToHoldLines passes when no hold panel is
        // visible.
        activeLineHandler.setAvatarSize(0);
        LinearLayout llCallOnHoldLines = findViewById(R.id.llCallOnHoldLines);
        if (llCallOnHoldLines.getVisibility() != GONE)
            llCallOnHoldLines.setVisibility(GONE);
        if (llCallNotification.getVisibility() != GONE)
            llCallNotification.setVisibility(GONE);
    }

    private void doTransfer(){};

    @Override
    public void onChangedOrientation() {

    }


    @Override
    public void setTitles() {
        activeLineHandler.setTitles();
    }

    @Override
    protected void stopPlayRing() {

    }

    private void setCallActivityButtonVisible(LineInfo lineInfo) {
        // The call-details button shows only for an external line in state 9 or 3; in every other
        // case it is hidden.
        if (lineInfo.isExternal() && (lineInfo.getState() == 9
                || lineInfo.getState() == 3 || lineInfo.getState() == 3)) {
            if (ivCallActivity.getVisibility() != VISIBLE) {
                ivCallActivity.setVisibility(VISIBLE);
            }
        } else {
            if (ivCallActivity.getVisibility() != GONE) {
                ivCallActivity.setVisibility(GONE);
            }
        }

        Log.e(getClass().getSimpleName(), "setCallActivityButtonVisible lineState " +
                (getActiveLineInfo() != null ? getActiveLineInfo().getState() : "null")
                + "  isConferenceOwner = " + ClientSingleton.getClassSingleton().isConferenceOwner());
        // The remove-participant button depends on getActiveLineInfo, the handler's active line,
        // rather than on the argument: it shows only when that line is in state 5 and the user
        // owns the conference.
        if (getActiveLineInfo() != null && getActiveLineInfo().getState() == 5
                && ClientSingleton.getClassSingleton().isConferenceOwner()) {
            if (ivRemoveParticipant.getVisibility() != VISIBLE) {
                ivRemoveParticipant.setVisibility(VISIBLE);
            }
        } else {
            if (ivRemoveParticipant.getVisibility() != GONE) {
                ivRemoveParticipant.setVisibility(GONE);
            }
        }
    }

    private void setLineInfoToHoldLines(LineInfo lineInfoActive) {

        // Every hold panel is emptied first so that lines no longer on hold disappear; panels are
        // then filled in list order. Example: A active, B in state 4, C in state 3 and 2 panels
        // gives B in panel 0, C in panel 1, and setActiveLine(A) sent once for C.
        LinearLayout llCallOnHoldLines = findViewById(R.id.llCallOnHoldLines);
        int childCount = llCallOnHoldLines.getChildCount();
        for (int i = 0; i < childCount; i++) {
            ((LineOnHoldHandler) llCallOnHoldLines.getChildAt(i)).setLineInfo(null);
        }
        int holdLines = 0, visbleHoldLines = 0;
        for (LineInfo lineInfo1 : ClientSingleton.getClassSingleton().getClientConnector().getLines()) {
            // Nothing is filled when there is no chosen active line or the main panel shows no
            // line, and then the container is hidden.
            if (lineInfoActive != null && lineInfo1 != null && activeLineHandler.getLineInfo() != null
                    && lineInfo1.hashCode() != lineInfoActive.hashCode()) {
                Log.e(getClass().getSimpleName(), "setLineInfoToHoldLines lineInfo1=" + lineInfo1 + " state=" + lineInfo1.getState() + " activeLineHandler.getLineInfo().getState()=" + activeLineHandler.getLineInfo().getState());
                if (holdLines < childCount && (lineInfo1.getState() == 4 || lineInfo1.getState() == 5
                        || lineInfo1.getState() == 3 || lineInfo1.getState() == 9)) {
                    LineOnHoldHandler lineOnHoldHandler = ((LineOnHoldHandler) llCallOnHoldLines.getChildAt(holdLines));
                    lineOnHoldHandler.setLineInfo(lineInfo1);
                    // Hold-panel buttons are hidden while the main panel's line is in state 1.
                    lineOnHoldHandler.setButtonsViewVisibility(activeLineHandler.getLineInfo().getState() == 1 ? View.GONE : View.VISIBLE);
                    // A candidate in state 3 or 9 re-sends setActiveLine for the chosen line, once
                    // for each such candidate placed.
                    if (lineInfo1.getState() == 3 || lineInfo1.getState() == 9) {
                        ClientSingleton.toLog(getClass().getSimpleName(), "setLineInfoToHoldLines move to hold line : " + lineInfo1);
                        ClientSingleton.getClassSingleton().getClientConnector().setActiveLine(lineInfoActive);
                    }
                    if (lineOnHoldHandler.getVisibility() == VISIBLE)
                        visbleHoldLines++;
                    holdLines++;
                }
            }
        }
        // The container shows only if at least one filled panel reports itself VISIBLE, and that
        // same count sets the avatar size.
        llCallOnHoldLines.setVisibility(visbleHoldLines == 0 ? View.GONE : View.VISIBLE);
        activeLineHandler.setAvatarSize(visbleHoldLines);
    }



    @Override
    protected LineInfo getFirstLineInfo() {
        return activeLineHandler.getLineInfo();
    }

    @Override
    public void showNumpad() {

        // The keypad is built once and reused; later calls only clear its dial field before
        // showing it.
        LinearLayout lvKeypad = findViewById(R.id.llKeypad);

        if (numpad == null){
            numpad = new ToneKeypadFragment(ClientSingleton.getApplicationContext());
            lvKeypad.removeAllViews();
            lvKeypad.addView(numpad.create(this));
        }else{
            numpad.clearDialField();
        }
        if (lvKeypad.getVisibility() != VISIBLE)
            lvKeypad.setVisibility(VISIBLE);
    }

    @Override
    public void hideNumpad() {
        LinearLayout lvKeypad = findViewById(R.id.llKeypad);
        if (lvKeypad.getVisibility() != GONE)
            lvKeypad.setVisibility(GONE);
    }

    @Override
    public LineInfo getActiveLineInfo() {
        // Returns null until activeLineHandler is set, so callers must handle null.
        return activeLineHandler !=null ? activeLineHandler.getActiveLineInfo(): null;
    }

    @Override
    public void setCurrentCommunicatedDeviceImage(int audioRoute) {
        // The audio-route delegates skip the call when the handler is missing; setSpeakerphoneOn,
        // setLineRecordingMode and setMicrophoneMute below have no such guard.
        if (activeLineHandler != null)
            activeLineHandler.setCurrentCommunicatedDeviceImage(audioRoute);
    }

    @Override
    public void setCurrentCommunicatedDeviceImage(int audioRoute, boolean isBluetoothConnected) {
        if (activeLineHandler != null)
            activeLineHandler.setCurrentCommunicatedDeviceImage(audioRoute, isBluetoothConnected);
    }

    @Override
    public void setCurrentCommunicatedDeviceLabel(String label) {
        if (activeLineHandler != null)
            activeLineHandler.setCurrentCommunicatedDeviceLabel(label);
    }

    @Override
    public void setCallAudioRoute(int route) {
        if (activeLineHandler != null)
            activeLineHandler.setCallAudioRoute(route);
    }

    @Override
    public void setCallAudioImage() {
        if (activeLineHandler != null)
            activeLineHandler.setCallAudioImage();
    }

    @Override
    public void gotDisconnect() {
        if (videoStarted) {
            ClientSingleton.getClassSingleton().getClientConnector().stopVideo();
            videoStarted = false;
        }
        if (activeLineHandler != null)
            activeLineHandler.setLineInfo(null);
        if (disposable != null) {
            disposable.dispose();
            disposable.clear();
            disposable = null;
        }
        publishSubject = null;
        setMicrophoneMute(false);
    }

    /**
     * Maps a line's end description to a localized string and toasts it centered on the main
     * looper; an unknown or null description returns an empty string and shows no toast, because
     * the equals checks are called on the literals.
     */
    public static String finishActivity(LineInfo lineInfo) {
        String finishMessage = lineInfo.getDescription();
        String retVal="";
        if ("UnassignedNumber".equals(finishMessage)) {
            retVal= ClientSingleton.getApplicationContext().getString(R.string.UnassignedNumber);
        } else if ("NoRouteToDestination".equals(finishMessage)) {
            retVal= ClientSingleton.getApplicationContext().getString(R.string.NoRouteToDestination);
        } else if ("NormalClearing".equals(finishMessage)) {
            retVal= ClientSingleton.getApplicationContext().getString(R.string.NormalClearing);
        } else if ("UserBusy".equals(finishMessage)) {
            retVal= ClientSingleton.getApplicationContext().getString(R.string.UserBusy);
        } else if ("UserAbsent".equals(finishMessage)) {
            retVal= ClientSingleton.getApplicationContext().getString(R.string.UserAbsent);
        } else if ("SubscriberAbsent".equals(finishMessage)) {
            retVal= ClientSingleton.getApplicationContext().getString(R.string.SubscriberAbsent);
        } else if ("CallRejected".equals(finishMessage)) {
            retVal= ClientSingleton.getApplicationContext().getString(R.string.CallRejected);
        } else if ("NumberChanged".equals(finishMessage)) {
            retVal= ClientSingleton.getApplicationContext().getString(R.string.NumberChanged);
        } else if ("DestinationOutOfOrder".equals(finishMessage)) {
            retVal= ClientSingleton.getApplicationContext().getString(R.string.DestinationOutOfOrder);
        } else if ("InvalidNumberFormat".equals(finishMessage)) {
            retVal= ClientSingleton.getApplicationContext().getString(R.string.InvalidNumberFormat);
        } else if ("ServiceNotAvailable".equals(finishMessage)) {
            retVal= ClientSingleton.getApplicationContext().getString(R.string.ServiceNotAvailable);
        }
        if (!retVal.isEmpty()) {
            final String message = retVal;
            new Handler(ClientSingleton.getApplicationContext().getMainLooper()).post(() -> {
                Toast toast = Toast.makeText(ClientSingleton.getApplicationContext(),
                        message, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            });
        }
        return retVal;
    }

    @Override
    public void setSpeakerphoneOn(boolean on) {
        activeLineHandler.setSpeakerphoneOn(on);
    }


    @Override
    public void setLineRecordingMode() {
        activeLineHandler.setLineRecordingMode();
    }


    @Override
    public void setMicrophoneMute(boolean mute) {
        activeLineHandler.setMicrophoneMute(mute);
    }

    @Override
    protected void setCallInfo(int lineHash) {
        onCall(ClientSingleton.getClassSingleton().getLineInfo(lineHash));
    }

    @Override
    protected void setMainScreenTimerViewAction(Consumer<String> onChange) {
        activeLineHandler.setMainScreenTimerViewAction(onChange);
    }


    private void printLineInfoData(LineInfo lineInfo_) {
        ClientSingleton.toLog(getClass().getSimpleName(), hashCode() + " setCallInfo lineInfo=" + lineInfo_ + " clazz=" + lineInfo_.getClass() +
                "\nstate=" + lineInfo_.getState() + "\nlineInfo=" + lineInfo_ + " state=" + lineInfo_.getState() +
                "\nlineInfo.getPartyNumber()=" + lineInfo_.getPartyNumber() +
                "\nlineInfo.getPartyName()=" + lineInfo_.getPartyName() +
                "\nlineInfo.getContacts()=" + lineInfo_.getContacts() +
                "\nlineInfo.getCalledName()=" + lineInfo_.getCalledName() +
                "\ncontactInfo" + "=" + ClientSingleton.getClassSingleton().getContactInfo(lineInfo_) +

                "\nhash" + ":" + hashCode());
    }

    private void hideKeyboard(View view) {
        // Any failure, such as a null view reaching getWindowToken, is caught and the method
        // returns without hiding anything.
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) ClientSingleton.getApplicationContext().
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
            return;
        }
    }

    @Override
    public void onClick(View view) {
        // Only the back arrow registers this listener; it asks the audio-call interface to hide
        // the screen for the main panel's line.
        int id = view.getId();
        if (id == R.id.ivBackArrow) {
            ClientSingleton.toLog("BIGLAYOUT", "onClick clicked=ivBackArrow lineInfo=" + activeLineHandler.getLineInfo());
            ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_HIDE_SCREEN,activeLineHandler.getLineInfo());

        }


    }

    private void printLineStates() {
        // Logs the state of every connector line; refreshLines calls it at the start of each
        // refresh.
        ClientSingleton.getClassSingleton().getClientConnector().getLines()
                .forEach(lineInfo -> ClientSingleton.toLog(getClass().getSimpleName(),
                        "LineState " + lineInfo + " state " + lineInfo.getState()));
    }
}
