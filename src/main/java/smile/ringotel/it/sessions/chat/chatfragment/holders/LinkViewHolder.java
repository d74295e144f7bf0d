/*
 * Shows a text message that contains links, in two ways. bind(List) underlines the link pieces of
 * the text and keeps the preview area collapsed. bind(Object[]) fills a link preview (title,
 * description, image) from the fetched page data, or collapses the preview when there is none. In
 * both cases the three preview views are collapsed by setting their height to 0 or expanded with
 * WRAP_CONTENT, and the text line limit is set to match.
 */
package smile.ringotel.it.sessions.chat.chatfragment.holders;

import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import smile.android.api.client.ClientUtils;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.chatfragment.ChatListViewAdapterR;

public class LinkViewHolder extends BaseHolder {

	public LinearLayout llTitle;
	public TextView tvTitle;
	public TextView tvDescription;
	public MyImageView ivImage;
	public LinearLayout llLinkInfo;

	public LinkViewHolder(View view, ChatListViewAdapterR chatListViewAdapter) {
		super(view, chatListViewAdapter);
		llTitle = view.findViewById(R.id.llTitle);
		tvTitle = (TextView) (view.findViewById(R.id.tvTitle));
		tvDescription = (TextView) (view.findViewById(R.id.tvDescription));
		ivImage = (MyImageView) (view.findViewById(R.id.ivImage));
		llLinkInfo = view.findViewById(R.id.llLinkInfo);
	}

	public void bind(List<String> textSeparated) {

		// The flag is true for any code with bit 0x400 set, for example 1024 or 1025.
		super.bind(mItem.getCode() == 1024 || (mItem.getCode() & 0x400) != 0);

		// The three preview views are always resized together, so checking the description height
		// alone decides for all of them.
		if (tvDescription.getLayoutParams().height != 0) {
			tvDescription.getLayoutParams().height = 0;
			tvTitle.getLayoutParams().height = 0;
			llLinkInfo.getLayoutParams().height = 0;
		}

		Spannable spannable = new SpannableString(mItem.getContent());
		
		int spanStart = 0;
		
		// Assumes the pieces, joined in order, make up the content. spanStart is each piece's
		// offset: for pieces of lengths 4, 10 and 3 where only the middle one is a link, the
		// underline covers 4 to 14.
		for (String s : textSeparated) {
			
			if (!ClientUtils.isLink(s)) {
				spanStart += s.length();
				continue;
			}
			
			try {
				spannable.setSpan(new UnderlineSpan(), spanStart, spanStart + s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} catch (IndexOutOfBoundsException e) {
				// If a piece runs past the end of the content, the underline is cut off at content
				// length minus one instead.
				spannable.setSpan(new UnderlineSpan(), spanStart, mItem.getContent().length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			
			spanStart += s.length();
		 }

		setMaxLines(10);
		setSpannableText(spannable);
	}

	public void bind(Object[] linkMessages) {

		super.bind((mItem.getCode() & 0x400) != 0);

		Log.e(getClass().getSimpleName(), "linkMessages=" + linkMessages);

		if (linkMessages != null) {
			
			llLinkInfo.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		
			if (tvDescription.getLayoutParams().height != ViewGroup.LayoutParams.WRAP_CONTENT) {
				tvDescription.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				tvTitle.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			}

			// Entries are read at fixed indices defined by the adapter. A missing title or
			// description clears the text, so a recycled holder shows no stale value.
			if (linkMessages[ChatListViewAdapterR.WEB_DESCRIPTION] != null) {
				
				tvDescription.setText(linkMessages[ChatListViewAdapterR.WEB_DESCRIPTION].toString());
				
			} else {
				
				tvDescription.setText("");
			}

			if (linkMessages[ChatListViewAdapterR.WEB_TITLE] != null) {

				tvTitle.setText(linkMessages[ChatListViewAdapterR.WEB_TITLE].toString());
			} else {
				
				tvTitle.setText("");
			}

			if (linkMessages[ChatListViewAdapterR.WEB_IMAGE] != null) {
				
				// The preview image is looked up in the image cache by message id. The gallery
				// icon is shown when it is not cached or when there is no image entry.
				Bitmap b = MobileApplication.getInstance().getImageCache().getBitmap(mItem.getId());
				
				if (b != null) {
					ivImage.setImageBitmap(b);
				} else {
					MobileApplication.setSvgToView(
							ivImage,
							ClientSingleton.getClassSingleton().getRawResourceId("ic_gallery"));
				}

			} else {
				
				MobileApplication.setSvgToView(
						ivImage,
						ClientSingleton.getClassSingleton().getRawResourceId("ic_gallery"));
			}

			// A preview limits the message text to one line; without a preview, up to ten lines
			// are allowed.
			setMaxLines(1);

		} else {
			if (tvDescription.getLayoutParams().height != 0) {
				tvDescription.getLayoutParams().height = 0;
				tvTitle.getLayoutParams().height = 0;
				llLinkInfo.getLayoutParams().height = 0;
			}
			
			setMaxLines(10);
		}

		setContent(mItem.getContent());
	}
}
