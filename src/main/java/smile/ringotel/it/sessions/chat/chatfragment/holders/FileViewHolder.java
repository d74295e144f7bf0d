/*
 * Shows a file message as an icon plus a file name, with special text for contact-card (.vcf)
 * files. bind() runs the base binding, refreshes the type icon through updateAvatar() and then
 * either builds an underlined contact label on the UI thread or shows the plain file name.
 */
package smile.ringotel.it.sessions.chat.chatfragment.holders;

import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.LinearLayout;

import smile.android.api.client.ClientUtils;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.sessionutils.SessionInfoUtils;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.FileInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.chatfragment.ChatListViewAdapterR;

public class FileViewHolder extends BaseHolder {

	public final LinearLayout llDesc;
	public final LinearLayout llMessage;
	public final MyImageView ivDesc;

	public FileViewHolder(View view, ChatListViewAdapterR chatListViewAdapter) {
		super(view, chatListViewAdapter);
		llDesc = view.findViewById(R.id.llDesc);
		llDesc.setVisibility(View.VISIBLE);
		llMessage = view.findViewById(R.id.llMessage);
		ivDesc = (MyImageView) (view.findViewById(R.id.ivDesc));
	}

	@Override
	public void bind() {

		// Passes the base bind whether the code equals exactly 1024.
		super.bind(mItem.getCode() == 1024);

		String desc = mItem.getContent();

		// A recycled holder may have hidden the description row, so it is made visible again.
		if (llDesc.getVisibility() != View.VISIBLE) {
			llDesc.setVisibility(View.VISIBLE);
		}

		updateAvatar();

		// For .vcf names, keeps the text before the last "!"; if there is no "!", keeps the text
		// after the last "-". For example, "12-John_Doe.vcf" becomes "John_Doe.vcf" and then "John
		// Doe.vcf" once underscores are replaced.
		if (desc.endsWith(".vcf")) {
			
			if (desc.lastIndexOf("!") != -1) {

				desc = desc.substring(0, desc.lastIndexOf("!")).trim();

			} else {

				if (desc.lastIndexOf("-") != -1) {
					desc = desc.substring(desc.lastIndexOf("-") + 1).trim();
				}
			}
			
			final String text = SessionInfoUtils.checkFileName(desc.replace("_", " "));
			
			TimerExecutor.getInstance().runOnUiThread(() -> {
				
				StringBuilder stringBuilder = new StringBuilder();
				// Status 1 or 2 picks one contact label and any other status picks the other. The
				// label is followed by ": ".
				stringBuilder.append(ClientSingleton.getApplicationContext().getString(mItem.getStatus() == 1 || mItem.getStatus() == 2 ? ClientSingleton.getClassSingleton().getStringResourceId("chat_contact_phone") : ClientSingleton.getClassSingleton().getStringResourceId("chat_contact_phone_"))).append(": ");
				
				// The underline starts right after the label; e.g. a label "Contact" plus ": "
				// gives startIndex 9, so only the name is underlined.
				int startIndex = stringBuilder.toString().length();
				
				stringBuilder.append(text);
				
				SpannableString spannableString = new SpannableString(stringBuilder.toString());
				spannableString.setSpan(new UnderlineSpan(), startIndex, spannableString.length(), 0);
				
				tvMessage.setText(spannableString);
			});
			

		} else {
			// Items of type FileInfo show their checked file name; any other item shows its raw
			// content.
			setContent(mItem instanceof FileInfo ? SessionInfoUtils.checkFileName(((FileInfo) mItem).getFilename()) : desc);
		}
	}

	@Override
	public void updateAvatar() {
		
		// Picks an icon from the file type derived from the content. When no bitmap exists, it
		// falls back to the generic file SVG for the current theme.
		Bitmap bm = ClientUtils.getFileExtBitmap(
				ClientSingleton.getApplicationContext(),
				ClientUtils.getFileType(mItem.getContent()));
				
		if (bm != null) {
			ivDesc.setImageBitmap(bm);
		} else {
			MobileApplication.setSvgToView(
					ivDesc, 
					ClientSingleton.IS_DARK_THEME ? 
							ClientSingleton.getClassSingleton().getRawResourceId("file_night") : 
							ClientSingleton.getClassSingleton().getRawResourceId("file"));	
		}
		
	}
}
