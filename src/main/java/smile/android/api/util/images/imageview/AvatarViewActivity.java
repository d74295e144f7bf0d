/*
 * Shows a contact's avatar full screen in a zoomable image view, with an app bar that hides itself
 * and comes back on a tap. onCreate looks the contact up from the "contactId" extra and finishes
 * with RESULT_CANCELED if there is none. Otherwise it loads the avatar file, decodes it into the
 * bitmap field and posts it to the view; onDestroy recycles that bitmap. Menu items share the file
 * or save it to the gallery behind a WRITE_EXTERNAL_STORAGE check. An intent extra can block
 * screen capture, and non-tablets are locked to portrait.
 */
package smile.android.api.util.images.imageview;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.AppBarLayout;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import smile.android.api.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.images.ScalingUtilities;
import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.cti.client.ContactInfo;

public class AvatarViewActivity extends AppCompatActivity implements View.OnClickListener,ImageViewTouch.OnImageViewTouchSingleTapListener {

    /**
     * Created lazily by startReceiveFile and reused while it exists; closeWaitDialog dismisses it
     * and sets it to null, so the next show builds a fresh dialog.
     */
    private ProgressDialog		waitDialog;
    private ImageViewTouch		imgview;
    /**
     * Created during construction, so it uses that thread's Looper; it runs the delayed app-bar
     * hides and the delayed finish after a save.
     */
    private final Handler 		mHandler = new Handler();
    /**
     * Holds the decoded avatar shown in imgview; onDestroy recycles it, so the save path decodes
     * the file again rather than using this field.
     */
    private Bitmap bitmap;
    private File file = null;
    private ContactInfo contactInfo;
    private AppBarLayout appBarLayout;
    private AlertDialog permissionAlert;
    private final static int REQUEST_WRITE_EXTERNAL_STORAGE = 1100;
    /**
     * Read from the launching intent in onCreate and applied in onResume.
     */
    private boolean isScreenshotPrevent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_image_viewer);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String contactName = getIntent().getStringExtra("name");
        isScreenshotPrevent = getIntent().getBooleanExtra("isScreenshotPrevent", false);
        String contactId = getIntent().getStringExtra("contactId");
        contactInfo = ClientSingleton.getClassSingleton().getClientConnector().getContact(contactId);
        // With no contact, the method returns before any view lookup, so imgview and appBarLayout
        // stay null and the activity just finishes.
        if(contactInfo == null)
        {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ((TextView)findViewById(R.id.tvTitle)).setText(contactName);

        imgview = (ImageViewTouch)findViewById(R.id.ivViewer);
        imgview.setDisplayType(ImageViewTouchBase.DisplayType.FIT_IF_BIGGER);
        imgview.setOnClickListener(this);
        try {
            // If loading or decoding throws, the catch keeps the activity open with an empty
            // viewer.
            file = ClientSingleton.getClassSingleton().getClientConnector().getAvatar(contactInfo);
            convertToBitmap();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // onClick and onSingleTapConfirmed read this field, and so does the 1 second hide task
        // posted below.
        appBarLayout = (AppBarLayout)findViewById(R.id.appBar);

        // hide the app bar shortly after opening
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setLayoutVisibility(View.GONE);
            }
        }, 1000);
    }

    private void closeWaitDialog() {
        if(waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }

    /**
     * Any exception is caught here. A null bitmap fails at the log line, so the image and the tap
     * listener are never set on the view.
     */
    private void convertToBitmap() {
        try {
            bitmap = ScalingUtilities.extractThumbnail(file.getAbsolutePath(),-1, -1);

            ClientSingleton.toLog(getClass().getSimpleName(), "file.toString()= " + file.getAbsolutePath() + " bitmap=" + bitmap.getWidth() + "x" + bitmap.getHeight());

            // View.post queues these calls on the view's message queue; registering the single-tap
            // listener here means taps are only reported once an image is set.
            imgview.post(()->{
                imgview.setSingleTapListener(this);
                imgview.setDisplayType(ImageViewTouchBase.DisplayType.FIT_IF_BIGGER);
                imgview.setImageBitmap(bitmap);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses a dialog that is still open and only refreshes its message before showing it again.
     */
    private void startReceiveFile()
    {
        if(waitDialog == null)
        {
            waitDialog = new ProgressDialog(this, R.style.ProgressDialogStyle);
            waitDialog.setTitle(ClientSingleton.APPLICATION_NAME);
        }
        waitDialog.setMessage(getString(R.string.wait_loadfile));
        waitDialog.show();
    }

    /**
     * Lowercases the path and strips a trailing ".jpg". If FileUtils.isImage returns null for the
     * stripped name, the path is returned unchanged with its original case. For example,
     * "/a/Pic.PNG.jpg" becomes "/a/pic.png", which is returned only if isImage gives a non-null
     * result for it.
     */
    private String getOriginalFileName(String filePath)
    {
        String baseName = filePath.toLowerCase();
        if(baseName.endsWith(".jpg")) {
            baseName = baseName.substring(0, baseName.lastIndexOf(".jpg"));
        }
        if(FileUtils.isImage(baseName) == null)
        {
            return filePath;
        }

        return baseName;
    }

    private void setLayoutVisibility(int visibility) {

        this.appBarLayout.setVisibility(visibility);
    }

    @Override
    public void onResume() {
        // FLAG_SECURE and the disabled drawing caches are applied on every resume, before
        // super.onResume, whenever the extra asked for it.
        if(isScreenshotPrevent)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            getWindow().getDecorView().getRootView().setDrawingCacheEnabled(false);
            getWindow().getDecorView().setDrawingCacheEnabled(false);
        }
        // Phones are forced to portrait; tablets keep the default orientation behaviour.
        if(!ClientSingleton.getClassSingleton().getImageCache().isTablet())
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The bitmap is null here if decoding never succeeded.
        if(bitmap != null)
        {
            bitmap.recycle();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int i = item.getItemId();
        // Every branch still falls through to super.onOptionsItemSelected, and its result is what
        // gets returned.
        if (i == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (i == R.id.action_share) {
            ClientSingleton.getClassSingleton().shareIntentSpecificApps(file, contactInfo.toString());
        } else if (i == R.id.action_save) {
            checkWriteExternalPermission();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.avatar_viewer_menu, menu);
        // Swaps the inflated share icon for a bitmap that the image cache renders from the raw SVG
        // resource.
        MenuItem item = menu.findItem(R.id.action_share);
        Bitmap bitmap = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.menu_share);
        item.setIcon(new BitmapDrawable(getResources(), bitmap));
        return true;
    }

    @Override
    public void onClick(View v) {
        // When the bar is already visible the tap is ignored, so repeated taps do not stack extra
        // hide timers while it shows.
        if(v.getId() == R.id.ivViewer){
            if(this.appBarLayout.getVisibility() == View.VISIBLE)
            {
                return;
            }
            // show the app bar and hide it again after 10 secs.
            setLayoutVisibility(View.VISIBLE);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setLayoutVisibility(View.GONE);
                }
            }, 10000);
        }
    }

    /**
     * Registered in convertToBitmap, and behaves exactly like onClick: show the bar if hidden,
     * then hide it 10 seconds later.
     */
    @Override
    public void onSingleTapConfirmed() {
        if(this.appBarLayout.getVisibility() == View.VISIBLE)
        {
            return;
        }
        // show the app bar and hide it again after 10 secs.
        setLayoutVisibility(View.VISIBLE);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setLayoutVisibility(View.GONE);
            }
        }, 10000);
    }

    /**
     * Looks up the platform "status_bar_height" dimension by name and returns 0 when the
     * identifier is not found.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public void checkWriteExternalPermission()
    {
        int permissionCheck = ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // When permission is missing, only the request is sent. The result handler below does not
        // start a save, so saving takes another tap on the menu item.
        if(permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_EXTERNAL_STORAGE
            );
        }
        else
        {
            // save the avatar to the gallery in the background
            ThreadPoolManager.getInstance().execute(()->
            {
                try {
                    // Decodes the file afresh into a local bitmap instead of reusing the displayed
                    // bitmap, which onDestroy recycles.
                    Bitmap saveBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    MediaStore.Images.Media.insertImage(getContentResolver(), saveBitmap, ClientSingleton.getApplicationContext().getString(R.string.app_name), contactInfo.toString());
                } catch (Exception e) {
                }
            });

            // The activity finishes 200 ms later without waiting for the pool task to complete.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }, 200);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The map starts with WRITE_EXTERNAL_STORAGE marked granted, so that entry reads denied
        // only if the returned arrays carry a denial for it.
        Map<String, Integer> perms = new HashMap<>();
        perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

        for (int i = 0; i < permissions.length; i++)
            perms.put(permissions[i], grantResults[i]);

        // All checks must hold: our request code, a non-empty result, and a granted value for the
        // write permission.
        if(requestCode == REQUEST_WRITE_EXTERNAL_STORAGE && grantResults.length > 0 && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != null && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            try {
                FileUtils.setSaveFileOnExternalStore(true, "smile.ringotel.it.documents");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The result must be set before super.onBackPressed, which finishes the activity.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
