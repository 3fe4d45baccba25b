package net.obsavex.cloud.html.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.obsavex.cloud.html.diff.TextDiff.Operation;

/**
 * Marks the changes between two versions of an HTML fragment.
 */
public class HtmlHelper {

	/** A tag, an entity, a run of white space, a word of letters or digits, or one other character. */
	private static final Pattern TOKEN = Pattern.compile("<[^>]*>|&#?\\w+;|\\s+|[A-Za-z0-9_]+|[\\s\\S]");

	/**
	 * The new HTML with the changes marked: text only in the new version inside
	 * &lt;ins title="label"&gt;, text only in the old version inside &lt;del title="label"&gt; where it
	 * stood. The markup is that of the new version (tags only in the old version are left out).
	 * Empty when the two versions do not differ.
	 */
	public static String diff(String oldHtml, String newHtml, String label) {
		List<String> a = tokenize(oldHtml);
		List<String> b = tokenize(newHtml);
		int prefix = 0;
		int max = Math.min(a.size(), b.size());
		while (prefix < max && a.get(prefix).equals(b.get(prefix)))
			prefix++;
		int suffix = 0;
		// Bounded by max - prefix so the prefix and the suffix never share a token. For example,
		// old [x] and new [x, x] give prefix 1, suffix 0 and one inserted x.
		while (suffix < max - prefix && a.get(a.size() - 1 - suffix).equals(b.get(b.size() - 1 - suffix)))
			suffix++;
		// Both lists matched to the end means the token lists are identical.
		if (prefix == a.size() && prefix == b.size())
			return "";
		Object[] middle1 = a.subList(prefix, a.size() - suffix).toArray();
		Object[] middle2 = b.subList(prefix, b.size() - suffix).toArray();
		List<Operation> ops;
		// The product is a long so it cannot overflow. Above MAX_CELLS the whole middle is deleted
		// and then inserted, the same order compare uses.
		if ((long) middle1.length * middle2.length <= TextDiff.MAX_CELLS) {
			ops = TextDiff.compare(middle1, middle2);
		} else {
			ops = new ArrayList<Operation>();
			for (int i = 0; i < middle1.length; i++)
				ops.add(Operation.DELETE);
			for (int i = 0; i < middle2.length; i++)
				ops.add(Operation.INSERT);
		}

		// A null label gives no title attribute; any other label is escaped to sit inside double
		// quotes.
		String title = label == null ? "" : " title=\"" + label.replace("&", "&amp;").replace("\"", "&quot;")
				.replace("<", "&lt;") + "\"";
		StringBuilder html = new StringBuilder();
		for (int k = 0; k < prefix; k++)
			html.append(a.get(k));
		Operation open = null;
		int i = 0, j = 0;
		for (Operation op : ops) {
			// An EQUAL token is the same on both sides, so it is taken from the old one.
			String token = op == Operation.INSERT ? (String) middle2[j] : (String) middle1[i];
			// An unclosed "<" matches as a single character, so it counts as text.
			boolean tag = token.startsWith("<") && token.length() > 1;
			// A tag is never inside ins or del: it closes any open mark, and the next changed text
			// opens a new one.
			Operation wanted = (op == Operation.EQUAL || tag) ? null : op;
			if (open != wanted && open != null) {
				html.append(open == Operation.INSERT ? "</ins>" : "</del>");
				open = null;
			}
			if (wanted != null && open == null) {
				html.append(wanted == Operation.INSERT ? "<ins" : "<del").append(title).append(">");
				open = wanted;
			}
			// a tag only in the old version is left out
			if (!(tag && op == Operation.DELETE))
				html.append(token);
			if (op != Operation.INSERT)
				i++;
			if (op != Operation.DELETE)
				j++;
		}
		// Closes a mark left open by the last changed token.
		if (open != null)
			html.append(open == Operation.INSERT ? "</ins>" : "</del>");
		for (int k = b.size() - suffix; k < b.size(); k++)
			html.append(b.get(k));
		return html.toString();
	}

	private static List<String> tokenize(String html) {
		List<String> tokens = new ArrayList<String>();
		if (html != null) {
			Matcher m = TOKEN.matcher(html);
			while (m.find())
				tokens.add(m.group());
		}
		return tokens;
	}
}
