/*
 * Shows the active call line in a view that inflates its own layout and puts an outgoing, incoming
 * or connected call panel into its buttons frame, chosen by the line's numeric state. setLineInfo
 * fills the name, number, trunk and avatar through setCallInfo and picks the panel in setView.
 * resetLineInfo refreshes the labels and the connected panel without swapping panels. setLineInfo
 * rejects a line whose state matches a snapshot that only isEqualsLine records, so the order of
 * those two calls decides whether a state change is seen. Avatars load on a background thread and
 * are cached in contactAvatar with the user ID they belong to; view changes are posted to the UI
 * thread.
 */
package smile.android.api.audio.call.layouts.activeline;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.util.Pair;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import smile.android.api.R;
import smile.android.api.audio.call.fragments.IncomingCallFragment;
import smile.android.api.audio.call.fragments.OutgoingCallFragment;
import smile.android.api.audio.call.fragments.connectedcall.CallConnectedBaseFragment;
import smile.android.api.audio.call.fragments.connectedcall.RingotelCallConnectedFragment_new;
import smile.android.api.audio.call.layouts.BaseLineHandler;
import smile.android.api.audio.call.layouts.IActiveLineInterface;
import smile.android.api.audio.call.layouts.numpadinterfaces.ICallControllerInterface;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.push.firebase.PushLineInfo;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;

public class ActiveLineHandler extends BaseLineHandler implements ICallControllerInterface {
    /**
     * Pairs the user ID an avatar was built for with the finished bitmap, so setCallInfo can reuse
     * it while the same user stays on the line. It is written on a background thread in setBitmap,
     * read on the UI thread, and cleared when the line goes null.
     */
    private Pair<String, Bitmap> contactAvatar;
    /**
     * Both are created only in initObserver; before that call they stay null.
     */
    private PublishSubject<Boolean> publishSubject;
    private CompositeDisposable disposable;

    /**
     * Holds one of the three constants below and starts at 0, which equals INCOMING_CALL_FRAGMENT.
     * Speaker and mute requests are therefore ignored until an outgoing or connected panel has
     * been chosen.
     */
    private int currentFragment;

    private final int INCOMING_CALL_FRAGMENT = 0;
    private final int OUTGOING_CALL_FRAGMENT = 1;
    private final int CONNECTED_CALL_FRAGMENT = 2;
    /**
     * The size the avatar returns to and the size every bitmap is rendered at, while avatarSize is
     * the size currently applied to the views and may shrink below it.
     */
    private final int fixedAvatarSize;
    /**
     * Rendered placeholder avatars kept between calls; getAvatarBitmap renders them again only
     * when missing or recycled.
     */
    private Bitmap ic_call_avatar;
    private Bitmap ic_call_conf_avatar;
    private int avatarSize;
    private IncomingCallFragment incomingCallFragment;
    private OutgoingCallFragment outgoingCallFragment;
    private CallConnectedBaseFragment callConnectedFragment;
    /**
     * Receives numpad requests and is handed to the connected panel when that panel is created.
     */
    private IActiveLineInterface iActiveLineInterface;

    public ActiveLineHandler(IActiveLineInterface iActiveLineInterface){
        super(ClientSingleton.getApplicationContext());
        LayoutInflater inflater = (LayoutInflater) ClientSingleton.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with this view as parent, so every findViewById below searches
        // the inflated call layout.
        inflater.inflate(R.layout.call_active_line_layout, this);
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.iActiveLineInterface = iActiveLineInterface;

        // Tells the base class which label shows the connected time; setView only toggles that
        // label's visibility.
        super.setTimeLabel(R.id.tvConnectedTime);

        // Picks the avatar dimension in three tiers: screens under 400 dpi get the small size;
        // denser screens get the middle size when the image cache reports a middle or small
        // display, otherwise the full size.
        this.fixedAvatarSize = ImageCache.densityInDpi < 400 ? ClientSingleton.getClassSingleton().
                getResources().getDimensionPixelSize(R.dimen.call_small_avatar_size)
                : ClientSingleton.getClassSingleton().getImageCache().isMiddleOrSmallDisplay() ? ClientSingleton.getClassSingleton().getResources()
                .getDimensionPixelSize(R.dimen.call_middle_avatar_size) : ClientSingleton.getClassSingleton().getResources()
                .getDimensionPixelSize(R.dimen.call_avatar_size);
        // Starts equal to fixedAvatarSize, so no resize happens until setAvatarSize computes a
        // different value.
        avatarSize = ImageCache.densityInDpi < 400 ? ClientSingleton.getClassSingleton().
                getResources().getDimensionPixelSize(R.dimen.call_small_avatar_size)
                : ClientSingleton.getClassSingleton().getImageCache().isMiddleOrSmallDisplay() ? ClientSingleton.getClassSingleton().getResources()
                .getDimensionPixelSize(R.dimen.call_middle_avatar_size) : ClientSingleton.getClassSingleton().getResources()
                .getDimensionPixelSize(R.dimen.call_avatar_size);
    }

