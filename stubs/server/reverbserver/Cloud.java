// Stand-in for the app's web server, which can't be had: the media cloud (uploads, lists,
// downloads, streaming, metadata, images) and the online playlists.
package reverbserver;

import static java.nio.charset.StandardCharsets.UTF_8;
import static reverbserver.StandInServer.*;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.*;

final class Cloud {

	static final long MAX = 100_000_000L;
	static final List<String> IMAGES = List.of(".jpg", ".jpeg", ".gif", ".png", ".bmp");
	static final List<String> AUDIO = List.of(".3pg", ".aa", ".aac", ".aax", ".act", ".aiff", ".amr", ".m4a",
			".mkv", ".au", ".dss", ".flac", ".gsm", ".m4b", ".mp3", ".ogg", ".opus", ".wav", ".wma", ".raw");
	static final Set<String> PLAYLIST_COLUMNS =
			Set.of("Owner", "Playlist", "Art", "Date", "Flags", "Likes", "Unlikes", "Listeners");

	static final class Playlist {
		String owner, name, art = "", date, flags = "0";
		int likes, unlikes, listeners, order;
		List<String> items = new ArrayList<>();
		final Map<String, String> votes = new HashMap<>();
		final Set<String> listened = new HashSet<>();

		Map<String, String> row() {
			return Map.of("Owner", owner, "Playlist", name, "Art", art, "Date", date, "Flags", flags,
					"Likes", "" + likes, "Unlikes", "" + unlikes, "Listeners", "" + listeners);
		}
	}

	private final StandInServer server;
	private final File dir;
	private final Map<String, Map<String, File>> files = new HashMap<>();
	private final Map<String, Playlist> playlists = new LinkedHashMap<>();
	private int fileCount, playlistCount;

	Cloud(StandInServer server, File dir) {
		this.server = server;
		this.dir = dir;
		dir.mkdirs();
	}

	Reply route(String script, Req q) throws IOException {
		String owner = q.id("owner");
		return switch (script) {
			case "Upload_Content" -> upload(q);
			case "Get_Media_Content" -> Reply.lines(names(owner, "audio"));
			case "Get_Image_Content" -> Reply.lines(names(owner, "image"));
			case "Get_All_Content" -> Reply.lines(page(names(owner, null), q.num("start", 0), q.num("amount", -1)));
			case "Download_Media" -> {
				File f = find(owner, q.get("fileName"));
				yield f == null ? Reply.text("File not found")
						: Reply.bytes(Files.readAllBytes(f.toPath()), Media.type(f.getName()));
			}
			case "Send_Server_Metadata" -> metadata(owner, q.get("fileName"));
			case "Send_Server_EmbeddedImage" -> {
				File f = find(owner, q.get("fileName"));
				byte[] pic = f == null ? null : (byte[]) Media.tags(f).get("picture");
				yield Reply.bytes(Media.scaled(pic, q.num("size", 0)), "image/jpeg");
			}
			case "Download_Resized_Image" -> {
				File f = find(owner, q.get("fileName"));
				byte[] b = f == null || !"image".equals(kind(f.getName())) ? null : Files.readAllBytes(f.toPath());
				yield Reply.bytes(Media.scaled(b, q.num("size", 0)), "image/jpeg");
			}
			case "Create_playlist" -> createPlaylist(q);
			case "Get_Playlists" -> getPlaylists(q);
			case "Get_Playlist_Content" -> {
				Playlist p = playlists.get(owner + "\n" + q.get("playlistName"));
				yield Reply.lines(p == null ? List.of() : p.items);
			}
			case "Delete_Playlist" -> {
				String name = q.get("playlistName");
				yield playlists.remove(owner + "\n" + name) == null ? Reply.text("Playlist not found")
						: Reply.text(name + " deleted successfully");
			}
			case "Update_All_Playlist" -> updatePlaylist(q);
			default -> null;
		};
	}

	static String kind(String name) {
		int dot = name.lastIndexOf('.');
		String ext = dot > 0 ? name.substring(dot).toLowerCase() : "";
		return IMAGES.contains(ext) ? "image" : AUDIO.contains(ext) ? "audio" : null;
	}

