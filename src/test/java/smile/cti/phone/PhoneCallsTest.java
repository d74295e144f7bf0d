package smile.cti.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import smile.cti.client.ClientConnector;
import smile.cti.client.LineInfo;
import stubs.server.StandInServer;

/**
 * Calls between users signed in at the server stand-in on 127.0.0.1: alice through this JVM's
 * ClientConnector, bob and carol as SecondClient processes.
 */
public class PhoneCallsTest {

	private static StandInServer server;
	private static ClientConnector alice;
	private static PhoneTestSupport.Recorder aliceLines;
	private static PhoneTestSupport.Peer bob;
	private static PhoneTestSupport.Peer carol;

	@BeforeClass
	public static void signIn() throws Exception {
		server = StandInServer.start(0);
		// a failed sign-in sends its log to the report host: it goes to the stand-in instead
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
		File home = Files.createTempDirectory("phonetest").toFile();
		System.setProperty("user.home", home.getPath());
		alice = ClientConnector.getInstance("phonetest-alice");
		alice.setServerAddress("127.0.0.1:" + server.getPort());
		assertTrue(alice.signIn("alice", "alice-pass".toCharArray(), "", false));
		aliceLines = PhoneTestSupport.listen(alice);
		bob = new PhoneTestSupport.Peer(server.getPort(), "bob", "bob-pass", home);
		carol = new PhoneTestSupport.Peer(server.getPort(), "carol", "carol-pass", home);
	}

	@AfterClass
	public static void signOut() throws Exception {
		if (bob != null) {
			bob.quit();
		}
		if (carol != null) {
			carol.quit();
		}
		alice.signOut(true);
		server.stop();
	}

	@After
	public void hangUp() throws Exception {
		for (LineInfo line : alice.getLines()) {
			if (line.getState() != 0) {
				alice.dropCall(line);
			}
		}
		long end = System.currentTimeMillis() + 10000;
		for (LineInfo line : alice.getLines()) {
			while (line.getState() != 0 && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
		}
		bob.hangUp();
		carol.hangUp();
		aliceLines.clear();
		bob.clear();
		carol.clear();
	}

	/**
	 * alice calls bob: bob's line rings, bob answers, both lines connect; alice drops and both
	 * lines end
	 */
	@Test
	public void callAnswerDrop() throws Exception {
		alice.makeCall("bob");
		aliceLines.await("line1 1 bob .*", 5000);
		bob.await("EV STATE line1 2 alice", 10000);
		bob.send("answer");
		bob.await("EV STATE line1 3 .*", 10000);
		aliceLines.await("line1 3 .*", 10000);
		alice.dropCall(alice.getLine("line1"));
		aliceLines.await("line1 8 .*", 10000);
		aliceLines.await("line1 0 .*", 10000);
		bob.await("EV STATE line1 8 .*", 10000);
		bob.await("EV STATE line1 0 .*", 10000);
	}

	/**
	 * alice calls bob and bob connects; returns alice's line
	 */
	private LineInfo connect() throws Exception {
		alice.makeCall("bob");
		bob.await("EV STATE line1 2 alice", 10000);
		bob.send("answer");
		bob.await("EV STATE line1 3 .*", 10000);
		aliceLines.await("line1 3 .*", 10000);
		return alice.getLine("line1");
	}

	/**
	 * bob refuses alice's ringing call: alice's line fails as busy, bob's line ends
	 */
	@Test
	public void rejectIncomingCall() throws Exception {
		alice.makeCall("bob");
		bob.await("EV STATE line1 2 alice", 10000);
		bob.send("drop");
		aliceLines.await("line1 18 .* \\[UserBusy\\]", 10000);
		aliceLines.await("line1 0 .*", 10000);
		bob.await("EV STATE line1 8 .*", 10000);
		bob.await("EV STATE line1 0 .*", 10000);
	}

	/**
	 * alice holds the call and resumes it; both lines show it
	 */
	@Test
	public void holdAndResume() throws Exception {
		LineInfo line = connect();
		alice.holdCall(line);
		aliceLines.await("line1 4 .*", 10000);
		bob.await("EV STATE line1 4 .*", 10000);
		alice.resumeCall(line);
		aliceLines.await("line1 (3|9) .*", 10000);
		bob.await("EV STATE line1 9 .*", 10000);
		assertEquals(3, line.getState());
	}

	/**
	 * Digits alice presses reach bob's side of the call
	 */
	@Test
	public void sendDigits() throws Exception {
		connect();
		alice.sendDigit('4');
		alice.sendDigit('2');
		alice.sendDigit('#');
		bob.await(".*processCall=TERM_DTMF digit=4", 10000);
		bob.await(".*processCall=TERM_DTMF digit=2", 10000);
		bob.await(".*processCall=TERM_DTMF digit=#", 10000);
	}

	/**
	 * alice transfers bob to carol (extension 103): carol's line rings, she answers, bob is
	 * connected to carol and alice's line is free
	 */
	@Test
	public void transferToThirdUser() throws Exception {
		connect();
		alice.transferCall("103");
		carol.await("EV STATE line1 2 bob", 10000);
		carol.send("answer");
		carol.await("EV STATE line1 3 .*", 10000);
		bob.await("EV IDENTITY line1 (103|carol)", 10000);
		aliceLines.await("line1 0 .*", 10000);
		bob.send("state?");
		bob.await("EV LINE line1 3 .*", 5000);
		bob.send("drop");
		carol.await("EV STATE line1 0 .*", 10000);
	}

	/**
	 * alice calls bob, then carol on a second line, and joins bob into carol's call: all three
	 * stay connected in alice's conference line until alice drops it; bob and carol then stay
	 * connected with each other until bob hangs up
	 */
	@Test
	public void threePartyConference() throws Exception {
		connect();
		alice.makeCall("carol");
		carol.await("EV STATE line1 2 alice", 10000);
		bob.await("EV STATE line1 4 .*", 10000);
		carol.send("answer");
		aliceLines.await("line2 3 .*", 10000);
		alice.joinToConference(alice.getLine("line1"));
		aliceLines.await("line2 5 .*", 10000);
		aliceLines.await("line1 0 .*", 10000);
		bob.await("EV STATE line1 9 .*", 10000);
		// connected; shown as a conference (5) once the server's conferenceCreated reached them
		carol.send("state?");
		carol.await("EV LINE line1 [35] .*", 5000);
		bob.send("state?");
		bob.await("EV LINE line1 [35] .*", 5000);
		alice.dropCall(alice.getLine("line2"));
		aliceLines.await("line2 0 .*", 10000);
		bob.send("drop");
		bob.await("EV STATE line1 0 .*", 10000);
		carol.await("EV STATE line1 0 .*", 10000);
	}

	/**
	 * dave is not signed in: alice's call to him fails with the line's error state
	 */
	@Test
	public void callToUserNotSignedIn() throws Exception {
		alice.makeCall("dave");
		aliceLines.await("line1 18 .* \\[SubscriberAbsent\\]", 10000);
		aliceLines.await("line1 0 .*", 10000);
	}
}
