/*
 * Binds a video-call layout to one call line. It sets up the remote video player, the button icons
 * and clicks, title and bottom bars that auto-hide after a touch, a numpad that swaps places with
 * the camera preview, and a call-duration clock. The constructor performs the whole setup in order
 * and stops early when no line is known. The clock is a Handler that re-posts itself every second
 * and reads the shared startConnect field. closeViewers stops the player, zeroes startConnect and
 * cancels the pending tick.
 */
package smile.android.api.video.videoscreen;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.telecom.CallAudioState;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lti.civil.CaptureException;
import com.lti.civil.VideoFormat;

import smile.android.api.R;
import smile.android.api.audio.call.addtoconference.AddToConferenceActivity;
import smile.android.api.audio.call.fragments.ToneKeypadFragment;
import smile.android.api.audio.call.layouts.CallLayoutNew;
import smile.android.api.audio.call.layouts.numpadinterfaces.ICallControllerInterface;
import smile.android.api.client.CallConstants;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.android.api.video.AVCaptureStream;
import smile.android.api.video.AVCaptureSystem;
import smile.android.api.video.VideoPlayer;
import smile.android.api.video.VideoPlayerView;
import smile.android.api.video.camera.util.RoundTextureView;
import smile.cti.client.LineInfo;

public class VideoCallScreen implements View.OnClickListener, ICallControllerInterface {

	private static final String TAG = "VideoCallActivity";
	public static final int TYPE_SIP_LINE = 0;
	public static final int TYPE_CHANNEL_LINE = 1;
	public static final String LINE_ID = "line_id";
	public static final String EXT_NAME = "ext_name";
	public static final String EXT_EXT = "ext_ext";

	/**
	 * Public mutable statics shared by every instance; each constructor call rewrites the decode
	 * width and height.
	 */
	public static String DEC_CODEC_FORMAT = "NV21";
	public static int FRAMERATES = 30;
	public static int DEC_WIDTH = 640;
	public static int DEC_HEIGHT = 480;

	private boolean isCameraOn = true;

	private static final int NUM_CAMERA_PREVIEW_BUFFERS = 2;

	private int PREVIEW_WIDTH = 144;
	private int PREVIEW_HEIGHT = 176;

	private VideoPlayer videoPlayer;
	private Context context;

	private TextView tvConnectedTime;
	private Handler mHandler = new Handler();
	/**
	 * Connection start in milliseconds; zero means the clock handler skips formatting, and
	 * closeViewers resets it to zero.
	 */
	private long startConnect = 0;
	private String secondsString;
	private String minutesString;
	private String text;
	private Handler timeHandler;
	/**
	 * Message code used by the clock handler for its one-second tick.
	 */
	private int UPDATE_RECORD_TIME = 2;
	private String lineId;

	private LineInfo currentLineInfo;

	private ToneKeypadFragment numpad;
	private View mView;

	public VideoCallScreen(View contentView, LineInfo li) {
		this.context = ClientSingleton.getApplicationContext();
		this.currentLineInfo = li;
		this.mView=contentView;
		tvConnectedTime = (TextView) contentView
				.findViewById(R.id.tvVideoCallDuration);

		contentView.findViewById(R.id.llVideoLayout).setOnTouchListener(
				onTouchListener);

		// lower decode resolution on devices with few cores
		int cpu_cores = Runtime.getRuntime().availableProcessors();
		// With two or fewer cores the decode size is halved, for example 320 by 240 instead of 640
		// by 480.
		if (cpu_cores <= 2) {
			DEC_WIDTH = 640 / 2;
			DEC_HEIGHT = 480 / 2;
		} else {
			DEC_WIDTH = 640;
			DEC_HEIGHT = 480;
		}

		// init Call layout
		((TextView) contentView.findViewById(R.id.tvVideoCallTitle))
				.setText(currentLineInfo != null ? currentLineInfo.toString() : "");
		((TextView) contentView.findViewById(R.id.tvVideoCallDuration))
				.setText("00:00");

		contentView.findViewById(R.id.ibToneNumPad).setVisibility(View.GONE);
		// A failure here is only logged, and construction continues with the rest of the setup.
		try {
			loadVideoView();
		} catch (Exception e) {
			ClientSingleton.toLog(
					TAG,
					"Error: "
							+ ClientApplication
									.errorToString(e));
		}

		// With no line passed in, the singleton's active line is used and the title is refreshed.
		if (currentLineInfo == null) {
			LineInfo activeLine = ClientSingleton.getClassSingleton()
					.getActiveLine();
			if (activeLine != null) {
				currentLineInfo = activeLine;
				((TextView) contentView.findViewById(R.id.tvVideoCallTitle))
						.setText(currentLineInfo.toString());
			}
		}
		// Without any line the clock, video properties and camera view are never set up.
		if (currentLineInfo == null)
			return;
		startConnect = currentLineInfo.getConnectionStartTimestamp();

		// timer() must run first because it creates timeHandler; removing queued ticks before
		// sending one keeps a single tick chain.
		timer();
		timeHandler.removeMessages(UPDATE_RECORD_TIME);
		timeHandler.sendEmptyMessage(UPDATE_RECORD_TIME);

		ClientSingleton.getClassSingleton().initVideoProperties(
				AVCaptureSystem.getCaptureStream().getCurrentVideoFormat());
		ClientSingleton.toLog(getClass().getSimpleName(), "VideoCallScreen done");

		try {
			AVCaptureSystem.getCaptureStream()
			.initCameraView((RoundTextureView) contentView.findViewById(R.id.rtCameraView));
		} catch (CaptureException e) {
			e.printStackTrace();
		}
	}

