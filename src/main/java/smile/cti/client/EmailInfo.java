/*
 * Holds an e-mail as message type 5, keeping its envelope both in fields and as the JSON content
 * of the FileInfo base; getEnvelope builds that JSON and readEnvelope reads it back whenever
 * content is set. writeTo builds a multipart/mixed MIME file from the fields and attachment files.
 * For a received message, getText, getHtml and getAttachments parse the base's local .eml file on
 * first need, recursing through multipart bodies, decoding base64 and quoted-printable parts and
 * saving attachments into a sibling "_files" directory.
 */
package smile.cti.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An e-mail message (type 5). Its content is a JSON object with the envelope (to, cc, bcc,
 * subject, text, tmplt, from) and "file", the server name of the whole message stored as a MIME
 * (.eml) file: writeTo writes one, getHtml, getText and getAttachments read the loaded one.
 */
public class EmailInfo extends FileInfo {
	final static long serialVersionUID = 3399174020183375541L;

	private String to;
	private String cc;
	private String bcc;
	private String subject;
	private String text;
	private String html;
	private String tmplt;
	private String from;
	private String emlfile;
	private List<File> attachments;

	/**
	 * Transient, so a deserialized message parses again, but only fills fields that are still
	 * null.
	 */
	private transient boolean parsed;

	public EmailInfo(String to, String cc, String bcc, String subject, String text, String html,
			String tmplt, List<File> attach) {
		this.to = to;
		this.cc = cc;
		this.bcc = bcc;
		this.subject = subject;
		this.text = text;
		this.html = html;
		this.tmplt = tmplt;
		this.attachments = attach;
		// The base version is called, so readEnvelope does not run over the JSON just built from
		// these same fields.
		super.setContent(toJson(getEnvelope()), 5);
	}

	public EmailInfo(String id, String senderId, String content, int type, int status, long time) {
		super(id, senderId, content, type, status, time);
		// The envelope is read after the base has stored the content.
		readEnvelope();
	}

	/**
	 * A new JSON content also replaces the envelope.
	 */
	public void setContent(String content, int type) {
		super.setContent(content, type);
		readEnvelope();
	}

	private void readEnvelope() {
		Map json = getJson();
		// An empty map from getJson leaves every field unchanged.
		if (json.isEmpty()) return;
		to = getString("to");
		cc = getString("cc");
		bcc = getString("bcc");
		subject = getString("subject");
		text = getString("text");
		tmplt = getString("tmplt");
		from = getString("from");
		emlfile = getString("file");
	}

	/**
	 * "to" is always put, even when null; other keys only when set. LinkedHashMap keeps this key
	 * order.
	 */
	private Map getEnvelope() {
		Map map = new LinkedHashMap();
		map.put("to", to);
		if (cc != null) map.put("cc", cc);
		if (bcc != null) map.put("bcc", bcc);
		if (subject != null) map.put("subject", subject);
		if (text != null) map.put("text", text);
		if (tmplt != null) map.put("tmplt", tmplt);
		if (from != null) map.put("from", from);
		if (emlfile != null) map.put("file", emlfile);
		return map;
	}

	/**
	 * The content goes to the server as a map, so the sender can add the file name to it.
	 */
	public Map getMap() {
		Map map = super.getMap();
		// The content is replaced by a map instead of the JSON string, so a later step can add
		// "file" to it.
		map.put("content", getEnvelope());
		return map;
	}

	/**
	 * The server name of the .eml file: the "file" of the content, else "sender-name" of the
	 * local file.
	 */
	public String getFilename() {
		if (emlfile != null) return emlfile;
		File file = getFile();
		if (file == null) return super.getFilename();
		String sender = getSenderId();
		// Sender "u1" and local file "msg.eml" give "u1-msg.eml"; a null or empty sender gives
		// "msg.eml".
		return sender != null && sender.length() > 0 ? sender + '-' + file.getName() : file.getName();
	}

	public String getTo() {
		return to;
	}

	public String getCc() {
		return cc;
	}

	public String getBcc() {
		return bcc;
	}

	public String getFrom() {
		return from;
	}

	public String getSubject() {
		return subject;
	}

	/**
	 * The plain text: from the envelope, else from the loaded message; never null.
	 */
	public String getText() {
		// parse only sets text if it is still null; a message with no text part yields "".
		if (text == null) parse();
		return text == null ? "" : text;
	}

	public String getHtml() {
		if (html == null) parse();
		// Stays null when the message has no html part or no loaded file.
		return html;
	}

	/**
	 * The attached files; those of a received message are saved next to its .eml file.
	 */
	public List<File> getAttachments() {
		if (attachments == null) parse();
		// Stays null only while no local .eml file exists; after a parse it is at least an empty
		// list.
		return attachments;
	}

