// Stand-in for the maker's org.xbrl.word.utils.CellGroup (library not served by any registry):
// a group of value cells (id, parent, name, concept, type, action); plain holder, extended by the project's groups.
package org.xbrl.word.utils;

public class CellGroup {
	private String id;
	private String parentId;
	private String name;
	private String conceptName;
	private String groupType;
	private String action;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getConceptName() {
		return conceptName;
	}

	public void setConceptName(String conceptName) {
		this.conceptName = conceptName;
	}

	public String getGroupType() {
		return groupType;
	}

	public void setGroupType(String groupType) {
		this.groupType = groupType;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}
}