    /**
     * Creates the connected panel on first use and keeps it for the life of this view, so this
     * getter never returns null and the panel's state survives moves between connected states.
     */
    private CallConnectedBaseFragment getCallConnectedFragment() {
         if(callConnectedFragment == null) {
             callConnectedFragment = new RingotelCallConnectedFragment_new(ClientSingleton.getApplicationContext());
             callConnectedFragment.setActiveLineBase(iActiveLineInterface);
         }
        return callConnectedFragment;
    }

    /**
     * Resets to the full size only when no hold lines are visible, the avatar is currently a
     * different size and the line state is 1 or 2. Every other case goes to the shrink formula.
     * For example, state 2 with zero hold lines, an avatar already at full size and a two-child
     * title gives the full size minus 40.
     */
    public void setAvatarSize(int visibleHoldLines) {
        if(visibleHoldLines == 0 && avatarSize != fixedAvatarSize && getLineInfo() != null
                && (getLineInfo().getState() == 2 || getLineInfo().getState() == 1)) {
            avatarSize = fixedAvatarSize;
            resizeAvatarView();
        } else {
            LinearLayout callInfoTitle = findViewById(R.id.calInfoTitle);
            // Example: a fixedAvatarSize of 300 with visibleHoldLines = 1 and a two-line title
            // gives 300 - 95 - 40 = 165. If the title has no children, 40 is added back instead.
            int avatarStepPx = (95);
            int titleLineHeightPx = (40);
            // shrink the avatar by the given steps and by every extra title line
            int newAvatarSize = fixedAvatarSize
                    - visibleHoldLines * avatarStepPx - (callInfoTitle.getChildCount() - 1) * titleLineHeightPx;

            // Comparing first avoids touching layout params when the computed size has not
            // changed.
            if(avatarSize != newAvatarSize) {
                avatarSize = newAvatarSize;
                resizeAvatarView();
            }
        }
    }

    /**
     * Updates the line held by the base class without the state check, visibility change or panel
     * swap that the override below performs. Only the labels and the connected panel are
     * refreshed.
     */
    public void resetLineInfo(LineInfo currentLineInfo) {
        // Computed before the base class stores the new line, because the check compares the
        // incoming line with the one still held.
        boolean needToRefreshCallInfo = isNeedToRefreshCallInfo(currentLineInfo);
        ClientSingleton.toLog(getClass().getSimpleName(), "resetLineInfo lineInfo=" + currentLineInfo + " isNeedToRefreshCallInfo=" + needToRefreshCallInfo);
        if(super.setLineInfo(currentLineInfo)) {
            if(needToRefreshCallInfo) {
                setCallInfo();
            }
            // The connected panel gets the new line even when the labels were not refreshed.
            getCallConnectedFragment().setCurrentLineInfo(currentLineInfo);
            updateConnectedCallFragment();
        }
    }

