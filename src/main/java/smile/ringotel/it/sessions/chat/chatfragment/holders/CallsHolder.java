/*
 * Renders a call-log entry in a chat. bind() uses JsonMessageParser to turn the message content
 * into a masked phone number and a duration. isRightSide picks the direction, and from that come
 * the label, arrow icon, bubble background and duration text. A call-back button appears for calls
 * with zero duration, a star when bit 0 of the item's code is set, and a recording row when the
 * content has a non-empty "file". As a FileTransferListener, transferEnded closes any spinner
 * opened by initWaitDialog, unregisters the holder and opens the downloaded file.
 */
package smile.ringotel.it.sessions.chat.chatfragment.holders;

import android.app.ProgressDialog;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Pair;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import smile.MainActivity;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.parserutils.JsonMessageParser;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.chatfragment.ChatListViewAdapterR;

public class CallsHolder extends ViewHolder implements FileTransferListener {
    public final TextView tvCallType;
    public final TextView tvCallNumber;
    public final TextView tvCallTime;
    public final LinearLayout llSubject;
    public final TextView tvSubject;
    public final LinearLayout llShowDetails;
    public final LinearLayout llDesc;
    public final TextView tvMessageTime;
    public final MyImageView ivCallResult;
    public final MyImageView ivSelected;
    public final LinearLayout llBackground;
    private final ChatListViewAdapterR chatListViewAdapter;
    public final MyImageView ivDesc;
    public final View mView;
    public TextView tvShowDetails;
    private ProgressDialog waitDialog;
    public final LinearLayout llCallRecord;
    public final MyImageView ivCallRecord;

    public CallsHolder(View itemView, ChatListViewAdapterR chatListViewAdapter) {
        super(itemView, chatListViewAdapter);
        this.chatListViewAdapter = chatListViewAdapter;
        mView = itemView;

        tvCallType = (TextView) itemView.findViewById(R.id.tvCallType);
        tvCallNumber = (TextView) itemView.findViewById(R.id.tvCallNumber);
        tvCallTime = (TextView) itemView.findViewById(R.id.tvCallTime);
        tvSubject = (TextView) itemView.findViewById(R.id.tvSubject);
        llDesc = (LinearLayout) itemView.findViewById(R.id.llDesc);
        llSubject = (LinearLayout) itemView.findViewById(R.id.llSubject);
        llShowDetails = (LinearLayout) itemView.findViewById(R.id.llShowDetails);
        // These two rows are hidden once at construction, and bind() never shows them again.
        llShowDetails.setVisibility(View.GONE);
        llSubject.setVisibility(View.GONE);
        tvMessageTime = (TextView) itemView.findViewById(R.id.tvMessageTime);
        ivCallResult = (MyImageView) itemView.findViewById(R.id.ivCallResult);
        ivSelected = (MyImageView) itemView.findViewById(R.id.ivSelected);
        ivDesc = (MyImageView) itemView.findViewById(R.id.ivDesc);
        llBackground = (LinearLayout) itemView.findViewById(R.id.llBackground);
        llCallRecord = (LinearLayout) itemView.findViewById(R.id.llCallRecord);
        ivCallRecord = (MyImageView) itemView.findViewById(R.id.ivCallRecord);
    }

