// Stand-in for the maker's org.xbrl.word.report.XbrlError (library not served by any registry):
// one validation message (description, level, locator) or a group of them; plain holder, JSON-bindable.
package org.xbrl.word.report;

import java.util.ArrayList;
import java.util.List;

import net.obsavex.xbrl.core.MsgLevel;

public class XbrlError {
	private String description;
	private MsgLevel level;
	private String locator;
	private List<XbrlError> children = new ArrayList<XbrlError>();

	public XbrlError() {
	}

	public XbrlError(String description, MsgLevel level, String locator) {
		this.description = description;
		this.level = level;
		this.locator = locator;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public MsgLevel getLevel() {
		return level;
	}

	public void setLevel(MsgLevel level) {
		this.level = level;
	}

	public String getLocator() {
		return locator;
	}

	public void setLocator(String locator) {
		this.locator = locator;
	}

	public List<XbrlError> getChildren() {
		return children;
	}

	public void setChildren(List<XbrlError> children) {
		this.children = children != null ? children : new ArrayList<XbrlError>();
	}

	public boolean hasChildren() {
		return !children.isEmpty();
	}
}
