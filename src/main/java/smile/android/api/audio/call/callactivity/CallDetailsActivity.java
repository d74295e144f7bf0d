/*
 * Builds an alert dialog in code, with a subject spinner and a multi-line comment box, both filled
 * from the line's activity record. The constructor shows the record's own subject at once, then
 * calls loadSubjects. That method fetches the server's subject list on a background thread and
 * merges it, on the UI thread, into the list the spinner's adapter reads. OK calls save, which
 * copies the chosen subject and the comment back into the record and sends it to the server in the
 * background; Cancel only dismisses.
 */
package smile.android.api.audio.call.callactivity;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.TypedValue;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.client.Foreground;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.Activity;
import smile.cti.client.LineInfo;

/**
 * A dialog over the call screen for the activity record of a call: its subject, chosen from the
 * server's activity subjects, and a comment. Saving sends the record to the server.
 */
public class CallDetailsActivity extends AlertDialog {

    private final String TAG = getClass().getSimpleName();
    private final LineInfo lineInfo;
    private final Spinner spSubject;
    private final EditText etComment;
    /**
     * Backing list of subjectsAdapter: change it only on the UI thread and follow each change with
     * notifyDataSetChanged, as loadSubjects does.
     */
    private final List<String> subjects = new ArrayList<>();
    private final ArrayAdapter<String> subjectsAdapter;

    public CallDetailsActivity(LineInfo lineInfo) {
        // Uses the client's own activity as the dialog context, or the currently resumed activity
        // when that is null.
        this(ClientSingleton.getClassSingleton().getActivity() != null
                ? ClientSingleton.getClassSingleton().getActivity() : Foreground.currentResumedActivity, lineInfo);
    }

    public CallDetailsActivity(Context context, LineInfo lineInfo) {
        super(context);
        this.lineInfo = lineInfo;
        // lineInfo and its activity record must be non-null, since both are dereferenced here
        // without checks.
        Activity activity = lineInfo.getActivity();

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels for the screen density; the top padding is half of that and
        // the bottom padding is zero.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
        layout.setPadding(padding, padding / 2, padding, 0);

        spSubject = new Spinner(context);
        // A null or empty subject is left out, so until the server list arrives the spinner may
        // have no items at all.
        if (activity.getSubject() != null && !activity.getSubject().isEmpty()) {
            subjects.add(activity.getSubject());
        }
        subjectsAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, subjects);
        subjectsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spSubject.setAdapter(subjectsAdapter);
        layout.addView(spSubject, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        etComment = new EditText(context);
        etComment.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        etComment.setMinLines(3);
        if (activity.getComment() != null) {
            etComment.setText(activity.getComment());
        }
        layout.addView(etComment, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setTitle(lineInfo.toString());
        setView(layout);
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok), (dialog, which) -> save());
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (dialog, which) -> dismiss());

        // Called last, after the adapter is bound to the spinner, so the UI-thread merge can
        // notify it.
        loadSubjects(activity);
    }

    /**
     * The subjects come from the server, off the UI thread; the record's own subject stays chosen.
     */
    private void loadSubjects(Activity activity) {
        TimerExecutor.getInstance().start(() -> {
            List<String> list;
            try {
                // Category 0 holds subjects of calls with known contacts, 1 those with external numbers.
                list = ClientSingleton.getClassSingleton().getClientConnector().getActivitySubjects(lineInfo.isExternal() ? 1 : 0);
            } catch (Exception e) {
                ClientSingleton.toLog(TAG, "getActivitySubjects error: " + e);
                // On a failed or empty fetch the spinner keeps only the record's own subject, if
                // it had one.
                return;
            }
            if (list == null || list.isEmpty()) {
                return;
            }
            TimerExecutor.getInstance().runOnUiThread(() -> {
                String current = activity.getSubject();
                for (String subject : list) {
                    // Nulls and duplicates are skipped, so the record's subject, already first, is
                    // not listed twice: current "A" and server list [B, A] give [A, B].
                    if (subject != null && !subjects.contains(subject)) {
                        subjects.add(subject);
                    }
                }
                subjectsAdapter.notifyDataSetChanged();
                // Selects the record's subject by its index in the merged list; when the list
                // lacks it, the spinner keeps its current position.
                if (current != null && subjects.contains(current)) {
                    spSubject.setSelection(subjects.indexOf(current));
                }
            });
        });
    }

    private void save() {
        Activity activity = lineInfo.getActivity();
        // getSelectedItem is null when the spinner has no items, and then the record keeps its old
        // subject.
        Object subject = spSubject.getSelectedItem();
        if (subject != null) {
            activity.setSubject(subject.toString());
        }
        // The comment is always overwritten, with an empty string when the box is empty.
        activity.setComment(etComment.getText().toString());
        ClientSingleton.toLog(TAG, "save " + activity);
        // The record is already changed locally before the background send. A failed update is
        // only logged, and the dialog closes without waiting for the send.
        TimerExecutor.getInstance().start(() -> {
            try {
                ClientSingleton.getClassSingleton().getClientConnector().updateActivity(activity);
            } catch (Exception e) {
                ClientSingleton.toLog(TAG, "updateActivity error: " + e);
            }
        });
        dismiss();
    }
}
