package smile.cti.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import smile.util.Utils;

/**
 * The HTTP side of the server: commands sent before sign-in (/command/em/name), file upload and
 * download (/files/name) and posted forms (/post/name), with the signed-in user's credentials.
 * Downloads started with load run on a pool of the given number of threads.
 */
public class FileLoader {

	private final ServiceManager service;
	private final ExecutorService pool;
	private final Set<File> loading = Collections.synchronizedSet(new HashSet<File>());
	private String server;
	private String proxy;
	private String username;
	private String password;

	public FileLoader(ServiceManager service, int threads) {
		this.service = service;
		this.pool = Executors.newFixedThreadPool(threads);
	}

	public void setServer(String server, String proxy) {
		this.server = server;
		this.proxy = proxy;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	public boolean isLoading(File file) {
		return loading.contains(file);
	}

	private HttpURLConnection open(String path, String method) throws Exception {
		String base = proxy != null && proxy.length() > 0 ? proxy : server;
		if (base == null) throw new IllegalStateException("InvalidServer");
		if (!base.startsWith("http")) base = "http://" + base;
		HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
		con.setRequestMethod(method);
		con.setConnectTimeout(10000);
		con.setReadTimeout(30000);
		if (username != null && password != null) {
			String auth = username + ":" + password;
			con.setRequestProperty("Authorization", "Basic " + Utils.encodeBase64String(auth.getBytes("UTF-8")));
		}
		return con;
	}

	private static String encode(String name) throws Exception {
		return URLEncoder.encode(name, "UTF-8").replace("+", "%20");
	}

	private static String readText(HttpURLConnection con) throws Exception {
		InputStream is = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
		if (is == null) return "";
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		copy(is, out, null);
		return out.toString("UTF-8");
	}

	private static long copy(InputStream is, OutputStream os, FileInfo fi) throws Exception {
		byte[] buf = new byte[16384];
		long total = 0;
		int n;
		try {
			while ((n = is.read(buf)) != -1) {
				if (fi != null && fi.isCancelled()) throw new Exception(fi.getErrorMessage());
				os.write(buf, 0, n);
				total += n;
				if (fi != null) fi.setLoadedBytes(total);
			}
		} finally {
			is.close();
		}
		return total;
	}

	private Map post(String path, Map params) throws Exception {
		HttpURLConnection con = open(path, "POST");
		try {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			OutputStream os = con.getOutputStream();
			os.write(ServerConnector.toJson(params).toString().getBytes("UTF-8"));
			os.close();
			String text = readText(con);
			if (con.getResponseCode() != 200) throw new Exception(text.length() > 0 ? text : "Error " + con.getResponseCode());
			return (Map) ServerConnector.fromJson(new JSONObject(text));
		} finally {
			con.disconnect();
		}
	}

	/**
	 * A command to the server's web side, answered with a map; em names the server's entry.
	 */
	public Map sendCommand(String em, String command, Map params) throws Exception {
		// Before the first sign-in the commands go to the server they name.
		if (server == null && em != null && em.length() > 0) server = em;
		return post("/command/" + encode(em == null ? "" : em) + "/" + encode(command), params);
	}

	/**
	 * A form to the server; a File value is sent as its text's name on the server after upload.
	 */
	public Map postFile(String command, Map params) throws Exception {
		for (Object key : params.keySet().toArray()) {
			Object value = params.get(key);
			if (value instanceof File) {
				File file = (File) value;
				int status = putFile(file.getName(), file, null);
				if (status != 200 && status != 201) throw new Exception("Error " + status);
				params.put(key, file.getName());
			}
		}
		return post("/post/" + encode(command), params);
	}

	/**
	 * Uploads a file under the given name; fi, if given, follows the bytes sent.
	 *
	 * @return the HTTP status
	 */
	public int putFile(String name, File file, FileInfo fi) throws Exception {
		HttpURLConnection con = open("/files/" + encode(name), "PUT");
		try {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/octet-stream");
			con.setFixedLengthStreamingMode(file.length());
			if (fi != null) fi.setFileLength(file.length());
			OutputStream os = con.getOutputStream();
			copy(new FileInputStream(file), os, fi);
			os.close();
			int status = con.getResponseCode();
			return status == 201 ? 200 : status;
		} finally {
			con.disconnect();
		}
	}

	/**
	 * Downloads the named file into file; header, if given, gets the file name the server gives.
	 *
	 * @return the HTTP status
	 */
	public int getFile(String name, File file, FileInfo fi, Map header) throws Exception {
		// A query after the name ("consent?customerid=...") is passed on as it is.
		int query = name.indexOf('?');
		String path = query == -1 ? encode(name) : encode(name.substring(0, query)) + name.substring(query);
		HttpURLConnection con = open("/files/" + path, "GET");
		try {
			int status = con.getResponseCode();
			if (status != 200) return status;
			if (fi != null) fi.setFileLength(con.getContentLengthLong());
			String disposition = con.getHeaderField("Content-Disposition");
			if (header != null && disposition != null && disposition.indexOf("filename=") != -1) {
				header.put("filename", disposition.substring(disposition.indexOf("filename=") + 9).replace("\"", ""));
			}
			OutputStream os = new FileOutputStream(file);
			try {
				copy(con.getInputStream(), os, fi);
			} finally {
				os.close();
			}
			return status;
		} finally {
			con.disconnect();
		}
	}

	/**
	 * Downloads in the background, then hands the file on by what it belongs to: a file of a
	 * message, or the avatar of a contact or a session.
	 */
	public void load(final String name, final File file, final Object o) {
		loading.add(file);
		pool.execute(new Runnable() {
			public void run() {
				FileInfo fi = o instanceof FileInfo ? (FileInfo) o : null;
				try {
					int status = getFile(name, file, fi, null);
					if (status != 200) {
						file.delete();
						if (fi != null) fi.cancel("Error " + status);
					} else if (fi != null) {
						fi.setFile(file);
						fi.setLoaded();
					}
				} catch (Exception e) {
					service.toLog("load " + name + ": " + e);
					file.delete();
					if (fi != null) fi.cancel(e.getLocalizedMessage());
				} finally {
					loading.remove(file);
				}
				if (fi != null) {
					if (fi.isLoaded()) service.fileLoaded(fi);
				} else if (o instanceof ContactInfo) {
					service.avatarLoaded((ContactInfo) o, file);
				} else if (o instanceof SessionInfo) {
					service.avatarLoaded((SessionInfo) o, file);
				}
			}
		});
	}
}
