/*
 * Shows an avatar for a contact or chat session inside a LinearLayout that holds one image child,
 * falling back to a default image with the name's initials painted over it. setObjectInfo and
 * onAttach look the object up in the shared image cache, evict recycled bitmaps and ask
 * AvatarImagesPoolLoader to fetch missing ones, passing it this view. Global-layout and scroll
 * callbacks rerun that same cache check. Detaching cancels the pending download and forgets the
 * object. The hasBitmap flag, set by setBitmap, decides whether dispatchDraw paints initials.
 */
package smile.android.api.util.threadpool.avatarimages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicReference;

import smile.android.api.R;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

public class AvatarImageView extends LinearLayout implements ViewTreeObserver.OnGlobalLayoutListener, ViewTreeObserver.OnScrollChangedListener {
	private Paint paint;
	/**
	 * Expected to be a ContactInfo or SessionInfo; any other non-null type reaches a SessionInfo
	 * cast in hasAvatar, getObjectId, getObjectAvatar and getDefaultAvatar and throws
	 * ClassCastException.
	 */
	private Object objectInfo;
	private AvatarImageViewStub avatarImageViewStub;
	private AvatarImageRunnable mDownloadThread;
	/**
	 * True only when a real bitmap, not the default image, was last passed to setBitmap.
	 */
	private boolean hasBitmap;
	private final int mHideShowResId = -1;
	private final Rect textBounds = new Rect();
	/**
	 * Both fields are overwritten by getContactChars on every draw that shows initials.
	 */
	StringTokenizer tokenizer;
	String ret = "";

	public AvatarImageView(Context context) {
		super(context);
		init(context);
	}

	public AvatarImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public AvatarImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * The image child fills the whole layout, so its clip bounds match those used by drawCenter.
	 */
	private void init(Context context) {
		avatarImageViewStub = new AvatarImageViewStub(context);
		avatarImageViewStub.setDrawingCacheEnabled(false);
		avatarImageViewStub.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(avatarImageViewStub);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		getViewTreeObserver().addOnScrollChangedListener(this);
		getViewTreeObserver().addOnGlobalLayoutListener(this);
		onAttach();
	}

