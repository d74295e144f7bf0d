/*
 * Drives the call screen for up to two simultaneous lines. onCall receives each line state change,
 * keeps the two slots in currentLineInfos, and swaps in the outgoing, incoming or connected
 * fragment or the second-line and on-hold strips. A main-thread handler ticks the connected-time
 * label once a second from the line's connection timestamp and also feeds an optional consumer.
 * setCallInfo fills in name, number, trunk and avatar, loading the avatar on a worker thread and
 * posting it back to the view. Second-line and hold-strip buttons route swap, transfer, join,
 * pick-up and hang-up to the client singleton, some after short delays; gotDisconnect clears the
 * slots, timer and listeners.
 */
package smile.android.api.audio.call.layouts;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import smile.android.api.R;
import smile.android.api.audio.call.callactivity.CallDetailsActivity;
import smile.android.api.audio.call.fragments.IncomingCallFragment;
import smile.android.api.audio.call.fragments.OutgoingCallFragment;
import smile.android.api.audio.call.fragments.ToneKeypadFragment;
import smile.android.api.audio.call.fragments.connectedcall.CallConnectedBaseFragment;
import smile.android.api.audio.call.fragments.connectedcall.ITPhoneCallConnectedFragment;
import smile.android.api.audio.call.layouts.numpadinterfaces.ICallControllerInterface;
import smile.android.api.audio.call.phonecallnative.PhoneCallManager;
import smile.android.api.audio.call.removefromconference.RemoveFromConferenceActivity;
import smile.android.api.client.CallConstants;
import smile.android.api.client.ClientSettings;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.push.firebase.PushLineInfo;
import smile.android.api.util.function.Consumer;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.android.api.util.threadpool.eventexecutor.EventThreadPoolManager;
import smile.android.api.video.camera2.Camera2View;
import smile.cti.client.Activity;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;

/**
 * A view that inflates its own layout into itself and reacts to line state numbers passed to
 * onCall. It holds the fragments it creates lazily and reuses them for later calls.
 */
public class ActiveLineBase extends IActiveLineInterface implements View.OnClickListener, ICallControllerInterface {
    /**
     * Created on the first state 1 or 15 call for the first line, then reused by every later
     * outgoing screen.
     */
    private OutgoingCallFragment outgoingCallFragment;
    /**
     * Created on the first state 2 call for the first line and reused afterwards.
     */
    private IncomingCallFragment incomingCallFragment;
    /**
     * Built once by createConnectedFragment and kept for every later connected state; the
     * audio-route and recording setters act on it only once it exists.
     */
    private CallConnectedBaseFragment callConnectedFragment;
    /**
     * Built by the first showNumpad call; later calls only clear its dial field.
     */
    private ToneKeypadFragment numpad;

    /**
     * Released and nulled by onCall for every state other than 1, so a state change away from 1
     * frees the camera.
     */
    private Camera2View camera2View;

    /**
     * Connection start in epoch milliseconds, taken from the line by resetTimers. The timer
     * runnable keeps rescheduling itself only while this is above zero, so setting it to 0 stops
     * the loop at the next tick.
     */
    private long startFirstConnect = 0;
    /**
     * Scratch strings written by the timer runnable on each tick; text ends up both in
     * tvConnectedTime and in mainScreenTimerViewAction.
     */
    private String text, minutesString, secondsString;
    /**
     * Bound to the main looper, so the timer runnable runs on the UI thread and may touch views
     * directly.
     */
    private final Handler firstLineHandler;
    private final Runnable firstLineTimer;

    /**
     * Values for currentFragment. setSpeakerphoneOn and setMicrophoneMute use them to forward only
     * to the fragment currently shown.
     */
    private final int INCOMING_CALL_FRAGMENT = 0, OUTGOING_CALL_FRAGMENT = 1, CONNECTED_CALL_FRAGMENT = 2;

    /**
     * -1 means no fragment has been shown yet, so speaker and mute calls are not forwarded
     * anywhere.
     */
    private int currentFragment = -1;

    /**
     * Slot 0 is the main line shown on screen and slot 1 the second call shown in secondLineLayout
     * or the on-hold strip. Slot 1 is filled only while slot 0 is set, and gotDisconnect clears
     * both.
     */
    public LineInfo[] currentLineInfos = new LineInfo[2];
    public final int FIRST_LINE = 0, SECOND_LINE = 1;

    private final View mView;
    /**
     * Supplied by the caller and not part of this view's inflated layout; it hosts the second-line
     * controls, and its visibility is toggled here.
     */
    private final RelativeLayout secondLineLayout;
    /**
     * Pixel size for the main avatar, picked once in the constructor from density and display
     * size.
     */
    private int avatarSize = 0;
    private final TextView tvConnectedTime;
    /**
     * Static, so each new instance replaces it with its own mainScreen, and the static
     * setBackgroundLayout paints the most recently constructed one.
     */
    private static RelativeLayout backgroundLayout;
    /**
     * Cached default avatars for single and conference calls; getAvatarBitmap rebuilds one when it
     * is null or recycled.
     */
    private Bitmap ic_call_avatar, ic_call_conf_avatar;
    private final MyImageView ivBackArrow;
    /**
     * Set only when video was started for the line; gotDisconnect stops video through the
     * connector just when this is true.
     */
    private boolean videoStarted;
    /**
     * Set by setCallActivity and cleared when setCallInfo fills an empty first slot. On disconnect
     * it is sent to the connector's updateActivity on a pool thread.
     */
    private Activity activity;
    /**
     * Optional mirror of the timer text for another screen; each tick passes the same string shown
     * in tvConnectedTime.
     */
    private Consumer<String> mainScreenTimerViewAction;
    private MyImageView ivInSpeaker;

    /**
     * Uses the singleton's active line rather than this view's slots, so the details screen
     * follows whatever line the client treats as active; nothing opens when there is none.
     */
    private static void showCallDetails(View view) {
        LineInfo lineInfo = ClientSingleton.getClassSingleton().getActiveLine();
        if (lineInfo != null) {
            new CallDetailsActivity(lineInfo).show();
        }
    }

    /**
     * Like showCallDetails, it opens the removal screen for the singleton's active line and logs
     * the click first.
     */
    private void removeParticipant(View view) {
        LineInfo lineInfo = ClientSingleton.getClassSingleton().getActiveLine();
        ClientSingleton.toLog(getClass().getSimpleName(), "ivRemoveParticipant clicked : " + lineInfo);
        if (lineInfo != null) {
            new RemoveFromConferenceActivity(lineInfo).show();
        }
    }

