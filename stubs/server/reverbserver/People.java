// Stand-in for the app's web server, which can't be had: users, mail codes, chat sessions and
// messages, logs and suggestions.
package reverbserver;

import static reverbserver.StandInServer.*;

import java.io.*;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.*;
import org.w3c.dom.*;

final class People {

	static final class User {
		final String id;
		final Map<String, String> fields = new HashMap<>();
		File image;

		User(String id) {
			this.id = id;
		}

		String get(String key) {
			return fields.get(key);
		}
	}

	static final class Session {
		String name, topic;
		int type, color;
		final Map<String, Boolean> members = new LinkedHashMap<>();
		final List<String[]> messages = new ArrayList<>();
	}

	static final class Suggestion {
		String user, text, date, reply;
		boolean told;
	}

	private final StandInServer server;
	final Map<String, User> users = new HashMap<>();
	final Map<String, String> codes = new HashMap<>();
	final Set<String> validated = new HashSet<>();
	final List<Mail> outbox = new ArrayList<>();
	final Map<String, Session> sessions = new LinkedHashMap<>();
	final Map<String, Set<String>> dirty = new HashMap<>();
	final Map<String, List<LogEntry>> logs = new HashMap<>();
	final Set<String> blocked = new HashSet<>();
	final List<Suggestion> suggestions = new ArrayList<>();
	private final SecureRandom random = new SecureRandom();
	private int sessionCount, imageCount;

	People(StandInServer server) {
		this.server = server;
	}

	Reply route(String script, Req q) throws IOException {
		return switch (script) {
			case "Connection" -> connection(q);
			case "databaseEntries" -> register(q);
			case "Email_Pass" -> emailPass(q);
			case "Send_Email" -> sendEmail(q);
			case "Validate_Code" -> validate(q);
			case "Username_from_Email" -> {
				User u = users.get(q.id("email"));
				yield u == null || u.get("username") == null ? Reply.text() : Reply.text(u.get("username"));
			}
			case "Load_Client_Names_Alph" -> clients(q);
			case "Download_images" -> {
				User u = users.get(q.id("member"));
				byte[] b = u == null || u.image == null ? null : Files.readAllBytes(u.image.toPath());
				yield Reply.bytes(Media.scaled(b, q.num("size", 0)), "image/jpeg");
			}
			case "New_Add_Session" -> newSession(q);
			case "Reacquaint_Friend" -> reacquaint(q);
			case "Confirm_Local_Session_Sync" -> {
				String name = q.id("name");
				int n = 0;
				for (String s : q.all("sessions")) {
					Session se = sessions.get(s);
					if (se != null && se.members.containsKey(name)) {
						se.members.put(name, true);
						n++;
					}
				}
				yield Reply.text("Confirmed " + n + " session(s)");
			}
			case "Update_Check" -> Reply.lines(dirty.getOrDefault(q.id("user"), Set.of()));
			case "Update_Sync" -> {
				Set<String> d = dirty.getOrDefault(q.id("user"), new HashSet<>());
				q.all("buddies").forEach(b -> d.remove(b.toLowerCase()));
				yield Reply.text("Synced");
			}
			case "New_Chat_Length" -> {
				Session s = sessions.get(q.get("fileName"));
				yield Reply.text("Number of Messages= " + (s == null ? 0 : s.messages.size()));
			}
			case "New_Chat_Write" -> chatWrite(q);
			case "Read_Chat_Session" -> chatRead(q);
			case "SyncHabits_Db" -> log("habit", q.id("owner"), q.get("habit"), "true");
			case "App_Usage" -> log("usage", null, q.get("document"), "true");
			case "SyncException" -> log("exception", null, q.get("document"), "true");
			case "Connection_Logging" -> {
				String doc = q.get("document"), user = q.id("user");
				boolean block = user != null && blocked.contains(user);
				for (String b : blocked) block |= doc != null && doc.toLowerCase().contains(b);
				yield log("connection", user, doc, block ? "Block" : "Logged");
			}
			case "Make_Suggestion" -> makeSuggestion(q);
			case "Suggestions" -> suggestionsFor(q.id("user"));
			default -> null;
		};
	}

