/*
 * Writes a 64×48 blue PNG to the app's cache directory and registers it as the avatar of the
 * contact "Bob Baker" through the client connector. Once the connector returns that avatar, the
 * test opens the avatar viewer with the contact's name and id as intent extras. It then checks
 * that the viewer shows the name and an image whose width matches the written bitmap.
 */
package smile.ringotel.it.fragments.fragment_contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import smile.TabsTestSupport;
import smile.android.api.util.images.imageview.AvatarViewActivity;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.R;

@RunWith(RobolectricTestRunner.class)
public class AvatarViewTest {

	/** The picture alice gave Bob's card opens in the viewer. */
	@Test
	public void viewAvatar() throws Exception {
		ContactScreens.alice();
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bob.png");
		Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.BLUE);
		// try-with-resources closes the stream, so the PNG is fully written before the connector
		// is handed the file.
		try (FileOutputStream out = new FileOutputStream(picture)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ContactInfo bob = ContactScreens.named("Bob Baker");
		ContactScreens.connector().setAvatar(bob, picture);
		ContactScreens.connector().setContactInfo(bob, true);
		// The viewer is built only after the connector returns an avatar for the contact, so the
		// image check does not run against an empty store.
		ContactScreens.until(() -> ContactScreens.connector().getAvatar(bob) != null);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AvatarViewActivity.class)
			.putExtra("name", "Bob Baker").putExtra("contactId", "bob");
		AvatarViewActivity viewer = Robolectric.buildActivity(AvatarViewActivity.class, intent).setup().get();
		assertTrue(ContactScreens.texts(viewer).contains("Bob Baker"));
		ImageView image = viewer.findViewById(R.id.ivViewer);
		ContactScreens.until(() -> image.getDrawable() != null);
		// 64 is the width passed to createBitmap above, which ties the shown drawable to the
		// written file.
		assertEquals(64, image.getDrawable().getIntrinsicWidth());
		assertTrue(TabsTestSupport.seen(image));
	}
}
