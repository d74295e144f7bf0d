/*
 * Keeps two in-memory bitmap caches, one for general images and SVG renderings and one for rounded
 * avatars, and builds the bitmaps that go into them. SVG resources and assets are drawn onto
 * ARGB_8888 canvases, either at a density-scaled size or at a size the caller gives, and stored
 * under keys built from the resource id or asset name plus the size. Media files are decoded and
 * cached under a message or file id. This runs on a new thread when started through
 * putGalleryImage, and broadcasts then tell other components to repaint. Avatar lookups that miss
 * send a broadcast asking for the avatar to be loaded. Other helpers round, resize or outline
 * bitmaps and map contact states to icons and colors.
 */
package smile.android.api.util.images;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Hashtable;

import smile.android.api.R;
import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.Connectivity;
import smile.android.api.util.RemoveOldHashMap;
import smile.android.api.util.files.FileLocation;
import smile.android.api.util.files.FileUtils;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import smile.android.api.util.images.animatedgif.AnimatedGifDrawable;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.ContactGroup;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.SessionInfo;

/**
 * Build one instance with an application context. The constructor also overwrites the static size
 * and density fields, so static helpers that read them see the initial values until then.
 */
public class ImageCache {

	/**
	 * Display density factor and dpi, copied from the display metrics by the constructor.
	 * getRoundedBitmap multiplies corner radii by density.
	 */
	public static double density;
	public static double densityInDpi;
	/**
	 * General cache for SVG renderings, decoded resources and media thumbnails. Its keys are
	 * message or file ids, group ids, or a raw id or asset name with a size suffix, so these key
	 * formats must stay distinct from one another.
	 */
	private final RemoveOldHashMap<String, Bitmap> mMemoryCache;
	/**
	 * Holds only rounded avatars, keyed by session id or by the user id from getUserID, as written
	 * by putAvatarBitmap.
	 */
	private final RemoveOldHashMap<String, Bitmap> mAvatarMemoryCache;
	private final Context appContext;
	private final Hashtable<String, String> galleryImages = new Hashtable<>();
	/**
	 * Diagonal in inches, rounded to one decimal. The display-class checks compare against it.
	 */
	private double screenInches;
	/**
	 * Corner radii in dp. getRoundedBitmap(Bitmap) scales SMALL_RADIUS by density, so 10 becomes
	 * 30 px at density 3.
	 */
	public static int SMALL_RADIUS = 10;
	public static int BIG_RADIUS = 22;
	/**
	 * Animated emoji drawables keyed by emoji string. getSpanEmoji fills this table and nothing
	 * here ever removes entries.
	 */
	public Hashtable<String, AnimatedGifDrawable> spanEmoji = new Hashtable<>();

	/**
	 * Placeholders rendered on first use. Each getter fills its field once under the instance lock
	 * and keeps the reference even if the copy in mMemoryCache is later evicted.
	 */
	private Bitmap defaultUserImage;
	private Bitmap defaultCallUserImage;
	private Bitmap defaultCallConferenceImage;
	private Bitmap defaultGroupImage;
	private Bitmap defaultImage;
	private Bitmap defaultExtUserImage;
	private Bitmap defaultPhoneImage;
	private Bitmap defaultAdminImage;
	private Bitmap defaultParkingImage;
	private Bitmap icGallery;
	private Bitmap icBrokenImage;

	/**
	 * imageSideSize and maxImageSize start at these values and are replaced in the constructor,
	 * from dimension resources and the screen size.
	 */
	public static int singleSize = 150;
	public static int doubleSize = 100;
	public static int imageSideSize = 84;
	public static int maxImageSize = 370;
	public static int profileImageSize = 200;
	private String key;

