package smile.ringotel.it;

import smile.android.api.activity.PermissionRequestActivity;

/**
 * Base of the app's own editing screens (group chats, contact groups, speed dial). The permission
 * dialogs, the media picker and the status bar colour all come from PermissionRequestActivity.
 */
public class BaseActivity extends PermissionRequestActivity {
}
