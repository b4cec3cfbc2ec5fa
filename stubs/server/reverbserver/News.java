// Stand-in for the app's web server, which can't be had: news and events, their groups,
// contributions, views, likes and unlikes.
package reverbserver;

import static reverbserver.StandInServer.*;

import java.util.*;
import java.util.regex.*;
import org.w3c.dom.*;

final class News {

	static final Set<String> COLUMNS = Set.of("Id", "Caster", "Title", "Date", "Likes", "Unlikes", "Views");

	static final class Item {
		int id, likes, unlikes, views;
		String caster, title, date;
		List<String> content = new ArrayList<>();
		final List<String[]> contributions = new ArrayList<>();
		final Map<String, String> acceptance = new HashMap<>();

		Map<String, String> row() {
			return Map.of("Id", "" + id, "Caster", caster, "Title", title, "Date", date,
					"Likes", "" + likes, "Unlikes", "" + unlikes, "Views", "" + views);
		}
	}

	private final StandInServer server;
	private final Map<Integer, Item> items = new LinkedHashMap<>();
	private int count;

	News(StandInServer server) {
		this.server = server;
	}

	Reply route(String script, Req q) {
		Item item = items.get(q.num(script.equals("Get_Acceptance_State") ? "field"
				: script.equals("Update_News_and_Events") ? "identify" : "newsId", -1));
		return switch (script) {
			case "Add_News_and_Events" -> add(q);
			case "Get_News_and_Events" -> list(q);
			case "Get_News_Group" -> groups(q);
			case "Load_News_and_Event" -> load(item, q.get("from"), q.get("to"));
			case "Update_News_and_Events" -> update(item, q);
			case "Get_Acceptance_State" -> Reply.text(item == null ? "neutral"
					: item.acceptance.getOrDefault(q.id("owner"), "neutral"));
			case "Delete_News_and_Events" -> {
				if (item == null || !item.caster.equals(q.id("owner"))) yield Reply.text("Delete failed");
				items.remove(item.id);
				yield Reply.text("Delete successful");
			}
			default -> null;
		};
	}

	private Reply add(Req q) {
		String caster = q.id("Author");
		if (caster == null) return Reply.text("News not added: no author");
		Item n = new Item();
		n.id = ++count;
		n.caster = caster;
		n.title = q.get("Title") == null ? "" : q.get("Title");
		n.date = now();
		for (String f : q.all("News")) n.content.add(fragment(f));
		items.put(n.id, n);
		return Reply.text("News added: " + n.id);
	}

	private static final Pattern ORDER = Pattern.compile("\\s*(\\w+)(?:\\s+(ASC|DESC))?\\s*", Pattern.CASE_INSENSITIVE);

	private Reply list(Req q) {
		List<String[]> conds = where(q.get("where"), COLUMNS);
		if (conds == null) return Reply.text();
		List<Item> all = new ArrayList<>();
		for (Item n : items.values()) if (matches(n.row(), conds)) all.add(n);
		Comparator<Item> order = Comparator.comparingInt((Item n) -> n.id).reversed();
		Matcher m = q.get("order") == null ? null : ORDER.matcher(q.get("order"));
		String col = m != null && m.matches() ? column(m.group(1), COLUMNS) : null;
		if (col != null) {
			order = (a, b) -> compare(a.row().get(col), b.row().get(col));
			if ("DESC".equalsIgnoreCase(m.group(2))) order = order.reversed();
		}
		all.sort(order);
		List<String> out = new ArrayList<>();
		for (Item n : page(all, q.num("start", 0), q.num("amount", -1))) {
			String part = plain(n);
			out.add("<news><caster>" + n.caster + "</caster><caster_name>" + raw(server.people.name(n.caster))
					+ "</caster_name><title>" + raw(n.title) + "</title><date>" + n.date + "</date><part>"
					+ raw(part.length() > 60 ? part.substring(0, 60) : part) + "</part><id>" + n.id + "</id></news>");
		}
		return Reply.lines(out);
	}

	/** The listing is read by string search with no entity decoding, so text goes raw without '<'. */
	private static String raw(String s) {
		return s == null ? "" : s.replace("<", "");
	}

