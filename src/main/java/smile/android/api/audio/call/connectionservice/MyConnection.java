/*
 * Binds one Android Telecom connection to the app's call lines kept in ClientSingleton. Telecom
 * callbacks (answer, hold, unhold, disconnect, reject, DTMF, silence) become line operations on
 * the singleton and its client connector. Audio routing goes through setRouteForAudio, which sets
 * the telecom route, picks the AudioManager communication device on API 31+, and starts or stops
 * Bluetooth SCO. Three fields carry state between calls. currentAudioRoute uses -1 for "not chosen
 * yet". isSecondaryInitiated is set by onShowIncomingCallUi and cleared by the next
 * onStateChanged. isWithTelTag is set by the display-name and disconnect paths and read by
 * onDisconnectCall.
 */
package smile.android.api.audio.call.connectionservice;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.TelecomManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import smile.android.api.R;
import smile.android.api.audio.call.phonecallnative.PhoneCallManager;
import smile.android.api.audio.call.phonecallnative.PhoneCallWorker;
import smile.android.api.client.CallConstants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.push.firebase.PushLineInfo;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.LineInfo;

import static smile.android.api.mainclasses.ClientSingleton.toLog;

public class MyConnection extends Connection
{
	/**
	 * The instance hashCode is part of the tag so log lines from different connections can be told
	 * apart; equals at the end of the class compares the same hashCode.
	 */
	private final String TAG = this.getClass().getSimpleName() + " " + hashCode();

	/**
	 * -1 means no route recorded yet, and getCurrentAudioRoute then infers one. setRouteForAudio,
	 * setCallAudioRoute and connectSupportedBluetooth all write this field, but only
	 * setRouteForAudio also adjusts SCO and the communication device.
	 */
	private int currentAudioRoute = -1;
	/**
	 * Lets the single onStateChanged that follows the forced active-then-hold sequence in
	 * onShowIncomingCallUi skip promoting the line to active; every onStateChanged clears it.
	 */
	private boolean isSecondaryInitiated;

	/**
	 * Once true, onDisconnectCall no longer takes the branch that holds a single state-3 line
	 * during a GSM call instead of dropping it.
	 */
	private boolean isWithTelTag = false;

