package smile.android.api.activity;

/**
 * Told when the camera permission has been granted.
 */
public interface PermissionCameraCallback {

    void permissionGranted();
}