	private Reply groups(Req q) {
		String group = column(String.valueOf(q.get("group")), Set.of("Caster", "Likes", "Unlikes", "Views"));
		List<String> rows = new ArrayList<>();
		if (group != null && group.equals("Caster")) {
			Map<String, Integer> counts = new TreeMap<>();
			for (Item n : items.values()) counts.merge(n.caster, 1, Integer::sum);
			for (Map.Entry<String, Integer> e : counts.entrySet())
				rows.add("<group><name>" + esc(server.people.name(e.getKey())) + "</name><count>"
						+ e.getValue() + "</count><range>" + esc(e.getKey()) + "</range><email>"
						+ esc(e.getKey()) + "</email></group>");
		} else if (group != null) {
			// Buckets 0, 1 - 10, 10 - 100, ... read back by the app as Col>=a AND Col<b.
			Map<Long, Integer> counts = new TreeMap<>();
			for (Item n : items.values()) {
				long v = Long.parseLong(n.row().get(group)), low = 0;
				if (v > 0) for (low = 1; low * 10 <= v; low *= 10) ;
				counts.merge(low, 1, Integer::sum);
			}
			for (Map.Entry<Long, Integer> e : counts.entrySet())
				rows.add("<group><range>" + (e.getKey() == 0 ? "0" : e.getKey() + " - " + e.getKey() * 10)
						+ "</range><count>" + e.getValue() + "</count></group>");
		}
		List<String> out = page(rows, q.num("start", 0), q.num("amount", -1));
		out.add(0, "<groups>");
		out.add("</groups>");
		return Reply.lines(out);
	}

	/** The body as <detail>, or contributions from "<N>contribute" to "<M>contribute" as <contribution>. */
	private Reply load(Item n, String from, String to) {
		if (from != null && from.endsWith("contribute")) {
			StringBuilder b = new StringBuilder("<contribution>");
			if (n != null) {
				int start = num(from.replace("contribute", ""), 0);
				int amount = num(to == null ? null : to.replace("contribute", ""), -1);
				for (String[] c : page(n.contributions, start, amount))
					b.append("<contribute><author>").append(esc(c[0])).append("</author><content>")
							.append(esc(c[1])).append("</content><date>").append(c[2])
							.append("</date><newsId>").append(esc(c[3])).append("</newsId></contribute>");
			}
			return Reply.text(b.append("</contribution>").toString());
		}
		if (n == null) return Reply.text("<detail/>");
		return Reply.text("<detail><caster>" + esc(n.caster) + "</caster><views>" + n.views
				+ "</views><likes>" + n.likes + "</likes><unlikes>" + n.unlikes + "</unlikes><title>"
				+ esc(n.title) + "</title><date>" + n.date + "</date><news_content>"
				+ String.join("", n.content) + "</news_content></detail>");
	}

	private Reply update(Item n, Req q) {
		String column = q.get("column"), user = q.id("updater"), value = q.get("value");
		if (n == null || column == null) return Reply.text("No change");
		List<String> fragments = q.all("value");
		if (!fragments.isEmpty()) {
			n.content = new ArrayList<>();
			for (String f : fragments) n.content.add(fragment(f));
			return Reply.text("Content replaced");
		}
		switch (column) {
			case "Views" -> n.views++;
			case "Likes", "Unlikes" -> {
				if (user == null) return Reply.text("No change");
				String mine = column.equals("Likes") ? "like" : "dislike";
				String old = n.acceptance.getOrDefault(user, "neutral");
				if (old.equals("like")) n.likes--;
				if (old.equals("dislike")) n.unlikes--;
				if (old.equals(mine)) {
					n.acceptance.remove(user);
				} else {
					n.acceptance.put(user, mine);
					if (mine.equals("like")) n.likes++;
					else n.unlikes++;
				}
			}
			case "Contributor" -> {
				if (user == null || value == null) return Reply.text("No change");
				n.contributions.add(new String[]{server.people.name(user), value, now(), user});
			}
			case "Title" -> {
				if (value == null) return Reply.text("No change");
				n.title = value;
			}
			default -> {
				return Reply.text("No change");
			}
		}
		return Reply.text("Updated " + column);
	}

	private static final Pattern FRAGMENT = Pattern.compile("(?s)<(\\w+)>(.*)</\\1>");

	/** A content fragment kept as sent when it is well-formed XML, its inner text escaped otherwise. */
	private static String fragment(String f) {
		if (parse(f) != null) return f;
		Matcher m = FRAGMENT.matcher(f);
		return m.matches() ? "<" + m.group(1) + ">" + esc(m.group(2)) + "</" + m.group(1) + ">"
				: "<text>" + esc(f) + "</text>";
	}

	private static Element parse(String s) {
		try {
			return xml(s);
		} catch (Exception e) {
			return null;
		}
	}

	/** The plain text of the news body: the text directly inside its <text> fragments. */
	private static String plain(Item n) {
		StringBuilder b = new StringBuilder();
		for (String f : n.content) {
			Element e = parse(f);
			if (e == null || !e.getTagName().equals("text")) continue;
			for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
				if (c.getNodeType() == Node.TEXT_NODE) b.append(c.getNodeValue());
			b.append(' ');
		}
		return b.toString().trim();
	}
}
