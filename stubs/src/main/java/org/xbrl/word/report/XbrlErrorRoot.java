// Stand-in for the maker's org.xbrl.word.report.XbrlErrorRoot (library not served by any registry):
// the root of a validation result: message groups, error pages and totals; read from and written to JSON.
package org.xbrl.word.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import net.obsavex.xbrl.core.MsgLevel;

@JsonIgnoreProperties(ignoreUnknown = true)
public class XbrlErrorRoot {
	private List<XbrlError> children = new ArrayList<XbrlError>();
	private Map<String, Set<String>> errorPages;

	public List<XbrlError> getChildren() {
		return children;
	}

	public void setChildren(List<XbrlError> children) {
		this.children = children != null ? children : new ArrayList<XbrlError>();
	}

	/** Page name to the error tags on that page; null when no page has errors. */
	public Map<String, Set<String>> getErrorPages() {
		return errorPages;
	}

	public void setErrorPages(Map<String, Set<String>> errorPages) {
		this.errorPages = errorPages;
	}

	/** Counts of the messages (the leaves under the groups) by level. */
	public Total getTotal() {
		Total total = new Total();
		count(children, total);
		return total;
	}

	private static void count(List<XbrlError> errors, Total total) {
		for (XbrlError e : errors) {
			if (e.hasChildren()) {
				count(e.getChildren(), total);
			} else if (e.getLevel() == MsgLevel.Error || e.getLevel() == MsgLevel.Fatal) {
				total.errorCount++;
			} else if (e.getLevel() == MsgLevel.Warning) {
				total.warningCount++;
			} else if (e.getLevel() != null) {
				total.infoCount++;
			}
		}
	}

	public String toJson() {
		try {
			return new ObjectMapper().writeValueAsString(this);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Reads a root written by toJson; empty or unreadable text gives an empty root. */
	public static XbrlErrorRoot fromJson(String json) {
		if (json != null && json.trim().length() > 0) {
			try {
				return new ObjectMapper().readValue(json, XbrlErrorRoot.class);
			} catch (Exception e) {
				// falls through to the empty root
			}
		}
		return new XbrlErrorRoot();
	}

	/** Message counts of a result. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Total {
		private int errorCount;
		private int warningCount;
		private int infoCount;

		public int getErrorCount() {
			return errorCount;
		}

		public int getWarningCount() {
			return warningCount;
		}

		public int getInfoCount() {
			return infoCount;
		}
	}
}