	public ImageCache(Context appContext) {
		this.appContext = appContext;

		DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
		int displayHeight = metrics.heightPixels;
		int displayWidth = metrics.widthPixels;

		// Both axes are divided by xdpi. A 1080x1920 screen at xdpi 440 gives 2.45 and 4.36
		// inches, which square to 6.03 and 19.04.
		double y = Math.pow(displayHeight / metrics.xdpi, 2);
		double x = Math.pow(displayWidth / metrics.xdpi, 2);

		// Continuing the example, sqrt(25.07) is 5.007. Times 10 and rounded that gives 50, and
		// divided by 10 it gives 5.0.
		screenInches = Math.round(Math.sqrt(y + x) * 10d) / 10d;
		imageSideSize = appContext.getResources().getDimensionPixelSize(R.dimen.contact_avattar_height);
		density = appContext.getResources().getDisplayMetrics().density;
		densityInDpi = appContext.getResources().getDisplayMetrics().densityDpi;
		// Largest media side: the shorter screen side less three sender margins. With a 1080 px
		// side and a 40 px margin that is 1080 - 3 * 40 = 960 px.
		maxImageSize = Math.min(ClientApplication.SCREEN_WIDTH, ClientApplication.SCREEN_HEIGHT)
				- appContext.getResources().getDimensionPixelSize(R.dimen.chat_sender_margin) * 3;
		ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
		// getMemoryClass is in megabytes. A value of 256 gives 268435456 bytes, and each of the
		// two caches gets half of that, 134217728.
		final int memClassBytes = am.getMemoryClass() * 1024 * 1024;
		final int cacheSize = memClassBytes / 2;
		ClientSingleton.toLog("ImageCache", "maxImageSize=" + maxImageSize + " cacheSize=" + cacheSize + " memClassBytes="
				+ memClassBytes + " am.getMemoryClass()=" + am.getMemoryClass() + " densityInDpi=" + densityInDpi
				+ " density=" + density);
		ClientSingleton.toLog("ImageCache", "Screen size =" + ClientApplication.SCREEN_WIDTH + "x"
				+ ClientApplication.SCREEN_HEIGHT + " display=" + screenInches + " inch");

		// sizeOf reports byte counts, which matches the byte-valued cacheSize. Recycled bitmaps
		// count as zero because their pixel memory has already been released.
		mMemoryCache = new RemoveOldHashMap<String, Bitmap>(cacheSize) {
			@Override
			protected void entryEvicted(String key, Bitmap value) {
				remove(key);
			}

			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.isRecycled() ? 0 : value.getByteCount();
			}
		};
		mAvatarMemoryCache = new RemoveOldHashMap<String, Bitmap>(cacheSize) {
			@Override
			protected void entryEvicted(String key, Bitmap value) {
				remove(key);
			}

			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.isRecycled() ? 0 : value.getByteCount();
			}
		};
	}

	/**
	 * Size classes by diagonal: below 3 is mini, 3 up to but not including 5 is small, and 5
	 * through 5.5 inclusive is middle. Diagonals above 5.5 match none of these.
	 */
	public boolean isMiniCallDisplay() {
		return screenInches < 3;
	}

	public boolean isSmallCallDisplay() {		
		return (screenInches >= 3 && screenInches < 5);
	}

	public boolean isMiddleOrSmallDisplay() {		
		return screenInches >= 5 && screenInches <= 5.5;
	}

	/**
	 * A tablet needs both a large or larger screen layout and a diagonal of at least 7 inches. A
	 * large layout on a 6.9-inch diagonal does not count.
	 */
	public boolean isTablet() {
		return (ClientSingleton.getApplicationContext().getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE && screenInches >= 7;
	}

	/**
	 * Each default-image getter renders at the avatar_image_size dimension through
	 * svgBitmapSmallLogo, which also caches the rendering under rawId_size.
	 */
	public synchronized Bitmap getDefaultExtPhoneImage() {
		if (defaultExtUserImage == null) {
			int avatar_image_size = appContext.getResources().getDimensionPixelSize(R.dimen.avatar_image_size);
			defaultExtUserImage = svgBitmapSmallLogo(R.raw.ic_ava_user_phone, avatar_image_size);
		}
		return defaultExtUserImage;
	}

	public synchronized Bitmap getDefaultGroupImage() {
		if (defaultGroupImage == null) {
			int avatar_image_size = appContext.getResources().getDimensionPixelSize(R.dimen.avatar_image_size);
			defaultGroupImage = svgBitmapSmallLogo(R.raw.ava_group, avatar_image_size);
		}
		return defaultGroupImage;
	}

	public synchronized Bitmap getDefaultUserImage() {
		if (defaultUserImage == null) {
			int avatar_image_size = appContext.getResources().getDimensionPixelSize(R.dimen.avatar_image_size);
			defaultUserImage = svgBitmapSmallLogo(R.raw.ava_user, avatar_image_size);
		}
		return defaultUserImage;
	}

	/**
	 * Reads the dimension through the ClientSingleton resources instead of appContext, but it is
	 * the same avatar_image_size resource.
	 */
	public synchronized Bitmap getDefaultCallUserImage() {
		if (defaultCallUserImage == null) {
			int avatar_image_size = ClientSingleton.getClassSingleton().getResources()
					.getDimensionPixelSize(R.dimen.avatar_image_size);
			defaultCallUserImage = svgBitmapSmallLogo(R.raw.ic_call_avatar, avatar_image_size);
		}
		return defaultCallUserImage;
	}

	public synchronized Bitmap getDefaultCallConferenceImage() {
		if (defaultCallConferenceImage == null) {
			int avatar_image_size = ClientSingleton.getClassSingleton().getResources()
					.getDimensionPixelSize(R.dimen.avatar_image_size);
			defaultCallConferenceImage = svgBitmapSmallLogo(R.raw.ic_call_conf_avatar, avatar_image_size);
		}
		return defaultCallConferenceImage;
	}
	
	public synchronized Bitmap getIcGallery() {
		if (icGallery == null) {
			int avatar_image_size = appContext.getResources().getDimensionPixelSize(R.dimen.avatar_image_size);
			icGallery = svgBitmapSmallLogo(R.raw.ic_gallery, avatar_image_size);
		}
		return icGallery;
	}
	
	public synchronized Bitmap getIcBrokenImage() {
		if (icBrokenImage == null) {
			int avatar_image_size = appContext.getResources().getDimensionPixelSize(R.dimen.avatar_image_size);
			icBrokenImage = svgBitmapSmallLogo(R.raw.ic_broken_image, avatar_image_size);
		}
		return icBrokenImage;
	}

	/**
	 * Renders the same resource at the same size as getDefaultUserImage, so both hit the same
	 * rawId_size cache key while that entry is cached.
	 */
	public synchronized Bitmap getDefaultImage() {
		if (defaultImage == null) {
			int avatar_image_size = appContext.getResources().getDimensionPixelSize(R.dimen.avatar_image_size);
			defaultImage = svgBitmapSmallLogo(R.raw.ava_user, avatar_image_size);
		}
		return defaultImage;
	}

	public synchronized Bitmap getDefaultParkingImage() {
		if (defaultParkingImage == null) {
			int avatar_image_size = appContext.getResources().getDimensionPixelSize(R.dimen.avatar_image_size);
			defaultParkingImage = svgBitmapSmallLogo(R.raw.parking_ava, avatar_image_size);
		}
		return defaultParkingImage;
	}

	public synchronized Bitmap getDefaultAdminImage() {
		if (defaultAdminImage == null) {
			int avatar_image_size = appContext.getResources().getDimensionPixelSize(R.dimen.avatar_image_size);
			defaultAdminImage = svgBitmapSmallLogo(R.raw.ic_launcher, avatar_image_size);
		}
		return defaultAdminImage;
	}

	public synchronized Bitmap getDefaultPhoneImage() {
		if (defaultPhoneImage == null) {
			int avatar_image_size = appContext.getResources().getDimensionPixelSize(R.dimen.avatar_image_size);
			defaultPhoneImage = svgBitmapSmallLogo(R.raw.phoneava_grey, avatar_image_size);
		}
		return defaultPhoneImage;
	}

    /**
     * Stretches the SVG so its width and height match the screen separately, which can change its
     * aspect ratio. CENTER_CROP then fills the view, which matches its parent in both directions,
     * and the view is tagged background.
     */
    public ImageView getBackgroundImageView(String feature) {
		int rawId = ClientSingleton.getClassSingleton().getRawResourceId(feature);
		Bitmap bitmap = ImageCache.getSvgImage(rawId);
		float scaleWidth = (float) ClientApplication.SCREEN_WIDTH / (float) bitmap.getWidth();
		float scaleHeight = (float) ClientApplication.SCREEN_HEIGHT / (float) bitmap.getHeight();
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
		ImageView imageView = new ImageView(ClientSingleton.getApplicationContext());
		imageView.setImageBitmap(bitmap);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		imageView.setTag("background");
		return imageView;
	}

	/**
	 * Clears both the image cache and the avatar cache.
	 */
	public void clearCacheOnLowMemory() {
		// Each cache is logged before and after evictAll, so the log shows the size that was
		// dropped.
		ClientSingleton.toLog(getClass().getSimpleName(),
				"clearCacheOnLowMemory mMemoryCache.size()= " + mMemoryCache.size());
		mMemoryCache.evictAll();
		ClientSingleton.toLog(getClass().getSimpleName(),
				"clearCacheOnLowMemory mMemoryCache.size()= " + mMemoryCache.size());
		ClientSingleton.toLog(getClass().getSimpleName(),
				"clearCacheOnLowMemory mAvatarMemoryCache.size()= " + mAvatarMemoryCache.size());
		mAvatarMemoryCache.evictAll();
		ClientSingleton.toLog(getClass().getSimpleName(),
				"clearCacheOnLowMemory mAvatarMemoryCache.size()= " + mAvatarMemoryCache.size());
	}

	/**
	 * Looks up the bitmap under the file id. getBitmap already drops recycled entries, so on a
	 * miss the value is null and an ADD_FILE_TO_LOAD broadcast carries the FileInfo.
	 * putGalleryImage(FileInfo) caches under this same key.
	 */
	public Bitmap getContentImage(FileInfo fileInfo) {
		Bitmap bitmap = getBitmap(fileInfo.getId());
		if (bitmap == null || bitmap.isRecycled()) {
            Intent downloadFile = new Intent(Constants.ADD_FILE_TO_LOAD);
			downloadFile.putExtra("FileInfo", fileInfo);
			appContext.sendBroadcast(downloadFile);
			return bitmap;
		}
		return bitmap;
	}

	public void removeContentImage(String messageId) {
		mMemoryCache.remove(messageId);
	}

	/**
	 * Moves a bitmap cached under a message id to the file id, where getContentImage looks. If
	 * nothing was cached, a background load through putGalleryImage fills the file id instead and
	 * null is returned.
	 */
	public Bitmap resetContentImage(String messageId, String fileName, FileInfo fileInfo) {
		Bitmap bitmap = mMemoryCache.remove(messageId);
		if (bitmap != null) {
			putBitmap(fileInfo.getId(), bitmap);
		} else {
			putGalleryImage(fileInfo);
		}
		return bitmap;
	}

	/**
	 * Read-only lookup for notifications. Unlike getSessionInfoAvatar, it never sends a load
	 * request, and it turns a recycled bitmap into null.
	 */
	public Bitmap getSessionAvatarNotify(SessionInfo sessionInfo) throws Exception {
		Bitmap bitmap = mAvatarMemoryCache.get(sessionInfo.getSessionId());
		if (bitmap == null || bitmap.isRecycled()) {
			return null;
		}
		return bitmap;
	}

	public Bitmap getContactAvatarNotify(ContactInfo contact) {
		Bitmap bitmap = mAvatarMemoryCache.get(ClientSingleton.getClassSingleton().getUserID(contact));
		if (bitmap == null || bitmap.isRecycled()) {
			return null;
		}
		return bitmap;
	}

	/**
	 * On a miss the stale key is removed first, and a load is requested only when there is an
	 * avatar to fetch. The lookup result is returned unchanged.
	 */
	public Bitmap getSessionInfoAvatar(SessionInfo sessionInfo) {
		Bitmap bitmap = mAvatarMemoryCache.get(sessionInfo.getSessionId());
		if (bitmap == null || bitmap.isRecycled()) {
			mAvatarMemoryCache.remove(sessionInfo.getSessionId());
			// load when the session itself or its only party has an avatar
			if (sessionInfo.hasAvatar() || (sessionInfo.getParties().size() == 1
					&& sessionInfo.getParties().get(0).hasAvatar())) {
				Intent downloadFile = new Intent(Constants.ADD_AVATAR_TO_LOAD);
				// The SessionInfo travels under the extra name FileInfo, the same name used for
				// contact and file requests.
				downloadFile.putExtra("FileInfo", sessionInfo);
				appContext.sendBroadcast(downloadFile);
			}
		}
		return bitmap;
	}

	public Bitmap getContactInfoAvatarForNotification(ContactInfo contact) {
		if (contact == null) {
			return null;
		}
		Bitmap bitmap = mAvatarMemoryCache.get(ClientSingleton.getClassSingleton().getUserID(contact));
		if (bitmap == null || bitmap.isRecycled()) {
			return null;
		}
		return bitmap;
	}

	/**
	 * Sends a load request and returns null only when the contact has an avatar. A contact without
	 * an avatar triggers no broadcast.
	 */
	public Bitmap getContactInfoAvatar(ContactInfo contact) {
		if (contact == null) {
			return null;
		}
		Bitmap bitmap = mAvatarMemoryCache.get(ClientSingleton.getClassSingleton().getUserID(contact));
		if (bitmap == null || bitmap.isRecycled()) {
			if (contact.hasAvatar()) {
				mAvatarMemoryCache.remove(ClientSingleton.getClassSingleton().getUserID(contact));
				Intent downloadFile = new Intent(Constants.ADD_AVATAR_TO_LOAD);
				downloadFile.putExtra("FileInfo", contact);
				appContext.sendBroadcast(downloadFile);
				return null;
			}
			return bitmap;
		}
		return bitmap;
	}

	/**
	 * Used when an avatar has changed. The cached copy is dropped and a reload is requested every
	 * time, without the hasAvatar check that getContactInfoAvatar makes.
	 */
	public void getContactInfoAvatarChanged(ContactInfo contact) {
		mAvatarMemoryCache.remove(ClientSingleton.getClassSingleton().getUserID(contact));
		Intent downloadFile = new Intent(Constants.ADD_AVATAR_TO_LOAD);
		downloadFile.putExtra("FileInfo", contact);
		appContext.sendBroadcast(downloadFile);
	}

	public void getSessionInfoAvatarChanged(SessionInfo si) {
		mAvatarMemoryCache.remove(si.getSessionId());
		Intent downloadFile = new Intent(Constants.ADD_AVATAR_TO_LOAD);
		downloadFile.putExtra("FileInfo", si);
		appContext.sendBroadcast(downloadFile);
	}

	public BitmapDrawable svgToBitmapDrawable(int rawId) {
		Bitmap bitmap = svgToBitmap(rawId, false);
		return new BitmapDrawable(appContext.getResources(), bitmap);
	}

	/**
	 * Renders at document size times density and does not cache, so each call parses and draws
	 * again. A 40x40 document at density 2.5 gives 100x100.
	 */
	public Bitmap getCallLogo(int rawId) {
		try {
			SVG svg = SVG.getFromResource(appContext.getResources(), rawId);
			int width = (int) (svg.getDocumentWidth() * density);
			int height = (int) (svg.getDocumentHeight() * density);
			return renderToCanvas(svg, width, height);
		} catch (SVGParseException e) {
			ClientApplication.errorToLog(e);
		}
		return null;
	}

	/**
	 * Ids of zero or below mean no icon, such as the -1 from getITResourceMenuStateIcon, and give
	 * null before any parsing.
	 */
	public Bitmap svgToBitmap(int rawId, boolean big) {
		if (rawId <= 0) {
			return null;
		}
		try {
			// Reads a key such as 42__false, with a doubled underscore. getSvgBitmap(int, boolean)
			// caches this method's result under 42_big or 42_small.
			Bitmap bitmap = getBitmap(rawId + "_" + (big ? "_true" : "_false"));
			if (bitmap != null) {
				return bitmap;
			}
			SVG svg = SVG.getFromResource(appContext.getResources(), rawId);
			// big gives a square of imageSideSize. Otherwise the document size is scaled by
			// density, so 24x16 at density 3 becomes 72x48.
			int width = big ? imageSideSize : (int) (svg.getDocumentWidth() * density);
			int height = big ? imageSideSize : (int) (svg.getDocumentHeight() * density);
			return renderToCanvas(svg, width, height);
		} catch (SVGParseException e) {
			ClientApplication.errorToLog(e);
		}
		return null;
	}

	/**
	 * Static form that reads the application context's density, so it works before any ImageCache
	 * exists. A parse error is printed and null is returned.
	 */
	public static Bitmap getSvgImage(int svgImageId) {
		Bitmap bitmapFromSVG = null;
		try {
			double densityHelper = ClientSingleton.getApplicationContext().getResources().getDisplayMetrics().density;
			SVG svg = SVG.getFromResource(ClientSingleton.getApplicationContext().getResources(), svgImageId);
			int width = (int) (svg.getDocumentWidth() * densityHelper);
			int height = (int) (svg.getDocumentHeight() * densityHelper);
			svg.setDocumentHeight(height);
			svg.setDocumentWidth(width);
			bitmapFromSVG = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmapFromSVG);
			// saveLayer draws the SVG into an offscreen layer, and restoreToCount composites it
			// back onto the bitmap.
			int count = canvas.saveLayer(new RectF(0, 0, width, height), new Paint());
			svg.renderToCanvas(canvas);
			canvas.restoreToCount(count);
		} catch (SVGParseException e) {
			e.printStackTrace();
		}
		return bitmapFromSVG;
	}

	/**
	 * The bitmap is a square of the dimension resource's pixel size, whatever the document's own
	 * size.
	 */
	public static Bitmap getSvgImage(int svgImageId, int dimension) {
		Bitmap bitmapFromSVG = null;
		try {
			int avatarSize = ClientSingleton.getApplicationContext().getResources()
					.getDimensionPixelSize(dimension);
			SVG svg = SVG.getFromResource(ClientSingleton.getApplicationContext().getResources(), svgImageId);
			svg.setDocumentHeight(avatarSize);
			svg.setDocumentWidth(avatarSize);
			bitmapFromSVG = Bitmap.createBitmap(avatarSize, avatarSize, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmapFromSVG);
			int count = canvas.saveLayer(new RectF(0, 0, avatarSize, avatarSize), new Paint());
			svg.renderToCanvas(canvas);
			canvas.restoreToCount(count);
		} catch (SVGParseException e) {
			e.printStackTrace();
		}
		return bitmapFromSVG;
	}

	/**
	 * Asset renderings use the document's own size, without density scaling, and are cached under
	 * the bare asset name. Any exception, such as a missing asset, is logged and gives null.
	 */
	public Bitmap svgToBitmapSized(String svgName) {
		try {
			Bitmap bitmap = getBitmap(svgName);
			if (bitmap != null) {
				return bitmap;
			}
			SVG svg = SVG.getFromAsset(appContext.getAssets(), svgName);
			int width = (int) svg.getDocumentWidth();
			int height = (int) svg.getDocumentHeight();

			bitmap = renderToCanvas(svg, width, height);
			if (bitmap != null) {
				putBitmap(svgName, bitmap);
			}
			return bitmap;
		} catch (Exception e) {
			ClientApplication.errorToLog(e);
		}
		return null;
	}

	/**
	 * Defaults to a square of imageSideSize.
	 */
	public Bitmap svgToBitmap(String svgName) {
		return svgToBitmap(svgName, imageSideSize);
	}

	public Bitmap svgToBitmap(String svgName, int imageSideSize) {
		return svgToBitmap(svgName, imageSideSize, imageSideSize);
	}

	public Bitmap svgToBitmap(String svgName, int width, int height) {
		try {
			// The size is part of the key, so a.svg at 84x84 and at 48x48 are cached separately,
			// as a.svg_84x84 and a.svg_48x48.
			String cacheKey = svgName + "_" + width + "x" + height;
			Bitmap bitmap = getBitmap(cacheKey);
			if (bitmap != null) {
				return bitmap;
			}
			SVG svg = SVG.getFromAsset(appContext.getAssets(), svgName);
			bitmap = renderToCanvas(svg, width, height);
			if (bitmap != null) {
				putBitmap(cacheKey, bitmap);
			}
			return bitmap;
		} catch (Exception e) {
			ClientApplication.errorToLog(e);
		}
		return null;
	}

	/**
	 * Resource counterpart of the asset version. Its key is rawId_WxH, such as 42_48x48, and it
	 * has the same check for ids of zero or below as svgToBitmap(int, boolean).
	 */
	public Bitmap svgToBitmap(int rawId, int width, int height) {
		if (rawId <= 0) {
			return null;
		}
		try {
			String cacheKey = rawId + "_" + width + "x" + height;
			Bitmap bitmap = getBitmap(cacheKey);
			if (bitmap != null) {
				return bitmap;
			}
			SVG svg = SVG.getFromResource(appContext.getResources(), rawId);
			bitmap = renderToCanvas(svg, width, height);
			if (bitmap != null) {
				putBitmap(cacheKey, bitmap);
			}
			return bitmap;
		} catch (SVGParseException e) {
			ClientApplication.errorToLog(e);
		}
		return null;
	}

	/**
	 * Renders at the document's own size, with no density scaling and no caching.
	 */
	public Bitmap svgBitmapLogo(int svgRseource) {
		try {
			SVG svgLogo = SVG.getFromResource(appContext.getResources(), svgRseource);
			int width = (int) svgLogo.getDocumentWidth();
			int height = (int) svgLogo.getDocumentHeight();
			Bitmap bmLogo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			return renderToCanvas(svgLogo, width, height);
		} catch (SVGParseException e) {
			ClientApplication.errorToLog(e);
		}
		return null;
	}

	/**
	 * The key is rawId_size, such as 42_96. A parse failure is logged and falls back to
	 * getSvgBitmap(int), which renders at document size times density under rawId_small.
	 */
	public Bitmap svgBitmapSmallLogo(int svgRseource, int size) {
		String cacheKey = svgRseource + "_" + size;
		Bitmap bitmap = getBitmap(cacheKey);
		if (bitmap != null && !bitmap.isRecycled()) {
			return bitmap;
		} else {
			try {
				SVG svgLogo = SVG.getFromResource(appContext.getResources(), svgRseource);
				bitmap = renderToCanvas(svgLogo, size, size);
				if (bitmap != null) {
					putBitmap(cacheKey, bitmap);
				}
				return bitmap;
			} catch (SVGParseException e) {
				ClientApplication.errorToLog(e);
				return getSvgBitmap(svgRseource);
			}
		}
	}

	/**
	 * The key rawId_small caches the static getSvgImage rendering. getSvgBitmap(int, boolean) with
	 * big false uses the same key for its own rendering, so whichever runs first decides what that
	 * key holds.
	 */
	public Bitmap getSvgBitmap(int svgRseource) {
		String cacheKey = svgRseource + "_small";
		Bitmap bitmap = getBitmap(cacheKey);
		if (bitmap != null && !bitmap.isRecycled()) {
			return bitmap;
		} else {
			bitmap = getSvgImage(svgRseource);
			if (bitmap != null) {
				putBitmap(cacheKey, bitmap);
			}
		}
		return bitmap;
	}

	public Bitmap getSvgBitmap(String svgName) {
		// The key adds a suffix to the asset name, so it differs from the one svgToBitmapSized
		// uses. The two render at different sizes.
		String cacheKey = svgName + "_icon";
		Bitmap bitmap = getBitmap(cacheKey);
		if (bitmap != null && !bitmap.isRecycled()) {
			return bitmap;
		} else {
			bitmap = svgToBitmap(svgName);
			// Assets under cloud/ are not kept under the _icon key, although svgToBitmap(String)
			// has already cached them under name_WxH.
			if (bitmap != null && !svgName.startsWith("cloud/")) {
				putBitmap(cacheKey, bitmap);
			}
		}
		return bitmap;
	}

	public Bitmap getSvgBitmap(int svgRseource, boolean big) {
		String cacheKey = svgRseource + (big ? "_big" : "_small");
		Bitmap bitmap = getBitmap(cacheKey);
		if (bitmap != null && !bitmap.isRecycled()) {
			return bitmap;
		} else {
			bitmap = svgToBitmap(svgRseource, big);
			if (bitmap != null) {
				putBitmap(cacheKey, bitmap);
			}
		}
		return bitmap;
	}

	/**
	 * The image is cached raw under the group id and handed out as a rounded copy. With no image
	 * file, or one that does not decode, the default group image is returned.
	 */
	public Bitmap getGroupAvatar(ContactGroup contactGroup) throws Exception {
		Bitmap bitmap = getBitmap(contactGroup.getId());
		if (bitmap == null || bitmap.isRecycled()) {
			if (contactGroup.getImageFile() != null) {
				bitmap = getAvatarBitmap(contactGroup.getImageFile());
				if (bitmap != null) {
					putBitmap(contactGroup.getId(), bitmap);
					return getRoundedBitmap(bitmap);
				} else {
					return getDefaultGroupImage();
				}
			} else {
				return getDefaultGroupImage();
			}
		}
		return getRoundedBitmap(bitmap);
	}

	/**
	 * A null or missing file gives null. Otherwise the file is thumbnailed to a square of
	 * avatar_image_size through ScalingUtilities.
	 */
	public Bitmap getAvatarBitmap(File imageFile) throws Exception {
		if (imageFile != null && imageFile.exists()) {
			int avatar_image_size = appContext.getResources().getDimensionPixelSize(R.dimen.avatar_image_size);
			return ScalingUtilities.extractThumbnail(imageFile.getAbsolutePath(), avatar_image_size, avatar_image_size,
					true);
		}
		return null;
	}

	public Bitmap getProfileAvatar(File file, int width, int height) throws Exception {
		if (file != null && file.exists()) {
			return ScalingUtilities.extractThumbnail(file.getAbsolutePath(), width, height, true);
		}
		return null;
	}

	/**
	 * Setting the document size to the target makes the SVG fill the bitmap. Width and height must
	 * be positive, because Bitmap.createBitmap throws IllegalArgumentException otherwise.
	 */
	public Bitmap renderToCanvas(SVG svg, int width, int height) {
		Bitmap bitmapSVG = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(bitmapSVG);
		int count = cv.saveLayer(new RectF(0, 0, width, height), new Paint());
		svg.setDocumentWidth(width);
		svg.setDocumentHeight(height);
		svg.renderToCanvas(cv);
		cv.restoreToCount(count);
		return bitmapSVG;
	}

	/**
	 * Encodes bp as PNG bytes so BitmapFactory can read its bounds and choose an inSampleSize
	 * before decoding. The output is size pixels high, with its width from calculateImageWidth. bp
	 * is left intact, and the decoded intermediate is recycled once it has been scaled.
	 */
	public Bitmap getResizedUserImage(Bitmap bp, int size) {

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bp.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] array = stream.toByteArray();

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inJustDecodeBounds = true;

		// With inJustDecodeBounds set, this call only fills in the width and height in options.
		BitmapFactory.decodeByteArray(array, 0, array.length, options);
		int scaledWidth = ScalingUtilities.calculateImageWidth(options, size);
		options.inSampleSize = ScalingUtilities.calculateInSampleSize(options, scaledWidth, size);
		options.inJustDecodeBounds = false;
		Bitmap decodeByteArray = BitmapFactory.decodeByteArray(array, 0, array.length, options);
		final Bitmap resultBitmap = Bitmap.createScaledBitmap(decodeByteArray, scaledWidth, size, true);
		decodeByteArray.recycle();
		return resultBitmap;
	}

	/**
	 * Scales each axis on its own, so scaling 200x100 to 100x100 uses factors 0.5 and 1.0 and
	 * squashes the width. Every call is logged at error level.
	 */
	public static Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
		Log.e("ImageCache",
				"getResizedBitmap " + newWidth + "x" + newHeight + " " + width + "x" + height + " scaleWidth = "
						+ scaleWidth + " height = " + scaleHeight);
		return resizedBitmap;
	}

	/**
	 * Uses SMALL_RADIUS scaled by density. If rounding throws, the input is returned unrounded.
	 */
	public Bitmap getRoundedBitmap(Bitmap bitmap) {
		try {
			return getRoundedBitmap(SMALL_RADIUS, bitmap);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public Bitmap getRoundedBitmap(int pixels, Bitmap bitmap) throws Exception {
		return getRoundedBitmap(pixels, true, bitmap);
	}

	/**
	 * Crops to a square of the shorter side, taken from the top-left corner because rect is both
	 * source and destination, so 120x80 keeps x 0 to 80. The rounded rectangle is drawn as a mask,
	 * and SRC_IN keeps bitmap pixels only inside it. The input is recycled afterwards, so callers
	 * must use the returned bitmap. Null or recycled input gives null.
	 */
	public Bitmap getRoundedBitmap(int cornerPixels, boolean useDencity, Bitmap bitmap) throws Exception {
		if (bitmap == null || bitmap.isRecycled()) {
			return null;
		}
		int side = bitmap.getWidth();
		int heigth = bitmap.getHeight();
		if (side > heigth) {
			side = heigth;
		}
		Bitmap output = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(output);
		int count = cv.saveLayer(0, 0, side, side, null, Canvas.ALL_SAVE_FLAG);
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, side, side);
		final RectF rectF = new RectF(rect);
		// With useDencity true the radius is multiplied by density, so 10 at density 2.75 gives
		// 27.5 px.
		float pixels = (float) (cornerPixels * (useDencity ? density : 1));
		paint.setAntiAlias(true);
		cv.drawARGB(0, 0, 0, 0);
		cv.drawRoundRect(rectF, pixels, pixels, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		if (!bitmap.isRecycled()) {
			cv.drawBitmap(bitmap, rect, rect, paint);
			cv.restoreToCount(count);
			bitmap.recycle();
		}
		return output;
	}

	/**
	 * Rounds only the bottom corners. After the rounded rectangle, the two top quarters are filled
	 * square, so SRC_IN keeps the full top corners. The radius is SMALL_RADIUS in raw pixels, and
	 * unlike getRoundedBitmap this method does not recycle the input.
	 */
	public Bitmap getBottomRoundedBitmap(Bitmap bitmap) {
		int side = bitmap.getWidth();
		int heigth = bitmap.getHeight();
		if (side > heigth) {
			side = heigth;
		}
		Bitmap output = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(output);
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, side, side);
		final RectF rectF = new RectF(rect);
		final Rect topRightQuarter = new Rect(side / 2, 0, side, side / 2);
		final Rect topLeftQuarter = new Rect(0, 0, side / 2, side / 2);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(3.0f);
		cv.drawARGB(0, 0, 0, 0);
		float pixels = SMALL_RADIUS;
		cv.drawRoundRect(rectF, pixels, pixels, paint);
		cv.drawRect(topRightQuarter, paint);
		cv.drawRect(topLeftQuarter, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		cv.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * Decodes an asset at full size without caching. The stream is closed in finally even if
	 * decoding throws.
	 */
	public Bitmap getImageAsset(String assetName) {
		AssetManager assetManager = appContext.getAssets();
		InputStream istr;
		Bitmap bitmap = null;
		try {
			istr = assetManager.open(assetName);
			try {
				bitmap = BitmapFactory.decodeStream(istr, null, null);
			} finally {
				istr.close();
			}
		} catch (Exception e) {
			// missing or undecodable asset yields null
		}
		return bitmap;
	}

	/**
	 * The key is the bare resource id as text, which keeps it apart from the suffixed SVG keys in
	 * the same cache.
	 */
	public Bitmap getImage(int resourceId) {
		Bitmap image = getBitmap(String.valueOf(resourceId));
		if (image == null || image.isRecycled()) {
			image = BitmapFactory.decodeResource(appContext.getResources(), resourceId);
			putBitmap(String.valueOf(resourceId), image);
		}
		return image;
	}

	/**
	 * Each call starts a new thread that resolves the path and passes the file to setMediaImage
	 * under id, which caches it and sends the repaint broadcasts. Failures are only logged.
	 */
	public void putGalleryImage(final String id, final String path) {
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					File file = getGalleryImage(path);
					if (file != null) {
						setMediaImage(id, file);
					}
				} catch (Exception e) {
					ClientApplication.errorToLog(e);
				}
			}
		};
		Thread thread = new Thread(runnable);
		thread.start();
	}

	/**
	 * A path naming an existing file is used directly. Otherwise the path is parsed as a Uri and
	 * fetched through FileUtils.loadFromDrive, so a content URI string also works. Null is
	 * returned when both fail, and also when new File throws, as it does for a null path.
	 */
	public File getGalleryImage(String path) {
		boolean fileExists = false;
		File file = null;
		try {
			file = new File(path);
		} catch (Exception e) {
			return file;
		}
		try {
			fileExists = file.exists();
		} catch (Exception e) {
			return file;
		}
		file = fileExists ? file : null;
		if (file == null) {
			try {
				Uri uri = Uri.parse(path);
				file = FileUtils.loadFromDrive(appContext, uri);
			} catch (Exception exc) {
				// not loadable from the drive either: return null
			}
		}
		return file;
	}

	/**
	 * Entries without an id are skipped, since the id is the cache key. On a new thread, the file
	 * is fetched first from the client connector and then from FileLocation, and the image is
	 * decoded at maxImageSize.
	 */
	public void putGalleryImage(final FileInfo fileInfo) {
		if (fileInfo.getId() == null) {
			return;
		}
		Runnable runnable = new Runnable() {
			public void run() {

				File file = null;
				try {
					file = ClientSingleton.getClassSingleton().getClientConnector().getFile(fileInfo);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (file == null) {
					file = FileLocation.getFile(fileInfo);
				}
				if (file == null) {
					return;
				}
				try {
					setMediaImage(fileInfo.getId(), file);
				} catch (Exception e) {
					ClientSingleton.toLog(getClass().getSimpleName(), "Error in putImageInGallery. file : "
							+ fileInfo.getFilename() + "\n" + "ex:" + ClientApplication.errorToString(e));
				}
			}
		};
		Thread thread = new Thread(runnable);
		thread.start();
	}

	/**
	 * These overloads use maxImageSize for both bounds and 0 for orientation. This one keys the
	 * cache by the file's absolute path.
	 */
	public Bitmap setMediaImage(File file, boolean save) throws Exception {
		return setMediaImage(file.getAbsolutePath(), file, maxImageSize, maxImageSize, 0, save);
	}

	public Bitmap setMediaImage(String messageId, File file) throws Exception {
		return setMediaImage(messageId, file, maxImageSize, maxImageSize, 0, true);
	}

	public Bitmap setMediaImage(String messageId, File file, boolean save) throws Exception {
		return setMediaImage(messageId, file, maxImageSize, maxImageSize, 0, save);
	}

	/**
	 * Picks a decoder by file type. Video gets a mini-kind thumbnail scaled to fit the bounds, and
	 * GIFs are thumbnailed by ScalingUtilities. Other files go through getBitmap(File, int), with
	 * fixedImageWidth as a square bound.
	 */
	public Bitmap setMediaImage(String messageId, File file, int fixedImageWidth, int scaledHeight, int orientation,
			boolean putInCache) throws Exception {
		if (file == null) {
			return null;
		}
		ClientSingleton.toLog("IMAGE", "setMediaImage id=" + messageId + "\n file=" + file + " size=" + fixedImageWidth
				+ "x" + scaledHeight);
		Bitmap ret = null;
		if (FileUtils.isVideo(file.getAbsolutePath())) {
			ret = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
			if (ret != null) {
				ret = ScalingUtilities.createScaledBitmap(ret, fixedImageWidth, scaledHeight,
						ScalingUtilities.ScalingLogic.FIT);
			}
		} else if (FileUtils.isGif(file.getAbsolutePath())) {
			// A GIF requested at max(maxImageSize, MAX_WIDTH) is extracted with -1 bounds. Any
			// other width uses the given bounds.
			if (fixedImageWidth == Math.max(maxImageSize, ScalingUtilities.MAX_WIDTH)) {
				ret = ScalingUtilities.extractThumbnail(file.getAbsolutePath(), -1, -1, false);
			} else {
				ret = ScalingUtilities.extractThumbnail(file.getAbsolutePath(), fixedImageWidth, scaledHeight, false);
			}
		} else {
			ret = getBitmap(file, fixedImageWidth);
		}
		ClientSingleton.toLog("IMAGE", "setMediaImage setMediaImage id=" + messageId + " bitmap=" + ret);
        // The viewer repaint is sent whether or not decoding succeeded and whether or not caching
        // was requested.
        Intent intent = new Intent(Constants.REPAINT_IMAGE_VIEWER);
		intent.putExtra("messageId", messageId);
		appContext.sendBroadcast(intent);
		if (ret != null && putInCache) {
			// The bitmap is cached before the chat repaint and transfer-ended broadcasts are sent,
			// so it is already stored under messageId when they go out.
			putBitmap(messageId, ret);
            Intent contentLoaded = new Intent(Constants.REPAINT_CHAT_MESSAGE);
			contentLoaded.putExtra("messageId", messageId);
			appContext.sendBroadcast(contentLoaded);
            Intent transferEnded = new Intent(IntentConstants.FILE_TRANSFER_ENDED);
			transferEnded.putExtra("messageId", messageId);
			appContext.sendBroadcast(transferEnded);
		}
		return ret;
	}

	private Bitmap getBitmap(File file) throws Exception {
		return getBitmap(file, maxImageSize);
	}

	/**
	 * Bounds both sides by size. The last flag passed to ScalingUtilities is false here, while the
	 * avatar methods pass true.
	 */
	public Bitmap getBitmap(File file, int size) throws Exception {
		return ScalingUtilities.extractThumbnail(file.getAbsolutePath(), size, size, false);
	}

	/**
	 * The radius is applied in raw pixels, with no density scaling and no square crop.
	 */
	public RoundedBitmapDrawable geRoundedBitmapDrawable(int cornerRaius, Bitmap bitmap) {
		RoundedBitmapDrawable roundImg = RoundedBitmapDrawableFactory.create(appContext.getResources(), bitmap);
		roundImg.setCornerRadius(cornerRaius);
		return roundImg;
	}

	/**
	 * The border is a fortieth of the source width, so a 200 px wide source gets 5 px. The shader
	 * clamps the source at its own scale from the top-left, so a source larger than size shows
	 * only that corner. The stroke is centered at the radius minus half the border so it stays
	 * inside: size 100 with a 5 px border gives 50 - 2 = 48, as 5 / 2 is integer division.
	 */
	public Bitmap getCircularBitmapWithBorder(Bitmap bitmap, int size, int borderColor) {

		if (bitmap == null || bitmap.isRecycled()) {
			return null;
		}

		int borderWidth = bitmap.getWidth() / 40;
		// The size argument is used as the full side of the square output, so the circle's
		// diameter equals it.
		int canvasSize = size;

		Bitmap outputBitmap = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.ARGB_8888);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setShader(shader);
		Canvas cv = new Canvas(outputBitmap);

		int count = cv.saveLayer(0, 0, canvasSize, canvasSize, null, Canvas.ALL_SAVE_FLAG);
		cv.drawCircle(canvasSize / 2, canvasSize / 2, canvasSize / 2.0f, paint);
		paint.setShader(null);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(borderColor);
		paint.setStrokeWidth(borderWidth);
		cv.drawCircle(canvasSize / 2, canvasSize / 2, (canvasSize / 2.0f) - (borderWidth / 2), paint);
		cv.restoreToCount(count);

		return outputBitmap;
	}

	/**
	 * Sorts densityDpi into a qualifier name. Unlisted values, such as 240 or 280, keep hdpi, and
	 * low density maps to mdpi. The local density hides the static field.
	 */
	public String getDeviceResolution() {
		int density = appContext.getResources().getDisplayMetrics().densityDpi;
		String resolution = "hdpi";
		switch (density) {
		case DisplayMetrics.DENSITY_LOW:
		case DisplayMetrics.DENSITY_MEDIUM:
			resolution = "mdpi";
			break;
		case DisplayMetrics.DENSITY_XHIGH:
		case DisplayMetrics.DENSITY_360:
			resolution = "xhdpi";
			break;
		case DisplayMetrics.DENSITY_400:
		case DisplayMetrics.DENSITY_420:
		case DisplayMetrics.DENSITY_XXHIGH:
			resolution = "xxhdpi";
			break;
		case DisplayMetrics.DENSITY_560:
		case DisplayMetrics.DENSITY_XXXHIGH:
			resolution = "xxxhdpi";
			break;
		}
		ClientSingleton.toLog("MobileApplication", "DeviceResolution density=" + density + " resolution=" + resolution);
		return resolution;
	}

	/**
	 * Gets or creates the drawable under the instance lock, so concurrent calls for the same emoji
	 * share one drawable.
	 */
	public synchronized AnimatedGifDrawable getSpanEmoji(String emoji) {
		if (spanEmoji.get(emoji) != null) {
			return spanEmoji.get(emoji);
		} else {
			AnimatedGifDrawable emojiDrawable = new AnimatedGifDrawable(emoji);
			spanEmoji.put(emoji, emojiDrawable);
			return emojiDrawable;
		}
	}

	/**
	 * PNG is lossless, so the quality value 100 does not change the output.
	 */
	public static byte[] bitmapToByteArray(Bitmap image) throws Exception {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream.toByteArray();
	}

	public void putBitmap(String key, Bitmap bitmap) {
		mMemoryCache.put(key, bitmap);
	}

	/**
	 * Recycled entries are removed on read and reported as null, so this method never returns a
	 * recycled bitmap.
	 */
	public Bitmap getBitmap(String key) {
		if (key == null) {
			return null;
		}
		Bitmap b = mMemoryCache.get(key);
		if (b != null && b.isRecycled()) {
			mMemoryCache.remove(key);
			b = null;
		}
		return b;
	}

	public void removeBitmap(String key) {
		mMemoryCache.remove(key);
	}

	public void removeAvatarBitmap(String key) {
		mAvatarMemoryCache.remove(key);
	}

	/**
	 * Same recycled-entry cleanup as getBitmap(String), applied to the avatar cache.
	 */
	public Bitmap getAvatarFromBitmap(String key) {
		if (key == null) {
			return null;
		}
		Bitmap b = mAvatarMemoryCache.get(key);
		if (b != null && b.isRecycled()) {
			mAvatarMemoryCache.remove(key);
			b = null;
		}
		return b;
	}

	/**
	 * Stores the rounded copy, not img. Rounding recycles img unless it throws, so callers should
	 * keep the returned bitmap. A null img or key gives null.
	 */
	public Bitmap putAvatarBitmap(String key, Bitmap img) {
		if (img == null) {
			return null;
		}
		Bitmap bitmap = getRoundedBitmap(img);

		if ((key == null) || (bitmap == null)) {
			return null;
		}

		mAvatarMemoryCache.put(key, bitmap);
		return bitmap;
	}

	/**
	 * Static and uncached. It reads the static imageSideSize, which is 84 until an ImageCache has
	 * been constructed and the dimension resource's value after that.
	 */
	public static Bitmap getDefaultUserImage(Context context) throws SVGParseException {
		SVG svg = SVG.getFromResource(context.getResources(), R.raw.ava_user);
		Bitmap bitmap = Bitmap.createBitmap(imageSideSize, imageSideSize, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		int count = canvas.saveLayer(new RectF(0, 0, imageSideSize, imageSideSize), new Paint(),
				Canvas.ALL_SAVE_FLAG);
		svg.setDocumentWidth(imageSideSize);
		svg.setDocumentHeight(imageSideSize);
		svg.renderToCanvas(canvas);
		canvas.restoreToCount(count);
		return bitmap;
	}

	/**
	 * Decodes at half resolution, so 4000x3000 becomes 2000x1500, then center-crops and scales it
	 * to an imageSideSize square. Exceptions and OutOfMemoryError are printed and give null.
	 */
	public static Bitmap extractThumbnail(File file) {
		Bitmap bitmap = null;
		Bitmap result = null;
		try (FileInputStream fileInput = new FileInputStream(file);) {
			FileDescriptor fd = fileInput.getFD();
			BitmapFactory.Options options = new BitmapFactory.Options();
			if (fd != null) {
				options.inSampleSize = 2;
				options.inJustDecodeBounds = false;
				options.inDither = false;
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				bitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);
				if (bitmap != null) {
					result = ThumbnailUtils.extractThumbnail(bitmap, imageSideSize, imageSideSize);
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The prefix before the first colon picks the icon, as in Viber:123, and unknown prefixes keep
	 * the theme-dependent default. Without a colon the default is used, or null when isBig. Unlike
	 * getChannelBitmapInt, this method does not map Telegram, and its Viber icon ignores the
	 * theme.
	 */
	public Bitmap getChannelBitmap(String channel, boolean isBig) {
		int icon = ClientSingleton.IS_DARK_THEME ? R.raw.ic_chat_white : R.raw.ic_chat_channel_night;
		int pos = channel.indexOf(':');
		if (pos != -1) {
			String type = channel.substring(0, pos);
			if ("Viber".equals(type)) {
				icon = R.raw.ic_viber;
			} else if ("FacebookMessenger".equals(type)) {
				icon = R.raw.ic_messenger_night;
			} else if ("Facebook".equals(type)) {
				icon = R.raw.ic_facebook;
			} else if ("Twitter".equals(type)) {
				icon = R.raw.ic_twitter;
			} else if ("WebChat".equals(type)) {
				icon = R.raw.ic_chat_channel;
			}
		}
		if (isBig && pos == -1) {
			return null;
		}
		return getSvgBitmap(icon);
	}

	/**
	 * Returns the resource id itself, with -1 in place of null for isBig channels that have no
	 * colon.
	 */
	public int getChannelBitmapInt(String channel, boolean isBig) {
		int icon = ClientSingleton.IS_DARK_THEME ? R.raw.ic_chat_white : R.raw.ic_chat_channel_night;
		int pos = channel.indexOf(':');
		if (pos != -1) {
			String type = channel.substring(0, pos);
			if ("Viber".equals(type)) {
				icon = ClientSingleton.IS_DARK_THEME ? R.raw.ic_viber_night : R.raw.ic_viber;
			} else if ("Telegram".equals(type)) {
				icon = R.raw.ic_telegram_night;
			} else if ("FacebookMessenger".equals(type)) {
				icon = R.raw.ic_messenger_night;
			} else if ("Facebook".equals(type)) {
				icon = R.raw.ic_facebook;
			} else if ("Twitter".equals(type)) {
				icon = R.raw.ic_twitter;
			} else if ("WebChat".equals(type)) {
				icon = R.raw.ic_chat_channel;
			}
		}
		if (isBig && pos == -1) {
			icon = -1;
		}
		return icon;
	}

	/**
	 * The cast holds because toBitmap true yields only a Bitmap or null.
	 */
	public Bitmap getM1ResourceOnLineStateSvg(int status) {
		return (Bitmap) getM1ResourceOnLineStateSvg(status, true);
	}

	/**
	 * With no connectivity, both forms return null. Statuses 1, 5, 6, 7 and 8 map to ic_online.
	 * Any other status gives null in bitmap form and the Integer -1 otherwise.
	 */
	public Object getM1ResourceOnLineStateSvg(int status, boolean toBitmap) {
		int iconRes = -1;
		if (!Connectivity.isConnected(appContext)) {
			return null;
		} else {
			switch (status) {
			case 1:
			case 5:
			case 6:
			case 7:
			case 8:
				iconRes = R.raw.ic_online;
				break;
			}
		}
		if (toBitmap) {
			return iconRes == -1 ? null : getSvgBitmap(iconRes);
		}
		return iconRes;
	}

	/**
	 * An invisible state's -1 reaches svgToBitmap, which returns null for ids of zero or below.
	 */
	public Bitmap getResourceStateBitmap(int stateId) {
		return svgToBitmap(getITResourceMenuStateIcon(stateId), false);
	}

	public Bitmap getResourceStateBitmap(ContactInfo contact) {
		int id = getResourceStateRID(contact);
		if (id == -1) {
			return null;
		}
		return svgToBitmap(id, false);
	}

	public int getResourceStateRID(ContactInfo contact) {
		return getITResourceMenuStateIcon(contact.getState());
	}

	/**
	 * Online icons are looked up by resource name through getRawResourceId, while the other states
	 * use compiled ids. All five call-related states share the busy icon.
	 */
	public int getITResourceMenuStateIcon(int state) {
		int iconRes = ClientSingleton.IS_DARK_THEME ? R.raw.it_status_offline_night : R.raw.it_status_offline;
		switch (state) {
		case ContactInfo.STATE_OFFLINE:
			iconRes = ClientSingleton.IS_DARK_THEME
					? R.raw.it_status_offline_night : R.raw.it_status_offline;
			break;
		case ContactInfo.STATE_ONLINE:
			iconRes = ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("it_status_online_night")
					: ClientSingleton.getClassSingleton().getRawResourceId("it_status_online");
			break;
		case ContactInfo.STATE_AWAY:
			iconRes = ClientSingleton.IS_DARK_THEME ? R.raw.it_status_away_night : R.raw.it_status_away;
			break;
		case ContactInfo.STATE_BUSY:
		case ContactInfo.STATE_FOLLOWME:
		case ContactInfo.STATE_DIALING:
		case ContactInfo.STATE_RINGING:
		case ContactInfo.STATE_CONNECTED:
			iconRes = ClientSingleton.IS_DARK_THEME ? R.raw.it_status_busy_night : R.raw.it_status_busy;
			break;
		// STATE_INVISIBLE has no icon, so -1 is returned. getResourceStateBitmap(ContactInfo) turns that
		// into null. Unlisted states use the offline icon.
		case ContactInfo.STATE_INVISIBLE:
			iconRes = -1;
			break;
		}
		return iconRes;
	}

	/**
	 * Maps the numeric state to a status icon found by name. For state 4, a contact whose status
	 * is set but not approved shows offline, and otherwise gets ic_eq_online_nb. Unlisted states,
	 * including 2 and 5, get the away icon.
	 */
	private int getResourcePBXStateSvg(ContactInfo userInfo) {
		int stateIcon = R.raw.it_status_offline_night;
		switch (userInfo.getState()) {
		case -1:
		case 0:
			stateIcon = ClientSingleton.getClassSingleton().getRawResourceId("ic_status_offline_nb");
			break;
		case 1:
			stateIcon = ClientSingleton.getClassSingleton().getRawResourceId("ic_status_online_nb");
			break;
		case 3:
		case 8:
			stateIcon = ClientSingleton.getClassSingleton().getRawResourceId("ic_status_busy_nb");
			break;
		case 4:
			stateIcon = userInfo.getStatus() != -1
					&& ClientSingleton.getClassSingleton().getContactStatus(userInfo) != ContactInfo.STATUS_APPROVED
							? ClientSingleton.getClassSingleton().getRawResourceId("ic_status_offline_nb")
							: ClientSingleton.getClassSingleton().getRawResourceId("ic_eq_online_nb");
			break;
		case 6:
			stateIcon = ClientSingleton.getClassSingleton().getRawResourceId("arrowup_blue");
			break;
		case 7:
			stateIcon = ClientSingleton.getClassSingleton().getRawResourceId("arrowdown_red");
			break;
		default:
			stateIcon = ClientSingleton.getClassSingleton().getRawResourceId("ic_status_away_nb");
			break;
		}
		return stateIcon;
	}

	/**
	 * STATE_FOLLOWME is colored as away here, although getITResourceMenuStateIcon gives it the
	 * busy icon. The color is resolved against the current activity from ClientSingleton.
	 */
	public int getResourcePBXStateColor(ContactInfo contact) {
		int stateColorRes = R.color.offline_state;
		switch (contact.getState()) {
		case -1:
		case ContactInfo.STATE_OFFLINE:
			stateColorRes = R.color.offline_state;
			break;
		case ContactInfo.STATE_ONLINE:
			stateColorRes = R.color.online_state;
			break;
		case ContactInfo.STATE_AWAY:
		case ContactInfo.STATE_FOLLOWME:
			stateColorRes = R.color.away_state;
			break;
		case ContactInfo.STATE_BUSY:
		case ContactInfo.STATE_DIALING:
		case ContactInfo.STATE_RINGING:
		case ContactInfo.STATE_CONNECTED:
			stateColorRes = R.color.busy_state;
			break;
		// For STATE_INVISIBLE the color also depends on the contact's status. If the status is set and the
		// contact status is not STATUS_APPROVED, it shows as offline.
		case ContactInfo.STATE_INVISIBLE:
			if (contact.getStatus() != -1 && ClientSingleton.getClassSingleton().getContactStatus(contact) != ContactInfo.STATUS_APPROVED) {
				stateColorRes = R.color.offline_state;
			} else {
				stateColorRes = R.color.eq_online_state;
			}
			break;
		default:
			stateColorRes = R.color.away_state;
			break;
		}
		return ContextCompat.getColor(ClientSingleton.getClassSingleton().getActivity(), stateColorRes);
	}

	/**
	 * Clears the avatar key that matches the item. For a contact that is its user id. For a
	 * session it is the session id when the session has an avatar, or its single party's user id
	 * when that party has one. Any item that is not a ContactInfo is cast to SessionInfo, so other
	 * types throw ClassCastException.
	 */
	public void removeAvatar(Object item) throws Exception {
		if (item instanceof ContactInfo) {
			removeAvatarBitmap(ClientSingleton.getClassSingleton().getUserID((ContactInfo) item));
		} else {
			SessionInfo sessionInfo = (SessionInfo) item;
			if (sessionInfo.hasAvatar()) {
				removeAvatarBitmap(sessionInfo.getSessionId());
			} else if (sessionInfo.getParties().size() == 1) {
				ContactInfo contactInfo = sessionInfo.getParties().get(0);
				if (contactInfo.hasAvatar()) {
					removeAvatarBitmap(ClientSingleton.getClassSingleton().getUserID(contactInfo));
				}
			}
		}
	}

	public void setSvgToMyView(MyImageView myImageView, int svgRawId) {
		setSvgToMyView(myImageView, svgRawId, -1);
	}

	/**
	 * A null view is ignored. The two-argument form passes -1 as size.
	 */
	public void setSvgToMyView(MyImageView myImageView, int svgRawId, int size) {
		if (myImageView != null) {
			myImageView.setImageBitmap(svgRawId, size);
		}
	}

	/**
	 * Switches between the speaker-on and speaker-off icons through TimerExecutor's runOnUiThread.
	 */
	public void setSpeakerphoneOn(MyImageView imageView, boolean isChecked, boolean cti) {
		TimerExecutor.getInstance().runOnUiThread(
				() -> setSvgToMyView(imageView, isChecked ? R.raw.call_speaker_on : R.raw.call_speaker_off));
	}
}
