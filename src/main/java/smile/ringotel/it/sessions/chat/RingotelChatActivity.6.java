package smile.ringotel.it.sessions.chat;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.activity.PermissionRequestCallback;
import smile.android.api.audio.AudioCaller;
import smile.android.api.client.SendRequest;
import smile.android.api.location.ContactAddress;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.audiomessage.AudioPlayer;
import smile.android.api.util.diffutils.parserutils.JsonMessageParser;
import smile.android.api.util.files.FileLocation;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.function.Optional;
import smile.android.api.util.images.imageview.ImageViewActivity;
import smile.android.api.util.scrollrecyclerlistview.ObservableScrollViewCallbacks;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.audiomessage.AudioMessageLayout;
import smile.ringotel.it.sessions.chat.chatfragment.ChatMessagesPaneFragmentR;
import smile.ringotel.it.sessions.chat.chatfragment.OnChatItemClickListener;
import smile.ringotel.it.sessions.chat.details.RecordDetailsActivity;

public class RingotelChatActivity extends	PermissionRequestActivity implements OnChatItemClickListener, ObservableScrollViewCallbacks, View.OnClickListener, MenuItem.OnMenuItemClickListener, View.OnTouchListener, PermissionRequestCallback {

	private RecordDetailsActivity recordDetailsActivity;
	private SessionInfo sessionInfo;

	private int currentMessageType;

	private AudioPlayer audioPlayer;
	private boolean offline;
	private boolean isSearchLayoutVisibility;

	private EditText etMessage;
	private AudioMessageLayout audiomessage;
	ChatMessagesPaneFragmentR chatMessagesPaneFragment;

	@Override public int getCurrentMessageType() {return currentMessageType;}

	@Override public void onViewPost(String url) {
		Uri uri = Uri.parse(url);
		if (canOpenUri(uri)) startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	private boolean canOpenUri(Uri uri) {
		String scheme = uri.getScheme();
		if (scheme == null) return false;
		if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) return true;
		String locationScheme = Uri.parse(ClientSingleton.LOCATION_PREFIX).getScheme();
		return locationScheme != null && scheme.equalsIgnoreCase(locationScheme);
	}

	@Override public void playWavFile(File file) {
		if (audioPlayer != null) {
			audioPlayer.playWavFile(file);
		} else {
			if (getChatAdapter() != null) {
				audioPlayer = new AudioPlayer(getChatAdapter());
				// A newly created player is started with the two-argument call; an existing one
				// gets the one-argument call.
				audioPlayer.playWavFile(file, true);
			}
		}
	}

	@Override public void stopPlayFile(File file) {
		if (audioPlayer != null) {
			audioPlayer.playWavFile(file, true);
		} else {
			if (getChatAdapter() != null) {
				audioPlayer = new AudioPlayer(getChatAdapter());
				audioPlayer.playWavFile(file, true);
			}
		}
	}

	@Override public void openMessageRecorder() {
		// The recorder opens only when getActiveLine() is null; otherwise nothing happens.
		if (ClientSingleton.getClassSingleton().getActiveLine() == null) {
			showAudioRecorderPermissionMessage(() -> {
				audiomessage = new AudioMessageLayout(RingotelChatActivity.this, currentMessageType);
				audiomessage.audioMessageUp();
			});
		}
	}

