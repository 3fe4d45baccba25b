/*
 * Extends an HTML control with a change type code, cached content, primary key and id, a diff
 * context and a separately held control. Change type "D" makes it vanish, and "U" or "I" makes
 * isPersist true.
 */
package net.obsavex.cloud.html;

import com.fasterxml.jackson.annotation.JsonIgnore;

import system.lang.Int32;

/**
 * 为了JSON序列化定义的XBRL支持的WORD内容控件
 */

public class JsonControl extends HtmlControl {

	private String changeType;
	private String content;
	private String primaryKey;
	private int controlId = -1;

	@Override
	@JsonIgnore
	public int getControlId() {
		// -1 means the id has not been parsed yet. The parsed value is cached, but an id that
		// parses to -1 is parsed again on every call.
		if (controlId == -1) {
			controlId = Int32.parse(super.getId(), 0);
		}
		return controlId;
	}

	HtmlControl newVersionControl;

	@JsonIgnore
	public HtmlControl getNewVersionControl(boolean reserved) {
		return newVersionControl;
	}

	public String getChangeType() {
		return changeType;
	}

	public void setChangeType(String changeType) {
		this.changeType = changeType;
	}

	@Override
	public String getContent(StringBuilder buff) {
		// Computed once by the parent class; later calls return the cached text and ignore buff.
		if (content == null) {
			content = super.getContent(buff);
		}
		return content;
	}

	public boolean isPersist(int reserved) {
		if ("U".equals(changeType) || "I".equals(changeType)) {
			return true;
		}
		return false;
	}

	@Override
	public String getPrimaryKey(String tag) {
		if (primaryKey == null) {
			primaryKey = super.getPrimaryKey(tag);
			// A null key is cached as empty, so the parent lookup runs at most once and any tag
			// passed later is ignored.
			if (primaryKey == null)
				primaryKey = "";
		}
		return primaryKey;
	}

	@Override
	public boolean isVanish() {
		if ("D".equals(this.changeType) || super.isVanish()) {
			return true;
		}
		return false;
	}

	private DiffContext diffContext;

	public DiffContext getDiffContext(boolean resereved) {
		return diffContext;
	}

	public void setDiffContext(DiffContext diffContext) {
		this.diffContext = diffContext;
	}
}