	/**
	 * Writes the message as MIME: the text and html parts and each attachment in base64.
	 */
	public void writeTo(File file) throws IOException {
		// The boundary is made unique per call from the nanosecond clock in hex.
		String boundary = "----=_Part_" + Long.toHexString(System.nanoTime());
		StringBuilder sb = new StringBuilder();
		header(sb, "From", from);
		header(sb, "To", to);
		header(sb, "Cc", cc);
		header(sb, "Bcc", bcc);
		header(sb, "Subject", subject);
		header(sb, "X-Template", tmplt);
		sb.append("MIME-Version: 1.0\r\n");
		// The blank line after Content-Type ends the top-level headers.
		sb.append("Content-Type: multipart/mixed; boundary=\"").append(boundary).append("\"\r\n\r\n");
		// Text and html are written as sibling parts of the mixed body, each base64-encoded.
		if (text != null) part(sb, boundary, "text/plain; charset=UTF-8", null, text.getBytes(StandardCharsets.UTF_8));
		if (html != null) part(sb, boundary, "text/html; charset=UTF-8", null, html.getBytes(StandardCharsets.UTF_8));
		if (attachments != null) {
			// Each attachment is read whole into memory.
			for (File f : attachments)
				part(sb, boundary, "application/octet-stream", f.getName(), Files.readAllBytes(f.toPath()));
		}
		// The closing delimiter ends the multipart body.
		sb.append("--").append(boundary).append("--\r\n");
		OutputStream out = new FileOutputStream(file);
		try {
			// US-ASCII is enough: header values outside 32–126 become encoded words and every body
			// is base64.
			out.write(sb.toString().getBytes(StandardCharsets.US_ASCII));
		} finally {
			out.close();
		}
	}