    /**
     * Returns whether a line is held after the call, not whether anything changed. It returns
     * false early when the state is unchanged.
     */
    @Override
    public boolean setLineInfo(LineInfo currentLineInfo) {
        // currentLineState changes only in isEqualsLine, so this compares against the state
        // recorded there. Before any such call the recorded state is 0, and a non-null line in
        // state 0 is rejected here.
        if(currentLineInfo != null && currentLineState.getState() == currentLineInfo.getState()) {
            return false;
        }
        // Dropping the cached avatar makes the next line load its own avatar instead of reusing
        // the last one.
        if(currentLineInfo == null) {
            contactAvatar = null;
        }

        if(super.setLineInfo(currentLineInfo)) {
            setView();
            if(getVisibility() != View.VISIBLE) {
                // Visibility changes are posted to the UI thread because this method may be called
                // from another thread.
                TimerExecutor.getInstance().runOnUiThread(() -> {
                    setVisibility(View.VISIBLE);
                });
            }
        } else {
            ClientSingleton.toLog(getClass().getSimpleName(), "setLineInfo lineInfo=" + currentLineInfo + " GONE");
            // Hiding also empties the buttons frame, so a later line always adds its panel afresh.
            if(getVisibility() != View.GONE) {
                TimerExecutor.getInstance().runOnUiThread(() -> {
                    setVisibility(View.GONE);
                    ConstraintLayout llButtonsFrame = findViewById(R.id.llButtonsFrame);
                    llButtonsFrame.removeAllViews();
                });
            }
        }
        return getLineInfo() != null;
    }

    /**
     * Returns true when nothing is shown yet, false for a null line or for states 8, 18 and 0, and
     * otherwise true only when the two lines' hash codes differ.
     */
    private boolean isNeedToRefreshCallInfo(LineInfo currentLineInfo) {
        if(getLineInfo() == null) {
            return true;
        } else if(currentLineInfo == null) {
            return false;
        } else if(currentLineInfo.getState() == 8 || currentLineInfo.getState() == 18 ||
                currentLineInfo.getState() == 0) {
            return false;
        }
        return currentLineInfo.hashCode() != getLineInfo().hashCode();
    }

    /**
     * setCallInfo runs first and reads getLineInfo() without a null check, so this method relies
     * on a line being held.
     */
    private void setView() {
        View fragmentView;
        setCallInfo();

        // States below 3 hide the time label with INVISIBLE rather than GONE, so the label keeps
        // its space in the layout.
        if(getLineInfo().getState() < 3) {
            if (findViewById(R.id.tvConnectedTime).getVisibility() != View.INVISIBLE) {
                findViewById(R.id.tvConnectedTime).setVisibility(View.INVISIBLE);
            }
        } else {
            if (findViewById(R.id.tvConnectedTime).getVisibility() != View.VISIBLE) {
                findViewById(R.id.tvConnectedTime).setVisibility(View.VISIBLE);
            }
        }
        // States 1 and 15 show the outgoing panel, 2 the incoming panel, and 3, 4, 5, 9, 10 and 16
        // the connected panel, which is refreshed before it is returned.
        switch (getLineInfo().getState()) {
            case 1:
                fragmentView = getOutgoingCallFragment();
                break;
            case 2:
                fragmentView = getIncomingCallFragment();
                break;
            // Only states 3, 9 and 10 also ask the client to set up stream volume control.
            case 3:
                ClientSingleton.getClassSingleton().setStreamVolumeControl();
                updateConnectedCallFragment();
                fragmentView = getCallConnectedFragment();
                break;
            case 4:
            case 5:
                updateConnectedCallFragment();
                fragmentView = getCallConnectedFragment();
                break;
            case 9:
            case 10:
                ClientSingleton.getClassSingleton().setStreamVolumeControl();
                updateConnectedCallFragment();
                fragmentView = getCallConnectedFragment();
                break;
            case 15:
                fragmentView = getOutgoingCallFragment();
                break;
            case 16:
                updateConnectedCallFragment();
                fragmentView = getCallConnectedFragment();
                break;
            // Any other state leaves the buttons frame as it is, because a null view skips the
            // swap below.
            default:
                fragmentView = null;
                break;
        }
        if(getLineInfo() == null) {
            return;
        }
        ClientSingleton.toLog(getClass().getSimpleName(), hashCode() + " onCall currentFragment =" + currentFragment + " view=" + fragmentView + " "+ getLineInfo() + " " + getLineInfo().getState());

        if (fragmentView != null) {
            ConstraintLayout llButtonsFrame = findViewById(R.id.llButtonsFrame);
            ClientSingleton.toLog(getClass().getSimpleName(), hashCode() + " onCall llButtonsFrame.getChildCount() =" + llButtonsFrame.getChildCount());
            // The frame is replaced unless it already holds a connected panel and the new view is
            // one too. This keeps the single connected panel attached while the state moves
            // between connected states.
            if(llButtonsFrame.getChildCount() == 0
                    || !(llButtonsFrame.getChildAt(0) instanceof CallConnectedBaseFragment) || !(fragmentView instanceof CallConnectedBaseFragment)){
                llButtonsFrame.removeAllViews();
                llButtonsFrame.addView(fragmentView);
                // Applied after addView so the constraints refer to the frame the view now sits
                // in.
                setLayoutParams(fragmentView);
            }
        }
    }

