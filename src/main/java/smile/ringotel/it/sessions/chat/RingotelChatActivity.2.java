package smile.ringotel.it.sessions.chat;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import java.util.List;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.activity.PermissionRequestCallback;
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.function.Optional;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.scrollrecyclerlistview.ObservableScrollViewCallbacks;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.chatfragment.ChatMessagesPaneFragmentR;
import smile.ringotel.it.sessions.chat.chatfragment.OnChatItemClickListener;
import smile.ringotel.it.sessions.chat.chatfragment.holders.ViewHolder;

/**
 * Chat screen that acts as its own listener for clicks, touches, menu items and permission
 * results. Menu items registered with this are handled by this class.
 */
public class RingotelChatActivity extends PermissionRequestActivity implements OnChatItemClickListener, ObservableScrollViewCallbacks,
		View.OnClickListener, MenuItem.OnMenuItemClickListener, View.OnTouchListener, PermissionRequestCallback {

	ChatMessagesPaneFragmentR chatMessagesPaneFragment;

	public static boolean isMessageSelectedMenuMode;
	private Menu currentMenu;

	boolean external;

	private final List<ViewHolder> selectedHolders;

	private final SearchContactsWatcher searchContactsWatcher;

	private int currentFragment;

	private SessionInfo sessionInfo;

	/**
	 * Rebuilds the whole bar from currentFragment, isMessageSelectedMenuMode, external and
	 * sessionInfo. Fragment 0 in selection mode gets message_menu; fragment 0 otherwise gets the
	 * public, external, chat or empty menu; any other fragment gets add_to_chat_menu. sessionInfo
	 * must be non-null here because it is dereferenced unconditionally.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		currentMenu = menu;

		ImageCache imageCache = MobileApplication.getInstance().getImageCache();
		if (!isClientsChat()){
			for (ContactInfo contactInfo : sessionInfo.getParties()) {
                MobileApplication.toLog("RingotelChatActivity", "group parties contactInfo=" + contactInfo + " userId=" + contactInfo.getUserID());
            }
		}
		Log.e(MobileApplication.TAG_LOG, "onCreateOptionsMenu currentFragment = " + currentFragment);
		// The user name and state are hidden in fragment 0 selection mode. Fragments 1 and 3
		// always hide the state. Other fragments show the state only when it has text; empty text
		// leaves its current visibility unchanged.
		if ((currentFragment == 0) && isMessageSelectedMenuMode) {
			findViewById(R.id.tvUserName).setVisibility(View.GONE);
			findViewById(R.id.tvUserState).setVisibility(View.GONE);
		} else {
			findViewById(R.id.tvUserName).setVisibility(View.VISIBLE);
			if (currentFragment == 1 || currentFragment == 3){
				if (findViewById(R.id.tvUserState).getVisibility() != View.GONE)
					findViewById(R.id.tvUserState).setVisibility(View.GONE);
			} else if (!((TextView)findViewById(R.id.tvUserState)).getText().toString().isEmpty())
				findViewById(R.id.tvUserState).setVisibility(View.VISIBLE);
		}

		if (currentFragment == 0) {
			if (isMessageSelectedMenuMode) {
				MobileApplication.getApplicationResources().getDimensionPixelSize(R.dimen.action_button_height);
				getMenuInflater().inflate(R.menu.message_menu, menu);

				MenuItem copy = menu.findItem(R.id.action_copy);
				// Only the first selected holder's type is checked, so a mixed selection is judged
				// by its first item. An empty selection keeps copy visible.
				if (selectedHolders.isEmpty() || (selectedHolders.get(0).mItem.getType() != 10)) {
					copy.setOnMenuItemClickListener(this);
					Bitmap svgBitmap = imageCache.getSvgBitmap(
							ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("mess_menu_copy_night") : ClientSingleton.getClassSingleton().getRawResourceId("mess_menu_copy"),
							false);
					copy.setIcon(new BitmapDrawable(getResources(), svgBitmap));
				} else {
					copy.setVisible(false);
				}

				MenuItem select = menu.findItem(R.id.action_select);
				if (selectedHolders.isEmpty() || (selectedHolders.get(0).mItem.getType() != 8)) {
					select.setOnMenuItemClickListener(this);
					Bitmap svgBitmap = imageCache.getSvgBitmap(
							ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("mess_menu_star_night") : ClientSingleton.getClassSingleton().getRawResourceId("mess_menu_star"),
							false);
					select.setIcon(new BitmapDrawable(getResources(), svgBitmap));
				} else {
					select.setVisible(false);
				}

				MenuItem reply = menu.findItem(R.id.action_reply);
				// Reply is always hidden for channels. Otherwise it is hidden when the first
				// selected item's type is neither 1 nor 20, and an empty selection keeps it.
				boolean ifReplyInvisible = !selectedHolders.isEmpty() && (selectedHolders.get(0).mItem.getType() != 1 && selectedHolders.get(0).mItem.getType() != 20);
				if (sessionInfo.isChannel() ? true : ifReplyInvisible) {
					reply.setVisible(false);
				} else {
					reply.setOnMenuItemClickListener(this);
					Bitmap svgBitmap = imageCache.getSvgBitmap(
							ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("mess_menu_reply_night") : ClientSingleton.getClassSingleton().getRawResourceId("mess_menu_reply"),
							false);
					reply.setIcon(new BitmapDrawable(getResources(), svgBitmap));
				}

				MenuItem share = menu.findItem(R.id.action_share);
				if (selectedHolders.isEmpty() || (selectedHolders.get(0).mItem.getType() != 10)) {
					share.setOnMenuItemClickListener(this);
				} else {
					share.setVisible(false);
				}

				MenuItem delete = menu.findItem(R.id.action_delete);
				Bitmap svgBitmap = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("mess_menu_trash"), false);
				delete.setIcon(new BitmapDrawable(getResources(), svgBitmap));
				delete.setVisible(true);
				delete.setOnMenuItemClickListener(this);

				MenuItem mFrom = menu.findItem(R.id.action_edit);
				// Edit is considered only when exactly one item is selected and that item has type
				// 1. Every other selection hides it.
				if ((selectedHolders.size() == 1) && (selectedHolders.get(0).mItem.getType() == 1)) {
					ViewHolder vh = selectedHolders.get(0);
					// Edit needs all three flags: a status other than -3 and a dialog type other
					// than 3, a right-side holder, and an age under 3,600,000 ms (60 * 60 * 1000).
					// The comparison is strict, so a message from 10:00 is editable only until
					// just before 11:00.
					boolean b1 = sessionInfo.getStatus() != -3 && sessionInfo.getDialogType() != 3;
					boolean b2 = vh.isRightSide;
					// own messages can be edited within one hour
					boolean b3 = System.currentTimeMillis() - vh.mItem.getTime() < 60 * 60 * 1000;

					if (b1 && b2 && b3) {
						svgBitmap = imageCache.getSvgBitmap(
								ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("mess_menu_edit_night") : ClientSingleton.getClassSingleton().getRawResourceId("mess_menu_edit"),
								false);
						mFrom.setIcon(new BitmapDrawable(getResources(), svgBitmap));
						mFrom.setVisible(true);
						mFrom.setOnMenuItemClickListener(this);
					} else {
						mFrom.setVisible(false);
					}
				} else {
					mFrom.setVisible(false);
				}

				MenuItem mTo = menu.findItem(R.id.action_send);
				mTo.setOnMenuItemClickListener(this);
				Bitmap svgBitmap1 = imageCache.getSvgBitmap(
						ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("mess_menu_forward_night") : ClientSingleton.getClassSingleton().getRawResourceId("mess_menu_forward"),
						false);
				mTo.setIcon(new BitmapDrawable(getResources(), svgBitmap1));
				// Forward is shown when the first selected item's type is 20, 1, 2 or 8.
				mTo.setVisible(((!selectedHolders.isEmpty() && selectedHolders.get(0).mItem.getType() == 20) ||
						selectedHolders.get(0).mItem.getType() == 1 || (selectedHolders.get(0).mItem.getType()
						== 2) || selectedHolders.get(0).mItem.getType() == 8));

				// The keyboard is dropped while the selection menu is shown.
				setKeyBoardDown();

			} else {
				if (sessionInfo.isPublic()) {
					getMenuInflater().inflate(R.menu.chat_public_menu, menu);

					MobileApplication.getApplicationResources().getDimensionPixelSize(R.dimen.action_button_height);
					MenuItem info = menu.findItem(R.id.action_public_info);
					info.setOnMenuItemClickListener(this);

					MenuItem delete_messages = menu.findItem(R.id.action_delete_messages);
					delete_messages.setOnMenuItemClickListener(this);

					findViewById(R.id.llExitSearch).setVisibility(View.VISIBLE);
					findViewById(R.id.llExitSearch).setOnClickListener(this);

					MyImageView closeIcon = findViewById(R.id.ibExitSearch);
					MobileApplication.setSvgToView(closeIcon, ClientSingleton.getClassSingleton().getRawResourceId("chat_close"));

					MenuItem search_messages = menu.findItem(R.id.action_search);
					search_messages.setOnMenuItemClickListener(this);
					findViewById(R.id.tvSearch).setOnClickListener(this);

					MenuItem notification = menu.findItem(R.id.group_notification);
					// A missing "nodisturb" property counts as not muted. A present value must be
					// a Boolean, or the cast throws.
					boolean isInvisible = sessionInfo.getProperty("nodisturb") != null
							? (Boolean) sessionInfo.getProperty("nodisturb")
							: false;
					notification.setChecked(isInvisible);
				} else if (external) {
					getMenuInflater().inflate(R.menu.external_session_menu, menu);

					MobileApplication.getApplicationResources().getDimensionPixelSize(R.dimen.action_button_height);

					initAudioCallMenuItem(menu);
					initVideoCallMenuItem(menu);

					MenuItem info = menu.findItem(R.id.action_info);
					info.setOnMenuItemClickListener(this);

					MenuItem delete_messages = menu.findItem(R.id.action_delete_messages);
					delete_messages.setOnMenuItemClickListener(this);

					findViewById(R.id.llExitSearch).setVisibility(View.VISIBLE);
					findViewById(R.id.llExitSearch).setOnClickListener(this);

					EditText etSearch = findViewById(R.id.etSearch);
					etSearch.setHint(getString(ClientSingleton.getClassSingleton().getStringResourceId("search_messages")));
					// The search field is shared with contact search. Dropping the contact watcher
					// here lets text typed in it search messages instead.
					etSearch.removeTextChangedListener(searchContactsWatcher);

					MyImageView closeIcon = findViewById(R.id.ibExitSearch);
					MobileApplication.setSvgToView(closeIcon, ClientSingleton.getClassSingleton().getRawResourceId("chat_close"));

					MenuItem search_messages = menu.findItem(R.id.action_search);
					search_messages.setOnMenuItemClickListener(this);
					findViewById(R.id.tvSearch).setOnClickListener(this);

					// In the external menu, groups show search only for client chats; other
					// sessions show it only when they can form a group.
					if (sessionInfo.isGroup()) {
						search_messages.setVisible(isClientsChat());
					} else {
						search_messages.setVisible(sessionInfo.canGroup());
					}
					search_messages.setOnMenuItemClickListener(this);
				} else {
					// The full chat menu needs a status other than -1 and none of the auth,
					// removed, requested or blocked-removed checks to hold. Statuses 4 and 5 also
					// fall back to the empty menu.
					if (
							(sessionInfo.getStatus() != -1)
									&& !MobileApplication.getInstance().ifContactIsNotAuth(sessionInfo)
									&& !MobileApplication.getInstance().ifSessionRemoved(sessionInfo)
									&& !MobileApplication.getInstance().ifContactRemoved(sessionInfo)
									&& !MobileApplication.getInstance().ifContactRequested(sessionInfo)
									&& !MobileApplication.getInstance().ifBlockedContactRemoved(sessionInfo)
					) {
						if ((sessionInfo.getStatus() == 4) || (sessionInfo.getStatus() == 5)) {
							getMenuInflater().inflate(R.menu.empty_menu, menu);
						} else {
							getMenuInflater().inflate(R.menu.chat_menu, menu);

							MobileApplication.getApplicationResources().getDimensionPixelSize(R.dimen.action_button_height);

							initVideoCallMenuItem(menu);
							initAudioCallMenuItem(menu);

							MenuItem notification = menu.findItem(R.id.group_notification);
							boolean isInvisible = sessionInfo.getProperty("nodisturb") != null
									? (Boolean) sessionInfo.getProperty("nodisturb")
									: false;
							notification.setChecked(isInvisible);

							MenuItem addGroup = menu.findItem(R.id.action_add_participant);
							// When users cannot be seen, add-participant is hidden and the
							// group-chat item keeps its inflated state without a listener.
							if (!ClientSingleton.getClassSingleton().getClientConnector().canSeeUsers())
								addGroup.setVisible(false);
							else {
								addGroup.setVisible(!sessionInfo.isGroup() && sessionInfo.canGroup());
								MenuItem groupChat = menu.findItem(R.id.action_group_item1);
								groupChat.setVisible(!isClientsChat());
								groupChat.setOnMenuItemClickListener(this);
							}

							menu.findItem(R.id.action_change_name).setVisible(false);

							MenuItem info = menu.findItem(R.id.action_info);
							info.setOnMenuItemClickListener(this);
							info.setVisible(isClientsChat());

							findViewById(R.id.llExitSearch).setVisibility(View.VISIBLE);
							findViewById(R.id.llExitSearch).setOnClickListener(this);

							EditText etSearch = findViewById(R.id.etSearch);
							etSearch.setHint(getString(ClientSingleton.getClassSingleton().getStringResourceId("search_messages")));
							etSearch.removeTextChangedListener(searchContactsWatcher);

							MyImageView closeIcon = findViewById(R.id.ibExitSearch);
							MobileApplication.setSvgToView(closeIcon, ClientSingleton.getClassSingleton().getRawResourceId("chat_close"));

							MenuItem search_messages = menu.findItem(R.id.action_search);
							search_messages.setOnMenuItemClickListener(this);
							findViewById(R.id.tvSearch).setOnClickListener(this);
							chatMessagesPaneFragment.showFab(false);
						}
					} else {
						getMenuInflater().inflate(R.menu.empty_menu, menu);
					}
				}
			}
		} else {
			getMenuInflater().inflate(R.menu.add_to_chat_menu, menu);

			MenuItem item = menu.findItem(R.id.action_ok);
			Bitmap svgBitmap = imageCache.getSvgBitmap(
					ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("nav_done_night") : ClientSingleton.getClassSingleton().getRawResourceId("nav_done"),
					false);
			item.setIcon(new BitmapDrawable(getResources(), svgBitmap));
			item.setVisible(true);
			item.setOnMenuItemClickListener(this);

			item = menu.findItem(R.id.action_search);
			Bitmap svgBitmap1 = imageCache.getSvgBitmap(
					ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("toolpad_search_night") : ClientSingleton.getClassSingleton().getRawResourceId("toolpad_search"),
					false);
			item.setIcon(new BitmapDrawable(getResources(), svgBitmap1));

			item.setOnMenuItemClickListener(this);
			findViewById(R.id.tvSearch).setOnClickListener(this);

			EditText etSearch = findViewById(R.id.etSearch);
			etSearch.setHint(getString(ClientSingleton.getClassSingleton().getStringResourceId("search_contacts")));
			// The contact watcher is attached only on this branch, so the shared field filters
			// contacts in every fragment other than 0.
			etSearch.addTextChangedListener(searchContactsWatcher);
		}

		// Only some inflated menus contain the pin item, hence the null check. The title offers
		// the opposite of the current pinned state.
		MenuItem pinChatMenuItem = menu.findItem(R.id.action_pin_chat);
		if (pinChatMenuItem != null) {
			boolean pinnedChat = ClientSingleton.getClassSingleton().isPinnedChat(sessionInfo);

			pinChatMenuItem.setTitle(ClientSingleton.getClassSingleton().getStringResourceId(pinnedChat
					? "chat_unpin"
					: "chat_pin"));
			pinChatMenuItem.setOnMenuItemClickListener(this);
		}

		setSendMessageViewVisibility();

		boolean leaveOption = false;
		boolean deleteOption = true;

		// In a group whose dialog type is 3, delete-messages is hidden, and the delete-chat item
		// becomes "leave" only while status is 1 or 2. With any other status that item keeps its
		// delete behaviour.
		if (sessionInfo.isGroup() && (sessionInfo.getDialogType() == 3)) {
			leaveOption = sessionInfo.getStatus() == 1 || sessionInfo.getStatus() == 2;
			deleteOption = false;
		}

		// Hide-chat is always hidden in whichever menu contains it.
		MenuItem hideChatMenuItem = menu.findItem(R.id.action_hide_chat);
		if (hideChatMenuItem != null) {
			hideChatMenuItem.setVisible(false);
		}

		if (!deleteOption) {
			MenuItem deleteChatMenuItem = menu.findItem(R.id.action_delete_messages);
			if (deleteChatMenuItem != null) {
				deleteChatMenuItem.setVisible(false);
			}
		}

		MenuItem deleteChatMenuItem = menu.findItem(R.id.action_delete_chat);
		if (deleteChatMenuItem != null) {
			if (leaveOption) {
				deleteChatMenuItem.setTitle(getString(ClientSingleton.getClassSingleton().getStringResourceId("leave_chat")));
				deleteChatMenuItem.setOnMenuItemClickListener(menuItem -> {
					DialogInterface.OnClickListener positiveListener = (dialog, which) -> {
						// The request runs on a pool thread, off the UI thread. closeChat is
						// scheduled 200 ms after the request call returns.
						ThreadPoolManager.getInstance().execute(() -> {
							SendRequest.closeSession(this, sessionInfo);
							TimerExecutor.getInstance().setMyAction(this::closeChat).startWithDelay(200L);
						});

					};
					onDeleteChat(ClientSingleton.getClassSingleton().getStringResourceId("leave_chat_dialog"), positiveListener);
					// Returning false leaves the click unconsumed, so the activity's normal menu
					// handling still receives it.
					return false;
				});
			} else {
				deleteChatMenuItem.setOnMenuItemClickListener(menuItem -> {
					DialogInterface.OnClickListener positiveListener = (dialog, which) -> {
						ThreadPoolManager.getInstance().execute(() -> {
							SendRequest.deleteSession(this, sessionInfo);
							TimerExecutor.getInstance().setMyAction(this::closeChat).startWithDelay(200L);
						});
					};
					onDeleteChat(ClientSingleton.getClassSingleton().getStringResourceId("delete_chat_dialog"), positiveListener);
					return false;
				});
			}
		}

		MobileApplication.toLog("RingotelChatActivity", "onCreateOptionsMenu done");

		return true;
	}

	private void setSendMessageViewVisibility() {
		// The menu button stays visible while there is no session yet. Otherwise it needs chat
		// rights or MMS.
		boolean isMenuButtonVisible = sessionInfo == null || sessionInfo.canChat() || canSendMMS();
		findViewById(R.id.ibChatMenu).setVisibility(isMenuButtonVisible
				? View.VISIBLE
				: View.GONE);

		// The input pane is toggled only in fragment 0. Other fragments keep whatever visibility
		// it already has.
		if (currentFragment == 0) {
			boolean isInputMessagePaneVisible = ClientSingleton.getClassSingleton().isShowChatInputMessagePane(sessionInfo);
			setBottomLayoutVisibility(isInputMessagePaneVisible
					? View.VISIBLE
					: View.GONE);
		}
	}

	/**
	 * Hides video calls for groups and when the app cannot do video. When the contact is known, a
	 * contact state of 0 also hides the item. The icon and listener are attached only when the
	 * item ends up visible.
	 */
	private void initVideoCallMenuItem(Menu menu) {
		MenuItem videoCallMenuItem = menu.findItem(R.id.action_videocall);

		if (sessionInfo.isGroup()) {
			videoCallMenuItem.setVisible(false);
		} else if (MobileApplication.canVideo()) {
			Optional<ContactInfo> bean = getContactInfo();
			if (bean.isPresent()) {
				int state = bean.get().getState();
				videoCallMenuItem.setVisible(sessionInfo.canMakeVideoCall() && (state != 0));
			} else {
				videoCallMenuItem.setVisible(sessionInfo.canMakeVideoCall());
			}
		} else {
			videoCallMenuItem.setVisible(false);
		}

		if (videoCallMenuItem.isVisible()) {
			Bitmap svgBitmap = MobileApplication.getInstance().getImageCache().getSvgBitmap(
					ClientSingleton.getClassSingleton().getRawResourceId("chat_video"),
					false);
			videoCallMenuItem.setIcon(new BitmapDrawable(getResources(), svgBitmap));
			videoCallMenuItem.setOnMenuItemClickListener(this);
		}
	}
}