	private static void header(StringBuilder sb, String name, String value) {
		if (value == null) return;
		sb.append(name).append(": ");
		boolean ascii = true;
		for (int i = 0; i < value.length(); i++)
			if (value.charAt(i) > 126 || value.charAt(i) < 32) ascii = false;
		if (ascii) sb.append(value);
		else sb.append("=?UTF-8?B?").append(Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8))).append("?=");
		sb.append("\r\n");
	}

	private static void part(StringBuilder sb, String boundary, String type, String filename, byte[] data) {
		sb.append("--").append(boundary).append("\r\n");
		sb.append("Content-Type: ").append(type).append("\r\n");
		sb.append("Content-Transfer-Encoding: base64\r\n");
		if (filename != null) {
			StringBuilder name = new StringBuilder();
			// header writes "x: value\r\n" into a scratch builder; substring(3, length-2) strips
			// the "x: " prefix and the CRLF, leaving the possibly encoded name.
			header(name, "x", filename);
			sb.append("Content-Disposition: attachment; filename=\"")
					.append(name.substring(3, name.length() - 2)).append("\"\r\n");
		}
		sb.append("\r\n");
		String b64 = Base64.getEncoder().encodeToString(data);
		// Base64 text is cut into lines of at most 76 characters.
		for (int i = 0; i < b64.length(); i += 76)
			sb.append(b64, i, Math.min(b64.length(), i + 76)).append("\r\n");
	}

	/**
	 * Reads the loaded .eml once: the first text/plain and text/html parts and the attachments.
	 */
	private synchronized void parse() {
		File file = getFile();
		// Without a local file, parsed stays false, so a later call tries again once the file is
		// present.
		if (parsed || file == null || !file.exists()) return;
		parsed = true;
		List<File> files = new ArrayList<File>();
		try {
			// ISO-8859-1 maps each byte to one char, so decode gets the exact bytes back with
			// getBytes(ISO_8859_1).
			String eml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
			// Attachments of "m.eml" go into "m.eml_files" in the same directory.
			readPart(eml, new File(file.getParentFile(), file.getName() + "_files"), files);
		} catch (IOException e) {
			smile.util.ResourceStore.error(this + ": parse " + file, e);
		}
		// A list given to the constructor is kept; parsed files fill only an empty slot.
		if (attachments == null) attachments = files;
	}

	private void readPart(String part, File dir, List<File> files) throws IOException {
		int split = part.indexOf("\r\n\r\n");
		int skip = 4;
		// Headers end at the first blank line; a bare "\n\n" is used if it comes before any
		// "\r\n\r\n". skip is the separator's length.
		if (split == -1 || part.indexOf("\n\n") != -1 && part.indexOf("\n\n") < split) {
			split = part.indexOf("\n\n");
			skip = 2;
		}
		if (split == -1) return;
		Map<String, String> headers = readHeaders(part.substring(0, split));
		String body = part.substring(split + skip);
		// A part without Content-Type is read as text/plain.
		String type = headers.containsKey("content-type") ? headers.get("content-type") : "text/plain";
		String ltype = type.toLowerCase(Locale.ROOT);
		if (ltype.startsWith("multipart/")) {
			String boundary = param(type, "boundary");
			if (boundary == null) return;
			// Splits on delimiter lines, both "--b" and "--b--", in multiline mode; parts[0] is
			// the preamble and is skipped.
			String[] parts = body.split("(?m)^--" + java.util.regex.Pattern.quote(boundary) + "(--)?[ \t]*\r?$");
			for (int i = 1; i < parts.length; i++) {
				// Drops the line break left after the delimiter line; blank pieces such as an
				// empty epilogue are ignored.
				String p = parts[i].replaceFirst("^\r?\n", "");
				if (p.trim().length() > 0) readPart(p, dir, files);
			}
			return;
		}
		byte[] data = decode(body, headers.get("content-transfer-encoding"));
		String disposition = headers.get("content-disposition");
		String filename = disposition != null ? param(disposition, "filename") : null;
		// A filename from Content-Disposition, else the Content-Type name, makes the part an
		// attachment, even for text.
		if (filename == null) filename = param(type, "name");
		if (filename != null) {
			dir.mkdirs();
			// Only the last path element of the decoded name is kept, so the file lands directly
			// in dir.
			File f = new File(dir, new File(decodeWord(filename)).getName());
			OutputStream out = new FileOutputStream(f);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			files.add(f);
			return;
		}
		String charset = param(type, "charset");
		// A missing or unsupported charset falls back to UTF-8.
		String value = new String(data, charset != null && Charset.isSupported(charset) ? Charset.forName(charset) : StandardCharsets.UTF_8);
		if (ltype.startsWith("text/html")) {
			// The first html part and the first other text part win; later ones are ignored.
			if (html == null) html = value;
		} else if (ltype.startsWith("text/")) {
			if (text == null) text = value;
		}
	}

	private static Map<String, String> readHeaders(String block) {
		Map<String, String> headers = new LinkedHashMap<String, String>();
		String name = null;
		// Lines starting with space or tab continue the previous header and are joined with one
		// space. Names are lowercased, and a repeated header replaces the earlier value.
		for (String line : block.split("\r?\n")) {
			if ((line.startsWith(" ") || line.startsWith("\t")) && name != null) {
				headers.put(name, headers.get(name) + " " + line.trim());
				continue;
			}
			int colon = line.indexOf(':');
			if (colon == -1) continue;
			name = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
			headers.put(name, line.substring(colon + 1).trim());
		}
		return headers;
	}

	private static String param(String header, String name) {
		for (String p : header.split(";")) {
			p = p.trim();
			// Only the parameter is lowercased, so callers pass lowercase names; surrounding
			// quotes are stripped.
			if (p.toLowerCase(Locale.ROOT).startsWith(name + "=")) {
				String value = p.substring(name.length() + 1).trim();
				if (value.startsWith("\"") && value.endsWith("\"") && value.length() > 1)
					value = value.substring(1, value.length() - 1);
				return value;
			}
		}
		return null;
	}

	private static byte[] decode(String body, String encoding) {
		String enc = encoding == null ? "" : encoding.toLowerCase(Locale.ROOT);
		// The MIME decoder ignores the line breaks inside base64 bodies.
		if (enc.equals("base64")) return Base64.getMimeDecoder().decode(body.trim());
		byte[] raw = body.getBytes(StandardCharsets.ISO_8859_1);
		// Any other encoding, or none, returns the raw bytes.
		if (!enc.equals("quoted-printable")) return raw;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < raw.length; i++) {
			// "=" before CRLF or LF is a soft line break and is removed with its line ending.
			if (raw[i] == '=' && i + 1 < raw.length && (raw[i + 1] == '\r' || raw[i + 1] == '\n')) {
				i += raw[i + 1] == '\r' && i + 2 < raw.length && raw[i + 2] == '\n' ? 2 : 1;
			} else if (raw[i] == '=' && i + 2 < raw.length) {
				// "=41" becomes byte 0x41; an "=" in the last two bytes is copied as is.
				out.write(Integer.parseInt(new String(raw, i + 1, 2, StandardCharsets.US_ASCII), 16));
				i += 2;
			} else {
				out.write(raw[i]);
			}
		}
		return out.toByteArray();
	}

	/**
	 * Decodes an RFC 2047 "=?charset?B?...?=" word; other text is kept.
	 */
	private static String decodeWord(String value) throws UnsupportedEncodingException {
		if (!value.startsWith("=?") || !value.endsWith("?=")) return value;
		// Encoded words separated by whitespace are decoded one by one and joined, dropping that
		// whitespace.
		String[] words = value.split("(?<=\\?=)\\s+(?==\\?)");
		if (words.length > 1) {
			StringBuilder sb = new StringBuilder();
			for (String w : words) sb.append(decodeWord(w));
			return sb.toString();
		}
		// The inside splits into charset, encoding letter and encoded text.
		String[] p = value.substring(2, value.length() - 2).split("\\?", 3);
		if (p.length != 3) return value;
		// Any letter but B is treated as Q: underscores become spaces, then quoted-printable
		// decoding applies.
		byte[] data = p[1].equalsIgnoreCase("B") ? Base64.getDecoder().decode(p[2])
				: decode(p[2].replace('_', ' '), "quoted-printable");
		// An unknown charset name throws UnsupportedEncodingException, which readPart passes on.
		return new String(data, p[0]);
	}
}
