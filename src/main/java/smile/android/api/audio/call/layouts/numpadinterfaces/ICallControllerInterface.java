package smile.android.api.audio.call.layouts.numpadinterfaces;

import smile.cti.client.LineInfo;

/**
 * A call view that can show and hide the DTMF keypad (ToneKeypadFragment) and says which line the
 * keypad sends its digits on.
 */
public interface ICallControllerInterface {

    void showNumpad();

    void hideNumpad();

    LineInfo getActiveLineInfo();
}
