package smile.cti.phone;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import smile.cti.SecondClient;
import smile.cti.client.ClientConnector;
import smile.cti.client.LineEventListener;
import smile.cti.client.LineInfo;

/**
 * The signed-in users of the phone tests: this JVM's ClientConnector (whose line changes are
 * noted) and other users as SecondClient processes (Peer, also used by the client-core tests).
 */
public class PhoneTestSupport {

	/**
	 * Notes every change of the lines of a ClientConnector as "line state number [description]"
	 */
	static class Recorder implements LineEventListener {
		private final List<String> events = new ArrayList<String>();

		public synchronized void stateChanged(LineInfo line) {
			events.add(line.getName() + " " + line.getState() + " " + line.getConnectedNumber() + " [" + line.getDescription() + "]");
			notifyAll();
		}

		public synchronized void identityChanged(LineInfo line) {
			events.add(line.getName() + " identity " + line.getConnectedNumber());
			notifyAll();
		}

		public void setRecording(LineInfo line, boolean recording) {
		}

		private int next;

		synchronized void clear() {
			events.clear();
			next = 0;
		}

		/**
		 * Wait until a change matching regex is noted after the one the last await matched
		 */
		synchronized String await(String regex, long timeout) throws InterruptedException {
			Pattern pattern = Pattern.compile(regex);
			long end = System.currentTimeMillis() + timeout;
			int seen = next;
			while (true) {
				for (; seen < events.size(); seen++) {
					if (pattern.matcher(events.get(seen)).matches()) {
						next = seen + 1;
						return events.get(seen);
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					fail("no line change " + regex + " in " + events);
				}
				wait(left);
			}
		}
	}

	static Recorder listen(ClientConnector client) {
		Recorder recorder = new Recorder();
		for (LineInfo line : client.getLines()) {
			line.addLineEventListener(recorder);
		}
		return recorder;
	}

	/**
	 * A user signed in by a SecondClient process
	 */
	public static class Peer {
		private final Process process;
		private final Writer commands;
		private final List<String> output = new ArrayList<String>();
		private int next;

		public Peer(int port, String user, String password, File home) throws Exception {
			ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Duser.home=" + home.getPath(), "-cp", System.getProperty("java.class.path"),
				SecondClient.class.getName(), String.valueOf(port), user, password);
			pb.redirectErrorStream(true);
			process = pb.start();
			final java.io.PrintWriter log = new java.io.PrintWriter(new File(home, user + ".log"), "UTF-8");
			commands = new OutputStreamWriter(process.getOutputStream(), "UTF-8");
			Thread reader = new Thread("Peer-" + user) {
				public void run() {
					try {
						BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
						String line;
						while ((line = in.readLine()) != null) {
							log.println(line);
							log.flush();
							synchronized (Peer.this) {
								output.add(line);
								Peer.this.notifyAll();
							}
						}
					} catch (Exception ex) {
					}
				}
			};
			reader.setDaemon(true);
			reader.start();
			await("EV SIGNEDIN", 60000);
		}

		/**
		 * Send a command and wait until it is done; the events it causes stay to be awaited
		 */
		public void send(String command) throws Exception {
			int from;
			synchronized (this) {
				output.add("> " + command);
				from = output.size();
			}
			commands.write(command + "\n");
			commands.flush();
			synchronized (this) {
				int mark = next;
				next = from;
				try {
					await("EV DONE " + Pattern.quote(command), 10000);
				} finally {
					next = mark;
				}
			}
		}

		/**
		 * Wait until the process prints a line matching regex after the line the last await
		 * matched
		 */
		public synchronized String await(String regex, long timeout) throws InterruptedException {
			Pattern pattern = Pattern.compile(regex);
			long end = System.currentTimeMillis() + timeout;
			int seen = next;
			while (true) {
				for (; seen < output.size(); seen++) {
					if (pattern.matcher(output.get(seen)).matches()) {
						next = seen + 1;
						return output.get(seen);
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0 || !process.isAlive() && seen == output.size()) {
					fail("no " + regex + " from peer; last lines: " + tail());
				}
				wait(Math.max(1, left));
			}
		}

		/**
		 * Forget the output so far
		 */
		synchronized void clear() {
			output.clear();
			next = 0;
		}

		/**
		 * Drop the calls of the user and wait until its lines are idle
		 */
		void hangUp() throws Exception {
			send("drop");
			long end = System.currentTimeMillis() + 10000;
			do {
				send("idle?");
				if (await("EV IDLE (true|false)", 5000).endsWith("true")) {
					clear();
					return;
				}
				Thread.sleep(200);
			} while (System.currentTimeMillis() < end);
			fail("lines of the peer stay busy: " + tail());
		}

		private String tail() {
			return output.subList(Math.max(0, output.size() - 30), output.size()).toString();
		}

		public void quit() throws Exception {
			try {
				commands.write("quit\n");
				commands.flush();
			} catch (Exception ex) {
			}
			if (!process.waitFor(10, java.util.concurrent.TimeUnit.SECONDS)) {
				process.destroy();
			}
		}
	}
}
