package smile.cti;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.util.List;

import smile.cti.client.ClientConnector;
import smile.cti.client.ClientEventListener;
import smile.cti.client.ContactEventListener;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.LineEventListener;
import smile.cti.client.LineInfo;
import smile.cti.client.MessageInfo;
import smile.cti.phone.PhoneDevice;
import smile.cti.phone.video.DisplayPane;
import com.lti.civil.Image;
import com.lti.civil.VideoFormat;

/**
 * A second signed-in user for the phone and client-core tests, in its own JVM (ClientConnector is
 * one per JVM). Arguments: server port, user id, password. It signs in through ClientConnector,
 * prints "EV SIGNEDIN" and then every line change as "EV STATE line state number", every message
 * received as "EV MESSAGE session id sender type content", every state change of a contact as
 * "EV CONTACT userid state note" and every file loaded as "EV FILE message-id path", and obeys
 * commands on stdin: answer (the ringing line), answer video, video NUMBER (a video call),
 * picture LUMA (the camera gives a grey picture to send; the pictures that come are printed as
 * "EV PICTURE WxH luma" when their luma changes), drop (every line with a call), hold and resume
 * (the line in a call), state? ("EV LINE line state number" for each line), idle? ("EV IDLE
 * true" when no line has a call), call NUMBER (calls a number or user), send USER TYPE TEXT (a
 * message of that type to the user), state N (sets its own presence), read SESSION (marks its
 * messages read), load MESSAGE (loads the file of a received message), file SESSION PATH (sends a
 * file to the session), say SESSION TEXT, typing SESSION, chat USER ("EV SESSION id"), messages
 * SESSION ("EV HAS id sender status content" each), name SESSION ("EV NAME session name"), mail
 * USER SUBJECT (an e-mail to the user), quit.
 */
public class SecondClient {

