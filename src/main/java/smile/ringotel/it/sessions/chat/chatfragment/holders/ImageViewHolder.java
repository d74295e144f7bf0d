/*
 * Shows an image or video message. It records the root view size once layout has happened and,
 * after a 300 ms delayed action, loads the file into the image view and shows a play icon for
 * videos. Image loading takes a different path depending on whether it is called on the main
 * thread, and a failed load swaps in a broken-image bitmap.
 */
package smile.ringotel.it.sessions.chat.chatfragment.holders;

import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.android.api.util.threadpool.contentimages.ImageViewLayout;
import smile.android.api.util.threadpool.contentimages.ResizeListener;
import smile.cti.client.FileInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.chatfragment.ChatListViewAdapterR;

public class ImageViewHolder extends BaseHolder implements ResizeListener {

	public final LinearLayout llDesc;
	public final LinearLayout lbChatMessage;
	public final ImageViewLayout ivContentMap;
	public final MyImageView ivVideo;
	/**
	 * Stay at -1 until the first layout pass. updateImage() passes them on only when it is called
	 * off the main thread.
	 */
	private int imageWidth = -1, imageHeight = -1;

	public ImageViewHolder(View view, ChatListViewAdapterR chatListViewAdapter) {
		super(view, chatListViewAdapter);
		llDesc = view.findViewById(R.id.llDesc);
		ivContentMap = (ImageViewLayout) (view.findViewById(R.id.ivContentMap));
		// One-shot listener: it stores the root view's height and width, then unregisters itself
		// so later layouts do not overwrite the values.
		ivContentMap.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {

				imageHeight = ivContentMap.getRootView().getHeight();
				imageWidth = ivContentMap.getRootView().getWidth();

				ivContentMap.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});
		MobileApplication.getApplicationResources().getDimensionPixelSize(R.dimen.chat_imagepane_margin);

		ivVideo = (MyImageView) (view.findViewById(R.id.ivVideo));
		lbChatMessage = view.findViewById(R.id.lbChatMessage);

		if (llDesc != null && llDesc.getVisibility() == View.VISIBLE){
			llDesc.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Detaches the resize listener from the image view when this holder is recycled.
	 */
	public void recycled() {
		ivContentMap.removeResizeListener();
	}

	@Override
	public void bind() {
		super.bind(mItem.getCode() == 1024);
		bindImage();
	}

	private void bindImage() {

		// The action reads mItem when it runs, so if the holder is rebound within the 300 ms delay
		// it loads the newer item.
		TimerExecutor.getInstance().setMyAction(() -> {

			updateImage();

			// Assumes every item bound here is a FileInfo.
			final FileInfo fileInfo = (FileInfo) mItem;

			Log.e(getClass().getSimpleName(),  hashCode() + " ivContentMap bind() " + mItem + " id=" + mItem.getId());

			ivVideo.setVisibility(fileInfo.isVideo() ? View.VISIBLE : View.GONE);
			if (fileInfo.isVideo())
				MobileApplication.setSvgToView(
					ivVideo, 
					ClientSingleton.getClassSingleton().getRawResourceId("profile_video_call"));

		}).startWithDelayInGUIThread(300);
	}

	public void updateImage() {

		// On the main thread the file is set directly without a size. From any other thread it is
		// posted to the UI thread together with the recorded root size.
		if (Looper.myLooper() == Looper.getMainLooper()) {

			ivContentMap.setFileInfo((FileInfo) mItem);
		} else {
			TimerExecutor.getInstance().runOnUiThread(
					() -> ivContentMap.setFileInfo((FileInfo) mItem, imageWidth, imageHeight));
		}
	}

	@Override
	public void resize(int width, int height) {
	}

	@Override
	public void stopLoading(boolean failed) {
		super.stopLoading(failed);
		
		// Shows the broken-image bitmap only for a failed load; other stops need only the base
		// handling.
		if (failed)
			ivContentMap.setBrokenImageBitmap();
	}
}
