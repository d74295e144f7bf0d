/*
 * Shows a square thumbnail for a FileInfo and, for GIFs, plays its animation while the view is on
 * screen. paintBitmap first asks the shared image cache. On a miss it runs getBitmap on a
 * TimerExecutor worker. getBitmap uses the file's status to pick the file: either the one the
 * client connector returns or a local path. It then decodes that file through makeBitmap and
 * setMediaImage, or asks loadFile to download it. setBitmap records the picture's size, tells the
 * parent ImageViewLayout and posts the bitmap to the UI thread. checkVisibility runs on each
 * layout or scroll and starts or stops a MovieFileExecutor, which feeds frames back through
 * onFrameComplete.
 */
package smile.android.api.util.threadpool.contentimages;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.File;
import java.util.concurrent.TimeUnit;

import smile.android.api.R;
import smile.android.api.client.Foreground;
import smile.android.api.listeners.FileListener;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.images.ScalingUtilities;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.android.api.util.viewers.movie.FrameListener;
import smile.android.api.util.viewers.movie.MovieFileExecutor;
import smile.cti.client.FileInfo;

/**
 * Listens to its own view tree for layout and scroll changes, and receives animation frames as a
 * FrameListener.
 */
public class MyImageView extends ImageView implements FrameListener, ViewTreeObserver.OnGlobalLayoutListener, ViewTreeObserver.OnScrollChangedListener {
    private ImageViewLayout imageViewLayout;
    /**
     * Resource id read from the hideShowSibling attribute, -1 when the attribute is absent;
     * setParent overwrites it.
     */
    private int mHideShowResId = -1;
    /**
     * Volatile because worker threads read it in getBitmap and compare it by identity, to drop
     * results for a FileInfo the view no longer shows.
     */
    private volatile FileInfo fileInfo;
    private PublishSubject<Boolean> mPublishSubject;
    private CompositeDisposable disposables;
    private IMyImageLayout iMyImageLayout;
    /**
     * Width and height of the last bitmap given to setBitmap, or null after a clear; passed on to
     * the parent layout.
     */
    private Pair<Integer, Integer> bitmapSize;
    /**
     * Target size for thumbnail extraction, -1 until a caller sets it, and passed as is to
     * ScalingUtilities.
     */
    private int imageWidth = -1;
    private int imageHeight = -1;