	private List<String> names(String owner, String kind) {
		List<String> out = new ArrayList<>();
		for (String n : files.getOrDefault(owner, Map.of()).keySet())
			if (kind == null || kind.equals(kind(n))) out.add(n);
		return out;
	}

	/** The name the owner's file is stored under; a name still URL-encoded is tried decoded. */
	private String match(String owner, String name) {
		Map<String, File> mine = files.getOrDefault(owner, Collections.emptyMap());
		if (name == null || mine.containsKey(name)) return name;
		String decoded = URLDecoder.decode(name, UTF_8);
		return mine.containsKey(decoded) ? decoded : null;
	}

	private File find(String owner, String name) {
		return files.getOrDefault(owner, Collections.emptyMap()).get(match(owner, name));
	}

	/** Stores a file; null when stored, otherwise the reason it was refused. */
	private String store(String owner, String name, byte[] data) throws IOException {
		if (owner == null) return "Unable to write to cloud storage: no owner given";
		if (kind(name) == null) return "upload must either be audio or image";
		if (data.length > MAX) return "file is too large";
		Map<String, File> mine = files.computeIfAbsent(owner, k -> new LinkedHashMap<>());
		if (mine.containsKey(name)) return "File with the name " + name + " already exists";
		File f = new File(dir, (++fileCount) + name.substring(name.lastIndexOf('.')).toLowerCase());
		Files.write(f.toPath(), data);
		mine.put(name, f);
		return null;
	}

	/** The base name of the name asked for, with the source's extension when it has none of its own. */
	private static String fileName(String asked, String source) {
		String name = asked == null ? "" : asked.substring(Math.max(asked.lastIndexOf('/'), asked.lastIndexOf('\\')) + 1).trim();
		String src = source == null ? "" : source.substring(source.lastIndexOf('/') + 1);
		if (name.isEmpty() || name.equals(".") || name.equals("..")) return src;
		int dot = src.lastIndexOf('.');
		return kind(name) == null && dot > 0 ? name + src.substring(dot) : name;
	}

	private Reply upload(Req q) throws IOException {
		Req.Part part = q.files.get("file");
		if (part == null) return Reply.text("Unable to write to cloud storage: no file");
		String name = fileName(q.get("name"), part.filename());
		String refused = store(q.id("client"), name, part.data());
		return Reply.text(refused != null ? refused : "Upload successful: " + name);
	}

	Reply externalDownload(Req q) throws IOException {
		String url = q.get("url");
		if (url == null) return Reply.text("Unable to download: no URL");
		String name = urlName(q.get("fileName"), url), refused = fetchInto(q.id("owner"), url, name);
		return Reply.text(refused != null ? refused : "Download complete of " + name);
	}

	/** Turns a loopback media URL into a link to this server's stream of it. */
	Reply streamer(Req q) throws IOException {
		String owner = q.id("owner"), url = q.get("url"), base = "http://" + q.host + q.base;
		if (owner == null || url == null) return Reply.text("unsuccessful");
		if (url.startsWith(base + "Media_retriever.php")) return Reply.text(url);
		String name = urlName(null, url), refused = fetchInto(owner, url, name);
		if (refused != null && !refused.startsWith("File with the name")) return Reply.text("unsuccessful");
		return Reply.text(base + "Media_retriever.php/?owner=" + owner + "&filename=" + URLEncoder.encode(name, UTF_8));
	}

	/** Fetches a loopback URL into the owner's cloud; null when stored, otherwise why not. */
	private String fetchInto(String owner, String url, String name) throws IOException {
		byte[] data = fetch(url);
		if (data == null) return "Unable to download " + url + " (only loopback URLs that answer are fetched)";
		synchronized (server) {
			return store(owner, name, data);
		}
	}

	private static String urlName(String asked, String url) {
		try {
			return fileName(asked, URLDecoder.decode(new URL(url).getPath(), UTF_8));
		} catch (MalformedURLException e) {
			return fileName(asked, "");
		}
	}

	private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