    /**
     * Creates the outgoing panel once with this object as its call controller, then hands it the
     * current line and returns the view it builds.
     */
    private View getOutgoingCallFragment() {
        if(outgoingCallFragment == null) {
            outgoingCallFragment = new OutgoingCallFragment(this);
        }
        // The avatar returns to full size here, but the views change only at the next
        // resizeAvatarView, which setAvatarBitmap calls.
        avatarSize = fixedAvatarSize;
        View view = outgoingCallFragment.setLineInfo(getLineInfo());
        currentFragment = OUTGOING_CALL_FRAGMENT;
        return view;
    }

    /**
     * Marks the incoming panel as current, may repaint the notification, and returns the panel's
     * view for the line, or null if no line is held.
     */
    private View getIncomingCallFragment() {
        if(incomingCallFragment == null) {
            incomingCallFragment = new IncomingCallFragment();
        }
        avatarSize = fixedAvatarSize;
        currentFragment = INCOMING_CALL_FRAGMENT;

        // The notification is repainted unless the new-call notification option is on and the app
        // is in the background at the same time. It is also skipped for a line whose hash code
        // marks it as the push placeholder.
        if(!ClientSingleton.getClassSingleton().isNewCallNotification() || !ClientSingleton.getClassSingleton().isAppInBackground()) {
            if(getLineInfo() != null &&
                    getLineInfo().hashCode() != PushLineInfo.PUSH_LINE_INFO_HASHCODE) {
                ClientSingleton.getClassSingleton().repaintNotification();
            }
        }
        if(getLineInfo() == null) {
            return null;
        } else {
            return incomingCallFragment.setLineInfo(getLineInfo());
        }
    }

    /**
     * Sets up a path that collapses bursts of events: publishSubject emissions within 100 ms of
     * each other lead to one run on the main thread, after the last one. That run repeats the
     * steps of updateConnectedCallFragment.
     */
    private void initObserver() {

        disposable = new CompositeDisposable();
        publishSubject = PublishSubject.create();

        disposable.add(publishSubject
                .debounce(100, TimeUnit.MILLISECONDS)
                .flatMap(event -> Observable.just(1))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(integer -> {
                    currentFragment = CONNECTED_CALL_FRAGMENT;
                    ClientSingleton.toLog(getClass().getSimpleName(), hashCode() + " onCall getLineInfo()=" + getLineInfo() + " getCallConnectedFragment()=" + getCallConnectedFragment());
                    resetTimers();
                    getCallConnectedFragment().setCurrentLineInfo(getLineInfo());
                    if(getLineInfo() != null) {
                        if (getLineInfo().getState() != 5 && getLineInfo().getContacts().size() <= 1 && !getLineInfo().isConference()) {
                            getCallConnectedFragment().onHold(getLineInfo());
                        } else {
                            setTitles();
                        }
                        getCallConnectedFragment().initCallView();
                    }

                }));
    }
    
    /**
     * Marks the connected panel as current, restarts the base class timers and passes the line to
     * the panel. For a single-party line it asks the panel for its hold view; otherwise it fills
     * the titles here. In both cases the panel then builds its call view.
     */
    public void updateConnectedCallFragment() {

        currentFragment = CONNECTED_CALL_FRAGMENT;
        ClientSingleton.toLog(getClass().getSimpleName(), hashCode() + " onCall getLineInfo()=" + getLineInfo() + " getCallConnectedFragment()=" + getCallConnectedFragment());
        // Timers are reset before the panel gets the line, so the panel starts from fresh timer
        // state.
        resetTimers();
        getCallConnectedFragment().setCurrentLineInfo(getLineInfo());
        if(getLineInfo() != null) {
            // Counts as single-party when the state is not 5, there is at most one contact and the
            // line is not a conference. setTitles and setCallInfo use the same test.
            if (getLineInfo().getState() != 5 && getLineInfo().getContacts().size() <= 1 && !getLineInfo().isConference()) {
                getCallConnectedFragment().onHold(getLineInfo());
            } else {
                setTitles();
            }
            getCallConnectedFragment().initCallView();
        }
    }

