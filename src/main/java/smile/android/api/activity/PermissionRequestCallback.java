package smile.android.api.activity;

/**
 * Actions a screen runs once the permissions PermissionRequestActivity asked for are granted.
 */
public interface PermissionRequestCallback {

    void getMobileCallLog();

    /**
     * @param param a Boolean, a ContactInfo or a SessionInfo, as the screen passed it
     */
    void makeAudioCall(Object param);

    void makeVideoCall(Object param);

    void openFileChooser();

    void openCamera();

    void openGallery();

    void sendLocation();

    void openMessageRecorder();

    void makeCall(String number);

    void sendSms(String number);
}