	String name(String id) {
		User u = users.get(id);
		return u == null || u.get("username") == null ? id : u.get("username");
	}

	private Reply connection(Req q) {
		List<String> out = new ArrayList<>(List.of("Connected", String.valueOf(server.version)));
		String user = q.id("user");
		for (Session s : sessions.values())
			if (Boolean.FALSE.equals(s.members.get(user))) out.add("Unsynced " + s.name);
		return Reply.lines(out);
	}

	private static final List<String> PROFILE = List.of("username", "password", "age", "genre", "country",
			"gender", "birth_year", "birth_month", "birth_day", "signInStyle", "UserId");

	private Reply register(Req q) throws IOException {
		String id = q.id("email"), manual = String.valueOf("MANUAL".equals(q.get("signInStyle")));
		if (id == null) return Reply.text("Registration failed: no email");
		User u = users.computeIfAbsent(id, User::new);
		boolean fresh = u.fields.isEmpty(), changed = false;
		if (manual.equals("true") && u.get("password") != null && !u.get("password").equals(q.get("password")))
			return Reply.text("Password is incorrect for this Email address");
		for (String k : PROFILE) {
			if (q.get(k) == null || k.equals("password") && manual.equals("false")) continue;
			changed |= k.equals("username") && !q.get(k).equals(u.get(k));
			u.fields.put(k, q.get(k));
		}
		Req.Part file = q.files.get("file");
		if (file != null && file.data().length > 0) {
			File dir = new File(server.folder, "profiles");
			dir.mkdirs();
			u.image = new File(dir, (++imageCount) + ".img");
			Files.write(u.image.toPath(), file.data());
			changed = true;
		}
		// A new name or picture is news for everyone sharing a session with this user.
		for (Session s : sessions.values())
			if (changed && !fresh && s.members.containsKey(id))
				for (String m : s.members.keySet())
					if (!m.equals(id)) dirty.computeIfAbsent(m, k -> new LinkedHashSet<>()).add(id);
		List<String> out = new ArrayList<>(List.of(fresh ? "successful entry" : "successful update", "Reverb id: " + id));
		if (u.get("country") != null) out.add("retrieved country: " + u.get("country"));
		return Reply.lines(out);
	}

	private Reply emailPass(Req q) {
		String id = q.id("email");
		User u = users.get(id);
		if (u == null) return Reply.text("No account for this Email address");
		outbox.add(new Mail(id, "Your password", u.get("password") != null ? "Your password is: " + u.get("password")
				: "This account signs in with Google and has no password."));
		return Reply.text("Password sent to " + id);
	}

	private Reply sendEmail(Req q) {
		String id = q.id("email");
		if (id == null) return Reply.text("Not sent: no email address");
		String code = String.format("%06d", random.nextInt(1_000_000));
		codes.put(id, code);
		outbox.add(new Mail(id, "Your validation code", "Your validation code is: " + code));
		return Reply.text("Sent");
	}

	private Reply validate(Req q) {
		String id = q.id("email"), code = q.get("code");
		if (id == null || code == null) return Reply.text("Code:Error");
		if (!code.trim().equals(codes.get(id))) return Reply.text("Code:Invalidated");
		codes.remove(id);
		validated.add(id);
		return Reply.text("Code:Validated");
	}

	private Reply clients(Req q) {
		List<User> all = new ArrayList<>(users.values());
		all.removeIf(u -> u.id.equals(q.id("user"))); // the asker is left out, so every page but the last is full
		all.sort(Comparator.comparing((User u) -> name(u.id), String.CASE_INSENSITIVE_ORDER).thenComparing(u -> u.id));
		List<String> out = new ArrayList<>();
		for (User u : page(all, q.num("start", 0), q.num("end", -1)))
			out.add("<email>" + u.id + "</email><name>" + name(u.id) + "</name>");
		return Reply.lines(out);
	}

