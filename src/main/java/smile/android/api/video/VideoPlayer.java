package smile.android.api.video;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import com.lti.civil.VideoFormat;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.video.videoscreen.VideoCallScreen;
import smile.cti.phone.video.DisplayPane;

/**
 * The display channel of a video call (ClientConnector.setDisplayChannel): takes the decoded remote
 * frames (NV21, like the camera's, or a Bitmap) and paints them on the VideoPlayerView on its own
 * painter thread. Only the newest frame is painted when frames come faster than they are drawn.
 */
public class VideoPlayer implements DisplayPane {

    private static final String TAG = "VideoPlayer";
    private static final AtomicReferenceFieldUpdater<VideoPlayer, Bitmap> PENDING =
            AtomicReferenceFieldUpdater.newUpdater(VideoPlayer.class, Bitmap.class, "pendingFrame");

    private final VideoFormat videoFormat;
    private VideoPlayerView videoPlayerView;
    private HandlerThread painterThread;
    private Handler painter;
    private volatile Bitmap pendingFrame;
    private volatile boolean painting = true;

    public VideoPlayer(VideoFormat videoFormat) {
        this.videoFormat = videoFormat;
        painterThread = new HandlerThread("VideoPainter");
        painterThread.start();
        painter = new Handler(painterThread.getLooper());
    }

    public VideoFormat getVideoFormat() {
        return videoFormat;
    }

    /**
     * The view that shows the frames; a tap on it shows the call buttons of the screen.
     */
    public synchronized VideoPlayerView getVideoTexture(VideoCallScreen videoCallScreen) {
        if (videoPlayerView == null) {
            videoPlayerView = new VideoPlayerView(ClientSingleton.getApplicationContext());
        }
        if (videoCallScreen != null) {
            videoPlayerView.setOnClickListener(v -> videoCallScreen.setLayoutsVisible());
        }
        return videoPlayerView;
    }

    /**
     * Shows or hides the picture.
     */
    @Override
    public void setVisible(boolean visible) {
        VideoPlayerView view = videoPlayerView;
        if (view != null) {
            view.post(() -> view.setVisibility(visible ? android.view.View.VISIBLE : android.view.View.INVISIBLE));
        }
    }

    /**
     * Shows a frame in NV21 (a Y plane, then interleaved V and U).
     */
    public void showImage(byte[] nv21, int width, int height) {
        if (!painting || nv21 == null || nv21.length < width * height * 3 / 2) {
            return;
        }
        showImage(Bitmap.createBitmap(nv21ToArgb(nv21, width, height), width, height, Bitmap.Config.ARGB_8888));
    }

    public void showImage(Bitmap bitmap) {
        if (!painting || bitmap == null) {
            return;
        }
        boolean scheduled = PENDING.getAndSet(this, bitmap) != null;
        Handler handler = painter;
        if (!scheduled && handler != null) {
            handler.post(this::paint);
        }
    }

    private void paint() {
        Bitmap frame = PENDING.getAndSet(this, null);
        VideoPlayerView view = videoPlayerView;
        if (frame != null && view != null && painting) {
            view.drawFrame(frame);
        }
    }

    /**
     * Stops painting and ends the painter thread; frames that still come are dropped.
     */
    public synchronized void stopImagePainter() {
        ClientSingleton.toLog(TAG, "stopImagePainter");
        painting = false;
        pendingFrame = null;
        if (painterThread != null) {
            painterThread.quitSafely();
            painterThread = null;
            painter = null;
        }
        if (videoPlayerView != null) {
            videoPlayerView.setOnClickListener(null);
        }
    }

    static int[] nv21ToArgb(byte[] nv21, int width, int height) {
        int[] argb = new int[width * height];
        int frameSize = width * height;
        for (int j = 0; j < height; j++) {
            int uvp = frameSize + (j >> 1) * width;
            int u = 0;
            int v = 0;
            for (int i = 0; i < width; i++) {
                int y = (0xff & nv21[j * width + i]) - 16;
                if (y < 0) {
                    y = 0;
                }
                if ((i & 1) == 0) {
                    v = (0xff & nv21[uvp++]) - 128;
                    u = (0xff & nv21[uvp++]) - 128;
                }
                int y1192 = 1192 * y;
                int r = y1192 + 1634 * v;
                int g = y1192 - 833 * v - 400 * u;
                int b = y1192 + 2066 * u;
                r = Math.max(0, Math.min(262143, r));
                g = Math.max(0, Math.min(262143, g));
                b = Math.max(0, Math.min(262143, b));
                argb[j * width + i] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
        return argb;
    }
}