	private static ClientConnector client;

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		// a failed sign-in sends its log to the report host: it goes to the stand-in instead
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(port));
		client = ClientConnector.getInstance("phonetest-" + args[1]);
		client.setServerAddress("127.0.0.1:" + port);
		if (!client.signIn(args[1], args[2].toCharArray(), "", false)) {
			event("FAILED");
			System.exit(1);
		}
		LineEventListener listener = new LineEventListener() {
			public void stateChanged(LineInfo line) {
				event("STATE " + line.getName() + " " + line.getState() + " " + line.getConnectedNumber());
			}

			public void identityChanged(LineInfo line) {
				event("IDENTITY " + line.getName() + " " + line.getConnectedNumber());
			}

			public void setRecording(LineInfo line, boolean recording) {
			}
		};
		for (LineInfo line : client.getLines()) {
			line.addLineEventListener(listener);
		}
		client.setClientEventListener((ClientEventListener) Proxy.newProxyInstance(ClientEventListener.class.getClassLoader(),
			new Class[] {ClientEventListener.class}, (proxy, method, a) -> {
				if (method.getName().equals("messageReceived")) {
					MessageInfo m = (MessageInfo) a[0];
					event("MESSAGE " + m.getSessionId() + " " + m.getId() + " " + m.getSenderId() + " " + m.getType() + " " + m.getContent());
				} else if (method.getName().equals("fileLoaded")) {
					FileInfo f = (FileInfo) a[0];
					event("FILE " + f.getId() + " " + f.getFile());
				}
				return null;
			}));
		ContactEventListener contactListener = new ContactEventListener() {
			public void stateChanged(ContactInfo c) {
				event("CONTACT " + c.getUserID() + " " + c.getState() + " " + c.getNote());
			}

			public void statusChanged(ContactInfo c) {
			}

			public void imageLoaded(ContactInfo c) {
			}

			public void dataChanged(ContactInfo c) {
			}
		};
		for (ContactInfo c : client.getContacts()) {
			c.addListener(contactListener);
		}
		client.setDisplayChannel(new DisplayPane() {
			private int shown = -1;

			public void setVisible(boolean visible) {
			}

			public void showImage(byte[] nv21, int width, int height) {
				if ((nv21[0] & 0xff) != shown) {
					shown = nv21[0] & 0xff;
					event("PICTURE " + width + "x" + height + " " + shown);
				}
			}
		});
		event("SIGNEDIN");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String command;
		while ((command = in.readLine()) != null) {
			command = command.trim();
			if (command.equals("quit")) {
				break;
			} else if (command.equals("answer video")) {
				client.answerCall(find(2), true);
			} else if (command.startsWith("video ")) {
				client.makeVideoCall(command.substring(6));
			} else if (command.startsWith("picture ")) {
				sendPicture(Integer.parseInt(command.substring(8)));
			} else if (command.equals("answer")) {
				client.answerCall(find(2), false);
			} else if (command.equals("drop")) {
				for (LineInfo line : client.getLines()) {
					if (line.getState() != 0) {
						client.dropCall(line);
					}
				}
			} else if (command.equals("hold")) {
				client.holdCall(connected());
			} else if (command.equals("resume")) {
				client.resumeCall(connected());
			} else if (command.equals("idle?")) {
				event("IDLE " + client.getLines().stream().allMatch(l -> l.getState() == 0));
			} else if (command.startsWith("call ")) {
				client.makeCall(command.substring(5));
			} else if (command.startsWith("state ")) {
				client.setState(Integer.parseInt(command.substring(6)), "");
			} else if (command.startsWith("read ")) {
				client.sendRead(client.getSession(command.substring(5)));
			} else if (command.startsWith("file ")) {
				String[] parts = command.split(" ", 3);
				client.sendFile(new java.io.File(parts[2]), client.getSession(parts[1]), 0);
			} else if (command.startsWith("send ")) {
				// send USER TYPE TEXT: a message of that content type to the user's one-to-one chat
				String[] a = command.split(" ", 4);
				MessageInfo m = new MessageInfo();
				m.setContent(a[3], Integer.parseInt(a[2]));
				client.sendMessage(m, client.createSession(java.util.Arrays.asList(client.getContact(a[1])), null));
			} else if (command.startsWith("mail ")) {
				// mail USER SUBJECT: an e-mail with that subject (its text "Mail: SUBJECT") to the user's one-to-one chat
				String[] a = command.split(" ", 3);
				ContactInfo to = client.getContact(a[1]);
				client.sendMail(client.createSession(java.util.Arrays.asList(to), null),
					new smile.cti.client.EmailInfo(to.getPrimaryEmail(), null, null, a[2], "Mail: " + a[2], null, null, null));
			} else if (command.startsWith("load ")) {
				client.loadFile((FileInfo) client.getMessageInfo(command.substring(5)));
			} else if (command.startsWith("say ")) {
				// say SESSION TEXT: sends TEXT to the session
				String[] a = command.split(" ", 3);
				client.sendMessage(a[2], client.getSession(a[1]));
			} else if (command.startsWith("typing ")) {
				client.sendTypingIndication(client.getSession(command.substring(7)), true);
			} else if (command.startsWith("chat ")) {
				// chat USER: opens the one-to-one chat with USER, "EV SESSION id"
				event("SESSION " + client.createSession(java.util.Arrays.asList(client.getContact(command.substring(5))), null).getSessionId());
			} else if (command.startsWith("group ")) {
				// group NAME USER...: a group chat of this user's with the users, "EV SESSION id"
				String[] a = command.split(" ");
				List<ContactInfo> parties = new java.util.ArrayList<>();
				for (int i = 2; i < a.length; i++) {
					parties.add(client.getContact(a[i]));
				}
				event("SESSION " + client.createSession(parties, a[1]).getSessionId());
			} else if (command.startsWith("add ")) {
				// add SESSION USER: adds the user to the group chat
				String[] a = command.split(" ");
				client.updateSession(client.getSession(a[1]), 1, java.util.Arrays.asList(client.getContact(a[2])), false);
			} else if (command.startsWith("name ")) {
				// name SESSION: "EV NAME session name"
				event("NAME " + command.substring(5) + " " + client.getSession(command.substring(5)).getName());
			} else if (command.startsWith("messages ")) {
				// messages SESSION: "EV HAS id sender status content" for each message held
				for (MessageInfo m : client.getMessages(client.getSession(command.substring(9)))) {
					event("HAS " + m.getId() + " " + m.getSenderId() + " " + m.getStatus() + " " + m.getContent());
				}
			} else if (command.equals("state?")) {
				for (LineInfo line : client.getLines()) {
					event("LINE " + line.getName() + " " + line.getState() + " " + line.getConnectedNumber());
				}
			}
			event("DONE " + command);
		}
		client.signOut(true);
		System.exit(0);
	}

	/**
	 * The camera hands the phone a 160x120 NV21 picture of brightness luma (grey)
	 */
	private static void sendPicture(final int luma) {
		final byte[] nv21 = new byte[160 * 120 * 3 / 2];
		java.util.Arrays.fill(nv21, 0, 160 * 120, (byte) luma);
		java.util.Arrays.fill(nv21, 160 * 120, nv21.length, (byte) 128);
		client.setCapturing(true);
		PhoneDevice.getInstance().onNewImage(null, new Image() {
			public VideoFormat getFormat() {
				return new VideoFormat() {
					public int getWidth() {
						return 160;
					}

					public int getHeight() {
						return 120;
					}

					public float getFPS() {
						return 15;
					}
				};
			}

			public byte[] getBytes() {
				return nv21;
			}
		});
	}

	private static LineInfo find(int state) {
		for (LineInfo line : client.getLines()) {
			if (line.getState() == state) {
				return line;
			}
		}
		return null;
	}

	/**
	 * The line with a call: connected, held or in a conference
	 */
	private static LineInfo connected() {
		List<LineInfo> lines = client.getLines();
		for (LineInfo line : lines) {
			int state = line.getState();
			if (state == 3 || state == 4 || state == 5) {
				return line;
			}
		}
		return null;
	}

	private static synchronized void event(String text) {
		System.out.println("EV " + text);
		System.out.flush();
	}
}
