// Stand-in for org.xbrl.word.tagging.WdHeaderInfo, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging;

import java.util.ArrayList;
import java.util.List;

/** The text lines of a page header of one type. */
public class WdHeaderInfo {
	private final String headerType;
	private final List<String> lines = new ArrayList<String>();
	private String text = "";

	public WdHeaderInfo(String headerType) {
		this.headerType = headerType;
	}

	public void addLine(String line) {
		this.lines.add(line);
	}

	/** Joins the non-empty trimmed lines into the header text, one per line. */
	public void prepare() {
		StringBuilder sb = new StringBuilder();
		for (String line : this.lines) {
			String s = line != null ? line.trim() : "";
			if (s.isEmpty())
				continue;
			if (sb.length() > 0)
				sb.append('\n');
			sb.append(s);
		}
		this.text = sb.toString();
	}
}
