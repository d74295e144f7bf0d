/*
 * Shows an email message in the chat list and sends its button presses back to the chat adapter.
 * The constructor looks up the views, fixes the bubble width and makes this holder the click and
 * long-click listener for the item's views. bind() fills in the sender, subject, time and star
 * from the current item and chooses between the assigned and the unassigned layout. onClick
 * dispatches on the view id to reply, forward, assign, view, delete or star. Delete runs on its
 * own thread, and the star icon is redrawn after a short delay.
 */
package smile.ringotel.it.sessions.chat.chatfragment.holders;

import android.graphics.Paint;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.client.SendRequest;
import smile.android.api.listeners.NewMessagesControl;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.EmailInfo;
import smile.cti.client.MessageInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.chatfragment.ChatListViewAdapterR;

public class EmailViewHolder extends ViewHolder implements View.OnClickListener, View.OnLongClickListener {
		
	/**
	 * Adapter that every click action is handed to. The session used for reading, removing and
	 * marking mail also comes from it.
	 */
	private final ChatListViewAdapterR chatListViewAdapter;
	private final int pad = MobileApplication.getApplicationResources().getDimensionPixelSize(R.dimen.chat_image_margin) * 2;
	public final LinearLayout llDesc;
	public final MyImageView ivDesc;
	public final MyImageView ivReply;
	public final MyImageView ivForward;
	public final MyImageView ivTrash;
	public final TextView tvEmailFrom;
	public final TextView tvEmailSubject;
	public final TextView tvMessageTime;
	public final TextView tvEmailText;
	public final LinearLayout llBackgraund, llNotAssigned, llAssigned, llBackItem;
	public final TextView tvView, tvAssing;

