/*
 * Actions a call-history row can trigger for its SessionInfo (long press, avatar, message, audio
 * or video call, info), plus hiding the dialer.
 */
package smile.ringotel.it.fragments.fragment_call_history;

import smile.cti.client.SessionInfo;

public interface OnCallHistoryClick {
    void onListLongPressed(SessionInfo item);

    void onAvatarClick(SessionInfo item);

    void onSendSmsOrMessageClick(SessionInfo item);

    void onAudioCallClick(SessionInfo item);

    void onVideoCallClick(SessionInfo items);

    void onInfoClick(SessionInfo item);
    void onHideDialer();
}