    /**
     * Needs a held line, since every branch reads getLineInfo() without a null check.
     */
    @SuppressLint("SetTextI18n")
    public void setTitles() {
        if (getLineInfo().getState() != 5 && getLineInfo().getContacts().size() <= 1 && !getLineInfo().isConference()) {
            ((TextView) findViewById(R.id.tvConnectedUserName)).setText(getLineInfo().getPartyName());
            // When the party number equals the contact's user ID, the number label is left empty
            // so the same value is not shown twice.
            ContactInfo contactInfo = ClientSingleton.getClassSingleton().getContactInfo(getLineInfo());

            if (contactInfo != null) {
                if (getLineInfo().getPartyNumber() != null &&
                        !getLineInfo().getPartyNumber().equals(ClientSingleton.getClassSingleton().getUserID(contactInfo))) {
                    ((TextView) findViewById(R.id.tvConnectedUserNumber)).setText(getLineInfo().getPartyNumber());
                } else {
                    ((TextView) findViewById(R.id.tvConnectedUserNumber)).setText("");
                }

            } else {
                ((TextView) findViewById(R.id.tvConnectedUserNumber)).setText(getLineInfo().getPartyNumber());
            }

        } else {
            ((TextView) findViewById(R.id.tvConnectedUserName)).setText(ClientSingleton.getApplicationContext().getString(R.string.line_message6));
            ((TextView) findViewById(R.id.tvConnectedUserNumber)).setText(getLineInfo().toString());
        }
    }

    /**
     * The null check always passes, because the getter creates the panel when it is missing.
     */
    public void onHold() {
        if(getCallConnectedFragment() != null) {
            getCallConnectedFragment().onHold(getLineInfo());
        }
    }

    /**
     * If the panel's onDisconnect throws, the exception leaves this method before clearTimer runs.
     */
    public void onDisconnect() throws Exception {
        if(getCallConnectedFragment() != null) {
            getCallConnectedFragment().onDisconnect();
        }
        clearTimer();
    }

    /**
     * Fills the name, number and trunk labels for the held line, then shows a cached avatar,
     * starts loading a new one, or hides the avatar on small and mini call displays.
     */
    private void setCallInfo() {
        ((TextView) findViewById(R.id.tvConnectedUserName)).setText(getLineInfo().getPartyName());
        // This block only logs the trunk list when a client connector is present; it changes
        // nothing on screen.
        ClientSingleton.getClassSingleton().getOptionalClientConnector().ifPresent(clientConnector -> {
            List<?> l = ClientSingleton.getClassSingleton().getClientConnector().getTrunks();
            ClientSingleton.toLog(getClass().getSimpleName(), "setCallInfo trunks=" + l);
        });

        ContactInfo contactInfo = ClientSingleton.getClassSingleton().getContactInfo(getLineInfo());

        // A known contact gets the party number unless it equals the contact's user ID. An unknown
        // single-party line gets the raw party number. Other lines get the line_message6 text.
        if (contactInfo != null) {
            ClientSingleton.toLog(getClass().getSimpleName(), "setCallInfo ClientSingleton.getClassSingleton().getUserID(contactInfo)=" + ClientSingleton.getClassSingleton().getUserID(contactInfo));
            if (getLineInfo().getPartyNumber() != null &&
                    !getLineInfo().getPartyNumber().equals(ClientSingleton.getClassSingleton().getUserID(contactInfo))) {
                ((TextView) findViewById(R.id.tvConnectedUserNumber)).setText(getLineInfo().getPartyNumber());
            } else {
                ((TextView) findViewById(R.id.tvConnectedUserNumber)).setText("");
            }

        } else if (getLineInfo().getState() != 5 && getLineInfo().getContacts().size() <= 1 && !getLineInfo().isConference()) {
            ((TextView) findViewById(R.id.tvConnectedUserNumber)).setText(getLineInfo().getPartyNumber());
        } else {
            ((TextView) findViewById(R.id.tvConnectedUserNumber)).setText(R.string.line_message6);
        }

        String trunk = ClientSingleton.getClassSingleton().getClientConnector().getTrunkName(getLineInfo().getCalledName(), false);
        ClientSingleton.toLog(getClass().getSimpleName(), "setCallInfo trunk=" + trunk + " getLineInfo()=" + getLineInfo() + " getState()=" + getLineInfo().getState() + " getContacts=" + getLineInfo().getContacts());

        // The trunk is shown only when it is non-empty and differs from the number label already
        // on screen, so the same text never appears twice.
        if (trunk != null && !trunk.isEmpty() && !trunk.contentEquals(((TextView) findViewById(R.id.tvConnectedUserNumber)).getText())) {
            // Outbound lines use the call_through prefix and inbound lines use call_to, each
            // followed by a space and the trunk name.
            String trunkName = !getLineInfo().isInbound()
                    ? ClientSingleton.getApplicationContext().getString(R.string.call_through) + " " + trunk
                    : ClientSingleton.getApplicationContext().getString(R.string.call_to) + " " + trunk;

            ((TextView) findViewById(R.id.tvConnectedTrunk)).setText(trunkName);
            findViewById(R.id.tvConnectedTrunk).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.tvConnectedTrunk).setVisibility(View.GONE);
        }
        String userID = ClientSingleton.getClassSingleton().getUserID(contactInfo);

