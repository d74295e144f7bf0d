/*
 * Binds a day-separator row in the chat list: its only label receives the text of a given message.
 */
package smile.ringotel.it.sessions.chat.chatfragment.holders;

import android.view.View;
import android.widget.TextView;

import smile.cti.client.MessageInfo;
import smile.ringotel.it.R;

public class DateLabel extends ViewHolder {
	
	public final TextView tvDayMessage;
	
	public final View mView;

	public DateLabel(View itemView) {
		super(itemView);
		this.mView = itemView;
		this.tvDayMessage = (TextView) itemView.findViewById(R.id.tvDayMessage);
	}

	/* *********************************************************************************************
	 *                      Binders
	 * ****************************************************************************************** */
	public void bind(MessageInfo messageInfo) {
		// The message content is shown as the label text exactly as given; no date formatting
		// happens here.
		tvDayMessage.setText(messageInfo.getContent());
	}

}