	public EmailViewHolder(View view, ChatListViewAdapterR chatListViewAdapter) {
		super(view, chatListViewAdapter);
		this.chatListViewAdapter = chatListViewAdapter;
		llDesc = view.findViewById(R.id.llDesc);
		ivDesc = (MyImageView) (view.findViewById(R.id.ivDesc));
		ivReply = (MyImageView) (view.findViewById(R.id.ivReplyE));
		ivForward = (MyImageView) (view.findViewById(R.id.ivForwardE));
		ivTrash = (MyImageView) (view.findViewById(R.id.ivTrashE));
		tvEmailFrom = (TextView) (view.findViewById(R.id.tvEmailFrom));
		tvEmailSubject = (TextView) (view.findViewById(R.id.tvEmailSubject));
		tvMessageTime = (TextView) (view.findViewById(R.id.tvMessageTime));
		tvEmailText = (TextView) (view.findViewById(R.id.tvEmailText));
		// The body text is kept hidden, so the subject line stands in for the message text in the
		// bubble.
		tvEmailText.setVisibility(View.GONE);
		
		llBackgraund = itemView.findViewById(R.id.llBackground);
		llNotAssigned = itemView.findViewById(R.id.llNotAssigned);
		llAssigned = itemView.findViewById(R.id.llAssigned);
		llBackItem = itemView.findViewById(R.id.llBackItem);
		
		tvView = (TextView) itemView.findViewById(R.id.tvView);
		tvView.setPaintFlags(tvView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		// Underlined "view" link. Its label comes from a string resource looked up by name at run
		// time.
		tvView.setText(itemView.getContext().getString(ClientSingleton.getClassSingleton().getStringResourceId("email_view")));
		tvView.setOnClickListener(this);
		
		tvAssing = (TextView) itemView.findViewById(R.id.tvAssing);
		tvAssing.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG | tvAssing.getPaintFlags());
		tvAssing.setText(Html.fromHtml("<font color=\"blue\">" + itemView.getContext().getString(ClientSingleton.getClassSingleton().getStringResourceId("email_assign")) + " </font>"));
		tvAssing.setOnClickListener(this);
		
		ivReply.setOnClickListener(this);
		ivForward.setOnClickListener(this);
		ivTrash.setOnClickListener(this);
		ivSelected.setOnClickListener(this);
		
		int imagePaneMargin = MobileApplication.getApplicationResources().getDimensionPixelSize(R.dimen.chat_imagepane_margin);
		
		// Bubble width is the largest cached image size plus three pane margins; for example, 600
		// plus 3 × 10 gives 630 px.
		int containerWidth = ImageCache.maxImageSize + (imagePaneMargin * 3);

		// This is the same view as llBackgraund, looked up again only to set its width.
		LinearLayout container = (LinearLayout) itemView.findViewById(R.id.llBackground);
		// Edits the existing layout params in place when present, and only creates new
		// wrap-content params when the view has none.
		if (container.getLayoutParams() != null) {
			container.getLayoutParams().width = containerWidth;
		} else {
			container.setLayoutParams(new ViewGroup.LayoutParams(containerWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		// Runs last, after every field is assigned, so the child views walked here are already
		// wired to this holder.
		setOnClickListeners();
	}
	
	@Override
	public void bind() {
		
		// Icons are set again on every bind, because a recycled holder may have been showing
		// another item.
		MobileApplication.setSvgToView(ivDesc, ClientSingleton.getClassSingleton().getRawResourceId("profile_email"));
		MobileApplication.setSvgToView(ivReply, ClientSingleton.getClassSingleton().getRawResourceId("email_reply"));
		MobileApplication.setSvgToView(ivForward, ClientSingleton.getClassSingleton().getRawResourceId("email_forward"));
		MobileApplication.setSvgToView(ivTrash, ClientSingleton.getClassSingleton().getRawResourceId("delete_night"));
		
		// Assumes the adapter only binds EmailInfo items to this holder; any other type fails this
		// cast.
		final EmailInfo emailMessage = (EmailInfo) mItem;
		
		tvEmailFrom.setText(emailMessage.getFrom());

		// The subject is used only when it is non-empty and not the literal text "null". Otherwise
		// the message text is shown, or an empty string if that is null too; e.g. subject "null"
		// and text "Hi" shows "Hi".
		if (emailMessage.getSubject() != null && emailMessage.getSubject().length() > 0 && !"null".equals(emailMessage.getSubject())) {
			tvEmailSubject.setText(emailMessage.getSubject());
		} else if (emailMessage.getText() != null) {
			tvEmailSubject.setText(emailMessage.getText());
		} else {
			tvEmailSubject.setText("");
		}
		
		MobileApplication.getApplicationResources().getDimensionPixelSize(R.dimen.chat_imagepane_margin);
		
		// Reduces to code != 32 and status != 1: such items get the normal bubble, with status 0
		// on the receiver side (right) and any other status on the sender side (left).
		if (mItem.getCode() != 32 && (mItem.getStatus() != 1 || mItem.getCode() == 32)) {
			llNotAssigned.setVisibility(View.GONE);
			llAssigned.setVisibility(View.VISIBLE);
			if (emailMessage.getStatus() == 0) {
				llBackgraund.setBackgroundResource(R.drawable.chatreceiver);
				llBackItem.setGravity(Gravity.RIGHT);
			} else {
				llBackgraund.setBackgroundResource(R.drawable.chatsender);
				llBackItem.setGravity(Gravity.LEFT);
			}
		} else {
			// Code 32 or status 1: a hidden-style bubble, centred. The notice row is hidden for
			// status 1 and shown for code 32, and the assigned row is hidden in both cases.
			llBackgraund.setBackgroundResource(R.drawable.chatsendhidden);
			llBackItem.setGravity(Gravity.CENTER);
			if (mItem.getStatus() == 1 && mItem.getCode() != 32) {
				// Visibility is only changed when it differs, which avoids needless relayout
				// requests on rebinds.
				if (llNotAssigned.getVisibility() == View.VISIBLE) {
					llNotAssigned.setVisibility(View.GONE);
				}
			} else {
				if (llNotAssigned.getVisibility() == View.GONE) {
					llNotAssigned.setVisibility(View.VISIBLE);
				}
			} 
			if (llAssigned.getVisibility() != View.GONE) {
				llAssigned.setVisibility(View.GONE);
			}
		}
		
		// Converts the item time to local time and then formats it. On any exception the trace is
		// printed and the view keeps whatever text it had before.
		try {
			tvMessageTime.setText(ClientSingleton.getClassSingleton().getDateTimeString(ClientSingleton.getClassSingleton().getClientConnector().getLocalTime(mItem.getTime())));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		if (ivSelected != null) {
			MobileApplication.toLog(toString(), mItem + " 4 code=" + mItem.getCode() + " & " + (mItem.getCode() & 1));
			// Bit 0 of the item code selects the filled star or the night star; e.g. code 5 has
			// bit 0 set, code 4 does not.
			MobileApplication.setSvgToView(ivSelected, (mItem.getCode() & 1) == 1 ? ClientSingleton.getClassSingleton().getRawResourceId("mess_menu_star") : ClientSingleton.getClassSingleton().getRawResourceId("mess_menu_star_night"));
		}
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
			
		case R.id.ivReplyE:
			chatListViewAdapter.replyEmail(mItem);
			break;
		case R.id.tvAssing:
			chatListViewAdapter.assignMessage(mItem);
			break;
		case R.id.ivForwardE:
			chatListViewAdapter.forwardEmail(mItem);
			break;
		case R.id.tvView:
			// Same condition as the branch in bind() that hides the notice row. For those items
			// the mail is reported as read and the new-message count is checked again before the
			// email is opened.
			if (mItem.getStatus() == 1 && mItem.getCode() != 32) {
				ClientSingleton.getClassSingleton().getClientConnector().mailRead((EmailInfo) mItem, chatListViewAdapter.getSessionInfo());
				NewMessagesControl.getInstance().checkNewMessages();
			}
			chatListViewAdapter.viewEmail(mItem);
			break;
		case R.id.ivTrashE:
			// Captures the item now so that a later rebind of this holder to another message
			// cannot change what the background thread removes.
			final MessageInfo itemToRemove = mItem;
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Removal runs off the UI thread. It is skipped when the adapter has no
					// session, and failures are only printed.
					if (chatListViewAdapter.getSessionInfo() != null) {
						List<MessageInfo> list = new ArrayList<>();
						list.add(itemToRemove);
						try {
							ClientSingleton.getClassSingleton().getClientConnector().removeMessages(chatListViewAdapter.getSessionInfo(), list);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
			break;
		case R.id.ivSelected:
			makeStar();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onLongClick(View view) {
		// Consumes every long press on the item's views, so no further long-click handling takes
		// place.
		return true;
	}
	
	private void makeStar() {
		MobileApplication.toLog(toString(), " 5 code " + mItem.getCode() + " makeStar ivSelected=" + ivSelected);
		if (ivSelected == null)
			return;
		
		// toggles the "important" flag
		int newCode = (mItem.getCode() & 1) == 1 ? 0 : 1;
		
		SendRequest.markMessage(ClientSingleton.getApplicationContext(), chatListViewAdapter.getSessionInfo(), mItem, newCode);
		
		// Redraws the star 250 ms later from the item's code at that moment, so the icon shows
		// whatever code the item holds by then.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

				ImageCache imageCache = MobileApplication.getInstance().getImageCache();

				ivSelected.setImageBitmap(imageCache.getSvgBitmap((mItem.getCode() & 1) == 1 ? ClientSingleton.getClassSingleton().getRawResourceId("mess_menu_star") : ClientSingleton.getClassSingleton().getRawResourceId("mess_menu_star_night")));
			}
		}, 250);
	}

	private void setOnClickListeners() {
		
		// Sets this holder as the click and long-click listener on every view returned for mView.
		// A view that throws is logged and skipped.
		ArrayList<View> elementsArray = MobileApplication.getInstance().getAllChildren(mView);
		
		if (elementsArray != null) {
			
			for (View v : elementsArray) {
				try {
					v.setOnClickListener(this);
					v.setOnLongClickListener(this);
				} catch (Exception e) {
					ClientApplication.errorToLog(e);
				}
			}
		}
	}
}
