package smile.cti.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import smile.cti.phone.PhoneTestSupport.Peer;

/**
 * Chats between alice (this JVM's ClientConnector) and bob (a SecondClient process) at the
 * stand-in.
 */
public class ChatTest {

	private static ClientConnector client;
	private static Peer bob;

	@BeforeClass
	public static void start() throws Exception {
		bob = ClientTestSupport.aliceAndBob();
		client = ClientTestSupport.client;
	}

	@AfterClass
	public static void stop() throws Exception {
		ClientTestSupport.stop(bob);
	}

	private static SessionInfo chatWithBob() throws Exception {
		return client.createSession(Arrays.asList(client.getContact("bob")), null);
	}

	/**
	 * The message with the given content in the session, as alice's client holds it
	 */
	private static MessageInfo find(SessionInfo session, String content) throws Exception {
		for (MessageInfo m : client.getMessages(session)) {
			if (content.equals(m.getContent())) {
				return m;
			}
		}
		return null;
	}

	/**
	 * alice opens a chat with bob: the server gives it an id, and opening it again gives the same
	 * session
	 */
	@Test
	public void openSession() throws Exception {
		SessionInfo session = chatWithBob();
		assertNotNull(session.getSessionId());
		assertTrue(session.getParties().contains(client.getContact("bob")));
		assertSame(session, client.getSession(session.getSessionId()));
		assertEquals(session.getSessionId(), chatWithBob().getSessionId());
	}

	/**
	 * bob receives alice's text; his client reports it delivered, then he reads it: alice's
	 * message goes sent -> delivered (3) -> read (4)
	 */
	@Test
	public void textMessageDeliveredAndRead() throws Exception {
		final SessionInfo session = chatWithBob();
		client.sendMessage("Hello Bob", session);
		String line = bob.await("EV MESSAGE \\S+ \\S+ alice 1 Hello Bob", 10000);
		final MessageInfo sent = find(session, "Hello Bob");
		assertNotNull(sent);
		ClientTestSupport.await("delivered", () -> sent.getStatus() == 3, 10000);
		bob.send("read " + line.split(" ")[2]);
		ClientTestSupport.await("read", () -> sent.getStatus() == 4, 10000);
	}

	/**
	 * alice sends a file (uploaded over HTTP); bob receives the message and loads the same bytes
	 */
	@Test
	public void sendAndReceiveFile() throws Exception {
		File file = new File(ClientTestSupport.home, "report.txt");
		Files.write(file.toPath(), "quarterly figures\n".getBytes("UTF-8"));
		client.sendFile(file, chatWithBob(), 0);
		Matcher m = Pattern.compile("EV MESSAGE \\S+ (\\S+) alice \\d+ .*report.txt.*").matcher(bob.await("EV MESSAGE .*report.txt.*", 10000));
		assertTrue(m.matches());
		bob.send("load " + m.group(1));
		String loaded = bob.await("EV FILE " + Pattern.quote(m.group(1)) + " .*", 10000);
		File copy = new File(loaded.substring(loaded.indexOf(' ', 8) + 1));
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(copy.toPath()));
	}
}
