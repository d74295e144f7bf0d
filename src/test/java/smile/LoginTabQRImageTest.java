/*
 * Checks sign-in from a QR code image. qrImage writes a JSON account (domain, username, password)
 * as a QR code into a PNG in the app's cache. The test long-presses the tab's QR reader button and
 * answers the activity it started for a result with that file's URI. It then waits until the
 * client is registered and the main screen's progress bar is gone, and checks that the connector's
 * user id is the username from the code.
 */
package smile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.io.File;
import java.io.FileOutputStream;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import smile.android.api.mainclasses.ClientSingleton;
import smile.ringotel.it.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginTabQRImageTest {
    @Test
    public void qrCodeImageSignsIn() throws Exception {
        LoginTab tab = new LoginTab();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        String account = new JSONObject().put("domain", AppTestSupport.address()).put("username", "carol")
                .put("password", "carol-pass").toString();
        File png = qrImage(account);

        // a long press on the QR button opens the picker; the host hands back the chosen image
        View qr = tab.page.getView().findViewById(R.id.ivDQRReader);
        assertTrue(TabsTestSupport.seen(qr));
        qr.performLongClick();
        AppTestSupport.idle();
        // Robolectric only records started activities. The test takes the recorded picker intent
        // and delivers RESULT_OK with the file URI to the main activity itself.
        ShadowActivity.IntentForResult pick = shadowOf(tab.main).getNextStartedActivityForResult();
        shadowOf(tab.main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));

        ScreenWait.until("signed in", () -> ClientSingleton.getClassSingleton().isRegisterred());
        ScreenWait.until("the main screen", () -> tab.main.findViewById(R.id.mainProgressBar) == null);
        // "carol" exists only inside the QR code, so a match shows the decoded credentials were
        // the ones used.
        assertEquals("carol", ClientSingleton.getClassSingleton().getClientConnector().getUserId());
    }

    private static File qrImage(String text) throws Exception {
        // The BitMatrix is 400x400; each true module becomes a black pixel and each false one a
        // white pixel.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        Bitmap bmp = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++)
                bmp.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
        // The file name is fixed, so each call overwrites the previous image.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "account-qr.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }
}
