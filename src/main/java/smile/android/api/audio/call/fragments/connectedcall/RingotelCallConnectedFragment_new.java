/*
 * Builds and drives the in-call control panel for a connected call: it inflates a two-page button
 * grid (call_connected_1 and call_connected_2) into this view and wires each button to hang-up,
 * speaker or audio route, mute, hold or swap, numpad, transfer, merge, recording, profile, chat,
 * add-participant and video actions. A button's meaning depends on whether the current line counts
 * as a conference and on how many lines are active. initCallView and makeLineImages redraw icons
 * and labels to match, and each click handler checks the same counts again when it fires. Call
 * state is read from ClientSingleton and from getCurrentLineInfo in the base class. When several
 * lines could be the target, linesOnHoldDialog lists the lines in state 4 in a MyMenu and hands
 * the chosen one to a CallUtils swap, transfer or merge call.
 */
package smile.android.api.audio.call.fragments.connectedcall;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telecom.CallAudioState;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.R;
import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.audio.call.addtoconference.AddToConferenceActivity;
import smile.android.api.audio.call.connectionservice.MyConnection;
import smile.android.api.audio.call.layouts.CallLayoutNew;
import smile.android.api.audio.call.layouts.callutils.CallUtils;
import smile.android.api.client.CallConstants;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.menu.MenuItemValue;
import smile.android.api.util.menu.MyMenu;
import smile.android.api.util.menu.MyMenuItem;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;

/**
 * Every constructor runs initView right after the super call, so the layout is inflated and wired
 * however the view is created; the click listener handles only the hang-up, speaker and mute
 * buttons, and the other buttons get lambdas.
 */
public class RingotelCallConnectedFragment_new extends CallConnectedBaseFragment implements View.OnClickListener {
    /**
     * Holds the menu most recently built by linesOnHoldDialog, so that the item listener created
     * in the same call can dismiss it once an action has run.
     */
    private MyMenu swapToMenu;
    private MyMenu transferToMenu;

    /**
     * Operation codes passed to linesOnHoldDialog that choose both the menu title and the
     * CallUtils action; any value other than SWAP_CALL or TRANSFER_CALL falls through to the merge
     * branch.
     */
    private final int SWAP_CALL = 0;
    private final int TRANSFER_CALL = 1;
    private final int CONFERENCE_WITH = 2;

    public RingotelCallConnectedFragment_new(Context context) {
        super(context);
        initView();
    }

    public RingotelCallConnectedFragment_new(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public RingotelCallConnectedFragment_new(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * One-shot listener: on the first layout pass of llReject it unregisters itself and then shows
     * the first button page. Unregistering first keeps later layout passes from running it again.
     */
    ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            findViewById(R.id.llReject)
                    .getViewTreeObserver()
                    .removeOnGlobalLayoutListener(this);
            findViewById(R.id.call_connected_1)
                    .setVisibility(View.VISIBLE);
        }
    };

    /**
     * Sets the default icons, labels and handlers once. makeLineImages later swaps many of these
     * icons for the current line's state, and because the handlers read line counts only when
     * clicked, they stay correct as calls are added or dropped.
     */
    private void initView() {
        LayoutInflater inflater = (LayoutInflater) ClientSingleton.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.call_big_connected_layout_new, this);

        findViewById(R.id.btRejectBig).setOnClickListener(this);
        // The listener goes on llReject's tree observer, so the first page is forced visible only
        // after the hang-up area has been laid out.
        findViewById(R.id.llReject).getViewTreeObserver().addOnGlobalLayoutListener(listener);

        ClientSingleton.getClassSingleton().getImageCache()
                .setSvgToMyView((MyImageView) findViewById(R.id.btRejectBig), R.raw.call_reject, -1);

        speakerLabel = findViewById(R.id.tv101);
        mySpeakerView = findViewById(R.id.iv101);

        // On ChromeOS the speaker button gets no listener, so onClick never receives iv101 there.
        if (!ClientSingleton.getClassSingleton().isChromeOS()) {
            mySpeakerView.setOnClickListener(this);
        }

        setSvgToMyView(mySpeakerView, R.raw.call_pbx_speaker);


        setSvgToMyView((MyImageView) findViewById(R.id.iv102), R.raw.call_pbx_hold_off);

        ClientSingleton.toLog(getClass().getSimpleName(), "MediaSessionHelper.isMicrophoneMute()=" + ClientSingleton.getClassSingleton().isMicrophoneMute());
        setSvgToMyView((MyImageView) findViewById(R.id.iv103), R.raw.call_pbx_mute);
        findViewById(R.id.iv103).setOnClickListener(this);


