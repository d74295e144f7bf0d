/*
 * Shows a location message as a pointer icon followed by a text with a localized "my location"
 * label and a location string fetched by message id. Content that does not start with the location
 * prefix but contains "]" keeps its leading part up to that bracket before the label.
 */
package smile.ringotel.it.sessions.chat.chatfragment.holders;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import smile.android.api.client.ClientUtils;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.chatfragment.ChatListViewAdapterR;

public class LocationViewHolder extends BaseHolder {

	public final LinearLayout llDesc;
	public final MyImageView ivDesc;
	public final LinearLayout llMessage;

	public LocationViewHolder(View view, ChatListViewAdapterR chatListViewAdapter) {
		super(view, chatListViewAdapter);
		llDesc = view.findViewById(R.id.llDesc);
		ivDesc = (MyImageView) (view.findViewById(R.id.ivDesc));
		llMessage = view.findViewById(R.id.llMessage);
		// The message area wraps its height and fills the width, so multi-line location text can
		// grow downward.
		llMessage.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		llMessage.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
	}

	@Override
	public void bind() {
		Log.e(getClass().getSimpleName(), "LocationViewHolder " + mItem.getCode());

		// The flag passed to the base bind is whether bit 0x400 of the code is set.
		super.bind((mItem.getCode() & 0x400) != 0);

		MobileApplication.setSvgToView(
				ivDesc, 
				ClientSingleton.getClassSingleton().getRawResourceId("pointer"),
				44);
	   
		final String url = ClientUtils.getLocationMessage(mItem.getId());

		// Keeps the content up to and including the last "]" and appends ":", the label, a newline
		// and the string; e.g. "[x] here" keeps "[x]".
		if (!mItem.getContent().startsWith(ClientSingleton.LOCATION_PREFIX)
				&& mItem.getContent().lastIndexOf("]") != -1) {
			setContent(mItem.getContent().substring(0, mItem.getContent().lastIndexOf("]") + 1)
					+ ":"+ MobileApplication.getApplicationString(
									ClientSingleton.getClassSingleton().getStringResourceId("my_location_is"))
					+ "\n" 
					+ url);
		} else {

			// Otherwise the original content is dropped and only the label, a newline and the
			// location string are shown.
			setContent( MobileApplication.getApplicationString(ClientSingleton.getClassSingleton().getStringResourceId("my_location_is"))
					+ "\n" + url);
		}
	}
}
