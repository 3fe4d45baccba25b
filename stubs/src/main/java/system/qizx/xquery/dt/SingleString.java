// Stand-in for system.qizx.xquery.dt.SingleString, a class of a library no registry serves; called members
// only. A string item.
package system.qizx.xquery.dt;

import system.qizx.api.Item;
import system.qizx.api.Node;

public class SingleString implements Item {

	private final String value;

	public SingleString(String value) {
		this.value = value == null ? "" : value;
	}

	@Override
	public String getString() {
		return value;
	}

	@Override
	public Node getNode() {
		return null;
	}
}