        setSvgToMyView((MyImageView) findViewById(R.id.iv111), R.raw.call_pbx_numpad);
        // In a conference this button opens a chat session. With more than one working line it
        // transfers, which matches the transfer icon makeLineImages shows in multi-line mode.
        // Otherwise it opens the numpad of the active line.
        findViewById(R.id.iv111).setOnClickListener(view -> {
            ClientSingleton.toLog(getClass().getSimpleName(), "OnClick button R.id.iv111 isConference()=" + isConference());
            if (isConference()) {
                ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_CREATE_SESSION, getCurrentLineInfo());
            } else {
                if (ClientSingleton.getClassSingleton().getWorkingLines() > 1) {
                    doTransfer();
                } else {
                    getActiveLineBase().showNumpad();
                }
            }
        });


        // Read once at setup. It decides whether iv112 and iv202 act as record and profile, or as
        // profile and add, for the life of this view.
        boolean canRecord = isCanRecord();

        ClientSingleton.toLog(getClass().getSimpleName(), "initView isCanRecord=" + canRecord);
        if (canRecord) {
            findViewById(R.id.iv112).setOnClickListener(view -> {
                ClientSingleton.toLog(getClass().getSimpleName(), "OnClick button R.id.iv112 getWorkingLines()=" + ClientSingleton.getClassSingleton().getWorkingLines());
                // With more than one working line iv112 merges calls, matching the merge_on icon
                // makeLineImages draws in multi-line mode.
                if (ClientSingleton.getClassSingleton().getWorkingLines() > 1) {
                    joinToConference();
                } else {
                    // The record toggle runs on TimerExecutor. It reads the current line's
                    // recording flag and asks the connector for the opposite state, and any
                    // failure is logged instead of thrown.
                    TimerExecutor.getInstance().start(() -> {
                        try {
                            ClientSingleton.toLog(getClass().getSimpleName(), "getCurrentLineInfo().isRecording()=" + getCurrentLineInfo().isRecording());
                            ClientSingleton.getClassSingleton().getClientConnector().setRecordingState(!getCurrentLineInfo().isRecording());
                        } catch (Exception e) {
                            e.printStackTrace();
                            ClientSingleton.errorToLog(e);
                        }
                    });
                }
            });

            setSvgToMyView((MyImageView) findViewById(R.id.iv112), R.raw.ic_record_off);

            ((TextView) findViewById(R.id.tv112)).setText(R.string.call_record);

            setSvgToMyView((MyImageView) findViewById(R.id.iv202), R.raw.call_pbx_profile_off);
            // With more than one working line this button opens the numpad, and with one it opens
            // the contact profile, matching the icons makeLineImages picks for iv202.
            findViewById(R.id.iv202).setOnClickListener(view -> {
                ClientSingleton.toLog(getClass().getSimpleName(), "OnClick button R.id.iv202 WorkingLines=" + ClientSingleton.getClassSingleton().getWorkingLines());
                if (ClientSingleton.getClassSingleton().getWorkingLines() > 1) {
                    getActiveLineBase().showNumpad();
                } else {
                    ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_OPEN_PROFILE, getCurrentLineInfo());
                }
            });

            ((TextView) findViewById(R.id.tv202)).setText(R.string.call_profile);

            // The chat cell ll213 is forced visible only in the recording layout.
            if (findViewById(R.id.ll213).getVisibility() != View.VISIBLE) {
                findViewById(R.id.ll213).setVisibility(View.VISIBLE);
            }
        } else {
            // Without recording support iv112 becomes the profile button. Its merge check uses the
            // connected-or-held count, the same count makeLineImages uses, not getWorkingLines.
            setSvgToMyView((MyImageView) findViewById(R.id.iv112), R.raw.call_pbx_profile_off);
            findViewById(R.id.iv112).setOnClickListener(view -> {
                boolean isMultiLine = ClientSingleton.getClassSingleton().getConnectedOrHoldCountLine() > 1;
                ClientSingleton.toLog(getClass().getSimpleName(), "OnClick button R.id.iv112 isMultiLine = " + isMultiLine);
                if (isMultiLine) {
                    joinToConference();
                } else {
                    ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_OPEN_PROFILE, getCurrentLineInfo());
                }
            });

            ((TextView) findViewById(R.id.tv112)).setText(R.string.call_profile);

            setSvgToMyView((MyImageView) findViewById(R.id.iv202), R.raw.call_pbx_add_off);
            // With more than one working line this opens the numpad, otherwise the profile; only
            // the icon and label differ from the recording layout.
            findViewById(R.id.iv202).setOnClickListener(view -> {
                ClientSingleton.toLog(getClass().getSimpleName(), "OnClick button R.id.iv202 WorkingLines=" + ClientSingleton.getClassSingleton().getWorkingLines());
                if (ClientSingleton.getClassSingleton().getWorkingLines() > 1) {
                    getActiveLineBase().showNumpad();
                } else {
                    ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_OPEN_PROFILE, getCurrentLineInfo());
                }
            });

            ((TextView) findViewById(R.id.tv202)).setText(R.string.call_add);

            // ll112 starts hidden here, and makeLineImages shows it again once there is more than
            // one line to merge.
            findViewById(R.id.ll112).setVisibility(View.INVISIBLE);
        }

        setSvgToMyView((MyImageView) findViewById(R.id.iv113), R.raw.call_pbx_more_off);
        // In a conference the "more" button opens the add-participant screen. Otherwise it swaps
        // the first page for the second.
        findViewById(R.id.iv113).setOnClickListener(view -> {
            ClientSingleton.toLog(getClass().getSimpleName(), "OnClick button R.id.iv113 isConference=" + isConference());
            if (isConference()) {
                onAddToConference();
            } else {
                findViewById(R.id.call_connected_1).setVisibility(View.GONE);
                findViewById(R.id.call_connected_2).setVisibility(View.VISIBLE);
            }
        });



        setSvgToMyView((MyImageView) findViewById(R.id.iv201), R.raw.call_pbx_back_on);
        // The back button on the second page restores the first page.
        findViewById(R.id.iv201).setOnClickListener(view -> {
            findViewById(R.id.call_connected_2).setVisibility(View.GONE);
            findViewById(R.id.call_connected_1).setVisibility(View.VISIBLE);
        });


        setSvgToMyView((MyImageView) findViewById(R.id.iv212), R.raw.call_pbx_add_off);
        // Opens the add-participant screen regardless of conference state or line count.
        findViewById(R.id.iv212).setOnClickListener(view -> {
            ClientSingleton.toLog(getClass().getSimpleName(), "OnClick button R.id.iv212");
            onAddToConference();
        });

        ((TextView) findViewById(R.id.tv212)).setText(R.string.call_add);

        // When the connector throws, video is treated as available, the same fallback used for
        // recording.
        boolean canVideo;
        try {
            canVideo = ClientSingleton.getClassSingleton().getClientConnector().canVideo();
        } catch (Exception e) {
            canVideo = true;
        }

        // The video cell is shown with a listener only when video is supported. Otherwise it stays
        // INVISIBLE, so it keeps its space in the grid.
        if (canVideo) {
            setSvgToMyView((MyImageView) findViewById(R.id.iv211), R.raw.call_vid_off);
            findViewById(R.id.iv211).setOnClickListener(view -> {
                ClientSingleton.toLog(getClass().getSimpleName(), "OnClick button R.id.iv211");
                onVideoCall();
            });

            if (findViewById(R.id.ll211).getVisibility() != View.VISIBLE) {
                findViewById(R.id.ll211).setVisibility(View.VISIBLE);
            }
        } else if (findViewById(R.id.ll211).getVisibility() != View.INVISIBLE) {
            findViewById(R.id.ll211).setVisibility(View.INVISIBLE);
        }


        // In a conference this button opens the numpad, otherwise it holds or swaps;
        // makeLineImages draws iv102 to match.
        findViewById(R.id.iv102).setOnClickListener(view -> {
            ClientSingleton.toLog(getClass().getSimpleName(), "OnClick button R.id.iv102 isConference=" + isConference() + " getWorkingLines()=" + ClientSingleton.getClassSingleton().getWorkingLines());
            if (isConference()) {
                getActiveLineBase().showNumpad();
            } else {
                swapOrHoldCall();
            }
        });


        setSvgToMyView((MyImageView) findViewById(R.id.iv213), R.raw.call_pbx_chat);
        findViewById(R.id.iv213).setOnClickListener(view -> {
            ClientSingleton.toLog(getClass().getSimpleName(), "OnClick button R.id.iv213");
            ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_CREATE_SESSION, getCurrentLineInfo());
        });

        ((TextView) findViewById(R.id.tv213)).setText(R.string.call_chat);

        setSvgToMyView((MyImageView) findViewById(R.id.iv203), R.raw.call_pbx_transfer);
        // With more than one working line this toggles recording on the calling thread. The
        // else-if condition is exactly the negation of isConference, so a single non-conference
        // line transfers and a conference opens a chat session.
        findViewById(R.id.iv203).setOnClickListener(view -> {
            ClientSingleton.toLog(getClass().getSimpleName(), "OnClick button R.id.iv203 WorkingLines=" + ClientSingleton.getClassSingleton().getWorkingLines());
            if (ClientSingleton.getClassSingleton().getWorkingLines() > 1) {
                try {
                    ClientSingleton.toLog(getClass().getSimpleName(), "getCurrentLineInfo().isRecording()=" + getCurrentLineInfo().isRecording());
                    ClientSingleton.getClassSingleton().getClientConnector().setRecordingState(!getCurrentLineInfo().isRecording());
                } catch (Exception e) {
                    e.printStackTrace();
                    ClientSingleton.errorToLog(e);
                }
            } else if (getCurrentLineInfo().getState() != 5 && getCurrentLineInfo().getContacts().size() <= 1 && !getCurrentLineInfo().isConference()) {
                doTransfer();
            } else {
                ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_CREATE_SESSION, getCurrentLineInfo());
            }
        });


        ((TextView) findViewById(R.id.tv203)).setText(R.string.call_transfer);
    }

    /**
     * Calls switchVideoCall before merging. With exactly two working lines it merges straight away
     * with the line getOnHoldLine reports, or with the current line if none is reported. With any
     * other count the user picks a held line from the menu.
     */
    private void joinToConference() {
        ClientSingleton.getClassSingleton().switchVideoCall();
        if (ClientSingleton.getClassSingleton().getWorkingLines() == 2) {
            LineInfo lineOnHold = ClientSingleton.getClassSingleton().getOnHoldLine();
            ClientSingleton.toLog(getClass().getSimpleName(), "lineOnHold=" + lineOnHold);
            if (lineOnHold == null) {
                lineOnHold = getCurrentLineInfo();
            }
            CallUtils.joinToConference(lineOnHold);
        } else {
            linesOnHoldDialog(CONFERENCE_WITH);
        }
    }

    /**
     * Asks the connector each time it is called, so makeLineImages sees the current answer on
     * every redraw, not the value captured in initView.
     */
    private boolean isCanRecord() {
        boolean isCanRecord;
        try {
            isCanRecord = ClientSingleton.getClassSingleton().getClientConnector().canRecord();
        } catch (Exception e) {
            ClientSingleton.toLog(getClass().getSimpleName(), "Error canRecord : " + e.getMessage());
            // assume recording is available when the server can't tell
            isCanRecord = true;
        }
        return isCanRecord;
    }

    /**
     * With one or no working line the current line goes to CallUtils.onHold. With more than two
     * the user picks a line to swap to. With exactly two and the current line in state 4, onHold
     * is called on it. Otherwise the held line is swapped in, falling back to getAnotherLine when
     * getOnHoldLine returns null. Example: two lines, current in state 3, no reported held line,
     * so swapCall gets getAnotherLine(current).
     */
    private void swapOrHoldCall() {
        if (ClientSingleton.getClassSingleton().getWorkingLines() > 1) {
            if (ClientSingleton.getClassSingleton().getWorkingLines() > 2) {
                linesOnHoldDialog(SWAP_CALL);
            } else {
                if (getCurrentLineInfo().getState() == 4) {
                    CallUtils.onHold(getCurrentLineInfo());
                } else {
                    LineInfo holdLine = ClientSingleton.getClassSingleton().getOnHoldLine();
                    ClientSingleton.toLog(getClass().getSimpleName(), "swapOrHoldCall holdLine 1 =" + holdLine + " " + (holdLine == null ? "--1" : holdLine.getState()));
                    if (holdLine == null) {
                        holdLine = ClientSingleton.getClassSingleton().getAnotherLine(getCurrentLineInfo());
                        ClientSingleton.toLog(getClass().getSimpleName(), "swapOrHoldCall holdLine 2 =" + holdLine + " " + (holdLine != null ? holdLine.getState() : "--1"));
                    }
                    CallUtils.swapCall(holdLine);
                }
            }
        } else {
            CallUtils.onHold(getCurrentLineInfo());
        }
    }

    /**
     * Lists only connector lines in state 4, labelling each with the contact's toString, or with
     * the line's caller name when there is no contact or that string is null. If no line is in
     * state 4, the item list is empty and the menu is still built and shown.
     */
    private void linesOnHoldDialog(int operationType) {
        List<MenuItemValue> items = new ArrayList<>();
        List<LineInfo> activeHoldCalls = ClientSingleton.getClassSingleton().getClientConnector().getLines();
        for (LineInfo lineInfo : activeHoldCalls) {
            if (lineInfo.getState() != 4) {
                continue;
            }

            ContactInfo contactInfo = ClientSingleton.getClassSingleton().getContactInfo(lineInfo);
            ClientSingleton.toLog(getClass().getSimpleName(), "gotSecondCall getLineInfo()=" + getCurrentLineInfo() + " state=" + getCurrentLineInfo().getState() + " optional=" + contactInfo);

            String contactName = null;
            if (contactInfo != null) {
                contactName = contactInfo.toString();
            }

            if (contactName == null) {
                contactName = lineInfo.getCallerName();
            }

            MenuItemValue item = new MenuItemValue(contactName);
            // The LineInfo is stored as the item id, and the click listener casts it back to
            // choose the target line.
            item.setId(lineInfo);
            items.add(item);
        }

        String title;
        if (operationType == SWAP_CALL) {
            title = context.getString(R.string.swap_call_to);
        } else if (operationType == TRANSFER_CALL) {
            title = context.getString(R.string.transfer_to);
        } else {
            title = context.getString(R.string.merge_with);
        }

        // Assigned to the field before the menu is shown, so the listener's dismiss call has a
        // menu to act on.
        swapToMenu = MyMenu.getInstance(context)
                .setMenuTitleLabel(new MenuItemValue(title))
                .setItemTitles(items)
                .setItemType(MyMenuItem.MENU_ITEM_WITHOUT_BORDER)
                .setOnItemClickListener(view -> {
                    // The listener expects each item view's tag to be its MenuItemValue, and the
                    // item's id to be the LineInfo set above.
                    MenuItemValue menuItem = (MenuItemValue) view.getTag();
                    ClientSingleton.toLog(getClass().getSimpleName(), "linesOnHoldDialog line = " + menuItem + " lineInfo=" + menuItem.getId() + " state " + (((LineInfo) menuItem.getId()).getState()));
                    if (operationType == SWAP_CALL) {
                        CallUtils.swapCall((LineInfo) menuItem.getId());
                    } else if (operationType == TRANSFER_CALL) {
                        // Transfers from the current line to the chosen held line. Swap and merge
                        // act on the chosen line alone.
                        CallUtils.transferCallTo(getCurrentLineInfo(), (LineInfo) menuItem.getId());
                    } else {
                        CallUtils.joinToConference((LineInfo) menuItem.getId());
                    }
                    // The menu is dismissed after the CallUtils call has returned.
                    swapToMenu.dismiss();
                })
                .build();

        swapToMenu.show();
    }

    /**
     * On non-ChromeOS devices at API 26 or higher with a Bluetooth device connected and connection
     * services present, the call's MyConnection is looked up and pushed to the Bluetooth route. It
     * then refreshes the hold state for non-conference lines, all icons, mute and speaker images,
     * and returns the panel to the first page.
     */
    @Override
    public void initCallView() {
        if (!ClientSingleton.getClassSingleton().isChromeOS()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (ClientSingleton.getClassSingleton().isBluetoothDeviceConnected()) {
                    if (ClientSingleton.getClassSingleton().hasConnectionServices()) {
                        // Connections are keyed by the hashCode of the LineInfo, the same key
                        // passed in the transfer intents and notification actions in this class.
                        MyConnection myConnection = ClientSingleton.getClassSingleton().getConnectionServiceById(getCurrentLineInfo().hashCode());
                        if (myConnection != null) {
                            int audioRoute = myConnection.getCurrentAudioRoute();
                            // A speaker or Bluetooth route is kept as it is. Any other route, such
                            // as earpiece or wired headset, is switched to Bluetooth.
                            if (audioRoute != CallAudioState.ROUTE_SPEAKER && audioRoute != CallAudioState.ROUTE_BLUETOOTH) {
                                myConnection.setRouteForAudio(CallAudioState.ROUTE_BLUETOOTH);
                            }
                        }
                    }
                }
            }
        }

        if (!isConference()) {
            if (findViewById(R.id.ll113).getVisibility() != View.VISIBLE) {
                findViewById(R.id.ll113).setVisibility(View.VISIBLE);
            }

            onHold(getCurrentLineInfo());
        }

        // makeLineImages always sets the iv102 icon, so its choice is the last icon written here
        // after the onHold refresh.
        makeLineImages();

        setMicrophoneMute(ClientSingleton.getClassSingleton().isMicrophoneMute());

        setSpeakerImage();

        // Only resets when the first page is hidden, which also covers a panel left on the second
        // page by the "more" button.
        if (findViewById(R.id.call_connected_1).getVisibility() != View.VISIBLE) {
            findViewById(R.id.call_connected_2).setVisibility(View.GONE);
            findViewById(R.id.call_connected_1).setVisibility(View.VISIBLE);
        }

    }

    /**
     * Any one of three signs makes the line a conference: state 5, more than one contact, or the
     * line's own conference flag. Example: a line in state 4 with two contacts counts as a
     * conference.
     */
    private boolean isConference() {
        return getCurrentLineInfo().getState() == 5 || (getCurrentLineInfo().getContacts().size() > 1) || getCurrentLineInfo().isConference();
    }

    /**
     * Redraws icons and labels from two inputs: conference or not, and whether more than one line
     * is connected or held. The click handlers above read the same inputs, so the pictures and the
     * actions stay paired.
     */
    private void makeLineImages() {
        boolean isMultiLine = ClientSingleton.getClassSingleton().getConnectedOrHoldCountLine() > 1;
        ClientSingleton.toLog(getClass().getSimpleName(), "makeLineImages isConference()=" + isConference() + " isMultiline=" + isMultiLine + " isTransferOn()=" + isTransferOn() + " isInbound()=" + getCurrentLineInfo().isInbound());

        if (isConference()) {
            setSvgToMyView((MyImageView) findViewById(R.id.iv113), R.raw.call_pbx_add_off);

            ((TextView) findViewById(R.id.tv113)).setText(R.string.call_add);

            setSvgToMyView((MyImageView) findViewById(R.id.iv111), R.raw.call_pbx_chat);
            ((TextView) findViewById(R.id.tv111)).setText(R.string.call_chat);

            setSvgToMyView((MyImageView) findViewById(R.id.iv102), R.raw.call_pbx_numpad);
            ((TextView) findViewById(R.id.tv102)).setText(R.string.call_numpad);
        } else {
            // The hold button shows swap only when there are several lines and the current one is
            // not in state 4. Example: two lines with the current one in state 4 gives the hold_on
            // icon and the call_hold label.
            setSvgToMyView((MyImageView) findViewById(R.id.iv102), isMultiLine && getCurrentLineInfo().getState() != 4 ? R.raw.swap_on : (getCurrentLineInfo().getState() == 4 ? R.raw.call_pbx_hold_on : R.raw.call_pbx_hold_off));
            ((TextView) findViewById(R.id.tv102)).setText(isMultiLine && getCurrentLineInfo().getState() != 4 ? R.string.swap_calls : R.string.call_hold);

            // In multi-line mode this becomes the transfer button, with the transfer_on variant
            // when isTransferOn holds.
            setSvgToMyView((MyImageView) findViewById(R.id.iv111), isMultiLine ? (isTransferOn() ? R.raw.transfer_on : R.raw.call_pbx_transfer) : R.raw.call_pbx_numpad);
            ((TextView) findViewById(R.id.tv111)).setText(isMultiLine ? R.string.call_transfer : R.string.call_numpad);

            setSvgToMyView((MyImageView) findViewById(R.id.iv202), isMultiLine ? R.raw.call_pbx_numpad : R.raw.call_pbx_profile_off);
            ((TextView) findViewById(R.id.tv202)).setText(isMultiLine ? R.string.call_numpad : R.string.call_profile);

            // In multi-line mode iv203 becomes the record toggle, drawn on or off from the current
            // line's recording flag.
            setSvgToMyView((MyImageView) findViewById(R.id.iv203), isMultiLine ? (getCurrentLineInfo().isRecording() ? R.raw.ic_record_on : R.raw.ic_record_off) : R.raw.call_pbx_transfer);
            ((TextView) findViewById(R.id.tv203)).setText(isMultiLine ? R.string.call_record : R.string.call_transfer);

            setSvgToMyView((MyImageView) findViewById(R.id.iv113), R.raw.call_pbx_more_off);
            ((TextView) findViewById(R.id.tv113)).setText(R.string.call_more);
        }


        // Runs in both the conference and non-conference cases: the merge icon with several lines,
        // otherwise the current recording state.
        setSvgToMyView((MyImageView) findViewById(R.id.iv112), isMultiLine ? R.raw.merge_on : (getCurrentLineInfo().isRecording() ? R.raw.ic_record_on : R.raw.ic_record_off));
        // Without recording support the cell appears only for merging. With one line it is hidden.
        if (!isCanRecord()) {
            if (isMultiLine) {
                ((TextView) findViewById(R.id.tv112)).setText(R.string.merge_calls);
                findViewById(R.id.ll112).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.ll112).setVisibility(View.INVISIBLE);
            }
        } else {
            ((TextView) findViewById(R.id.tv112)).setText(isMultiLine ? R.string.merge_calls : R.string.call_record);
        }
    }

    /**
     * True for an outbound current line with exactly two working lines, or for exactly three
     * working lines in either direction. Example: inbound with two lines gives false, inbound with
     * three gives true.
     */
    private boolean isTransferOn() {
        return (!getCurrentLineInfo().isInbound() && ClientSingleton.getClassSingleton().getWorkingLines() == 2)
                || ClientSingleton.getClassSingleton().getWorkingLines() == 3;
    }

    @Override
    public void setMicrophoneMute(boolean isMute) {
        // Mute state is drawn on iv103, the button onClick uses for muting.
        super.setMicrophoneMute(R.id.iv103, isMute);
    }

    @Override
    public void onHold(LineInfo lineInfo) {
        // Hold state is drawn on iv102, the hold or swap button.
        super.onHold(R.id.iv102, lineInfo);
    }

    /**
     * With more than one working line iv112 is left alone. With no current line it shows record
     * off. When recording is unsupported the icon is not changed.
     */
    @Override
    public void setLineRecordingMode() {
        if (ClientSingleton.getClassSingleton().getWorkingLines() > 1) {
            return;
        }

        if (getCurrentLineInfo() != null) {
            boolean isCanRecord;
            try {
                isCanRecord = ClientSingleton.getClassSingleton().getClientConnector().canRecord();
            } catch (Exception e) {
                isCanRecord = true;
            }

            ClientSingleton.toLog(getClass().getSimpleName(), "setLineRecordingMode isCanRecord=" + isCanRecord);
            if (isCanRecord) {
                setSvgToMyView((MyImageView) findViewById(R.id.iv112), getCurrentLineInfo().isRecording() ? R.raw.ic_record_on : R.raw.ic_record_off);
            }
        } else {
            setSvgToMyView((MyImageView) findViewById(R.id.iv112), R.raw.ic_record_off);
        }
    }

    /**
     * Three working lines always open the target menu. An inbound current line opens the transfer
     * screen. For an outbound line, one working line opens the screen, two transfer straight to
     * getOnHoldLine with no menu, and any other count opens the menu.
     */
    private void doTransfer() {
        if (ClientSingleton.getClassSingleton().getWorkingLines() == 3) {
            linesOnHoldDialog(TRANSFER_CALL);
        } else if (getCurrentLineInfo().isInbound()) {
            startActivityForTransfer();
        } else {
            if (ClientSingleton.getClassSingleton().getWorkingLines() == 1) {
                startActivityForTransfer();
            } else if (ClientSingleton.getClassSingleton().getWorkingLines() == 2) {
                LineInfo lineOnHold = ClientSingleton.getClassSingleton().getOnHoldLine();
                CallUtils.transferCallTo(getCurrentLineInfo(), lineOnHold);
            } else {
                linesOnHoldDialog(TRANSFER_CALL);
            }
        }
    }

    /**
     * The current activity is cast to PermissionRequestActivity, and any exception, including a
     * failed cast, is printed rather than thrown. The screen opens in transfer mode with result
     * code ADD_CONTACT_TO_CALL.
     */
    private void startActivityForTransfer() {
        try {
            PermissionRequestActivity permissionRequestActivity = (PermissionRequestActivity) ClientSingleton.getClassSingleton().getActivity();
            if (permissionRequestActivity != null) {
                Intent newIntent = new Intent(ClientSingleton.getApplicationContext(), AddToConferenceActivity.class);
                newIntent.putExtra(Constants.LINE_INFO_HASH, getCurrentLineInfo().hashCode());
                newIntent.putExtra(Constants.IS_CONFERENCE_MODE, false);
                newIntent.putExtra(Constants.IS_TRANSFER_MODE, true);
                permissionRequestActivity.startActivityForResult(newIntent, CallLayoutNew.ADD_CONTACT_TO_CALL);
                // When the current line is not in state 4, setOnHold(line, false) is sent on
                // TimerExecutor after the screen is launched.
                if (getCurrentLineInfo().getState() != 4) {
                    TimerExecutor.getInstance().start(() -> ClientSingleton.getClassSingleton().setOnHold(getCurrentLineInfo(), false));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens the same screen as startActivityForTransfer, with the conference, transfer and
     * park-slot flags all false, and makes no hold call.
     */
    private void onAddToConference() {
        try {
            PermissionRequestActivity permissionRequestActivity = (PermissionRequestActivity) ClientSingleton.getClassSingleton().getActivity();
            if (permissionRequestActivity != null) {
                Intent newIntent = new Intent(ClientSingleton.getApplicationContext(), AddToConferenceActivity.class);
                newIntent.putExtra(Constants.LINE_INFO_HASH, getCurrentLineInfo().hashCode());
                newIntent.putExtra(Constants.IS_CONFERENCE_MODE, false);
                newIntent.putExtra(Constants.IS_TRANSFER_MODE, false);
                newIntent.putExtra(Constants.IS_WITH_PARK_SLOTS_MODE, false);
                permissionRequestActivity.startActivityForResult(newIntent, CallLayoutNew.ADD_CONTACT_TO_CALL);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Makes the same setOnHold(line, false) call that startActivityForTransfer runs on the
     * executor, here on the calling thread.
     */
    private void releaseCurrentLineHold() {
        ClientSingleton.getClassSingleton().setOnHold(getCurrentLineInfo(), false);
    }

    /**
     * Runs only if the current activity is present. The video start happens inside the
     * permission-message callback, so nothing changes until that callback runs.
     */
    private void onVideoCall() {
        PermissionRequestActivity permissionRequestActivity = (PermissionRequestActivity) ClientSingleton.getClassSingleton().getActivity();
        ClientSingleton.toLog(getClass().getSimpleName(), "startVideo() new permissionRequestActivity=" + permissionRequestActivity);
        if (permissionRequestActivity != null) {
            permissionRequestActivity.showVideoPermissionMessage(2, () -> {
                // The line's own video flag is set before the connector starts video and the
                // GOT_VIDEO_CALL notification goes out.
                getCurrentLineInfo().setMyVideoEnabledFlag(true);
                try {
                    ClientSingleton.getClassSingleton().getClientConnector().startVideo();
                    ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_VIDEO_CALL, getCurrentLineInfo());

                    // Audio moves off the earpiece for video: Bluetooth first, then a wired
                    // headset, otherwise the speaker.
                    int audioRoute = CallAudioState.ROUTE_SPEAKER;
                    if (ClientSingleton.getClassSingleton().isBluetoothDeviceConnected()) {
                        audioRoute = CallAudioState.ROUTE_BLUETOOTH;
                    } else if (ClientSingleton.getClassSingleton().isHeadsetConnected()) {
                        audioRoute = CallAudioState.ROUTE_WIRED_HEADSET;
                    }

                    ClientSingleton.getClassSingleton().setAudioRoute(audioRoute);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Shared listener for the hang-up, speaker and mute buttons, told apart by view id. Both the
     * speaker and mute actions go out as notification actions keyed by the line's hashCode.
     */
    @Override
    public void onClick(View view) {
        ClientSingleton.toLog(getClass().getSimpleName(), "onClick (v.getId() == R.id.btRejectBig)=" + (view.getId() == R.id.btRejectBig));
        if (view.getId() == R.id.btRejectBig) {
            ClientSingleton.toLog(getClass().getSimpleName(), "OnClick button R.id.btRejectBig");
            ClientSingleton.getClassSingleton().onDisconnectCallByButtonClick(getCurrentLineInfo(), true);
        } else if (view.getId() == R.id.iv101) {
            boolean isBluetoothConnected = ClientSingleton.getClassSingleton().isBluetoothDeviceConnected();
            ClientSingleton.toLog(getClass().getSimpleName(), "OnClick button R.id.iv101 isBluetoothConnected=" + isBluetoothConnected);
            // With a Bluetooth device connected the speaker button opens a menu of output devices.
            // Otherwise it sends GOT_SPEAKER_CALL.
            if (isBluetoothConnected) {
                showConnectedMediaDevicesMenu();
            } else {
                ClientSingleton.getClassSingleton().sendCallNotificationAction(CallConstants.GOT_SPEAKER_CALL, getCurrentLineInfo().hashCode());
            }
        } else if (view.getId() == R.id.iv103) {
            ClientSingleton.toLog(getClass().getSimpleName(), "OnClick button R.id.iv103");
            ClientSingleton.getClassSingleton().sendCallNotificationAction(CallConstants.GOT_MUTING_CALL, getCurrentLineInfo().hashCode());
        }
    }

    @Override
    public void onDisconnect() throws Exception{
        // Delegates to the base class, and any exception it throws reaches the caller.
        super.onDisconnect();
    }
}
