// Stand-in for the app's web server, which can't be had. It answers the app's PHP scripts on
// 127.0.0.1 from state kept in memory, with uploaded files in a folder it is given.
package reverbserver;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.channels.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class StandInServer {

	public record Mail(String to, String subject, String body) {}
	public record LogEntry(String user, String text) {}

	final File folder;
	final int version;
	final People people = new People(this);
	final Cloud cloud;
	final News news = new News(this);
	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();

	private StandInServer(int port, File folder, int version) throws IOException {
		this.folder = folder;
		this.version = version;
		folder.mkdirs();
		cloud = new Cloud(this, new File(folder, "files"));
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		http.createContext("/", this::handle);
		http.setExecutor(pool);
	}

	public static void main(String[] args) throws IOException {
		StandInServer s = start(Integer.parseInt(args[0]), new File(args[1]),
				args.length > 2 ? Integer.parseInt(args[2]) : 0);
		System.out.println("Stand-in server listening on http://127.0.0.1:" + s.port()
				+ "/ (files in " + s.folder.getAbsolutePath() + ")");
	}

	public static StandInServer start(int port, File folder, int version) throws IOException {
		StandInServer s = new StandInServer(port, folder, version);
		s.http.start();
		return s;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** Marks a user whose connection documents are answered with Block. */
	public synchronized void block(String user) {
		people.blocked.add(user.trim().toLowerCase());
	}

	/** Mails the server has "sent": password mails and e-mail codes. */
	public synchronized List<Mail> outbox() {
		return new ArrayList<>(people.outbox);
	}

	/** A user's stored fields, or null when there is no such user. */
	public synchronized Map<String, String> user(String id) {
		People.User u = people.users.get(id);
		return u == null ? null : new HashMap<>(u.fields);
	}

	/** Stored logs of a kind: habit, usage, exception, connection or suggestion. */
	public synchronized List<LogEntry> logs(String kind) {
		return new ArrayList<>(people.logs.getOrDefault(kind, List.of()));
	}

	/** Answers the user's open suggestions; Suggestions.php then reports the reply once. */
	public synchronized void replyToSuggestions(String user, String reply) {
		people.reply(user, reply);
	}

	private void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getRawPath().replaceAll("/+$", "");
			int slash = path.lastIndexOf('/');
			String name = path.substring(slash + 1);
			Reply r = name.endsWith(".php")
					? route(name.substring(0, name.length() - 4), Req.parse(ex, path.substring(0, slash + 1))) : null;
			(r != null ? r : Reply.text("Not found").status(404)).send(ex);
		} catch (Exception e) {
			System.err.println("Stand-in server: " + ex.getRequestURI() + ": " + e);
			try {
				Reply.text("Server error").status(500).send(ex);
			} catch (IOException ignored) {
				// the answer had already begun, or the client has gone
			}
		} finally {
			ex.close();
		}
	}

	private Reply route(String script, Req q) throws IOException {
		// These fetch URLs or stream files, so they take the lock only for their state.
		switch (script) {
			case "Media_retriever": return cloud.retrieve(q);
			case "External_download": return cloud.externalDownload(q);
			case "Media_Streamer": return cloud.streamer(q);
			case "Download_External": {
				byte[] b = fetch(q.get("url"));
				return Reply.bytes(b == null ? new byte[0] : b, "application/octet-stream");
			}
		}
		synchronized (this) {
			Reply r = people.route(script, q);
			if (r == null) r = cloud.route(script, q);
			return r != null ? r : news.route(script, q);
		}
	}

	/** Fetches a loopback http URL; any other host is refused with null. */
	static byte[] fetch(String url) {
		try {
			URL u = new URL(url);
			if (!u.getProtocol().equals("http") || !loopback(u.getHost())) return null;
			HttpURLConnection c = (HttpURLConnection) u.openConnection(Proxy.NO_PROXY);
			c.setInstanceFollowRedirects(false);
			c.setConnectTimeout(5000);
			c.setReadTimeout(30000);
			if (c.getResponseCode() != 200) return null;
			try (InputStream in = c.getInputStream()) {
				return in.readNBytes((int) Cloud.MAX + 1);
			}
		} catch (Exception e) {
			return null;
		}
	}

	static boolean loopback(String host) {
		if (host.startsWith("[")) host = host.substring(1, host.length() - 1);
		// Only address literals, so that no name is ever looked up.
		if (!host.matches("\\d{1,3}(\\.\\d{1,3}){3}") && !host.matches("[0-9a-fA-F:]*:[0-9a-fA-F:]*")) return false;
		try {
			return InetAddress.getByName(host).isLoopbackAddress();
		} catch (IOException e) {
			return false;
		}
	}

	private static final Pattern COND = Pattern.compile(
			"\\s*(\\w+)\\s*(>=|<=|=|>|<)\\s*('(?:[^']|'')*'|-?\\d+(?:\\.\\d+)?)\\s*");
	private static final Pattern AND = Pattern.compile("(?i)AND\\b");

	/** A where clause "Col op literal [AND ...]" as {column, op, value}s; null if not of that form. Never run as SQL. */
	static List<String[]> where(String w, Set<String> columns) {
		List<String[]> out = new ArrayList<>();
		if (w == null) return out;
		Matcher m = COND.matcher(w), and = AND.matcher(w);
		int p = 0;
		while (true) {
			m.region(p, w.length());
			if (!m.lookingAt()) return null;
			String col = column(m.group(1), columns), v = m.group(3);
			if (col == null) return null;
			if (v.startsWith("'")) v = v.substring(1, v.length() - 1).replace("''", "'");
			out.add(new String[]{col, m.group(2), v});
			p = m.end();
			if (p == w.length()) return out;
			and.region(p, w.length());
			if (!and.lookingAt()) return null;
			p = and.end();
		}
	}

	static String column(String name, Set<String> columns) {
		for (String c : columns) if (c.equalsIgnoreCase(name)) return c;
		return null;
	}

	static boolean matches(Map<String, String> row, List<String[]> conds) {
		for (String[] c : conds) {
			int k = compare(row.get(c[0]), c[2]);
			if (!(k == 0 ? c[1].contains("=") : c[1].startsWith(k > 0 ? ">" : "<"))) return false;
		}
		return true;
	}

	static int compare(String a, String b) {
		if (a == null) a = "";
		try {
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		} catch (NumberFormatException e) {
			return a.compareTo(b);
		}
	}

	/** Parses XML text (no DOCTYPE) to its root element; throws on bad XML. */
	static Element xml(String s) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder b = f.newDocumentBuilder();
		b.setErrorHandler(null);
		return b.parse(new InputSource(new StringReader(s))).getDocumentElement();
	}

	static String now() {
		return new java.text.SimpleDateFormat("hh:mm:ssa dd/MM/yyyy", Locale.US).format(new Date());
	}

	static String esc(String s) {
		if (s == null) return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static int num(String s, int def) {
		try {
			return s == null ? def : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** The page [start, start+amount) of a list; amount < 0 means to the end. */
	static <T> List<T> page(List<T> all, int start, int amount) {
		int from = Math.min(Math.max(start, 0), all.size());
		int to = amount < 0 ? all.size() : (int) Math.min((long) from + amount, all.size());
		return new ArrayList<>(all.subList(from, to));
	}

	/** One request: the multipart (or form or query) fields and file parts. */
	static final class Req {
		record Part(String filename, byte[] data) {}

		final Map<String, List<String>> fields = new LinkedHashMap<>();
		final Map<String, Part> files = new HashMap<>();
		String host, base, range;

		/** A field's value; absent, "" and "null" are all null. */
		String get(String name) {
			List<String> v = fields.get(name);
			return v == null || v.isEmpty() ? null : clean(v.get(0));
		}

		/** The repeated name[] fields, in order, without empty ones. */
		List<String> all(String name) {
			List<String> out = new ArrayList<>();
			for (String v : fields.getOrDefault(name + "[]", List.of())) if (clean(v) != null) out.add(v);
			return out;
		}

		int num(String name, int def) {
			return StandInServer.num(get(name), def);
		}

		/** A user id: the e-mail, trimmed and lower-cased. */
		String id(String name) {
			String v = get(name);
			return v == null ? null : v.trim().toLowerCase();
		}

		private static String clean(String v) {
			return v == null || v.isEmpty() || v.equals("null") ? null : v;
		}

		private void add(String name, String value) {
			fields.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
		}

		static Req parse(HttpExchange ex, String base) throws IOException {
			Req q = new Req();
			q.host = ex.getRequestHeaders().getFirst("Host");
			q.range = ex.getRequestHeaders().getFirst("Range");
			q.base = base;
			q.form(ex.getRequestURI().getRawQuery());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			Matcher b = Pattern.compile("multipart/form-data;.*boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
			if (b.find()) q.multipart(ex.getRequestBody().readAllBytes(), b.group(1));
			return q;
		}

		private void form(String s) {
			if (s == null || s.isEmpty()) return;
			for (String pair : s.split("&")) {
				int i = pair.indexOf('=');
				String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
				add(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
			}
		}

		private static final Pattern NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"");
		private static final Pattern FILENAME = Pattern.compile(";\\s*filename=\"([^\"]*)\"");

		private void multipart(byte[] body, String boundary) {
			byte[] dash = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
			int pos = indexOf(body, dash, 0), start = pos < 0 ? -1 : pos + dash.length;
			// Each delimiter is followed by CRLF and a part, or by "--" at the end.
			while (start >= 0 && start + 1 < body.length && !(body[start] == '-' && body[start + 1] == '-')) {
				start += 2;
				int head = indexOf(body, crlf2, start), next = indexOf(body, delim, start);
				if (head < 0 || next < 0 || head > next) break;
				String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
				byte[] content = Arrays.copyOfRange(body, head + 4, next);
				Matcher n = NAME.matcher(headers), f = FILENAME.matcher(headers);
				if (n.find()) {
					if (f.find()) files.put(n.group(1), new Part(f.group(1), content));
					else add(n.group(1), new String(content, StandardCharsets.UTF_8));
				}
				start = next + delim.length;
			}
		}

		private static int indexOf(byte[] a, byte[] b, int from) {
			outer:
			for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
				for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
				return i;
			}
			return -1;
		}
	}

	/** One answer: text lines, bytes, or a byte range of a file. */
	static final class Reply {
		int status = 200;
		String type = "text/plain; charset=UTF-8";
		byte[] body = new byte[0];
		File file;
		long from, length;
		final Map<String, String> headers = new LinkedHashMap<>();

		static Reply lines(Collection<String> lines) {
			StringBuilder b = new StringBuilder();
			for (String l : lines) b.append(l).append('\n');
			Reply r = new Reply();
			r.body = b.toString().getBytes(StandardCharsets.UTF_8);
			return r;
		}

		static Reply text(String... lines) {
			return lines(Arrays.asList(lines));
		}

		static Reply bytes(byte[] b, String type) {
			Reply r = new Reply();
			r.body = b;
			r.type = type;
			return r;
		}

		Reply status(int s) {
			status = s;
			return this;
		}

		void send(HttpExchange ex) throws IOException {
			ex.getResponseHeaders().set("Content-Type", type);
			headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
			long n = file != null ? length : body.length;
			ex.sendResponseHeaders(status, n == 0 || ex.getRequestMethod().equals("HEAD") ? -1 : n);
			if (n == 0 || ex.getRequestMethod().equals("HEAD")) return;
			try (OutputStream out = ex.getResponseBody()) {
				if (file == null) out.write(body);
				else try (FileChannel ch = FileChannel.open(file.toPath())) {
					WritableByteChannel to = Channels.newChannel(out);
					for (long p = from; p < from + length; ) p += ch.transferTo(p, from + length - p, to);
				}
			}
		}
	}
}
