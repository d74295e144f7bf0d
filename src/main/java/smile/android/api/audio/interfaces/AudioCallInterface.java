package smile.android.api.audio.interfaces;

import smile.cti.client.LineInfo;

/**
 * A screen that shows calls; the media session tells it about the calls (see
 * MediaSessionHelper.notifyAudioCallInterface).
 */
public interface AudioCallInterface {

    void hasCall(LineInfo lineInfo);

    void connectCall(LineInfo lineInfo);

    void callOnHold(LineInfo lineInfo);

    void disconnectCall(LineInfo lineInfo);

    void showCallWindow();

    void hideCallWindow();

    void showVideoCallWindow(LineInfo lineInfo);

    void createSession(LineInfo lineInfo);

    void openProfile(LineInfo lineInfo);
}
