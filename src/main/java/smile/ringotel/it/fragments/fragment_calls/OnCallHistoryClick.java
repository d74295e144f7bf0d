package smile.ringotel.it.fragments.fragment_calls;

import smile.cti.client.SessionInfo;

/**
 * Host of a calls list (the call history tab and the dial pad's list): the row actions of the
 * older call history list plus what the current rows and adapters ask of their host.
 */
public interface OnCallHistoryClick extends smile.ringotel.it.fragments.fragment_call_history.OnCallHistoryClick {

    void openChatWithSessionInfo(SessionInfo sessionInfo);

    void onCallLongClick(SessionInfo sessionInfo);

    /**
     * True while the list shows the results of a search, in the compact row form.
     */
    boolean isCompactSearchViewMode();

    String getInputTextFromSearchEditText();

    void setProgressBarVisibility(int visibility);

    void checkedHolders();

    void smoothScrollToPosition(int position);
}
