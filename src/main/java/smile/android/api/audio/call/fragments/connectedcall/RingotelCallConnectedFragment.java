/*
 * Drives the in-call screen of a connected call: it inflates a two-page button layout
 * (call_connected_1 and call_connected_2) into this view and wires each button to a call action on
 * the shared ClientSingleton. initCallView hides page one, registers a one-shot layout listener,
 * runs initRingotelCall to lay out every button, and then runs initRingotelConference to reassign
 * some slots when the singleton has no contact info for the line. Which action lands in which slot
 * depends on three checks: whether the client connector can record, whether video is available,
 * and the line's state, contact count and conference flag. Hang-up, speaker and mute clicks go
 * through onClick; the other buttons use their own lambdas. onDisconnect detaches all of them
 * before the base class teardown runs.
 */
package smile.android.api.audio.call.fragments.connectedcall;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telecom.CallAudioState;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import smile.android.api.R;
import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.audio.call.addtoconference.AddToConferenceActivity;
import smile.android.api.audio.call.connectionservice.MyConnection;
import smile.android.api.audio.call.layouts.CallLayoutNew;
import smile.android.api.audio.call.phonecallnative.PhoneCallManager;
import smile.android.api.client.CallConstants;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.LineInfo;

public class RingotelCallConnectedFragment extends CallConnectedBaseFragment implements View.OnClickListener {