    /**
     * Paints the given layout with a top-left to bottom-right gradient: six blue stops when the
     * line resolves to a known contact, or one blue and three grey stops otherwise. Exceptions
     * from resolving colours are printed and leave the old background.
     */
    private void setBackgroundLayout(LineInfo lineInfo_, RelativeLayout backgroundLayout) {
        ContactInfo contactInfo = ClientSingleton.getClassSingleton().getContactInfo(lineInfo_);
        try {
            if (contactInfo != null) {
                GradientDrawable backgroundGradient = new GradientDrawable(
                        GradientDrawable.Orientation.TL_BR,
                        new int[]{
                                ContextCompat.getColor(ClientSingleton.getApplicationContext(), R.color.call_back_blue1),
                                ContextCompat.getColor(ClientSingleton.getApplicationContext(), R.color.call_back_blue2),
                                ContextCompat.getColor(ClientSingleton.getApplicationContext(), R.color.call_back_blue3),
                                ContextCompat.getColor(ClientSingleton.getApplicationContext(), R.color.call_back_blue4),
                                ContextCompat.getColor(ClientSingleton.getApplicationContext(), R.color.call_back_blue5),
                                ContextCompat.getColor(ClientSingleton.getApplicationContext(), R.color.call_back_blue6), });

                backgroundLayout.setBackground(backgroundGradient);

            } else {
                GradientDrawable backgroundGradient = new GradientDrawable(
                        GradientDrawable.Orientation.TL_BR,
                        new int[]{
                                ContextCompat.getColor(ClientSingleton.getApplicationContext(), R.color.call_back_blue1),
                                ContextCompat.getColor(ClientSingleton.getApplicationContext(), R.color.call_back_grey1),
                                ContextCompat.getColor(ClientSingleton.getApplicationContext(), R.color.call_back_grey2),
                                ContextCompat.getColor(ClientSingleton.getApplicationContext(), R.color.call_back_grey1), });

                backgroundLayout.setBackground(backgroundGradient);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Paints the static backgroundLayout with a three-stop grey gradient, used when a call ends.
     * It writes to the static field, so it works from the static finishActivity.
     */
    private static void setBackgroundLayout() {
        GradientDrawable backgroundGradient = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{
                        ContextCompat.getColor(ClientSingleton.getApplicationContext(), R.color.call_end_grey1),
                        ContextCompat.getColor(ClientSingleton.getApplicationContext(), R.color.call_end_grey2),
                        ContextCompat.getColor(ClientSingleton.getApplicationContext(), R.color.call_end_grey1), });

        backgroundLayout.setBackground(backgroundGradient);
        ClientSingleton.toLog("BIGLAYOUT", "finishActivity()");
    }

    public ActiveLineBase(RelativeLayout secondLineLayout) {
        // Uses the application context, not an activity context, for the view and for inflation.
        super(ClientSingleton.getApplicationContext());

        // The runnable is built before firstLineHandler is assigned, but it reads the handler
        // field only when it runs. By then the constructor has finished.
        firstLineTimer = new Runnable() {
            @Override
            public void run() {
                if (startFirstConnect > 0) {
                    // Adding 500 ms rounds to the nearest second: a delta of 1,499 ms becomes
                    // 1,999 and shows 1 s, while 1,500 ms becomes 2,000 and shows 2 s.
                    long delta = System.currentTimeMillis() - startFirstConnect + 500;
                    long seconds_ = delta / 1000;
                    // Example: 3,725,000 ms elapsed plus 500 gives seconds 3725, minutes 62, hours
                    // 1, so min_ is 2, sec_ is 5 and the label reads 01:02:05. Without hours it
                    // stays mm:ss.
                    long minutes_ = seconds_ / 60;
                    long hours_ = minutes_ / 60;
                    long min_ = minutes_ - hours_ * 60;
                    long sec_ = seconds_ - minutes_ * 60;
                    secondsString = Long.toString(sec_);
                    if (secondsString.length() < 2) secondsString = "0" + secondsString;
                    minutesString = Long.toString(min_);
                    if (minutesString.length() < 2) minutesString = "0" + minutesString;
                    text = minutesString + ":" + secondsString;
                    if (hours_ > 0) {
                        String hoursString = Long.toString(hours_);
                        if (hoursString.length() < 2) hoursString = "0" + hoursString;
                        text = hoursString + ":" + text;
                    }
                    try {
                        // While the first line is in state 15 the label alternates. When the
                        // transfer label is not shown it replaces the time; on the next tick the
                        // label is shown, so the time is written back.
                        if (currentLineInfos[FIRST_LINE] != null && currentLineInfos[FIRST_LINE].getState() == 15) {
                            String transfer = ClientSingleton.getApplicationContext().getString(R.string.call_transfer_lable);
                            if (!transfer.equals(tvConnectedTime.getText().toString()))
                                text = transfer;
                        }
                        tvConnectedTime.setText(text);
                        if (mainScreenTimerViewAction != null)
                            mainScreenTimerViewAction.accept(text);
                    } catch (Exception e) {
                    }
                    // The runnable reposts itself, so one resetTimers call starts a loop that runs
                    // until startFirstConnect is 0 or the callbacks are removed.
                    firstLineHandler.postDelayed(firstLineTimer, 1000);
                }
            }
        };
        firstLineHandler = new Handler(Looper.getMainLooper());

        LayoutInflater inflater = (LayoutInflater) ClientSingleton.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches call_base_line_layout under this view, so mView and
        // this resolve the same ids.
        mView = inflater.inflate(R.layout.call_base_line_layout, this);

        tvConnectedTime = mView.findViewById(R.id.tvConnectedTime);
        backgroundLayout = findViewById(R.id.mainScreen);
        this.secondLineLayout = secondLineLayout;

        // Below 400 dpi the small avatar size is used; otherwise middle or small displays get the
        // middle size and larger ones the full size.
        avatarSize = ImageCache.densityInDpi < 400.0 ? ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.call_small_avatar_size) :
                ClientSingleton.getClassSingleton().getImageCache().isMiddleOrSmallDisplay() ? ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.call_middle_avatar_size) :
                        ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.call_avatar_size);

        ivBackArrow = findViewById(R.id.ivBackArrow);
        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(ivBackArrow, R.raw.nav_back_night);
        ivBackArrow.setOnClickListener(this);