    @Override
    public void bind() {
        MobileApplication.setSvgToView(ivSelected, ClientSingleton.getClassSingleton().getRawResourceId("star_yellow"));
        MobileApplication.setSvgToView(ivDesc, ClientSingleton.getClassSingleton().getRawResourceId("ic_callback"));
        try {
            tvMessageTime.setText(ClientSingleton.getClassSingleton().getTimeLabel(ClientSingleton.getClassSingleton().getClientConnector().getLocalTime(mItem.getTime())));
        } catch (Exception e) {

        }

        try {
            // first is the masked phone string and second is the duration. getLifeTimeString later
            // receives duration*1000L, so the duration is treated as seconds.
            Pair phoneAndDuration = JsonMessageParser.getMessageString(mItem.getContent(), mItem.getStatus(), false);
            String maskedPhone = (String) phoneAndDuration.first;
            int duration = (Integer) phoneAndDuration.second;

            // a call-back button is offered only for calls that were not connected
            if (duration == 0
                    && this.chatListViewAdapter.getSessionInfo().canMakeCall()) {
                if (llDesc.getVisibility() == View.GONE)
                    llDesc.setVisibility(View.VISIBLE);
                // The conditions are checked again at tap time. Session status 2 or 3, a group
                // session, or a session that can no longer make calls all make the tap do nothing.
                ivDesc.setOnClickListener((v) -> {
                    SessionInfo sessionInfo = this.chatListViewAdapter.getContext().getSessionInfo();
                    if (sessionInfo.getStatus() == 3
                            || sessionInfo.getStatus() == 2
                            || sessionInfo.isGroup()
                            || !this.chatListViewAdapter.getSessionInfo().canMakeCall())
                        return;
                    this.chatListViewAdapter.getContext().makeAction(MainActivity.ACTION_MAKE_AUDIO_CALL);
                });
            } else {
                if (llDesc.getVisibility() == View.VISIBLE)
                    llDesc.setVisibility(View.GONE);
                // Clearing the listener stops a recycled row from keeping a call-back action it no
                // longer shows.
                ivDesc.setOnClickListener(null);
            }
            String callType;
            // The left side uses the incoming arrow. A duration of 0 picks label session_message3
            // with the hidden-style bubble; any other duration picks session_message1 with the
            // sender bubble.
            if (!this.isRightSide) {
                int label;
                if (duration == 0) {
                    label = ClientSingleton.getClassSingleton().getStringResourceId("session_message3");
                    llBackground.setBackgroundResource(R.drawable.chatsendhidden);
                } else {
                    label = ClientSingleton.getClassSingleton().getStringResourceId("session_message1");
                    llBackground.setBackgroundResource(R.drawable.chatsender);
                }
                MobileApplication.setSvgToView(this.ivCallResult, ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("arrow_incoming_night") : ClientSingleton.getClassSingleton().getRawResourceId("arrow_incoming_call"));
                callType = MobileApplication.getApplicationResources().getString(label);
                String callTimeString = "";
                if (duration > 0)
                    callTimeString = duration == 0 ? "" : " (" + ClientSingleton.getLifeTimeString(duration * 1000L) + ")";
                this.tvCallTime.setText(callTimeString);
            } else {
                int label = ClientSingleton.getClassSingleton().getStringResourceId("session_message2");
                // A duration of 0 always gets the missed-out arrow, whatever the theme; only
                // connected outgoing calls follow the dark theme.
                MobileApplication.setSvgToView(this.ivCallResult, duration == 0 ? ClientSingleton.getClassSingleton().getRawResourceId("arrow_missed_out_call") : ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("arrow_outgoing_night") : ClientSingleton.getClassSingleton().getRawResourceId("arrow_outgoing_call"));
                llBackground.setBackgroundResource(R.drawable.chatreceiver);
                callType = MobileApplication.getApplicationResources().getString(label);
                String callTimeString = duration == 0 ? "" : " (" + ClientSingleton.getLifeTimeString(duration * 1000L) + ")";
                this.tvCallTime.setText(callTimeString);
            }
            tvCallType.setText(callType);
            // replace changes every occurrence, not only the leading one: "**12**3" becomes
            // "*12*3".
            if (maskedPhone.startsWith("**")) {
                maskedPhone = maskedPhone.replace("**", "*");
            }
            // "Unknown" and "0" become the localized unknown_number text, and a GSM channel then
            // replaces any value with "GSM".
            maskedPhone = "Unknown".equals(maskedPhone) || "0".equals(maskedPhone) ? ClientSingleton.getApplicationContext().getString(ClientSingleton.getClassSingleton().getStringResourceId("unknown_number")) : maskedPhone;
            maskedPhone = "GSM".equals(mItem.getCallChannel()) ? "GSM" : maskedPhone;
            tvCallNumber.setText(maskedPhone);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // lowest bit of the code marks the message as starred
        int code = mItem.getCode();
        // For example, a code of 3 shows the star and a code of 2 hides it.
        if ((code & 1) == 1) {
            if (ivSelected.getVisibility() == View.GONE) {
                ivSelected.setVisibility(View.VISIBLE);
            }
        } else {
            if (ivSelected.getVisibility() == View.VISIBLE) {
                ivSelected.setVisibility(View.GONE);
            }
        }
        String file = null;
        try {
            // The content is parsed a second time, only to look for the recording's "file" key.
            JSONObject jsonObject = new JSONObject(mItem.getContent());
            if (jsonObject.has("file")) {
                file = jsonObject.getString("file");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MobileApplication.setSvgToView(ivCallRecord, ClientSingleton.getClassSingleton().getRawResourceId("call_recording"));
        // An empty "file" value hides the row, just like a missing key does.
        llCallRecord.setVisibility(file != null && file.length() != 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows a blocking spinner while a file loads. transferEnded() dismisses it.
     */
    private void initWaitDialog() {
        this.waitDialog = new ProgressDialog(this.chatListViewAdapter.getContext(), R.style.AppCompatAlertDialogStyle);
        this.waitDialog.setTitle(ClientSingleton.APPLICATION_NAME);
        this.waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        String message = this.chatListViewAdapter.getContext().getString(ClientSingleton.getClassSingleton().getStringResourceId("wait_loadfile"));
        this.waitDialog.setMessage(message);
        this.waitDialog.show();
    }

    /**
     * The null check lets this be called again after the dialog is gone.
     */
    private void closeWaitDialog() {
        if (this.waitDialog != null) {
            this.waitDialog.dismiss();
            this.waitDialog = null;
        }
    }

    @Override
    public void transferStarted(FileInfo fileInfo) {

    }

    @Override
    public void transferProgress(FileInfo fileInfo) {

    }

    @Override
    public void transferEnded(FileInfo fileInfo) {
        closeWaitDialog();
        // Unregistering stops later transfer callbacks for this file from reaching the holder.
        fileInfo.removeTransfrerListener(this);

        try {
            // Failures while fetching or opening the file are only printed, and the dialog is
            // already closed by this point.
            File file = ClientSingleton.getClassSingleton().getClientConnector().getFile(fileInfo);
            FileUtils.openFile(this.chatListViewAdapter.getContext(), file);
        } catch (Exception e) {
           e.printStackTrace();
        }
    }

    /**
     * Logs the bound item at error level, then asks the adapter to show that call's details.
     */
    private void onClick(View v) {
        Log.e(this.getClass().getSimpleName(), "onClick=" + mItem);
        this.chatListViewAdapter.showCallDetails(mItem);
    }
}
