/*
 * Keeps a connected-call view's audio-route button (icon and optional label) in step with the
 * route read back from ClientSingleton, and builds a menu for picking bluetooth, speaker or
 * earpiece. Subclasses inflate their layout in initCallView, assign mySpeakerView (and optionally
 * speakerLabel), and implement the no-argument hooks by passing their own view ids to the
 * id-taking helpers here. A route change goes through setCallAudioRoute; when the switch is
 * accepted, setSpeakerImage runs 400 ms later on the GUI thread and redraws the button from the
 * route it reads back, not from the requested value. The last menu built is kept in a field so
 * that onDisconnect can dismiss it.
 */
package smile.android.api.audio.call.fragments.connectedcall;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.telecom.CallAudioState;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.R;
import smile.android.api.audio.call.connectionservice.MyConnection;
import smile.android.api.audio.call.layouts.IActiveLineInterface;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.menu.MenuItemValue;
import smile.android.api.util.menu.MyMenu;
import smile.android.api.util.menu.MyMenuItem;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.LineInfo;

public class CallConnectedBaseFragment extends LinearLayout {

     /**
      * The line this view shows; while it is null, getCurrentLineInfo falls back to the
      * singleton's active line, so callers never have to set it before use.
      */
     private LineInfo currentLineInfo;
     protected Context context;
     protected TextView speakerLabel;
     /**
      * Must be assigned by the subclass before any image method runs:
      * setCurrentCommunicatedDeviceImage reads its context for every label, while speakerLabel may
      * stay null because each write to it is guarded.
      */
     protected MyImageView mySpeakerView;
     private IActiveLineInterface activeLineBase;


    public CallConnectedBaseFragment(@NonNull Context context) {
        super(context);
        this.context = context;
    }

