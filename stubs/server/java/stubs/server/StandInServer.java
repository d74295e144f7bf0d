/*
 * Runs a loopback TCP server that reads each connection's messages with Msg.read, then hands them
 * to http, which answers one request and closes, or to sip, which keeps reading. SIP requests are
 * dispatched by method and Call-ID: REGISTER binds a connection to a user after a digest check,
 * MESSAGE to the cmd user is answered through store.command, and INVITE or in-dialog requests are
 * forwarded to the callee's most recently bound connection. Each forwarded request gets our Via,
 * with a branch derived by md5 from the sender's branch, and the branches map, keyed by branch
 * plus method, routes each response back to the sending connection. The registered, calls and
 * branches maps are shared across connection threads, and the public accessors lock store while
 * they read it. Closing a connection unbinds it and ends its calls, which leaves a call record.
 */
package stubs.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * STAND-IN for the server the app signs in to. That server cannot be had here, so this small
 * replacement takes its place in runs and tests. It listens on 127.0.0.1 only, keeps everything in
 * memory (seeded from stubs/server/seed.json) and speaks the app's wire protocol on ONE TCP port:
 * <ul>
 * <li>SIP over TCP: REGISTER with a digest challenge (401, then 200; a wrong password gets 403),
 * MESSAGE both ways (commands to sip:cmd@..., replies and pushes back on the registered
 * connection), INVITE/ACK/BYE/CANCEL relayed between two registered users (480 when the callee is
 * not registered); every relayed call leaves a call record.</li>
 * <li>HTTP: POST /command/&lt;em&gt;/&lt;command&gt; before sign-in, PUT/GET /files/&lt;name&gt;
 * and POST /post/&lt;command&gt; with Basic auth.</li>
 * </ul>
 * The commands themselves are answered by {@link Store}.
 * <p>
 * Start: {@code mvn -q test-compile exec:java -Dexec.classpathScope=test
 * -Dexec.mainClass=stubs.server.StandInServer -Dstandin.port=15060} (port 15060 by default;
 * exec.args is not used, as the build's aapt step reads it), or from code
 * {@code StandInServer.start(0)} and {@code getPort()}. {@code -Dstandin.trace=true} prints every SIP message.
 */
public class StandInServer {
	static final String REALM = "smile";
	static final boolean TRACE = Boolean.getBoolean("standin.trace");

	/** a relayed INVITE dialog: which connection is the caller's and which the callee's */
	static class Call {
		Conn caller, callee;
		String callerTag, callerUser, callerNumber, calledNumber, inviteUri;
		long start, answered;
		boolean ended;
	}

	final Store store;
	private final ServerSocket serverSocket;
	private final Thread acceptThread;
	private final Map<String, List<Conn>> registered = new HashMap<>();
	private final Set<Conn> conns = ConcurrentHashMap.newKeySet();
	private final Map<String, Long> nonces = new ConcurrentHashMap<>();
	/** "branch method" of our Via on a relayed request -> the connection the request came from */
	private final Map<String, Conn> branches = new ConcurrentHashMap<>();
	private final Map<String, Call> calls = new ConcurrentHashMap<>();
	private final Random random = new Random();
	private volatile boolean running = true;

	public static StandInServer start(int port) throws IOException {
		return start(port, null);
	}

	public static StandInServer start(int port, String seedPath) throws IOException {
		return new StandInServer(port, seedPath);
	}

	public static void main(String[] args) throws Exception {
		StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.port", 15060), args.length > 1 ? args[1] : null);
		System.out.println("[stand-in] server listening on 127.0.0.1:" + server.getPort() + " (SIP over TCP and HTTP)");
		server.acceptThread.join();
	}

	private StandInServer(int port, String seedPath) throws IOException {
		try {
			store = new Store(this, (Map<String, Object>) Store.toJava(new JSONObject(readSeed(seedPath))));
		} catch (org.json.JSONException e) {
			throw new IOException("seed: " + e.getMessage(), e);
		}
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		acceptThread = new Thread(this::accept, "stand-in-accept");
		acceptThread.setDaemon(true);
		acceptThread.start();
	}

	private static String readSeed(String path) throws IOException {
		File f = new File(path != null ? path : "stubs/server/seed.json");
		if (f.exists()) return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("stubs/server/seed.json");
		if (in == null) throw new IOException("seed not found: " + f.getAbsolutePath());
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	/** The one-time code last sent to a phone number or e-mail, as printed on the output. */
	public String oneTimeCode(String phoneOrEmail) {
		synchronized (store) {
			String[] c = store.codes.get(phoneOrEmail);
			return c == null ? null : c[0];
		}
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** the push tokens the user's devices registered: terminal id -> {service, token} */
	public Map<String, Map<String, Object>> deviceTokens(String userid) {
		synchronized (store) {
			return new LinkedHashMap<>(store.deviceTokens.getOrDefault(userid, new LinkedHashMap<>()));
		}
	}

	/** the content of a file stored at the server under its name, or null */
	public byte[] file(String name) {
		synchronized (store) {
			return store.files.get(name);
		}
	}

	public void stop() {
		running = false;
		try {
			serverSocket.close();
		} catch (IOException e) {
		}
		for (Conn c : conns) c.close();
	}

	private void accept() {
		while (running) {
			try {
				Conn c = new Conn(serverSocket.accept());
				conns.add(c);
				Thread t = new Thread(c, "stand-in-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (running) e.printStackTrace();
			}
		}
	}

	/** one TCP connection; its first line tells SIP from HTTP */
	final class Conn implements Runnable {
		final Socket socket;
		final InputStream in;
		final OutputStream out;
		volatile String user, contact, termid, ua;
		volatile boolean closed;

		Conn(Socket socket) throws IOException {
			this.socket = socket;
			in = new BufferedInputStream(socket.getInputStream());
			out = socket.getOutputStream();
		}

		public void run() {
			try {
				Msg m;
				while ((m = Msg.read(in)) != null) {
					if (m.first.matches("\\S+ \\S+ HTTP/1\\.[01]")) {
						http(this, m);
						break;
					}
					if (TRACE) System.out.println("[stand-in] <<<\n" + m);
					sip(this, m);
				}
			} catch (Exception e) {
				if (running && !closed) System.out.println("[stand-in] connection: " + e);
			} finally {
				close();
			}
		}

		void send(Msg m) {
			if (TRACE && !m.first.startsWith("HTTP")) System.out.println("[stand-in] >>>\n" + m);
			boolean failed = false;
			synchronized (this) {
				try {
					out.write(m.encode());
					out.flush();
				} catch (IOException e) {
					failed = true;
				}
			}
			if (failed) close(); // outside the lock: close() takes the store's
		}

		void close() {
			if (closed) return;
			closed = true;
			try {
				socket.close();
			} catch (IOException e) {
			}
			conns.remove(this);
			unbind(this);
			for (Call call : calls.values())
				if (call.caller == this || call.callee == this) end(call, 408);
		}
	}

	// ---- SIP ----

	private void sip(Conn c, Msg m) {
		if (!m.isRequest()) {
			response(m);
			return;
		}
		String method = m.method();
		if (method.equals("REGISTER")) {
			register(c, m);
		} else if (method.equals("MESSAGE") && ("cmd".equals(userOf(m.uri())) || "cmd".equals(userOf(m.get("To"))))) {
			command(c, m);
		} else if (calls.containsKey(m.get("Call-ID"))) {
			inDialog(c, m, calls.get(m.get("Call-ID")));
		} else if (method.equals("INVITE") || method.equals("MESSAGE")) {
			newRequest(c, m);
		} else if (method.equals("OPTIONS")) {
			c.send(reply(m, 200, "OK").add("Allow", "INVITE, ACK, CANCEL, BYE, OPTIONS, MESSAGE, REGISTER"));
		} else if (!method.equals("ACK")) {
			c.send(reply(m, 481, "Call/Transaction Does Not Exist"));
		}
	}

	private void register(Conn c, Msg m) {
		String contact = m.get("Contact");
		int expires = m.get("Expires") != null ? Integer.parseInt(m.get("Expires").trim()) : 600;
		if (contact != null && param(contact.substring(contact.indexOf('>') + 1), "expires") != null)
			expires = Integer.parseInt(param(contact.substring(contact.indexOf('>') + 1), "expires"));
		String userid;
		String[] own = store.credentials(userOf(m.get("From")));
		String auth = m.get("Authorization");
		if (auth == null && c.user != null && own != null && own[0].equals(c.user)) {
			userid = c.user; // a refresh on the connection that already proved who it is
		} else if (auth == null || !nonces.containsKey(digestParams(auth).getOrDefault("nonce", ""))) {
			String nonce = Long.toHexString(random.nextLong()) + Long.toHexString(System.nanoTime());
			nonces.put(nonce, System.currentTimeMillis());
			c.send(reply(m, 401, "Unauthorized").add("WWW-Authenticate",
				"Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\", algorithm=MD5"));
			return;
		} else {
			Map<String, String> p = digestParams(auth);
			String[] cred = store.credentials(p.get("username"));
			if (cred == null || !digest(p, cred[1], "REGISTER").equals(p.get("response"))) {
				c.send(reply(m, 403, "Forbidden"));
				return;
			}
			userid = cred[0];
		}
		Msg ok = reply(m, 200, "OK");
		if (contact == null) { // a query of the bindings
			c.send(c.contact != null && userid.equals(c.user) ? ok.add("Contact", "<" + c.contact + ">") : ok);
			return;
		}
		if (expires == 0 || "*".equals(contact)) {
			unbind(c);
			c.send(ok.add("Expires", "0"));
			return;
		}
		expires = Math.min(expires, 3600);
		String uri = contact.contains("<") ? contact.substring(contact.indexOf('<') + 1, contact.indexOf('>'))
			: contact.replaceAll(";expires=\\d+", "").trim();
		c.contact = uri;
		bind(c, userid);
		c.send(ok.add("Contact", "<" + uri + ">;expires=" + expires).add("Expires", String.valueOf(expires))
			.add("Secret", store.secret(userid)));
	}

	private void bind(Conn c, String userid) {
		if (c.user != null && !c.user.equals(userid)) unbind(c);
		boolean first;
		synchronized (registered) {
			List<Conn> list = registered.computeIfAbsent(userid, k -> new ArrayList<>());
			first = list.isEmpty();
			if (!list.contains(c)) list.add(0, c);
			c.user = userid;
		}
		if (first) store.online(userid, true);
	}

	private void unbind(Conn c) {
		String userid = c.user;
		if (userid == null) return;
		boolean last;
		synchronized (registered) {
			List<Conn> list = registered.getOrDefault(userid, new ArrayList<>());
			last = list.remove(c) && list.isEmpty();
			c.user = null;
		}
		if (last) store.online(userid, false);
	}

	List<Conn> conns(String userid) {
		synchronized (registered) {
			return new ArrayList<>(registered.getOrDefault(userid, new ArrayList<>()));
		}
	}

	boolean isRegistered(String userid) {
		return !conns(userid).isEmpty();
	}

	/** {terminal id, user agent} of the user's connections but except */
	List<String[]> terminals(String userid, Object except) {
		List<String[]> list = new ArrayList<>();
		for (Conn c : conns(userid))
			if (c != except && c.termid != null) list.add(new String[] {c.termid, c.ua});
		return list;
	}

	void setTerminal(Object conn, String termid, String ua) {
		if (conn instanceof Conn) {
			((Conn) conn).termid = termid;
			((Conn) conn).ua = ua;
		}
	}

	/** a command or indication in a MESSAGE to sip:cmd@...: 200 at once, then the reply MESSAGE */
	private void command(Conn c, Msg m) {
		String userid = c.user;
		if (userid == null) {
			c.send(reply(m, 403, "Forbidden"));
			return;
		}
		c.send(reply(m, 200, "OK"));
		Object id = null;
		Object result = null;
		String error = null;
		String name = "?";
		try {
			Map<String, Object> body = (Map<String, Object>) Store.toJava(new JSONObject(new String(m.body, StandardCharsets.UTF_8)));
			name = Store.str(body, "command");
			id = body.get("id");
			Map<String, Object> params = body.get("params") instanceof Map ? (Map<String, Object>) body.get("params") : new HashMap<>();
			result = store.command(userid, c, name, params);
		} catch (Exception e) {
			error = e.getMessage() != null ? e.getMessage() : e.toString();
		}
		if (id != null)
			sendMessage(c, error == null ? Store.map("reply", id, "result", result) : Store.map("reply", id, "error", error));
		else if (error != null)
			System.out.println("[stand-in] indication " + name + " from " + userid + ": " + error);
	}

	/** a push to every registered connection of userid but except */
	void push(String userid, String command, Map<String, Object> params, Object except) {
		for (Conn c : conns(userid))
			if (c != except) sendMessage(c, Store.map("command", command, "params", params));
	}

	private void sendMessage(Conn c, Map<String, Object> body) {
		String to = "sip:" + c.user + "@127.0.0.1";
		Msg m = new Msg("MESSAGE " + (c.contact != null ? c.contact : to) + " SIP/2.0")
			.add("Via", "SIP/2.0/TCP 127.0.0.1:" + getPort() + ";branch=z9hG4bK" + Long.toHexString(random.nextLong()))
			.add("Max-Forwards", "70")
			.add("From", "<sip:cmd@127.0.0.1>;tag=" + Integer.toHexString(random.nextInt()))
			.add("To", "<" + to + ">")
			.add("Call-ID", Long.toHexString(random.nextLong()) + "@127.0.0.1")
			.add("CSeq", "1 MESSAGE")
			.add("Content-Type", "application/json");
		m.body = Store.toJson(body).toString().getBytes(StandardCharsets.UTF_8);
		c.send(m);
	}

	/** an INVITE (or a MESSAGE from user to user) to another user: relayed to his connection */
	private void newRequest(Conn c, Msg m) {
		if (c.user == null) {
			c.send(reply(m, 403, "Forbidden"));
			return;
		}
		String number = userOf(m.uri()) != null ? userOf(m.uri()) : userOf(m.get("To"));
		// a number dialled over a trunk (TRUNK<oid>*<number>) reaches that number: the stand-in is the trunk's far end too
		Store.User callee = store.user(number.matches("TRUNK[^*]*\\*.+") ? number.substring(number.indexOf('*') + 1) : number);
		List<Conn> targets = callee == null ? new ArrayList<>() : conns(callee.userid);
		boolean invite = m.method().equals("INVITE");
		if (invite) c.send(reply(m, 100, "Trying"));
		if (targets.isEmpty()) {
			c.send(reply(m, 480, "Temporarily Unavailable"));
			if (invite) store.callEnded(c.user, userOf(m.get("From")), number, System.currentTimeMillis(), 0, cause(480));
			return;
		}
		Conn to = targets.get(0);
		m.first = m.method() + " " + (to.contact != null ? to.contact : m.uri()) + " SIP/2.0";
		if (invite) {
			calls.values().removeIf(old -> old.ended && System.currentTimeMillis() - old.start > 600000);
			Call call = new Call();
			call.caller = c;
			call.callee = to;
			call.callerTag = param(m.get("From"), "tag");
			call.callerUser = c.user;
			call.callerNumber = userOf(m.get("From"));
			call.calledNumber = number;
			call.inviteUri = to.contact;
			call.start = System.currentTimeMillis();
			calls.put(m.get("Call-ID"), call);
		}
		forward(c, to, m, invite);
	}

	private void inDialog(Conn c, Msg m, Call call) {
		String method = m.method();
		boolean fromCaller = String.valueOf(call.callerTag).equals(String.valueOf(param(m.get("From"), "tag")));
		Conn to = fromCaller ? call.callee : call.caller;
		if (to.closed) {
			if (!method.equals("ACK")) c.send(reply(m, 481, "Call/Transaction Does Not Exist"));
			return;
		}
		if (fromCaller && call.answered == 0 && (method.equals("CANCEL") || method.equals("ACK")))
			m.first = method + " " + call.inviteUri + " SIP/2.0"; // same Request-URI as the INVITE we sent
		if (method.equals("BYE")) end(call, 200);
		forward(c, to, m, false);
	}

	/**
	 * Sends m on to another connection with our Via on top. The branch is derived from the
	 * sender's, so a CANCEL or an ACK for a failure matches the INVITE transaction on the far side.
	 */
	private void forward(Conn from, Conn to, Msg m, boolean recordRoute) {
		String ours = "z9hG4bK" + md5(param(m.get("Via"), "branch") + "/" + System.identityHashCode(from)).substring(0, 16);
		String self = "127.0.0.1:" + getPort();
		for (String route : m.all("Route"))
			if (route.contains(self)) m.remove("Route", route);
		if (m.get("Max-Forwards") != null)
			m.set("Max-Forwards", String.valueOf(Integer.parseInt(m.get("Max-Forwards").trim()) - 1));
		if (recordRoute) m.addFirst("Record-Route", "<sip:" + self + ";transport=tcp;lr>");
		m.addFirst("Via", "SIP/2.0/TCP " + self + ";branch=" + ours);
		if (!m.method().equals("ACK")) branches.put(ours + " " + m.method(), from); // a CANCEL shares the INVITE's branch
		to.send(m);
	}

	/** a response to a request we relayed goes back, less our Via, to where the request came from */
	private void response(Msg r) {
		String method = r.get("CSeq").trim().split("\\s+")[1];
		String branch = param(r.get("Via"), "branch") + " " + method;
		Conn to = branches.get(branch);
		if (to == null) return; // the answer to one of our own MESSAGEs
		r.removeFirst("Via");
		int code = r.code();
		Call call = calls.get(r.get("Call-ID"));
		if (call != null && method.equals("INVITE")) {
			if (code >= 200 && code < 300) {
				if (call.answered == 0) call.answered = System.currentTimeMillis();
				if (r.get("Record-Route") == null) r.add("Record-Route", "<sip:127.0.0.1:" + getPort() + ";transport=tcp;lr>");
			} else if (code >= 300) {
				end(call, code);
			}
		}
		if (code >= 200 && !method.equals("INVITE")) branches.remove(branch);
		to.send(r);
	}

	private void end(Call call, int code) {
		synchronized (call) {
			if (call.ended) return;
			call.ended = true;
		}
		store.callEnded(call.callerUser, call.callerNumber, call.calledNumber, call.start, call.answered, cause(code));
	}

	/** the release cause written into the call record (Q.850 numbers, as the client reads them) */
	private static int cause(int code) {
		return code < 300 ? 16 : code == 486 || code == 600 ? 17 : code == 480 ? 20 : code == 487 ? 19
			: code == 603 ? 21 : code == 404 ? 1 : 31;
	}

	private static Msg reply(Msg req, int code, String reason) {
		Msg r = new Msg("SIP/2.0 " + code + " " + reason);
		for (String v : req.all("Via")) r.add("Via", v);
		String to = req.get("To");
		if (code > 100 && to != null && param(to, "tag") == null) to += ";tag=" + Integer.toHexString(to.hashCode() ^ code);
		r.add("From", req.get("From")).add("To", to).add("Call-ID", req.get("Call-ID")).add("CSeq", req.get("CSeq"));
		return r;
	}

	private static Map<String, String> digestParams(String header) {
		Map<String, String> p = new HashMap<>();
		String s = header.trim();
		s = s.substring(s.indexOf(' ') + 1);
		int i = 0;
		while (i < s.length()) {
			int eq = s.indexOf('=', i);
			if (eq < 0) break;
			String key = s.substring(i, eq).trim().toLowerCase();
			String value;
			if (eq + 1 < s.length() && s.charAt(eq + 1) == '"') {
				int close = s.indexOf('"', eq + 2);
				value = s.substring(eq + 2, close);
				i = s.indexOf(',', close) < 0 ? s.length() : s.indexOf(',', close) + 1;
			} else {
				int comma = s.indexOf(',', eq);
				value = s.substring(eq + 1, comma < 0 ? s.length() : comma).trim();
				i = comma < 0 ? s.length() : comma + 1;
			}
			p.put(key, value);
		}
		return p;
	}

	/** RFC 2617 response for the parameters the client sent */
	private static String digest(Map<String, String> p, String password, String method) {
		String ha1 = md5(p.get("username") + ":" + p.get("realm") + ":" + password);
		if ("MD5-sess".equalsIgnoreCase(p.get("algorithm"))) ha1 = md5(ha1 + ":" + p.get("nonce") + ":" + p.get("cnonce"));
		String ha2 = md5(method + ":" + p.get("uri"));
		String qop = p.get("qop");
		return qop != null ? md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + qop + ":" + ha2)
			: md5(ha1 + ":" + p.get("nonce") + ":" + ha2);
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** the user part of the first sip: URI in a header value or Request-URI, or null */
	static String userOf(String v) {
		if (v == null) return null;
		int s = v.indexOf("sip:");
		if (s < 0) return null;
		String rest = v.substring(s + 4);
		int at = rest.indexOf('@'), end = rest.length();
		for (char ch : new char[] {'>', ';', ' '})
			if (rest.indexOf(ch) >= 0) end = Math.min(end, rest.indexOf(ch));
		if (at < 0 || at > end) return null;
		String user = rest.substring(0, at);
		return user.contains(":") ? user.substring(0, user.indexOf(':')) : user;
	}

	/** a ;name=value parameter of a header value (for From/To outside the angle brackets) */
	static String param(String v, String name) {
		if (v == null) return null;
		if (v.contains(">")) v = v.substring(v.lastIndexOf('>'));
		for (String part : v.split(";"))
			if (part.trim().toLowerCase().startsWith(name + "="))
				return part.trim().substring(name.length() + 1).split("[,\\s]")[0];
		return null;
	}

	// ---- HTTP ----

	private void http(Conn c, Msg req) throws IOException {
		String[] line = req.first.split(" ");
		String method = line[0], target = line[1], query = "";
		if (target.contains("?")) {
			query = target.substring(target.indexOf('?') + 1);
			target = target.substring(0, target.indexOf('?'));
		}
		String path = URLDecoder.decode(target.replace("+", "%2B"), StandardCharsets.UTF_8);
		int status = 200;
		byte[] body;
		String type = "application/json";
		Msg res;
		try {
			if (method.equals("POST") && path.startsWith("/command/")) {
				body = json(store.preSignIn(path.substring(path.lastIndexOf('/') + 1), params(req, query)));
			} else {
				String userid = basicUser(req.get("Authorization"));
				if (userid == null) {
					status = 401;
					body = json(Store.map("code", 401, "message", "Unauthorized"));
				} else if (path.startsWith("/files/") && (method.equals("PUT") || method.equals("POST"))) {
					store.putFile(userid, path.substring(7), req.body);
					body = json(Store.map("code", 0));
				} else if (path.startsWith("/files/") && method.equals("GET")) {
					String name = path.substring(7);
					Map<String, Object> q = params(null, query);
					if (q.get("userid") != null) name = q.get("userid") + "-" + name;
					body = store.getFile(userid, name);
					type = "application/octet-stream";
					if (body == null) {
						status = 404;
						body = new byte[0];
					}
				} else if (path.startsWith("/post/") && method.equals("POST")) {
					Object r = store.command(userid, null, path.substring(6), params(req, query));
					body = json(r instanceof Map ? r : Store.map("code", 0, "result", r));
				} else {
					status = 404;
					body = json(Store.map("code", 404, "message", "NotFound"));
				}
			}
		} catch (Exception e) {
			status = 400;
			body = json(Store.map("code", 400, "message", String.valueOf(e.getMessage())));
		}
		res = new Msg("HTTP/1.1 " + status + " " + (status == 200 ? "OK" : status == 401 ? "Unauthorized" : status == 404 ? "Not Found" : "Bad Request"));
		if (status == 401) res.add("WWW-Authenticate", "Basic realm=\"" + REALM + "\"");
		res.add("Content-Type", type).add("Connection", "close");
		res.body = body;
		c.send(res);
	}

	private String basicUser(String header) {
		if (header == null || !header.startsWith("Basic ")) return null;
		String s = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		int colon = s.indexOf(':');
		if (colon < 0) return null;
		String[] cred = store.credentials(s.substring(0, colon));
		return cred != null && cred[1].equals(s.substring(colon + 1)) ? cred[0] : null;
	}

	/** the JSON object in the body (if it is one) plus the query string's parameters */
	private static Map<String, Object> params(Msg req, String query) {
		Map<String, Object> p = new LinkedHashMap<>();
		if (req != null && req.body.length > 0) {
			try {
				p.putAll((Map<String, Object>) Store.toJava(new JSONObject(new String(req.body, StandardCharsets.UTF_8))));
			} catch (Exception e) {
				// not JSON (a file upload): the query string carries the parameters
			}
		}
		for (String kv : query.split("&"))
			if (kv.contains("="))
				p.put(URLDecoder.decode(kv.substring(0, kv.indexOf('=')), StandardCharsets.UTF_8),
					URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), StandardCharsets.UTF_8));
		return p;
	}

	private static byte[] json(Object o) {
		return Store.toJson(o).toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * A SIP or HTTP message: start line, headers in order, body by Content-Length. Compact SIP
	 * header names are read as their full names.
	 */
	static final class Msg {
		static final Map<String, String> COMPACT = Map.of("i", "Call-ID", "m", "Contact", "l", "Content-Length",
			"c", "Content-Type", "f", "From", "t", "To", "v", "Via", "k", "Supported", "s", "Subject", "e", "Content-Encoding");
		String first;
		final List<String[]> headers = new ArrayList<>();
		byte[] body = new byte[0];

		Msg(String first) {
			this.first = first;
		}

		static Msg read(InputStream in) throws IOException {
			String line;
			do {
				line = readLine(in);
				if (line == null) return null;
			} while (line.isEmpty()); // keep-alive CRLFs between messages
			Msg m = new Msg(line);
			while ((line = readLine(in)) != null && !line.isEmpty()) {
				if ((line.startsWith(" ") || line.startsWith("\t")) && !m.headers.isEmpty()) { // folded line
					String[] last = m.headers.get(m.headers.size() - 1);
					last[1] += " " + line.trim();
					continue;
				}
				int colon = line.indexOf(':');
				if (colon < 0) continue;
				String name = line.substring(0, colon).trim();
				name = COMPACT.getOrDefault(name.toLowerCase(), name);
				String value = line.substring(colon + 1).trim();
				boolean list = name.equalsIgnoreCase("Via") || name.equalsIgnoreCase("Route") || name.equalsIgnoreCase("Record-Route");
				for (String v : list ? splitList(value) : List.of(value)) m.headers.add(new String[] {name, v});
			}
			if (m.get("Content-Length") != null) m.body = in.readNBytes(Integer.parseInt(m.get("Content-Length").trim()));
			return m;
		}

		private static String readLine(InputStream in) throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			int ch;
			while ((ch = in.read()) != -1 && ch != '\n') b.write(ch);
			if (ch == -1 && b.size() == 0) return null;
			String s = b.toString(StandardCharsets.UTF_8);
			return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
		}

		private static List<String> splitList(String value) {
			List<String> parts = new ArrayList<>();
			int depth = 0, start = 0;
			boolean quoted = false;
			for (int i = 0; i < value.length(); i++) {
				char ch = value.charAt(i);
				if (ch == '"') quoted = !quoted;
				else if (!quoted && ch == '<') depth++;
				else if (!quoted && ch == '>') depth--;
				else if (!quoted && depth == 0 && ch == ',') {
					parts.add(value.substring(start, i).trim());
					start = i + 1;
				}
			}
			parts.add(value.substring(start).trim());
			return parts;
		}

		boolean isRequest() {
			return !first.startsWith("SIP/2.0");
		}

		String method() {
			return first.substring(0, first.indexOf(' '));
		}

		String uri() {
			return first.split(" ")[1];
		}

		int code() {
			return Integer.parseInt(first.split(" ")[1]);
		}

		String get(String name) {
			for (String[] h : headers)
				if (h[0].equalsIgnoreCase(name)) return h[1];
			return null;
		}

		List<String> all(String name) {
			List<String> list = new ArrayList<>();
			for (String[] h : headers)
				if (h[0].equalsIgnoreCase(name)) list.add(h[1]);
			return list;
		}

		Msg add(String name, String value) {
			if (value != null) headers.add(new String[] {name, value});
			return this;
		}

		void addFirst(String name, String value) {
			int i = 0;
			while (i < headers.size() && !headers.get(i)[0].equalsIgnoreCase(name)) i++;
			headers.add(i < headers.size() ? i : 0, new String[] {name, value});
		}

		void set(String name, String value) {
			for (String[] h : headers)
				if (h[0].equalsIgnoreCase(name)) h[1] = value;
		}

		void remove(String name, String value) {
			headers.removeIf(h -> h[0].equalsIgnoreCase(name) && h[1].equals(value));
		}

		void removeFirst(String name) {
			for (int i = 0; i < headers.size(); i++)
				if (headers.get(i)[0].equalsIgnoreCase(name)) {
					headers.remove(i);
					return;
				}
		}

		byte[] encode() {
			StringBuilder sb = new StringBuilder(first).append("\r\n");
			for (String[] h : headers)
				if (!h[0].equalsIgnoreCase("Content-Length"))
					sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
			sb.append("Content-Length: ").append(body.length).append("\r\n\r\n");
			byte[] head = sb.toString().getBytes(StandardCharsets.UTF_8);
			byte[] all = new byte[head.length + body.length];
			System.arraycopy(head, 0, all, 0, head.length);
			System.arraycopy(body, 0, all, head.length, body.length);
			return all;
		}

		public String toString() {
			return new String(encode(), StandardCharsets.UTF_8);
		}
	}
}
