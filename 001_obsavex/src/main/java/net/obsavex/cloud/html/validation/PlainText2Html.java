/*
 * Converts plain text to HTML. In Default mode, lines become escaped paragraphs. SSF mode also
 * expands [[attachment:path|alt]] markers into img tags for image extensions and into links
 * otherwise. parse picks the mode and, on any failure, falls back to escaping the whole text.
 */
package net.obsavex.cloud.html.validation;

import java.io.StringReader;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

public class PlainText2Html {
	private static final String attachmentPrefix = "[[attachment:";
	PlainTextMode textMode = PlainTextMode.Default;

	public PlainTextMode getTextMode() {
		return textMode;
	}

	public void setTextMode(PlainTextMode value) {
		this.textMode = (value == null) ? PlainTextMode.Default : value;
	}

	/**
	 * StringUtils.split drops empty tokens, so blank lines disappear. A single line is escaped
	 * without a p wrapper, and any trailing \r is kept.
	 */
	private String escapeParagraphs(String text) {
		String[] array = StringUtils.split(text, '\n');
		if (array.length == 1)
			return StringEscapeUtils.escapeHtml4(text);
		StringBuilder sb = new StringBuilder();
		for (String line : array) {
			sb.append("<p>").append(StringEscapeUtils.escapeHtml4(line)).append("</p>");
		}
		return sb.toString();
	}

	/**
	 * For example, "see [[attachment:a.png|pic]] now" becomes <p>see <img src="a.png" alt="pic" >
	 * now</p> followed by a newline. An unclosed marker leaves the rest of its line as escaped
	 * text. Lines with markers end in "</p>\n", others in "</p>".
	 */
	private String convertAttachments(String text) {
		String[] lines = StringUtils.split(text, '\n');
		if (lines.length == 1) {
			int pos = lines[0].indexOf(attachmentPrefix);
			if (pos == -1)// 不存在，就直接返回
				return StringEscapeUtils.escapeHtml4(text);
		}
		StringBuilder sb = new StringBuilder();
		for (String tmp : lines) {
			if (tmp.charAt(tmp.length() - 1) == '\r')
				tmp = tmp.substring(0, tmp.length() - 1);

			sb.append("<p>");
			int pos0 = 0;
			int pos1 = tmp.indexOf(attachmentPrefix);
			if (pos1 != -1) {
				while (pos1 != -1) {
					int pos2 = tmp.indexOf("]]", pos1 + attachmentPrefix.length());
					if (pos2 > pos1) {
						String left = tmp.substring(pos0, pos1);
						sb.append(StringEscapeUtils.escapeHtml4(left));
						String atta = tmp.substring(pos1 + attachmentPrefix.length(), pos2);

						String list[] = StringUtils.split(atta, '|');
						// The extension is the text after the last dot, matched ignoring case as a
						// substring of "jpggifpngbmp".
						String name = list[0].substring(list[0].lastIndexOf(".") + 1);
						if ("jpggifpngbmp".indexOf(name.toLowerCase()) != -1) {
							sb.append("<img src=\"").append(StringEscapeUtils.escapeHtml4(list[0])).append("\" alt=\"").append((list.length > 1 ? StringEscapeUtils.escapeHtml4(list[1]) : "")).append("\" >");
						} else {
							sb.append("<a href=\"").append(StringEscapeUtils.escapeHtml4(list[0])).append("\" >").append(StringEscapeUtils.escapeHtml4(list[0])).append("</a>");
						}

						pos0 = pos2 + 2;
						// The next search starts at the closing "]]", so adjacent markers are
						// handled in turn.
						pos1 = tmp.indexOf(attachmentPrefix, pos2);
						if (pos1 == -1) {
							String right = tmp.substring(pos0);
							sb.append(StringEscapeUtils.escapeHtml4(right));
						}
					}// if(pos2>pos1)
					else {
						String left = tmp.substring(pos0);
						sb.append(StringEscapeUtils.escapeHtml4(left));
						break;
					}
				}
				sb.append("</p>\n");
			} else {
				sb.append(StringEscapeUtils.escapeHtml4(tmp)).append("</p>");
			}
		}
		return sb.toString();
	}

	/**
	 * Null or empty input is returned unchanged. Any Throwable, such as an empty marker leaving no
	 * path, yields the whole text escaped instead.
	 */
	public String parse(String text) {
		if (StringUtils.isEmpty(text))
			return text;

		String result;
		try {
			switch (this.getTextMode()) {
			case SSF:
				result = convertAttachments(text);
				break;
			default:
				result = escapeParagraphs(text);
			}
		} catch (Throwable e) {
			result = StringEscapeUtils.escapeHtml4(text);
		}
		return result;
	}

	/**
	 * Demo round trip: converts sample HTML to SSF plain text and back, printing both.
	 */
	public static void main(String[] args) {
		try {
			String html = "ABC<img src='a.png' alt='这是一个图'><p>段落1</p><p>上海证券交易所：124848</p>";
			Html2PlainText html2PlainText = new Html2PlainText();
			html2PlainText.setTextMode(PlainTextMode.SSF);
			html2PlainText.parse(new StringReader(html));
			String plainText = html2PlainText.getText();
			System.out.println(plainText);

			PlainText2Html html2HtmlConvertor = new PlainText2Html();
			html2HtmlConvertor.setTextMode(PlainTextMode.SSF);
			System.out.println(html2HtmlConvertor.parse(plainText));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
