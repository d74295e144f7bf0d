/*
 * onCreate looks up the message by id, leaves at once when it is not a file message, and runs
 * showFile on the thread pool. showFile asks the connector for the local file. When the file is
 * present and not empty, showFile decodes it and hands the bitmap to the view on the UI thread.
 * Otherwise it registers as transfer listener and asks for the file. transferEnded unregisters and
 * runs showFile again, so the second pass finds the file. The activity owns the decoded bitmap and
 * recycles it in onDestroy.
 */
package smile.android.api.util.images.imageview;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import smile.android.api.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ScalingUtilities;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.MessageInfo;

/**
 * Full-screen zoomable viewer for the picture of a chat message. It reads the extras "name"
 * (the title), "messageId" and "noNeedLoading" (the file was just loaded, so it is not asked
 * for again). A picture not on the device yet is loaded first. A tap shows or hides the app
 * bar; every exit reports RESULT_CANCELED.
 */
public class ImageViewActivity extends AppCompatActivity implements ImageViewTouch.OnImageViewTouchSingleTapListener, FileTransferListener {

    private ImageViewTouch imgview;
    private View appBarLayout;
    private FileInfo fileInfo;
    private Bitmap bitmap;
    /**
     * Becomes true after the first loadFile request, so a second pass that still finds no file
     * does not ask again.
     */
    private boolean noNeedLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_image_viewer);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((TextView) findViewById(R.id.tvTitle)).setText(getIntent().getStringExtra("name"));
        appBarLayout = findViewById(R.id.appBar);
        noNeedLoading = getIntent().getBooleanExtra("noNeedLoading", false);

        MessageInfo messageInfo = ClientSingleton.getClassSingleton().getClientConnector()
                .getMessageInfo(getIntent().getStringExtra("messageId"));
        // Only a FileInfo carries a picture; any other result, including null, closes the
        // activity.
        if (!(messageInfo instanceof FileInfo)) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        fileInfo = (FileInfo) messageInfo;
        imgview = (ImageViewTouch) findViewById(R.id.ivViewer);
        // FIT_IF_BIGGER shrinks large pictures to fit the screen and leaves smaller ones at their
        // own size.
        imgview.setDisplayType(ImageViewTouchBase.DisplayType.FIT_IF_BIGGER);
        imgview.setSingleTapListener(this);
        // getFile and decoding are kept off the UI thread.
        ThreadPoolManager.getInstance().execute(this::showFile);
    }

    /**
     * Runs off the UI thread.
     */
    private void showFile() {
        File file = null;
        try {
            // When getFile fails, file stays null and the picture is loaded instead.
            file = ClientSingleton.getClassSingleton().getClientConnector().getFile(fileInfo);
        } catch (Exception e) {
            ClientSingleton.toLog(getClass().getSimpleName(), "Error getFile : " + e.getMessage());
        }
        if (file != null && file.exists() && file.length() > 0) {
            // A size of -1 means no limit, so the picture is decoded at full resolution.
            Bitmap decoded = ScalingUtilities.extractThumbnail(file.getAbsolutePath(), -1, -1);
            if (decoded != null) {
                runOnUiThread(() -> {
                    // The activity may be closing by the time decoding ends; nothing else holds
                    // the bitmap, so it is recycled here.
                    if (isFinishing()) {
                        decoded.recycle();
                        return;
                    }
                    // Kept in a field so that onDestroy can recycle it.
                    bitmap = decoded;
                    imgview.setImageBitmap(decoded);
                });
            }
        } else if (!noNeedLoading) {
            noNeedLoading = true;
            // The listener is registered before loadFile, so a transfer that ends quickly still
            // reaches transferEnded.
            fileInfo.addTransfrerListener(this);
            ClientSingleton.getClassSingleton().getClientConnector().loadFile(fileInfo);
        }
    }

    @Override
    public void transferStarted(FileInfo file) {
    }

    @Override
    public void transferProgress(FileInfo file) {
    }

    @Override
    public void transferEnded(FileInfo file) {
        // Unregistered first, so later transfer events do not run showFile again.
        file.removeTransfrerListener(this);
        // The bitmap is decoded on the pool, not on the thread that reports the transfer.
        ThreadPoolManager.getInstance().execute(this::showFile);
    }

    @Override
    public void onSingleTapConfirmed() {
        appBarLayout.setVisibility(appBarLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // fileInfo is null when onCreate left early.
        if (fileInfo != null) {
            fileInfo.removeTransfrerListener(this);
        }
        if (bitmap != null) {
            // The view is cleared before recycling, so it never draws a recycled bitmap.
            imgview.setImageBitmap(null);
            bitmap.recycle();
        }
    }
}
