package smile.android.api.audio.call.phonecallnative;

/**
 * Actions on the native (GSM) call for the app's call handling.
 */
public final class PhoneCallWorker {

    private PhoneCallWorker() {
    }

    /**
     * A native call is ringing.
     */
    public static boolean isHasIncomingCall() {
        return PhoneCallManager.getInstance().hasIncomingGSMCall();
    }

    /**
     * Ends the native call that is known to run beside an app line.
     *
     * @return true when an attempt to end it was made
     */
    public static boolean dropGSMCall() {
        return smile.android.api.audio.call.connectionservice.PhoneCallReceiver.dropGSMCall();
    }
}
