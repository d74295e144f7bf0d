/*
 * Drives the login tab's QR scanner under Robolectric. A back camera is registered and the camera
 * permission granted before the scanner is picked from the QR button's menu. The preview surface
 * is brought up by calling its holder callbacks directly, and the private CameraSource and Camera
 * are reached by reflection to wait for the preview. A built NV21 frame with a QR code of a JSON
 * account (server, dave, dave-pass) is then fed to the preview callback. The test waits until the
 * client is registered as dave.
 */
package smile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.hardware.Camera;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.lang.reflect.Field;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.menu.MenuItemValue;
import smile.ringotel.it.R;
import smile.ringotel.it.registration.ringophone.qr_reader.utils.camera.CameraSource;

/** The QR button's scanner: the back camera's preview frame shows an account's QR code, which signs in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTabQRCameraTest {
    @Test
    public void qrCodeSeenByTheCameraSignsIn() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers camera id 0 as facing back, so a lookup for a back camera finds one.
        ShadowCamera.addCameraInfo(0, back);
        LoginTab tab = new LoginTab();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        // the QR button's menu: the scanner
        TabsTestSupport.press(tab.page.getView().findViewById(R.id.ivDQRReader));
        AppTestSupport.idle();
        // Searches the menu dialog's view tree for the entry tagged "qr_code_scanner" and presses
        // it.
        TabsTestSupport.press(scanner(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        View reader = tab.page.getView().findViewById(R.id.llQRReader);
        ScreenWait.until("the QR reader", reader::isShown);
        // Dispatches a global layout by hand, which runs any listener waiting for the reader's
        // layout.
        reader.getViewTreeObserver().dispatchOnGlobalLayout();
        // the system brings up the preview's surface; the camera starts on it
        SurfaceView surface = (SurfaceView) ((ViewGroup) tab.page.getView().findViewById(R.id.rtCameraView)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Iterates over a copy of the callbacks, so a callback that adds or removes callbacks does
        // not disturb the loop.
        for (SurfaceHolder.Callback c : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0]))
            c.surfaceCreated(holder);
        CameraSource source = (CameraSource) field(tab.page, "mQRCameraSource");
        Camera camera = (Camera) field(source, "camera");
        ScreenWait.until("the camera previewing", () -> shadowOf(camera).isPreviewing());

        // the camera hands in a frame with the account's QR code in it
        String account = new JSONObject().put("domain", AppTestSupport.address()).put("username", "dave")
                .put("password", "dave-pass").toString();
        // The frame is built at the camera's preview size, so the buffer length matches what the
        // scanner expects.
        shadowOf(camera).invokePreviewCallback(frame(account, source.getPreviewSize()));

        // Sign-in runs in the background, so this polls until the client reports it is registered.
        ScreenWait.until("signed in", () -> ClientSingleton.getClassSingleton().isRegisterred());
        assertEquals("dave", ClientSingleton.getClassSingleton().getClientConnector().getUserId());
    }

    /** An NV21 frame of the preview's size: the code's black and white in the luminance, grey chroma. */
    private static byte[] frame(String text, Size size) throws Exception {
        // The code is a square as large as the shorter side. For example, a 640x480 preview gives
        // a 480x480 code in the top-left corner.
        int w = size.getWidth(), h = size.getHeight(), side = Math.min(w, h);
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // An NV21 frame holds w*h luminance bytes followed by w*h/2 interleaved chroma bytes. For
        // 640x480 that is 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[w * h * 3 / 2];
        // 128 is neutral chroma, so the image is grey-scale. Every luminance byte is overwritten
        // below.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                nv21[y * w + x] = (byte) (x < m.getWidth() && y < m.getHeight() && m.get(x, y) ? 0 : 255);
        return nv21;
    }

    private static View scanner(View view) {
        // Matches a view whose tag is a MenuItemValue with the id "qr_code_scanner".
        if (view.getTag() instanceof MenuItemValue && "qr_code_scanner".equals(((MenuItemValue) view.getTag()).getId()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Searches depth first and returns the first match.
                View found = scanner(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        // Returns null when no view in this subtree matches.
        return null;
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only in the object's own class. A field declared in a superclass
        // throws NoSuchFieldException here.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
