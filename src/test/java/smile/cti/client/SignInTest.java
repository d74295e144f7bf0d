package smile.cti.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sign-in and password change of alice through ClientConnector at the stand-in.
 */
public class SignInTest {

	private static ClientConnector client;

	@BeforeClass
	public static void start() throws Exception {
		client = ClientTestSupport.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		ClientTestSupport.stop();
	}

	/**
	 * A wrong password is refused with "Forbidden"; the right one signs alice in
	 */
	@Test
	public void signIn() throws Exception {
		try {
			client.signIn("alice", "wrong".toCharArray(), "", false);
			fail("signed in with a wrong password");
		} catch (Exception e) {
			assertEquals("Forbidden", e.getMessage());
		}
		assertTrue(client.signIn("alice", "alice-pass".toCharArray(), "", false));
		assertEquals("alice", client.getUserId());
		ClientTestSupport.events.await("initOk", 5000);
	}

	/**
	 * A change with a wrong old password is refused; after a right one alice signs in again with
	 * the new password only
	 */
	@Test
	public void changePassword() throws Exception {
		assertTrue(client.signIn("alice", "alice-pass".toCharArray(), "", false));
		try {
			client.changePassword("wrong", "new-pass");
			fail("password changed with a wrong old password");
		} catch (Exception e) {
			assertEquals("InvalidPassword", e.getMessage());
		}
		client.changePassword("alice-pass", "new-pass");
		assertTrue(client.signOut(true));
		try {
			client.signIn("alice", "alice-pass".toCharArray(), "", false);
			fail("signed in with the old password");
		} catch (Exception e) {
			assertEquals("Forbidden", e.getMessage());
		}
		assertTrue(client.signIn("alice", "new-pass".toCharArray(), "", false));
		client.changePassword("new-pass", "alice-pass");
	}
}