	private void showNumpadFromView(final View v) {
		showNumpad();
	}

	/**
	 * Reapplies the button icons and click listeners and restores the touch listener that reveals
	 * the bars.
	 */
	public void resetOntouchListener() {
		initSvnBitmap(AVCaptureStream.CAMERA_COUNT);
		mView.findViewById(R.id.llVideoLayout)
				.setOnTouchListener(onTouchListener);
	}

	public void initViewTimer() {
		tvConnectedTime.setVisibility(View.VISIBLE);
	}

	/**
	 * The preview is hidden through the view's message queue and the bars are hidden on the UI
	 * thread, so callers need not be on the UI thread.
	 */
	public void hideCameraLayout() {
		mView.findViewById(R.id.rlCameraPreviewLayout).post(new Runnable() {
			@Override
			public void run() {
				mView.findViewById(R.id.rlCameraPreviewLayout).setVisibility(View.GONE);
			}
		});
		TimerExecutor.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideButtons();
			}
		});
	}

	public void setSpeakerphoneOn(boolean on) {
	}

	/**
	 * The keypad is created on the first call and reused afterwards, with its dial field cleared.
	 */
	@Override
	public void showNumpad() {
		hideCameraLayout();
		final LinearLayout keyPadLayout = (LinearLayout) mView
				.findViewById(R.id.llKeypad);
		if (numpad == null) {
			numpad = new ToneKeypadFragment(
					ClientSingleton.getApplicationContext());

			keyPadLayout.removeAllViews();
			keyPadLayout.addView(numpad.create(this));
			numpad.removeKeyBoardMargins();
		} else {
			numpad.clearDialField();
		}
		keyPadLayout.requestLayout();
		keyPadLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideNumpad() {
		final LinearLayout keyPadLayout = (LinearLayout) mView
				.findViewById(R.id.llKeypad);
		if (keyPadLayout.getVisibility() != View.GONE)
			keyPadLayout.setVisibility(View.GONE);
		// Always shows the camera preview again, undoing what showNumpad hid.
		mView.findViewById(R.id.rlCameraPreviewLayout).setVisibility(View.VISIBLE);
	}

	@Override
	public LineInfo getActiveLineInfo() {

		return currentLineInfo;
	}

	public void setLayoutsVisible() {
		mView.findViewById(R.id.llBottom).invalidate();
		mView.findViewById(R.id.llBottom).setVisibility(View.VISIBLE);
		mView.findViewById(R.id.llTitle).invalidate();
		mView.findViewById(R.id.llTitle).setVisibility(View.VISIBLE);
		// Every call schedules the bars to hide again 6000 ms later.
		TimerExecutor.getInstance().setMyAction(new Runnable() {
			@Override
			public void run() {
				hideButtons();
			}
		}).startWithDelayInGUIThread(6000);
	}

	private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Log.d(this.getClass().getSimpleName(), "onTouchListener");
			setLayoutsVisible();
			// Returning true consumes the touch, so every touch on the video area only reveals the
			// bars.
			return true;
		}
	};

	private void loadVideoView() throws Exception {
		ClientSingleton.toLog(TAG, "loadVideoView videoPlayer=" + videoPlayer);

		// When a player already exists, it is only registered again as the connector's display
		// channel, and the rest of the setup is skipped.
		if (videoPlayer != null) {
			// reset connectors display channel
			ClientSingleton.getClassSingleton().getClientConnector()
					.setDisplayChannel(videoPlayer);
			return;
		}

		VideoFormat videoFormat = AVCaptureSystem.getCaptureStream()
				.getVideoFormat();

		videoPlayer = new VideoPlayer(videoFormat);

		ClientSingleton.getClassSingleton().getClientConnector()
				.setDisplayChannel(videoPlayer);

		// Camera index 1 is chosen when more than one camera exists, otherwise index 0.
		ClientSingleton.getClassSingleton().setCurrentCamera(
				AVCaptureStream.CAMERA_COUNT == 1 ? 0 : 1);

		initSvnBitmap(AVCaptureStream.CAMERA_COUNT);

		// The preview is hidden for line state 5, or for state 3 with more than one contact;
		// otherwise it is made visible.
		if (currentLineInfo != null
				&& (currentLineInfo.getState() == 5 || (currentLineInfo
						.getState() == 3 && currentLineInfo
						.getContacts().size() > 1))) {
			mView.findViewById(R.id.rlCameraPreviewLayout).setVisibility(View.GONE);
		} else {
			if (mView.findViewById(R.id.rlCameraPreviewLayout).getVisibility() == View.GONE)
				mView.findViewById(R.id.rlCameraPreviewLayout).setVisibility(View.VISIBLE);
		}

		VideoPlayerView videoTexture = videoPlayer.getVideoTexture(this);

		LinearLayout llVideo = (LinearLayout) mView.findViewById(R.id.flVideoLayout);
		// Any earlier view is removed so that the layout holds only this player's texture.
		llVideo.removeAllViews();
		llVideo.addView(videoTexture);

		// The audio route is left alone while a Bluetooth device is connected. Otherwise it is
		// ROUTE_WIRED_HEADSET with a headset and ROUTE_SPEAKER without.
		if (!ClientSingleton.getClassSingleton().isBluetoothDeviceConnected()) {
			int proposeRoute = ClientSingleton.getClassSingleton()
					.isHeadsetConnected() ? CallAudioState.ROUTE_WIRED_HEADSET
					: CallAudioState.ROUTE_SPEAKER;

			ClientSingleton.getClassSingleton().setAudioRoute(proposeRoute);
		}
	}

	/**
	 * Always tears down the viewers, and drops the video call only when asked.
	 */
	public void closeLayout(boolean dropVideoCall) {
		closeViewers();
		if (dropVideoCall)
			ClientSingleton.getClassSingleton().dropVideoCall();
	}

	public void closeViewers() {
		if (videoPlayer != null) {
			videoPlayer.stopImagePainter();
			videoPlayer = null;
		}

		startConnect = 0;
		if (timeHandler != null) {
			// Cancelling the pending tick ends the clock, since the handler re-posts itself only
			// while handling a tick.
			timeHandler.removeMessages(UPDATE_RECORD_TIME);
		}

		hideNumpad();
	}

	private void toLog(String string) {
		ClientSingleton.getClassSingleton();
		ClientSingleton.toLog(TAG, string);
	}

	public void setMicrophoneMute(final boolean ison) {
		// Posted to the main looper so the icon change runs on the UI thread whatever thread calls
		// this.
		new Handler(ClientSingleton.getApplicationContext().getMainLooper())
				.post(new Runnable() {
					@Override
					public void run() {
						ImageCache imageCache = ClientSingleton
								.getClassSingleton().getImageCache();
						MyImageView ibMuteScreen = (MyImageView) mView
								.findViewById(R.id.ibVideoCallMute);
						if (ibMuteScreen != null) {
							ibMuteScreen.setImageBitmap(imageCache
									.getSvgBitmap(
											ison ? R.raw.vid_mute_on
													: R.raw.vid_mute_off,
											false));
						}
					}
				});
	}

	/**
	 * Attaches this screen as click listener and sets the icon of each call button; the chat
	 * button is optional, the rotate button is hidden with a single camera, and the add-contact
	 * button is always hidden.
	 */
	private void initSvnBitmap(int cameraCount) {

		// buttons SVG init
		MyImageView ibReject = (MyImageView) mView.findViewById(R.id.ibVideoCallReject);
		ibReject.setOnClickListener(this);
		ibReject.setImageBitmap(R.raw.vid_reject, -1);

		MyImageView ibVideo = (MyImageView) mView.findViewById(R.id.ibVideoCallVideo);
		ibVideo.setOnClickListener(this);
		ibVideo.setImageBitmap(R.raw.call_vid_on, -1);

		MyImageView ibMute = (MyImageView) mView.findViewById(R.id.ibVideoCallMute);
		ibMute.setOnClickListener(this);
		ClientSingleton.getClassSingleton()
				.getImageCache();
		ibMute.setImageBitmap(ClientSingleton.getClassSingleton()
				.isMicrophoneMute() ? R.raw.vid_mute_on : R.raw.vid_mute_off,
				-1);

		MyImageView ibChat = (MyImageView) mView.findViewById(R.id.ibVideoCallChat);
		if (ibChat != null) {
			ibChat.setOnClickListener(this);
			ibChat.setImageBitmap(R.raw.vid_chat, -1);
		}

		MyImageView ibRotate = (MyImageView) mView.findViewById(R.id.ivVideoCallRotate);
		if (cameraCount == 1) {
			ibRotate.setVisibility(View.INVISIBLE);
		} else {
			ibRotate.setOnClickListener(this);
			ibRotate.setImageBitmap(R.raw.vid_rotate, 40);
		}
		mView.findViewById(R.id.ibAddContact)
				.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.ibVideoCallReject) {
			ClientSingleton.getClassSingleton().disconnectCall(currentLineInfo);
		} else if (v.getId() == R.id.ibAddContact) {
			Intent intent = new Intent(
					ClientSingleton.getApplicationContext(),
					AddToConferenceActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(Constants.LINE_INFO_HASH, currentLineInfo.hashCode());
			intent.putExtra(Constants.IS_CONFERENCE_MODE, true);
			intent.putExtra(Constants.IS_VIDEO_MODE, true);
			ClientSingleton.getApplicationContext().startActivity(intent);
		} else if (id == R.id.ibVideoCallVideo) {
			// This button only turns own video off; nothing here turns it back on.
			currentLineInfo.setMyVideoEnabledFlag(false);
			Intent videoOff = new Intent(Constants.VIDEOCALL_OFF);
			context.sendBroadcast(videoOff);
			// CAMERA_STATE_KEY_STOP goes out 20 ms after the video-off broadcast, on the view's thread.
			mView.postDelayed(new Runnable() {
				@Override
				public void run() {
					CallLayoutNew.sendMessage(CallLayoutNew.CAMERA_STATE_KEY_STOP);
				}
			}, 20);
		} else if (id == R.id.ibVideoCallChat) {
			ClientSingleton.getClassSingleton().notifyAudioCallInterface(
					CallConstants.GOT_CREATE_SESSION, currentLineInfo);
		} else if (id == R.id.ibVideoCallMute) {
			// Toggles mute by inverting the singleton's current state; the icon changes only
			// through setMicrophoneMute on this class.
			ClientSingleton.getClassSingleton().setMicrophoneMute(
					!ClientSingleton.getClassSingleton().isMicrophoneMute());
		} else if (id == R.id.ivVideoCallRotate) {
			ClientSingleton.getClassSingleton().rotateCamera();
			// The rotation is done first, then the call layout is told to switch cameras.
			CallLayoutNew.sendMessage(CallLayoutNew.CAMERA_SWITCH);
		}
	}

	private void timer() {
		// The no-argument Handler constructor binds to the looper of the calling thread, here the
		// constructor's thread.
		timeHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (startConnect > 0) {
					// Adding 500 rounds to the nearest second; for 3,725,400 ms elapsed ss is
					// 3725, so hh is 1, mm becomes 2, ss becomes 5, and the text is "01:02:05".
					long ss = (System.currentTimeMillis() - startConnect + 500) / 1000;
					long mm = ss / 60;
					long hh = mm / 60;
					mm -= hh * 60;
					ss -= mm * 60 + hh * 3600;

					secondsString = Long.toString(ss);
					if (secondsString.length() < 2) {
						secondsString = "0" + secondsString;
					}

					minutesString = Long.toString(mm);
					if (minutesString.length() < 2) {
						minutesString = "0" + minutesString;
					}
					text = minutesString + ":" + secondsString;
					// Hours appear only from one hour on; 125 seconds shows as "02:05".
					if (hh > 0) {
						String hoursString = Long.toString(hh);
						if (hoursString.length() < 2)
							hoursString = "0" + hoursString;
						text = hoursString + ":" + text;
					}

					try {
						// The runnable reads the text field when it runs, so it shows the latest
						// formatted value.
						tvConnectedTime.post(new Runnable() {

							@Override
							public void run() {
								tvConnectedTime.setText(text);
							}
						});

					} catch (Exception e4) {
						e4.printStackTrace();
					}
				}

				// The tick is re-posted every second even while startConnect is zero, so the loop
				// runs until closeViewers removes it.
				try {
					if (timeHandler != null) {
						timeHandler.sendEmptyMessageDelayed(UPDATE_RECORD_TIME,
								1000);
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}

		};
	}

	public void closeCamera() {
		AVCaptureSystem.getCaptureStream().closeCamera();
	}

	public boolean isCameraOn() {
		return isCameraOn;
	}

	/**
	 * Hides both bars on the UI thread, changing visibility only when they are not already gone.
	 */
	public void hideButtons() {
		TimerExecutor.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(mView.findViewById(R.id.llTitle).getVisibility() != View.GONE){
					mView.findViewById(R.id.llTitle).setVisibility(View.GONE);
				}
				if(mView.findViewById(R.id.llBottom).getVisibility() != View.GONE){
					mView.findViewById(R.id.llBottom).setVisibility(View.GONE);
				}
				mView.findViewById(R.id.llBottom).invalidate();
				mView.findViewById(R.id.llTitle).invalidate();
			}
		});

	}
}
