/*
 * Lists the parties of one conference line in a dialog; each party can be dropped from the
 * conference or opened in a chat. The party list is copied from the line once, at construction.
 * After each successful drop the party is removed from that copy and the list is redrawn. The
 * dialog closes when the last party is gone. A drop runs on a worker thread and its result is
 * applied on the UI thread.
 */
package smile.android.api.audio.call.removefromconference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.client.CallConstants;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;

/**
 * A dialog over the call screen that lists the parties of a conference line. A party can be
 * dropped from the conference, or a chat with it opened. It closes when no party is left.
 */
public class RemoveFromConferenceActivity extends AlertDialog implements OnInteractionListener {

    private final String TAG = getClass().getSimpleName();
    private final LineInfo lineInfo;
    /**
     * The dialog's own copy of the parties; each adapter gets a further copy, so removing from
     * this list never changes a list an adapter still shows.
     */
    private final List<ContactInfo> parties = new ArrayList<>();
    private final RecyclerView recyclerView;

    public RemoveFromConferenceActivity(LineInfo lineInfo) {
        // Prefers the current activity as the dialog's context and falls back to the application
        // context when there is none.
        this(ClientSingleton.getClassSingleton().getActivity() != null
                ? ClientSingleton.getClassSingleton().getActivity() : ClientSingleton.getApplicationContext(), lineInfo);
    }

    public RemoveFromConferenceActivity(Context context, LineInfo lineInfo) {
        super(context);
        this.lineInfo = lineInfo;
        // A null line or null contact list leaves the list empty; the dialog still opens.
        if (lineInfo != null && lineInfo.getContacts() != null) {
            parties.addAll(lineInfo.getContacts());
        }
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(new ContactsRecyclerViewAdapter(new ArrayList<>(parties), this));
        setTitle(lineInfo != null ? lineInfo.toString() : "");
        setView(recyclerView);
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (dialog, which) -> dismiss());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A touch outside the dialog closes it, like the cancel button.
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void onRemoveFromConference(ContactInfo contactInfo) {
        ClientSingleton.toLog(TAG, "onRemoveFromConference " + contactInfo);
        // The server call runs off the UI thread; when it throws, the error is logged and the list
        // is left unchanged.
        TimerExecutor.getInstance().start(() -> {
            try {
                ClientSingleton.getClassSingleton().getClientConnector().dropFromConference(contactInfo);
            } catch (Exception e) {
                ClientSingleton.toLog(TAG, "dropFromConference error: " + e.getMessage());
                return;
            }
            // The list and the views are changed only on the UI thread.
            TimerExecutor.getInstance().runOnUiThread(() -> {
                parties.remove(contactInfo);
                // Dropping the last party closes the dialog instead of showing an empty list.
                if (parties.isEmpty()) {
                    dismiss();
                } else {
                    // A new adapter over a fresh copy redraws the rows without the dropped party.
                    recyclerView.setAdapter(new ContactsRecyclerViewAdapter(new ArrayList<>(parties), this));
                }
            });
        });
    }

    /**
     * Opens the chat with the party; the call screen goes to the background.
     */
    @Override
    public void onOpenChat(ContactInfo contactInfo) {
        String userId = ClientSingleton.getClassSingleton().getUserID(contactInfo);
        // A party with no user id cannot have a chat, so the click does nothing.
        if (userId == null) {
            return;
        }
        Intent intent = new Intent(Constants.OPEN_SESSION);
        intent.putExtra("contactId", userId);
        intent.putExtra(Constants.IS_CREATE_SESSION, true);
        ClientSingleton.getApplicationContext().sendBroadcast(intent);
        // The call screen is hidden so the chat opened by the broadcast can be seen, then the
        // dialog closes.
        ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_HIDE_SCREEN, lineInfo);
        dismiss();
    }
}
