/*
 * Drives the new-contact editor through its take-photo menu and acts as the camera app by writing
 * a JPEG to the Uri in the capture intent. It recreates the activity and delivers the camera
 * result to the new instance. Then it fills in the name and note, saves, and reloads from the
 * server. Finally it checks the "About" detail and that the server holds a file keyed by "alice-"
 * plus the contact's global id whose bytes start as a JPEG.
 */
package smile.ringotel.it.fragments.fragment_contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import smile.AppTestSupport;
import smile.TabsTestSupport;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.RingoContactCreateEditorActivity;
import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ContactCreateTest {

	/**
	 * A new contact with a name, a note and a photo taken while the screen was recreated (the
	 * camera app open) is at the server after a reload, the photo as its avatar.
	 */
	@Test
	public void createContact() throws Exception {
		// CAMERA lets the editor start the capture intent; POST_NOTIFICATIONS is granted along
		// with it.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
		ContactScreens.alice();
		ActivityController<RingoContactCreateEditorActivity> controller = Robolectric.buildActivity(RingoContactCreateEditorActivity.class).setup();
		RingoContactCreateEditorActivity editor = controller.get();
		TabsTestSupport.press(editor.findViewById(R.id.fab));
		TabsTestSupport.press(ShadowDialog.getLatestDialog().findViewById(R.id.tvMenuTakePhoto));
		// The capture start is polled for rather than read right after the menu press.
		ContactScreens.until(() -> shadowOf(editor).peekNextStartedActivityForResult() != null);
		Intent camera = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

		// the camera app writes its photo to the Uri it was given, and the screen is recreated meanwhile
		Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		// EXTRA_OUTPUT is the Uri the editor gave the camera; for ACTION_IMAGE_CAPTURE the camera
		// app writes its photo there.
		try (OutputStream out = editor.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Recreating before the result arrives checks that the new instance can still use the
		// photo the old one asked for; the result goes only to the recreated screen.
		controller.recreate();
		RingoContactCreateEditorActivity recreated = controller.get();
		ImageView avatar = recreated.findViewById(R.id.ivProfileAvatar);
		// The drawable is kept from before the result, so the wait below detects the new one by
		// reference.
		Drawable before = avatar.getDrawable();
		shadowOf(recreated).receiveResult(camera, Activity.RESULT_OK, null);
		ContactScreens.until(() -> avatar.getDrawable() != before);
		assertTrue(avatar.isShown());

		((EditText) recreated.findViewById(R.id.etDisplayName)).setText("Nina Newman");
		((TextView) recreated.findViewById(R.id.etAbout)).setText("Met at the fair");
		TabsTestSupport.press(recreated.findViewById(R.id.tvSave));
		ContactScreens.until(recreated::isFinishing);

		ContactInfo nina = ContactScreens.reloaded("Nina Newman");
		assertNotNull(nina);
		assertEquals("Met at the fair", String.valueOf(nina.getCustomDetail("About").getValue()));
		// the photo is the new contact's avatar at the server (its reload does not list a contact's avatar)
		StandInServer server = AppTestSupport.server();
		// The upload can finish after the editor does, so the server's file is polled for under
		// the owner-and-global-id key.
		ContactScreens.until(() -> server.file("alice-" + nina.getGlobalId()) != null);
		byte[] jpeg = server.file("alice-" + nina.getGlobalId());
		// 0xFF 0xD8 is the JPEG start-of-image marker, matching the JPEG compression done above.
		assertTrue(jpeg.length > 2 && jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);
	}
}
