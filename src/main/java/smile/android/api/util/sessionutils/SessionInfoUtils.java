/*
 * Turns a SessionInfo into the texts, times, icon resource ids and colors a session list shows.
 * Each static method reads the session's last call, last chat message or last message, chosen by a
 * chatFirst flag or by whether input text is pending. It then maps numeric statuses and types to
 * string or raw resources, with icons switched on ClientSingleton.IS_DARK_THEME. Content that
 * looks like JSON goes through JsonMessageParser, and file names are shortened by checkFileName.
 * The class keeps no state; localized strings come from ClientSingleton's application context and
 * resources.
 */
package smile.android.api.util.sessionutils;

import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;

import androidx.core.util.Pair;

import java.util.List;

import org.json.JSONException;

import smile.android.api.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.parserutils.JsonMessageParser;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class SessionInfoUtils {
	/**
	 * A true "isFavorite" property wins; the cast expects a Boolean there. Otherwise only a
	 * session with exactly one party can be favorite, taking that party's own flag.
	 */
	public static boolean isFavorite(SessionInfo sessionInfo) {
		// param for undifined group sessions
		if (sessionInfo.getProperty("isFavorite") != null && (boolean)sessionInfo.getProperty("isFavorite"))
			return true;

		// or maybe its a favorite contact
		// any other cases
		return ((sessionInfo.getParties().size() == 1) && sessionInfo.getParties().get(0).isFavorite());
	}


	/**
	 * A missing "nodisturb" property counts as false.
	 */
	public static boolean isNoDisturb (SessionInfo sessionInfo) {
		Boolean nodist = (Boolean)sessionInfo.getProperty("nodisturb");
		if (nodist == null) {
			return false;
		}
		return nodist;
	}


	//get call duration label
	public static String getCallDuration(SessionInfo sessionInfo) {
		if (sessionInfo.getLastCall() != null) {
			MessageInfo callMsg = sessionInfo.getLastCall();
			if (callMsg.getCallDuration() > 0) {
				long duration = (long)callMsg.getCallDuration()*1000;
				return "(" + ClientSingleton.getClassSingleton().getDuration(duration) + ")";
			}
		}
		return null;
	}

	//get status of last chat message, not last message
	public static int getNLastMessageStatus(SessionInfo sessionInfo){
		// -1 signals that the session has no last chat message.
		return sessionInfo.getLastChatMessage()!=null?sessionInfo.getLastChatMessage().getStatus(): -1;
	}

	//get time for last message
	public static String getLastMessageTime(boolean chatFirst, SessionInfo sessionInfo) {
		String messageTime = "";
		if (!sessionInfo.getInputText().isEmpty() && sessionInfo.getLastMessage() != null) {
			messageTime = ClientSingleton.getClassSingleton()
					.getDateTimeString(ClientSingleton.getClassSingleton()
							.getClientConnector().getLocalTime(sessionInfo.getLastMessage().getTime()));
		}
		else if (chatFirst) {
			if (sessionInfo.getLastChatMessage()!=null) {
				messageTime = ClientSingleton.getClassSingleton()
						.getDateTimeString(ClientSingleton.getClassSingleton()
								.getClientConnector().getLocalTime(sessionInfo.getLastChatMessage().getTime()));
			}
		}
		else {
			if (sessionInfo.getLastCall()!=null) {
				messageTime = ClientSingleton.getClassSingleton()
						.getDateTimeString(ClientSingleton.getClassSingleton()
								.getClientConnector().getLocalTime(sessionInfo.getLastCall().getTime()));
			}
		}
		return messageTime;
	}

	//load result of call and calculate this resource id
			public static int getIvCallResult(SessionInfo sessionInfo) {
		int res = -1;
		if (sessionInfo.getLastCall() != null) {
			res = getArrowBitmap(sessionInfo.getLastCall());
		}
		return res;
	}

	//get result of chat message and calculate this resource id
	public static int getMessageResult(SessionInfo sessionInfo) {
		int res = -1;
		if (sessionInfo.getLastChatMessage() != null)
		{
			res = getArrowBitmap(sessionInfo.getLastChatMessage());
		}
		return res;
	}

	//get arrow bitmap
	private static int getArrowBitmap(MessageInfo mi) {
		if (mi == null) {
			return -1;
		}
		return (mi.getStatus() == 12 || (mi.getType() == 8 && mi.getCallDuration() == 0))
				? ((mi.getStatus() == 6)
				? R.raw.arrow_missed_out_call
				: !ClientSingleton.IS_DARK_THEME ? R.raw.arrow_missed_call : R.raw.arrow_missed_night)
				: ((mi.getStatus() == 6 || mi.getStatus() == 0 || mi.getStatus() == 3 || mi.getStatus() == 4)
				? (!ClientSingleton.IS_DARK_THEME ? R.raw.arrow_outgoing_call : R.raw.arrow_outgoing_night) : (mi.getStatus() == 12)
				? !ClientSingleton.IS_DARK_THEME ? R.raw.arrow_missed_call : R.raw.arrow_missed_night
				: !ClientSingleton.IS_DARK_THEME ? R.raw.arrow_incoming_call : R.raw.arrow_incoming_night);
	}

	//get resource id for each session
			public static int getIvSessionState(SessionInfo sessionInfo) {
		int res = -1;
		if (sessionInfo.isPublic() && sessionInfo.getDialogType() != 3) {
			res = R.raw.ic_channel;
		}
		else{
			if(sessionInfo.getStatus() == -1){
				res = -1;
			}
			else {
				if (!((sessionInfo.getStatus() == -3)
						|| (sessionInfo.getStatus() == -4)
						|| (sessionInfo.getStatus() == -6)
						|| sessionInfo.isChannel())) {
					if (!(sessionInfo.getStatus() == 6
							|| sessionInfo.getStatus() == 4
							|| (!sessionInfo.getParties().isEmpty()
								&& sessionInfo.getParties().get(0).isAdmin()))) {
						if (!ClientSingleton.getClassSingleton().ifExternalSession(sessionInfo)) {
							if ((sessionInfo.getStatus() == 0)
									|| (sessionInfo.getStatus() == 1)) {
								if (sessionInfo.getParties().size() == 1) {
									res = ClientSingleton.getClassSingleton().getImageCache()
											.getResourceStateRID(sessionInfo.getParties().get(0));
								}
							}
							else if (!((sessionInfo.getStatus() == 3)
									|| (sessionInfo.getStatus() == 2)
									|| sessionInfo.isGroup())) {
								if (sessionInfo.isPublic()) {
									sessionInfo.getDialogType();
								}
							}
						}
					}
				}else {
					if(sessionInfo.isChannel()) res = R.raw.ic_queue;
					else {
						// The first recipient of the last message is read as a channel id and its
						// cached bitmap id is used.
						if(sessionInfo.getLastMessage()!=null) {
							List rec = sessionInfo.getLastMessage().getRecepients();
							if (rec != null && rec.size() > 0) {
								String channelId = rec.get(0).toString();
								res = ClientSingleton.getClassSingleton().getImageCache().getChannelBitmapInt(channelId, false);
							}
							else {
								// A "number" key in the content picks the chat icon before the
								// message type is checked.
								if(sessionInfo.getLastMessage().getContent().contains("\"number\""))
								{
									res = (!ClientSingleton.IS_DARK_THEME ? R.raw.ic_chat_channel_ : R.raw.ic_chat_white_small);
								}
								else if ((sessionInfo.getLastMessage().getType() == 5)) { //email
									res = (!ClientSingleton.IS_DARK_THEME ? R.raw.profile_email : R.raw.ic_email_white);
								}
								else if (sessionInfo.getLastMessage().getType() == 8) { //audio
									res = (!ClientSingleton.IS_DARK_THEME ? R.raw.audio_phone : R.raw.ic_call_white);
								}
								else { //chat
									res = (!ClientSingleton.IS_DARK_THEME ? R.raw.ic_chat_channel_ : R.raw.ic_chat_white_small);
								}
							}
						}
						else{
							// Without a last message, isChannel is already false here, so only
							// status -6 gets the chat icon and the others the phone icon.
							res = (sessionInfo.getStatus() != -6 && !sessionInfo.isChannel() ?
									(!ClientSingleton.IS_DARK_THEME ? R.raw.audio_phone : R.raw.ic_call_white)
									:
									(!ClientSingleton.IS_DARK_THEME ? R.raw.ic_chat_channel_ : R.raw.ic_chat_white_small));
						}
					}
				}
			}
		}
		return res;
	}

	//get last message from messages list
			public static Object getLastMessage(boolean chatFirst, SessionInfo sessionInfo) {
		Object message = "";
		MessageInfo mi;
		// Pending input text selects the overall last message, the same choice getLastMessageTime
		// makes.
		if (!sessionInfo.getInputText().isEmpty())
			mi = sessionInfo.getLastMessage();
		else
			mi = chatFirst ? sessionInfo.getLastChatMessage() : sessionInfo.getLastCall();


		if (ClientSingleton.getClassSingleton().ifGroupSessionRemoved(sessionInfo)) {
			message = ClientSingleton.getApplicationContext().getString(R.string.group_removed);
		}
		else if(sessionInfo.getStatus() == 4){
			message = ClientSingleton.getApplicationContext().getString(R.string.chat_removed);
		}
		else if (ClientSingleton.getClassSingleton().ifContactWaitAuth(sessionInfo)) {
			message = ClientSingleton.getClassSingleton().getResources().getString(R.string.requestWaitingForAuth);
		}
		else if (ClientSingleton.getClassSingleton().ifContactRequested(sessionInfo)) {
			message = ClientSingleton.getClassSingleton().getResources().getString(R.string.requestAuth);
		}
		else if (ClientSingleton.getClassSingleton().ifContactBlocked(sessionInfo)) {
			message = ClientSingleton.getApplicationContext().getString(R.string.contact_blocked);
		}
		else if(sessionInfo.getStatus() == -1 && sessionInfo.getPartyState() != -1
				&& sessionInfo.getStatus() != 3
				&& sessionInfo.getStatus() != 2
				&& mi != null && mi.getType()==4) {
			message = ClientSingleton.getApplicationContext().getString(R.string.session_message5);
		}
		else {
			if(mi != null) {
				String lastM = mi.getContent();
				if(lastM !=null)
					message =  lastM;

				// Type 23 gets a fixed meeting label. Non-email content wrapped in braces is
				// treated as JSON: a "text" value or a "content" value is returned at once,
				// without the group sender prefix. Otherwise the content is parsed into a text and
				// call duration pair.
				if (mi.getType() == 23){
					message = ClientSingleton.getApplicationContext().getString(R.string.create_join_meeting);}
				else
				if(mi.getType()!=5 &&
						message.toString().startsWith("{") && message.toString().endsWith("}")) {
					if (JsonMessageParser.hasTag(mi.getContent(), "text\":\"")) {
						return JsonMessageParser.getJsonText(mi.getContent());
					} else if (JsonMessageParser.hasTag(mi.getContent(), "content\":\"")) {
						return checkFileName(JsonMessageParser.getJsonContent(mi.getContent()));
					} else {
						try {
							Pair pair = JsonMessageParser.getMessageString(message.toString(), mi.getStatus(), true);
							message = pair.first;
							int callDuration = (Integer) pair.second;
							// Everything from the first "$" onward is dropped, so "Alice$123"
							// becomes "Alice".
							if (message != null && message.toString().contains("$"))
								message = message.toString().substring(0, message.toString().indexOf("$"));

							// The count covers every message in the session that has status 12, or
							// status 5 with a non-positive duration. Three such messages turn
							// "Alice" into "Alice (3)".
							if (mi.getStatus() == 12 || (mi.getStatus() == 5 && callDuration == 0)) {
								int count = (int)sessionInfo.getMessages().stream().filter(messageInfo -> messageInfo.getStatus() == 12
										|| (messageInfo.getStatus() == 5 && messageInfo.getCallDuration() <= 0)).count();
								message = message + " (" + count + ")";
							}

							// Applies only when the content has no "number" key. "Unknown" or "0"
							// become the localized unknown-number text. A value longer than 5
							// characters that starts with "380" gets a "+", so "380441234567"
							// becomes "+380441234567".
							if (!mi.getContent().contains("\"number\"")) {
								if ("Unknown".equals(message) || "0".equals(message))
								{
									message = ClientSingleton.getApplicationContext().getString(R.string.unknown_number);
								} else if (message.toString().length() > 5 && !message.toString().startsWith("+") && message.toString().startsWith("380")) {
									message = "+" + message.toString();
								}
							}

							return message;

						} catch (Exception e) {
							// A parse failure keeps the raw content and continues to the group
							// sender step.
							e.printStackTrace();
						}
					}
				}
				else if (mi.getType() == 10) {
					String msg = message.toString();
					if (msg.contains("<")) {
						msg = msg.substring(0, msg.indexOf("<")).trim();
					}

					if (mi.getStatus() == 9) {
						message = ClientSingleton.getApplicationContext().getString(mi.getStatus() == 1 ||
								mi.getStatus() == 2 ? R.string.chat_contact_phone : R.string.chat_contact_phone_) + ": " + msg;
					}
					else {
						message = ClientSingleton.getApplicationContext().getString(mi.getStatus() == 1 ||
								mi.getStatus() == 2 ? R.string.chat_contact_info : R.string.chat_contact_info_) + ": " + msg;
					}
				}
				else if (message.toString().endsWith(".vcf")) {
					if (message.toString().lastIndexOf("!") != -1) {
						message = message.toString().substring(0, message.toString().lastIndexOf("!")).trim();
					}
					String msg = message.toString().replace("_", " ");

					String prefix = ClientSingleton.getApplicationContext().getString(mi.getStatus() == 1 ||
							mi.getStatus() == 2 ? R.string.chat_contact_phone : R.string.chat_contact_phone_) + ": ";

					int index = prefix.length();
					SpannableString text = new SpannableString(prefix + checkFileName(msg));
					// The span starts at the prefix length, so only the file name is underlined.
					text.setSpan(new UnderlineSpan(), index, text.length(), 0);
					message = text;
				}
				else if (message.toString().equals("contact accepted") || message.toString().startsWith("I have added you")) {
					message = (mi.getStatus() == 1 ||
							mi.getStatus() == 2) ?
							ClientSingleton.getApplicationContext().getString(R.string.chat_accepted_message_) :
							ClientSingleton.getApplicationContext().getString(R.string.chat_accepted_message);
				}
				else {
					if (mi.getType() == 3) {
						message = ClientSingleton.getApplicationContext().getString(R.string.chat_user_added) + " " + message;
					}
					else if (mi.getType() == 4) {
						if (message.toString().length() == 0) {
							message = ClientSingleton.getApplicationContext().getString(R.string.chat_user_left);
						}
						else {
							message = ClientSingleton.getApplicationContext().getString(R.string.chat_user_removed) + " " + message;
						}
					}
					else if (mi.getType() == 15) {
						try {
							// Type 15 shows the JSON "text" field, colored, after the HTML-escaped
							// sender name. An unknown sender gives the plain text, and a JSON
							// error keeps the raw content.
							String msg = JsonMessageParser.getJSONObject(message.toString()).getString("text");
							ContactInfo ci = ClientSingleton.getClassSingleton().getClientConnector().getContact(mi.getSenderId());
							String style = ClientSingleton.getApplicationContext().getString(
									ClientSingleton.getClassSingleton().getStringResourceId("group_message_sender"));
							message = ci == null ? msg : Html.fromHtml("<font color=\"" + style + "\">" + Html.escapeHtml(ci.toString()) + ":  </font>" 
									+ "<font color=\"" + "#A5A8B8" + "\">" + Html.escapeHtml(msg) + "</font>");
						} catch (JSONException jsex) {
							//nothing
						}
					}
					else if (mi.getType() == 5) {
						message = mi.toString();
					}
					else if (mi.getType() == 2 || mi.getType() == 13) {
						// Types 2 and 13 are cast to FileInfo, so such messages must be FileInfo
						// instances or a ClassCastException follows.
						FileInfo fi = (FileInfo)mi;
						if (fi.isImage()) message = ClientSingleton.getApplicationContext().getString(R.string.last_message_image_1);
							if (fi.isSound() || fi.isAudio()) message = ClientSingleton.getApplicationContext().getString(R.string.last_message_image_2);
								message = (fi.isVideo()) ? ClientSingleton.getApplicationContext().getString(R.string.last_message_image_3) : checkFileName(message.toString());
					}
					else if (mi.getType() == 14) {
						message=ClientSingleton.getApplicationContext().getString(R.string.chat_message_typing);
					} else {
						if (message.toString().startsWith(ClientSingleton.LOCATION_PREFIX))
							message = ClientSingleton.getApplicationContext().getString(R.string.my_location_is);
					}
				}
			}

			// In sessions with more than one party, a known sender's escaped name is prepended in
			// the group color and the text is shown in grey. Type 15 is skipped because it already
			// carries the sender. String.valueOf turns any earlier span into plain text first.
			if (sessionInfo.getParties().size() > 1 && mi!=null && mi.getType() != 15) {
				if (mi.getSenderId()!=null) {
					ContactInfo ci = ClientSingleton.getClassSingleton().getClientConnector().getContact(mi.getSenderId());
					if (ci != null) {
						String style = ClientSingleton.getApplicationContext().getString(
								ClientSingleton.getClassSingleton().getStringResourceId("group_message_sender"));
						message = Html.fromHtml("<font color=\"" + style + "\">" + Html.escapeHtml(ci.toString()) + ":  </font>"
								+ "<font color=\"" + "#A5A8B8" + "\">" + Html.escapeHtml(String.valueOf(message)) + "</font>");
					}
				}
			}
		}
		return message;
	}

	/**
	 * A missed last call, meaning status 12 or status 5 with zero duration, uses the hiddenToolbar
	 * color; anything else, including no call, uses item_subject.
	 */
	public static int getLastMessageColor(SessionInfo sessionInfo){
		int resId = R.color.item_subject;
		MessageInfo mi = sessionInfo.getLastCall();
		if(mi!=null && (mi.getStatus() == 12 ||
				(mi.getStatus() == 5 && mi.getCallDuration() == 0)))
			resId = R.color.hiddenToolbar;
		return resId;
	}

	/**
	 * Only a single-party session has a contact id; any other session gives "".
	 */
	public static String getContactId(SessionInfo sessionInfo) {
		if (sessionInfo.getParties().size() == 1) {
			return ClientSingleton.getClassSingleton().getUserID(sessionInfo.getParties().get(0));
		}
		return "";
	}

	public static boolean isMessageReaded(SessionInfo sessionInfo) {
		// A null session or no last message counts as unread; only status 4 counts as read.
		if (sessionInfo != null && sessionInfo.getLastMessage() != null) {
			if (sessionInfo.getLastMessage().getStatus() == 4) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Any exception from the counting variant is turned into "".
	 */
	public static String getCallLabel(SessionInfo sessionInfo){
		try {
			return getCallLabel(sessionInfo, true);
		}catch (Exception ex){
			return "";
		}
	}

	/**
	 * For a zero-duration call, status 12 or 5 gives session_message3, except status 5 with cause
	 * 26, which gives AnsweredElsewhere. Any other status with a non-zero cause gives the cause
	 * description, and every zero-duration call is marked for counting. Only a label still empty
	 * after that step gets the default text and, when isAddCount is set and the call was marked, a
	 * count. Example: duration 0, status 3, cause 0 gives session_message2 plus " (n)".
	 */
	public static String getCallLabel(SessionInfo sessionInfo, boolean isAddCount) {
    	String label = "";
    	MessageInfo lastCall = sessionInfo.getLastCall();
    	if (lastCall == null){
    		return "";
		}

    	int duration = lastCall.getCallDuration();
    	int status = lastCall.getStatus();
    	int causeCode = lastCall.getCallCauseCode();

    	boolean isCount = false;

    	// no talk duration
    	if (duration == 0) {

    		if (status == 12 || status == 5) {

    			if (status == 12 || causeCode == 0)
    				label = ClientSingleton.getApplicationContext().getString(R.string.session_message3);
    			else label =  causeCode == 26 ? ClientSingleton.getApplicationContext().getString(R.string.AnsweredElsewhere) : ClientSingleton.getApplicationContext().getString(R.string.session_message3);
    		}
    		// error occurs
    		else if (causeCode != 0) {
    			label = JsonMessageParser.getCauseDescription(causeCode, status);
    		}
    		isCount = true;
    	}

    	if (label.isEmpty()) {
    		if (status == 12) {
				label = ClientSingleton.getApplicationContext().getString(R.string.session_message3);
				isCount = true;
			}
			else label = (status == 5) ?
				ClientSingleton.getApplicationContext().getString(R.string.session_message1) :
				ClientSingleton.getApplicationContext().getString(R.string.session_message2);

			if (isAddCount && isCount) {
				// The count uses the same missed rule as getLastMessage: status 12, or status 5
				// with a non-positive duration.
				int count = (int)sessionInfo.getMessages().stream().filter(messageInfo -> messageInfo.getStatus() == 12
						|| (messageInfo.getStatus() == 5 && messageInfo.getCallDuration() <= 0)).count();
				label +=  " (" + count + ")";
			}
    	}

    	return label;
	}



	/**
	 * Unlike getCallDuration, the label has a leading space, is "" rather than null when there is
	 * none, and is built for any non-zero duration, including negative ones.
	 */
	public static String getCallDurationOrCount(SessionInfo sessionInfo) {
    	String label = "";
    	MessageInfo lastCall = sessionInfo.getLastCall();
    	if (lastCall == null){
    		return "";
		}

        if (lastCall.getCallDuration() != 0) {
			long duration = (long) lastCall.getCallDuration() * 1000;
			label = " (" + ClientSingleton.getClassSingleton().getDuration(duration) + ")";
        }
        return label;
	}

	/**
	 * Only content with a "-" and more than 21 characters is changed. Up to three leading
	 * underscores are removed while the text is longer than 5 characters. Then, up to three times,
	 * a leading run of 20 digits plus one separator is cut off. Example: "_" + 20 digits +
	 * "-report.pdf" becomes "report.pdf".
	 */
	public static String checkFileName(String content) {
		String fname = content;
		if(content!=null && content.contains("-") && content.length() > 21) {
			String sub;
			int i;
			for(i=0;fname.startsWith("_") && fname.length()>5 && i++<3;) {
				if (fname.startsWith("_")) fname = fname.substring(1); else fname=content;
			}

			// strip up to three numeric prefixes of 20 digits plus a separator
			for(i=0;fname.contains("-") && fname.length() > 21 &&  i++ < 3;){
				sub = fname.substring(0, 20);
				// The loop stops at the first 20-character prefix that is not all digits, leaving
				// the rest of the name as it is.
				if(sub.matches("\\d*"))
				{
					fname = fname.substring(21);
				}
				else break;
			}
			content = fname;
		}
		return content;
	}
}