        // Reuses the cached bitmap only when it was built for the same user ID, so a new party on
        // the line triggers a fresh load.
        if (contactAvatar != null && contactAvatar.first.equals(userID)) {
            TimerExecutor.getInstance().runOnUiThread(() -> {
                setAvatarBitmap(contactAvatar.second);
            });
        } else if (!ClientSingleton.getClassSingleton().getImageCache().isSmallCallDisplay() && !ClientSingleton.getClassSingleton().getImageCache().isMiniCallDisplay()) {
            contactAvatar = null;
            setBitmap(contactInfo, userID);
        } else {
            // On small and mini call displays the cache is cleared and the avatar area is hidden,
            // not loaded.
            contactAvatar = null;
            if (findViewById(R.id.llAvatarLayout).getVisibility() != View.GONE) {
                findViewById(R.id.llAvatarLayout).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs on a TimerExecutor worker so decoding files and rendering the placeholder stay off the
     * UI thread.
     */
    private void setBitmap(ContactInfo contactInfo, String userID) {
        TimerExecutor.getInstance().start(() -> {
            try {
                // A null contact list counts as a conference here, so that line gets the
                // conference placeholder.
                boolean isConference = getLineInfo().getContacts() == null || getLineInfo().getContacts().size() > 1;
                Bitmap avatar = null;
                if (isConference) {
                    avatar = getAvatarBitmap(true);
                } else if (contactInfo != null && contactInfo.hasAvatar()) {

                    // The avatar file is decoded at fixedAvatarSize in both dimensions, which is
                    // the same size the rounding radius below assumes.
                    File file = ClientSingleton.getClassSingleton().getClientConnector().getAvatar(contactInfo);

                    if (file.exists()) {
                        Bitmap bmp = ClientSingleton.getClassSingleton().getImageCache().getProfileAvatar(file, fixedAvatarSize, fixedAvatarSize);
                        if (bmp != null) {
                            try {
                                // A radius of half the side turns the square into a circle; for
                                // example, a side of 300 gives a radius of 150.
                                int cornerRadius = fixedAvatarSize / 2;
                                avatar = ClientSingleton.getClassSingleton().getImageCache().getRoundedBitmap(cornerRadius, bmp);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Covers a missing file, a failed decode and a failed rounding, so every
                // single-party line ends up with at least the default placeholder.
                if (avatar == null) {
                    avatar = getAvatarBitmap(false);
                }
                // The pair is stored before the post, and the UI runnable reads the field again
                // instead of a local copy.
                contactAvatar = new Pair<>(userID, avatar);
                TimerExecutor.getInstance().runOnUiThread(() -> {
                    // The field may have been cleared by a null line in the meantime; in that case
                    // nothing is drawn.
                    if (contactAvatar != null) {
                        setAvatarBitmap(contactAvatar.second);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Speaker changes go to the outgoing or connected panel, whichever is current. While the
     * incoming panel is current they are ignored.
     */
    public void setSpeakerphoneOn(boolean isChecked) {
        if(currentFragment == OUTGOING_CALL_FRAGMENT) {
            outgoingCallFragment.setSpeakerphoneOn(isChecked);
        } else if(currentFragment == CONNECTED_CALL_FRAGMENT) {
            getCallConnectedFragment().setSpeakerphoneOn(isChecked);
        }
    }

    public void setLineRecordingMode() {
        if(getCallConnectedFragment() != null) {
            // The panel is updated on the main looper, so this may be called from any thread.
            new Handler(Looper.getMainLooper()).post(() -> getCallConnectedFragment().setLineRecordingMode());
        }
    }

    /**
     * Mute applies only to the connected panel; in other states the request is dropped.
     */
    public  void setMicrophoneMute(boolean isChecked) {
        if(currentFragment == CONNECTED_CALL_FRAGMENT) {
            getCallConnectedFragment().setMicrophoneMute(isChecked);
        }
    }

    /**
     * Numpad requests pass straight to the interface given to the constructor.
     */
    @Override
    public void showNumpad() {
        iActiveLineInterface.showNumpad();

    }

    @Override
    public void hideNumpad() {

    }

    public void setCallAudioImage() {

    }

    public void setCallAudioRoute(int route) {

    }

    @Override
    public LineInfo getActiveLineInfo() {
        return getLineInfo();
    }

    /**
     * Must run on the UI thread because it changes views; callers post it there through
     * TimerExecutor.
     */
    private void setAvatarBitmap(Bitmap bitmap1) {
        ClientSingleton.toLog(getClass().getSimpleName(), "setCallInfo setAvatarBitmap contactAvatar=" + bitmap1);

        ImageView ivRTAvatar = findViewById(R.id.ivRTAvatar);
        ClientSingleton.toLog(getClass().getSimpleName(), "setCallInfo ivAvatar=" + ivRTAvatar);
        if (ivRTAvatar != null) {
            ivRTAvatar.setImageBitmap(bitmap1);
        }
        // Applies the current avatarSize, so a size changed earlier without a redraw takes effect
        // when the bitmap arrives.
        resizeAvatarView();
    }

    /**
     * Changes the height of the avatar container and the width and height of the image view to
     * avatarSize. It writes into their existing layout params, so views without params are left
     * unchanged.
     */
    private void resizeAvatarView() {
        ImageView ivRTAvatar = findViewById(R.id.ivRTAvatar);
        ClientSingleton.toLog(getClass().getSimpleName(), "resizeAvatarView  avatarSize=" + avatarSize + " ivAvatar=" + ivRTAvatar);

        LinearLayout llAvatarLayout = findViewById(R.id.llAvatarLayout);
        if (llAvatarLayout != null && llAvatarLayout.getLayoutParams() != null) {
            llAvatarLayout.getLayoutParams().height = avatarSize;
        }
        if (ivRTAvatar != null && ivRTAvatar.getLayoutParams() != null) {
            ivRTAvatar.getLayoutParams().height = avatarSize;
            ivRTAvatar.getLayoutParams().width = avatarSize;
        }
    }

    /**
     * Returns the cached placeholder for the requested kind when it is still usable. Otherwise it
     * renders the raw SVG resource named for that kind at fixedAvatarSize, rounds it and caches
     * the result.
     */
    private Bitmap getAvatarBitmap(boolean isConf) {
        if(isConf) {
            if(ic_call_conf_avatar != null && !ic_call_conf_avatar.isRecycled()) {
                return ic_call_conf_avatar;
            }
        } else {
            if(ic_call_avatar != null && !ic_call_avatar.isRecycled()) {
                return ic_call_avatar;
            }
        }
        // The radius follows fixedAvatarSize, the same size the bitmap is rendered at.
        int cornerRadius = fixedAvatarSize / 2;
        Bitmap bmp = ClientSingleton.getClassSingleton().getImageCache().
                svgBitmapSmallLogo(isConf ? ClientSingleton.getClassSingleton().getRawResourceId("ic_call_conf_avatar") :
                                ClientSingleton.getClassSingleton().getRawResourceId("ic_call_avatar")
                        , fixedAvatarSize);

        // If rounding fails, the square rendering is kept and still cached.
        try {
            bmp = ClientSingleton.getClassSingleton().getImageCache().getRoundedBitmap(cornerRadius, bmp);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(isConf) {
            ic_call_conf_avatar = bmp;
        } else {
            ic_call_avatar = bmp;
        }

        return bmp;

    }

    /**
     * In a ConstraintLayout a size of 0 means match constraints, so pinning all four sides to the
     * buttons frame sets the view's size from the frame.
     */
    private void setLayoutParams(View view) {
        // stretch the fragment view over the whole buttons frame
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(0, 0);
        params.leftToLeft = R.id.llButtonsFrame;
        params.rightToRight = R.id.llButtonsFrame;
        params.topToTop = R.id.llButtonsFrame;
        params.bottomToBottom = R.id.llButtonsFrame;
        view.setLayoutParams(params);
    }

    /**
     * Snapshot of the state, hash code and party name of the line last passed to isEqualsLine,
     * with a null party name stored as an empty string.
     */
    class CurrentLineState {
        private int state = 0;
        private int lineHashCode = 0;
        private String partyName = "";

        public CurrentLineState(){

        }

        /**
         * An overload taking a LineInfo, not an override of Object.equals. It matches when the
         * hash code and the party name, with null read as empty, both agree.
         */
        public boolean equals(LineInfo lineInfo) {
            return lineHashCode == lineInfo.hashCode() && (lineInfo.getPartyName() == null ?
                    "" : lineInfo.getPartyName()).equals(partyName);

        }

        /**
         * States 8, 18 and 0 never need a refresh. Otherwise a refresh is needed only when the
         * recorded state was 1 or 2 and the new state is neither. For example, recorded 2 and new
         * 3 gives true, while recorded 3 and new 4 gives false.
         */
        private boolean isNeedToRefreshCallButtons(LineInfo lineInfo) {
            if(lineInfo.getState() == 8
                    || lineInfo.getState() == 18
                    || lineInfo.getState() == 0) {
               return false;
            } else  return (state == 2 || state == 1)
                     && (lineInfo.getState() != 2 && lineInfo.getState() != 1);

        }

        /**
         * Overwrites all three fields; the line must not be null.
         */
        public void setCurrentLineState(LineInfo lineInfo) {
            this.state = lineInfo.getState();
            this.lineHashCode = lineInfo.hashCode();
            partyName = (lineInfo.getPartyName() == null ? "" : lineInfo.getPartyName());
        }

        public int getState() {
            return state;
        }
    }

    /**
     * Initialized before the constructor body runs, even though it is declared here, so
     * setLineInfo can always read it.
     */
    private CurrentLineState currentLineState = new CurrentLineState();

    /**
     * Both overloads and the label setter pass audio device details straight to the connected
     * panel, which is created if needed.
     */
    public void setCurrentCommunicatedDeviceImage(int audioRoute) {
        if(getCallConnectedFragment() != null) {
            getCallConnectedFragment().setCurrentCommunicatedDeviceImage(audioRoute);
        }
    }

    public void setCurrentCommunicatedDeviceImage(final int audioRoute, final boolean isBluetoothConnected) {
        if(getCallConnectedFragment() != null) {
            getCallConnectedFragment().setCurrentCommunicatedDeviceImage(audioRoute, isBluetoothConnected);
        }
    }

    public void setCurrentCommunicatedDeviceLabel(String deviceName) {
        if(getCallConnectedFragment() != null) {
            getCallConnectedFragment().setCurrentCommunicatedDeviceLabel(deviceName);
        }
    }

    /**
     * The result is computed from the previous snapshot before the new line is recorded. A
     * same-line call after a state change from 2 to 3 returns false; calling again with that line
     * then returns true.
     */
    public boolean isEqualsLine(LineInfo lineInfo) {
        boolean result = currentLineState.equals(lineInfo) && !currentLineState.isNeedToRefreshCallButtons(lineInfo);
        currentLineState.setCurrentLineState(lineInfo);
        return  result;
    }
}
