package smile.android.api.activity;

/**
 * Actions on the phone book run once its permissions are granted.
 */
public interface PermissionExtRequestCallback {

    void loadContactBook();

    void addExternalContact();

    void makeExternalCall();
}
