package smile.cti.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import smile.cti.phone.PhoneTestSupport.Peer;

/**
 * alice's presence as bob (a SecondClient process) sees it at the stand-in.
 */
public class PresenceTest {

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

	/**
	 * alice sets her state with a note; bob's client shows it for her
	 */
	@Test
	public void setState() throws Exception {
		client.setState(2, "in a meeting");
		bob.await("EV CONTACT alice 2 in a meeting", 10000);
	}

	/**
	 * alice signs out: bob sees her offline, and her saved account does not sign in again by itself;
	 * signing in again brings her back online at bob's
	 */
	@Test
	public void signOut() throws Exception {
		assertTrue(client.signOut(true));
		bob.await("EV CONTACT alice 0 .*", 10000);
		assertEquals(ClientConnector.NEED_SIGNIN, client.init(true));
		assertTrue(client.signIn("alice", "alice-pass".toCharArray(), "", false));
		bob.await("EV CONTACT alice [1-9] .*", 10000);
	}
}
