/*
 * Turns call recording on and off through the client's setRecordingState during a connected call
 * with bob, and waits for the line's recording flag to follow. Each time it checks that iv02 holds
 * the very bitmap the image cache returns for the matching record icon.
 */
package smile.android.api.audio.call;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static smile.android.api.audio.call.CallTestSupport.*;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smile.AppTestSupport;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.LineInfo;
import smile.ringotel.it.R;

@RunWith(RobolectricTestRunner.class)
public class RecordCallTest {
    @After
    public void tearDown() throws Exception {
        stop();
    }

    /**
     * Idles up to 30 times until the line's flag matches, then once more so the views can react.
     * It never fails by itself and leaves that to the assertions after it.
     */
    private static void await(LineInfo line, boolean recording) throws Exception {
        for (int i = 0; i < 30 && line.isRecording() != recording; i++) AppTestSupport.idle();
        AppTestSupport.idle();
    }

    /**
     * Returns the app image cache's bitmap for the raw resource. The icon checks use assertSame,
     * so they pass only if the cache hands back the same Bitmap instance the screen was given.
     */
    private static Bitmap icon(int raw) {
        return ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(raw);
    }

    /**
     * The record request of the first commit's record buttons (setRecordingState) during the call
     * with bob: the server records and says so, and the call screen shows the recording icon
     */
    @Test
    public void record() throws Exception {
        start();
        connected();
        LineInfo line = client().getLine("line1");
        client().setRecordingState(true);
        await(line, true);
        assertTrue(line.isRecording());
        // iv02's drawable is cast to BitmapDrawable, so any other drawable type throws
        // ClassCastException instead of failing the assertion.
        assertSame(icon(R.raw.ic_record_on), ((BitmapDrawable) ((ImageView) main.findViewById(R.id.iv02)).getDrawable()).getBitmap());
        client().setRecordingState(false);
        await(line, false);
        assertFalse(line.isRecording());
        assertSame(icon(R.raw.ic_record_off), ((BitmapDrawable) ((ImageView) main.findViewById(R.id.iv02)).getDrawable()).getBitmap());
    }
}
