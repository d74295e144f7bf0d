/*
 * Main-looper handler singleton that refreshes an ActiveLineBase when a SET_LINE_INFO message
 * arrives. The view is supplied through the chainable setActiveLineBase; until then, messages are
 * logged and ignored. On SET_LINE_INFO it reads the client's active line and calls onCall only
 * when that line's state is 2, and other codes are only logged.
 */
package smile.android.api.audio.call.layouts;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.LineInfo;

public class PushLineInfoHandler extends Handler {

    private static PushLineInfoHandler singleton;

    private ActiveLineBase activeLineBase;

    public  PushLineInfoHandler setActiveLineBase(ActiveLineBase activeLineBase){
        this.activeLineBase = activeLineBase;
        return this;
    }


    /**
     * Synchronized lazy creation, so concurrent first calls get the same instance.
     */
    public static synchronized  PushLineInfoHandler getInstance(){

        if (singleton == null) {
            singleton = new PushLineInfoHandler();
        }
        return singleton;

    }
    private PushLineInfoHandler() {
        // Bound to the main looper, so handleMessage runs on the UI thread, where the line view
        // may be changed.
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        ClientSingleton.toLog(getClass().getSimpleName(),"SET_LINE_INFO handleMessage msg.arg1=" + msg.arg1);
        switch (msg.arg1) {
            case CallLayoutNew.SET_LINE_INFO:
                if (activeLineBase != null) {
                    LineInfo li = ClientSingleton.getClassSingleton().getActiveLine();
                    ClientSingleton.toLog(getClass().getSimpleName(),
                            "SET_LINE_INFO ClientSingleton.getClassSingleton().getActiveLine()=" + li);
                    if (li != null) {
                        ClientSingleton.toLog(getClass().getSimpleName(),
                                "SET_LINE_INFO getState()=" + li.getState());
                        if (li.getState() == 2) {
                            activeLineBase.onCall(li);
                        }
                    }
                }
                break;
        }
    }
}