	private Reply newSession(Req q) {
		String admin = q.id("Admin");
		if (admin == null) return Reply.text("Session not added: no admin");
		Set<String> members = new LinkedHashSet<>();
		q.all("Members").forEach(m -> members.add(m.trim().toLowerCase()));
		members.add(admin);
		int type = q.num("Type", 1);
		if (type == 1) {
			for (Session s : sessions.values()) {
				if (s.type == 1 && s.members.keySet().equals(members)) {
					s.members.put(admin, false);
					return Reply.text("Session exists: " + s.name);
				}
			}
		}
		Session s = new Session();
		s.name = "CHAT_SESSION_" + (++sessionCount);
		s.type = type;
		s.topic = q.get("Topic");
		s.color = q.num("color", 0);
		for (String m : members) s.members.put(m, false);
		sessions.put(s.name, s);
		return Reply.text("Session added: " + s.name);
	}

	private Reply reacquaint(Req q) {
		String member = q.id("member");
		List<String> wanted = q.all("sessions");
		List<String> out = new ArrayList<>(List.of("<sessions>"));
		for (Session s : sessions.values()) {
			if (!s.members.containsKey(member) || !wanted.isEmpty() && !wanted.contains(s.name)) continue;
			StringBuilder b = new StringBuilder("<chat_session session_name=\"" + esc(s.name)
					+ "\" session_topic=\"" + esc(s.topic) + "\" session_type=\"" + s.type
					+ "\" session_color=\"" + s.color + "\">");
			for (String m : s.members.keySet()) b.append("<member>").append(esc(m)).append("</member>");
			out.add(b.append("</chat_session>").toString());
		}
		out.add("</sessions>");
		return Reply.lines(out);
	}

	private Reply chatWrite(Req q) {
		Session s = sessions.get(q.get("fileName"));
		if (s == null) return Reply.text("Unknown session");
		try {
			NodeList ms = xml(q.get("message")).getElementsByTagName("message");
			for (int i = 0; i < ms.getLength(); i++) {
				Element e = (Element) ms.item(i);
				s.messages.add(new String[]{e.getAttribute("member"), e.getAttribute("date"),
						e.getAttribute("type"), e.getTextContent()});
			}
			return Reply.text("Written " + ms.getLength() + " message(s)");
		} catch (Exception e) {
			return Reply.text("Message not written: " + e.getMessage());
		}
	}

	private Reply chatRead(Req q) {
		Session s = sessions.get(q.get("fileName"));
		List<String[]> all = s == null ? List.of() : s.messages;
		int from = Math.max(q.num("from", 0), 0), to = Math.min(q.num("to", all.size()), all.size());
		List<String> out = new ArrayList<>(List.of("<send>"));
		for (String[] m : page(all, from, Math.max(to - from, 0)))
			out.add("<message member=\"" + esc(m[0]) + "\" date=\"" + esc(m[1])
					+ "\" type=\"" + esc(m[2]) + "\">" + esc(m[3]) + "</message>");
		out.add("</send>");
		return Reply.lines(out);
	}

	private Reply log(String kind, String user, String text, String answer) {
		if (text == null) return Reply.text("false");
		logs.computeIfAbsent(kind, k -> new ArrayList<>()).add(new LogEntry(user, text));
		return Reply.text(answer);
	}

	private Reply makeSuggestion(Req q) {
		Suggestion s = new Suggestion();
		s.user = q.id("user");
		s.text = q.get("suggestion");
		if (s.text == null) return Reply.text("false");
		s.date = now();
		suggestions.add(s);
		log("suggestion", s.user, s.text, "true");
		return Reply.text("true");
	}

	void reply(String user, String reply) {
		for (Suggestion s : suggestions)
			if (s.reply == null && Objects.equals(s.user, user.trim().toLowerCase())) s.reply = reply;
	}

	/** The user's answered suggestions not yet reported, as XML; an empty reply when there are none. */
	private Reply suggestionsFor(String user) {
		List<String> out = new ArrayList<>();
		for (Suggestion s : suggestions) {
			if (user == null || !user.equals(s.user) || s.reply == null || s.told) continue;
			s.told = true;
			out.add("<suggestion date=\"" + s.date + "\"><text>" + esc(s.text) + "</text><reply>"
					+ esc(s.reply) + "</reply></suggestion>");
		}
		if (out.isEmpty()) return Reply.text();
		out.add(0, "<suggestions>");
		out.add("</suggestions>");
		return Reply.lines(out);
	}
}