	@Override public void onListFragmentInteraction(final MessageInfo item) {
		Log.e(getClass().getSimpleName(), "onListFragmentInteraction item=" + item);
		if (item.getRepliedMessage() != null) {
			List<MessageInfo> items = chatMessagesPaneFragment.getListViewAdapter().getValues();
			// The search runs from the end of the loaded list and takes the last match. If the
			// replied message is not loaded, the fragment is asked to find it.
			for (int i = items.size() - 1; i >= 0; i--) {
				MessageInfo msg = items.get(i);
				if (item.getRepliedMessage().getId().equals(msg.getId())) {
					chatMessagesPaneFragment.scrollToPosition(i);
					return;
				}
			}
			chatMessagesPaneFragment.scrollToMessageItem(item.getRepliedMessage(), true);
		} else if (isSearchLayoutVisibility) {
			setSearchVisibility(View.GONE);
			chatMessagesPaneFragment.scrollToMessageItem(item, false);
		} else if (item instanceof FileInfo) {
			final FileInfo fileInfo = (FileInfo) item;
			boolean isFileNotLoaded = true;
			File file = null;
			try {
				file = MobileApplication.getInstance().getClientConnector().getFile(fileInfo);		
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (file != null) {//file has been loaded already
				file = FileLocation.getFile(fileInfo);
				if (file != null && file.exists()) isFileNotLoaded = false;
			}
			// The file counts as present only when the connector returns a file and FileLocation
			// also points at an existing file; otherwise it is downloaded.
			final LoadFile loadFile = new LoadFile(item);
			if (isFileNotLoaded) {
				// A missing "autoloadmedia" property counts as off here, which leads to the
				// confirmation dialog.
				if (ClientSingleton.getClassSingleton().getClientConnector().getProperty("autoloadmedia") != null && (Boolean)ClientSingleton.getClassSingleton().getClientConnector().getProperty("autoloadmedia")) {
					fileInfo.setContent(getOriginalFileName(fileInfo.getContent()), fileInfo.getType());
					// The listener is attached before the request is sent, so events from this
					// transfer reach LoadFile.
					fileInfo.addTransfrerListener(loadFile);
					startReceiveFileDialog();
					SendRequest.loadFile(this, fileInfo);
				} else {
					final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).setTitle(ClientSingleton.APPLICATION_NAME).setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId("download_attachment"))).setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("no")), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {}
					}).setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("yes")), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {	
							fileInfo.setContent(getOriginalFileName(fileInfo.getContent()), fileInfo.getType());
							fileInfo.addTransfrerListener(loadFile);
							startReceiveFileDialog();
							SendRequest.loadFile(RingotelChatActivity.this, fileInfo);
						}
					}).create();
					alertDialog.show();
					// The message view is looked up after show(), when the dialog's views exist; a
					// null result keeps the default alignment.
					if (getResources().getBoolean(R.bool.is_rtl)) {
						TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
						if (textView != null) {
							textView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
							textView.setTextDirection(View.TEXT_DIRECTION_RTL);
						}
					}
				}
			} else {//file exists locally
				if (fileInfo.isImage()) {
					if (file == null || !isNeedToLoadOriginal(file)) {
						openMessageFile(item);
					} else {
						if (!(Boolean)ClientSingleton.getClassSingleton().getClientConnector().getProperty("autoloadmedia")) {
							final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
									.setTitle(ClientSingleton.APPLICATION_NAME)
									.setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId("download_attachment")))
									.setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("no")), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {}
									}).setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("download_yes")), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											fileInfo.setContent(getOriginalFileName(fileInfo.getContent()), fileInfo.getType());
											File file = null;
											try {
												file = MobileApplication.getInstance().getClientConnector().getFile(fileInfo);
											} catch (Exception e) {
												e.printStackTrace();
											}
											// The local copy is removed before the original is
											// requested, so the new download does not sit beside
											// the old file.
											if (file != null) {
												FileUtils.deleteFile(file);
											}
											fileInfo.addTransfrerListener(loadFile);
											startReceiveFileDialog();
											SendRequest.loadFile(RingotelChatActivity.this, fileInfo);
										}
									}).create();
							alertDialog.show();
							if (getResources().getBoolean(R.bool.is_rtl)) {
								TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
								if (textView != null) {
									textView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
									textView.setTextDirection(View.TEXT_DIRECTION_RTL);
								}
							}
						} else {
							fileInfo.setContent(getOriginalFileName(fileInfo.getContent()), fileInfo.getType());
							File file2 = null;
							try {
								file2 = MobileApplication.getInstance().getClientConnector().getFile(fileInfo);
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (file2 != null) {
								FileUtils.deleteFile(file2);
							}
							fileInfo.addTransfrerListener(loadFile);
							startReceiveFileDialog();
							SendRequest.loadFile(this, fileInfo);
						}
					}
				} else {
					if ((Boolean)ClientSingleton.getClassSingleton().getClientConnector().getProperty("autoloadmedia")) {
						openMessageFile(item);
					} else {
						final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).setTitle(ClientSingleton.APPLICATION_NAME).setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId("open_attachment"))).setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("no")), new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int id) {}
						}).setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("yes")), new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int id) {
								openMessageFile(item);
							}
						}).create();
						alertDialog.show();
						if (getResources().getBoolean(R.bool.is_rtl)) {
							TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
							if (textView != null) {
								textView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
								textView.setTextDirection(View.TEXT_DIRECTION_RTL);
							}
						}
					}
				}
			}
		} else {
			openMessageFile(item);
		}
	}

	/**
	 * Every failure inside this method is caught and logged, so a bad message never reaches the
	 * caller.
	 */
	private void openMessageFile(final MessageInfo item) {
		try {
			String message = item.getContent();
			boolean hasUrlInMessageForOpen = false;
			if (message != null && (message.contains("www.") || message.contains("http://") || message.contains("https://"))) {
				hasUrlInMessageForOpen = true;
			}
			ClientSingleton.toLog(this.getClass().getSimpleName(), "openMessageFile messageInfo.getType()=" + item.getType() + " message=" + message);
			if (item.getType() == 20 && hasUrlInMessageForOpen) {
				// A type 20 message is opened only when it carries a "number" JSON tag, and then
				// only through canOpenUri.
				if (JsonMessageParser.hasTag(message, "number\":\"")) {
					String url2 = JsonMessageParser.getJsonText(message);
					Uri uri2 = Uri.parse(url2);
					if (canOpenUri(uri2)) startActivity(new Intent(Intent.ACTION_VIEW, uri2));
				}

			} else if ((item.getType() == 7 || item.getType() == 1 && item.getCode() == 8) || (item.getType() == 1 && hasUrlInMessageForOpen)) {

				if (message.contains(ClientSingleton.LOCATION_PREFIX)) {// location message: open it directly
					Uri locationUri = Uri.parse(message);
					if (canOpenUri(locationUri)) startActivity(new Intent(Intent.ACTION_VIEW, locationUri));
				} else {
					if (message.startsWith("www.")) message = message.replace("www.", "http://");

					int hstartIndex = message.indexOf("http://");
					if (hstartIndex == -1) hstartIndex = message.indexOf("https://");
					// open every link found in the message
					while (hstartIndex != -1) {
						int hendIndex = hstartIndex + 7;
						if (hendIndex < message.length()) {
							while (hendIndex < message.length()) {
								char ch = message.charAt(hendIndex);
								if (ch == ' ' || ch == '\"' || ch == '\'' || (item.getCode() != 8 && ch == ',') || ch == '\t' || ch == '\n' || ch == '\r' || ch == '\'' || ch == ')') {
									break;
								}
								hendIndex++;
							}
						}
						String url = message.substring(hstartIndex, hendIndex);
						MimeTypeMap.getSingleton();
						String extension = MimeTypeMap.getFileExtensionFromUrl(url);
						if (extension == null || extension.length() == 0) {
							int startExtIndex = url.lastIndexOf(".");
							if (startExtIndex != -1) {
								extension = url.substring(startExtIndex + 1);

							}
						}
						ClientSingleton.toLog(this.getClass().getSimpleName(), "openMessageFile url=" + url);
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						message = message.substring(hendIndex);
						hstartIndex = message.indexOf("http://");
						if (hstartIndex == -1) hstartIndex = message.indexOf("https://");
					}
				}
			} else if (item instanceof FileInfo) {
				FileInfo fileInfo = (FileInfo) item;
				File file = FileLocation.getFile(fileInfo);
				if (file != null && file.exists()) {//file has been loaded already
					if (MobileApplication.fileIsSound(fileInfo)) {
						if (audioPlayer != null) {
							audioPlayer.playWavFile(fileInfo);
						} else {
							if (getChatAdapter() != null) {
								audioPlayer = new AudioPlayer(getChatAdapter());
								audioPlayer.playWavFile(fileInfo);
							}
						}
					} else if (FileUtils.isGif(fileInfo.getContent()) || !fileInfo.isImage()) {
						FileUtils.openFile(this, file);
					} else {
						final Intent galleryIntent = new Intent(this, ImageViewActivity.class);
						galleryIntent.putExtra("name", getName());
						galleryIntent.putExtra("messageId", item.getId());
						galleryIntent.putExtra("sessionId", getSessionId());
						// Request code 47 identifies the image viewer result.
						startActivityForResult(galleryIntent, 47);
					}
				} else {
					startReceiveFileDialog();
					fileInfo.addTransfrerListener(new LoadFile(item));
					SendRequest.loadFile(this, fileInfo);
				}
			} else {
				if (item.getType() == 10) {
					// The contact lookup runs off the main thread. Any failure is only logged.
					new Thread(new Runnable() {
						@Override public void run() {
							try {
								String name = null;
								String contactId = item.getContent();
								// Content in the form "Ann <101>" gives the name "Ann" and the
								// contact id "101". Content without "<" is used whole as the id.
								if (contactId.indexOf("<") != -1) {
									name = contactId.substring(0, contactId.indexOf("<")).trim();
									contactId = contactId.substring(contactId.indexOf("<")).trim().replace("<", "").replace(">", "");
								}
								ContactInfo contactInfo = ClientSingleton.getClassSingleton().getClientConnector().getContact(contactId);
								Log.e("RingotelChatActivity", "messageInfo contactInfo=" + contactInfo + " contactId=" +contactId + " name=" + name + "\nmessageInfo.getSenderId()=" + item.getSenderId());
								if (contactInfo == null) {
									// If the plain lookup finds nothing, it is retried with the
									// sender id.
									contactInfo = ClientSingleton.getClassSingleton().getClientConnector().getContact(contactId, item.getSenderId());
									Log.e("RingotelChatActivity", "messageInfo contactInfo=" + contactInfo + " contactInfo.getName()=" + contactInfo.getName());
								}
								// The parsed name is used only when the contact has no name of its
								// own.
								if (name != null && contactInfo.getName() == null) contactInfo.setName(name);
								MobileApplication.callViewProfile(RingotelChatActivity.this, contactInfo);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRecordDetailsCall(MessageInfo messageInfo) {
		recordDetailsActivity = new RecordDetailsActivity(this, messageInfo, sessionInfo);
		recordDetailsActivity.show();
	}

	/**
	 * Each call returns a new LoadFile bound to the given item.
	 */
	public FileTransferListener getLoadFileListener(MessageInfo item) {
		return new LoadFile(item);
	}

	/**
	 * The map holds userId to phone. The text is read and the field cleared before anything is
	 * sent, so each recipient gets the same text.
	 */
	public void sendSmsOrMessage(HashMap<String, String> map, String id) {
		final String text = etMessage.getText().toString();
		etMessage.setText("");
		displayView(0);
		map.forEach((userId, phone) -> {
			for (ContactInfo contactInfo : sessionInfo.getParties()
			) {
				final ContactInfo contact = contactInfo;
				if (ClientSingleton.getClassSingleton().getUserID(contact).equals(userId) && contactInfo != null) {
					// This local sessionInfo shadows the field. The message and the trunk lookup
					// use the party's own session, which is created if missing.
					SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getSessionInfo(contactInfo);

					if (sessionInfo == null) {
						List<ContactInfo> participants = new ArrayList<>();
						participants.add(contactInfo);
						try {
							sessionInfo = ClientSingleton.getClassSingleton().getClientConnector().createSession(participants, contactInfo.toString());
						} catch (Exception e) {
						}
					}

					// A party with no session, not even after trying to create one, is skipped.
					if (sessionInfo == null) continue;
					if (contactInfo.isUser()) {
						String ext = (String) contactInfo.getProperty("extension");
						String userExt = java.util.Optional.ofNullable(ext).orElse((String) contactInfo.getProperty("ext"));
						// Uses "extension" first, then "ext". When the phone equals the user's
						// extension, an internal message is sent instead of an SMS.
						if (java.util.Optional.ofNullable(userExt).isPresent() && phone.equals(userExt)) {
							SendRequest.sendMessage(this, text, sessionInfo);// send internal message
						} else {// send SMS
							// The trunk is the given id if there is one, else the first SMS trunk
							// of the session, else null.
							if (id == null) {
								List<String> sipTrunks = ClientSingleton.getClassSingleton().getClientConnector().getSIPTrunksForSMS(sessionInfo);
								if (sipTrunks == null || sipTrunks.isEmpty()) {
									AudioCaller.sendSMS(phone, text, null);
								} else {
									AudioCaller.sendSMS(phone, text, sipTrunks.get(0));
								}
							} else {
								AudioCaller.sendSMS(phone, text, id);
							}
						}
					} else {
						if (id == null) {
							List<String> sipTrunks = ClientSingleton.getClassSingleton().getClientConnector().getSIPTrunksForSMS(sessionInfo);
							if (sipTrunks == null || sipTrunks.isEmpty()) {
								AudioCaller.sendSMS(phone, text, null);
							} else {
								AudioCaller.sendSMS(phone, text, sipTrunks.get(0));
							}
						} else {
							AudioCaller.sendSMS(phone, text, id);
						}
					}
				}
			}
		});
	}
	
	private boolean isExternalChat() {
		Optional<ContactInfo> contactInfo = getContactInfo();
		final AtomicBoolean isContactApproved = new AtomicBoolean(false);
		final AtomicBoolean toExternal = new AtomicBoolean(false);
		// -100 only marks "no contact" in the log line.
		final AtomicInteger contactInfoState = new AtomicInteger(-100);
		contactInfo.ifPresent(info -> {
			isContactApproved.set(MobileApplication.getInstance().isMemberOfList(info));
			// Reads as (clients chat and contact not on the list) or admin chat. It is set only
			// when a contact is present.
			toExternal.set(isClientsChat() && !isContactApproved.get() || isAdminChat());
			contactInfoState.set(info.getState());
		});

		Log.e("RingotelChatActivity", "toExternal=" + toExternal + " isContactApproved.get()=" + isContactApproved.get() + " contactInfoState=" + contactInfoState.get());

		// True when the session is external, the session status is 6, or the contact rule above
		// holds.
		return MobileApplication.getInstance().ifExternalSession(sessionInfo) || sessionInfo.getStatus() == 6 || toExternal.get();
	}
	
	private void checkOffline(ContactInfo contactInfo) {
		// Offline for admin chats, contact state 0 or 3, or a contact with no number.
		offline = (isAdminChat() || contactInfo.getState() == 0 || contactInfo.getState() == 3 || contactInfo.getNumber() == null);
		
		// For session status 1, 2 or 3, the session's canMakeCall() decides instead and replaces
		// the value above.
		if (sessionInfo.getStatus() == 3 || sessionInfo.getStatus() == 2 || sessionInfo.getStatus() == 1) offline = !sessionInfo.canMakeCall();
	}

	public void onLocationAddressRequest(MessageInfo messageInfo) {
		String message = messageInfo.getContent();
		if (message.contains(ClientSingleton.LOCATION_PREFIX)) {
			// Keeps the text after the last "/" and drops a trailing quote. For example,
			// ".../50.45,30.52\"" gives 50.45 and 30.52. Text without the prefix must already be
			// "lat,lng".
			message = message.substring(message.lastIndexOf("/") + 1);
			if (message.endsWith("\"")) message = message.substring(0, message.length() - 1);
		}

		// A missing part or a non-number is caught and logged, and no address lookup is made.
		try {
			String[] latlng = message.split(",");
			LatLng location = new LatLng(Double.parseDouble(latlng[0]), Double.parseDouble(latlng[1]));
			MobileApplication.toLog("RingotelChatActivity", "onLocationAddressRequest=" + location);
			ContactAddress.getContactAddress(this, location, messageInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
