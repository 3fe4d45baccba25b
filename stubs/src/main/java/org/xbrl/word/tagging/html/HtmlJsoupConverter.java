// Stand-in for org.xbrl.word.tagging.html.HtmlJsoupConverter, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging.html;

import java.util.regex.Pattern;

import org.xbrl.word.tagging.WordDocument;

/** Converts between Word content and HTML; callers only ask whether text is HTML. */
public class HtmlJsoupConverter {
	private static final Pattern TAG = Pattern.compile("<\\s*/?\\s*[a-zA-Z][a-zA-Z0-9]*(\\s[^<>]*)?/?\\s*>");

	public HtmlJsoupConverter(WordDocument document) {
	}

	/** The text without its HTML tags (entities for &lt;, &gt;, &amp;, &quot; and &nbsp; read back) when it is HTML; else the text. */
	public String tryPlainText(String text) {
		if (!isHtmlContent(text))
			return text;
		String s = text.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<[^<>]*>", "");
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&nbsp;", " ")
				.replace("&amp;", "&");
	}

	/** True when the text holds an HTML start or end tag. */
	public static boolean isHtmlContent(String text) {
		return text != null && TAG.matcher(text).find();
	}
}