    /**
     * One-shot listener: on the first global layout pass of the llReject tree it unregisters
     * itself and shows page one. initCallView registers it, and onDisconnect removes it again in
     * case no layout pass ever ran.
     */
    ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Passing this, the anonymous listener itself, is what limits it to a single run.
            // Without the removal it would fire on every later layout pass.
            RingotelCallConnectedFragment.this.findViewById(R.id.llReject).getViewTreeObserver().removeOnGlobalLayoutListener(this);
            findViewById(R.id.call_connected_1).setVisibility(View.VISIBLE);
        }
    };

    /**
     * All three constructors call initView, so the layout is inflated whether the view is built in
     * code or from XML.
     */
    public RingotelCallConnectedFragment(Context context) {
        super(context);
        initView();
    }

    public RingotelCallConnectedFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public RingotelCallConnectedFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Passing this as the root attaches the inflated layout as children of this view, so every
        // later findViewById looks inside it.
        LayoutInflater layoutInflater = (LayoutInflater) ClientSingleton.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.call_big_connected_layout_new, this);
    }

    /**
     * The order matters here: initRingotelCall assigns every slot first, and
     * initRingotelConference then overwrites some of them. Swapping the two calls would undo the
     * conference layout.
     */
    @Override
    public void initCallView() {
        Log.e(getClass().getSimpleName(), "create start");

        findViewById(R.id.call_connected_1).setVisibility(View.GONE);
        findViewById(R.id.llReject).getViewTreeObserver().addOnGlobalLayoutListener(listener);

        initRingotelCall();

        // A null contact-info lookup for the current line is the only trigger for the conference
        // layout during setup. setConference applies the same layout later.
        if (ClientSingleton.getClassSingleton().getContactInfo(getCurrentLineInfo()) == null) {
            initRingotelConference();
        }

        findViewById(R.id.call_connected_1).setVisibility(View.VISIBLE);

        findViewById(R.id.btRejectBig).setOnClickListener(this);

        ClientSingleton.getClassSingleton().getImageCache()
                .setSvgToMyView((MyImageView) findViewById(R.id.btRejectBig), R.raw.call_reject, -1);

        Log.e(getClass().getSimpleName(), "create done");
    }

    @Override
    public void setMicrophoneMute(boolean isMicrophoneMute) {
        // R.id.iv103 is the mute button, so the base class redraws that icon.
        super.setMicrophoneMute(R.id.iv103, isMicrophoneMute);
    }

    @Override
    public void onHold(LineInfo connectedInfo) {
        // R.id.iv102 is the hold button inside the ll102 row.
        super.onHold(R.id.iv102, connectedInfo);
    }

    @Override
    public void setLineRecordingMode() {
        // Without recording, slot iv112 holds the profile button, so the record icon is drawn only
        // when recording is available. Otherwise the profile icon would be overwritten.
        boolean isCanRecord = ClientSingleton.getClassSingleton().getClientConnector().canRecord();

        ClientSingleton.toLog(getClass().getSimpleName(), "setLineRecordingMode isCanRecord=" + isCanRecord);

        if (isCanRecord) {
            setSvgToMyView((MyImageView) findViewById(R.id.iv112), getCurrentLineInfo().isRecording() ?
                    R.raw.ic_record_on : R.raw.ic_record_off);
        }
    }

    @Override
    public void setConference(LineInfo lineInfo) {
        // The line is replaced before the layout is reapplied, so the visibility checks below read
        // the new line. initRingotelCall is not rerun, so the listeners it attached still apply.
        setCurrentLineInfo(lineInfo);
        initRingotelConference();
    }

    private void initRingotelConference() {
        LinearLayout llHold = (LinearLayout) findViewById(R.id.ll102);

        // This condition is the exact complement of the one in initRingotelCall that shows the
        // hold row. Here it can only hide the row, never show it.
        if (getCurrentLineInfo().getState() == 5 || getCurrentLineInfo().getContacts().size() > 1 ||
                getCurrentLineInfo().isConference()) {

            if (llHold.getVisibility() != INVISIBLE) {
                llHold.setVisibility(INVISIBLE);
            }
        }

        boolean isCanRecord = ClientSingleton.getClassSingleton().getClientConnector().canRecord();

        ClientSingleton.toLog(getClass().getSimpleName(), "initRingotelConference isCanRecord=" + isCanRecord);

        // In both branches iv202 ends up as Add. Without recording it is already Add from
        // initRingotelCall, and ll112, which holds the profile button in that case, is hidden.
        // With recording, iv202 is switched from Profile to Add.
        if (!isCanRecord) {
            findViewById(R.id.ll112).setVisibility(INVISIBLE);
        } else {

            setSvgToMyView((MyImageView) findViewById(R.id.iv202), R.raw.call_pbx_add_off);
            findViewById(R.id.iv202).setOnClickListener(v -> {
                onAddToConference();
            });
            ((TextView) findViewById(R.id.tv202)).setText(R.string.call_add);
        }

        // Hides the whole second row of page two (video, add and chat), whatever canRecord and
        // canVideo chose for those slots.
        findViewById(R.id.ll211).setVisibility(INVISIBLE);
        findViewById(R.id.ll212).setVisibility(INVISIBLE);
        findViewById(R.id.ll213).setVisibility(INVISIBLE);

        // Slot iv203 changes from Transfer, as set by initRingotelCall, to Chat, so transfer is
        // not offered in this layout.
        setSvgToMyView((MyImageView) findViewById(R.id.iv203), R.raw.call_pbx_chat);
        findViewById(R.id.iv203).setOnClickListener(v -> {
            ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_CREATE_SESSION, getCurrentLineInfo());
        });
        ((TextView) findViewById(R.id.tv203)).setText(R.string.call_chat);

    }

    private void initRingotelCall() {

        Log.e(getClass().getSimpleName(), "initRingotelCall start");

        // These inherited fields are filled from this layout before setSpeakerImage is called.
        speakerLabel = (TextView) findViewById(R.id.tv101);
        mySpeakerView = (MyImageView) findViewById(R.id.iv101);

        // On ChromeOS, iv101 gets no click listener and no Bluetooth routing is attempted, so
        // tapping the speaker icon does nothing there.
        if (!ClientSingleton.getClassSingleton().isChromeOS()) {
            Log.e(getClass().getSimpleName(), "initRingotelCall isAudioRouteOnBluetooth Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);

            // Bluetooth routing needs API 26 or higher, a connected Bluetooth device and
            // connection services, all three together.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    ClientSingleton.getClassSingleton().isBluetoothDeviceConnected() &&
                    ClientSingleton.getClassSingleton().hasConnectionServices()) {

                // The connection is looked up by the LineInfo hashCode. The same key goes into the
                // LINE_INFO_HASH extras and into sendCallNotificationAction.
                MyConnection connection = ClientSingleton.getClassSingleton().getConnectionServiceById(getCurrentLineInfo().hashCode());

                Log.e(getClass().getSimpleName(), "initRingotelCall isAudioRouteOnBluetooth connection=" + connection);

                if (connection != null) {
                    int audioRoute = connection.getCurrentAudioRoute();

                    Log.e(getClass().getSimpleName(), "initRingotelCall isAudioRouteOnBluetooth audioRoute=" + audioRoute);

                    // Move audio to the connected bluetooth device unless it is already on speaker or bluetooth
                    if (audioRoute != CallAudioState.ROUTE_SPEAKER && audioRoute != CallAudioState.ROUTE_BLUETOOTH) {
                        connection.setRouteForAudio(CallAudioState.ROUTE_BLUETOOTH);
                    }
                }
            }
            mySpeakerView.setOnClickListener(this);
        }

        setSpeakerImage();

        ClientSingleton.toLog(getClass().getSimpleName(), "MediaSessionHelper.isMicrophoneMute()=" + ClientSingleton.getClassSingleton().isMicrophoneMute());

        LinearLayout llHold = (LinearLayout) findViewById(R.id.ll102);

        // The hold row is shown only for a single-party, non-conference call whose state is not 5.
        // For example, a line with two contacts takes the else branch and the row is hidden.
        if (getCurrentLineInfo().getState() != 5 && getCurrentLineInfo().getContacts().size() <= 1 &&
                !getCurrentLineInfo().isConference()) {

            if (llHold.getVisibility() != View.VISIBLE) {
                llHold.setVisibility(View.VISIBLE);
            }

            // Draws the hold icon from the line's current state before the listener is attached.
            onHold(getCurrentLineInfo());

            findViewById(R.id.iv102).setOnClickListener(v -> {

                ClientSingleton.toLog(getClass().getSimpleName(), "Hold pressed=" + getCurrentLineInfo() +
                        " state = " + (getCurrentLineInfo() != null ? getCurrentLineInfo().getState() : -1));

                Log.e(getClass().getSimpleName(),
                        " hasGSMCall="+PhoneCallManager.getInstance().hasGSMCall()+
                        " hasPingotelCall="+PhoneCallManager.getInstance().hasRingotelCall()+
                        "  isLastOffHookStateIsRingotel="+PhoneCallManager.getInstance().isLastOffHookStateIsRingotel());

                // When a GSM call is present, the tap only shows the resume_gsm_call_warning
                // toast, in either line state, and hold is left unchanged.
                if (PhoneCallManager.getInstance().hasGSMCall()) {

                    if (getCurrentLineInfo().getState() == 4) {
                        ClientSingleton.getClassSingleton().showToast(
                                ClientSingleton.getClassSingleton().getStringResourceId("resume_gsm_call_warning"));

                    } else {
                        ClientSingleton.getClassSingleton().showToast(
                                ClientSingleton.getClassSingleton().getStringResourceId("resume_gsm_call_warning"));
                    }
                } else {

                    // In state 4 the tap calls
                    // setActiveLineAndResetIncomingConnectionWhenHasGSMCall; in any other state it
                    // calls setOnHold. doTransfer makes the same split on state 4.
                    if (getCurrentLineInfo().getState() == 4) {
                        ClientSingleton.getClassSingleton().setActiveLineAndResetIncomingConnectionWhenHasGSMCall(getCurrentLineInfo());
                    } else {
                        ClientSingleton.getClassSingleton().setOnHold(getCurrentLineInfo());
                    }
                }
            });

        } else {

            if (llHold.getVisibility() != INVISIBLE) {
                llHold.setVisibility(INVISIBLE);
            }
        }

        // The mute icon follows the singleton's global mute flag, not a per-line value. Taps go
        // through onClick as GOT_MUTING_CALL.
        setMicrophoneMute(ClientSingleton.getClassSingleton().isMicrophoneMute());
        findViewById(R.id.iv103).setOnClickListener(this);

        setSvgToMyView((MyImageView) findViewById(R.id.iv111), R.raw.call_pbx_numpad);
        findViewById(R.id.iv111).setOnClickListener(v -> {
            getActiveLineBase().showNumpad();
        });


        // canRecord picks the slot layout. With recording, iv112 is Record, iv202 is Profile and
        // iv212 is Add, and ll212 and ll213 are shown. Without it, iv112 is Profile, iv202 is Add
        // and ll212 is hidden. Each action keeps exactly one slot.
        boolean isCanRecord = ClientSingleton.getClassSingleton().getClientConnector().canRecord();

        ClientSingleton.toLog(getClass().getSimpleName(), "initRingotelCall isCanRecord=" + isCanRecord);

        if (isCanRecord) {
            findViewById(R.id.iv112).setOnClickListener(v -> {
                try {
                    ClientSingleton.toLog(getClass().getSimpleName(), "getCurrentLineInfo().isRecording()=" +
                            getCurrentLineInfo().isRecording());
                    // Sends the negation of the line's current recording flag. The icon is not
                    // changed here; setLineRecordingMode redraws it from isRecording.
                    ClientSingleton.getClassSingleton().getClientConnector().setRecordingState(!getCurrentLineInfo().isRecording());
                } catch (Exception e) {
                    e.printStackTrace();
                    ClientSingleton.errorToLog(e);
                }

            });
            setSvgToMyView((MyImageView) findViewById(R.id.iv112), getCurrentLineInfo().isRecording() ?
                    R.raw.ic_record_on : R.raw.ic_record_off);
            ((TextView)findViewById(R.id.tv112)).setText(R.string.call_record);

            setSvgToMyView((MyImageView) findViewById(R.id.iv202), R.raw.call_pbx_profile_off);
            findViewById(R.id.iv202).setOnClickListener(v -> {
                ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_OPEN_PROFILE, getCurrentLineInfo());
            });
            ((TextView) findViewById(R.id.tv202)).setText(R.string.call_profile);

            setSvgToMyView((MyImageView) findViewById(R.id.iv212), R.raw.call_pbx_add_off);
            findViewById(R.id.iv212).setOnClickListener(v -> {
                onAddToConference();
            });
            ((TextView) findViewById(R.id.tv212)).setText(R.string.call_add);

            // Visibility is set only when it differs, which avoids a redundant setVisibility call.
            if (findViewById(R.id.ll212).getVisibility() != View.VISIBLE) {
                findViewById(R.id.ll212).setVisibility(View.VISIBLE);
            }

            if (findViewById(R.id.ll213).getVisibility() != View.VISIBLE) {
                findViewById(R.id.ll213).setVisibility(View.VISIBLE);
            }


        } else {
            // Add has moved to iv202 in this layout, so its page-two slot ll212 is hidden.
            findViewById(R.id.ll212).setVisibility(INVISIBLE);

            setSvgToMyView((MyImageView) findViewById(R.id.iv112), R.raw.call_pbx_profile_off);
            findViewById(R.id.iv112).setOnClickListener(v -> {
                ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_OPEN_PROFILE, getCurrentLineInfo());
            });
            ((TextView) findViewById(R.id.tv112)).setText(R.string.call_profile);

            setSvgToMyView((MyImageView) findViewById(R.id.iv202), R.raw.call_pbx_add_off);
            findViewById(R.id.iv202).setOnClickListener(v -> {
                onAddToConference();
            });
            ((TextView) findViewById(R.id.tv202)).setText(R.string.call_add);


        }

        // More and Back (iv201) switch between the two pages by setting one to GONE and the other
        // to VISIBLE, so only one page shows at a time.
        setSvgToMyView((MyImageView) findViewById(R.id.iv113), R.raw.call_pbx_more_off);
        findViewById(R.id.iv113).setOnClickListener(v -> {

            findViewById(R.id.call_connected_1).setVisibility(View.GONE);
            findViewById(R.id.call_connected_2).setVisibility(View.VISIBLE);
        });


        setSvgToMyView((MyImageView) findViewById(R.id.iv201), R.raw.call_pbx_back_on);
        findViewById(R.id.iv201).setOnClickListener(v -> {

            findViewById(R.id.call_connected_2).setVisibility(View.GONE);
            findViewById(R.id.call_connected_1).setVisibility(View.VISIBLE);
        });

        // The video slot is shown only when canVideo is true; otherwise ll211 becomes INVISIBLE
        // and keeps its space in the row.
        if (ClientSingleton.getClassSingleton().canVideo()) {

            setSvgToMyView((MyImageView) findViewById(R.id.iv211), R.raw.call_vid_off);
            findViewById(R.id.iv211).setOnClickListener(v -> {
                onVideoCall();
            });

            if (findViewById(R.id.ll211).getVisibility() != VISIBLE) {
                findViewById(R.id.ll211).setVisibility(VISIBLE);
            }

        } else {
            if (findViewById(R.id.ll211).getVisibility() != INVISIBLE) {
                findViewById(R.id.ll211).setVisibility(INVISIBLE);
            }
        }

        setSvgToMyView((MyImageView) findViewById(R.id.iv213), R.raw.call_pbx_chat);
        findViewById(R.id.iv213).setOnClickListener(v -> {
            ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_CREATE_SESSION, getCurrentLineInfo());
        });
        ((TextView)findViewById(R.id.tv213)).setText(R.string.call_chat);

        // iv203 starts as Transfer here; initRingotelConference may later turn it into Chat.
        setSvgToMyView((MyImageView) findViewById(R.id.iv203), R.raw.call_pbx_transfer);
        findViewById(R.id.iv203).setOnClickListener(v -> {
            doTransfer();
        });
        ((TextView)findViewById(R.id.tv203)).setText(R.string.call_transfer);


        Log.e(getClass().getSimpleName(), "initRingotelCall done");

    }

    public void setHoldButtonVisible() {

        LinearLayout llHold = (LinearLayout) findViewById(R.id.ll102);

        // Only an INVISIBLE row is shown. A GONE row stays as it is, and no hold listener is
        // attached here.
        if (llHold.getVisibility() == INVISIBLE) {
            llHold.setVisibility(VISIBLE);
        }
    }

    private void doTransfer() {

        try {
            // If there is no activity, nothing happens, not even the hold request. If the activity
            // is not a PermissionRequestActivity, the cast fails and the catch below prints the
            // exception.
            PermissionRequestActivity activity = (PermissionRequestActivity)ClientSingleton.getClassSingleton().getActivity();

            if (activity != null) {

                // Any line not in state 4 is put on hold first. This request goes out right away,
                // before the 150 ms delay.
                if (getCurrentLineInfo().getState() != 4) {
                    ClientSingleton.getClassSingleton().setOnHold(getCurrentLineInfo());
                }

                // The intent is built when the delayed action runs, so getCurrentLineInfo is read
                // then, after any hold request.
                TimerExecutor.getInstance().setMyAction(() -> {
                    Intent intent = new Intent(ClientSingleton.getApplicationContext(), AddToConferenceActivity.class);
                    intent.putExtra(Constants.LINE_INFO_HASH, getCurrentLineInfo().hashCode());
                    intent.putExtra(Constants.IS_CONFERENCE_MODE, false);
                    intent.putExtra(Constants.IS_TRANSFER_MODE, true);
                    // Transfer and add share request code ADD_CONTACT_TO_CALL; only the mode extras
                    // tell them apart in the result.
                    activity.startActivityForResult(intent, CallLayoutNew.ADD_CONTACT_TO_CALL);
                }).startWithDelay(150);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same launch path as doTransfer, with three differences: the line is not put on
     * hold first, IS_WITH_PARK_SLOTS_MODE is also set to false, and exceptions are dropped
     * silently.
     */
    private void onAddToConference() {

        try {
            PermissionRequestActivity activity = (PermissionRequestActivity)ClientSingleton.getClassSingleton().getActivity();

            if (activity != null) {
                    TimerExecutor.getInstance().setMyAction(() -> {
                        Intent intent = new Intent(ClientSingleton.getApplicationContext(), AddToConferenceActivity.class);
                        intent.putExtra(Constants.LINE_INFO_HASH, getCurrentLineInfo().hashCode());
                        intent.putExtra(Constants.IS_CONFERENCE_MODE, false);
                        intent.putExtra(Constants.IS_TRANSFER_MODE, false);
                        intent.putExtra(Constants.IS_WITH_PARK_SLOTS_MODE, false);
                        activity.startActivityForResult(intent, CallLayoutNew.ADD_CONTACT_TO_CALL);
                    }).startWithDelay(150);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The whole video start runs inside the callback given to showVideoPermissionMessage with
     * argument 2. If there is no activity, nothing happens.
     */
    private void onVideoCall() {

        PermissionRequestActivity activity = (PermissionRequestActivity)ClientSingleton.getClassSingleton().getActivity();

        ClientSingleton.toLog(getClass().getSimpleName(), "startVideo() permissionRequestActivity=" + activity);

        if (activity != null) {

            activity.showVideoPermissionMessage(2,
                    () -> {

                        // The video flag is set before the try block, so it stays set even if
                        // startVideo throws.
                        getCurrentLineInfo().setMyVideoEnabledFlag(true);

                        try {
                            ClientSingleton.toLog(getClass().getSimpleName(), "startVideo()");
                            ClientSingleton.getClassSingleton().getClientConnector().startVideo();
                            ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_VIDEO_CALL, getCurrentLineInfo());
                            int audioRoute;
                            // The audio route is picked in priority order: Bluetooth, then wired
                            // headset, then speaker. For example, with no Bluetooth device and a
                            // headset plugged in, the route is ROUTE_WIRED_HEADSET; with neither,
                            // it is ROUTE_SPEAKER.
                            if (ClientSingleton.getClassSingleton().isBluetoothDeviceConnected()) {
                                audioRoute = CallAudioState.ROUTE_BLUETOOTH;
                            } else {
                                if (ClientSingleton.getClassSingleton().isHeadsetConnected()) {
                                    audioRoute = CallAudioState.ROUTE_WIRED_HEADSET;
                                } else {
                                    audioRoute = CallAudioState.ROUTE_SPEAKER;
                                }
                            }
                            ClientSingleton.getClassSingleton().setAudioRoute(audioRoute);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
        }
    }

    /**
     * Only btRejectBig, iv101 and iv103 are registered with this, so these three ids are the only
     * ones handled here.
     */
    @Override
    public void onClick(View view) {
        ClientSingleton.toLog(getClass().getSimpleName(), "onClick (v.getId() == R.id.btRejectBig)=" +
                (view.getId() == R.id.btRejectBig));

        if (view.getId() == R.id.btRejectBig) {

            // With exactly one working line, the button disconnect path is used with true. With
            // more lines, for example 2, only this line is disconnected, through disconnectCall.
            if (ClientSingleton.getClassSingleton().getWorkingLines() == 1) {
                ClientSingleton.getClassSingleton().onDisconnectCallByButtonClick(getCurrentLineInfo(), true);
            } else {
                ClientSingleton.getClassSingleton().disconnectCall(getCurrentLineInfo());
            }

        } else if (view.getId() == R.id.iv101) {
            // With a Bluetooth device connected, the tap opens a menu of media devices instead of
            // toggling the speaker. Without one, the speaker toggle is sent as a notification
            // action keyed by the line hash.
            if (ClientSingleton.getClassSingleton().isBluetoothDeviceConnected()) {
                showConnectedMediaDevicesMenu();
            } else {
                ClientSingleton.getClassSingleton().sendCallNotificationAction(CallConstants.GOT_SPEAKER_CALL, getCurrentLineInfo().hashCode());
            }

        } else if (view.getId() == R.id.iv103) {
            ClientSingleton.getClassSingleton().sendCallNotificationAction(CallConstants.GOT_MUTING_CALL, getCurrentLineInfo().hashCode());
        }
    }

    @Override
    public void onDisconnect() throws Exception {
        // Clears all 13 listeners set during setup so the buttons can no longer act on this line
        // after disconnect.
        findViewById(R.id.iv101).setOnClickListener(null);
        findViewById(R.id.iv102).setOnClickListener(null);
        findViewById(R.id.iv103).setOnClickListener(null);

        findViewById(R.id.iv111).setOnClickListener(null);
        findViewById(R.id.iv112).setOnClickListener(null);
        findViewById(R.id.iv113).setOnClickListener(null);

        findViewById(R.id.iv201).setOnClickListener(null);
        findViewById(R.id.iv202).setOnClickListener(null);
        findViewById(R.id.iv203).setOnClickListener(null);

        findViewById(R.id.iv211).setOnClickListener(null);
        findViewById(R.id.iv212).setOnClickListener(null);
        findViewById(R.id.iv213).setOnClickListener(null);

        findViewById(R.id.btRejectBig).setOnClickListener(null);

        findViewById(R.id.llReject).getViewTreeObserver().removeOnGlobalLayoutListener(listener);

        // The base teardown runs last, after every listener has been cleared.
        super.onDisconnect();
    }
}
