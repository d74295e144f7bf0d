/*
 * Renders one call-log entry in the chat list as a row holder. The constructor looks up the row's
 * views once and, when a constraint container is present, sizes the bubble from the display
 * orientation and the row's side. bind() then fills the views from the inherited current item
 * (mItem): caller and callee labels come from trunk names, or from the parsed message content when
 * a lookup fails, followed by subject, direction arrow, background, duration, star and recording
 * icon. The holder also receives file-transfer callbacks, and when a transfer ends it closes its
 * wait dialog, detaches itself and opens the downloaded file.
 */
package smile.ringotel.it.sessions.chat.chatfragment.holders;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import java.io.File;

import org.json.JSONException;

import smile.MainActivity;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.parserutils.JsonMessageParser;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.chatfragment.ChatListViewAdapterR;

public class CallsHolderWithTrunk extends ViewHolder implements FileTransferListener {

	public final TextView tvCallFrom;

	public final TextView tvCallTo;

	public TextView tvShowDetails;

	public final TextView tvCallTime;
	public final TextView tvSubject;

	public final LinearLayout llDesc;
	public final LinearLayout llSubject;
	public final LinearLayout llShowDetails;

	public final TextView tvMessageTime;
	public final MyImageView ivCallResult;
	public final MyImageView ivSelected;
	public final MyImageView ivDesc;
	public final LinearLayout llBackground;
	public final LinearLayout llCallRecord;
	public final MyImageView ivCallRecord;

	public final View mView;

	/**
	 * Spinner dialog created by initWaitDialog and cleared to null by closeWaitDialog, so null
	 * means no dialog is held.
	 */
	private ProgressDialog waitDialog;
	
	private final ChatListViewAdapterR chatListViewAdapter;

	public CallsHolderWithTrunk(View itemView, ChatListViewAdapterR chatListViewAdapter) {
		super(itemView, chatListViewAdapter);
		this.chatListViewAdapter = chatListViewAdapter;
		this.mView = itemView;
		this.tvCallFrom = (TextView) itemView.findViewById(R.id.tvCallFrom);
		this.tvCallTo = (TextView) itemView.findViewById(R.id.tvCallTo);
		this.tvCallTime = (TextView) itemView.findViewById(R.id.tvCallTime);
		this.tvSubject = (TextView) itemView.findViewById(R.id.tvSubject);
		this.llDesc = (LinearLayout) itemView.findViewById(R.id.llDesc);
		this.llSubject = (LinearLayout) itemView.findViewById(R.id.llSubject);
		this.llShowDetails = (LinearLayout) itemView.findViewById(R.id.llShowDetails);
		llShowDetails.setVisibility(View.GONE);
		llSubject.setVisibility(View.GONE);
		this.tvMessageTime = (TextView) itemView.findViewById(R.id.tvMessageTime);
		this.ivCallResult = (MyImageView) itemView.findViewById(R.id.ivCallResult);
		this.ivSelected = (MyImageView) itemView.findViewById(R.id.ivSelected);
		this.ivDesc = (MyImageView) itemView.findViewById(R.id.ivDesc);
		this.llBackground = (LinearLayout) itemView.findViewById(R.id.llBackground);
		MobileApplication.getApplicationResources().getDimensionPixelSize(R.dimen.chat_imagepane_margin);
		llCallRecord = (LinearLayout) itemView.findViewById(R.id.llCallRecord);
		ivCallRecord = (MyImageView) itemView.findViewById(R.id.ivCallRecord);

		ConstraintLayout cl = (ConstraintLayout) itemView.findViewById(R.id.container_body);
		if (cl != null) {
			int screeenRotation = ClientSingleton.getClassSingleton().getDisplayOrientation();

			ConstraintSet cs = new ConstraintSet();
			cs.clone(cl);

			// The container's tag picks the width fraction used at orientation 1: "left" gives
			// 0.9, and any other tag, including none, gives 0.75.
			double d = "left".equals(cl.getTag()) ? 0.9 : 0.75;

			// The bubble width depends on the side only when the display orientation is 1; otherwise it is half the row
			if (itemView.findViewById(R.id.llContent) != null) {
				// Layouts that contain llContent size that view, and others size llBackground
				// instead. For example, orientation 1 with a "left" tag gives 90% of the row, and
				// any other orientation gives 50%.
				cs.constrainPercentWidth(R.id.llContent, (float) ((screeenRotation == 1) ? d : 0.5));
			} else {
				cs.constrainPercentWidth(R.id.llBackground, (float) ((screeenRotation == 1) ? d : 0.5));
			}
			// The edits were made on a cloned ConstraintSet, so nothing changes on screen until it
			// is applied back to the container.
			cs.applyTo(cl);
		}
	}

