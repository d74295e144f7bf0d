package smile.cti.client;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import smile.cti.phone.PhoneTestSupport.Peer;
import stubs.server.StandInServer;

/**
 * The signed-in user of the client-core tests: the stand-in on 127.0.0.1, this JVM's
 * ClientConnector (whose events to the user interface are noted) and a home directory of its own.
 */
class ClientTestSupport {

	static StandInServer server;
	static File home;
	static ClientConnector client;
	static Events events;

	static ClientConnector start() throws Exception {
		server = StandInServer.start(0);
		// a failed sign-in sends its log to the report host: it goes to the stand-in instead
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
		home = Files.createTempDirectory("clienttest").toFile();
		System.setProperty("user.home", home.getPath());
		client = ClientConnector.getInstance("clienttest");
		client.setServerAddress("127.0.0.1:" + server.getPort());
		events = new Events();
		client.setClientEventListener((ClientEventListener) Proxy.newProxyInstance(ClientEventListener.class.getClassLoader(),
			new Class[] {ClientEventListener.class}, events));
		return client;
	}

	/** Signs alice in with this JVM's client and bob with a SecondClient process; bob is returned. */
	static Peer aliceAndBob() throws Exception {
		assertTrue(start().signIn("alice", "alice-pass".toCharArray(), "", false));
		return new Peer(server.getPort(), "bob", "bob-pass", home);
	}

	static void stop(Peer bob) throws Exception {
		if (bob != null) {
			bob.quit();
		}
		stop();
	}

	static void stop() throws Exception {
		if (client != null) {
			client.signOut(true);
		}
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Notes every ClientEventListener call as "method arg arg ..."
	 */
	static class Events implements InvocationHandler {
		private final List<String> seen = new ArrayList<String>();
		private int next;

		public synchronized Object invoke(Object proxy, Method method, Object[] args) {
			StringBuilder sb = new StringBuilder(method.getName());
			for (int i = 0; args != null && i < args.length; i++) {
				sb.append(' ').append(args[i]);
			}
			seen.add(sb.toString());
			notifyAll();
			return null;
		}

		/**
		 * Wait until an event matching regex is noted after the one the last await matched
		 */
		synchronized String await(String regex, long timeout) throws InterruptedException {
			Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
			long end = System.currentTimeMillis() + timeout;
			while (true) {
				for (int i = next; i < seen.size(); i++) {
					if (pattern.matcher(seen.get(i)).matches()) {
						next = i + 1;
						return seen.get(i);
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					fail("no event " + regex + " in " + seen.subList(next, seen.size()));
				}
				wait(left);
			}
		}
	}

	/**
	 * Poll until the condition holds
	 */
	interface Check {
		boolean holds() throws Exception;
	}

	static void await(String what, Check check, long timeout) throws Exception {
		long end = System.currentTimeMillis() + timeout;
		while (!check.holds()) {
			if (System.currentTimeMillis() > end) {
				fail("not seen: " + what);
			}
			Thread.sleep(100);
		}
	}
}
