package smile.ringotel.it.settings_new;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import smile.AppTestSupport;
import smile.TabsTestSupport;
import smile.android.api.mainclasses.ClientSingleton;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

/**
 * The permissions page: the camera row asks the system for the permission; once the user allows
 * it, the row shows the check mark.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

	private static Bitmap shown(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	@Test
	public void cameraAllowedShowsCheckMark() throws Exception {
		AppTestSupport.signedIn("alice");
		SettingsActivityNew settings = SettingsTestSupport.open(SettingsActivityNew.PERMISSIONS_FRAGMENT);
		ImageView camera = settings.findViewById(R.id.ivCamera);
		Bitmap done = MobileApplication.getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("nav_done"));
		assertNotSame(done, shown(camera)); // the app's image cache hands out one bitmap an image

		TabsTestSupport.press(settings.findViewById(R.id.llCamera));
		ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
		assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
		// the user allows it in the system's dialog
		shadowOf(settings.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		settings.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		assertSame(done, shown(camera));
	}
}
