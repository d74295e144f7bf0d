/*
 * Lists the recorded messages of calls held with one contact, each shown as a call-type label with
 * a duration, an arrow icon and a timestamp. The constructor hands makeList to a background pool.
 * makeList scans all calls from the client connector, keeps one-party sessions whose party matches
 * the contact's user id, and gathers the messages of the matching live sessions. It posts them to
 * the UI thread, where they are appended and the view refreshed. Each ViewHolder reads the call
 * status and a JSON duration from its message and formats them with the adapter's shared
 * formatters and Calendar.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.android.api.util.threadpool.eventexecutor.EventThreadPoolManager;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.R;

public class CallHistoryAdapter extends RecyclerView.Adapter<CallHistoryAdapter.ViewHolder> {

    /**
     * Shared static formatter for the call timestamp; SimpleDateFormat keeps internal state, and
     * here it is used only from bind on the main thread.
     */
    private static final SimpleDateFormat CALL_TIME_FORMAT = new SimpleDateFormat( "HH:mm dd/MM/yy" );
    private final List<MessageInfo> mValues = new ArrayList<>();
    /**
     * Formats a duration offset from midnight as minutes and seconds; only the minute of the hour
     * is shown, so durations of an hour or more wrap.
     */
    private final SimpleDateFormat DURATION_FORMAT = new SimpleDateFormat( "mm:ss" );
    /**
     * Reused by getLifeTimeString, which overwrites its time fields on every call, so calls must
     * stay on one thread.
     */
    private final Calendar calendar = Calendar.getInstance();

    /**
     * The list starts empty and fills asynchronously; any exception from makeList is printed and
     * leaves it empty.
     */
    public CallHistoryAdapter(ContactInfo contactInfo) {
        EventThreadPoolManager.getInstance().execute(() -> {
            try {
                makeList(contactInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

    }

    private void makeList(ContactInfo contactInfo) throws Exception {
        List<SessionInfo> sessionList = ClientSingleton.getClassSingleton().getClientConnector().getCalls("");
        final List<MessageInfo> loaded = new ArrayList<>();
        for (int i = 0; i < sessionList.size(); i++) {
            SessionInfo sessionInfo = sessionList.get(i);
            // Only sessions with exactly one party count, and that party must carry the contact's
            // user id; sessions with more parties are skipped.
            if (sessionInfo.getParties().size() == 1 && ClientSingleton.getClassSingleton().getUserID(contactInfo).equals(sessionInfo.getParties().get(0).getUserID())) {
                // Messages come from the live session looked up by id, not from the listed
                // SessionInfo; a session with no live counterpart contributes nothing.
                final SessionInfo existSession = ClientSingleton.getClassSingleton().getExistSession(sessionInfo.getSessionId());
                if (existSession != null) loaded.addAll(existSession.getMessages());
            }
        }
        // addAll without clear, so the adapter is filled once per construction; posting keeps the
        // list change on the UI thread.
        TimerExecutor.getInstance().runOnUiThread(() -> {
            mValues.addAll(loaded);
            this.notifyDataSetChanged();
        });
    }

    @Override

    @NonNull

    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.profile_call_data_item, parent, false);
        return new ViewHolder(view);
    }

    @Override

    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MessageInfo msg = getItem(position);
        if (msg != null)
            holder.bind(msg);
    }

    public MessageInfo getItem(int pos) {
        return mValues.get(pos);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvCallType;
        private final TextView tvCallTime;
        private final MyImageView ivCallType;

        public ViewHolder(View view) {
            super(view);
            tvCallType = view.findViewById(R.id.tvCallType);
            tvCallTime = view.findViewById(R.id.tvCallTime);
            ivCallType = view.findViewById(R.id.ivCallType);
        }

        /**
         * Sets all three views on every call, so a recycled holder never shows a previous
         * message's data; the raw content is logged at error level before parsing.
         */
        public void bind(final MessageInfo messageInfo) {

            Log.e(this.getClass().getSimpleName(), "messageInfo.getContent()=" + messageInfo.getContent());
            int duration = 0;
            try {
                // Duration comes from the JSON content's "duration" field, read as a string. A
                // missing field or unparsable JSON leaves it at 0, which sends the message to the
                // missed branches below.
                final JSONObject jsonObject = new JSONObject(messageInfo.getContent());
                if (jsonObject.has("duration"))
                    duration = Integer.parseInt(jsonObject.getString("duration"));
            } catch (JSONException e) {
            }

            int status = messageInfo.getStatus();
            int rawResourceId;
            final String callerType;
            // Case selection: status 3 with duration 42 gives the outgoing arrow, the outgoing
            // label and "(00:42)". Status 6 with duration 0 gives the missed-outgoing arrow with
            // the outgoing label. Status 9 with duration 42 gives the incoming arrow. Status 12,
            // or any zero duration with a status other than 6, gives the missed arrow and label.
            if ((status != 12) && (duration != 0)) {
                if ((((status == 6) || (status == 0) || (status == 3)) || (status == 4))) {
                    if (!ClientSingleton.IS_DARK_THEME)
                        rawResourceId = ClientSingleton.getClassSingleton().getRawResourceId("arrow_outgoing_call");
                    else
                        rawResourceId = ClientSingleton.getClassSingleton().getRawResourceId("arrow_outgoing_night");
                    callerType = ClientSingleton.getApplicationContext().getString(ClientSingleton.getClassSingleton().getStringResourceId("outgoing"));
                } else if (status == 12) {
                    if (!ClientSingleton.IS_DARK_THEME)
                        rawResourceId = ClientSingleton.getClassSingleton().getRawResourceId("arrow_missed_call");
                    else
                        rawResourceId = ClientSingleton.getClassSingleton().getRawResourceId("arrow_missed_night");
                    callerType = ClientSingleton.getApplicationContext().getString(ClientSingleton.getClassSingleton().getStringResourceId("session_message3"));
                } else {
                    // The incoming arrow here, like the missed-outgoing one, has no dark-theme
                    // variant.
                    rawResourceId = ClientSingleton.getClassSingleton().getRawResourceId("arrow_incoming_call");
                    callerType = ClientSingleton.getApplicationContext().getString(ClientSingleton.getClassSingleton().getStringResourceId("incoming"));
                }
            } else if (status == 6) {
                rawResourceId = ClientSingleton.getClassSingleton().getRawResourceId("arrow_missed_out_call");
                callerType = ClientSingleton.getApplicationContext().getString(ClientSingleton.getClassSingleton().getStringResourceId("outgoing"));
            } else {
                if (!ClientSingleton.IS_DARK_THEME)
                    rawResourceId = ClientSingleton.getClassSingleton().getRawResourceId("arrow_missed_call");
                else
                    rawResourceId = ClientSingleton.getClassSingleton().getRawResourceId("arrow_missed_night");
                callerType = ClientSingleton.getApplicationContext().getString(ClientSingleton.getClassSingleton().getStringResourceId("session_message3"));
            }
            // Duration is in seconds and is scaled to milliseconds for getLifeTimeString; zero
            // shows no suffix.
            this.tvCallType.setText(callerType + (duration == 0 ? "" : " (" + getLifeTimeString(duration * 1000L) + ")"));
            ivCallType.setImageBitmap(
                    ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(rawResourceId));
            this.tvCallTime.setText(CALL_TIME_FORMAT.format(messageInfo.getTime()));
        }

        /**
         * Sets the shared Calendar to today's midnight and adds the duration, then formats minutes
         * and seconds. Milliseconds are not reset, but they stay below one second and cannot carry
         * into the seconds for whole-second durations. E.g. 3725 seconds gives 02:05 because the
         * hour is dropped.
         */
        private String getLifeTimeString(long lifeTimeMillis) {
            CallHistoryAdapter.this.calendar.set(Calendar.HOUR_OF_DAY, 0);
            CallHistoryAdapter.this.calendar.set(Calendar.MINUTE, 0);
            CallHistoryAdapter.this.calendar.set(Calendar.SECOND, 0);
            long timeMillis = CallHistoryAdapter.this.calendar.getTimeInMillis() + lifeTimeMillis;
            return DURATION_FORMAT.format(timeMillis);
        }
    }
}