	/**
	 * Returns early only for a live cached bitmap. A recycled or missing bitmap starts a download
	 * and then falls through to setBitmap(null). That call also runs when the object has no
	 * avatar, so the default image is shown until the download completes.
	 */
	private void onAttach() {
		if (objectInfo != null) {
			if (hasAvatar(objectInfo)) {
				Bitmap avatarImage = getAvatar();
				if (avatarImage != null) {
					if (!avatarImage.isRecycled()) {
						setBitmap(avatarImage);
						return;
					} else {
						try {
							// The recycled bitmap is removed so later cache lookups stop returning
							// an unusable image.
							ClientSingleton.getClassSingleton().getImageCache().removeAvatar(objectInfo);
						} catch (Exception e) {
							e.printStackTrace();
						}
						mDownloadThread = AvatarImagesPoolLoader.startDownload(this);
					}
				} else {
					setBitmap(null);
					mDownloadThread = AvatarImagesPoolLoader.startDownload(this);
				}
			}
			setBitmap(null);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Runs before super so the download is cancelled and objectInfo cleared while the view is
		// still attached.
		onRecycled();
		super.onDetachedFromWindow();
		getViewTreeObserver().removeOnGlobalLayoutListener(this);
		getViewTreeObserver().removeOnScrollChangedListener(this);
	}

	/**
	 * Resets state so a reused view keeps no previous object or pending download. It also unhooks
	 * the child's drawable callback.
	 */
	public void onRecycled() {
		clearBitmap();
		objectInfo = null;
		AvatarImagesPoolLoader.removeDownload(mDownloadThread);
		Drawable drawable = avatarImageViewStub.getDrawable();
		if (drawable != null) {
			drawable.setCallback(null);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			super.onDraw(canvas);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		try {
			// Drawn after the child image so the initials appear over the default image.
			if (objectInfo != null && !hasBitmap) {
				// Initials are painted only while no real bitmap is shown; the text comes from
				// objectInfo.toString().
				drawCenter(canvas, getContactChars());
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * textBounds first receives the canvas clip to get its size, then is overwritten by the text's
	 * own bounds. For a 100x100 clip and text bounds of width 40, left 2, height 20, bottom 0, the
	 * text is drawn at x = 50 - 20 - 2 = 28 with baseline y = 50 + 10 - 0 = 60.
	 */
	private void drawCenter(Canvas canvas, String s) {
		paint = new Paint();
		paint.setColor(ContextCompat.getColor(ClientSingleton.getApplicationContext(), R.color.avatar_text));
		paint.setTextSize(ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.item_title));
		paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

		canvas.getClipBounds(textBounds);
		int cHeight = textBounds.height();
		int cWidth = textBounds.width();
		paint.setTextAlign(Paint.Align.LEFT);
		paint.getTextBounds(s, 0, s.length(), textBounds);
		float x = cWidth / 2f - textBounds.width() / 2f - textBounds.left;
		float y = cHeight / 2f + textBounds.height() / 2f - textBounds.bottom;
		canvas.drawText(s, x, y, paint);
	}

	/**
	 * A null bitmap is replaced by the type-specific default. If there is no default either, which
	 * happens when objectInfo is null, the child is hidden instead.
	 */
	public void setBitmap(Bitmap bitmap) {
		hasBitmap = bitmap != null;
		AtomicReference<Bitmap> defaulBitmap = new AtomicReference<>();
		if (bitmap == null) {
			defaulBitmap.set(getDefaultAvatar());
		} else {
			defaulBitmap.set(bitmap);
		}

		if (defaulBitmap.get() != null) {
			setImageBitmap(defaulBitmap.get());
		} else if (avatarImageViewStub.getVisibility() != View.GONE) {
			avatarImageViewStub.setVisibility(GONE);

		}

	}

	/**
	 * The update is posted to the view's queue, so it runs after the current call returns and in
	 * the order the posts were made.
	 */
	public void setImageBitmap(Bitmap bm) {
		post(() -> {
			if (avatarImageViewStub.getVisibility() != View.VISIBLE) {
				avatarImageViewStub.setVisibility(VISIBLE);
			}
			avatarImageViewStub.setImageBitmap(bm);
		});
	}

	public Object getObjectInfo() {
		return objectInfo;
	}

	public void setObjectInfo(Object objectInfo) {
		this.setObjectInfo(objectInfo, false);
	}

	/**
	 * A null object only shows the default for whatever objectInfo is already stored. Passing
	 * hasBeenUpdated as true stops a download from being started when the cache has no bitmap.
	 */
	public void setObjectInfo(Object objectInfo, boolean hasBeenUpdated) {
		if (getVisibility() != View.VISIBLE) {
			setVisibility(VISIBLE);

		}
		if (objectInfo == null) {
			setBitmap(null);
			return;
		}
		this.objectInfo = objectInfo;
		// Reset before setBitmap so initials are drawn until a real bitmap is set.
		hasBitmap = false;
		if (!hasAvatar(objectInfo)) {
			clearBitmap();
			setBitmap(null);
		} else {
			Bitmap avatarImage = getAvatar();
			if (avatarImage != null && avatarImage.isRecycled()) {
				try {
					ClientSingleton.getClassSingleton().getImageCache().removeAvatar(objectInfo);
				} catch (Exception e) {
					e.printStackTrace();
				}
				avatarImage = null;
			}
			setBitmap(avatarImage);
			if (!hasBitmap && !hasBeenUpdated) {
				mDownloadThread = AvatarImagesPoolLoader.startDownload(this);
			}
		}
		invalidate();
	}

	/**
	 * Re-reads the cache for the current object, for example once a download has stored its
	 * bitmap.
	 */
	public void setBitmap() {
		setBitmap(getObjectAvatar());
	}

	/**
	 * Cancels the pending download but leaves the displayed image as it is.
	 */
	public void clearBitmap() {
		hasBitmap = false;
		AvatarImagesPoolLoader.removeDownload(mDownloadThread);
	}

	/**
	 * Takes the uppercased first letter of at most two space-separated tokens. For example, "john
	 * smith jr" gives "JS" and "anna" gives "A".
	 */
	private String getContactChars() {
		ret = "";
		tokenizer = new StringTokenizer(objectInfo.toString(), " ");
		int len = 1;
		while (tokenizer.hasMoreTokens()) {
			if (len > 2) break;
			try {
				ret += tokenizer.nextToken().substring(0, 1).toUpperCase();
			} catch (Exception e) {
			}
			len += 1;
		}
		return ret;
	}

	public String getObjectId() throws Exception {
		return getObjectId(objectInfo);
	}

	/**
	 * A ContactInfo maps to its user ID through the singleton; anything else is treated as a
	 * session and yields its session ID.
	 */
	public String getObjectId(Object objectInfo) throws Exception {
		if (objectInfo instanceof ContactInfo) {
			ContactInfo contact = (ContactInfo) objectInfo;
			return ClientSingleton.getClassSingleton().getUserID(contact);
		} else {
			SessionInfo sessionInfo = (SessionInfo) objectInfo;
			return sessionInfo.getSessionId();
		}
	}

	public Bitmap getAvatar() {
		if (objectInfo == null) return null;
		return getObjectAvatar();
	}

	/**
	 * A session counts as having an avatar if it has one itself or, when it is not a group and has
	 * exactly one party, that party has one.
	 */
	public boolean hasAvatar(Object objectInfo) {
		if (objectInfo instanceof ContactInfo) {
			return ((ContactInfo) objectInfo).hasAvatar();
		} else {
			SessionInfo sessionInfo = ((SessionInfo) objectInfo);
			if (sessionInfo.hasAvatar()) {
				return true;
			}
			if (!sessionInfo.isGroup()) {
				if (sessionInfo.getParties().size() == 1) {
					return sessionInfo.getParties().get(0).hasAvatar();
				}
			}
			return false;
		}
	}

	/**
	 * A session is looked up by session ID first, then by the user ID of its only party; unlike
	 * hasAvatar, this fallback does not check isGroup. A null objectInfo returns null.
	 */
	public Bitmap getObjectAvatar() {
		if (objectInfo instanceof ContactInfo) {
			String id = ClientSingleton.getClassSingleton().getUserID((ContactInfo) objectInfo);
			return ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(id);
		}

		SessionInfo sessionInfo = (SessionInfo) objectInfo;
		if (sessionInfo != null) {
			Bitmap bm = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(sessionInfo.getSessionId());
			if (bm == null) {
				if (sessionInfo.getParties().size() == 1) {
					ContactInfo info = sessionInfo.getParties().get(0);
					String id = ClientSingleton.getClassSingleton().getUserID(info);
					bm = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(id);
				}
			}
			return bm;
		}
		return null;
	}

	/**
	 * Slot contacts get the parking image and other contacts the user image. Sessions with status
	 * 2 or 3 get the group image, single-party sessions get the user image, and all others get the
	 * group image.
	 */
	private Bitmap getDefaultAvatar() {
		if (objectInfo == null) return null;
		if (objectInfo instanceof ContactInfo) {
			ContactInfo info = (ContactInfo) objectInfo;
			if (info.isSlot()) {
				return ClientSingleton.getClassSingleton().getImageCache().getDefaultParkingImage();
			} else {
				return ClientSingleton.getClassSingleton().getImageCache().getDefaultUserImage();
			}
		}

		SessionInfo chatSessionInfo = (SessionInfo) objectInfo;
		if (chatSessionInfo.getStatus() == 3 || chatSessionInfo.getStatus() == 2) {
			return ClientSingleton.getClassSingleton().getImageCache().getDefaultGroupImage();
		}

		if (chatSessionInfo.getParties().size() == 1) {
			return ClientSingleton.getClassSingleton().getImageCache().getDefaultUserImage();
		}
		return ClientSingleton.getClassSingleton().getImageCache().getDefaultGroupImage();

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
	 * Every layout pass or scroll reruns onAttach, so a bitmap that has reached the cache in the
	 * meantime gets displayed.
	 */
	private void checkVisibility() {
		int[] location = new int[2];
		getLocationOnScreen(location);
		if (location[0] > 5) {
			int x = location[0] > ClientApplication.SCREEN_WIDTH - 50 ? ClientApplication.SCREEN_WIDTH - 50 : location[0];
		}
		if (location[1] > 50) {
			int y = location[1] > ClientApplication.SCREEN_HEIGHT - 50 ? ClientApplication.SCREEN_HEIGHT - 50 : location[1];
		}
		onAttach();
	}

	/**
	 * These three accessors delegate directly to the image child.
	 */
	protected Drawable getDrawable() {
		return avatarImageViewStub.getDrawable();
	}

	protected void setImageResource(int resource) {
		avatarImageViewStub.setImageResource(resource);
	}

	protected void setImageURI(Uri uri) {
		avatarImageViewStub.setImageURI(uri);
	}
}