    public CallConnectedBaseFragment(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public CallConnectedBaseFragment(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public CallConnectedBaseFragment(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
    }

    public void setCurrentLineInfo(LineInfo currentLineInfo){
        this.currentLineInfo = currentLineInfo;
    }

    public void setActiveLineBase(IActiveLineInterface activeLineBase){
        this.activeLineBase = activeLineBase;
    }

    public LineInfo getCurrentLineInfo() {
        return currentLineInfo == null ? ClientSingleton.getClassSingleton().getActiveLine(): currentLineInfo;
    }

    public IActiveLineInterface getActiveLineBase() {
        return activeLineBase;
    }

    /**
     * Hook for subclasses to inflate and wire their layout; it must run before the id-based
     * helpers can find their views.
     */
    public void initCallView(){}

    /**
     * choiceAudioDevice is set only by showConnectedMediaDevicesMenu, so it is null here if the
     * menu was never opened during this call.
     */
    public void onDisconnect() throws Exception {
        if (choiceAudioDevice != null){
            choiceAudioDevice. dismiss();
        }
    }

    public void onHold(LineInfo lineInfo) {}

    /**
     * The view with the given id must be a MyImageView; a line state of 4 selects the hold-on icon
     * and every other state the hold-off icon.
     */
    public void onHold(int id, LineInfo lineInfo) {
        MyImageView myImageView = findViewById(id);
        setSvgToMyView(myImageView,  lineInfo.getState() == 4 ? R.raw.call_pbx_hold_on : R.raw.call_pbx_hold_off);
    }

    public void setMicrophoneMute(boolean ison) {}

    /**
     * The icon change is posted through TimerExecutor to the UI thread, so this may be called from
     * any thread; the view is looked up only when the task runs.
     */
    public void setMicrophoneMute(int id,boolean ison) {
        TimerExecutor.getInstance().runOnUiThread(() -> {
            MyImageView myImageView = findViewById(id);
            setSvgToMyView(myImageView, ison ? R.raw.call_mute_on : R.raw.call_mute_off);
        });
    }

    /**
     * Every icon change in both views goes through the singleton's setButtonImage, so image
     * handling lives in one place.
     */
    public void setSvgToMyView(MyImageView imageView, int resource) {
        ClientSingleton.getClassSingleton().setButtonImage(imageView,resource);
    }

    /**
     * The connection is looked up by the line's hashCode, the same key used by the menu and by the
     * click handlers.
     */
    public void setCallAudioRoute(int audioRouteInt) {
        ClientSingleton.toLog(getClass().getSimpleName(),"setCallAudioRoute=" + audioRouteInt );
            MyConnection myConnection = ClientSingleton.getClassSingleton().getConnectionServiceById(getCurrentLineInfo().hashCode());
            if (myConnection != null){
                // On API 31 and above with a connection, the route is set on the connection and a
                // redraw is always scheduled; on older APIs, or when no connection exists, the
                // redraw happens only if switchFromBluetooth returns true.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    myConnection.setRouteForAudio(audioRouteInt);
                    TimerExecutor.getInstance().setMyAction(this::setSpeakerImage).startWithDelayInGUIThread(400);
                }else if (ClientSingleton.getClassSingleton().switchFromBluetooth(audioRouteInt)){
                        TimerExecutor.getInstance().setMyAction(this::setSpeakerImage).startWithDelayInGUIThread(400);
                }
            }else if (ClientSingleton.getClassSingleton().switchFromBluetooth(audioRouteInt)){
                TimerExecutor.getInstance().setMyAction(this::setSpeakerImage).startWithDelayInGUIThread(400);
            }
    }

    public void setCallAudioImage() {
        setSpeakerImage();
    }

    /**
     * Derives the route to show: with bluetooth connected it asks isAudioRouteOnBluetooth for the
     * current line; otherwise it is ROUTE_SPEAKER on ChromeOS or with speakerphone on, else
     * ROUTE_EARPIECE. For example, no bluetooth, not ChromeOS and speakerphone off gives
     * ROUTE_EARPIECE, which draws call_speaker_off with the earpiece label.
     */
    protected void setSpeakerImage() {
        boolean isBluetoothConnected = ClientSingleton.getClassSingleton().isBluetoothDeviceConnected();
        ClientSingleton.toLog(getClass().getSimpleName(),"setSpeakerImage isBluetoothDeviceConnected=" + isBluetoothConnected );
        int isAudioRouteOnBluetooth = isBluetoothConnected ?
                ClientSingleton.getClassSingleton().isAudioRouteOnBluetooth(getCurrentLineInfo()) :
                ClientSingleton.getClassSingleton().isChromeOS() || ClientSingleton.getClassSingleton().isSpeakerphoneOn() ?
                        CallAudioState.ROUTE_SPEAKER :
                        CallAudioState.ROUTE_EARPIECE;
        ClientSingleton.toLog(getClass().getSimpleName(),"setSpeakerImage isAudioRouteOnBluetooth=" + isAudioRouteOnBluetooth );
        setCurrentCommunicatedDeviceImage(isAudioRouteOnBluetooth, isBluetoothConnected);
    }

    /**
     * Does nothing while getWorkingLines is 0; otherwise it reads the bluetooth state fresh and
     * delegates to the two-argument form.
     */
    public void setCurrentCommunicatedDeviceImage(int isAudioRouteOnBluetooth) {
        ClientSingleton.toLog(getClass().getSimpleName(),"setCurrentCommunicatedDeviceImage  currentAudioRoute=" + isAudioRouteOnBluetooth );
        if (ClientSingleton.getClassSingleton().getWorkingLines() > 0) setCurrentCommunicatedDeviceImage(isAudioRouteOnBluetooth, ClientSingleton.getClassSingleton().isBluetoothDeviceConnected());
    }

    public void setCurrentCommunicatedDeviceImage(int isAudioRouteOnBluetooth, boolean isBluetoothConnected) {
        ClientSingleton.toLog(getClass().getSimpleName(),"setCurrentCommunicatedDeviceImage  currentAudioRoute=" + isAudioRouteOnBluetooth +" isBluetoothConnected = " + isBluetoothConnected + " getCurrentLineInfo() = " + getCurrentLineInfo());
        // The label starts as the earpiece text; only the bluetooth and speaker cases replace it,
        // so a route value outside the three cases leaves the icon untouched and the label set to
        // earpiece.
        String label = mySpeakerView.getContext().getString(R.string.choice_earpiece);

        switch (isAudioRouteOnBluetooth){
            case CallAudioState.ROUTE_BLUETOOTH:
                setSvgToMyView(mySpeakerView,R.raw.bluetooth_s_on);
                label = mySpeakerView.getContext().getString(R.string.choice_bluetooth);
                if (getCurrentLineInfo() != null) {
                    MyConnection myConnection = ClientSingleton.getClassSingleton().getConnectionServiceById(getCurrentLineInfo().hashCode());
                    if (myConnection != null) {
                        // With a connection that reports an active device name, that name replaces
                        // the generic bluetooth label.
                        String deviceName = myConnection.getActiveBluetoothDeviceName();
                        if (deviceName != null) {
                            label = deviceName;
                        }
                    }
                }
                break;
            case  CallAudioState.ROUTE_EARPIECE:
                // With bluetooth connected, earpiece and speaker use the *_s_on icons; without it
                // they use call_speaker_off and call_speaker_on.
                setSvgToMyView(mySpeakerView,isBluetoothConnected ? R.raw.earpiece_s_on: R.raw.call_speaker_off);
             break;
            case  CallAudioState.ROUTE_SPEAKER:
                setSvgToMyView(mySpeakerView,isBluetoothConnected ? R.raw.speaker_s_on: R.raw.call_speaker_on);
                label = mySpeakerView.getContext().getString(R.string.choice_speaker);
        }

        if (speakerLabel != null) {
            speakerLabel.setText(label);
        }
    }

    /**
     * Uses the same working-lines guard as the image update, so a label set after the last line
     * ends is ignored.
     */
    public void setCurrentCommunicatedDeviceLabel(String label){
        if (ClientSingleton.getClassSingleton().getWorkingLines() > 0) {
            if (speakerLabel != null) {
                speakerLabel.setText(label);
            }
        }
    }

    /**
     * The update is posted to the main looper. With bluetooth connected, ison is ignored and the
     * button is redrawn from the route read back; otherwise ison alone picks speaker or earpiece.
     */
    public void setSpeakerphoneOn(boolean ison){
        ClientSingleton.toLog(getClass().getSimpleName(),"setSpeakerphoneOn  ison=" + ison);
        Handler handler = new Handler(getContext().getMainLooper());
        handler.post(() -> {
            if (ClientSingleton.getClassSingleton().isBluetoothDeviceConnected()) {
               setSpeakerImage();
            }else {
                setSvgToMyView(mySpeakerView, ison ? R.raw.call_speaker_on : R.raw.call_speaker_off);
                if (speakerLabel != null) {
                    speakerLabel.setText(ison ? mySpeakerView.getContext().getString(R.string.choice_speaker) : mySpeakerView.getContext().getString(R.string.choice_earpiece));
                }
            }
                });
    }


    /**
     * Holds the last built menu so that both the item click listener and onDisconnect can dismiss
     * it.
     */
    private MyMenu choiceAudioDevice;

    /**
     * Builds the items in order: bluetooth entries, then speaker, then earpiece (only when
     * connection services exist). On each item, the entry for the current route gets no border and
     * the others get a blue border.
     */
    protected void showConnectedMediaDevicesMenu() {
        Activity activity = ClientSingleton.getClassSingleton().getActivity();

        List<MenuItemValue> items = new ArrayList<>();
        if (ClientSingleton.getClassSingleton().hasConnectionServices()) {
            MyConnection myConnection = ClientSingleton.getClassSingleton().getConnectionServiceById(getCurrentLineInfo().hashCode());
            String activeBluetoothName = myConnection != null ? myConnection.getActiveBluetoothDeviceName() : null;
            List<BluetoothDevice> bluetoothDevices = myConnection != null ? myConnection.getSupportedBluetoothDevices() : null;
            ClientSingleton.toLog(getClass().getSimpleName(),"showConnectedMediaDevicesMenu activeBluetoothName= " + activeBluetoothName +" bluetoothDevices=" + bluetoothDevices);

            // Per-device entries appear only when a connection reports both an active device name
            // and a non-empty device list; otherwise a single generic bluetooth entry with id
            // ROUTE_BLUETOOTH is added.
            if (activeBluetoothName != null && bluetoothDevices != null && !bluetoothDevices.isEmpty()) {
                // The loop iterates over a copy, so it works on a fixed snapshot of the
                // connection's device list.
                List<BluetoothDevice> localBluetoothDeviceList = new ArrayList<>(bluetoothDevices);
                for (BluetoothDevice device : localBluetoothDeviceList) {
                    String itemName = device.getName();
                    MenuItemValue itemValue = new MenuItemValue(itemName);
                    // A device loses its border only if the route is bluetooth and its name equals
                    // the active device name; for example, if the headset "A" is active, "A" is
                    // unbordered and "B" is bordered.
                    itemValue.setItemBorder(ClientSingleton.getClassSingleton().isAudioRouteOnBluetooth(getCurrentLineInfo()) == CallAudioState.ROUTE_BLUETOOTH
                            && activeBluetoothName.equals(itemName) ?
                            MyMenuItem.MENU_ITEM_WITHOUT_BORDER : MyMenuItem.MENU_ITEM_WITH_BLUE_BORDER);
                    itemValue.setImage(ClientSingleton.IS_DARK_THEME ? "bluetooth_menu_dark_theme" : "bluetooth_menu");
                    itemValue.setId(device);
                    items.add(itemValue);
                }
            } else {
                addBluetoothToMenu(activity,items);
            }
        } else {
            addBluetoothToMenu(activity,items);
        }
        MenuItemValue itemValue = new MenuItemValue(activity.getString(R.string.choice_speaker));
        itemValue.setItemBorder(ClientSingleton.getClassSingleton().isAudioRouteOnBluetooth(getCurrentLineInfo()) != CallAudioState.ROUTE_SPEAKER ?
                MyMenuItem.MENU_ITEM_WITH_BLUE_BORDER : MyMenuItem.MENU_ITEM_WITHOUT_BORDER);
        itemValue.setImage(ClientSingleton.IS_DARK_THEME ? "speaker_menu_dark_theme" : "speaker_menu");
        itemValue.setId(CallAudioState.ROUTE_SPEAKER);
        items.add(itemValue);
        if (ClientSingleton.getClassSingleton().hasConnectionServices()) {
            itemValue = new MenuItemValue(activity.getString(R.string.choice_earpiece));
            itemValue.setItemBorder(ClientSingleton.getClassSingleton().isAudioRouteOnBluetooth(getCurrentLineInfo()) != CallAudioState.ROUTE_EARPIECE ?
                    MyMenuItem.MENU_ITEM_WITH_BLUE_BORDER : MyMenuItem.MENU_ITEM_WITHOUT_BORDER);
            itemValue.setImage(ClientSingleton.IS_DARK_THEME ? "earpiece_menu_dark_theme" : "earpiece_menu");
            itemValue.setId(CallAudioState.ROUTE_EARPIECE);
            items.add(itemValue);
        }
        choiceAudioDevice =
                MyMenu
                .getInstance(activity)
                .setMenuTitleLabel(new MenuItemValue(activity.getString(R.string.choice_audio_dev)))
                .setItemTitles(items)
                .setOnItemClickListener(view -> {
                    MenuItemValue menuItemValue = (MenuItemValue) view.getTag();
                    ClientSingleton.toLog(getClass().getSimpleName(),"switch audio route to " + menuItemValue.getTitle());

                    // An item id is either a BluetoothDevice, which is connected through the
                    // line's connection, or a boxed route constant that is unboxed and passed to
                    // setCallAudioRoute.
                    if (menuItemValue.getId() instanceof BluetoothDevice) {
                        BluetoothDevice bluetoothDevice = (BluetoothDevice) menuItemValue.getId();
                        ClientSingleton.getClassSingleton().getConnectionServiceById(getCurrentLineInfo().hashCode()).connectSupportedBluetooth(bluetoothDevice);
                    }else {
                        setCallAudioRoute((int) menuItemValue.getId());
                    }
                    choiceAudioDevice.dismiss();
                }).build();

        // show can throw BadTokenException when the activity window's token is not valid; the menu
        // is then not shown and no error propagates.
        try {
            choiceAudioDevice.show();
        } catch (WindowManager.BadTokenException ignored) {}
    }

    /**
     * Adds the single generic bluetooth entry; its id is the route constant, so choosing it goes
     * through setCallAudioRoute.
     */
    private void addBluetoothToMenu(Activity activity, List<MenuItemValue> items){
        MenuItemValue itemValue = new MenuItemValue(activity.getString(R.string.choice_bluetooth));
        itemValue.setItemBorder(ClientSingleton.getClassSingleton().isAudioRouteOnBluetooth(getCurrentLineInfo()) != CallAudioState.ROUTE_BLUETOOTH ?
                MyMenuItem.MENU_ITEM_WITH_BLUE_BORDER : MyMenuItem.MENU_ITEM_WITHOUT_BORDER);
        itemValue.setImage(ClientSingleton.IS_DARK_THEME ? "bluetooth_menu_dark_theme" : "bluetooth_menu");
        itemValue.setId(CallAudioState.ROUTE_BLUETOOTH);
        items.add(itemValue);
    }

    /**
     * No-op hooks; subclasses override them with their own view ids.
     */
    public void setConference(LineInfo addedLineInfo) {}

    public void setLineRecordingMode() {}


}
