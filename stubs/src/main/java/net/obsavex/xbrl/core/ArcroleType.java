// Stand-in for net.obsavex.xbrl.core.ArcroleType, a class of a library no registry serves; called members only.
// An arcrole type of a schema: its URI and id.
package net.obsavex.xbrl.core;

public class ArcroleType {
	private final String arcroleURI;
	private final String id;

	public ArcroleType(String arcroleURI, String id) {
		this.arcroleURI = arcroleURI;
		this.id = id;
	}

	public String getArcroleURI() {
		return arcroleURI;
	}

	public String getId() {
		return id;
	}
}
