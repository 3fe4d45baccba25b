// Stand-in for system.text.Html2Text, a class of a library no registry serves; called members only.
// The text of an HTML fragment.
package system.text;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Html2Text {

	private static final Pattern HIDDEN = Pattern.compile("(?is)<(script|style)\\b.*?</\\1\\s*>|<!--.*?-->");
	private static final Pattern BREAK = Pattern.compile("(?i)<br\\s*/?>|</(p|div|li|tr|h[1-6])\\s*>");
	private static final Pattern CELL = Pattern.compile("(?i)</t[dh]\\s*>");
	private static final Pattern TAG = Pattern.compile("<[^>]*>");
	private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");

	private Html2Text() {
	}

	/**
	 * The text of the HTML: script, style and comments dropped, line breaks for br and block ends, a tab
	 * between table cells, other tags removed and character references decoded; null for null.
	 */
	public static String toText(String html) {
		if (html == null)
			return null;
		String s = HIDDEN.matcher(html).replaceAll("");
		s = BREAK.matcher(s).replaceAll("\n");
		s = CELL.matcher(s).replaceAll("\t");
		s = TAG.matcher(s).replaceAll("");
		Matcher m = ENTITY.matcher(s);
		StringBuilder sb = new StringBuilder(s.length());
		while (m.find()) {
			String e = m.group(1);
			String r;
			if (e.startsWith("#x") || e.startsWith("#X"))
				r = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
			else if (e.startsWith("#"))
				r = new String(Character.toChars(Integer.parseInt(e.substring(1))));
			else
				r = named(e);
			m.appendReplacement(sb, Matcher.quoteReplacement(r == null ? m.group() : r));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static String named(String name) {
		switch (name) {
		case "nbsp":
			return "\u00a0";
		case "lt":
			return "<";
		case "gt":
			return ">";
		case "amp":
			return "&";
		case "quot":
			return "\"";
		case "apos":
			return "'";
		default:
			return null;
		}
	}
}