	/**
	 * When the requested route equals the recorded one, the whole body is skipped and only the
	 * device dump is logged. A route recorded earlier through setCallAudioRoute or
	 * connectSupportedBluetooth therefore makes a later call with that same route a no-op.
	 */
	public void setRouteForAudio(int route)
	{
		if (currentAudioRoute != route)
		{
			currentAudioRoute = route;
			super.setAudioRoute(route);
			toLog(TAG, "setRouteForAudio currentAudioRoute=" + currentAudioRoute);

			AudioManager am = (AudioManager) ClientSingleton.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

			AudioDeviceInfo speakerAudioDevice = null, earpieceAudioDevice = null, scoAudioDevice = null;
			// Scans the outputs on API 31+ and keeps one device per type; if two outputs share a
			// type, the later one in the array wins.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			{
				AudioDeviceInfo[] list = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
				for (AudioDeviceInfo device : list)
				{
					toLog(TAG, "setRouteForAudio device=" + device.getProductName() + " device.getType()=" + device.getType());

					if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
						speakerAudioDevice = device;
					else if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
						earpieceAudioDevice = device;
					else if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
						scoAudioDevice = device;
				}
				toLog(TAG, "setRouteForAudio speakerAudioDevice=" + speakerAudioDevice + " earpieceAudioDevice=" + earpieceAudioDevice + " scoAudioDevice=" + scoAudioDevice);

				// This is a snapshot taken before any switch, so the two "setCommunicationDevice="
				// log lines below print the previous device; the final log queries AudioManager
				// again to show the result.
				AtomicReference<AudioDeviceInfo> communicationDevice = new AtomicReference<AudioDeviceInfo>(am.getCommunicationDevice());
				if (communicationDevice.get() != null)
				{
					toLog(TAG, "setRouteForAudio CommunicationDevice=" + communicationDevice.get().getProductName() + " type=" + communicationDevice.get().getType() + " getCurrentAudioRoute()=" + getCurrentAudioRoute() + " currentAudioRoute=" + currentAudioRoute);

					// The communication device is changed only when the route and the current
					// device disagree, so an already-correct device is not set again. The
					// Bluetooth route is not handled here; the block below covers it through
					// requestBluetoothAudio.
					if (speakerAudioDevice != null && currentAudioRoute == CallAudioState.ROUTE_SPEAKER && communicationDevice.get().getType() != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
					{
						am.setCommunicationDevice(speakerAudioDevice);
						toLog(TAG, "setRouteForAudio setCommunicationDevice=" + communicationDevice.get().getProductName() + " type=" + communicationDevice.get().getType() + " ROUTE_SPEAKER");
					}
					else if (earpieceAudioDevice != null && currentAudioRoute == CallAudioState.ROUTE_EARPIECE && communicationDevice.get().getType() != AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
					{
						am.setCommunicationDevice(earpieceAudioDevice);
						toLog(TAG, "setRouteForAudio setCommunicationDevice=" + communicationDevice.get().getProductName() + " type=" + communicationDevice.get().getType() + " TYPE_BUILTIN_EARPIECE");
					}

					toLog(TAG, "setRouteForAudio switch device to CommunicationDevice=" + (am.getCommunicationDevice() != null ? am.getCommunicationDevice().getProductName() + " type=" + am.getCommunicationDevice().getType() : "null"));
				}
				else
					toLog(TAG, "setRouteForAudio CommunicationDevice=" + communicationDevice.get());
			}

			// For Bluetooth, an SCO output found in the scan is mapped to a BluetoothDevice by the
			// singleton; without one, the fallback chain in getActiveBluetoothDevice is used. A
			// mapping exception leaves the device null, so no request is made.
			if (currentAudioRoute == CallAudioState.ROUTE_BLUETOOTH)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
				{
					BluetoothDevice connectedBluetoothDevice;
					if (scoAudioDevice == null)
						connectedBluetoothDevice = getActiveBluetoothDevice();
					else
					{
						connectedBluetoothDevice = null;
						try
						{
							connectedBluetoothDevice = ClientSingleton.getClassSingleton().getConnectedBluetoothDevice(scoAudioDevice);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					toLog(TAG, "setRouteForAudio ConnectedBluetoothDevice=" + (connectedBluetoothDevice != null ? connectedBluetoothDevice.getName() : "null"));
					if (connectedBluetoothDevice != null)
					{
						toLog(TAG, "setRouteForAudio requestBluetoothAudio=" + connectedBluetoothDevice.getAddress());
						super.requestBluetoothAudio(connectedBluetoothDevice);
					}
				}

				// SCO is started for the Bluetooth route even when no device was found or the API
				// is below 28. Every other route stops it, so moving away from Bluetooth also
				// tears SCO down.
				am.startBluetoothSco();
				setBluetoothSco(am, true);
			}
			else
			{
				am.stopBluetoothSco();
				setBluetoothSco(am, false);
			}
		}

		printActiveDevices();
		toLog(TAG, "setRouteForAudio currentAudioRoute=" + currentAudioRoute + " done");
	}

	/**
	 * Tries several sources in order: the telecom active device, then the last supported device,
	 * then output devices scanned from the end for SCO or A2DP and mapped by the singleton. If all
	 * of these give null, or the API is below 28, it returns the singleton's connected device.
	 */
	private BluetoothDevice getActiveBluetoothDevice()
	{
		BluetoothDevice bluetoothDevice = null;
		CallAudioState callAudioState = super.getCallAudioState();

		toLog(TAG, "setRouteForAudio callAudioState1=" + callAudioState);
		if (callAudioState != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			bluetoothDevice = callAudioState.getActiveBluetoothDevice();
			toLog(TAG, "setRouteForAudio getActiveBluetoothDevice=" + bluetoothDevice);

			// "Last" follows the collection's iteration order; with supported devices {A, B},
			// toArray()[1] gives B.
			if (bluetoothDevice == null && !callAudioState.getSupportedBluetoothDevices().isEmpty())
				bluetoothDevice = (BluetoothDevice) callAudioState.getSupportedBluetoothDevices().toArray()[callAudioState.getSupportedBluetoothDevices().size() - 1];

			if (bluetoothDevice == null)
			{
				AudioDeviceInfo[] devices = ((AudioManager) ClientSingleton.getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).getDevices(AudioManager.GET_DEVICES_OUTPUTS);
				// A mapping exception is printed and the scan goes on to the next earlier device;
				// the loop stops at the first device that maps to a non-null value.
				for (int i = devices.length - 1; i >= 0; i--)
				{
					AudioDeviceInfo deviceInfo = devices[i];
					if (deviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || deviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
					{
						try
						{
							bluetoothDevice = ClientSingleton.getClassSingleton().getConnectedBluetoothDevice(deviceInfo);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						if (bluetoothDevice != null)
							break;
					}
				}
			}
		}
		return bluetoothDevice == null ? ClientSingleton.getClassSingleton().getConnectedBluetoothDevice() : bluetoothDevice;
	}

	/**
	 * getSupportedBluetoothDevices is called only for the logging it does; its returned list is
	 * discarded.
	 */
	private void printActiveDevices()
	{
		toLog(TAG, "-----------------------------------------");
		AudioDeviceInfo[] devices = ((AudioManager) ClientSingleton.getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).getDevices(AudioManager.GET_DEVICES_OUTPUTS);
		for (int i = devices.length - 1; i >= 0; i--)
		{
			AudioDeviceInfo device = devices[i];
			toLog(TAG, "AudioDeviceInfo=" + device.getProductName() + " type=" + device.getType());
		}
		getSupportedBluetoothDevices();
		toLog(TAG, "-----------------------------------------");
	}

	/**
	 * Records the route without telling telecom or AudioManager. For example,
	 * setCallAudioRoute(ROUTE_SPEAKER) followed by setRouteForAudio(ROUTE_SPEAKER) skips the
	 * speaker switch, because the two values already match.
	 */
	public void setCallAudioRoute(int route)
	{
		toLog(TAG, "setCallAudioRoute currentAudioRoute=" + currentAudioRoute + " route=" + route);
		if (currentAudioRoute != route)
		{
			currentAudioRoute = route;
		}
	}

	/**
	 * A failure from setBluetoothScoOn is printed and swallowed, so the caller's routing
	 * continues.
	 */
	private void setBluetoothSco(AudioManager am, boolean isEnable)
	{
		try
		{
			am.setBluetoothScoOn(isEnable);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * While no route is recorded, it infers one in priority order: wired headset, then connected
	 * Bluetooth, then earpiece. The inferred value is returned but not stored, so it can change
	 * between calls.
	 */
	public int getCurrentAudioRoute()
	{
		int currentRoute = currentAudioRoute;
		if (currentRoute == -1)
		{
			if (ClientSingleton.getClassSingleton().isHeadsetConnected())
				currentRoute = CallAudioState.ROUTE_WIRED_HEADSET;
			else if (ClientSingleton.getClassSingleton().isBluetoothDeviceConnected())
				currentRoute = CallAudioState.ROUTE_BLUETOOTH;
			else
				currentRoute = CallAudioState.ROUTE_EARPIECE;
		}
		return currentRoute;
	}

	@Override
	public void onCallAudioStateChanged(CallAudioState state)
	{
		// The state passed in is not read. Below API 31, when the effective route is Bluetooth,
		// the call layout's device image is updated on the GUI thread 100 ms later.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
		{
			int communicationDeviceRoute = getCurrentAudioRoute();
			if (communicationDeviceRoute == CallAudioState.ROUTE_BLUETOOTH)
				TimerExecutor.getInstance().setMyAction(() -> ClientSingleton.getClassSingleton().getCallLayout().setCurrentCommunicatedDeviceImage(CallAudioState.ROUTE_BLUETOOTH)).startWithDelayInGUIThread(100);
		}
	}

	@Override
	public void onShowIncomingCallUi()
	{
		// When a media session already exists or nothing is ringing, the active line is used
		// instead. If that line is in state 4, telecom is set active and then on hold so its state
		// follows the line, and the flag tells the resulting onStateChanged not to re-activate the
		// line.
		LineInfo lineInfo = ClientSingleton.getClassSingleton().getRingingLine();
		toLog(TAG, "Connection onShowIncomingCallUi create new lineInfo=" + lineInfo + " ClientSingleton.getClassSingleton().hasPushLineInfo()=" + ClientSingleton.getClassSingleton().hasPushLineInfo() + " isMediaSessionCreated = " + ClientSingleton.getClassSingleton().isMediaSessionCreated());
		if (ClientSingleton.getClassSingleton().isMediaSessionCreated() || lineInfo == null)
		{
			lineInfo = ClientSingleton.getClassSingleton().getActiveLine();
			toLog(TAG, "Connection onShowIncomingCallUi reInit lineInfo=" + lineInfo);
			if (lineInfo != null)
			{
				if (lineInfo.getState() == 4)
				{
					isSecondaryInitiated = true;

					super.setActive();
					// This sets the telecom hold state directly, not the onHold override below, so
					// setLineOnHold is not triggered.
					super.setOnHold();
				}
			}
		}
	}

	@Override
	public void onStateChanged(int state)
	{
		// For any non-disconnected state, an ACTIVE transition whose line is in state 4 makes that
		// line the active one, unless onShowIncomingCallUi caused the transition. Exceptions from
		// the lookup are printed and the base callback still runs.
		if (state != Connection.STATE_DISCONNECTED)
		{
			try
			{
				LineInfo lineInfo = ClientSingleton.getClassSingleton().getCurrentLine(this);
				toLog(TAG, "onStateChanged lineInfo=" + lineInfo + " this=" + this + " state=" + state);
				if (state == Connection.STATE_ACTIVE && lineInfo != null)
				{
					if (lineInfo.getState() == 4 && !isSecondaryInitiated)
						ClientSingleton.getClassSingleton().setActiveLine(lineInfo);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		// Cleared after every state change, including disconnect, so the suppression lasts for one
		// transition only.
		isSecondaryInitiated = false;
		super.onStateChanged(state);
	}

	@Override
	public void onAnswer()
	{
		onAnswer(false);
	}

	/**
	 * The server answer runs on a pool thread, and only for a ringing line in state 2 that is not
	 * a PushLineInfo. Telecom is marked answered and active in every case, including when no line
	 * qualified.
	 */
	public void onAnswer(boolean withVideo)
	{
		toLog(TAG, "Connection onAnswer");

		LineInfo lineInfo = ClientSingleton.getClassSingleton().getRingingLine();
		toLog(TAG, "Connection onAnswer lineInfo " + lineInfo + " withVideo=" + withVideo);
		// A failure to queue the task is printed and swallowed; the telecom calls below still
		// happen.
		if (lineInfo != null && lineInfo.getState() == 2 && !(lineInfo instanceof PushLineInfo))
			try
			{
				toLog(TAG, "Connection answerCall");
				ThreadPoolManager.getInstance().execute(() -> ClientSingleton.getClassSingleton().getClientConnector().answerCall(lineInfo, withVideo));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		super.onAnswer();
		super.setActive();
	}

	/**
	 * Calls setActive only when the connection is not already active, so repeated calls are
	 * harmless.
	 */
	public void checkForConnectionActive()
	{
		toLog(TAG, "Connection setConnectionActive getState()=" + getState());
		if (getState() != STATE_ACTIVE)
			super.setActive();
	}

	@Override
	public void onSilence()
	{
		toLog(TAG, "Connection onSilence");

		// The ringtone is stopped only while the singleton reports a ringing line; otherwise the
		// silence request is just logged.
		if (ClientSingleton.getClassSingleton().getRingingLine() != null)
			ClientSingleton.getClassSingleton().stopRingtone();
	}

	/**
	 * Updates only the telecom side (answered, then active); no answerCall is sent to the server
	 * here.
	 */
	public void answerOnPush()
	{
		toLog(TAG, "Connection answerOnPush");
		super.onAnswer();
		super.setActive();
	}

	@Override
	public void onExtrasChanged(Bundle extras)
	{
		super.onExtrasChanged(extras);
	}

	@Override
	public void onCallEvent(String event, Bundle extras)
	{
		super.onCallEvent(event, extras);
	}

	/**
	 * The digit goes to the server after the base callback; any exception is swallowed without a
	 * log.
	 */
	@Override
	public void onPlayDtmfTone(char c)
	{
		super.onPlayDtmfTone(c);

		try
		{
			ClientSingleton.getClassSingleton().getClientConnector().sendDigit(c);
		}
		catch (Exception ignn)
		{
		}
	}

	@Override
	public void onUnhold()
	{
		// Resumes whichever line the singleton reports as held; with no held line the unhold
		// request is ignored.
		LineInfo lineInfo = ClientSingleton.getClassSingleton().getOnHoldLine();
		toLog(TAG, "onUnhold lineInfo " + lineInfo);
		if (lineInfo != null)
		{
			toLog(TAG, "onUnhold lineInfo " + lineInfo + " lineInfo=" + lineInfo.getState());
			ClientSingleton.getClassSingleton().setActiveLineAndResetIncomingConnectionWhenHasGSMCall(lineInfo);
		}
	}

	@Override
	public void onHold()
	{
		// The active line is held on the server unless it is already in state 4. Telecom's own
		// hold state changes only while a GSM call exists; otherwise the telecom connection keeps
		// its state even though the line was held.
		LineInfo lineInfo = ClientSingleton.getClassSingleton().getActiveLine();
		toLog(TAG, "onHold lineInfo " + lineInfo + " .getWorkingLines() = " + ClientSingleton.getClassSingleton().getWorkingLines());
		if (lineInfo != null && lineInfo.getState() != 4)
		{
			ClientSingleton.getClassSingleton().setLineOnHold(lineInfo);
			if (PhoneCallManager.getInstance().hasGSMCall())
				super.setOnHold();
		}
	}

    /**
     * Applies the same checks as onHold but only changes the telecom hold state; the line itself
     * is not held.
     */
    public void onHoldWithOutActiveLine() {
        LineInfo lineInfo = ClientSingleton.getClassSingleton().getActiveLine();
        toLog(TAG, "onHold lineInfo " + lineInfo + " .getWorkingLines() = " + ClientSingleton.getClassSingleton().getWorkingLines());
        if (lineInfo != null && lineInfo.getState() != 4)
            if (PhoneCallManager.getInstance().hasGSMCall())
                super.setOnHold();
    }

	/**
	 * When there is no active line, nothing happens, not even destroy. The self-managed, non-car
	 * path ends in destroy except for the Bluetooth single-line case, which returns after a full
	 * disconnect. Every other configuration goes through onDisconnectCall with CANCELED.
	 */
	@Override
	public void onDisconnect()
	{
		LineInfo lineInfo = ClientSingleton.getClassSingleton().getActiveLine();
		toLog(TAG, "onDisconnect() " + " isCurrentConnectionSelfManaged=" + ClientSingleton.getClassSingleton().isCurrentConnectionSelfManaged() + " isAudioVideoCarBluetoothClass=" + ClientSingleton.getClassSingleton().isAudioVideoCarBluetoothClass() + " PhoneCallReceiver.isHasIncomingCall()=" + PhoneCallWorker.isHasIncomingCall() + " hasGSMCall=" + PhoneCallManager.getInstance().hasGSMCall() + " state=" + (lineInfo != null ? lineInfo.getState() : "--1"));


		if (lineInfo != null)
		{
			if (ClientSingleton.getClassSingleton().isCurrentConnectionSelfManaged() && !ClientSingleton.getClassSingleton().isAudioVideoCarBluetoothClass())
			{
				// For a state-3 line, the G line is set off-hook and recording is stopped first.
				// If a GSM call is ringing or present, lines are held and the video call is
				// switched before destroy.
				if (lineInfo.getState() == 3)
				{
					PhoneCallManager.getInstance().setOffHookGLine();
					if (lineInfo.isRecording())
						try
						{
							ClientSingleton.getClassSingleton().getClientConnector().setRecordingState(false);
							ClientSingleton.getClassSingleton().getCallLayout().setLineRecordingMode();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					if (PhoneCallWorker.isHasIncomingCall() || PhoneCallManager.getInstance().hasGSMCall())
					{
						if (PhoneCallManager.getInstance().hasGSMCall())
						{
							try
							{
								// Every server line in state 3, 9 or 10 is held. An exception ends
								// the loop silently, so lines after a failing one stay as they
								// were.
								for (LineInfo line : ClientSingleton.getClassSingleton().getClientConnector().getLines())
									if (line.getState() == 3 || line.getState() == 9 || line.getState() == 10)
									{
										toLog(getClass().getSimpleName(), "doOffHookState move to hold line : " + line);
										ClientSingleton.getClassSingleton().getClientConnector().holdCall(line);
									}
							}
							catch (Exception ignore)
							{
							}
						}
						ClientSingleton.getClassSingleton().switchVideoCall(lineInfo);
						super.onHold();
					}
					else if (ClientSingleton.getClassSingleton().isBluetoothDeviceConnected() && ClientSingleton.getClassSingleton().getWorkingLines() == 1)
					{
						onDisconnectCall(DisconnectCause.CANCELED);
						return;
					}
				}
				// Reached for every self-managed, non-car path except the Bluetooth single-line
				// return, including after the GSM hold branch. It destroys without calling
				// setDisconnected.
				super.destroy();
			}
			else
				onDisconnectCall(DisconnectCause.CANCELED);
		}
	}

	@Override
	public void onReject()
	{
		toLog(TAG, "onReject() isCurrentConnectionSelfManaged=" + ClientSingleton.getClassSingleton().isCurrentConnectionSelfManaged() + " isAudioVideoCarBluetoothClass=" + ClientSingleton.getClassSingleton().isAudioVideoCarBluetoothClass());

		// A self-managed, non-car connection is destroyed without setting a disconnect cause or
		// touching the line. Any other configuration goes through onDisconnectCall with REJECTED.
		if (ClientSingleton.getClassSingleton().isCurrentConnectionSelfManaged() && !ClientSingleton.getClassSingleton().isAudioVideoCarBluetoothClass())
			super.destroy();
		else
		{
			onDisconnectCall(DisconnectCause.REJECTED);
		}
	}

    @Override
    public void onSeparate() {
        toLog(TAG, "Connection onSeparate");
        super.onSeparate();
    }

	@Override
	public void onAbort()
	{
		super.onAbort();
	}

	/**
	 * Goes straight to disconnectCall, skipping the working-line checks and the GSM hold branch of
	 * onDisconnectCall.
	 */
	public void onDisconnectByButtonClick(LineInfo lineInfo, int disconnectCause)
	{
		disconnectCall(disconnectCause, lineInfo);
	}

	/**
	 * The path depends on the working-line count. With exactly one line, a state-3 active line is
	 * held instead of dropped while a GSM call exists and isWithTelTag is false. With more lines,
	 * one line is dropped or a ringing call is answered. With none, only the disconnect
	 * notification and teardown happen.
	 */
	public void onDisconnectCall(int disconnectCause)
	{
		toLog(TAG, "onDisconnectCall getWorkingLines()=" + ClientSingleton.getClassSingleton().getWorkingLines() + " isWithTelTag=" + isWithTelTag + " active line =" + ClientSingleton.getClassSingleton().getActiveLine());
		if (ClientSingleton.getClassSingleton().getActiveLine() != null)
			toLog(TAG, "onDisconnectCall line.state=" + ClientSingleton.getClassSingleton().getActiveLine().getState());

		if (ClientSingleton.getClassSingleton().getWorkingLines() == 1)
		{
			LineInfo lineInfo = ClientSingleton.getClassSingleton().getActiveLine();
			if (!isWithTelTag && lineInfo != null && PhoneCallManager.getInstance().hasGSMCall() && lineInfo.getState() == 3)
			{
				ClientSingleton.getClassSingleton().setOnHold(lineInfo);
				super.setOnHold();
			}
			else
				disconnectCall(disconnectCause, lineInfo);
		}
		else if (ClientSingleton.getClassSingleton().getWorkingLines() >= 1)
		{
			LineInfo lineInfo = null;
			if (!ClientSingleton.getClassSingleton().isBluetoothDeviceConnected())
				lineInfo = ClientSingleton.getClassSingleton().getActiveLine();
			else
			{
				// While a Bluetooth device is connected and a call is ringing, the first layout
				// line is held unless it is in state 4, and the ringing call is answered on this
				// thread. lineInfo stays null, so nothing is dropped in that case.
				LineInfo ringingLine = ClientSingleton.getClassSingleton().getRingingLine();
				if (ringingLine != null)
				{
					// if we have more than one call and we call from BL, we have incoming call and need answer on it
					LineInfo otherLine = ClientSingleton.getClassSingleton().getCallLayout().getFirstLineInfo();
					if (otherLine.getState() != 4)
						ClientSingleton.getClassSingleton().setHoldCall(otherLine);
					ClientSingleton.getClassSingleton().getClientConnector().answerCall(ringingLine, false);
				}
				else
				{
					// Without a ringing call, the first layout line is dropped; if it is in state
					// 4, its other line is dropped instead, and that may be null, meaning no drop.
					lineInfo = ClientSingleton.getClassSingleton().getCallLayout().getFirstLineInfo();
					LineInfo anotherLine = ClientSingleton.getClassSingleton().getAnotherLine(lineInfo);

					if (lineInfo.getState() == 4)
						lineInfo = anotherLine;
				}
			}
			toLog(TAG, "dropLine lineInfo=" + lineInfo);
			if (lineInfo != null)
				ClientSingleton.getClassSingleton().dropLine(lineInfo);
		}
		else
			disconnectCall(disconnectCause, null);
	}

	/**
	 * Null lines and push lines only raise GOT_DISCONNECT_CALL, while real lines are dropped on
	 * the server. It then sets isWithTelTag, moves a speaker route back to earpiece on API 26+
	 * (which also stops SCO), and disconnects and destroys unless telecom already reports
	 * DISCONNECTED, so a second call does not destroy twice.
	 */
	private void disconnectCall(int disconnectCause, LineInfo lineInfo)
	{
		toLog(TAG, "disconnectCall lineInfo=" + lineInfo + " active line ="  + ClientSingleton.getClassSingleton().getActiveLine());

		if (lineInfo == null || lineInfo instanceof PushLineInfo)
			ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_DISCONNECT_CALL, lineInfo);
		else
			ClientSingleton.getClassSingleton().dropLine(lineInfo);
		isWithTelTag = true;
		if (currentAudioRoute == CallAudioState.ROUTE_SPEAKER && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			setRouteForAudio(CallAudioState.ROUTE_EARPIECE);
		toLog(TAG, "disconnectCall cause=" + disconnectCause + " getState()=" + getState());
		if (getState() != STATE_DISCONNECTED)
		{
			super.setDisconnected(new DisconnectCause(disconnectCause));
			super.destroy();
		}
	}

	/**
	 * Disconnects with CANCELED and destroys without checking the current state and without
	 * touching any line.
	 */
	public void disconnectPushCall()
	{
		super.setDisconnected(new DisconnectCause(DisconnectCause.CANCELED));
		super.destroy();
	}

	/**
	 * The same string is used as both display name and address URI. isWithTelTag is set even when
	 * setting the address or the state throws.
	 */
	public void setCurrentDisplayName(String name, boolean isRinging)
	{
		toLog(getClass().getSimpleName(), "setCurrentDisplayName number=" + name + " isRingin=" + isRinging);
		setCallerDisplayName(name, TelecomManager.PRESENTATION_ALLOWED);

		try
		{
			setAddress(Uri.parse(name), TelecomManager.PRESENTATION_ALLOWED);
			if (isRinging)
			{
				super.setRinging();
			}
			else
				super.setDialing();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		isWithTelTag = true;
	}

	/**
	 * The address comes from the line's toString, replaced by a string resource when the line has
	 * more than one contact, or by a push line's contact name.
	 */
	public void setCurrentDisplayName(LineInfo lineInfo)
	{
		toLog(getClass().getSimpleName(), "setCurrentDisplayName lineInfo.getPartyName()=" + lineInfo.getPartyName());
		setCallerDisplayName(lineInfo.getPartyName(), TelecomManager.PRESENTATION_ALLOWED);

		try
		{
			String number = lineInfo.toString();
			if (lineInfo.getContacts().size() > 1)
				number = ClientSingleton.getApplicationContext().getString(R.string.line_message6);
			else if (lineInfo instanceof PushLineInfo && !((PushLineInfo) lineInfo).getContactName().isEmpty())
			{
				number = ((PushLineInfo) lineInfo).getContactName();
				if (number.contains(","))
				{
					// Splits a comma-separated contact name: "X,Y" becomes "Y". "X," stays "X,"
					// because split drops the trailing empty part and leaves one element. "X,Y,Z"
					// has three parts and is kept whole.
					String[] name = number.split(",");
					if (name.length == 2 && !name[1].isEmpty())
						number = name[1];
				}
			}
			toLog(getClass().getSimpleName(), "setCurrentDisplayName lineInfo=" + lineInfo.getClass() + " lineInfo.getState()=" + lineInfo.getState() + " Uri.parse(lineInfo.getPartyName())=" + Uri.parse(lineInfo.getPartyName()) + " number=" + number + " isCurrentConnectionSelfManaged =" + ClientSingleton.getClassSingleton().isCurrentConnectionSelfManaged() + " isAudioVideoCarBluetoothClass=" + ClientSingleton.getClassSingleton().isAudioVideoCarBluetoothClass());
			setAddress(Uri.parse(number), TelecomManager.PRESENTATION_ALLOWED);
			// Line state 2 maps to ringing and state 1 to dialing. Any other state sets active
			// only for a connection that is not self-managed or is of the car Bluetooth class;
			// otherwise the telecom state is left unchanged.
			if (lineInfo.getState() == 2)
				super.setRinging();
			else if (lineInfo.getState() == 1)
				super.setDialing();
			else if (!ClientSingleton.getClassSingleton().isCurrentConnectionSelfManaged() || ClientSingleton.getClassSingleton().isAudioVideoCarBluetoothClass())
				super.setActive();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		return TAG + "{" +
				", currentState=" + getState() +
				", currentAudioRoute=" + currentAudioRoute +
				'}';
	}

	/**
	 * Returns null below API 28. With more than one supported device, it prefers the active
	 * device. Failing that, and only on the Bluetooth route, it uses the singleton's device or the
	 * last supported one; otherwise it returns null. With at most one supported device, or no
	 * audio state, it uses the singleton's connected device.
	 */
	public String getActiveBluetoothDeviceName()
	{
		String bluetoothName = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			CallAudioState callAudioState = super.getCallAudioState();
			toLog(TAG, "setRouteForAudio connectSupportedBluetooth callAudioState1=" + callAudioState);

			if (callAudioState != null && callAudioState.getSupportedBluetoothDevices().size() > 1)
			{
				if (callAudioState.getActiveBluetoothDevice() != null)
				{
					bluetoothName = callAudioState.getActiveBluetoothDevice().getName();
					toLog(TAG, "setRouteForAudio connectSupportedBluetooth callAudioState1.getActiveBluetoothDevice().getName()=" + bluetoothName);
				}
				else if (getCurrentAudioRoute() == CallAudioState.ROUTE_BLUETOOTH)
				{
					BluetoothDevice bluetoothDevice = ClientSingleton.getClassSingleton().getConnectedBluetoothDevice();
					if (bluetoothDevice == null)
						bluetoothDevice = (BluetoothDevice) callAudioState.getSupportedBluetoothDevices().toArray()[callAudioState.getSupportedBluetoothDevices().size() - 1];
					if (bluetoothDevice != null)
						bluetoothName = bluetoothDevice.getName();
				}
			}
			else
			{
				BluetoothDevice bluetoothDevice = ClientSingleton.getClassSingleton().getConnectedBluetoothDevice();
				if (bluetoothDevice != null)
					bluetoothName = bluetoothDevice.getName();
			}
		}
		return bluetoothName;
	}

	/**
	 * Returns a copy only when more than one Bluetooth device is supported. With one or none, no
	 * audio state, or API below 28, the result is null, which callers must handle.
	 */
	public List<BluetoothDevice> getSupportedBluetoothDevices()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			CallAudioState callAudioState = super.getCallAudioState();
			toLog(getClass().getSimpleName(), "SupportedBluetoothDevices CallAudioState=" + callAudioState);

			if (callAudioState != null && callAudioState.getSupportedBluetoothDevices().size() > 1)
			{
				callAudioState.getSupportedBluetoothDevices().forEach(b -> toLog(getClass().getSimpleName(), "SupportedBluetoothDevices device=" + b.getName() + " " + b.getAddress()));
				return new ArrayList<>(callAudioState.getSupportedBluetoothDevices());
			}
		}
		return null;
	}

	/**
	 * Records and requests the Bluetooth route directly, without the SCO handling in
	 * setRouteForAudio. On API 28+, Bluetooth audio is requested only when telecom already has an
	 * active device or has no audio state yet. The argument must be non-null, because its address
	 * or name is read on every API level.
	 */
	public void connectSupportedBluetooth(BluetoothDevice bluetoothDevice)
	{
		if (currentAudioRoute != CallAudioState.ROUTE_BLUETOOTH)
		{
			currentAudioRoute = CallAudioState.ROUTE_BLUETOOTH;
			super.setAudioRoute(CallAudioState.ROUTE_BLUETOOTH);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			CallAudioState callAudioState = getCallAudioState();
			if (callAudioState != null)
			{
				BluetoothDevice activeBluetoothDevice = callAudioState.getActiveBluetoothDevice();
				toLog(TAG, "setRouteForAudio connectSupportedBluetooth bluetoothDevice=" + bluetoothDevice + " activeBluetoothDevice=" + activeBluetoothDevice);
				if (activeBluetoothDevice != null)
					super.requestBluetoothAudio(bluetoothDevice);
			}
			else
				super.requestBluetoothAudio(bluetoothDevice);
			toLog(TAG, "connectSupportedBluetooth bluetoothDevice=" + bluetoothDevice + " requested");
		}

		// On API 31+, the device is matched to an AudioDeviceInfo by address and made the
		// communication device; below that, only the layout label changes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
		{
			AudioManager am = (AudioManager) ClientSingleton.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			AudioDeviceInfo audioDeviceInfo = ClientSingleton.getClassSingleton().getAudioDeviceInfo(bluetoothDevice.getAddress());
			toLog(TAG, "connectSupportedBluetooth audioDeviceInfo=" + audioDeviceInfo);
			if (audioDeviceInfo != null)
				am.setCommunicationDevice(audioDeviceInfo);
		}
		else
		{
			ClientSingleton.getClassSingleton().getCallLayout().setCurrentCommunicatedDeviceLabel(bluetoothDevice.getName());
		}
	}

	/**
	 * Overloads rather than overrides equals(Object), so collections and Object-typed comparisons
	 * do not use it; a null argument throws NullPointerException.
	 */
	public boolean equals(MyConnection connection)
	{
		return hashCode() == connection.hashCode();
	}
}