	@Override
	public void bind() {
		super.bind();

		MobileApplication.setSvgToView(ivSelected, ClientSingleton.getClassSingleton().getRawResourceId("star_yellow"));
		MobileApplication.setSvgToView(ivDesc, ClientSingleton.getClassSingleton().getRawResourceId("ic_callback"));

		try {
			// Item time is converted to local time before it is formatted. Any failure is
			// swallowed and leaves the time label as it was.
			long messageCreationTime = ClientSingleton.getClassSingleton().getClientConnector().getLocalTime(mItem.getTime());
			tvMessageTime.setText(ClientSingleton.getClassSingleton().getTimeLabel(messageCreationTime));
		} catch (Exception e) {
		}

		int duration = mItem.getCallDuration();
		try {
			// The callback button is offered only for zero-duration calls whose cause code is not
			// 26 and only when the adapter's session allows calls.
			if ((duration == 0) && (mItem.getCallCauseCode() != 26) && chatListViewAdapter.getSessionInfo().canMakeCall()) {
				if (llDesc.getVisibility() == View.GONE)
					llDesc.setVisibility(View.VISIBLE);
				// Conditions are checked again at click time against the context's session: status
				// must be neither 2 nor 3 and the session must not be a group. A user party is
				// called directly, and any other party goes through the activity's audio-call
				// action.
				ivDesc.setOnClickListener(v -> {
					SessionInfo sessionInfo = chatListViewAdapter.getContext().getSessionInfo();
					if (sessionInfo.getStatus() != 3 && sessionInfo.getStatus() != 2)
							if (!sessionInfo.isGroup()) {
								if (chatListViewAdapter.getSessionInfo().canMakeCall()) {
									ContactInfo contactInfo = sessionInfo.getParties().get(0);
									if (contactInfo.isUser())
										MobileApplication.makeAudioCall(chatListViewAdapter.getContext(), contactInfo, false);
									else
										chatListViewAdapter.getContext().makeAction(MainActivity.ACTION_MAKE_AUDIO_CALL);
								}
							}
					});
			} else {
				if (llDesc.getVisibility() == View.VISIBLE)
					llDesc.setVisibility(View.GONE);
				// The listener is cleared so a reused row does not keep the callback from an
				// earlier item.
				ivDesc.setOnClickListener(null);
			}

			String subject = mItem.getActivity().getSubject();
			String fromParty = mItem.getCallCallerNumber();
			// A caller number of "Conference" skips all trunk naming and takes the fixed
			// conference labels in the else branch.
			if(!"Conference".equals(fromParty)) {
				String nameFrom = null;
				String nameTo = null;
				// Each label is the localized "call_through" or "call_to" text, a space, then the
				// trunk name looked up for that number.
				if (mItem.getCallCallerNumber() != null && !mItem.getCallCallerNumber().isEmpty())
					nameFrom = MobileApplication.getApplicationResources().getString(ClientSingleton.getClassSingleton().getStringResourceId("call_through")) + " " + ClientSingleton.getClassSingleton().getClientConnector().getTrunkName(mItem.getCallCallerNumber(), true);
				if (mItem.getCallCalledNumber() != null && !mItem.getCallCalledNumber().isEmpty())
					nameTo = MobileApplication.getApplicationResources().getString(ClientSingleton.getClassSingleton().getStringResourceId("call_to")) + " " + ClientSingleton.getClassSingleton().getClientConnector().getTrunkName(mItem.getCallCalledNumber(), true);

				String[] fromTo = getITPhoneCallData();
				// String concatenation turns a null trunk name into the text "null", so that
				// substring or a missing number makes the label fall back to the names parsed from
				// the message content.
				if (nameFrom == null || nameFrom.contains("null"))
					nameFrom = fromTo[0];
				if (nameTo == null || nameTo.contains("null"))
					nameTo = fromTo[1];

				// An explicit subject wins. Without one, right-side rows show the cause text from
				// code and status, unless it is null or equals the "to" label, and every other
				// case hides the subject row.
				if (subject == null || subject.isEmpty()) {
					if (isRightSide && mItem.getCallCauseDescription() != null && !mItem.getCallCauseDescription().isEmpty()) {
						String description = JsonMessageParser.getCauseDescription(mItem.getCallCauseCode(), mItem.getStatus());
						if (description != null && !description.equals(nameTo)) {
							tvSubject.setText(description);
							if (llSubject.getVisibility() == View.GONE)
								llSubject.setVisibility(View.VISIBLE);
						} else {
							if (llSubject.getVisibility() == View.VISIBLE)
								llSubject.setVisibility(View.GONE);
						}
					} else {
						if (llSubject.getVisibility() == View.VISIBLE)
							llSubject.setVisibility(View.GONE);
					}
				} else {
					tvSubject.setText(subject);
					if (llSubject.getVisibility() == View.GONE)
						llSubject.setVisibility(View.VISIBLE);
				}

				// Left-side rows get the incoming arrow, with the hidden-style background for
				// zero-duration calls whose cause code is not 26. Right-side rows get the
				// missed-outgoing arrow when duration is 0, otherwise the outgoing arrow.
				if(!isRightSide) {
					MobileApplication.setSvgToView(ivCallResult, ClientSingleton.getClassSingleton().getRawResourceId(ClientSingleton.IS_DARK_THEME ? "arrow_incoming_night" : "arrow_incoming_call"));
					if(duration == 0 && mItem.getCallCauseCode() != 26)
						llBackground.setBackgroundResource(R.drawable.chatsendhidden);
					else
						llBackground.setBackgroundResource(R.drawable.chatsender);
				} else {
					MobileApplication.setSvgToView(ivCallResult, (duration == 0) ? ClientSingleton.getClassSingleton().getRawResourceId("arrow_missed_out_call") : ClientSingleton.getClassSingleton().getRawResourceId(ClientSingleton.IS_DARK_THEME ? "arrow_outgoing_night" : "arrow_outgoing_call"));
					llBackground.setBackgroundResource(R.drawable.chatreceiver);
				}
				// Only status 5 recolours the labels: item_title for zero duration, item_subject
				// otherwise, applied the same way to both views.
				if (mItem.getStatus() == 5) {
					tvCallFrom.setTextColor(ContextCompat.getColor(ClientSingleton.getApplicationContext(), (duration == 0) ? R.color.item_title : R.color.item_subject));
					tvMessageTime.setTextColor(ContextCompat.getColor(ClientSingleton.getApplicationContext(), (duration != 0) ? R.color.item_subject : R.color.item_title));
				}

				tvCallFrom.setText(nameFrom);
				tvCallTo.setText(nameTo);
			} else {
				llBackground.setBackgroundResource(R.drawable.chatsender);
				// setText with an int treats it as a string resource id, so these show the
				// localized conference and duration texts.
				tvCallFrom.setText(ClientSingleton.getClassSingleton().getStringResourceId("call_conference"));
				tvCallTo.setText(ClientSingleton.getClassSingleton().getStringResourceId("call_duration"));
			}

			if (duration > 0) {
				// Duration is in seconds and is scaled to milliseconds for formatting; for
				// example, 75 becomes 75000. A zero conference call shows " (0:0)", and other zero
				// calls show nothing.
				tvCallTime.setText(" (" + ClientSingleton.getLifeTimeString((duration * 1000L)) + ")");
			} else
				tvCallTime.setText(("Conference".equals(fromParty)) ? " (0:0)" : "");

		} catch (Exception e) {
			// Failures while building the labels are only logged, so the star and recording icon
			// below are still updated.
			e.printStackTrace();
		}
		// Bit 0 of the item code drives the star marker.
		if ((mItem.getCode() & 1) == 1) {
			if (ivSelected.getVisibility() == View.GONE)
				ivSelected.setVisibility(View.VISIBLE);

		} else {
			if (ivSelected.getVisibility() == View.VISIBLE)
				ivSelected.setVisibility(View.GONE);
		}

		if ("Conference".equals(mItem.getCallCallerNumber()))
			llCallRecord.setVisibility(View.GONE);
		else {
			// The recording icon appears only when the content holds a file tag and the parsed
			// file name is non-empty.
			String file = JsonMessageParser.hasTag(mItem.getContent(), "file\":\"") ? JsonMessageParser.getJsonFile(mItem.getContent()) : null;
			MobileApplication.setSvgToView(ivCallRecord, ClientSingleton.getClassSingleton().getRawResourceId("call_recording"));
			llCallRecord.setVisibility((file == null || file.length() == 0) ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Returns {from, to} labels built from the message content. The extension comes from the first
	 * element of the parsed pair, "Unknown" or "0" become the localized unknown-number text, and a
	 * value starting with "**" has every "**" turned into "*", so "**123" becomes "*123".
	 */
	private String[] getITPhoneCallData() throws JSONException {
		String extent;
		Pair extenNameTimePair = JsonMessageParser.getMessageString(mItem.getContent(), mItem.getStatus(), false);
		if("Unknown".equals(extenNameTimePair.first) || "0".equals(extenNameTimePair.first))
			extent = ClientSingleton.getApplicationContext().getString(ClientSingleton.getClassSingleton().getStringResourceId("unknown_number"));
		else
			extent = ((String) extenNameTimePair.first).startsWith("**") ? ((String) extenNameTimePair.first).replace("**", "*") : (String) extenNameTimePair.first;

		StringBuilder toStringBuilder = new StringBuilder(MobileApplication.getApplicationResources().getString(ClientSingleton.getClassSingleton().getStringResourceId("call_to"))).append(" ");
		StringBuilder fromStringBuilder = new StringBuilder(MobileApplication.getApplicationResources().getString(ClientSingleton.getClassSingleton().getStringResourceId("call_through"))).append(" ");
		String caller = JsonMessageParser.getCallerCalled(mItem.getContent(), mItem.getStatus());
		// On the left side, a blank caller or one equal to the own user id becomes "call_to_me_".
		// For "100$200" the from label ends in "100" and the to label is "call_to" plus the
		// caller, while without '$' the to label is the bare caller.
		if (!isRightSide) {
			caller = ((caller == null) || (caller.trim().isEmpty()) || caller.trim().equals(ClientSingleton.getClassSingleton().getClientConnector().getUserId())) ? MobileApplication.getApplicationResources().getString(ClientSingleton.getClassSingleton().getStringResourceId("call_to_me_")) : caller;
			if (extent.contains("$")) {
				extent = extent.substring(0, extent.indexOf("$"));
			} else
				toStringBuilder.delete(0, toStringBuilder.length());

			fromStringBuilder.append(extent);
			toStringBuilder.append(caller);
		} else {
			// On the right side, the caller goes into the from label. For "100$200" the to label
			// is "call_to 200", and without '$' it is the bare extension.
			caller = ((caller == null) || (caller.trim().isEmpty())|| caller.trim().equals(ClientSingleton.getClassSingleton().getClientConnector().getUserId())) ? MobileApplication.getApplicationResources().getString(ClientSingleton.getClassSingleton().getStringResourceId("call_to_me")) : caller;

			fromStringBuilder.append(caller);

			if (extent.contains("$")) {
				extent.substring(0, extent.indexOf("$"));
				extent = extent.substring(extent.indexOf("$")+1);

			} else
				toStringBuilder.delete(0, toStringBuilder.length());

			toStringBuilder.append(extent);
		}
		return new String[]{fromStringBuilder.toString(), toStringBuilder.toString()};
	}


	/**
	 * Hands the current item to the adapter to show the call details.
	 */
	private void onClick(View view) {
		chatListViewAdapter.showCallDetails(mItem);
	}

	/**
	 * Start and progress events need no handling here; only the end of a transfer acts.
	 */
	@Override
	public void transferStarted(FileInfo fileInfo) {
	}

	@Override
	public void transferProgress(FileInfo fileInfo) {
	}

	@Override
	public void transferEnded(FileInfo fileInfo) {
		// The dialog is closed first so the spinner goes away even if opening the file fails.
		// Removing the listener stops further callbacks for this transfer.
		closeWaitDialog();
		fileInfo.removeTransfrerListener(this);
		try {
			// The local file is resolved through the client connector, and any failure to resolve
			// or open it is only logged.
			File file = ClientSingleton.getClassSingleton().getClientConnector().getFile(fileInfo);
			FileUtils.openFile(chatListViewAdapter.getContext(), file);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initWaitDialog() {
		// Builds a spinner dialog titled with the application name and the localized wait text,
		// and shows it at once.
		waitDialog = new ProgressDialog(chatListViewAdapter.getContext(), R.style.AppCompatAlertDialogStyle);
		waitDialog.setTitle(ClientSingleton.APPLICATION_NAME);
		waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		waitDialog.setMessage(chatListViewAdapter.getContext().getString(ClientSingleton.getClassSingleton().getStringResourceId("wait_loadfile")));
		waitDialog.show();
	}

	private void closeWaitDialog() {
		// The null check makes repeated calls do nothing once the dialog has been dismissed.
		if (waitDialog != null) {
			waitDialog.dismiss();
			waitDialog = null;
		}
	}

}
