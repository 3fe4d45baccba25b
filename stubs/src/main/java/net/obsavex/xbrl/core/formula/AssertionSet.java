// Stand-in for net.obsavex.xbrl.core.formula.AssertionSet, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.core.formula;

public class AssertionSet {
	private final String id;

	public AssertionSet(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