        // These controls start hidden; a connected call shows the call details button, and also
        // the remove-participant button when this user owns a conference.
        mView.findViewById(R.id.callBackground).setVisibility(GONE);
        mView.findViewById(R.id.ivCallActivity).setVisibility(GONE);
        mView.findViewById(R.id.ivRemoveParticipant).setVisibility(GONE);
        mView.findViewById(R.id.ivCallActivity).setOnClickListener(ActiveLineBase::showCallDetails);
        mView.findViewById(R.id.ivRemoveParticipant).setOnClickListener(this::removeParticipant);
        // The in-speaker button turns the speakerphone on through the image cache and also
        // silences the ringtone.
        ivInSpeaker = findViewById(R.id.btInSpeaker);
        ivInSpeaker.setOnClickListener(v -> {
            ClientSingleton.getClassSingleton().getImageCache().setSpeakerphoneOn(ivInSpeaker, true, true);
            ClientSingleton.getClassSingleton().stopRingtone();
        });
    }

    @Override
    public void onChangedOrientation() {
    }

    /**
     * Entry point for every line state change. It first updates the two slots, then picks the UI
     * for the new state, and finally fades mainView back in. A null line is treated as a full
     * disconnect.
     */
    public void onCall(LineInfo lineInfo_) {
        ClientSingleton.toLog(getClass().getSimpleName(), "onCall lineInfo_=" + lineInfo_);
        if (lineInfo_ == null) {
            gotDisconnect();
            return;
        }
        ClientSingleton.toLog(getClass().getSimpleName(), "onCall lineInfo_=" + lineInfo_ + " hashCode = " + lineInfo_.hashCode());

        if (currentLineInfos[FIRST_LINE] != null) {
            ClientSingleton.toLog(getClass().getSimpleName(), "onCall currentLineInfos[FIRST_LINE]=" + currentLineInfos[FIRST_LINE] + " hashCode = " + currentLineInfos[FIRST_LINE].hashCode());
            // A first slot whose hash equals the push placeholder's hash is replaced by the real
            // line that has now arrived.
            if (currentLineInfos[FIRST_LINE].hashCode() == PushLineInfo.PUSH_LINE_INFO_HASHCODE) {
                currentLineInfos[FIRST_LINE] = lineInfo_;
            }
            ClientSingleton.toLog(getClass().getSimpleName(), "onCall currentLineInfos[FIRST_LINE].hashCode()=" + currentLineInfos[FIRST_LINE].hashCode());
            // A first line that the singleton no longer reports as active is dropped, so the
            // checks below can put the new line in slot 0.
            if (!ClientSingleton.getClassSingleton().isActiveLine(currentLineInfos[FIRST_LINE])) {
                currentLineInfos[FIRST_LINE] = null;
            }
        }
        if (lineInfo_.getState() != 1) {
            if (camera2View != null) {
                camera2View.release();
                camera2View = null;

            }
        }
        // For any state other than 1 and 2, an empty first slot takes this line and clears the
        // second slot. States 1 and 2 reach setCallInfo, which fills an empty slot 0 itself.
        if (lineInfo_.getState() != 2 && lineInfo_.getState() != 1) {
            if (currentLineInfos[FIRST_LINE] == null) {
                currentLineInfos[FIRST_LINE] = lineInfo_;
                if (currentLineInfos[SECOND_LINE] != null) {
                    currentLineInfos[SECOND_LINE] = null;
                }
            }
        }
        ClientSingleton.toLog("BigActiveLine", "onCall lineInfo_.getName()=" + lineInfo_ + " lineInfo.getParty=" + lineInfo_.getPartyName() + " lineInfo_.getState()=" + lineInfo_.getState() + "\n" +
                "currentLineInfos[FIRST_LINE]=" + currentLineInfos[FIRST_LINE] + " currentLineInfos[SECOND_LINE]=" + currentLineInfos[SECOND_LINE]);

        tvConnectedTime.setVisibility(GONE);
        // The background follows the line only when there is no second call, so a second call does
        // not repaint the first line's screen.
        if (currentLineInfos[SECOND_LINE] == null) {
            setBackgroundLayout(lineInfo_, backgroundLayout);
        }
        ConstraintLayout llButtonsFrame = mView.findViewById(R.id.llButtonsFrame);
        View mainView = mView.findViewById(R.id.mainView);
        // mainView is made transparent here and faded back to full opacity after the switch, so
        // each state change shows a 500 ms fade-in.
        mainView.setAlpha(0);
        // Setting the name, number and avatar is skipped for states 0, 8 and 18, which are handled
        // as line endings below.
        if (lineInfo_.getState() != 8 && lineInfo_.getState() != 18 && lineInfo_.getState() != 0) {
            setCallInfo(lineInfo_);
            printLineInfoData(lineInfo_);
        }
        // The back arrow is hidden in states 1 and 2 and shown otherwise.
        ivBackArrow.setVisibility(lineInfo_.getState() != 2 && lineInfo_.getState() != 1 ? VISIBLE : GONE);
        View view = null;
        switch (lineInfo_.getState()) {
            case 1:
            case 15:
                // A state 1 or 15 line that differs from slot 0 is shown as the second call, with
                // the first line moved to the hold strip; only the first line gets the outgoing
                // fragment.
                if (currentLineInfos[FIRST_LINE] != null && !lineInfo_.equals(currentLineInfos[FIRST_LINE])) {
                    gotSecondInOutCall(lineInfo_);
                    onHoldFirstLine(VISIBLE);
                    break;
                }
                if (outgoingCallFragment == null) {
                    outgoingCallFragment = new OutgoingCallFragment(this);
                }
                view = outgoingCallFragment.setLineInfo(lineInfo_);
                setLayoutParams(view);
                currentFragment = OUTGOING_CALL_FRAGMENT;
                break;
            case 0:
            case 8:
            case 18:
                // When two lines exist, only the ended one is removed and the other stays. With
                // one line the whole screen is reset.
                if (currentLineInfos[SECOND_LINE] != null) {
                    disconnectSecondLine(lineInfo_);
                } else if (currentLineInfos[FIRST_LINE] != null) {
                    // A first line still in state 0 while the client reports no working lines is
                    // also dropped on the connector before the reset.
                    if (currentLineInfos[FIRST_LINE].getState() == 0 && ClientSingleton.getClassSingleton().getWorkingLines() == 0) {
                        ClientSingleton.getClassSingleton().getClientConnector().dropCall(currentLineInfos[FIRST_LINE]);
                    }
                    gotDisconnect();
                    if (activity != null) {
                        EventThreadPoolManager.getInstance().execute(() -> {
                            try {
                                ClientSingleton.getClassSingleton().getClientConnector().updateActivity(activity);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                    }
                    // The end reason toast and grey background are shown only for state 8 and only
                    // when no other line is active.
                    if (lineInfo_.getState() == 8 && ClientSingleton.getClassSingleton().getActiveLine() == null) {
                        finishActivity(lineInfo_);
                        setBackgroundLayout();
                    }
                }
                // Visibility changes are posted, so they run after the current layout pass even
                // when onCall is called from a click handler on these views.
                if (mView.findViewById(R.id.llSecondLineOnHold).getVisibility() != GONE) {
                    mView.findViewById(R.id.llSecondLineOnHold).post(() -> mView.findViewById(R.id.llSecondLineOnHold).setVisibility(GONE));
                }
                if (secondLineLayout.getVisibility() != GONE) {
                    secondLineLayout.post(() -> secondLineLayout.setVisibility(GONE));
                }
                ClientSingleton.toLog("BigActiveLine", "onCall DISCONNECTED lineInfo_.getName()=" + lineInfo_ + " lineInfo_.getState()=" + lineInfo_.getState() + " hash=" + lineInfo_.hashCode() + "\n" +
                        "currentLineInfos[FIRST_LINE]=" + currentLineInfos[FIRST_LINE] + " hash=" + (currentLineInfos[FIRST_LINE] != null ? currentLineInfos[FIRST_LINE].hashCode() : 0) + " currentLineInfos[SECOND_LINE]=" + currentLineInfos[SECOND_LINE] + "\n" +
                        "secondLineLayout.getVisibility()=" + secondLineLayout.getVisibility());
                break;
            case 2:
                // An incoming line that is not slot 0 goes to the second-line panel; the first
                // line's screen stays in place.
                if (currentLineInfos[FIRST_LINE] != null && !lineInfo_.equals(currentLineInfos[FIRST_LINE])) {
                    gotSecondInOutCall(lineInfo_);
                    break;
                }
                if (incomingCallFragment == null) {
                    incomingCallFragment = new IncomingCallFragment();
                }
                currentFragment = INCOMING_CALL_FRAGMENT;
                ClientSingleton.toLog("BigActiveLine", "onCall (currentLineInfos[FIRST_LINE].hashCode() != PushLineInfo.PUSH_LINE_INFO_HASHCODE)=" + (currentLineInfos[FIRST_LINE].hashCode() != PushLineInfo.PUSH_LINE_INFO_HASHCODE));
                // The notification is repainted only once slot 0 holds a real line rather than the
                // push placeholder.
                if (currentLineInfos[FIRST_LINE].hashCode() != PushLineInfo.PUSH_LINE_INFO_HASHCODE) {
                    ClientSingleton.getClassSingleton().repaintNotification();
                }
                view = incomingCallFragment.setLineInfo(lineInfo_);
                setLayoutParams(view);
                Log.d("BigActiveLine", "AUDIOFOCUS incomingCallFragment");
                break;
            case 4:
            case 16:
                // States 4 and 16 on the first line either show the hold strip, when a second call
                // exists, or keep the connected screen with a restarted timer. On the second line
                // they switch the panel to the compact on-hold strip.
                if (lineInfo_.equals(currentLineInfos[FIRST_LINE])) {
                    if (currentLineInfos[SECOND_LINE] != null) {
                        onHoldFirstLine(VISIBLE);
                    } else {
                        resetTimers(lineInfo_);
                        // A new connected fragment is created only if another fragment is showing;
                        // otherwise the existing one is told about the hold.
                        if (currentFragment != CONNECTED_CALL_FRAGMENT) {
                            view = createConnectedFragment(lineInfo_);
                        } else {
                            callConnectedFragment.onHold(lineInfo_);
                        }
                    }
                } else {
                    if (secondLineLayout.getVisibility() != GONE) {
                        secondLineLayout.setVisibility(GONE);
                    }
                    if (mView.findViewById(R.id.llSecondLineOnHold).getVisibility() != VISIBLE) {
                        mView.findViewById(R.id.llSecondLineOnHold).setVisibility(VISIBLE);
                    }
                }
                break;
            case 3:
            case 9:
            case 10:
                // State 10 also hands the volume keys to the call stream through the singleton.
                if (lineInfo_.getState() == 10) {
                    ClientSingleton.getClassSingleton().setStreamVolumeControl();
                }
                if (lineInfo_.equals(currentLineInfos[FIRST_LINE])) {
                    // When the second line exists, the first line leaves the hold strip and gets
                    // the connected fragment again. CAMERA_STATE_HIDE is sent only for a
                    // multi-contact line.
                    if (currentLineInfos[SECOND_LINE] != null) {
                        onHoldFirstLine(GONE);
                        view = createConnectedFragment(lineInfo_);
                        if (lineInfo_.getContacts().size() > 1) {
                            CallLayoutNew.sendMessage(CallLayoutNew.CAMERA_STATE_HIDE);
                        }
                    } else {
                        view = createConnectedFragment(lineInfo_);
                        if (mView.findViewById(R.id.llFirstLineHold).getVisibility() != GONE) {
                            mView.findViewById(R.id.llFirstLineHold).setVisibility(GONE);
                        }
                    }
                } else {
                    // A connected second line puts the first on the hold strip and fills the
                    // second panel. If the microphone is muted, the mute action is sent with the
                    // first line's hash.
                    onHoldFirstLine(VISIBLE);
                    gotSecondInOutCall(lineInfo_);
                    if (ClientSingleton.getClassSingleton().isMicrophoneMute()) {
                        ClientSingleton.getClassSingleton().sendCallNotificationAction(CallConstants.GOT_MUTING_CALL, currentLineInfos[FIRST_LINE].hashCode());
                    }
                }
                break;
            case 5:
                // State 5 is handled only for the first line. It clears both second-line views and
                // the hold strip, shows the connected fragment, which treats state 5 as a
                // conference, and hides the camera.
                if (lineInfo_.equals(currentLineInfos[FIRST_LINE])) {
                    if (secondLineLayout.getVisibility() != GONE) {
                        secondLineLayout.post(() -> secondLineLayout.setVisibility(GONE));
                    }
                    if (mView.findViewById(R.id.llSecondLineOnHold).getVisibility() != GONE) {
                        mView.findViewById(R.id.llSecondLineOnHold).post(() -> mView.findViewById(R.id.llSecondLineOnHold).setVisibility(GONE));
                    }
                    onHoldFirstLine(GONE);
                    view = createConnectedFragment(lineInfo_);
                    CallLayoutNew.sendMessage(CallLayoutNew.CAMERA_STATE_HIDE);
                }
                break;
        }

        ClientSingleton.toLog(getClass().getSimpleName(), hashCode() + " onCall currentFragment =" + currentFragment + " view=" + view);
        // The button frame is swapped only when a branch produced a view, so branches that update
        // strips or panels keep the current fragment.
        if (view != null) {
            llButtonsFrame.removeAllViews();
            llButtonsFrame.addView(view);
        }
        mainView.animate().alpha(1f).setDuration(500).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                mainView.setVisibility(VISIBLE);
                ClientSingleton.toLog(getClass().getSimpleName(), hashCode() + " onCall mainView.getVisibility() =" + mainView.getVisibility());
            }
        });
    }

    /**
     * If the ended line is the first one, the second is promoted to slot 0 and its details are
     * shown. Otherwise only slot 1 is cleared, and a first line in state 4 is made active again
     * after 200 ms.
     */
    private void disconnectSecondLine(LineInfo lineInfo_) {
        if (lineInfo_.equals(currentLineInfos[FIRST_LINE])) {
            currentLineInfos[FIRST_LINE] = currentLineInfos[SECOND_LINE];
            currentLineInfos[SECOND_LINE] = null;
            setCallInfo(currentLineInfos[FIRST_LINE]);
        } else {
            currentLineInfos[SECOND_LINE] = null;
            if (currentLineInfos[FIRST_LINE] != null && currentLineInfos[FIRST_LINE].getState() == 4) {
                TimerExecutor.getInstance().setMyAction(() -> {
                    // The slot is checked again inside the delayed action because a disconnect
                    // within the 200 ms can clear it.
                    if (currentLineInfos[FIRST_LINE] != null) {
                        ClientSingleton.getClassSingleton().setActiveLine(currentLineInfos[FIRST_LINE]);
                    }
                }).startWithDelay(200);
            }
        }
        // Sensor listeners are registered again after one of two lines ends; gotSecondInOutCall
        // unregisters them when the first line has its own video flag.
        ClientSingleton.getClassSingleton().registerSensorsListeners(true);
    }

    /**
     * Returns the single reusable connected view, pointed at the given line. It restarts the
     * timer, shows the call-details button, and sets conference mode for state 5, more than one
     * contact, or a conference flag.
     */
    private View createConnectedFragment(LineInfo lineInfo_) {
        if (callConnectedFragment == null) {
            callConnectedFragment = new ITPhoneCallConnectedFragment(ClientSingleton.getApplicationContext());
            callConnectedFragment.setActiveLineBase(this);
        }
        ClientSingleton.toLog(getClass().getSimpleName(), hashCode() + " onCall callConnectedFragment=" + callConnectedFragment);
        callConnectedFragment.setCurrentLineInfo(lineInfo_);
        callConnectedFragment.initCallView();

        View view = callConnectedFragment;

        resetTimers(lineInfo_);
        mView.findViewById(R.id.ivCallActivity).setVisibility(VISIBLE);
        if (lineInfo_.getState() == 5 || lineInfo_.getContacts().size() > 1 || lineInfo_.isConference()) {
            callConnectedFragment.setConference(lineInfo_);
            setConferenceCall(lineInfo_);
        }
        // The remove-participant button depends only on whether this user owns the conference, and
        // is checked again on every connected state.
        mView.findViewById(R.id.ivRemoveParticipant).setVisibility(ClientSingleton.getClassSingleton().isConferenceOwner() ? VISIBLE : GONE);
        currentFragment = CONNECTED_CALL_FRAGMENT;
        setLayoutParams(view);
        return view;
    }

    /**
     * A 0x0 size with all four edges constrained to llButtonsFrame makes the view fill that frame
     * under ConstraintLayout's match-constraints rule.
     */
    private void setLayoutParams(View view) {
        ConstraintLayout.LayoutParams linearParams =
                new ConstraintLayout.LayoutParams(0, 0);
        linearParams.leftToLeft = R.id.llButtonsFrame;
        linearParams.rightToRight = R.id.llButtonsFrame;
        linearParams.topToTop = R.id.llButtonsFrame;
        linearParams.bottomToBottom = R.id.llButtonsFrame;
        view.setLayoutParams(linearParams);
    }

    /**
     * The first call builds the keypad and paints its background from the first line; later calls
     * only clear the dial field. Either way the keypad is made visible.
     */
    public void showNumpad() {
        LinearLayout llKeypad = mView.findViewById(R.id.llKeypad);
        if (numpad == null) {
            numpad = new ToneKeypadFragment(ClientSingleton.getApplicationContext());
            llKeypad.removeAllViews();
            llKeypad.addView(numpad.create(this));
            // Uses the first line at the time the keypad is first built; later calls do not
            // repaint this background.
            setBackgroundLayout(currentLineInfos[FIRST_LINE], mView.findViewById(R.id.llKeypadBackground));
        } else {
            numpad.clearDialField();
        }

        if (llKeypad.getVisibility() != VISIBLE) {
            llKeypad.setVisibility(VISIBLE);
        }
    }

    public void hideNumpad() {
        LinearLayout llKeypad = mView.findViewById(R.id.llKeypad);
        if (llKeypad.getVisibility() != GONE) {
            llKeypad.setVisibility(GONE);
        }
    }

    /**
     * Resets everything tied to the current calls: video, the timer loop and label, both slots,
     * the name and number, the hold strip, the microphone mute, and the second-line click
     * listeners.
     */
    public void gotDisconnect() {
        if (videoStarted) {
            ClientSingleton.getClassSingleton().getClientConnector().stopVideo();
            videoStarted = false;
        }
        //для безопасности обнуляем таймеры
        startFirstConnect = 0;
        tvConnectedTime.setText("00:00");
        // Removing the pending tick as well as zeroing the start keeps an already queued tick from
        // writing the old time over "00:00".
        firstLineHandler.removeCallbacks(firstLineTimer);
        //убираем линии
        currentLineInfos[FIRST_LINE] = null;
        currentLineInfos[SECOND_LINE] = null;
        //сдесь сбрасываем имя и номер
        ((TextView) mView.findViewById(R.id.tvConnectedUserName)).setText("");
        ((TextView) mView.findViewById(R.id.tvConnectedUserNumber)).setText("");

        onHoldFirstLine(GONE);
        //включаем микрофоны
        setMicrophoneMute(false);
        onDisconnect();
    }

    /**
     * Maps a line's end description to a localized message and shows it as a centered long toast
     * on the main looper, so it can be called from any thread. An unknown or null description
     * gives an empty string and no toast. The grey end background is painted in every case.
     */
    public static String finishActivity(LineInfo lineInfo) {
        String errorMsg = "", description = lineInfo.getDescription();
        if ("UnassignedNumber".equals(description)) {
            errorMsg = ClientSingleton.getApplicationContext().getString(R.string.UnassignedNumber);
        } else if ("NoRouteToDestination".equals(description)) {
            errorMsg = ClientSingleton.getApplicationContext().getString(R.string.NoRouteToDestination);
        } else if ("NormalClearing".equals(description)) {
            errorMsg = ClientSingleton.getApplicationContext().getString(R.string.NormalClearing);
        } else if ("UserBusy".equals(description)) {
            errorMsg = ClientSingleton.getApplicationContext().getString(R.string.UserBusy);
        } else if ("UserAbsent".equals(description)) {
            errorMsg = ClientSingleton.getApplicationContext().getString(R.string.UserAbsent);
        } else if ("SubscriberAbsent".equals(description)) {
            errorMsg = ClientSingleton.getApplicationContext().getString(R.string.SubscriberAbsent);
        } else if ("CallRejected".equals(description)) {
            errorMsg = ClientSingleton.getApplicationContext().getString(R.string.CallRejected);
        } else if ("NumberChanged".equals(description)) {
            errorMsg = ClientSingleton.getApplicationContext().getString(R.string.NumberChanged);
        } else if ("DestinationOutOfOrder".equals(description)) {
            errorMsg = ClientSingleton.getApplicationContext().getString(R.string.DestinationOutOfOrder);
        } else if ("InvalidNumberFormat".equals(description)) {
            errorMsg = ClientSingleton.getApplicationContext().getString(R.string.InvalidNumberFormat);
        } else if ("ServiceNotAvailable".equals(description)) {
            errorMsg = ClientSingleton.getApplicationContext().getString(R.string.ServiceNotAvailable);
        }
        if (!errorMsg.isEmpty()) {
            String finalErrorMsg = errorMsg;
            new Handler(ClientSingleton.getApplicationContext().getMainLooper()).post(() -> {
                Toast toast = Toast.makeText(ClientSingleton.getApplicationContext(), finalErrorMsg, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            });
        }
        setBackgroundLayout();
        return errorMsg;
    }

    @Override
    public void setTitles() {
    }

    /**
     * Forwards the speaker state only to the outgoing or connected fragment, whichever
     * currentFragment names. The second-line speaker icon is updated regardless of which fragment
     * is shown.
     */
    public void setSpeakerphoneOn(boolean isSpeakerphoneOn) {
        if (currentFragment == OUTGOING_CALL_FRAGMENT) {
            outgoingCallFragment.setSpeakerphoneOn(isSpeakerphoneOn);
        } else if (currentFragment == CONNECTED_CALL_FRAGMENT) {
            callConnectedFragment.setSpeakerphoneOn(isSpeakerphoneOn);
        }
        MyImageView btSecondSpeaker = secondLineLayout.findViewById(R.id.btSecondSpeaker);
        if (btSecondSpeaker != null) {
            ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(btSecondSpeaker, isSpeakerphoneOn ? R.raw.ic_line_speaker_on : R.raw.ic_line_speaker);
        }
    }

    public void setLineRecordingMode() {
        if (callConnectedFragment != null) {
            // Posted to the main looper so callers on other threads can request the recording-mode
            // update.
            new Handler(Looper.getMainLooper()).post(() -> callConnectedFragment.setLineRecordingMode());
        }
    }

    /**
     * Always returns null here; getFirstLineInfo exposes slot 0.
     */
    @Override
    public LineInfo getActiveLineInfo() {
        return null;
    }

    @Override
    public void setMicrophoneMute(boolean mute) {
        // Mute is forwarded only while the connected fragment is showing, so mute requests made
        // before connection reach no fragment.
        if (currentFragment == CONNECTED_CALL_FRAGMENT) {
            callConnectedFragment.setMicrophoneMute(mute);
        }
    }

    /**
     * Restarts the connected-time loop from the line's own connection timestamp, so the label
     * reflects when the call connected rather than when this view was shown. Old callbacks are
     * removed first so only one loop runs; the first tick comes after one second.
     */
    public void resetTimers(LineInfo lineInfo) {
        if (tvConnectedTime.getVisibility() == GONE) {
            tvConnectedTime.setVisibility(VISIBLE);
        }
        startFirstConnect = 0;
        startFirstConnect = lineInfo.getConnectionStartTimestamp();
        firstLineHandler.removeCallbacks(firstLineTimer);
        firstLineHandler.postDelayed(firstLineTimer, 1000);
    }

    /**
     * For conference lines the name shows the line itself, the number field shows a fixed label,
     * and the default conference avatar is set.
     */
    private void setConferenceCall(LineInfo lineInfo_) {
        ((TextView) mView.findViewById(R.id.tvConnectedUserName)).setText(lineInfo_.toString());
        ((TextView) mView.findViewById(R.id.tvConnectedUserNumber)).setText(ClientSingleton.getApplicationContext().getString(R.string.line_message6));
        setAvatarBitmap(getAvatarBitmap(true));
    }

    @Override
    public void setCallInfo(int lineHash) {
        // A hash with no LineInfo is ignored.
        LineInfo lineInfo_ = ClientSingleton.getClassSingleton().getLineInfo(lineHash);
        if (lineInfo_ != null)
            setCallInfo(lineInfo_);
    }

    /**
     * Fills the main caller details for a line. An empty first slot takes this line, repaints the
     * background and clears the stored activity; the keypad is closed; then the name, trunk text,
     * number and avatar are set.
     */
    private void setCallInfo(LineInfo lineInfo_) {
        if (lineInfo_ == null) {
            return;
        }
        if (currentLineInfos[FIRST_LINE] == null) {
            currentLineInfos[FIRST_LINE] = lineInfo_;
            setBackgroundLayout(lineInfo_, backgroundLayout);
            activity = null;
        }
        ContactInfo contactInfo = ClientSingleton.getClassSingleton().getContactInfo(lineInfo_);
        LinearLayout llKeypad = mView.findViewById(R.id.llKeypad);
        if (llKeypad.getVisibility() != GONE) {
            llKeypad.setVisibility(GONE);
        }

        ((TextView) mView.findViewById(R.id.tvConnectedUserName)).setText(ClientSingleton.getClassSingleton().getPartyNameFromConnectingLine(lineInfo_));

        ClientSingleton.getClassSingleton().getOptionalClientConnector().ifPresent(clientConnector -> {
            List trunks = ClientSingleton.getClassSingleton().getClientConnector().getTrunks();
            ClientSingleton.toLog(getClass().getSimpleName(), "setCallInfo trunks=" + trunks);
        });

        // A trunk name found for the called name is shown as "call through" for outbound calls and
        // "call to" for inbound ones; a null or empty name hides the trunk field.
        String trunkName = ClientSingleton.getClassSingleton().getClientConnector().getTrunkName(lineInfo_.getCalledName(), false);
        String trunk = null;
        if (trunkName != null && !trunkName.isEmpty()) {
            if (!lineInfo_.isInbound()) {
                trunk = ClientSingleton.getApplicationContext().getString(R.string.call_through) + " " + trunkName;
            } else {
                trunk = ClientSingleton.getApplicationContext().getString(R.string.call_to) + " " + trunkName;
            }
        }
        ClientSingleton.toLog(getClass().getSimpleName(), "setCallInfo trunk=" + trunk);
        if (trunk != null) {
            ((TextView) mView.findViewById(R.id.tvConnectedTrunk)).setText(trunk);
            mView.findViewById(R.id.tvConnectedTrunk).setVisibility(VISIBLE);
        } else {
            mView.findViewById(R.id.tvConnectedTrunk).setVisibility(GONE);
        }
        ClientSingleton.toLog(getClass().getSimpleName(), "setCallInfo getVisibility tvConnectedTrunk =" + mView.findViewById(R.id.tvConnectedTrunk).getVisibility());
        if (contactInfo != null) {
            ClientSingleton.toLog(getClass().getSimpleName(), "setCallInfo ClientSingleton.getClassSingleton().getUserID(contactInfo)=" + ClientSingleton.getClassSingleton().getUserID(contactInfo));
            // With a known contact, the party number is shown only when it differs from that
            // contact's user ID. Without a contact the number field shows a fixed label instead.
            if (lineInfo_.getPartyNumber() != null && !lineInfo_.getPartyNumber().equals(ClientSingleton.getClassSingleton().getUserID(contactInfo))) {
                ClientSingleton.toLog(getClass().getSimpleName(), "setCallInfo lineInfo.getPartyNumber()=" + lineInfo_.getPartyNumber());
                ((TextView) mView.findViewById(R.id.tvConnectedUserNumber)).setText(lineInfo_.getPartyNumber());
                mView.findViewById(R.id.tvConnectedUserNumber).setVisibility(VISIBLE);
            } else {
                mView.findViewById(R.id.tvConnectedUserNumber).setVisibility(GONE);
            }
        } else {
            ((TextView) mView.findViewById(R.id.tvConnectedUserNumber)).setText(R.string.line_message6);
        }
        ClientSingleton.toLog(getClass().getSimpleName(), "setCallInfo getVisibility tvConnectedUserNumber =" + mView.findViewById(R.id.tvConnectedUserNumber).getVisibility());
        // The IT avatar block is shown and the RT block hidden, but only when the IT block was not
        // already visible.
        if (mView.findViewById(R.id.llITAvatar).getVisibility() != VISIBLE) {
            mView.findViewById(R.id.llITAvatar).setVisibility(VISIBLE);
            mView.findViewById(R.id.llRTAvatar).setVisibility(GONE);
        }
        if (mView.findViewById(R.id.tvConnectedUserNumber).getVisibility() == VISIBLE) {
            String number = "";
            if (contactInfo != null) {
                // look for a contact phone whose last 9 digits end the party number
                Iterator<ContactInfo.Detail> details = contactInfo.getPhoneDetails().iterator();
                while (details.hasNext()) {
                    String phone = details.next().getValue().toString().replaceAll("\\s+", "");
                    if (phone.length() > 9) {
                        phone = phone.substring(phone.length() - 9);
                    }
                    if (lineInfo_.getPartyNumber().endsWith(phone)) {
                        break;
                    }
                }
            }

            // Numbers of 20 or more characters are blanked. Longer than 11 characters without a
            // plus gets one: "380501234567" becomes "+380501234567".
            number = lineInfo_.getPartyNumber();
            if (number != null && number.length() < 20) {
                if (number.length() > 11 && !number.startsWith("+")) {
                    number = "+" + number;
                }
                // Looks up a saved trunk label stored under "keySaveTrunk" plus the number; if
                // found it is added on a second line after the call action label.
                String numberName = ClientSettings.getLocalString("keySaveTrunk" + number);

                // The number is blanked when the line's display text, with spaces removed, already
                // ends with it, so the same digits are not shown twice.
                if (lineInfo_.toString().replaceAll("\\s+", "").endsWith(number)) {
                    number = "";
                }
                if (numberName != null) {
                    number = number + "\n"
                            + ClientSingleton.getApplicationContext().getString(R.string.action_call) + " : " + numberName.replace("keySaveTrunk", "");
                }
            } else {
                number = "";
            }
            ClientSingleton.toLog(getClass().getSimpleName(), "setCallInfo number=" + number);
            ((TextView) mView.findViewById(R.id.tvConnectedUserNumber)).setText(number);
        }
        // Avatar loading runs on a new thread because it may read a file and scale a bitmap;
        // setAvatarBitmap posts the result back to the view.
        new Thread(() -> {
            try {
                if (currentLineInfos[FIRST_LINE] == null) {
                    return;
                }
                boolean isConferenceContact;
                // A line with null contacts or more than one contact counts as a conference and
                // gets the conference avatar. A single contact uses its own avatar file when it
                // has one and the file exists, and the default avatar otherwise.
                if (!(isConferenceContact = lineInfo_.getContacts() == null || lineInfo_.getContacts().size() > 1) && contactInfo != null) {
                    if (contactInfo.hasAvatar()) {
                        File contactAvatar = ClientSingleton.getClassSingleton().getClientConnector().getAvatar(contactInfo);
                        if (contactAvatar.exists()) {
                            Bitmap contactBitmap = ClientSingleton.getClassSingleton().getImageCache().getProfileAvatar(contactAvatar, avatarSize, avatarSize);
                            if (contactBitmap != null) {
                                try {
                                    // The contact picture is rounded with the same 48 value as the
                                    // default avatar; if rounding throws, the default avatar is
                                    // used instead.
                                    setAvatarBitmap(ClientSingleton.getClassSingleton().getImageCache().getRoundedBitmap(48, contactBitmap));
                                } catch (Exception ex) {
                                    setAvatarBitmap(getAvatarBitmap(false));
                                    ex.printStackTrace();
                                }
                            }
                        }
                    } else {
                        setAvatarBitmap(getAvatarBitmap(false));
                    }
                } else {
                    setAvatarBitmap(getAvatarBitmap(isConferenceContact));
                }

            } catch (Exception ex) {
            }
        }).start();
    }

    private void printLineInfoData(LineInfo lineInfo_) {
        ClientSingleton.toLog(getClass().getSimpleName(), hashCode() + " setCallInfo currentLineInfos[FIRST_LINE]=" + currentLineInfos[FIRST_LINE] + " clazz=" + lineInfo_.getClass() +
                "\nstate=" + lineInfo_.getState() +
                "\nlineInfo=" + lineInfo_ +
                " state=" + lineInfo_.getState() + "\nlineInfo.getPartyNumber()=" + lineInfo_.getPartyNumber() + "\nlineInfo.getPartyName()=" + lineInfo_.getPartyName() +
                "\nlineInfo.getContacts()=" + lineInfo_.getContacts() + "\nlineInfo.getCalledName()=" + lineInfo_.getCalledName() + "\n" +
                "lineInfo.getCallerName()=" + lineInfo_.getCallerName() + "\ncontactInfo=" + ClientSingleton.getClassSingleton().getContactInfo(lineInfo_) + "\n" +
                "hash:" + hashCode());
    }

    /**
     * Returns the given name unchanged unless a SIP account map has the same "name". A match
     * returns that name, with two specific names replaced by localized group titles, followed by
     * its "phone" (or "user") in parentheses. Example: a match with phone 100 gives "<title>
     * (100)".
     */
    private String getTrunkName(String name) {
        List<Map> itSipAccounts = ClientSingleton.getClassSingleton().getItSipAccounts();
        if (itSipAccounts == null || itSipAccounts.isEmpty()) {
            return name;
        }
        String trunk = name;
        String trunkName, phone;
        for (Map<String, String> acc : itSipAccounts) {
            trunkName = acc.get("name");
            phone = acc.get("phone");
            if (phone == null) {
                phone = acc.get("user");
            }
            if (name != null && trunkName != null && name.equals(trunkName)) {
                if (trunkName.equals("inter")) {
                    trunkName = ClientSingleton.getApplicationContext().getString(R.string.trunk_group_title_it);
                } else if (trunkName.equals("ringotel")) {
                    trunkName = ClientSingleton.getApplicationContext().getString(R.string.trunk_group_title_ring);
                }
                trunk = trunkName + (phone != null ? " (" + phone + ")" : "");
                break;
            }
        }
        return trunk;
    }

    /**
     * Null bitmaps are ignored. The resize and image change are posted to the avatar view, so this
     * can be called from the avatar worker thread.
     */
    private void setAvatarBitmap(Bitmap contactAvatar) {
        ClientSingleton.toLog(getClass().getSimpleName(), "setCallInfo setAvatarBitmap avatarSize=" + avatarSize + " contactAvatar=" + contactAvatar);
        if (contactAvatar != null) {
            MyImageView ivITAvatar = mView.findViewById(R.id.ivITAvatar);
            if (ivITAvatar != null) {
                ivITAvatar.post(() -> {
                    ivITAvatar.getLayoutParams().height = avatarSize;
                    ivITAvatar.getLayoutParams().width = avatarSize;
                    // The image is cleared before the new bitmap is set, so a cached bitmap that
                    // is the same object as the current one is still applied.
                    ivITAvatar.setImageBitmap(null);
                    ivITAvatar.setImageBitmap(contactAvatar);
                });
            }
        }
    }

    /**
     * Returns the cached single or conference default avatar, or builds it from the ava_user SVG
     * at avatarSize and rounds it. If rounding throws, the unrounded bitmap is cached and
     * returned.
     */
    private Bitmap getAvatarBitmap(boolean isConferenceContact) {
        if (isConferenceContact) {
            if (ic_call_conf_avatar != null && !ic_call_conf_avatar.isRecycled()) {
                return ic_call_conf_avatar;
            }
        } else {
            if (ic_call_avatar != null && !ic_call_avatar.isRecycled()) {
                return ic_call_avatar;
            }
        }
        Bitmap bm;
        int size = avatarSize / 2;
        bm = ClientSingleton.getClassSingleton().getImageCache().svgBitmapSmallLogo(R.raw.ava_user, avatarSize);
        try {
            bm = ClientSingleton.getClassSingleton().getImageCache().getRoundedBitmap(48, bm);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (isConferenceContact) {
            ic_call_conf_avatar = bm;
            return ic_call_conf_avatar;
        }
        ic_call_avatar = bm;
        return ic_call_avatar;
    }

    @Override
    public void setMainScreenTimerViewAction(Consumer<String> action) {
        mainScreenTimerViewAction = action;
    }

    private void hideKeyboard(View view) {
        try {
            InputMethodManager imm = (InputMethodManager) ClientSingleton.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception ex) {
        }
    }

    /**
     * Shows or hides the first-line hold strip. The pause indicator inside it is visible only when
     * the first line is in state 4, and is left unchanged when slot 0 is empty.
     */
    private void onHoldFirstLine(int visibility) {
        if (mView.findViewById(R.id.llFirstLineHold).getVisibility() != visibility) {
            mView.findViewById(R.id.llFirstLineHold).setVisibility(visibility);
        }
        if (currentLineInfos[FIRST_LINE] != null) {
            if (currentLineInfos[FIRST_LINE].getState() == 4) {
                mView.findViewById(R.id.llPause).setVisibility(VISIBLE);
            } else {
                mView.findViewById(R.id.llPause).setVisibility(GONE);
            }
        }
    }

    /**
     * Called when a line other than slot 0 appears. The first such call stores it in slot 1 and
     * wires the second-line buttons, and later calls only refresh them. The buttons shown depend
     * on the second line's state: pick-up for state 2, join for states 3 and 10.
     */
    private void gotSecondInOutCall(LineInfo lineInfo) {
        // Reads slot 0's state, so callers reach this only after checking that slot 0 is set.
        ClientSingleton.toLog(getClass().getSimpleName(), "gotSecondOutCall currentLineInfos[FIRST_LINE]=" + currentLineInfos[0] +
                " currentLineInfos[SECOND_LINE]=" + currentLineInfos[1] + " lineInfo=" + lineInfo + " state=" + lineInfo.getState() +
                " currentLineInfos[FIRST_LINE].state=" + currentLineInfos[FIRST_LINE].getState());
        if (currentLineInfos[SECOND_LINE] == null) {
            currentLineInfos[SECOND_LINE] = lineInfo;
            initSecondLine();
            // When the first line has its own video flag set, sensor listeners are switched off
            // while two lines are shown; disconnectSecondLine switches them back on.
            if (currentLineInfos[FIRST_LINE].isMyVideoEnabledFlag()) {
                ClientSingleton.getClassSingleton().registerSensorsListeners(false);
            }
        }
        if (currentLineInfos[SECOND_LINE].getState() == 2) {
            if (secondLineLayout.findViewById(R.id.llTransfer).getVisibility() != GONE) {
                secondLineLayout.findViewById(R.id.llTransfer).setVisibility(GONE);
            }
            if (secondLineLayout.findViewById(R.id.llJoin).getVisibility() != GONE) {
                secondLineLayout.findViewById(R.id.llJoin).setVisibility(GONE);
            }
            if (secondLineLayout.findViewById(R.id.llPickUp).getVisibility() != VISIBLE) {
                secondLineLayout.findViewById(R.id.llPickUp).setVisibility(VISIBLE);
            }
            ((TextView) secondLineLayout.findViewById(R.id.tvCallType)).setText(R.string.call_incoming);
        } else {
            ((TextView) secondLineLayout.findViewById(R.id.tvCallType)).setText(lineInfo.getState() == 3 ? R.string.call_connected : R.string.call_outgoing);
            if (secondLineLayout.findViewById(R.id.llPickUp).getVisibility() != GONE) {
                secondLineLayout.findViewById(R.id.llPickUp).setVisibility(GONE);
            }
            if (secondLineLayout.findViewById(R.id.llTransfer).getVisibility() != GONE) {
                secondLineLayout.findViewById(R.id.llTransfer).setVisibility(GONE);
            }
            if (currentLineInfos[SECOND_LINE].getState() == 3 || currentLineInfos[SECOND_LINE].getState() == 10) {
                if (secondLineLayout.findViewById(R.id.llJoin).getVisibility() != VISIBLE) {
                    secondLineLayout.findViewById(R.id.llJoin).setVisibility(VISIBLE);
                }
            } else {
                if (secondLineLayout.findViewById(R.id.llJoin).getVisibility() != GONE) {
                    secondLineLayout.findViewById(R.id.llJoin).setVisibility(GONE);
                }
            }
            MyImageView btHangUp = secondLineLayout.findViewById(R.id.btHangUp);
            ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(btHangUp, R.raw.ic_second_hangup);
            // The hang-up listener is set again because onDisconnect clears it, and initSecondLine
            // runs only when slot 1 is first filled.
            secondLineLayout.findViewById(R.id.llHangUp).setOnClickListener(v -> {
                dropCallOnSecondLine();
            });
            if (mView.findViewById(R.id.llTransferOnHold).getVisibility() != GONE) {
                mView.findViewById(R.id.llTransferOnHold).setVisibility(GONE);
            }
        }
        ContactInfo contactInfo = ClientSingleton.getClassSingleton().getContactInfo(lineInfo);
        ClientSingleton.toLog(getClass().getSimpleName(), "gotSecondOutCall lineInfo=" + lineInfo + " optional=" + contactInfo);
        // The second-line panel is made visible only when the line resolves to a contact; without
        // one the slot is filled but the panel keeps its previous visibility.
        if (contactInfo != null) {
            ((AvatarImageView) secondLineLayout.findViewById(R.id.ivSecondAvatar)).setObjectInfo(contactInfo);
            ((AvatarImageView) mView.findViewById(R.id.ivSecondOnHoldAvatar)).setObjectInfo(contactInfo);
            ((TextView) secondLineLayout.findViewById(R.id.tvSubscriberName)).setText(contactInfo.toString());
            ClientSingleton.toLog(getClass().getSimpleName(), "gotSecondOutCall contactInfo=" + contactInfo + " currentLineInfos[SECOND_LINE]=" + currentLineInfos[SECOND_LINE]);
            ((TextView) mView.findViewById(R.id.tvSubscriberNameOnHold)).setText(contactInfo.toString());
            MyImageView btSecondSpeaker = secondLineLayout.findViewById(R.id.btSecondSpeaker);
            ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(btSecondSpeaker, ClientSingleton.getClassSingleton().isSpeakerphoneOn() ? R.raw.ic_line_speaker_on : R.raw.ic_line_speaker);

            secondLineLayout.setVisibility(VISIBLE);
            ClientSingleton.toLog(getClass().getSimpleName(), "gotSecondOutCall secondLineLayout=" + secondLineLayout.getVisibility());
        }

    }

    /**
     * Sets icons and click listeners on the second-line panel and the hold strip. Each listener
     * reads the slots when clicked, not when wired, so it acts on whichever lines are current
     * then.
     */
    private void initSecondLine() {
        MyImageView btPause = mView.findViewById(R.id.ivPause);
        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(btPause, R.raw.ic_first_hold);
        btPause.setOnClickListener(v -> {
            LineInfo onHoldLine = currentLineInfos[FIRST_LINE];
            if (onHoldLine != null) {
                // Resuming a first line in state 4 while a GSM call is up shows a warning instead.
                // Otherwise state 4 is resumed and any other state is put on hold.
                if (onHoldLine.getState() == 4 && PhoneCallManager.getInstance().hasGSMCall()) {
                    ClientSingleton.getClassSingleton().showToast(ClientSingleton.getClassSingleton().getStringResourceId("resume_gsm_call_warning"));
                } else {
                    if (onHoldLine.getState() == 4) {
                        ClientSingleton.getClassSingleton().setActiveLineAndResetIncomingConnectionWhenHasGSMCall(onHoldLine);
                    } else {
                        ClientSingleton.getClassSingleton().setOnHold(onHoldLine);
                    }
                }
            }
        });
        MyImageView btPickUp = secondLineLayout.findViewById(R.id.btPickUp);
        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(btPickUp, R.raw.ic_second_pick_up);
        secondLineLayout.findViewById(R.id.llPickUp).setOnClickListener(v -> {
            LineInfo talkingLine = currentLineInfos[FIRST_LINE];
            // The first line's video is switched before answering, and the answer for slot 1 is
            // delayed 50 ms after the switch.
            ClientSingleton.getClassSingleton().switchVideoCall(talkingLine);
            //если переключение
            if (currentLineInfos[SECOND_LINE] != null) {
                v.postDelayed(() -> {
                    ClientSingleton.getClassSingleton().setOnAnswer(currentLineInfos[SECOND_LINE], false);
                }, 50);
            }
        });
        MyImageView btTransfer = secondLineLayout.findViewById(R.id.btTransfer);
        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(btTransfer, R.raw.ic_second_trasfer);
        secondLineLayout.findViewById(R.id.llTransfer).setOnClickListener(v -> {
            doTransfer();
        });
        MyImageView btJoin = secondLineLayout.findViewById(R.id.btJoin);
        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(btJoin, R.raw.ic_second_conf);
        secondLineLayout.findViewById(R.id.llJoin).setOnClickListener(v -> {
            // Runs on the event pool so the connector call does not block the UI thread.
            EventThreadPoolManager.getInstance().execute(() -> {
                LineInfo firstLine = currentLineInfos[FIRST_LINE];
                if (firstLine != null) {
                    ClientSingleton.getClassSingleton().getClientConnector().joinToConference(firstLine);
                }
            });
        });
        MyImageView btHangUp = secondLineLayout.findViewById(R.id.btHangUp);
        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(btHangUp, R.raw.ic_second_hangup);
        secondLineLayout.findViewById(R.id.llHangUp).setOnClickListener(v -> {
            dropCallOnSecondLine();
        });
        MyImageView btSecondSpeaker = secondLineLayout.findViewById(R.id.btSecondSpeaker);
        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(btSecondSpeaker, ClientSingleton.getClassSingleton().isSpeakerphoneOn() ? R.raw.ic_line_speaker_on : R.raw.ic_line_speaker);
        btSecondSpeaker.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ClientSingleton.toLog(getClass().getSimpleName(), "onClick clicked=btSecondSpeaker");
                if (currentLineInfos[SECOND_LINE] != null) {
                    // Speaker on the second line is sent as a notification action keyed by that
                    // line's hash rather than set directly.
                    ClientSingleton.getClassSingleton().sendCallNotificationAction(CallConstants.GOT_SPEAKER_CALL, currentLineInfos[SECOND_LINE].hashCode());
                }
            }
        });
        initSecondLineOnHold(mView.findViewById(R.id.llSecondLineOnHold));
        ClientSingleton.toLog(getClass().getSimpleName(), "initSecondLine done");
    }

    /**
     * Wires the compact on-hold strip for the second line: swap makes it active after 100 ms,
     * transfer runs after 500 ms, join runs after 100 ms, and hang-up drops it. The first line's
     * video is switched before each delayed action.
     */
    public void initSecondLineOnHold(View view) {
        MyImageView ivLineSwap = view.findViewById(R.id.ivLineSwap);
        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(ivLineSwap, R.raw.ic_second_hold);
        ivLineSwap.setOnClickListener(v -> {
            // The line is captured when clicked, so the delayed action still acts on it even if
            // slot 1 has changed by then.
            LineInfo onHoldLine = currentLineInfos[SECOND_LINE];
            if (onHoldLine != null) {
                ClientSingleton.getClassSingleton().switchVideoCall(currentLineInfos[FIRST_LINE]);
                TimerExecutor.getInstance().setMyAction(() -> {
                    if (onHoldLine.getState() == 4 && PhoneCallManager.getInstance().hasGSMCall()) {
                        ClientSingleton.getClassSingleton().showToast(ClientSingleton.getClassSingleton().getStringResourceId("resume_gsm_call_warning"));
                    } else {
                        if (onHoldLine.getState() == 4) {
                            ClientSingleton.getClassSingleton().setActiveLineAndResetIncomingConnectionWhenHasGSMCall(onHoldLine);
                        } else {
                            ClientSingleton.getClassSingleton().setActiveLineAndResetIncomingConnectionWhenHasGSMCall(onHoldLine);
                        }
                    }
                }).startWithDelay(100);

            }
        });
        MyImageView btTransferOnHold = view.findViewById(R.id.btTransferOnHold);
        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(btTransferOnHold, R.raw.ic_second_trasfer);
        btTransferOnHold.setOnClickListener(v -> {
            ClientSingleton.getClassSingleton().switchVideoCall(currentLineInfos[FIRST_LINE]);
            TimerExecutor.getInstance().setMyAction(this::doTransfer).startWithDelay(500);
        });
        MyImageView btJoinOnHold = view.findViewById(R.id.btJoinOnHold);
        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(btJoinOnHold, R.raw.ic_second_conf);
        btJoinOnHold.setOnClickListener(v -> {
            EventThreadPoolManager.getInstance().execute(() -> {
                // Join is skipped when the first line is missing or has no name; the conference
                // join itself uses slot 1 as read after the 100 ms delay.
                if (currentLineInfos[FIRST_LINE] != null && currentLineInfos[FIRST_LINE].getName() != null) {
                    ClientSingleton.getClassSingleton().switchVideoCall(currentLineInfos[FIRST_LINE]);
                    TimerExecutor.getInstance().setMyAction(() -> {
                        ClientSingleton.getClassSingleton().getClientConnector().joinToConference(currentLineInfos[SECOND_LINE]);
                    }).startWithDelay(100);
                }
            });
        });
        MyImageView btHangUpOnHold = view.findViewById(R.id.btHangUpOnHold);
        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(btHangUpOnHold, R.raw.ic_second_hangup);
        btHangUpOnHold.setOnClickListener(v -> {
            dropCallOnSecondLine();
        });
    }

    /**
     * A second line already in state 0 is fed through onCall to clear it locally instead of being
     * dropped again. Any other state is dropped through the singleton, and exceptions are printed.
     */
    private void dropCallOnSecondLine() {
        LineInfo onHoldLine = currentLineInfos[SECOND_LINE];
        ClientSingleton.toLog(getClass().getSimpleName(), "dropCallOnSecondLine currentLineInfos[SECOND_LINE]: " + onHoldLine);
        if (onHoldLine != null) {
            ClientSingleton.toLog(getClass().getSimpleName(), "dropCallOnSecondLine state: " + onHoldLine.getState());
            if (onHoldLine.getState() == 0) {
                onCall(onHoldLine);
            } else {
                try {
                    if (ClientSingleton.getClassSingleton() != null) {
                        ClientSingleton.getClassSingleton().dropLine(onHoldLine);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Needs both slots set. The line not in state 4 goes first and the other second: with the
     * first line held (state 4), the call is transferCall(second, first).
     */
    private void doTransfer() {
        if (currentLineInfos[FIRST_LINE] == null || currentLineInfos[SECOND_LINE] == null) {
            return;
        }

        Log.d(getClass().getSimpleName(), "transferCall currentLineInfos[FIRST_LINE]= " + currentLineInfos[FIRST_LINE].getState() +
                " currentLineInfos[SECOND_LINE]=" + currentLineInfos[SECOND_LINE].getState());
        ClientSingleton.getClassSingleton().getClientConnector().transferCall((currentLineInfos[FIRST_LINE].getState() != 4 ? currentLineInfos[FIRST_LINE] : currentLineInfos[SECOND_LINE]),
                currentLineInfos[FIRST_LINE].getState() == 4 ? currentLineInfos[FIRST_LINE] : currentLineInfos[SECOND_LINE]);
    }

    /**
     * Only the back arrow has an action, sending a hide-screen event with the first line; the log
     * line runs for every click.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ivBackArrow) {
            ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_HIDE_SCREEN, currentLineInfos[FIRST_LINE]);
        }
        ClientSingleton.toLog(getClass().getSimpleName(), "onClick clicked=ivBackArrow");
    }

    /**
     * Clears listeners on the hold strip and second-line panel so stale lambdas cannot act after a
     * disconnect; initSecondLine sets them again for the next second call. btJoinOnHold is not
     * cleared here.
     */
    private void onDisconnect() {
        mView.findViewById(R.id.ivPause).setOnClickListener(null);
        mView.findViewById(R.id.btTransferOnHold).setOnClickListener(null);
        mView.findViewById(R.id.btHangUpOnHold).setOnClickListener(null);
        mView.findViewById(R.id.ivLineSwap).setOnClickListener(null);
        secondLineLayout.findViewById(R.id.llTransfer).setOnClickListener(null);
        secondLineLayout.findViewById(R.id.llJoin).setOnClickListener(null);
        secondLineLayout.findViewById(R.id.llHangUp).setOnClickListener(null);
        secondLineLayout.findViewById(R.id.llPickUp).setOnClickListener(null);
        secondLineLayout.findViewById(R.id.btSecondSpeaker).setOnClickListener(null);
    }

    /**
     * An incoming second line stops the connector's in-call ring. Otherwise the ringtone is
     * stopped only if the first line is incoming (state 2).
     */
    @Override
    public void stopPlayRing() {
        if (currentLineInfos[SECOND_LINE] != null && currentLineInfos[SECOND_LINE].getState() == 2) {
            ClientSingleton.getClassSingleton().getClientConnector().stopPlayRing();
        } else {
            if (currentLineInfos[FIRST_LINE] != null && currentLineInfos[FIRST_LINE].getState() == 2) {
                ClientSingleton.getClassSingleton().stopRingtone();
            }
        }
    }

    public void setCallAudioRoute(int route) {
        if (callConnectedFragment != null) {
            callConnectedFragment.setCallAudioRoute(route);
        }
    }

    public void setCallAudioImage() {
        if (callConnectedFragment != null) {
            callConnectedFragment.setCallAudioImage();
        }
    }

    /**
     * Returns slot 0 as is, so callers get null after a disconnect.
     */
    @Override
    public LineInfo getFirstLineInfo() {
        return currentLineInfos[FIRST_LINE];
    }

    public void setCurrentCommunicatedDeviceImage(int audioRoute) {
        if (callConnectedFragment != null) {
            callConnectedFragment.setCurrentCommunicatedDeviceImage(audioRoute);
        }
    }

    public void setCurrentCommunicatedDeviceImage(int audioRoute, boolean isBluetoothConnected) {
        if (callConnectedFragment != null) {
            callConnectedFragment.setCurrentCommunicatedDeviceImage(audioRoute, isBluetoothConnected);
        }
    }

    public void setCurrentCommunicatedDeviceLabel(String label) {
        if (callConnectedFragment != null) {
            callConnectedFragment.setCurrentCommunicatedDeviceLabel(label);
        }
    }

    /**
     * The activity stored here is sent to the connector on the next disconnect, unless setCallInfo
     * clears it first by filling an empty first slot.
     */
    public void setCallActivity(Activity activity) {
        this.activity = activity;
    }
}