    public MyImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        getAttributes(attrs);
    }

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getAttributes(attrs);
    }

    public MyImageView(Context context) {
        super(context);
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    private void getAttributes(AttributeSet attrs) {
        // The two-argument and three-argument constructors call this; the Context-only constructor
        // skips it, so the id stays -1 there.
        TypedArray a = getContext().obtainStyledAttributes(attrs,
                R.styleable.ImageDownloaderView);
        mHideShowResId = a.getResourceId(R.styleable.ImageDownloaderView_hideShowSibling, -1);
        a.recycle();
    }

    /**
     * Each value sent to the subject waits for 400 ms of quiet, so a burst of values yields one
     * paintBitmap, run on the main thread; the subscription lives in disposables until onRecycled.
     */
    private void createObserver() {
        mPublishSubject = PublishSubject.create();
        disposables = new CompositeDisposable();
        disposables.add(mPublishSubject
                .debounce(400, TimeUnit.MILLISECONDS)
                .switchMap(b -> Observable.just(true))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(b -> paintBitmap()));
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square view: the width spec is used for both dimensions.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    /**
     * Clears both the bitmap and the drawable, so no earlier picture stays visible while a new one
     * is decoded.
     */
    private void clearImage() {
        setImageBitmap(null);
        setImageDrawable(null);
    }

    /**
     * The layout given here is told by setBitmap whenever a picture appears or is cleared.
     */
    public void setParent(ImageViewLayout imageViewLayout, int mHideShowResId) {
        this.mHideShowResId = mHideShowResId;
        this.imageViewLayout = imageViewLayout;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Both listeners lead to checkVisibility, so a GIF animation starts or stops as the view
        // moves on screen.
        getViewTreeObserver().addOnScrollChangedListener(this);
        getViewTreeObserver().addOnGlobalLayoutListener(this);
        if (mPublishSubject == null) {
            createObserver();
        }
        // Does nothing when no FileInfo is set, as after a detach, which clears it.
        paintBitmap();
    }

    /**
     * A cache hit is posted straight to the UI thread. A miss or a recycled entry leads to
     * decoding on a worker thread, and a recycled entry is first removed from the cache so later
     * lookups stop returning it.
     */
    private void paintBitmap() {
        // The worker decodes the FileInfo of this call, even if the view is given another one
        // meanwhile.
        FileInfo fileInfo = this.fileInfo;
        if (fileInfo != null) {
            Bitmap bitmap = ClientSingleton.getClassSingleton().getImageCache().getBitmap(fileInfo.getId());
            if (bitmap == null || bitmap.isRecycled()) {
                if (bitmap != null) {
                    ClientSingleton.getClassSingleton().getImageCache().removeBitmap(fileInfo.getId());
                }
                TimerExecutor.getInstance().start(() -> {
                    try {
                        getBitmap(fileInfo);
                    } catch (Exception e) {
                        // Errors from the worker are only logged; the view keeps whatever it
                        // showed before.
                        ClientSingleton.toLog(this.getClass().getSimpleName(), "Error paintBitmap : " + e.getMessage());
                    }
                });
            } else {
                TimerExecutor.getInstance().runOnUiThread(() -> setBitmap(bitmap));
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A runtime failure while drawing the current drawable, such as a recycled bitmap, is
        // printed instead of ending the draw pass with an exception.
        try {
            super.onDraw(canvas);
        } catch (RuntimeException r) {
            r.printStackTrace();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Runs before the listeners are removed and before super, so the image and FileInfo are
        // cleared while the view is still attached.
        onRecycled();
        getViewTreeObserver().removeOnGlobalLayoutListener(this);
        getViewTreeObserver().removeOnScrollChangedListener(this);
        super.onDetachedFromWindow();
    }

    /**
     * setFileInfo(null) goes through setBitmap(null), so the parent layout hears hasBitmap(false,
     * null); dropping the drawable callback and disposing the subscription end any further
     * invalidations and debounced paints.
     */
    public void onRecycled() {
        clearImage();
        setFileInfo(null);
        Drawable d = getDrawable();
        if (d != null) {
            d.setCallback(null);
        }
        disposables.clear();
        disposables.dispose();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
    }

    /**
     * May run on a worker thread from getBitmap. The size and the parent notice happen on the
     * calling thread, and only setImageBitmap is posted to the UI thread. For example, a 320x240
     * bitmap gives bitmapSize (320, 240) and hasBitmap(true, that pair).
     */
    private void setBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            bitmapSize = new Pair<>(bitmap.getWidth(), bitmap.getHeight());
        } else {
            bitmapSize = null;
        }
        if (imageViewLayout != null) {
            imageViewLayout.hasBitmap(bitmap != null, bitmapSize);
        }
        TimerExecutor.getInstance().runOnUiThread(() -> setImageBitmap(bitmap));
    }


    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
    }

    public FileInfo getFileInfo() {
        return fileInfo;
    }

    /**
     * A null clears the picture at once; any other value makes sure the debounce pipeline exists,
     * then paints from cache or starts decoding.
     */
    public void setFileInfo(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
        if (fileInfo == null) {
            setBitmap(null);
            return;
        }
        if (mPublishSubject == null) {
            createObserver();
        }
        paintBitmap();
    }

    /**
     * A status other than -1 or 0 means the connector's file is used: it is decoded when loaded
     * and present, otherwise downloaded. Status -1 or 0 uses getFilePath as a local file, which is
     * decoded if it exists. Otherwise it is downloaded, unless the session transfer listener
     * already has that file.
     */
    private void getBitmap(FileInfo fileInfo) throws Exception {
        ClientSingleton.toLog(getClass().getSimpleName(), "getBitmap 1 fileInfo.getFileName()=" + (fileInfo != null ? fileInfo.getFileName() : "NULL"));
        // A null or empty file name leads to no decode and no download.
        if (fileInfo != null && fileInfo.getFileName() != null && !fileInfo.getFileName().isEmpty()) {
            ClientSingleton.toLog(getClass().getSimpleName(), "getBitmap 1 fileInfo.getFilename()=" + fileInfo.getFilename() + " fileInfo.isLoaded()=" + fileInfo.isLoaded());
            int status = fileInfo.getStatus();
            if (status != -1 && status != 0) {
                if (!fileInfo.isLoaded()) {
                    ClientSingleton.toLog(getClass().getSimpleName(), "getBitmap 1 !fileInfo.isLoaded() getFilename()=" + fileInfo.getFilename() + " fileInfo.getStatus()=" + status);
                    loadFile(fileInfo);
                } else {
                    Bitmap bitmap = null;
                    File toDraw = null;
                    try {
                        toDraw = ClientSingleton.getClassSingleton().getClientConnector().getFile(fileInfo);
                        if (toDraw != null && toDraw.exists()) {
                            bitmap = makeBitmap(toDraw, fileInfo);
                        } else {
                            loadFile(fileInfo);
                        }
                    } catch (Exception ex) {
                        // A broken-image icon appears only if the view still shows this FileInfo.
                        if (fileInfo == this.fileInfo)
                            setBrokenImageBitmap();
                        ClientSingleton.toLog(getClass().getSimpleName(), "Error in getBitmap. file : " + fileInfo.getFilename() + "\n" + "ex:" + ClientApplication.errorToString(ex));
                        return;
                    }
                    ClientSingleton.toLog(getClass().getSimpleName(), "setBitmap bitmap=" + bitmap);
                    // A view given another FileInfo meanwhile keeps the picture of that one.
                    if (fileInfo == this.fileInfo)
                        setBitmap(bitmap);
                }
            } else {
                try {
                    ClientSingleton.toLog(getClass().getSimpleName(), "getBitmap 1 outgoing\nfileInfo.getFilePath()=" + fileInfo.getFilePath() + "\nfileInfo.getContent()=" + fileInfo.getContent());
                    File toDraw = new File(fileInfo.getFilePath());
                    ClientSingleton.toLog(getClass().getSimpleName(), "getBitmap 1 outgoing file.exists()=" + toDraw.exists());
                    if (toDraw.exists()) {
                        Bitmap bitmap = makeBitmap(toDraw, fileInfo);
                        ClientSingleton.toLog(getClass().getSimpleName(), "setBitmap bitmap=" + bitmap);
                        if (fileInfo == this.fileInfo)
                            setBitmap(bitmap);
                    } else {
                        if (!ClientSingleton.getClassSingleton().getSessionInfoFileTransferListener().hasFile(toDraw)) {
                            loadFile(fileInfo);
                        }
                    }
                } catch (NullPointerException ex) {
                    ClientSingleton.toLog(getClass().getSimpleName(), "Error in getBitmap. file : " + fileInfo.getFilename() + "\n" + "ex:" + ClientApplication.errorToString(ex));
                    if (!fileInfo.isLoaded()) {
                        loadFile(fileInfo);
                    }
                } catch (Exception ex) {
                    if (fileInfo == this.fileInfo)
                        setBrokenImageBitmap();
                    ClientSingleton.toLog(getClass().getSimpleName(), "Error in getBitmap. file : " + fileInfo.getFilename() + "\n" + "ex:" + ClientApplication.errorToString(ex));
                }
            }
        }
    }

    public void setIMyImageLayout(IMyImageLayout iMyImageLayout) {
        this.iMyImageLayout = iMyImageLayout;
    }

    /**
     * Forwards transfer start and end to iMyImageLayout before the base handling, so
     * setIMyImageLayout must have been called before a transfer begins.
     */
    class ImageLoader extends FileListener {

        @Override
        public void transferStarted(FileInfo fileInfo) {
            iMyImageLayout.transferStarted();
            super.transferStarted(fileInfo);
        }

        @Override
        public void transferEnded(FileInfo fileInfo) {
            iMyImageLayout.transferEnded();
            super.transferEnded(fileInfo);
        }
    }

    /**
     * Downloads only when the autoloadmedia property is true and Foreground.addToFilesLoadingList
     * accepts the file. The ImageLoader is registered before the connector starts the load, so the
     * start of the transfer reaches the layout.
     */
    private void loadFile(FileInfo fileInfo) {
        ClientSingleton.toLog(getClass().getSimpleName(), "getBitmap loadFile fileInfo=" + fileInfo.getFilename() + " AUTOLOAD_MEDIA=" + ClientSingleton.getClassSingleton().getBooleanProperty("autoloadmedia"));
        if (ClientSingleton.getClassSingleton().getBooleanProperty(
                "autoloadmedia")
                && Foreground.addToFilesLoadingList(fileInfo)) {
            try {
                fileInfo.addTransfrerListener(new ImageLoader());
                ClientSingleton.getClassSingleton().getClientConnector().loadFile(fileInfo);
            } catch (Exception ex) {
                ClientSingleton.toLog(getClass().getSimpleName(), "Error in loadFile. file : " + fileInfo.getFilename() + "\n" + "ex:" + ClientApplication.errorToString(ex));
            }
        }
    }

    /**
     * Decodes at the view's imageWidth and imageHeight. On failure a non-video file's content may
     * get ".jpg" appended, and the file is downloaded if it is not loaded yet. For example,
     * content "photo" has no ".jpg", so it becomes "photo.jpg".
     */
    private Bitmap makeBitmap(File file, FileInfo fileInfo) throws Exception {
        if (fileInfo == null) {
            return null;
        }
        Bitmap bitmap = setMediaImage(fileInfo.getId(), file, getImageWidth(), getImageHeight(), 0);

        if (bitmap == null) {
            if (!fileInfo.isVideo()) {
                String content = fileInfo.getContent();
                String ext = ".jpg";
                int ind = content.lastIndexOf(ext);
                if (ind == -1) {
                    fileInfo.setContent(fileInfo.getContent() + ext, fileInfo.getType());
                } else {
                    // If the content has ".jpg" but the part before it is not recognised as an
                    // image, ".jpg" is appended again.
                    if (FileUtils.isImage(content.substring(0, ind)) == null) {
                        fileInfo.setContent(fileInfo.getContent() + ext, fileInfo.getType());
                    }
                }
            }
            if (!fileInfo.isLoaded()) {
                loadFile(fileInfo);
            }
        } else {
            if (fileInfo != null) {
                // For a GIF that passes the format check and that the view still shows, animation
                // frames come from a MovieFileExecutor, started only if one is not already running
                // for this file and view.
                ClientSingleton.getClassSingleton().getImageCache().putBitmap(fileInfo.getId(), bitmap);
                if (fileInfo == this.fileInfo && FileUtils.isGif(fileInfo.getFileName())) {
                    if (MovieFileExecutor.checkGifFormat(file)) {
                        if (!ClientSingleton.getClassSingleton().isMovieFileExecutorStarted(file, this)) {
                            ClientSingleton.getClassSingleton().startMovieFileExecutor(file, this);
                        }
                    }
                }
            }
        }
        return bitmap;
    }
    

    /**
     * Tries the frames at 0, 33333, 66666, 99999 and 133332 µs, one thirtieth of a second apart,
     * and keeps the first that decodes. It returns null if all five fail or the source cannot be
     * opened; the retriever is released in every case.
     */
    private Bitmap getVideoBitmap(String filePathname) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        try {
            retriever.setDataSource(filePathname);
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT);

            int numOfThumbnail = 5;

            // Try the first few frames until one can be decoded.
            for (int i = 0; i < numOfThumbnail; i++) {
                long timeus = 33333L * i;
                try {
                    bitmap = retriever.getFrameAtTime(timeus, MediaMetadataRetriever.OPTION_CLOSEST);
                } catch (Exception e) {
                }
                if (bitmap != null)
                    break;
            }
        } catch (RuntimeException ex) {
        } finally {
            try {
                retriever.release();
            } catch (Exception ex) {
            }
        }

        return bitmap;
    }

    /**
     * Videos get a MINI_KIND thumbnail scaled to fit mWidth x mHeight. GIFs and other files go
     * through ScalingUtilities.extractThumbnail, and any non-null result is cached under the key.
     */
    private Bitmap setMediaImage(String key, File file, int mWidth, int mHeight, int sWidth) throws Exception {
        Bitmap bitmap = null;
        if (FileUtils.isVideo(file.getAbsolutePath())) {
            bitmap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
            if (bitmap != null)
                bitmap = ScalingUtilities.createScaledBitmap(bitmap, mWidth, mHeight, ScalingUtilities.ScalingLogic.FIT);
        } else if (FileUtils.isGif(file.getAbsolutePath())) {
            // Called from makeBitmap, mWidth equals imageWidth, so this holds exactly when
            // imageWidth is at least MAX_WIDTH. In that case the GIF is extracted with -1, -1
            // instead of the view's size.
            if (mWidth == Math.max(getImageWidth(), ScalingUtilities.MAX_WIDTH)) {
                bitmap = ScalingUtilities.extractThumbnail(file.getAbsolutePath(), -1, -1, false);
            } else {
                bitmap = ScalingUtilities.extractThumbnail(file.getAbsolutePath(), mWidth, mHeight, false);
            }
        } else {
            bitmap = ScalingUtilities.extractThumbnail(file.getAbsolutePath(), mWidth, mHeight, false);
        }
        if (bitmap != null) {
            ClientSingleton.getClassSingleton().getImageCache().putBitmap(key, bitmap);
        }
        return bitmap;
    }

    @Override
    public void onFrameComplete(Bitmap frame) {
        setBitmap(frame);
    }

    @Override
    public void onGlobalLayout() {
        checkVisibility();
    }

    @Override
    public void onScrollChanged() {
        checkVisibility();
    }

    /**
     * Only the view's top-left corner is tested. It counts as visible when x is between 5 and
     * SCREEN_WIDTH - 50 and y is between 50 and SCREEN_HEIGHT - 50, both exclusive. For example,
     * on a screen 1080 wide, x = 1040 is not visible because 1040 is not below 1030.
     */
    private void checkVisibility() {
        if (fileInfo == null) {
            return;
        }

        int location[] = new int[2];
        getLocationOnScreen(location);

        boolean visibleHorizontal = location[0] > 5 && location[0] < ClientApplication.SCREEN_WIDTH - 50;
        boolean visibleVertical = location[1] > 50 && location[1] < ClientApplication.SCREEN_HEIGHT - 50;

        try {
            // Only loaded GIFs whose file exists start or stop an animation; other files return
            // without change.
            if (fileInfo.getFileName() != null && FileUtils.isGif(fileInfo.getFileName())
                    && fileInfo.isLoaded()) {
                File file = ClientSingleton.getClassSingleton().getClientConnector().getFile(fileInfo);
                if (file != null && file.exists()) {
                    if (visibleHorizontal && visibleVertical) {
                        if (MovieFileExecutor.checkGifFormat(file)) {
                            if (!ClientSingleton.getClassSingleton().isMovieFileExecutorStarted(file, this))
                                ClientSingleton.getClassSingleton().startMovieFileExecutor(file, this);
                        }
                    } else {
                        if (ClientSingleton.getClassSingleton().isMovieFileExecutorStarted(file, this)) {
                            ClientSingleton.getClassSingleton().stopMovieFileExecutor(file, this);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Failures while checking or switching the animation are printed and leave the current
            // state as it is.
            ex.printStackTrace();
        }
    }

    /**
     * Uses the cache's broken-image icon, reported to the parent layout like any other bitmap.
     */
    public void setBrokenImageBitmap() {
        setBitmap(ClientSingleton.getClassSingleton().getImageCache().getIcBrokenImage());
    }

    /**
     * Shows the cache's gallery icon as a placeholder, and the parent layout is told a bitmap is
     * present.
     */
    public void setDefaultImage() {
        setBitmap(ClientSingleton.getClassSingleton().getImageCache().getIcGallery());
    }
}
