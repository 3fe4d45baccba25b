// Stand-in for net.obsavex.xbrl.core.RoleType, a class of a library no registry serves; called members only.
// A role type of a schema: its URI, id, definition and the link elements it is used on.
package net.obsavex.xbrl.core;

import java.util.ArrayList;
import java.util.List;

import system.qizx.api.QName;

public class RoleType {
	private final String roleURI;
	private final String id;
	private String definitionText;
	private final List<QName> usedOn = new ArrayList<QName>();

	public RoleType(String roleURI, String id) {
		this.roleURI = roleURI;
		this.id = id;
	}

	public String getRoleURI() {
		return roleURI;
	}

	public String getId() {
		return id;
	}

	public String getDefinitionText() {
		return definitionText;
	}

	public void setDefinitionText(String definitionText) {
		this.definitionText = definitionText;
	}

	public boolean canUsedOn(QName element) {
		return usedOn.contains(element);
	}

	public void addUsedOn(QName element) {
		usedOn.add(element);
	}
}