	/** Media_retriever: a GET that streams the file, honouring one HTTP Range. */
	Reply retrieve(Req q) {
		File f;
		String name = q.get("filename");
		synchronized (server) {
			f = find(q.id("owner"), name);
		}
		if (f == null) return Reply.text("File not found").status(404);
		Reply r = Reply.bytes(new byte[0], Media.type(f.getName()));
		r.file = f;
		r.headers.put("Accept-Ranges", "bytes");
		long len = f.length(), from = 0, to = len - 1;
		Matcher m = q.range == null ? null : RANGE.matcher(q.range.trim());
		if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
			if (m.group(1).isEmpty()) {
				from = Math.max(0, len - Long.parseLong(m.group(2)));
			} else {
				from = Long.parseLong(m.group(1));
				if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
			}
			if (from > to) {
				Reply bad = Reply.text().status(416);
				bad.headers.put("Content-Range", "bytes */" + len);
				return bad;
			}
			r.status = 206;
			r.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + len);
		}
		r.from = from;
		r.length = Math.max(to - from + 1, 0);
		return r;
	}

	/** Eight lines Key[value]: file name, title, artist, album, genre, size, duration, year. */
	private Reply metadata(String owner, String fileName) throws IOException {
		File f = find(owner, fileName);
		if (f == null) return Reply.text();
		fileName = match(owner, fileName);
		boolean audio = "audio".equals(kind(f.getName()));
		Map<String, Object> t = audio ? Media.tags(f) : Map.of();
		List<String> out = new ArrayList<>();
		out.add("filename[" + clean(fileName) + "]");
		for (String k : List.of("Title", "Artist", "Album", "Genre")) out.add(k + "[" + clean((String) t.get(k)) + "]");
		out.add("Size[" + f.length() + "]");
		out.add("Duration[" + (audio ? Media.duration(f) : "") + "]");
		out.add("Year[" + clean((String) t.get("Year")) + "]");
		return Reply.lines(out);
	}

	private static String clean(String v) {
		return v == null ? "" : v.replace('[', '(').replace(']', ')').replace('\n', ' ');
	}

	private Reply createPlaylist(Req q) {
		String owner = q.id("owner"), name = q.get("playlistName");
		if (owner == null || name == null) return Reply.text("Playlist not created: owner and name are required");
		Playlist p = playlists.get(owner + "\n" + name);
		if (p == null) {
			p = new Playlist();
			p.owner = owner;
			p.name = name;
			p.order = ++playlistCount;
			p.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
			playlists.put(owner + "\n" + name, p);
		}
		p.art = q.get("art") == null ? "" : q.get("art");
		p.items = q.all("content");
		return Reply.text("Inserted " + p.items.size() + " element(s) into " + name);
	}

	private Reply getPlaylists(Req q) {
		List<String[]> conds = where(q.get("whereStatement"), PLAYLIST_COLUMNS);
		if (conds == null) return Reply.text();
		List<Playlist> all = new ArrayList<>();
		for (Playlist p : playlists.values()) if (matches(p.row(), conds)) all.add(p);
		all.sort((a, b) -> b.order - a.order);
		List<String> out = new ArrayList<>();
		for (Playlist p : page(all, q.num("start", 0), q.num("load_amount", -1)))
			out.add("Owner[" + p.owner + "]; Playlist[" + p.name + "]; Art[" + p.art + "]; Date[" + p.date
					+ "]; Flags[" + p.flags + "]; Likes[" + p.likes + "]; Unlikes[" + p.unlikes
					+ "]; Listeners[" + p.listeners + "]");
		return Reply.lines(out);
	}

	/** Likes and Unlikes toggle one vote per updater; Listeners counts each updater once. */
	private Reply updatePlaylist(Req q) {
		Playlist p = playlists.get(q.id("owner") + "\n" + q.get("playlist"));
		String column = q.get("column"), updater = q.id("updater");
		if (p == null || column == null || updater == null) return Reply.text("No change");
		switch (column) {
			case "Listeners" -> {
				if (p.listened.add(updater)) p.listeners++;
			}
			case "Likes", "Unlikes" -> {
				String old = p.votes.remove(updater);
				if ("Likes".equals(old)) p.likes--;
				if ("Unlikes".equals(old)) p.unlikes--;
				if (!column.equals(old)) {
					p.votes.put(updater, column);
					if (column.equals("Likes")) p.likes++;
					else p.unlikes++;
				}
			}
			default -> {
				return Reply.text("No change");
			}
		}
		return Reply.text("Updated " + column);
	}
}
